package com.mirafen.biff;

import com.mirafen.collation.RecordFormatException;
import com.mirafen.storage.StorageStream;

import java.io.IOException;

/**
 * Reads the records of a stream of the workbook's storage, such as a pivot cache stream.
 */
public class StreamReader extends RecordStream {
	private final RecordReader book;
	private final byte[] data;
	private int next;

	/**
	 * Takes the stream's bytes; the stream can be closed afterwards.
	 */
	public StreamReader(RecordReader book, StorageStream stream) throws IOException {
		this.book = book;
		this.data = stream.toByteArray();
	}

	@Override
	protected boolean loadRecord() {
		if (next + 4 > data.length) {
			return false;
		}
		opcode = (data[next] & 0xff) | ((data[next + 1] & 0xff) << 8);
		int length = (data[next + 2] & 0xff) | ((data[next + 3] & 0xff) << 8);
		next += 4;
		if (next + length > data.length) {
			length = data.length - next;
		}
		if (buffer.length < length) {
			buffer = new byte[length];
		}
		System.arraycopy(data, next, buffer, 0, length);
		recordLength = length;
		next += length;
		return true;
	}

	@Override
	public int peekRecordId() {
		if (next + 2 > data.length) {
			return -1;
		}
		return (data[next] & 0xff) | ((data[next + 1] & 0xff) << 8);
	}

	/**
	 * Throws the failure of a record the reader did not expect where it stands.
	 */
	public static void throwUnexpected() throws RecordFormatException {
		throw new RecordFormatException();
	}

	/**
	 * Reports a stream that could not be opened; the reader then has no records.
	 */
	public static void reportError(Exception e) {
		java.util.logging.Logger.getLogger(StreamReader.class.getName()).log(java.util.logging.Level.WARNING,
				e.toString(), e);
	}
}
