/*
 * Stores numbered properties as parallel arrays of flagged keys, int values and optional byte
 * buffers, and finds them through a hash index that is rebuilt on demand. Reads and writes a
 * binary layout of 6-byte entry headers followed by the buffer bytes. Boolean flags share one
 * entry per 32-key block, whose upper half marks which bits override the static defaults table.
 * Each setter marks its 64-key segment dirty so checksum recomputes only changed segments, while
 * bulk operations mark them all. Resizing, removal and sorting drop the index, and the next lookup
 * rebuilds it.
 */
package com.mirafen.drawing;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Entry i is keys[i], values[i] and buffers[i] for i below count; the arrays may be longer than
 * count.
 */
public class PropertyTable extends AbstractArray {

    /**
     * Indexed directly by key number, so only keys 0 to 1023 have a default; any key that is never
     * assigned here reads as 0.
     */
    private static final int[] defaults = new int[1024];
    /**
     * Each key keeps its number in the low 14 bits, with 0x4000 marking a pending entry and 0x8000
     * a locked one; readEntries and write also treat 0x8000 as meaning that buffer bytes follow.
     */
    private short[] keys;
    /**
     * For buffer entries the value holds the buffer's byte length, as set by ensureBuffer and
     * storeBuffer.
     */
    private int[] values;
    private ByteBuffer[] buffers;
    private int count;
    /**
     * Open-addressing table of entry positions, four times the key array length, with -1 for free
     * cells; null means the next lookup rebuilds it.
     */
    private byte[] hashIndex;
    /**
     * One bit per 64-key segment (key >>> 6), set while that segment's cached checksum is stale;
     * -1 marks all 32 segments stale.
     */
    private int dirtyMask;
    /**
     * Cached checksum per segment, valid only while its dirtyMask bit is clear.
     */
    private int[] checksums;

    /**
     * Eight x/y coordinate pairs, all within 0 to 16384, that writeDefaults packs into the default
     * segment buffer.
     */
    int[] curveX = {0, 8118, 15576, 16384, 11939, 3490, 2722, 2722};
    int[] curveY = {3457, 16384, 14465, 6464, 2304, 2048, 1792, 0};


    public PropertyTable() {
        checksums = new int[32];
        // Starting with every segment stale makes the first checksum call for each segment compute
        // a value instead of returning the zero held in checksums.
        dirtyMask = -1;
    }

    protected PropertyTable(PropertyTable source, CopyInfo copyInfo) {
        super(source, copyInfo);
        checksums = new int[32];
        dirtyMask = -1;
    }

    @Override
    protected com.mirafen.collation.CellArray createCopy(CopyInfo copyInfo) {
        return new PropertyTable(this, copyInfo);
    }

    @Override
    public void clear() {
        // The arrays keep their capacity and are zeroed; the index is filled with -1 rather than
        // dropped, which is consistent with an empty table because count becomes 0.
        super.clear();
        invalidateChecksum();
        count = 0;
        if (keys != null)
            Arrays.fill(keys, (short) 0);
        if (values != null)
            Arrays.fill(values, 0);
        if (buffers != null)
            Arrays.fill(buffers, null);
        if (hashIndex != null)
            Arrays.fill(hashIndex, (byte) -1);
    }

    @Override
    protected void copyState(CopyableValue src, CopyInfo copyInfo) {
        invalidateChecksum();
        PropertyTable srcTable = (PropertyTable) src;
        // Resizing to the source's count keeps the buffers already held in the retained slots, so
        // ensureBuffer can reuse any that are large enough; keys are copied with their flag bits.
        resize(srcTable.size());
        for (int i = 0; i < count; i++) {
            keys[i] = srcTable.keys[i];
            values[i] = srcTable.values[i];
            ByteBuffer srcBuffer = srcTable.buffers[i];
            if (srcBuffer != null) {
                // copy buffer
                srcBuffer.rewind();
                // ensureBuffer sizes the slot to the source's limit and stores that length as the
                // value; when both tables hold the same buffer object, the copy is skipped because
                // ByteBuffer.put refuses to read from itself.
                ByteBuffer destBuffer = ensureBuffer(i, srcBuffer.limit());
                if (destBuffer != srcBuffer) {
                    destBuffer.put(srcBuffer);
                }
            } else {
                buffers[i] = null;
            }
        }
        // Keys were overwritten in place, so positions in the old index no longer match.
        invalidateIndex();
    }

    public void copyFrom(PropertyTable src) {
        copy(src, null);
    }

    public void copyGroup(PropertyTable src, short base) {
        // Clearing first drops keys outside the group, which mergeGroup on its own would keep.
        clear();
        mergeGroup(src, base);
    }

    /**
     * Takes the cell's entries of the property group (its base key, e.g. 320 the line and fill
     * group) in place of what the table held.
     */
    public void loadAttributes(FormattedCell cell, short group) {
        copyGroup(cell, group);
    }

    public void mergeFrom(PropertyTable src) {
        // Any segment may change, so every cached checksum is dropped.
        invalidateChecksum();
        for (int i = 0; i < src.count; i++) {
            // Entries of src overwrite same-numbered entries here and new numbers are appended,
            // while entries found only here remain; slotForKey ORs src's flag bits into the target
            // key. Buffer bytes are copied into this table's own buffer rather than shared.
            int slot = slotForKey(src.keys[i]);
            ByteBuffer srcBuffer = src.buffers[i];
            if (srcBuffer != null) {
                srcBuffer.rewind();
                ensureBuffer(slot, srcBuffer.limit()).put(srcBuffer);
            } else {
                values[slot] = src.values[i];
                buffers[slot] = null;
            }
        }
    }

    public void mergeGroup(PropertyTable src, short base) {
        // Only the segment of base is marked dirty, which covers the whole group when base is a
        // multiple of 64, the only case in which the test below can match.
        markDirty(base);
        for (int i = 0; i < src.count; i++) {
            // Masking with ~63 selects the 64-key group: base 320 (0x140) takes keys 320 to 383.
            if ((short) (src.keyAt(i) & ~63) == base) {
                int slot = slotForKey(src.keys[i]);
                ByteBuffer srcBuffer = src.buffers[i];
                if (srcBuffer != null) {
                    srcBuffer.rewind();
                    ensureBuffer(slot, srcBuffer.limit()).put(srcBuffer);
                } else {
                    values[slot] = src.values[i];
                    buffers[slot] = null;
                }
            }
        }
    }

    public boolean groupEquals(PropertyTable other, short base) {
        // A key absent from both tables counts as equal, and a key present on only one side makes
        // the groups unequal; buffers are compared byte by byte over the length of this table's
        // buffer.
        for (short key = base; key < base + 64; key++) {
            int index1 = findIndex(key);
            if (index1 >= 0) {
                int index2 = other.findIndex(key);
                if (index2 >= 0) {
                    if (values[index1] != other.values[index2])
                        return false;
                    ByteBuffer buffer1 = buffers[index1];
                    if (buffer1 != null) {
                        ByteBuffer buffer2 = other.buffers[index2];
                        if (buffer2 != null) {
                            buffer1.rewind();
                            buffer2.rewind();
                            while (buffer1.hasRemaining()) {
                                if (buffer1.get() != buffer2.get()) {
                                    return false;
                                }
                            }
                        } else {
                            return false;
                        }
                    } else {
                        if (other.buffers[index2] != null)
                            return false;
                    }
                } else {
                    return false;
                }
            } else {
                if (other.findIndex(key) >= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public final boolean getBit(short key) {
        // The flag lives in the entry of the block's base key. If that entry is missing, or its
        // validity bit for this key is clear, the bit comes from the base's default. Example: key
        // 0x17A has base 0x17F and bit index 5, so bit 21 says whether stored bit 5 applies;
        // otherwise the default applies, and registerDefault((short) 0x17A) made it true.
        short base = groupBase(key);
        int bitIndex = bitIndex(key);
        int iValue;
        int index = findIndex(base);
        if (index == -1) {
            iValue = getDefault(base);
        } else {
            iValue = values[index];
            if ((iValue & (1 << (bitIndex + 16))) == 0)
                iValue = getDefault(base);
        }
        return (iValue & (1 << bitIndex)) != 0;
    }

    public final ByteBuffer getBuffer(short key) {
        int index = findIndex(key);
        ByteBuffer buffer = index != -1 ? buffers[index] : null;
        if (buffer != null) {
            // The caller may change the returned buffer, so its segment's checksum is marked
            // stale; rewinding makes reads start at position 0.
            markDirty(key);
            buffer.rewind();
        }
        return buffer;
    }

    public int getDefault(short key) {
        // Throws ArrayIndexOutOfBoundsException for keys outside 0 to 1023.
        return defaults[key];
    }

    public final double getFloat(short key) {
        // Values are 16.16 fixed point: a raw 0x10000 reads as 1.0 and 0x8000 as 0.5.
        return fromFixed(getRaw(key));
    }

    public final int getRaw(short key) {
        int index = findIndex(key);
        // A missing key falls back to its static default, so only hasKey tells an absent key from
        // one stored at its default.
        return index != -1 ? values[index] : getDefault(key);
    }

    public final int size() {
        return count;
    }

    public final String getString(short key) {
        return readChars(key, new StringSink()).toString();
    }

    public final com.mirafen.collation.StringSink readChars(short key, com.mirafen.collation.StringSink cs) {
        // Reads two bytes per char with getChar and drops a zero char only in the final position,
        // the terminator that setChars writes; zeros elsewhere are kept. With no buffer, the given
        // sink is returned unchanged, or a new empty sink if none was given.
        ByteBuffer buffer = getBuffer(key);
        if (buffer != null) {
            if (cs == null)
                cs = new com.mirafen.collation.StringSink(buffer.remaining() / 2);
            while (buffer.hasRemaining()) {
                char c = buffer.getChar();
                if (c != 0 || buffer.hasRemaining()) {
                    cs.append(c);
                }
            }
        } else {
            if (cs == null)
                cs = new com.mirafen.collation.StringSink();
        }
        return cs;
    }

    public final boolean isPending(short key) {
        int index = findIndex(key);
        // Goes through isPendingAt, so a locked entry never counts as pending.
        return index != -1 && isPendingAt(index);
    }

    public final boolean isLocked(short key) {
        int index = findIndex(key);
        return index != -1 && isLockedAt(index);
    }

    public void onFinish() {
    }

    public final boolean hasKey(short key) {
        return findIndex(key) != -1;
    }

    /**
     * Counts one more use of each picture of the store the table refers to.
     */
    public void retainLinked(Workbook2 workbook) {
        if (keys != null) {
            for (int i = 0; i < count; i++) {
                // Pending, unlocked entries are taken as 1-based indexes into workbook.calculator;
                // values of 0 or below, or past its size, are skipped.
                if (isPendingAt(i) && values[i] > 0 && values[i] <= workbook.calculator.size()) {
                    workbook.calculator.get(values[i] - 1).incrementUseCount();
                }
            }
        }
    }

    public void releaseLinked(Workbook2 workbook) {
        // release the records referenced by pending entries
        if (keys != null) {
            for (int i = 0; i < count; i++) {
                // Selects exactly the entries that retainLinked counts.
                if (isPendingAt(i) && values[i] > 0 && values[i] <= workbook.calculator.size()) {
                    workbook.calculator.get(values[i] - 1).releaseUse();
                }
            }
        }
    }

    protected static int setBit(short key, int value) {
        // Both setBit and clearBit also set the key's validity bit, so a cleared flag overrides a
        // default of true instead of falling back to it.
        return setValidBit(key, value | (1 << bitIndex(key)));
    }

    protected static int clearBit(short key, int value) {
        return setValidBit(key, value & ~(1 << bitIndex(key)));
    }

    // The upper 16 bits mark which flag bits are explicitly set.
    private static int setValidBit(short key, int value) {
        // For key 0xBB, bitIndex is 4, so the validity bit is 20.
        return value | (1 << (bitIndex(key) + 16));
    }

    public final PropertyTable setRaw(short key, int value) {
        markDirty(key);
        // Unlike setValue, this gives the entry the pending flag, which isPending, retainLinked
        // and releaseLinked read.
        int slot = pendingSlot(key);
        values[slot] = value;
        return this;
    }

    public final PropertyTable setFlag(short key, boolean flag) {
        // Writes only when the effective bit differs. The new base value starts from the stored
        // entry, or 0 when there is none, so other bits' defaults are not copied in; those bits
        // keep falling back to defaults because their validity bits stay clear.
        if (getBit(key) != flag) {
            markDirty(key);
            short base = groupBase(key);
            int slot = findIndex(base);
            int iValue = slot != -1 ? values[slot] : 0;
            if (flag) {
                setValue(base, setBit(key, iValue));
            } else {
                setValue(base, clearBit(key, iValue));
            }
        }
        return this;
    }

    public final PropertyTable setBuffer(short key, ByteBuffer buffer) {
        markDirty(key);
        // The caller's buffer is kept by reference and its current limit becomes the entry's
        // length; the entry is flagged locked and pending.
        storeBuffer(lockedSlot(key), buffer);
        return this;
    }

    public final PropertyTable setFloat(short key, double dValue) {
        markDirty(key);
        // toFixed truncates toward zero: 1.5 becomes 98304.
        setValue(key, toFixed(dValue));
        return this;
    }

    public final PropertyTable setValue(short key, int value) {
        markDirty(key);
        // Adds no flag bits but keeps any that the entry already has.
        int slot = findOrAddSlot(key);
        values[slot] = value;
        return this;
    }

    public final PropertyTable setString(short key, String value) {
        return setChars(key, new StringSink(value));
    }

    public final PropertyTable setChars(short key, com.mirafen.collation.StringSink cs) {
        markDirty(key);
        // A NUL is appended to non-empty text, so "ab" takes 3 chars, 6 bytes; empty text gets a
        // zero-length buffer with no terminator.
        if (cs.length() > 0)
            cs.append('\0');
        final int length = cs.length();
        // allocBuffer flags the entry and stores the byte length before the chars are written.
        ByteBuffer buffer = allocBuffer(key, length * 2);
        for (int i = 0; i < length; i++) {
            buffer.putChar(cs.charAt(i));
        }
        return this;
    }

    void readEntries(ByteBuffer buffer, Workbook2 book, int count) throws ParseException {
        invalidateChecksum();
        // The header table holds count entries of 6 bytes each, a short key with flags and then an
        // int; the buffer bytes of flagged entries follow it in header order. bufferOffset tracks
        // the next blob, and mark/reset return to the header being read.
        int slotsSize = count * 6;
        int bufferOffset = buffer.position() + slotsSize;
        for (int i = 0; i < count; i++) {
            short key = buffer.getShort();
            int iValue = buffer.getInt();
            boolean isBuffer = (key & 0x8000) != 0;
            // slotForKey copies the serialized flag bits onto the entry, merging with any existing
            // entry of the same number.
            int slot = slotForKey(key);
            if (isBuffer) {
                short base = stripFlags(keys[i]);
                int length = iValue;
                // Array properties: the stored length may exclude the 6-byte header
                switch (base) {
                    case 325:
                    case 326:
                        // The stored length is first taken to exclude the 6-byte header, and the
                        // header in the copied bytes decides: 3 values of 4 bytes give a total of
                        // 12, so a stored 18 means the header was included and 18 bytes are read
                        // again, while a stored 12 keeps the 18 bytes already read.
                        int length2 = iValue + 6;
                        checkLength(buffer, bufferOffset, length2);
                        buffer.mark();
                        buffer.position(bufferOffset);
                        ByteBuffer buffer2 = ensureBuffer(slot, length2);
                        buffer.get(buffer2.array(), buffer2.arrayOffset(), length2);
                        buffer2.position(0);
                        int nValues = buffer2.getShort();
                        buffer2.getShort();
                        int nBytesPer = buffer2.getShort();
                        int total = nValues * nBytesPer;
                        if (iValue > total && iValue == total + 6) {

                            // Stored length already includes the header;
                            // re-read with it.

                            length2 = iValue;
                            buffer.position(bufferOffset);
                            buffer2 = ensureBuffer(slot, length2);
                            buffer.get(buffer2.array(), buffer2.arrayOffset(), length2);
                        }
                        buffer2.position(0);
                        buffer.reset();
                        bufferOffset += length2;
                        // continue skips the assignment below, so the value stays the full length
                        // set by ensureBuffer, header included.
                        continue;
                    default:
                        checkLength(buffer, bufferOffset, length);
                        buffer.mark();
                        buffer.position(bufferOffset);
                        ByteBuffer buffer3 = ensureBuffer(slot, length);
                        buffer.get(buffer3.array(), buffer3.arrayOffset(), length);
                        buffer.reset();
                        bufferOffset += length;
                }
            } else {
                // A plain entry drops any buffer left in a reused slot.
                buffers[slot] = null;
            }
            values[slot] = iValue;
        }
        // Leaves the source positioned after the last buffer byte.
        buffer.position(bufferOffset);

        skipBuffers();

        // When key 390 is a pending, in-range, 1-based index into book.calculator, the referenced
        // slot gets a BinaryResource built from its offset and length, named by key 391's text
        // only when that entry is locked. A slot that already has a resource is left alone, so
        // reading again does not add it to book.settings twice.
        int dataIndex = getRaw((short) 390);
        if (isPending((short) 390) && dataIndex > 0 && dataIndex <= book.calculator.size()) {
            RecordSlot dataSlot = book.calculator.get(dataIndex - 1);
            if (!dataSlot.hasResource()) {
                String name = null;
                if (isLocked((short) 391)) {
                    name = getString((short) 391);
                }
                BinaryResource oleData = new BinaryResource(name, dataSlot.getOffset(), dataSlot.getLength(), 255);
                dataSlot.setResource(oleData);
                book.settings.add(oleData);
            }
        }
    }

    private static void checkLength(ByteBuffer buffer, int offset, int length) {
        // Written as length > limit - offset so that a large length cannot overflow an addition.
        if (length < 0 || offset < 0 || length > buffer.limit() - offset)
            throw new BufferUnderflowException();
    }

    void skipBuffers() {
        for (int i = 0; i < count; i++) {
            // Each buffer entry's buffer is left positioned after its first value bytes, except
            // keys 391 and 896, which stay at 0; ByteBuffer.get throws BufferUnderflowException if
            // fewer bytes remain.
            short nbKey = stripFlags(keys[i]);
            int slotIndex = slotForKey(nbKey);
            boolean isBuffer = (keys[i] & 0x8000) != 0;

            if (isBuffer) {
                int iValue = values[i];
                ByteBuffer dest = buffers[slotIndex];
                dest.position(0);
                switch (nbKey) {
                    case 391:
                    case 896:

                        break;
                    default:
                        // Read through the buffer contents.
                        byte[] junk = new byte[iValue];
                        dest.get(junk);
                        break;
                }
            }
        }
    }

    void removeDefaults() {
        invalidateChecksum();
        // Iterating downward means removeAt's shift only moves entries already checked.
        for (int i = count; i-- > 0; ) {
            int iValue = values[i];
            // Keys that were never given a default compare against 0, so zero-valued entries for
            // them are removed as well.
            int iDefault = getDefault(keyAt(i));
            if (iValue == iDefault) {
                removeAt(i);
            }
        }
    }

    int computeSize() {
        int size = 0;
        // Counts 6 header bytes per entry plus the stored length of each entry that holds a
        // buffer.
        for (int i = 0; i < count; i++) {
            size += 6;
            if (buffers[i] != null)
                size += values[i];
        }
        return size;
    }

    void write(com.mirafen.util.BufferWriter target) throws ParseException {
        // Sorting by key number first puts headers and buffer bytes in ascending key order.
        sortEntries();

        // Buffer bytes go right after the header table; each is written there through mark, seek
        // and reset, and the target ends after the last one.
        int bufferOffset = target.position() + count * 6;
        if (bufferOffset > target.capacity()) {
            target.ensureCapacity(bufferOffset);
        }
        for (int ii = 0; ii < count; ii++) {
            short key = keys[ii];
            int iValue = values[ii];
            target.writeShort(key);
            target.writeInt(iValue);
            if ((key & 0x8000) != 0) {
                target.mark();
                target.seek(bufferOffset);
                ByteBuffer source = buffers[ii];
                source.rewind();
                target.write(source);
                target.reset();
                bufferOffset += source.limit();
            }
        }
        target.seek(bufferOffset);
    }

    void writeDefaults() {
        // 0xC145 is entry 0x145 flagged locked and pending. Its buffer has a 6-byte header (count,
        // count, 0xFFF0) and 4 bytes per point: the eight curve points plus the first one again, 9
        // * 4 + 6 = 42 bytes.
        ByteBuffer geo_segments_buffer = ensureBuffer(slotForKey((short) 0xC145), (curveX.length + 1) * 4 + 6);
        geo_segments_buffer.putShort((short) (curveX.length + 1));
        geo_segments_buffer.putShort((short) (curveX.length + 1));
        geo_segments_buffer.putShort((short) 0xFFF0);
        for (int i = 0; i < curveX.length; i++) {
            geo_segments_buffer.putShort((short) curveX[i]);
            geo_segments_buffer.putShort((short) curveY[i]);
        }
        // The first point is written again after the loop.
        geo_segments_buffer.putShort((short) curveX[0]);
        geo_segments_buffer.putShort((short) curveY[0]);

        // 18 bytes: a 6-byte header and six shorts. ensureBuffer stores 18, header included, as
        // the value, as readEntries keeps it for this key.
        ByteBuffer geo_formulas_buffer = ensureBuffer(slotForKey((short) 0xC146), 18);
        geo_formulas_buffer.putShort((short) 6);
        geo_formulas_buffer.putShort((short) 8);
        geo_formulas_buffer.putShort((short) 2);
        geo_formulas_buffer.putShort((short) ((1 << 14) | 0));
        geo_formulas_buffer.putShort((short) 0xAC00);
        // The low bits carry curveX.length, here 8.
        geo_formulas_buffer.putShort((short) ((0 << 14) | (curveX.length)));
        geo_formulas_buffer.putShort((short) 0xAC00);
        geo_formulas_buffer.putShort((short) 0x6001);
        geo_formulas_buffer.putShort((short) ((2 << 14) | (0x8000)));
    }

    private void insertIndex(int slot, short key) {
        // Linear probing with wraparound; the table is four times the key array, which is always
        // larger than count, so a free cell is always found.
        int h = hash(key);
        while (hashIndex[h] != -1) {
            h++;
            h %= hashIndex.length;
        }
        hashIndex[h] = (byte) slot;
    }


    private void removeAt(int slot) {
        // Shifts later entries down by one; resize may shrink the arrays, and the index is dropped
        // because positions changed.
        for (int i = slot; i < count - 1; i++) {
            keys[i] = keys[i + 1];
            values[i] = values[i + 1];
            buffers[i] = buffers[i + 1];
        }
        resize(count - 1);
        invalidateIndex();
    }

    private int findIndex(short key) {
        // Returns the entry position or -1, and an empty table answers -1 without building the
        // index. Probing stops at the first free cell, and stored keys are compared without their
        // flags, so callers pass the bare number.
        int iIndex = -1;
        if (count > 0) {
            buildIndex();
            int h = hash(key);
            while (true) {
                iIndex = hashIndex[h];
                if (iIndex == -1 || keyAt(iIndex) == key)
                    break;
                h++;
                h %= hashIndex.length;
            }
        }
        return iIndex;
    }

    private int hash(short key) {
        // Key 0x145: 0x145 ^ 5 = 0x140, then reduced modulo the table length.
        return (key ^ (key >>> 6)) % hashIndex.length;
    }

    private void invalidateIndex() {
        hashIndex = null;
    }

    private void buildIndex() {
        if (hashIndex == null) {
            // The table size follows keys.length, so any change to that length must drop the
            // index, as resize does.
            hashIndex = new byte[keys.length * 4];
            Arrays.fill(hashIndex, (byte) -1);

            for (int i = 0; i < count; i++) {
                insertIndex(i, keyAt(i));
            }
        }
    }

    private int markSlot(short key, boolean locked, boolean pending) {
        int slot = findOrAddSlot(key);
        // Flags are only ORed in, never cleared, so an entry stays pending or locked until clear
        // or copyState overwrites its key.
        short flags = keys[slot];
        if (pending) {
            flags |= 0x4000;
        }
        if (locked) {
            flags |= 0x8000;
        }
        keys[slot] = flags;
        return slot;
    }

    /**
     * Marks an entry as pending and returns its slot.
     */
    private int pendingSlot(short key) {
        return markSlot(key, false, true);
    }

    /**
     * Marks an entry as locked and pending and returns its slot.
     */
    private int lockedSlot(short key) {
        return markSlot(key, true, true);
    }

    private int findOrAddSlot(short key) {
        // New keys are appended at count; when resize reallocates, it also drops the index, so the
        // incremental insert happens only while the old index is kept.
        int slot = findIndex(key);
        if (slot == -1) {
            slot = count;
            resize(count + 1);
            keys[slot] = key;
            if (hashIndex != null)
                insertIndex(slot, key);
        }
        return slot;
    }

    private int slotForKey(short key) {
        // Decodes a serialized key: 0xC145 gives entry 0x145, marked locked and pending.
        return markSlot(stripFlags(key), (key & 0x8000) != 0, (key & 0x4000) != 0);
    }


    private void resize(int newCount) {
        int oldLength = keys != null ? keys.length : 0;
        // Capacity rounds up to the next multiple of 4 strictly above newCount, so 1 to 3 entries
        // get 4 slots and 4 to 7 get 8. The arrays are reallocated only when that capacity
        // changes, up or down, and zero entries release them.
        int newLength = newCount != 0 ? newCount + (4 - (newCount % 4)) : 0;
        if (newLength != oldLength) {
            if (newLength > 0) {
                short[] newKeys = new short[newLength];
                int[] newValues = new int[newLength];
                ByteBuffer[] newBuffers = new ByteBuffer[newLength];
                if (keys != null) {
                    // Only entries below both the old and the new count survive.
                    int copyLength = Math.min(newCount, count);
                    System.arraycopy(keys, 0, newKeys, 0, copyLength);
                    System.arraycopy(values, 0, newValues, 0, copyLength);
                    System.arraycopy(buffers, 0, newBuffers, 0, copyLength);
                }
                keys = newKeys;
                values = newValues;
                buffers = newBuffers;
            } else {
                keys = null;
                values = null;
                buffers = null;
            }
            invalidateIndex();
        }
        count = newCount;
    }


    final public ByteBuffer allocBuffer(short key, int size) {
        // The entry is flagged locked and pending before its buffer is sized.
        return ensureBuffer(lockedSlot(key), size);
    }

    final private ByteBuffer ensureBuffer(int slot, int size) {
        // An existing buffer with enough capacity is kept, with limit set to size and position 0;
        // otherwise a new one is allocated. Either way the entry's value becomes size.
        ByteBuffer buffer = buffers[slot];
        if (buffer == null || buffer.capacity() < size) {
            buffer = buffers[slot] = com.mirafen.util.Buffers.allocate(size);
        } else {
            buffer.limit(size);
            buffer.rewind();
        }
        values[slot] = size;
        return buffer;
    }

    final private void sortEntries() {
        // Shell sort with halving gaps on the key number without flags, moving keys, values and
        // buffers together; for count 10 the gaps are 5, 2 and 1. The index is dropped afterwards
        // because positions changed.
        if (count > 1) {
            int gap = count;
            do {
                gap /= 2;
                for (int i = gap; i < count; i++) {
                    short baseKey = keys[i];
                    short compareKey = keys[i - gap];
                    int baseValue = values[i];
                    int compareValue = values[i - gap];
                    ByteBuffer baseBuffer = buffers[i];
                    ByteBuffer compareBuffer = buffers[i - gap];
                    int dest = i;
                    while (stripFlags(baseKey) < stripFlags(compareKey)) {
                        keys[dest] = compareKey;
                        values[dest] = compareValue;
                        buffers[dest] = compareBuffer;
                        dest -= gap;
                        if (dest >= gap) {
                            compareKey = keys[dest - gap];
                            compareValue = values[dest - gap];
                            compareBuffer = buffers[dest - gap];
                        } else
                            break;
                    }
                    keys[dest] = baseKey;
                    values[dest] = baseValue;
                    buffers[dest] = baseBuffer;
                }
            } while (gap > 1);
            invalidateIndex();
        }
    }

    private void storeBuffer(int slot, ByteBuffer input) {
        // The value records the limit at the time of the call.
        values[slot] = input.limit();
        buffers[slot] = input;
    }

    private static int toFixed(double d) {
        return (int) (0x10000 * d);
    }

    private static double fromFixed(int l) {
        return l / 65536d;
    }

    private static int bitIndex(short key) {
        // Maps the low five bits to a bit counted from the top: key & 31 = 31 gives bit 0, and 0
        // gives bit 31.
        return 31 - (key & 31);
    }

    private static short groupBase(short key) {
        // Last key of the 32-key block: 0x17A and 0x160 both map to 0x17F.
        return (short) (key | 31);
    }

    private static short stripFlags(short key) {
        return (short) (key & 0x3FFF);
    }

    private short keyAt(int index) {
        return stripFlags(keys[index]);
    }

    /**
     * Returns <code>true</code> if the entry at the given index is pending
     * and not locked.
     * 
     * @param index
     *            the entry index.
     * @return <code>true</code> if the entry is pending.
     */
    private boolean isPendingAt(int index) {
        return (keys[index] & 0x4000) != 0 && !isLockedAt(index);
    }

    /**
     * Returns <code>true</code> if the entry at the given index is locked.
     */
    private boolean isLockedAt(int index) {
        return (keys[index] & 0x8000) != 0;
    }

    private void invalidateChecksum() {
        dirtyMask = -1;
    }

    private void markDirty(short key) {
        // Key 0x145 sets bit 5, the segment of keys 0x140 to 0x17F.
        dirtyMask |= 1 << (key >>> 6);
    }

    public final int checksum(short key) {

        // Any key in a segment gives that segment's checksum. A stale segment is hashed over its
        // 64 keys, rotating the running hash left 8 bits before mixing in each key and value and 4
        // bits before each buffer byte, and the result is cached.
        key &= 0xFFC0;
        int seg = key >>> 6;
        if ((dirtyMask & (1 << seg)) != 0) {
            int hash = 0;
            for (short k = key; k < key + 64; k++) {
                int j = findIndex(k);
                if (j >= 0) {
                    hash = ((hash << 8) | (hash >>> 24)) ^ (k & 0xFFFF);
                    hash = ((hash << 8) | (hash >>> 24)) ^ (values[j]);
                    ByteBuffer b = buffers[j];
                    if (b != null) {
                        b.rewind();
                        while (b.hasRemaining()) {
                            hash = ((hash << 4) | (hash >>> 28)) ^ (b.get() & 255);
                        }
                    }
                }
            }
            dirtyMask &= ~(1 << seg);
            checksums[seg] = hash;
            return hash;
        }
        return checksums[seg];
    }


    // Sets the key's flag bit in the default of its group entry.
    private static void registerDefault(short key) {
        short base = groupBase(key);
        // For 0xBB the base is 0xBF, and bit 4 plus validity bit 20 are set.
        defaults[base] = setBit(key, defaults[base]);
    }

    static {
        // Plain assignments give a key's default raw value; registerDefault lines make a flag
        // default to true, marked valid.
        defaults[0x81] = 91440;
        defaults[0x82] = 45720;
        defaults[0x83] = 91440;
        defaults[0x84] = 45720;
        defaults[0x85] = 0;
        defaults[0x87] = 0;
        defaults[0x88] = 0;
        defaults[0x89] = 0;
        defaults[0x8B] = 0;
        registerDefault((short) 0xBB);
        defaults[0xC2] = 1;
        defaults[0xC3] = 0x240000;
        defaults[0xC4] = 0x10000;
        defaults[0x106] = 0;
        defaults[0x108] = 0x10000;
        defaults[0x10C] = 0x100000F4;
        defaults[0x111] = 0;
        defaults[0x142] = 21600;
        defaults[0x143] = 21600;
        defaults[0x144] = 1;
        registerDefault((short) 0x17A);
        registerDefault((short) 0x17B);
        registerDefault((short) 0x17C);
        registerDefault((short) 0x17F);
        defaults[0x180] = 0;
        defaults[0x181] = 0xFFFFFF;
        defaults[0x182] = 0x10000;
        defaults[0x183] = 0xFFFFFF;
        defaults[0x184] = 0x10000;
        defaults[0x188] = 0;
        defaults[0x195] = 0;
        defaults[0x19C] = 0x40000003;
        registerDefault((short) 0x1BB);
        registerDefault((short) 0x1BC);
        registerDefault((short) 0x1BD);
        defaults[0x1C0] = 0;
        defaults[0x1C1] = 0x10000;
        defaults[0x1C2] = 0xFFFFFF;
        defaults[0x1C7] = 0;
        defaults[0x1CA] = 0;
        defaults[0x1CB] = 9525;
        defaults[0x1CC] = 0x80000;
        defaults[0x1CD] = 0;
        defaults[0x1CE] = 0;
        defaults[0x1D0] = 0;
        defaults[0x1D1] = 0;
        defaults[0x1D2] = 1;
        defaults[0x1D3] = 1;
        defaults[0x1D4] = 1;
        defaults[0x1D5] = 1;
        defaults[0x1D6] = 1;
        defaults[0x1D7] = 2;
        registerDefault((short) 0x1FC);
        registerDefault((short) 0x1FD);
        registerDefault((short) 0x1FE);
        defaults[0x200] = 0;
        defaults[0x201] = 0x808080;
        defaults[0x202] = 0xCBCBCB;
        defaults[0x204] = 0x10000;
        defaults[0x205] = 25400;
        defaults[0x206] = 25400;
        defaults[0x209] = 0x10000;
        defaults[0x20C] = 0x10000;
        defaults[0x20F] = 0x100;
        defaults[0x240] = 1;
        defaults[0x243] = 0x10000;
        defaults[0x246] = 0x10000;
        defaults[0x249] = 0x100;
        defaults[0x24A] = 0x8000;
        defaults[0x24B] = 0x8000;
        defaults[0x281] = 0x10000;
        defaults[0x282] = 5;
        defaults[0x283] = 12700;
        defaults[0x285] = 457200;
        defaults[0x287] = 0x100000F7;
        registerDefault((short) 0x2BF);
        defaults[0x2C2] = 100;
        defaults[0x2C9] = 0;
        defaults[0x2CA] = 30000;
        defaults[0x2CB] = 1250000;
        defaults[0x2CC] = -1250000;
        defaults[0x2CD] = 9000000;
        defaults[0x2CE] = 0x8000;
        defaults[0x2CF] = -32768;
        defaults[0x2D0] = -8847360;
        defaults[0x2D1] = 50;
        defaults[0x2D2] = 20000;
        defaults[0x2D3] = 50000;
        defaults[0x2D5] = 10000;
        defaults[0x2D6] = 38000;
        defaults[0x2D7] = -50000;
        defaults[0x2D9] = 10000;
        defaults[0x2DA] = 38000;
        registerDefault((short) 0x2FB);
        registerDefault((short) 0x2FD);
        registerDefault((short) 0x2FE);
        defaults[0x303] = 3;
        defaults[0x304] = 1;
        defaults[0x305] = 1;
        defaults[0x306] = 1;
        defaults[0x340] = 3;
        defaults[0x341] = 76200;
        defaults[0x342] = 0;
        defaults[0x343] = 3;
        defaults[0x344] = 114300;
        registerDefault((short) 0x37B);
        defaults[0x384] = 114300;
        defaults[0x386] = 114300;
        registerDefault((short) 0x3BF);
    }
}
