/*
 * Holds two byte tables and helpers for bits 0x60 of a type code: typeBits keeps only those bits,
 * isArrayType tests them for 0x40, and normalizeType turns any non-zero value of them into 0x20.
 */
package com.mirafen.formula;

public class CellTypeFlags extends FlagCell
{
    final static byte[] operandTable =
    {
        -1, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, 10, 4,
        1, 1, 2, 8, 7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10
    };

    final static byte[] attributeTable =
    {
        4, 4, 4, 13, 13, 4, 4, 4, 4, -1, 1
    };

    public static final short typeBits(short type)
    {
        return (short) (type & 0x60);
    }

    public static final boolean isArrayType(short type)
    {
        return (type & 0x60) == 64;
    }

    final static short normalizeType(short type)
    {
        if ((type & 0x60) != 0)
            type = (short) ((type & ~0x60) | 0x20);

        return type;
    }
}
