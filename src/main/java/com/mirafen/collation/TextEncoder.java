package com.mirafen.collation;

import java.nio.charset.Charset;

/**
 * Encodes text into the bytes of a code page, as passwords are hashed and text files written.
 */
public class TextEncoder {
	private final Charset charset;

	public TextEncoder(Charset charset) {
		this.charset = charset;
	}

	/**
	 * The encoder of the collation: Windows-1252, the code page BIFF8 passwords are hashed in.
	 */
	public static TextEncoder of(CollationSource source) {
		return new TextEncoder(Charset.forName("windows-1252"));
	}

	/**
	 * Encodes count characters of the text from start into dest; returns the number of bytes,
	 * or the negative size needed when dest is null or too small.
	 */
	public int encode(byte[] dest, StringSink text, int start, int count) {
		byte[] bytes = text.toString().substring(start, start + count).getBytes(charset);
		if (dest == null || dest.length < bytes.length)
			return -bytes.length;
		System.arraycopy(bytes, 0, dest, 0, bytes.length);
		return bytes.length;
	}
}
