/*
 * Decodes little-endian values and strings from a stream of BIFF records, keeping one record body
 * at a time in data, with size as the read cursor and position as the end of the body. fetchRecord
 * fills that state from the stream (full four-byte headers or compact one-byte tags looked up in
 * recordTypes and recordSizes), from a pending headerBytes array, or from a record that
 * nextRecordType read ahead into the saved fields. The typed readers take a fast path when the
 * value lies inside the current body and otherwise fall back to readBytes, which crosses into
 * following 0x3c records. handleContinue unwraps bodies whose type has bit 0x800 set, and when
 * closed is set each stream body goes through lookup before parsing.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.RecordFormatException;
import com.mirafen.collation.RecordSource;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;
import com.mirafen.stream.BiffStream;
import com.mirafen.stream.RecordInput;
import com.mirafen.textlayout.FormatRun;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichString;

import java.io.IOException;

/**
 * Reads BIFF records from an input.
 */
public class RecordReader2 extends RecordBuffer
        implements RecordInput, RecordSource {

    StringParser scratch;

    RecordListener handler;

    Object userData;

    /**
     * Type of the record now in data; -1 when a full header's type falls in 0xf1b8..0xf7ff, and
     * replaced by the inner type when handleContinue unwraps a 0x0851 body.
     */
    protected int recordType;

    /**
     * Zero after each fetch; set to 0xa once a 0x0851 wrapper has been unwrapped, which makes
     * handleContinue reject a second nested wrapper.
     */
    int recordFlags;

    /**
     * The saved fields hold a record read ahead by nextRecordType in the same shape as data, size,
     * position, recordType, recordFlags and lastType, so fetchRecord can later install it without
     * touching the stream.
     */
    private byte[] savedBuffer;

    private int savedPos;

    private int savedEnd;

    private int savedType;

    private int savedFlags;

    private int savedExtra;

    /**
     * True while a read-ahead record is waiting in the saved fields; fetchRecord clears it when it
     * installs that record.
     */
    private boolean bufferSaved = false;

    /**
     * Each fetch copies the outgoing recordType here unless that type is 0x3c, so a run of 0x3c
     * records leaves this at the type before them.
     */
    int lastType;

    /**
     * Stream acquired in the constructor and released by closeInput, which also sets this to null.
     */
    BiffStream input;

    /**
     * Constructor.
     *
     * @param w     reference to the workbook instance.
     * @param in    underlying input stream.
     * @param owned whether the input uses compact record headers.
     */
    RecordReader2(Workbook w, BiffStream in, boolean owned,
                  RecordListener handler, Object userData) {
        super(w, owned);
        input = in;
        // closeInput releases this hold and clears the field, so a second close does nothing.
        if (input != null) {
            input.acquire();
        }
        scratch = new StringParser(w.getCollation());
        this.handler = handler;
        this.userData = userData;
    }

    /**
     * Constructs another record reader from the same base one.
     */
    public RecordReader2(RecordReader2 base, BiffStream in) {
        this(base.workbook, in, base.owned, base.handler, base.userData);
        // A reader built from a closed base uses a clone of the base's lookup with its cipher
        // reset, rather than the base's own object, and is marked closed so fetched bodies pass
        // through it.
        if (base.closed) {
            lookup = (EncryptionBase) base.lookup.clone();
            lookup.resetCipher();
            closed = true;
        }
    }

    /**
     * Gets the number of bytes remaining in the current record.
     */
    public final int remaining() {
        // Counts bytes left in the current body only, not in any following 0x3c records.
        return position - size;
    }

    /**
     * Ensures that the current record contains a minumum number of bytes.
     */
    public final void ensureAvailable(int amount)
            throws Exception {
        // Checks against the current body only; data that would continue in a following record
        // counts as missing.
        if (size + amount > position) {
            throwFormatError();
        }
    }

    /**
     * Reads an unsigned byte from the record at the current position.
     */
    public final int readUnsignedByte() throws RecordFormatException, IOException {
        // Fast path inside the body; at the end readBytes moves into the next record, which must
        // be of type 0x3c or a RecordFormatException is thrown.
        if (size < position) {
            return ((int) data[size++]) & 0xff;
        }
        readBytes(scratch8, 0, 1);
        return ((int) scratch8[0]) & 0xff;
    }

    /**
     * Reads a signed byte from the record at the current position.
     */
    public final byte readByte()
            throws Exception {
        // Narrows the unsigned byte, so 0xFF becomes -1.
        return (byte) readUnsignedByte();
    }

    /**
     * Reads a 64-bit floating point number from the record at the current
     * position.
     */
    public final double readDouble() throws RecordFormatException, IOException {
        // When fewer than 8 bytes remain, readBytes assembles them in scratch8 from this record
        // and its continuation.
        if (size + 8 <= position) {
            size += 8;
            return MathUtil.getDouble(data, size - 8);
        }
        readBytes(scratch8, 0, 8);
        return MathUtil.getDouble(scratch8, 0);
    }

    /**
     * Reads a 32-bit integer from the record at the current position.
     */
    public final int readInt() throws RecordFormatException, IOException {
        // Little-endian: the byte at the lowest offset is least significant, so bytes 01 00 00 80
        // give 0x80000001.
        if (size + 4 <= position) {
            size += 4;
            return ((int) data[size - 4]) & 0xff
                    | (((int) data[size - 3]) & 0xff) << 8
                    | (((int) data[size - 2]) & 0xff) << 16
                    | (((int) data[size - 1]) & 0xff) << 24
                    ;
        }
        readBytes(scratch8, 0, 4);
        return ((int) scratch8[0]) & 0xff
                | (((int) scratch8[1]) & 0xff) << 8
                | (((int) scratch8[2]) & 0xff) << 16
                | (((int) scratch8[3]) & 0xff) << 24
                ;
    }

    /**
     * Reads a character string from the record at the current position.
     */
    public final String readString()
            throws Exception {
        return readPrefixedString();
    }

    /**
     * Reads a BIFF count.
     */
    public final int readCount()
            throws Exception {
        return readInt();
    }

    /**
     * Reads an encoded number.
     */
    public final double readRkNumber()
            throws Exception {
        // The fast path reads the four bytes by pre-incrementing size three times; the final
        // increment leaves size exactly four bytes further on.
        int header;
        if (size + 4 <= position) {
            header = data[size] & 0xFF
                    | (data[++size] & 0xFF) << 8
                    | (data[++size] & 0xFF) << 16
                    | (data[++size] & 0xFF) << 24
                    ;
            ++size;
        } else {
            header = readInt();
        }
        double result;
        // Bit 1 set marks a 30-bit signed integer in the upper bits; the arithmetic shift keeps
        // its sign, so 0x00000192 gives 402 >> 2 = 100.
        if ((header & 0x02) != 0) {
            // shift to ensure correct sign
            result = header >> 2;
        } else {
            // fix up sign, which is bit 31
            long highWord = header & 0xfffffffcL;
            long fullword = highWord << 32;
            result = Double.longBitsToDouble(fullword);
        }
        // Bit 0 divides by one hundred after either form, so 0x00000193 gives 100 / 100 = 1.0.
        if ((header & 0x01) != 0) {
            result /= 100;
        }
        return result;
    }

    /**
     * Reads a 16-bit signed value from the record at the current position.
     */
    public final short readShort() throws RecordFormatException, IOException {
        // The cast keeps the sign of the little-endian pair, so bytes FF FF give -1.
        if (size + 2 <= position) {
            size += 2;
            return (short) (
                    (((int) data[size - 2]) & 0xff)
                            | (((int) data[size - 1]) & 0xff) << 8
            );
        }
        readBytes(scratch8, 0, 2);
        return (short) (
                (((int) scratch8[0]) & 0xff)
                        | (((int) scratch8[1]) & 0xff) << 8
        );
    }

    /**
     * Reads a boolean value from the record at the current position.
     */
    public final boolean readBoolean()
            throws Exception {
        // True when either byte is nonzero; the slow path reads the same two bytes as a short
        // through readShort.
        if (size + 2 <= position) {
            size += 2;
            return data[size - 2] != 0 || data[size - 1] != 0;
        } else {
            return readShort() != 0;
        }
    }

    /**
     * Reads an unsigned 16-bit value from the record at the current position.
     */
    public final int readUnsignedShort() throws RecordFormatException, IOException {
        // size moves before the bounds check and is restored on the slow path, so readBytes starts
        // from the original cursor; the char cast keeps the result in 0..65535.
        size += 2;
        if (size <= position) {
            return (char) (
                    (((int) data[size - 2]) & 0xff)
                            | (((int) data[size - 1]) & 0xff) << 8
            );
        } else {
            size -= 2;
            readBytes(scratch8, 0, 2);
            return (char) (
                    (((int) scratch8[0]) & 0xff)
                            | (((int) scratch8[1]) & 0xff) << 8
            );
        }
    }

    /**
     * Reads the unsigned 16-bit value from the record at the given location.
     */
    public final int peekUnsignedShort(int at)
            throws Exception {
        // Reads at an absolute offset in the current body without moving size or crossing into
        // another record; at must be at most position - 2.
        if (at + 2 > position) {
            throwFormatError();
        }
        return (char) (
                (((int) data[at]) & 0xff)
                        | (((int) data[at + 1]) & 0xff) << 8
        );
    }

    /**
     * Skips the given number of bytes in the current record.
     */
    public final void skipBytes(int skip)
            throws RecordFormatException, IOException {
        // Consumes what remains here, then a one-byte readBytes fetches the next 0x3c record and
        // that byte counts as skipped. Example: 3 bytes left and skip 5 takes 3, reads 1 from the
        // next record, then takes the last 1.
        while (true) {
            int take = skip;
            if (take > remaining()) {
                take = remaining();
            }
            size += take;
            skip -= take;
            if (skip == 0) break;
            // advances to the next record if necessary.
            readBytes(scratch8, 0, 1);
            --skip;
        }
    }

    /**
     * Reads a char string from the record at the current position.
     */
    public final StringSink readRichString(RichString scratch, int len)
            throws RecordFormatException, IOException {
        // dst aliases the caller's sink; when it is null each path allocates a new sink instead.
        StringSink dst = scratch;
        // An empty string still consumes one byte when the body has any left, without looking at
        // it.
        if (len == 0) {
            if (size < position) {
                readUnsignedByte();
            }
            if (dst == null) {
                dst = new StringSink();
            }
            dst.clear();
            return dst;
        }
        // When fresh is false the string is len single bytes decoded through format, read across
        // continuations by readBytes.
        if (!fresh) {
            // old biff format
            if (dst == null) {
                dst = new StringSink(len);
            }
            dst.clear();
            ensureBuffer(len);
            readBytes(buffer, 0, len);
            dst.append(format.decode(buffer, 0, len));
            return dst;
        }
        StringSink result = dst;
        // The first byte is a flag set: bit 0 clear means one byte per character, bit 2 means an
        // extra block whose length follows, bit 3 means formatting runs whose count follows.
        int prefix = readUnsignedByte();
        // Fast path for a plain one-byte string with no caller sink that fits in this body; & 0xff
        // keeps bytes over 0x7f positive.
        if (prefix == 0 && dst == null && len <= remaining()) {
            result = new StringSink(len);
            int left = result.length = len;
            while (left-- > 0) {
                result.chars[left] = (char) (data[size + left] & 0xff);
            }
            size += result.length;
            return result;
        }
        boolean compressed = (prefix & 1) == 0;
        boolean hasAsian = (prefix & 0x04) != 0;
        int asianSize = 0;
        boolean hasRTF = (prefix & 0x08) != 0;
        int runCount = 0;
        // The two-byte run count is read before the four-byte extra-block length, matching their
        // order in the record.
        if (hasRTF) {
            runCount = readUnsignedShort();
        }
        if (hasAsian) {
            asianSize = readInt();
        }
        // A RichString is only allocated when runs exist, because the runs are later attached by
        // casting result to RichString.
        if (dst == null) {
            if (runCount != 0) {
                result = scratch = new RichString(len);
            } else {
                result = new StringSink(len);
            }
        } else {
            // A caller-supplied sink is emptied and its runs dropped before reuse, so nothing of
            // the previous string survives.
            scratch.runs = null;
            scratch.clear();
            scratch.reserve(len);
        }
        boolean hasOdd = false;
        int odd = 0;
        int len1 = 0;
        // Each pass copies what the current body holds, then moves to the next 0x3c record, whose
        // own flag byte can change the width. Example: a one-byte string of len 10 with 6 bytes
        // left copies 6, reads the next flag, then copies 4.
        while (true) {
            int remain = len - len1;
            int quantum;
            if (compressed) {
                quantum = remain;
                if (quantum > position - size) {
                    quantum = position - size;
                }
                for (int i = 0; i < quantum; i++) {
                    result.chars[result.length++] = (char) (data[size++] & 0xff);
                }
            } else {
                // A two-byte character whose low byte ended the previous body is completed with
                // the first byte here as its high byte and counted in len1 at once.
                if (hasOdd && position > size) {
                    result.chars[result.length++] = (char) (
                            (odd & 0xff)
                                    | (((int) data[size++]) << 8)
                    );
                    --remain;
                    ++len1;
                    hasOdd = false;
                }
                quantum = remain;
                // Only whole byte pairs are copied in this loop; an odd trailing byte is handled
                // below.
                if (quantum > (position - size) / 2) {
                    quantum = (position - size) / 2;
                }
                for (int i = 0; i < quantum; i++) {
                    result.chars[result.length++] = (char) (
                            (((int) data[size]) & 0xff)
                                    | (((int) data[size + 1]) & 0xff) << 8
                    );
                    size += 2;
                }
                // a character split across records keeps its low byte
                if (len1 + quantum < len && size < position) {
                    odd = data[size++];
                    hasOdd = true;
                }
            }
            len1 += quantum;
            if (len1 == len) {
                break;
            }
            // next continuation record
            nextRecord();
            if (recordType != 0x3c) {
                throwFormatError();
            }
            // read the encoding flag of the next block
            int flags = readUnsignedByte();
            // Only bit 0 of a continuation's flag byte is used, setting the width of the next
            // piece.
            compressed = (flags & 0x01) == 0;
        }
        // After the characters come runCount pairs of 16-bit values: a start offset and a format
        // index resolved through workbook.getFormatAt.
        if (runCount != 0) {
            int previous = readUnsignedShort();
            int lastStyle = readUnsignedShort();

            // A first start above zero adds a leading FormatRun ahead of the listed ones. Example:
            // runCount 2 with first pair (3, 5) gives three spans: a bare one, one from 3 with
            // format 5, and one from the second pair.
            int count = runCount + (previous > 0 ? 1 : 0);
            FormatRun[] spans = new FormatRun[count];
            int i = 0;

            // preceding span
            if (previous > 0) {
                spans[i++] = new FormatRun();
            }
            while (true) {
                // A start beyond the string length is rejected; the next pair is read only after a
                // span is filled, and the loop stops after count spans without reading further.
                if (previous > len) {
                    throwFormatError();
                }
                spans[i] = new FormatRun();
                spans[i].format =
                        workbook.getFormatAt(lastStyle);
                spans[i].start = previous;
                if (++i == count) {
                    break;
                }
                previous = readUnsignedShort();
                lastStyle = readUnsignedShort();
            }
            ((RichString) result).runs = new FormatRuns(spans);
        }
        // The extra block is skipped last, after the runs, possibly across continuation records.
        if (asianSize > 0) {
            skipBytes(asianSize);
        }
        return result;
    }

    /**
     * Reads a 16-bit character count, then the string at the cursor.
     */
    final StringSink readRichStringCounted(RichString scratch)
            throws Exception {
        return readRichString(scratch, readUnsignedShort()
        );
    }

    /**
     * Decodes into the inherited table sink, reused on every call, so only the returned String
     * outlives the next read.
     */
    public final String readCharString(int len)
            throws RecordFormatException, IOException {
        readRichString(table, len
        );
        return table.toString();
    }

    /**
     * Reads a string preceded by its 16-bit length.
     */
    public final String readPrefixedString()
            throws RecordFormatException, IOException {
        return readCharString(readUnsignedShort()
        );
    }

    /**
     * Reads raw bytes from the current record, following continuation
     * records.
     */
    public final void readBytes(byte[] dst, int off, int len)
            throws RecordFormatException, IOException {
        // Copies len bytes from the cursor, following records as needed; a zero length copies
        // nothing and fetches no record.
        int done = 0;
        while (true) {
            int take = len - done;
            if (take > position - size) {
                take = position - size;
            }
            System.arraycopy(data, size, dst, off + done, take);
            size += take;
            done += take;
            if (done == len) {
                break;
            }
            nextRecord();
            // A record other than 0x3c in the middle of the data is a format error, and that
            // record stays loaded as the current one.
            if (recordType != 0x3c) {
                throwFormatError();
            }
        }
    }

    /**
     * Handles a continuation record.
     */
    final void handleContinue(boolean save)
            throws RecordFormatException, IOException {
        // Works on local copies of the current or the saved state, chosen by save, and writes them
        // back in the finally block even when a format error is thrown.
        boolean check = false;
        byte[] buf = data;
        int h = size;
        int n = position;
        int rc = recordType;
        int ff = recordFlags;
        int ls = lastType;
        if (save) {
            // enter state of a saved record
            buf = savedBuffer;
            h = savedPos;
            n = savedEnd;
            rc = savedType;
            ff = savedFlags;
            ls = savedExtra;
        }
        try {
            // The body must start with a two-byte little-endian echo of its own type, which is
            // then stepped over; type 0x0809 is never examined this way.
            if (rc != 0x0809
                    && n >= 2
                    && (buf[h] & 0xff) == (rc & 0xff)
                    && ((buf[h + 1] & 0xff) == (rc >>> 8 & 0xff))) {
                h += 2;
                if (rc >= 0x0802) {
                    if (n >= 4) {
                        // Only 0x0851 is unwrapped: after the echo and two more bytes come an
                        // inner type and length, and the body is narrowed to that range. Example:
                        // with h 0 and inner length 12, h ends at 8 and the end becomes 20.
                        if (rc == 0x0851 && n >= 6 + h) {
                            // Flags must still be zero, so a body already unwrapped once (flags
                            // 0xa) cannot be unwrapped again.
                            if (ff != 0) throwFormatError();

                            h += 2;
                            rc = buf[h] & 0xff
                                    | (buf[h + 1] & 0xff) << 8
                                    ;
                            h += 2;
                            int size = buf[h] & 0xff
                                    | (buf[h + 1] & 0xff) << 8
                                    ;
                            h += 2;
                            if (h + size > n) throwFormatError();

                            // the real end
                            n = h + size;
                            ff = 0xa;
                            // go again
                            check = true;
                        }
                    }
                }
            }
        } finally {
            if (save) {
                savedBuffer = buf;
                savedPos = h;
                savedEnd = n;
                savedType = rc;
                savedFlags = ff;
                savedExtra = ls;
                bufferSaved = true;
            } else {
                data = buf;
                size = h;
                position = n;
                recordType = rc;
                recordFlags = ff;
                lastType = ls;
            }
            // The inner type is then checked again the same way, using the state just written
            // back.
            if (check) {
                handleContinue(save);
            }
        }
    }

    /**
     * Reads a record.
     */
    final int fetchRecord(boolean saved, boolean look)
            throws RecordFormatException, IOException {
        // A read-ahead record is delivered first: a normal fetch copies it into data and restores
        // its cursor, end, type, flags and lastType, while another peek leaves it pending and
        // reads nothing.
        if (bufferSaved) {
            if (!look) {
                System.arraycopy(savedBuffer, 0, data, 0, savedBuffer.length);
                size = savedPos;
                position = savedEnd;
                recordType = savedType;
                recordFlags = savedFlags;
                lastType = savedExtra;
                bufferSaved = false;
            }
            // With look set this returns the current record's type; nextRecordType reads savedType
            // instead.
            return recordType;
        }

        // A pending headerBytes array takes priority over the stream and is loaded straight into
        // the current state.
        if (headerBytes != null) {
            recordFlags = 0;
            loadFromBuffer();
        } else {
            boolean check = false;
            // the current buffer
            byte[] buf = data;
            int h = size;
            int n = position;
            int rc = recordType;
            int ff = recordFlags;
            int ls = lastType;
            // A peek reads into savedBuffer, allocated at the size of data on first use, so the
            // current body stays readable.
            if (look) {
                if ((buf = savedBuffer) == null)
                    buf = savedBuffer = new byte[data.length];
            }
            try {
                ff = 0;
                if (rc != 0x3c) {
                    ls = rc;
                }
                // Full four-byte headers are read when the reader is not owned or when fetchSaved
                // forces them; otherwise the compact tag form below is used.
                if (!owned || saved) {
                    int recordStart;
                    // With closed set, the stream position before the header is handed to
                    // lookup.startRecord along with the body length.
                    if (closed) {
                        recordStart = (int) input.getPosition();
                    } else {
                        recordStart = 0;
                    }
                    if (input.read(buf, 0, 4) != 4) throwFormatError();

                    n = buf[2] & 0xff | (buf[3] & 0xff) << 8;
                    rc = buf[0] & 0xff | (buf[1] & 0xff) << 8;
                    // Types 0xf1b8..0xf7ff are reported as -1; -1 has bit 0x800 set, so such
                    // records also pass through handleContinue.
                    if (rc >= 0xf1b8 && rc <= 0xf7ff) {
                        rc = -1;
                    }
                    // The body must fit in bufferSize - 4 bytes; a short read of header or body is
                    // a format error.
                    if (n > bufferSize - 4) {
                        throwFormatError();
                    }
                    if (input.read(buf, 0, n) != n) {
                        throwFormatError();
                    }
                    h = 0;
                    if (closed) {
                        lookup.startRecord(recordStart, n);
                        // Bodies of types 0x002f, 0x00e1 and 0x0809 only advance lookup, 0x0085
                        // does neither, and every other body is decrypted in place.
                        switch (rc) {
                            case 0x002f:
                            case 0x00e1:
                            case 0x0809:
                                lookup.advance(n);
                                break;

                            case 0x0085:
                                break;

                            default:
                                lookup.decrypt(buf, 0, n);
                                break;
                        }
                    }

                    // Bit 0x800 sends the body through handleContinue once the state has been
                    // stored.
                    check = (rc & 0x800) != 0;
                } else {
                    int tag;
                    // Compact form: one tag byte indexes recordTypes and recordSizes; end of
                    // stream or a tag past the tables is a format error.
                    if ((tag = input.read()) < 0 || tag >= recordTypes.length) {
                        throwFormatError();
                    }
                    rc = recordTypes[tag];
                    // A negative type or size means the length follows as one byte, with 0xff
                    // escaping to a two-byte little-endian length. Example: bytes FF 2C 01 give
                    // 300.
                    n = rc >= 0 ? recordSizes[tag] : -1;
                    if (n < 0) {
                        if ((n = input.read()) == -1) throwFormatError();

                        if (n == 0xff) {
                            // read next two bytes
                            if (input.read(buf, 0, 2) != 2) {
                                throwFormatError();
                            }
                            n = buf[0] & 0xff | (buf[1] & 0xff) << 8;
                        }
                    }
                    if (n > bufferSize - 4) {
                        throwFormatError();
                    }
                    if (input.read(buf, 0, n) != n) {
                        throwFormatError();
                    }
                    // Compact records are never decrypted or unwrapped, since check stays false on
                    // this branch.
                    h = 0;
                }
            } finally {
                // State is stored even when reading failed, into the saved fields for a peek or
                // the current ones otherwise.
                if (look) {
                    savedBuffer = buf;
                    savedPos = h;
                    savedEnd = n;
                    savedType = rc;
                    savedFlags = ff;
                    savedExtra = ls;
                    bufferSaved = true;
                } else {
                    data = buf;
                    size = h;
                    position = n;
                    recordType = rc;
                    recordFlags = ff;
                    lastType = ls;
                }
                if (check) {
                    handleContinue(look);
                }
            }
        }
        return recordType;
    }

    /**
     * Prepare to read a record from the buffer
     */
    final void loadFromBuffer()
            throws RecordFormatException, IOException {
        // Parses the same two header forms as fetchRecord but from headerBytes, copying the body
        // to the start of data; headerBytes is cleared after a successful load so the next fetch
        // reads the stream.
        int h = 0;
        int tag;
        int s;
        if (owned) {
            tag = headerBytes[h++] & 0xff;
            if (tag < 0 || tag >= recordTypes.length) {
                throwFormatError();
            }
            recordType = recordTypes[tag];
            s = recordType >= 0 ? recordSizes[tag] : -1;
            if (s < 0) {
                s = headerBytes[h++] & 0xff;
                if (s == 0xff) {
                    s = headerBytes[h] & 0xff
                            | (headerBytes[h + 1] & 0xff) << 8
                            ;
                    h += 2;
                }
            }
            if (s > bufferSize - 4) {
                throwFormatError();
            }
            position = s;
            System.arraycopy(headerBytes, h, data, 0, s);
            size = 0;
        } else {
            // Full header: type in bytes 0-1 and length in bytes 2-3; here no type becomes -1,
            // nothing is decrypted and lastType is left as it was.
            position = headerBytes[h + 2] & 0xff
                    | (headerBytes[h + 3] & 0xff) << 8
                    ;
            recordType = headerBytes[h] & 0xff
                    | (headerBytes[h + 1] & 0xff) << 8
                    ;
            if (position > bufferSize - 4) {
                throwFormatError();
            }
            h += 4;
            System.arraycopy(headerBytes, h, data, 0, position);
            size = 0;
            if ((recordType & 0x800) != 0) {
                handleContinue(false);
            }
        }
        headerBytes = null;
    }


    /**
     * Gets the current record type.
     */
    public final int getRecordType() {
        return recordType;
    }

    /**
     * Peek at the type of the next record and return it without advancing
     * the record.
     */
    public final int nextRecordType() throws RecordFormatException, IOException {
        // Reads ahead into the saved fields; repeated calls return the same type without reading
        // further until nextRecord consumes it.
        fetchRecord(false, true);
        return savedType;
    }

    /**
     * Advances to the next record.
     */
    public final int nextRecord() throws RecordFormatException, IOException {
        // May return a record already read ahead by nextRecordType instead of reading the stream.
        return fetchRecord(false, false);
    }

    final void fetchSaved()
            throws Exception {
        // saved forces full four-byte headers even when the reader is owned.
        fetchRecord(true, false);
    }

    /**
     * Reads an unsigned short that is a row or column index, checking
     * validity.
     */
    public final int readIndex()
            throws RecordFormatException, IOException {
        // Accepts 0..maxRows inclusive; a larger value is a format error.
        int x = readUnsignedShort();
        if (x < 0 || x > maxRows) {
            throwFormatError();
        }
        return x;
    }

    public final int readLimitedCount()
            throws RecordFormatException, IOException {
        // Accepts 0..maxCols inclusive; a larger value is a format error.
        int x = readUnsignedShort();
        if (x > maxCols) {
            throwFormatError();
        }
        return x;
    }

    /**
     * Reads a possibly infinite short number from the record.
     */
    public final int readOptionalShort()
            throws RecordFormatException, IOException {
        // Any value other than the two markers is returned sign-extended, so bytes FE FF give -2.
        short word = readShort();
        switch (word) {
            case 0x7fff:
                // infinity
                return Integer.MAX_VALUE;

            case -0x8000:
                // -infinity
                return Integer.MIN_VALUE;

            default:
                return word;
        }
    }

    public final int readShortAsInt()
            throws RecordFormatException, IOException {
        return readShort();
    }

    public final int readUnsignedShortValue()
            throws RecordFormatException, IOException {
        return readUnsignedShort();
    }

    public final int readByteValue()
            throws RecordFormatException, IOException {
        return readUnsignedByte();
    }

    /**
     * Releases the input.
     */
    public final void closeInput()
            throws IOException {
        if (input == null) {
            return;
        }
        input.release();
        input = null;
    }

    public static void throwFormatError()
            throws RecordFormatException {
        throw new RecordFormatException();
    }

    public static void throwWrapped(Throwable t)
            throws RecordFormatException {
        // The original throwable is kept as the cause of the format error.
        RecordFormatException e = new RecordFormatException();
        e.initCause(t);
        throw e;
    }

    public RecordListener getHandler() {
        return handler;
    }

    /**
     * Sign extends to fill an int.
     *
     * @param value the value to sign extend.
     * @param width the number of bits occupied by value.
     */
    public static int signExtend(int value, int width) {
        // Tests bit width - 1 and, when set, fills every higher bit. Example: 0x1F with width 5
        // has bit 4 set and gives 0x1F | -32 = -1, while 0x0F gives 15.
        boolean sign = (value & 1 << width - 1) != 0;
        return sign ? value | -1 << width : value;
    }

    /**
     * Listener stored by the reader and returned by getHandler; onRecord receives a record type
     * and body, and its result says whether another record is wanted.
     */
    public interface RecordListener {

        /**
         * Called when a record is available.
         * @return true to consume another record.
         */
        boolean onRecord(int id, Region body) throws Exception;

        void onEnd() throws CellException;
    }
}
