package com.mirafen.formula;

/**
 * One parameter of a built-in function (see FunctionDescriptor).
 */
public class ParameterDescriptor
{
    /** Position of the parameter in the call. */
    public final int position;

    /** Operand class the function expects there (0x20 reference, 0x40 value, 0x60 array). */
    public final short type;

    /** Whether the call may leave the parameter out. */
    public final boolean optional;

    public ParameterDescriptor(int position, short type, boolean optional)
    {
        this.position = position;
        this.type = type;
        this.optional = optional;
    }
}
