/*
 * Holds one stream's bytes either as an array read from a document or in a growing write buffer;
 * the first write copies the read array into the buffer and drops it, so writes append after the
 * existing bytes, and toByteArray and size read whichever form is current.
 */
package com.mirafen.storage;

import java.io.ByteArrayOutputStream;

/**
 * A stream of a compound document storage: its bytes, read whole or written in order.
 */
public class StorageStream implements com.mirafen.stream.OutputTarget {
	private final String name;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private byte[] data;
	private boolean closed;

	public StorageStream(String name) {
		this.name = name;
	}

	public StorageStream(String name, byte[] data) {
		this.name = name;
		this.data = data;
	}

	public byte[] toByteArray() {
		return data != null ? data : out.toByteArray();
	}

	public int size() {
		return data != null ? data.length : out.size();
	}

	// ---- writing

	public void write(byte[] b, int offset, int length) {
		if (data != null) {
			out.write(data, 0, data.length);
			data = null;
		}
		out.write(b, offset, length);
	}

	/**
	 * Writes only append, so the position is always the current size.
	 */
	public int position() {
		return size();
	}

	public boolean isSeekable() {
		return false;
	}

	public void seek(int position) {
		throw new UnsupportedOperationException();
	}

	public void flush() {
	}

	public void retain() {
	}

	public void release() {
		close();
	}

	public void close() {
		closed = true;
	}
}
