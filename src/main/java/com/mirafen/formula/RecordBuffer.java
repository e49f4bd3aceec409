/*
 * Holds a growable byte array with one cursor, pos, through which little-endian integers, doubles,
 * strings, token indexes and cell references are read and written. Apart from writeString and
 * writeCells, the write methods do not grow the array, so callers call ensureCapacity first.
 * Reference encoding depends on formatType, flags, the masks and the row and column offsets set on
 * the instance before writeArea or readArea runs. readArea leaves its decoded result in the same
 * firstRow through relLastCol fields that writeArea encodes. Fixups reserve two-byte slots that
 * removeFixup later fills with a forward distance.
 */
package com.mirafen.formula;

import com.mirafen.biff.Workbook;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;

/**
 * ptgSize reads attributeTable and operandTable, which are inherited from CellTypeFlags.
 */
public class RecordBuffer extends CellTypeFlags {


    /**
     * Every peek and ...At method addresses data relative to pos. Offset 0 is the byte at the
     * cursor and -1 is the byte just written.
     */
    byte[] data;
    int pos;
    RecordBuffer chain;
    Workbook pool;
    Token[] fixups;
    int[] fixupPos;
    int[] fixupSize;
    int fixupCount;
    /**
     * When false, strings carry no flag byte and no high length byte, and writeCells stores raw
     * row and column counts instead of counts minus one.
     */
    boolean extended = true;
    boolean plainRefs = true; // When false, indexes above 127 are written in escaped form
    boolean debug = false;
    /**
     * Set by writeArea when a reference falls outside rowMask or colMask after adjustment; nothing
     * in this class clears it.
     */
    boolean clipped;

    /**
     * Selects the reference layout. 3 uses 32-bit rows and 16-bit columns with flags in their top
     * bits. 2 and 5 use 16-bit rows and columns with the flags in the column words. Any other
     * value uses 16-bit rows that carry the flags and 8-bit columns.
     */
    short formatType;
    /**
     * Only bit 8192 is read here. When it is clear, writeArea adds the offsets a second time, and
     * readArea spreads rowBits and colBits into relative values.
     */
    int flags;
    /**
     * Largest encodable row and column, which is also the span end that writeArea uses for a whole
     * row or column.
     */
    int rowMask;
    int colMask;
    /**
     * When any of these bits is set in a masked relative value, readArea sets all of them.
     */
    int rowBits;
    int colBits;
    /**
     * Added to relative rows and columns before encoding and subtracted after decoding.
     */
    int rowOffset;
    int colOffset;
    /**
     * Reference corners shared by writeArea and readArea. A single-cell reference encodes only the
     * first pair.
     */
    int firstRow;
    int firstCol;
    int lastRow;
    int lastCol;
    boolean relFirstRow;
    boolean relFirstCol;
    boolean relLastRow;
    boolean relLastCol;

    RecordBuffer() {
    }

    RecordBuffer(byte[] data) {
        this.data = data;
    }

    /**
     * Grows only when pos + count reaches the length, to the larger of that sum and double the
     * length. For example, length 100, pos 95 and count 10 give 200. The >= also grows the array
     * when the bytes would exactly fill it.
     */
    void ensureCapacity(int count) {
        int length = this.data.length;
        if (this.pos + count >= length) {
            int required = this.pos + count;
            if (required < length * 2) {
                required = length * 2;
            }

            byte[] grown = new byte[required];
            System.arraycopy(this.data, 0, grown, 0, this.data.length);
            this.data = grown;
        }
    }

    final int readUByte() {
        return this.data[this.pos++] & 255;
    }

    final int peekUByte(int offset) {
        return this.data[offset + this.pos] & 255;
    }

    public void writeByte(int value) {
        this.data[this.pos++] = (byte) value;
    }

    // Marks the byte at the offset with the escape token 24 and returns the escaped code as high byte
    final short encodeIndex(int offset, short index) {
        byte code = 0;
        // Callers pass -1 right after writing the low byte, so marker 24 replaces that byte and
        // the escape code follows as the high byte; readFuncIndex maps the same codes back.
        this.data[this.pos + offset] = 24;
        switch (index) {
            case 128:
                code = 1;
                break;
            case 416:
                code = 2;
                break;
            case 448:
                code = 6;
                break;
            case 672:
                code = 3;
                break;
            case 704:
                code = 7;
                break;
            case 928:
                code = 10;
                break;
            case 1184:
                code = 11;
                break;
            case 1440:
                code = 12;
                break;
            case 1472:
                code = 14;
                break;
            case 1696:
                code = 13;
                break;
            case 1728:
                code = 15;
                break;
            case 1920:
                code = 16;
                break;
            case 2176:
                code = 29;
        }

        return (short) ((code & 255) << 8);
    }

    /**
     * Writes one byte for indexes up to 127 and two otherwise. For example, 416 goes out as 0xA0
     * 0x01 in plain form and as 24, 2 in escaped form.
     */
    public void writeRefIndex(int index) {
        this.data[this.pos++] = (byte) index;
        if (index > 127) {
            if (!this.plainRefs) {
                index = this.encodeIndex(-1, (short) index) & '\uffff';
            }

            this.data[this.pos++] = (byte) (index >>> 8);
        }

    }

    /**
     * Produces exactly the same bytes as writeRefIndex for every index.
     */
    public void writeRefIndexEx(int index) {
        this.data[this.pos++] = (byte) index;
        if (index > 127) {
            if (!this.plainRefs) {
                index = this.encodeIndex(-1, (short) index) & '\uffff';
            }

            this.data[this.pos++] = (byte) (index >>> 8);
        }

    }

    void writeByteAt(int value, int offset) {
        this.data[offset + this.pos] = (byte) value;
    }

    /**
     * Low byte first, with no sign extension.
     */
    final int readUShort() {
        int value = this.data[this.pos] & 255 | (this.data[this.pos + 1] & 255) << 8;
        this.pos += 2;
        return value;
    }

    final int peekUShort(int offset) {
        offset += this.pos;
        return this.data[offset] & 255 | (this.data[offset + 1] & 255) << 8;
    }

    public void writeUShort(int value) {
        this.data[this.pos] = (byte) value;
        this.data[this.pos + 1] = (byte) (value >> 8);
        this.pos += 2;
    }

    void writeUShortAt(int value, int offset) {
        offset += this.pos;
        this.data[offset] = (byte) value;
        this.data[offset + 1] = (byte) (value >> 8);
    }

    final double readDouble() {
        double value = MathUtil.getDouble(this.data, this.pos);
        this.pos += 8;
        return value;
    }

    public void writeDouble(double value) {
        MathUtil.putDouble(value, this.data, this.pos);
        this.pos += 8;
    }

    final int readInt() {
        int value = this.data[this.pos] & 255 | (this.data[this.pos + 1] & 255) << 8 | (this.data[this.pos + 2] & 255) << 16 | (this.data[this.pos + 3] & 255) << 24;
        this.pos += 4;
        return value;
    }

    final int peekInt(int offset) {
        offset += this.pos;
        return this.data[offset] & 255 | (this.data[offset + 1] & 255) << 8 | (this.data[offset + 2] & 255) << 16 | (this.data[offset + 3] & 255) << 24;
    }

    /**
     * Same bytes as readUShort but sign-extended, so 0xFF 0xFF yields -1 rather than 65535.
     */
    final short readShort() {
        short value = (short) (this.data[this.pos] & 255 | (this.data[this.pos + 1] & 255) << 8);
        this.pos += 2;
        return value;
    }

    /**
     * Returns an int, but the short cast sign-extends it.
     */
    final int peekShort(int offset) {
        offset += this.pos;
        return (short) (this.data[offset] & 255 | (this.data[offset + 1] & 255) << 8);
    }

    void writeInt(int value) {
        this.data[this.pos] = (byte) value;
        this.data[this.pos + 1] = (byte) (value >> 8);
        this.data[this.pos + 2] = (byte) (value >> 16);
        this.data[this.pos + 3] = (byte) (value >> 24);
        this.pos += 4;
    }

    void writeShort(int value) {
        this.data[this.pos] = (byte) value;
        this.data[this.pos + 1] = (byte) (value >> 8);
        this.pos += 2;
    }

    /**
     * Inverse of writeRefIndex and writeRefShort. In plain mode a first byte above 127 is the low
     * byte of a two-byte index, so 0xA0 0x01 gives 416. In escaped mode a first byte of 24 is
     * followed by an escape code that is mapped back to its index.
     */
    final short readFuncIndex() {
        short index = (short) (this.data[this.pos++] & 255);
        if (index > 127 && this.plainRefs) {
            index = (short) (index | (this.data[this.pos++] & 255) << 8);
        } else if (index == 24 && !this.plainRefs) {
            switch (this.data[this.pos++]) {
                case 1:
                    return 128;
                case 2:
                    return 416;
                case 3:
                    return 672;
                case 4:
                case 5:
                case 8:
                case 9:
                default:
                    // An unmapped escape code comes back as 24 in the low byte with the code in
                    // the high byte.
                    index = (short) (index | (this.data[this.pos - 1] & 255) << 8);
                    break;
                case 6:
                    return 448;
                case 7:
                    return 704;
                case 10:
                    return 928;
                case 11:
                    return 1184;
                case 12:
                    return 1440;
                case 13:
                    return 1696;
                case 14:
                    return 1472;
                case 15:
                    return 1728;
                case 16:
                    return 1920;
                case 29:
                    return 2176;
            }
        }

        return index;
    }

    /**
     * Short variant of writeRefIndex with the same output. An index of 128 or more needs two bytes
     * of free space.
     */
    void writeRefShort(short index) {
        this.data[this.pos++] = (byte) index;
        if (index > 127) {
            if (!this.plainRefs) {
                index = this.encodeIndex(-1, index);
            }

            this.data[this.pos++] = (byte) ((index & '\uffff') >>> 8);
        }

    }

    /**
     * Copies the first count bytes of the given array to the cursor.
     */
    void writeBytes(byte[] bytes, int count) {
        System.arraycopy(bytes, 0, this.data, this.pos, count);
        this.pos += count;
    }

    /**
     * Keeps only the low 8 bits of each char. writeString uses this path only when no char exceeds
     * 255 or when extended is false.
     */
    void writeChars(char[] chars, int start, int count) {
        for (int index = 0; index < count; ++index) {
            this.data[this.pos++] = (byte) chars[start++];
        }

    }

    /**
     * Two bytes per char, low byte first.
     */
    void writeUtf16Chars(char[] chars, int start, int count) {
        for (int index = 0; index < count; ++index) {
            this.writeUShort(chars[start++]);
        }

    }

    void writeZeros(int count) {
        while (count-- > 0) {
            this.data[this.pos++] = 0;
        }

    }

    /**
     * Tokens above 127 look up their size in attributeTable by their high byte, and the others
     * look it up in operandTable directly. A size of -1 means the length is stored after the
     * token, so pos must sit just past the token when this runs.
     */
    final int ptgSize(short token) {
        int size;
        if (token > 127) {
            size = CellTypeFlags.attributeTable[(token & '\uffff') >>> 8];
        } else {
            size = CellTypeFlags.operandTable[token];
        }

        if (size == -1) {
            // Token 23 holds a length byte, then a flag byte whose bit 0 marks two-byte chars,
            // then the chars. For example, length 5 with the flag set gives 5*2+2 = 12.
            if (token == 23) {
                size = this.peekUByte(0);
                if ((this.peekUByte(1) & 1) != 0) {
                    size *= 2;
                }

                size += 2;
            } else {
                // Other variable tokens start with an options byte and a two-byte count, making 3
                // bytes. They add (count+1)*2 when the options bit with value 4 is set, so count 3
                // gives 3+8 = 11.
                size = 3;
                int options = this.peekUByte(0);
                int count = this.peekUShort(1);
                if ((options & 4) != 0) {
                    size += (count + 1) * 2;
                }
            }
        }

        return size;
    }

    final void skip(int count) {
        this.pos += count;
    }

    /**
     * Writes a low length byte, then a high length byte only when extended and longLength are both
     * set, then a flag byte only when extended (1 if any char exceeds 255), then the chars at one
     * or two bytes each. The reserved length*2+3 covers the worst case. Only the low 8 bits of the
     * length are stored in each length byte.
     */
    public void writeString(char[] chars, boolean longLength) {
        int length = chars.length;
        this.ensureCapacity(length * 2 + 3);
        this.writeByte(length);
        int wide = 0;
        if (this.extended) {
            if (longLength) {
                this.writeByte(length >> 8);
            }

            for (int index = 0; index < length; ++index) {
                if (chars[index] > 255) {
                    wide = 1;
                    break;
                }
            }

            this.writeByte(wide != 0 ? 1 : 0);
        }

        if (wide != 0) {
            this.writeUtf16Chars(chars, 0, length);
        } else {
            this.writeChars(chars, 0, length);
        }
    }

    /**
     * Mirrors writeString, reading the high length byte and flag byte only when extended is set.
     * Non-wide text goes to the sink as raw bytes and the cursor then skips past them.
     */
    void readString(StringSink sink, boolean longLength) {
        int length = this.readUByte();
        if (longLength && this.extended) {
            length |= this.readUByte() << 8;
        }

        if (this.extended && (this.readUByte() & 1) != 0) {
            while (length-- > 0) {
                sink.append((char) this.readUShort());
            }
        } else {
            sink.appendBytes(this.data, this.pos, length);
            this.skip(length);
        }
    }

    /**
     * Loads a single-cell reference into the shared fields and encodes it at the cursor. posRowLo
     * and opcodeFixupPos are passed on for writeArea's out-of-range case. lastRow and lastCol keep
     * their old values and are not written.
     */
    void setRelativeRef(int row, int col, boolean relRow, boolean relCol, int posRowLo, short opcodeFixupPos) {
        this.firstRow = row;
        this.firstCol = col;
        this.relFirstRow = relRow;
        this.relFirstCol = relCol;
        this.writeArea(false, posRowLo, opcodeFixupPos);
    }

    /**
     * Area form: loads both corners and their relative flags, then encodes them.
     */
    void setRelativeArea(int row, int col, int lastRow, int lastCol, boolean relRow, boolean relCol, boolean relLastRow, boolean relLastCol, int posRowLo, short opcodeFixupPos) {
        this.firstRow = row;
        this.firstCol = col;
        this.lastRow = lastRow;
        this.lastCol = lastCol;
        this.relFirstRow = relRow;
        this.relFirstCol = relCol;
        this.relLastRow = relLastRow;
        this.relLastCol = relLastCol;
        this.writeArea(true, posRowLo, opcodeFixupPos);
    }

    /**
     * Encodes the reference held in the fields at the cursor, in the layout chosen by formatType,
     * and advances pos. If a corner lands outside rowMask or colMask, the byte at posRowLo
     * (relative to pos) is replaced with opcodeFixupPos and clipped is set; the masked bytes are
     * still written.
     */
    void writeArea(boolean area, int posRowLo, short opcodeFixupPos) {
        int row1 = this.firstRow;
        int row2 = this.lastRow;
        int col1 = this.firstCol;
        int col2 = this.lastCol;
        // Format 3 applies no offsets or masks. Each relative flag goes in the top bit, and an
        // area is written as row1, row2, col1, col2.
        if (this.formatType == 3) {
            if (this.relFirstRow) {
                row1 |= -2147483648;
            }

            if (this.relFirstCol) {
                col1 |= '耀';
            }

            this.writeInt(row1);
            if (area) {
                if (this.relLastRow) {
                    row2 |= -2147483648;
                }

                this.writeInt(row2);
                this.writeUShort(col1);
                if (this.relLastCol) {
                    col2 |= '耀';
                }

                this.writeUShort(col2);
            } else {
                this.writeUShort(col1);
            }
        } else {
            if (this.relFirstRow) {
                row1 += this.rowOffset;
            }

            if (this.relLastRow) {
                row2 += this.rowOffset;
            }

            if (this.relFirstCol) {
                col1 += this.colOffset;
            }

            if (this.relLastCol) {
                col2 += this.colOffset;
            }

            // Keeps 20 row bits and 14 column bits, so a negative relative result wraps to a large
            // value.
            int r1 = row1 & 1048575;
            int r2 = row2 & 1048575;
            int c1 = col1 & 16383;
            int c2 = col2 & 16383;
            // A span from 0 to 1048575 means every row. It is shrunk to rowMask so it stays
            // encodable, and readArea maps rowMask back to 1048575.
            if (r1 == 0 && r2 == 1048575) {
                r2 = this.rowMask;
            } else {
                // A relative row that went negative has every bit above rowMask set, and those
                // bits are dropped instead of counting as out of range. With rowMask 65535, r1 of
                // 1048575 becomes 65535.
                if (r1 > this.rowMask && this.relFirstRow && (r1 & ~this.rowMask) == (1048575 & ~this.rowMask)) {
                    r1 &= this.rowMask;
                }

                if (r2 > this.rowMask && this.relLastRow && (r2 & ~this.rowMask) == (1048575 & ~this.rowMask)) {
                    r2 &= this.rowMask;
                }
            }

            // Columns get the same whole-span and wraparound handling, using the 14-bit mask.
            if (c1 == 0 && c2 == 16383) {
                c2 = this.colMask;
            } else {
                if (c1 > this.colMask && this.relFirstCol && (c1 & ~this.colMask) == (16383 & ~this.colMask)) {
                    c1 &= this.colMask;
                }

                if (c2 > this.colMask && this.relLastCol && (c2 & ~this.colMask) == (16383 & ~this.colMask)) {
                    c2 &= this.colMask;
                }
            }

            // The second corner is checked only when area is true, because a single reference does
            // not use lastRow and lastCol.
            if (r1 < 0 || r1 > this.rowMask || c1 < 0 || c1 > this.colMask || area && (r2 < 0 || r2 > this.rowMask || c2 < 0 || c2 > this.colMask)) {
                this.writeByteAt(opcodeFixupPos, posRowLo);
                this.clipped = true;
            }

            if ((this.flags & 8192) == 0) {
                if (this.relFirstRow) {
                    r1 += this.rowOffset;
                }

                if (this.relFirstCol) {
                    c1 += this.colOffset;
                }

                if (this.relLastRow) {
                    r2 += this.rowOffset;
                }

                if (this.relLastCol) {
                    c2 += this.colOffset;
                }
            }

            r1 &= this.rowMask;
            c1 &= this.colMask;
            r2 &= this.rowMask;
            c2 &= this.colMask;
            // Puts the relative-row flag in bit 15 and the relative-column flag in bit 14 of each
            // row word, followed by one byte per column. That byte keeps only the low 8 bits of
            // the masked column.
            if (this.formatType != 2 && this.formatType != 5) {
                if (this.relFirstRow) {
                    r1 |= '耀';
                }

                if (this.relLastRow) {
                    r2 |= '耀';
                }

                if (this.relFirstCol) {
                    r1 |= '䀀';
                }

                if (this.relLastCol) {
                    r2 |= '䀀';
                }

                this.writeUShort(r1);
                if (area) {
                    this.writeUShort(r2);
                    this.writeByte(c1);
                    this.writeByte(c2);
                } else {
                    this.writeByte(c1);
                }
            } else {
                if (this.relFirstRow) {
                    c1 |= '耀';
                }

                if (this.relLastRow) {
                    c2 |= '耀';
                }

                if (this.relFirstCol) {
                    c1 |= '䀀';
                }

                if (this.relLastCol) {
                    c2 |= '䀀';
                }

                this.writeUShort(r1);
                if (area) {
                    this.writeUShort(r2);
                    this.writeUShort(c1);
                    this.writeUShort(c2);
                } else {
                    this.writeUShort(c1);
                }
            }
        }

    }

    /**
     * Decodes a reference that starts offset bytes past the cursor into the corner fields, without
     * moving pos. Returns the encoded size: 12 or 6 for format 3, 6 or 3 for the byte-column
     * layout, and 8 or 4 for formats 2 and 5, for an area or a single reference. A single
     * reference copies its one corner into both ends.
     */
    int readArea(int offset, boolean area, boolean applyOffsets) {
        int col2;
        int row1;
        int row2;
        int col1;
        boolean relRow1;
        boolean relCol1;
        boolean relRow2;
        boolean relCol2;
        if (this.formatType == 3) {
            int value = this.peekInt(offset);
            row2 = value;
            row1 = value;
            if (area) {
                row2 = this.peekInt(offset + 4);
                col1 = this.peekUShort(offset + 8);
                col2 = this.peekUShort(offset + 10);
                offset = 12;
            } else {
                col2 = this.peekUShort(offset + 4);
                col1 = col2;
                offset = 6;
            }

            relRow1 = (row1 & -2147483648) != 0;
            relCol1 = (col1 & '耀') != 0;
            relRow2 = (row2 & -2147483648) != 0;
            relCol2 = (col2 & '耀') != 0;
        } else {
            if (this.formatType != 2 && this.formatType != 5) {
                row1 = this.peekUShort(offset);
                row2 = row1;
                if (area) {
                    row2 = this.peekUShort(offset + 2);
                    col1 = this.peekUByte(offset + 4);
                    col2 = this.peekUByte(offset + 5);
                    offset = 6;
                } else {
                    col1 = this.peekUByte(offset + 2);
                    col2 = col1;
                    offset = 3;
                }

                relRow1 = (row1 & '耀') != 0;
                relCol1 = (row1 & '䀀') != 0;
                relRow2 = (row2 & '耀') != 0;
                relCol2 = (row2 & '䀀') != 0;
            } else {
                row1 = this.peekUShort(offset);
                row2 = row1;
                if (area) {
                    row2 = this.peekUShort(offset + 2);
                    col1 = this.peekUShort(offset + 4);
                    col2 = this.peekUShort(offset + 6);
                    offset = 8;
                } else {
                    col1 = this.peekUShort(offset + 2);
                    col2 = col1;
                    offset = 4;
                }

                relRow1 = (col1 & '耀') != 0;
                relCol1 = (col1 & '䀀') != 0;
                relRow2 = (col2 & '耀') != 0;
                relCol2 = (col2 & '䀀') != 0;
            }

            // The offsets are always subtracted below, so when applyOffsets is false a relative
            // value comes back reduced by its offset.
            if (applyOffsets) {
                if (relRow1) {
                    row1 += this.rowOffset;
                }

                if (relCol1) {
                    col1 += this.colOffset;
                }

                if (relRow2) {
                    row2 += this.rowOffset;
                }

                if (relCol2) {
                    col2 += this.colOffset;
                }
            }

            row1 &= this.rowMask;
            col1 &= this.colMask;
            row2 &= this.rowMask;
            col2 &= this.colMask;
            // When flag 8192 is clear, a relative value that has any of rowBits or colBits set
            // gets all of them set before its offset is subtracted.
            if ((this.flags & 8192) == 0) {
                if (relRow1 && (row1 & this.rowBits) != 0) {
                    row1 |= this.rowBits;
                }

                if (relRow2 && (row2 & this.rowBits) != 0) {
                    row2 |= this.rowBits;
                }

                if (relCol1 && (col1 & this.colBits) != 0) {
                    col1 |= this.colBits;
                }

                if (relCol2 && (col2 & this.colBits) != 0) {
                    col2 |= this.colBits;
                }
            }

            if (relRow1) {
                row1 -= this.rowOffset;
            }

            if (relRow2) {
                row2 -= this.rowOffset;
            }

            if (relCol1) {
                col1 -= this.colOffset;
            }

            if (relCol2) {
                col2 -= this.colOffset;
            }
        }

        // A span from 0 to the mask is reported as the full 1048575 rows or 16383 columns, undoing
        // writeArea's shrinking. With rowMask 65535, rows 0..65535 read back as 0..1048575.
        if (row1 == 0 && row2 == this.rowMask) {
            row2 = 1048575;
        }

        if (col1 == 0 && col2 == this.colMask) {
            col2 = 16383;
        }

        this.firstRow = row1 & 1048575;
        this.firstCol = col1 & 16383;
        this.lastRow = row2 & 1048575;
        this.lastCol = col2 & 16383;
        this.relFirstRow = relRow1;
        this.relFirstCol = relCol1;
        this.relLastRow = relRow2;
        this.relLastCol = relCol2;
        return offset;
    }

    /**
     * Records token with the current cursor and size, then skips the two bytes at that position
     * for removeFixup to fill. Those bytes are neither written nor checked for capacity. The
     * parallel arrays grow ten slots at a time.
     */
    void addFixup(Token token, int size) {
        int count = this.fixupCount;
        if (this.fixups == null || count == this.fixups.length) {
            Token[] newFixups = new Token[count + 10];
            int[] newPos = new int[count + 10];
            int[] newSize = new int[count + 10];
            if (count > 0) {
                System.arraycopy(this.fixups, 0, newFixups, 0, count);
                System.arraycopy(this.fixupPos, 0, newPos, 0, count);
                System.arraycopy(this.fixupSize, 0, newSize, 0, count);
            }

            this.fixups = newFixups;
            this.fixupPos = newPos;
            this.fixupSize = newSize;
        }

        this.fixups[count] = token;
        this.fixupPos[count] = this.pos;
        this.fixupSize[count] = size;
        ++this.fixupCount;
        this.pos += 2;
    }

    /**
     * Searches newest first for entries of token. Into each reserved slot it writes the distance
     * pos - slot + size - 2, so a slot at 10 with size 4 and pos 30 receives 22. writeUShortAt
     * takes an offset relative to pos, hence fixupPos - pos. Each matching entry is then removed.
     */
    void removeFixup(Token token) {
        int index = this.fixupCount;

        while (--index >= 0) {
            if (this.fixups[index] == token) {
                this.writeUShortAt(this.pos - this.fixupPos[index] + this.fixupSize[index] - 2, this.fixupPos[index] - this.pos);
                // The prefix decrement shrinks the count before the shift, so nothing is copied
                // when the last entry is removed.
                if (index < --this.fixupCount) {
                    System.arraycopy(this.fixups, index + 1, this.fixups, index, this.fixupCount - index);
                    System.arraycopy(this.fixupPos, index + 1, this.fixupPos, index, this.fixupCount - index);
                    System.arraycopy(this.fixupSize, index + 1, this.fixupSize, index, this.fixupCount - index);
                }
            }
        }

    }

    /**
     * Writes a column byte and a row word, then each cell row by row as a tag byte plus its
     * payload. Boolean, error and number cells always take 9 bytes, with zeros padding the
     * one-byte boolean and error values. Text goes through writeString with longLength set.
     */
    void writeCells(ArrayBlock block) {
        int rows = block.getRowCount();
        int columns = block.getColumnCount();
        this.ensureCapacity(3);
        if (this.extended) {
            // Stores counts minus one, so 2 columns and 3 rows write 1 and then 2.
            this.writeByte(columns - 1);
            this.writeUShort(rows - 1);
        } else {
            this.writeByte(columns);
            this.writeUShort(rows);
        }

        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < columns; ++col) {
                Cell cell = block.getCell(row, col);
                switch (cell.type) {
                    case 2:
                        this.ensureCapacity(3 + cell.text.getLength() * 2);
                        this.writeByte(2);
                        this.writeString(cell.text.chars, true);
                        break;
                    case 3:
                        this.ensureCapacity(9);
                        this.writeByte(4);
                        this.writeByte(cell.getBooleanValue() ? 1 : 0);
                        this.writeZeros(7);
                        break;
                    case 4:
                        this.ensureCapacity(9);
                        this.writeByte(16);
                        // The cell's numeric value is narrowed to a short and passed through
                        // Cell.errorCodeOf before it is stored as one byte.
                        this.writeByte(Cell.errorCodeOf((short) (int) cell.value));
                        this.writeZeros(7);
                        break;
                    // Any other cell type is written as a number: tag 1 followed by an 8-byte
                    // double.
                    default:
                        this.ensureCapacity(9);
                        this.writeByte(1);
                        this.writeDouble(cell.value);
                        break;
                }
            }
        }

    }
}
