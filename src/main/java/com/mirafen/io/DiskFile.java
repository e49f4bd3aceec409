package com.mirafen.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file on disk, read and written at any position.
 */
public class DiskFile extends Output implements RandomInput
{
	private final RandomAccessFile file;

	private DiskFile(RandomAccessFile file)
	{
		this.file = file;
	}

	/**
	 * Opens the file with the mode of RandomAccessFile: "r" to read, "rw" to write. A file opened
	 * for writing starts empty.
	 */
	public static DiskFile open(File path, String mode) throws IOException
	{
		RandomAccessFile file = new RandomAccessFile(path, mode);
		if (mode.indexOf('w') >= 0)
			file.setLength(0);
		return new DiskFile(file);
	}

	public int read(byte[] buffer, int offset, int length) throws IOException
	{
		return file.read(buffer, offset, length);
	}

	public boolean isSeekable()
	{
		return true;
	}

	public void seek(long position) throws IOException
	{
		file.seek(position);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException
	{
		file.write(buffer, offset, length);
	}

	@Override
	public void close() throws IOException
	{
		file.close();
	}
}
