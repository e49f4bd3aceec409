package com.mirafen.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The characters of a text, given as a string or read from an input in a code page.
 */
public class TextReader implements CharReader
{
	private String text = "";
	private int position;

	public TextReader()
	{
	}

	public TextReader(String text)
	{
		this.text = text != null ? text : "";
	}

	/**
	 * Reads the whole input as text of the code page: 1200 UTF-16 little endian, 1201 UTF-16 big
	 * endian, 65001 UTF-8; any other code page (0 included) is read as Windows-1252. A byte order
	 * mark at the start is skipped.
	 */
	public void open(RandomInput input, short codePage) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = input.read(buffer, 0, buffer.length)) > 0)
			bytes.write(buffer, 0, n);
		Charset charset;
		switch (codePage & 0xffff)
		{
			case 1200:
				charset = StandardCharsets.UTF_16LE;
				break;
			case 1201:
				charset = StandardCharsets.UTF_16BE;
				break;
			case 65001:
				charset = StandardCharsets.UTF_8;
				break;
			default:
				charset = Charset.forName("windows-1252");
				break;
		}
		String s = new String(bytes.toByteArray(), charset);
		if (s.length() > 0 && s.charAt(0) == '\uFEFF')
			s = s.substring(1);
		text = s;
		position = 0;
	}

	public char next()
	{
		return position < text.length() ? text.charAt(position++) : '\0';
	}

	public char read()
	{
		return next();
	}

	public void reset()
	{
		position = 0;
	}

	public void close()
	{
		text = "";
		position = 0;
	}
}
