package com.mirafen.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Where a workbook comes from: a file path, or a stream that is read once.
 */
public class FileSource
{
	private final File file;
	private final InputStream stream;

	private FileSource(File file, InputStream stream)
	{
		this.file = file;
		this.stream = stream;
	}

	public static FileSource fromFile(File file)
	{
		return new FileSource(file, null);
	}

	public static FileSource fromPath(String path)
	{
		return new FileSource(new File(path), null);
	}

	/** a source read from the stream; it has no file */
	public static FileSource fromStream(InputStream stream)
	{
		return new FileSource(null, stream);
	}

	/** the file, or null for a stream */
	public File toFile()
	{
		return file;
	}

	/** a stream of the content: the file opened anew, or the stream given */
	public InputStream openStream() throws IOException
	{
		return file != null ? new FileInputStream(file) : stream;
	}

	/** the file name without its directory; null for a stream */
	public String getBaseName()
	{
		return file != null ? file.getName() : null;
	}

	/**
	 * The source of the given file without its extension (the part from the last dot of the
	 * name on).
	 */
	public FileSource stripExtension(FileSource source)
	{
		File f = source.file;
		if (f == null)
			return source;
		String name = f.getName();
		int dot = name.lastIndexOf('.');
		if (dot <= 0)
			return source;
		return new FileSource(new File(f.getParentFile(), name.substring(0, dot)), null);
	}

	/**
	 * The given relative source taken in the directory of this source; an absolute one as it
	 * is.
	 */
	public FileSource resolve(FileSource relative)
	{
		if (relative.file == null || relative.file.isAbsolute() || file == null)
			return relative;
		return new FileSource(new File(file.getAbsoluteFile().getParentFile(), relative.file.getPath()), null);
	}

	@Override
	public String toString()
	{
		return file != null ? file.getPath() : "stream";
	}
}
