package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.RecordFormatException;
import com.mirafen.collation.StringSink;

import java.io.IOException;

/**
 * Reads a stream of BIFF records: each record is an id, a length and that many bytes of data,
 * which the read methods take in order. Subclasses load the records from their source.
 */
public abstract class RecordStream {
	/**
	 * Takes the records a parser handles while the workbook stream is read.
	 */
	public interface Handler {
		/**
		 * Handles the record with the id; false when the handler does not take it.
		 */
		boolean handle(int recordId, Sheet2 target) throws Exception;

		/**
		 * Called once the whole workbook was read.
		 */
		void finish() throws CellException;
	}

	/** The data of the current record. */
	public byte[] buffer = new byte[8224];

	/** The read position in the current record's data. */
	protected int position;

	/** The length of the current record's data. */
	protected int recordLength;

	/** The id of the current record, -1 before the first and after the last. */
	protected int opcode = -1;

	/**
	 * Loads the next record into buffer, recordLength and opcode; false at the end of the stream.
	 */
	protected abstract boolean loadRecord() throws IOException;

	/**
	 * The id of the record after the current one, or -1 at the end of the stream.
	 */
	public abstract int peekRecordId() throws IOException;

	/**
	 * Releases the source of the records.
	 */
	public void release() {
	}

	// ---------------------------------------------------------------------------------------------
	// Records
	// ---------------------------------------------------------------------------------------------

	/**
	 * Moves to the next record.
	 */
	public void nextRecord() throws IOException {
		position = 0;
		if (!loadRecord()) {
			opcode = -1;
			recordLength = 0;
			badRecord();
		}
	}

	public void advance() throws IOException {
		nextRecord();
	}

	public int recordId() {
		return opcode;
	}

	public int getCode() {
		return opcode;
	}

	public int recordLength() {
		return recordLength;
	}

	/**
	 * The end of the current record's data.
	 */
	public int getLimit() {
		return recordLength;
	}

	/**
	 * Throws the failure of a record that does not have the form its id calls for.
	 */
	public static void badRecord() throws RecordFormatException {
		throw new RecordFormatException();
	}

	/**
	 * The value of the low bits as a signed number of that many bits.
	 */
	public static int signExtend(int value, int bits) {
		int shift = 32 - bits;
		return (value << shift) >> shift;
	}

	// ---------------------------------------------------------------------------------------------
	// Data
	// ---------------------------------------------------------------------------------------------

	private void need(int n) throws RecordFormatException {
		if (position + n > recordLength) {
			badRecord();
		}
	}

	/**
	 * A signed byte.
	 */
	public int readByte() throws IOException {
		need(1);
		return buffer[position++];
	}

	/**
	 * An unsigned byte.
	 */
	public int readOptionByte() throws IOException {
		need(1);
		return buffer[position++] & 0xff;
	}

	/**
	 * An unsigned byte of a packed date or index.
	 */
	public int readInt32() throws IOException {
		return readOptionByte();
	}

	public short readShort() throws IOException {
		need(2);
		int v = (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8);
		position += 2;
		return (short) v;
	}

	public int readUShort() throws IOException {
		return readShort() & 0xffff;
	}

	public int readWord() throws IOException {
		return readUShort();
	}

	public int readFlags16() throws IOException {
		return readUShort();
	}

	public int readCount16() throws IOException {
		return readUShort();
	}

	public int readIndex() throws IOException {
		return readUShort();
	}

	public int readRow() throws IOException {
		return readUShort();
	}

	public int readColumn() throws IOException {
		return readUShort();
	}

	/**
	 * An item index; 0xFFFF (no item) gives -1.
	 */
	public int readItemIndex() throws IOException {
		return readShort();
	}

	public int readInt() throws IOException {
		need(4);
		int v = (buffer[position] & 0xff) | ((buffer[position + 1] & 0xff) << 8)
				| ((buffer[position + 2] & 0xff) << 16) | ((buffer[position + 3] & 0xff) << 24);
		position += 4;
		return v;
	}

	public int readRowIndex() throws IOException {
		return readInt();
	}

	public double readDouble() throws IOException {
		need(8);
		long bits = 0;
		for (int i = 7; i >= 0; i--) {
			bits = (bits << 8) | (buffer[position + i] & 0xff);
		}
		position += 8;
		return Double.longBitsToDouble(bits);
	}

	/**
	 * The position of the data that follows, which the caller reads itself from buffer.
	 */
	public int readSheetIndex() {
		return position;
	}

	public void skip(int n) throws IOException {
		need(n);
		position += n;
	}

	/**
	 * A string of the given number of characters: an option byte (bit 0 set for two-byte
	 * characters) and the characters.
	 */
	public String readChars(int count) throws IOException {
		if (count <= 0) {
			return "";
		}
		boolean wide = (readOptionByte() & 1) != 0;
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(wide ? (char) readUShort() : (char) readOptionByte());
		}
		return sb.toString();
	}

	public String readString(int count) throws IOException {
		return readChars(count);
	}

	/**
	 * A string with its character count in front.
	 */
	public String readString() throws IOException {
		return readChars(readCount16());
	}

	/**
	 * Reads a string of the given number of characters into the buffer and returns it.
	 */
	public Object readValue(StringSink into, int count) throws IOException {
		into.setText(readChars(count));
		return into;
	}
}
