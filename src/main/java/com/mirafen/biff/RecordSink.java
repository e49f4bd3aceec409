/*
 * Serializes workbook records into the byte buffer inherited from RecordBuffer and emits each
 * finished record to an OutputTarget. Output passes through a Deflater when one is set, and
 * through the cipher in lookup when closed is set. A record is opened with initRecord or one of
 * its wrappers, filled by the write* methods, and emitted by finishRecord. A write that runs past
 * capacity calls beginRecord, which emits the current record and opens a continuation record of
 * type 60. Strings use two steps: a prepare call measures and holds the value, then writeValues
 * emits it; values cut to fit set the overflow flag that isOverflowed reports.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;
import com.mirafen.stream.BufferedTarget;
import com.mirafen.stream.OutputTarget;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichText;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.Deflater;

public class RecordSink extends RecordBuffer {
    private final SaveOptions options;
    CalendarDate writer;
    /**
     * Character limit used by writeValueDefault and the other default-limit string writers.
     */
    int defaultLimit;
    short shortBuffer[];
    /**
     * True while writeValues emits characters, so that beginRecord repeats flagByte at the start
     * of each continuation record.
     */
    boolean writingArray;
    int flagByte;
    /**
     * Buffer size beyond which flushRecord relabels the record as type 60 and emits it from just
     * before its data.
     */
    int recordLimit;
    /**
     * When positive, initRecord writes an 8-byte prefix, flushRecord pads the data to at least 8
     * bytes, and the short-header path returns without writing.
     */
    int continueCount;
    Deflater deflater;
    byte deflateBuffer[];
    String productName;
    String productVersion;
    short fileType;
    StringSink currentValue;
    int valueCount;
    byte tempBuffer[];
    /**
     * Byte count of the encoded formula in tempBuffer; writeTemp writes that many bytes.
     */
    public int tempLength;
    int resultLength;
    ObjFactory defaultFactory;
    Drawing cachedProcessor;
    int offset;
    private boolean overflow;
    OutputTarget stream;

    /**
     * Takes the name, version and type from the save options. A type code of 0 becomes 2, and a
     * name or version longer than 15 characters goes to throwBadFormat. When the workbook is
     * protected and no name is given, a fixed name is used. The stream is retained here and
     * released by close.
     */
    public RecordSink(Workbook book, OutputTarget stream, boolean flag, boolean flag1, SaveOptions saveoptions)
        throws Exception {
        super(book, flag);
        defaultLimit = 32767;
        writer = new CalendarDate();
        shortBuffer = new short[14];
        productName = saveoptions.getFileInfo().getName();
        if((productName == null || productName.length() == 0) && book.isProtected())
            productName = "VelvetSweatshop";
        productVersion = saveoptions.getFileInfo().getVersion();
        fileType = saveoptions.getFileInfo().getType().getCode();
        if(fileType == 0)
            fileType = 2;
        if(productName != null && productName.length() > 15 || productVersion != null && productVersion.length() > 15)
            throwBadFormat();
        options = saveoptions;
        this.stream = stream;
        if(stream != null)
            this.stream.retain();
        // A non-seekable stream is wrapped in a BufferedTarget when flag is false and flag1 is
        // true, and the reference retained above is released. Any failure releases the retained
        // stream before rethrowing.
        try {
            if(!flag && flag1 && !stream.isSeekable()) {
                BufferedTarget buffered = new BufferedTarget(stream);
                this.stream.release();
                this.stream = buffered;
            }
        } catch(Exception exception) {
            if(this.stream != null)
                this.stream.release();
            throw exception;
        }
    }

    /**
     * Shares the other sink's workbook, owned flag and options. When the other sink is encrypting,
     * this sink gets a clone of its cipher, reset before use.
     */
    public RecordSink(RecordSink other, OutputTarget stream, boolean flag)
        throws Exception {
        this(other.getWorkbook(), stream, other.owned, flag, other.getOptions());
        if(other.closed) {
            lookup = (EncryptionBase)other.lookup.clone();
            lookup.resetCipher();
            closed = true;
        }
    }

    public int readPosition()
        throws IOException {
        return stream.position();
    }

    /**
     * Any buffered bytes are discarded, since they belong to the old position.
     */
    public void seekTo(int position)
        throws IOException {
        stream.seek(position);
        setSize(0);
    }

    /**
     * Writes the raw buffer as it stands, bypassing the header fix-up, compression and encryption
     * of flushRecord, and leaves size unchanged.
     */
    public void flush()
        throws IOException {
        stream.write(data, 0, getSize());
        stream.flush();
    }

    /**
     * Values above maxRows are clamped to maxRows. Overflow is flagged unless the value is exactly
     * 0xfffff, the iterators' default bottom bound: maxRows + 1 flags overflow, while 0xfffff
     * writes maxRows silently.
     */
    public void writeBoundedShort(int value)
        throws Exception {
        if(value > maxRows) {
            if(value != 0xfffff)
                markOverflow();
            value = maxRows;
        }
        writeShort((short)value);
    }

    /**
     * Clamps to maxCols and flags overflow unless the value is 32767. With label set, a value
     * equal to maxCols, including one just clamped, is written as maxCols + 1.
     */
    public void writeCappedShort(int value, boolean label)
        throws Exception {
        if(value > maxCols) {
            if(value != 32767)
                markOverflow();
            value = maxCols;
        }
        if(value == maxCols && label)
            value++;
        writeShort((short)value);
    }

    public void writeShortValue(int value)
        throws Exception {
        writeCappedShort(value, false);
    }

    /**
     * Maps Integer.MAX_VALUE and MIN_VALUE to the short extremes; any other value keeps only its
     * low 16 bits, so 65536 writes 0.
     */
    public void writeClampedInt(int value)
        throws Exception {
        short result;

        if(value == 2147483647) {
            result = 32767;
        } else {
            if(value == 0x80000000) {
                result = -32768;
            } else {
                result = (short)value;
            }
        }

        writeShort(result);
    }

    public void writeRawShort(int value)
        throws Exception {
        writeShort((short)value);
    }

    public void writeRawByte(int value)
        throws Exception {
        writeByteDirect((byte)value);
    }

    /**
     * Column clamp like writeCappedShort, but written as one byte.
     */
    public void writeBoundedByte(int value)
        throws Exception {
        if(value > maxCols) {
            if(value != 32767)
                markOverflow();
            value = maxCols;
        }
        writeByte((byte)value);
    }

    /**
     * When writeValues is mid-string, the continuation begins with flagByte (1 for two-byte
     * characters, 0 otherwise), so the rest of the string is read at the right width.
     */
    public void beginRecord()
        throws Exception {
        finishRecord();
        writeRecordHeader(60);
        if(writingArray) {
            data[size++] = (byte)flagByte;
        }
    }

    /**
     * initRecord does not record the offset for type 60, so it is taken here after the pending
     * record has been emitted.
     */
    public void beginRecordWithOffset()
        throws Exception {
        beginRecord();
        offset = readPosition();
    }

    public void writeRecordHeader(int recordType)
        throws Exception {
        initRecord(recordType, 0, 0xfffff);
    }

    public void beginRecordWithLength(int recordType, int continueCount)
        throws Exception {
        initRecord(recordType, continueCount, 0xfffff);
    }

    /**
     * Lays out the header: an optional 8-byte prefix of two 2129/0 pairs, then the type and a zero
     * length that flushRecord fills in. Types with bit 0x800 set, other than 2057 and 2150, repeat
     * the type once more. For type 2048 without a prefix, size ends at 6 and recordLimit at 6 +
     * recordLimit. On seekable streams, offset records where this record starts.
     */
    public void initRecord(int recordType, int continueCount, int recordLimit)
        throws Exception {
        if(stream.isSeekable() && recordType != 60)
            offset = readPosition();
        this.continueCount = continueCount;
        size = 0;
        if(continueCount > 0) {
            writeShortAt((short)2129, size);
            writeShortAt((short)0, size + 2);
            writeShortAt((short)2129, size + 4);
            writeShortAt((short)0, size + 6);
            size += 8;
        }
        writeShortAt((short)recordType, size);
        writeShortAt((short)0, size + 2);
        size += 4;
        if((recordType & 0x800) != 0 && recordType != 2057 && recordType != 2150) {
            writeShortAt((short)recordType, size);
            size += 2;
        }
        this.recordLimit = size + recordLimit;
    }

    public void clearPendingValues() {
        currentValue = null;
    }

    /**
     * In fresh mode the count is the character count, and a continuation is begun if fewer than 7
     * bytes remain. Otherwise the value is encoded into buffer, and a negative result grows buffer
     * to the measured size before encoding again. The count is clamped to limit: 40000 characters
     * against limit 32767 returns 32767 and flags overflow.
     */
    public int prepareValue(StringSink v, int limit)
        throws Exception {
        currentValue = v;
        if(fresh) {
            valueCount = v.length;
            if(capacity - size < 7)
                beginRecordWithOffset();
        } else {
            valueCount = format.encode(buffer, v, 0, v.length);
            if(valueCount < 0) {
                // a null target only measures the bytes needed
                ensureBuffer(format.encode(null, v, 0, v.length));
                valueCount = format.encode(buffer, v, 0, v.length);
            }
        }
        if(valueCount > limit) {
            valueCount = limit;
            markOverflow();
        }
        return valueCount;
    }

    public int writeValueDefault(StringSink v)
        throws Exception {
        return prepareValue(v, defaultLimit);
    }

    public int writeTextValue(String s, int limit)
        throws Exception {
        table.set(s);
        return prepareValue(table, limit);
    }

    public int writeTextValueDefault(String s)
        throws Exception {
        table.set(s);
        return writeValueDefault(table);
    }

    /**
     * Must follow a prepare call. In fresh mode it writes an option byte (1 for wide characters,
     * plus 8 when format runs exist), the run count, and then the characters. Wide characters are
     * checked one at a time so none is split across records. Runs follow as position and font
     * index pairs kept in one record. Otherwise it copies the encoded bytes. The pending value is
     * cleared afterwards.
     */
    public void writeValues()
        throws Exception {
        if(fresh) {
            if(capacity - size < 5)
                beginRecordWithOffset();
            boolean wide = currentValue.isWide();
            FormatRuns formatruns = RichText.getRuns(currentValue);
            flagByte = wide ? 1 : 0;
            writeByte((byte)(flagByte | (formatruns != null ? 8 : 0)));
            int runCount = 0;
            if(formatruns != null)
                writeShort((short)(runCount = formatruns.count()));
            writingArray = true;
            int j;
            if(wide) {
                for(j = 0; j < valueCount; j++) {
                    if(capacity - size < 2)
                        beginRecordWithOffset();
                    writeShort((short)currentValue.chars[j]);
                }

            } else {
                for(j = 0; j < valueCount; j++)
                    writeByte((byte)currentValue.chars[j]);
            }
            writingArray = false;
            if(formatruns != null) {
                for(j = 0; j < runCount; j++) {
                    if(capacity - size < 4)
                        beginRecordWithOffset();
                    writeShort((short)formatruns.position(j));
                    writeShort((short)formatruns.getFont(j).getIndex());
                }
            }
        } else {
            writeByteRange(buffer, 0, valueCount);
        }
        currentValue = null;
    }

    /**
     * The length prefix is a short in fresh mode and a single byte otherwise.
     */
    public void writeValueRecord(StringSink v)
        throws Exception {
        int count = writeValueDefault(v);
        if(fresh)
            writeShort((short)count);
        else
            writeByte((byte)count);
        writeValues();
    }

    public void writeTextRecord(String s)
        throws Exception {
        table.set(s);
        writeValueRecord(table);
    }

    /**
     * Copies totalBytes from buffer; a count of 0 writes nothing. Each time the record fills, it
     * is emitted and a 2150 record is opened. That record starts with its type, a zero short and
     * two zero ints, followed by 6 when compressed or 5 otherwise, and then a zero byte.
     */
    public void writeBufferContinued(ByteBuffer buffer, int totalBytes, boolean compressed)
        throws Exception {
        int written = 0;
        while(true) {
            int len = totalBytes - written;
            if(len > capacity - size)
                len = capacity - size;
            buffer.get(data, size, len);
            size += len;
            if((written += len) == totalBytes)
                return;
            finishRecord();
            writeRecordHeader(2150);
            writeShort((short)2150);
            writeShort((short)0);
            writeInt(0);
            writeInt(0);
            if(compressed)
                writeByte((byte)6);
            else
                writeByte((byte)5);
            writeByte((byte)0);
        }
    }

    /**
     * Like writeBufferContinued, but the continuations are plain records from beginRecord.
     */
    public void writeBuffer(ByteBuffer buffer, int totalBytes)
        throws Exception {
        int written = 0;
        while(true) {
            int len = totalBytes - written;
            if(len > capacity - size)
                len = capacity - size;
            buffer.get(data, size, len);
            size += len;
            if((written += len) == totalBytes)
                return;
            beginRecord();
        }
    }

    /**
     * Every primitive writer goes through writeByteRange, so even a multi-byte value can be split
     * at the capacity boundary.
     */
    public void writeByte(byte b)
        throws Exception {
        scratch8[0] = b;
        writeByteRange(scratch8, 0, 1);
    }

    public void writeByteDirect(byte b)
        throws Exception {
        writeByte(b);
    }

    /**
     * Little-endian: the low byte goes first.
     */
    public void writeShort(short value)
        throws Exception {
        scratch8[0] = (byte)value;
        scratch8[1] = (byte)(value >> 8);
        writeByteRange(scratch8, 0, 2);
    }

    public void writeInt(int value)
        throws Exception {
        scratch8[0] = (byte)value;
        scratch8[1] = (byte)(value >> 8);
        scratch8[2] = (byte)(value >> 16);
        scratch8[3] = (byte)(value >> 24);
        writeByteRange(scratch8, 0, 4);
    }

    public void writeDouble(double value)
        throws Exception {
        MathUtil.putDouble(value, scratch8, 0);
        writeByteRange(scratch8, 0, 8);
    }

    public final void finishRecord()
        throws Exception {
        flushRecord(false);
    }

    /**
     * Completes and emits the buffered record, then resets size. The first short gives the id; for
     * other 0x800 types the int at offset 4 is used as the id and data starts at 8. With a prefix,
     * the inner length is set and the data is padded to 8 bytes. The outer length at offset 2 is
     * size - 4.
     */
    public void flushRecord(boolean flag)
        throws Exception {
        if(size > 0) {
            int idx = 0;
            int recordId = readShort(idx) & 0xffff;
            int dataEnd = size - 4;
            int dataStart;
            if((recordId & 0x800) != 0) {
                if(recordId == 2048) {
                    dataStart = 6;
                } else if(recordId == 2057) {
                    dataStart = 4;
                } else {
                    recordId = readInt(4);
                    dataStart = 8;
                }
            } else {
                dataStart = 4;
            }
            int dataLen = size - dataStart;
            if(continueCount > 0) {
                writeShortAt((short)(dataLen - 4), dataStart + 2);
                for(; dataLen < 8; dataLen++)
                    data[size++] = 0;

            }
            dataEnd = size - 4;
            writeShortAt((short)dataEnd, idx + 2);

            if(size > recordLimit) {
                idx = dataStart - 4;
                writeShortAt((short)60, idx);
                writeShortAt((short)dataLen, idx + 2);
            }
            // Types 47, 225 and 2057 only advance the cipher over their length; the other records
            // are encrypted after their 4-byte header.
            if(!owned || flag) {
                if(closed) {
                    lookup.startRecord(readPosition(), size - idx - 4);
                    switch(recordId) {
                        case 47:
                        case 225:
                        case 2057:
                            lookup.advance(size - idx - 4);
                            break;

                        // the stream offset of a sheet is written plain, the rest of the record
                        // is encrypted (as RecordReader reads it)
                        case 133:
                            lookup.advance(4);
                            lookup.encrypt(data, idx + 8, size);
                            break;

                        default:
                            lookup.encrypt(data, idx + 4, size);
                            break;
                    }
                }
            } else {
                // short header form: record index plus length
                if(continueCount > 0)
                    return;
                // Records whose id is not in rowIndex are not written here.
                int recordIndex;
                for(recordIndex = 0; recordIndex < rowIndex.length && rowIndex[recordIndex] != recordId; recordIndex++);
                if(recordIndex >= rowIndex.length)
                    return;
                // A 1-byte header holds the index alone. Lengths up to 254 use index plus byte
                // length, and longer ones use index, 0xff and a 16-bit length, so a length of 300
                // takes 4 bytes.
                if(colIndex[recordIndex] >= 0) {
                    idx = dataStart - 1;
                    data[idx] = (byte)recordIndex;
                } else if(dataLen < 255) {
                    idx = dataStart - 2;
                    data[idx] = (byte)recordIndex;
                    data[idx + 1] = (byte)dataLen;
                } else {
                    idx = dataStart - 4;
                    data[idx] = (byte)recordIndex;
                    data[idx + 1] = -1;
                    writeShortAt((short)dataLen, idx + 2);
                }
            }
            // Loops until the deflater has consumed all input, writing each non-empty compressed
            // chunk as it comes.
            if(deflater != null) {
                deflater.setInput(data, idx, size - idx);
                int count;
                while(!deflater.needsInput())
                    if((count = deflater.deflate(deflateBuffer)) > 0)
                        stream.write(deflateBuffer, 0, count);
            } else {
                stream.write(data, idx, size - idx);
            }
            size = 0;
        }
    }

    public void writeBytes(byte bytes[])
        throws Exception {
        writeByteRange(bytes, 0, bytes.length);
    }

    public void writeShorts(short values[], int start, int count)
        throws Exception {
        for(int i = 0; i < count; i++)
            writeShort(values[start + i]);

    }

    /**
     * Fills the record up to capacity, then calls beginRecord and continues. For example, 10 bytes
     * with 4 free write 4, then 6 more into the continuation.
     */
    public void writeByteRange(byte src[], int start, int byteCount)
        throws Exception {
        int position = start;
        int written = 0;
        while(true) {
            int len = byteCount - written;
            if(len > capacity - size)
                len = capacity - size;
            System.arraycopy(src, position, data, size, len);
            position += len;
            size += len;
            if((written += len) == byteCount)
                break;
            beginRecord();
        }
    }

    /**
     * Writes 8-byte chunks from zeroed scratch and then the remainder: 19 gives 8, 8 and 3, and 0
     * or less writes nothing.
     */
    public void writeZeros(int byteCount)
        throws Exception {
        for(AbstractArray.memzero(scratch8, 0, 8); byteCount > 8; byteCount -= 8)
            writeByteRange(scratch8, 0, 8);

        if(byteCount > 0)
            writeByteRange(scratch8, 0, byteCount);
    }

    public void writeTemp()
        throws Exception {
        if(tempLength > 0)
            writeByteRange(tempBuffer, 0, tempLength);
    }

    /**
     * A null formula leaves both lengths at 0 and returns 0. Otherwise the cached processor
     * encodes it, and an outcome of 2 flags overflow. Its buffer and lengths are kept:
     * resultLength is returned, and writeTemp writes tempLength bytes.
     */
    public int prepareFormula(Formula fr, int limit, int startIdx, int len)
        throws Exception {
        tempLength = resultLength = 0;
        if(fr == null)
            return resultLength;
        Drawing processor = getCachedProcessor();
        if(processor.encode(fr, limit, startIdx, len, 0x800) == 2)
            markOverflow();
        tempBuffer = processor.getBuffer();
        resultLength = processor.getResultLength();
        tempLength = processor.getBufferLength();
        return resultLength;
    }

    final ObjFactory getFactory() {
        if (defaultFactory == null) {
            return ObjFactory.getDefault();
        }
        return defaultFactory;
    }

    /**
     * Created on first use through getFactory and reused afterwards.
     */
    public final Drawing getCachedProcessor() {
		if (cachedProcessor == null)
			return cachedProcessor = getFactory().create(workbook, (short) 5, false);
		else
			return cachedProcessor;
	}

    /**
     * Writes little-endian at idx without touching size or checking capacity.
     */
    void writeShortAt(short value, int idx) {
        data[idx] = (byte)value;
        data[idx + 1] = (byte)(value >>> 8);
    }

    /**
     * Sticky: nothing in this class clears it again.
     */
    public final void markOverflow()
        throws Exception {
        if(!overflow)
            overflow = true;
    }

    public final boolean isOverflowed() {
        return overflow;
    }

    /**
     * The stream is released once; later calls return immediately.
     */
    public void close()
        throws Exception {
        if(stream == null)
            return;
        stream.release();
        stream = null;
    }

    public SaveOptions getOptions() {
        return options;
    }
}
