package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.WrappedException;
import com.mirafen.io.RandomInput;
import com.mirafen.io.ole.OleFile;
import com.mirafen.storage.StorageNode;
import com.mirafen.storage.StorageStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Properties;

/**
 * Loads a workbook kept in an OLE compound file: opens the container, finds the workbook
 * stream and reads its BIFF records into the workbook.
 */
class OleLoader
{
	/** the workbook stream of BIFF8 and of BIFF5 */
	private static final String[] BOOK_STREAMS = { "Workbook", "Book" };

	final Workbook workbook;

	/** the compound file that was opened */
	final Document input;

	private final ReadSettings settings;

	OleLoader(Workbook workbook, RandomInput stream, ReadSettings settings) throws IOException
	{
		this.workbook = workbook;
		this.settings = settings;
		com.mirafen.io.FileSource source = workbook.getSourceFile();
		File file = source != null ? source.toFile() : null;
		this.input = new Document(OleFile.read(stream), file != null ? file.getName() : null);
	}

	/**
	 * Reads the workbook stream into the workbook. A failure of the reader is kept in the
	 * document (getFailure) and the load fails.
	 */
	SaveFormat load() throws Exception
	{
		StorageStream book = input.getWorkbookStream();
		if (book == null)
			throw new CellException((short) 12);
		RecordReader reader = new RecordReader(workbook, null, new ByteArrayInputStream(book.toByteArray()), true,
				settings, workbook.getSourceFile(), null);
		reader.storage = input.root;
		try
		{
			reader.readRecords();
		}
		catch (Exception e)
		{
			input.failure = new WrappedException(e);
			throw new IOException("the workbook could not be read", input.failure);
		}
		return SaveFormat.NATIVE;
	}

	void close()
	{
		input.root.close();
	}

	/**
	 * The opened compound file: its storages, the name of the file it came from and the
	 * document summary properties.
	 */
	static class Document
	{
		final StorageNode root;
		private final String fileName;
		private Properties properties;
		Throwable failure;

		Document(StorageNode root, String fileName)
		{
			this.root = root;
			this.fileName = fileName;
			Object summary = root.getChildren().get("\u0005SummaryInformation");
			if (summary instanceof StorageStream)
				properties = readSummary(((StorageStream) summary).toByteArray());
		}

		StorageStream getWorkbookStream()
		{
			for (String name : BOOK_STREAMS)
			{
				Object stream = root.getChildren().get(name);
				if (stream instanceof StorageStream)
					return (StorageStream) stream;
			}
			return null;
		}

		/** the name of the file the document was read from, or null */
		public String getFileName()
		{
			return fileName;
		}

		/** the summary properties of the document (title, author, ...), or null when it has none */
		public Properties getProperties()
		{
			return properties;
		}

		/** the failure of the workbook reader, or null */
		public Throwable getFailure()
		{
			return failure;
		}
	}

	/** the names of the string properties of the summary information, by property id */
	private static final String[] SUMMARY_NAMES = { null, null, "title", "subject", "author", "keywords", "comments",
			"template", "lastAuthor", "revision", null, null, null, null, null, null, null, null, "application" };

	/**
	 * Reads the string properties of a summary information property set; null when the stream
	 * does not have the form of one.
	 */
	static Properties readSummary(byte[] b)
	{
		try
		{
			if (b.length < 48 || u16(b, 0) != 0xfffe || i32(b, 24) < 1)
				return null;
			int section = i32(b, 44);
			int count = i32(b, section + 4);
			Charset charset = Charset.forName("windows-1252");
			// the code page property (id 1) says how 8-bit strings are encoded
			for (int i = 0; i < count; i++)
			{
				int id = i32(b, section + 8 + i * 8);
				int at = section + i32(b, section + 12 + i * 8);
				if (id == 1 && u16(b, at) == 2)
					charset = charsetOf(u16(b, at + 4));
			}
			Properties properties = new Properties();
			for (int i = 0; i < count; i++)
			{
				int id = i32(b, section + 8 + i * 8);
				int at = section + i32(b, section + 12 + i * 8);
				if (id < 0 || id >= SUMMARY_NAMES.length || SUMMARY_NAMES[id] == null)
					continue;
				int type = i32(b, at);
				int length = i32(b, at + 4);
				String value = null;
				if (type == 0x1e && length >= 0 && at + 8 + length <= b.length)
					value = new String(b, at + 8, length, charset);
				else if (type == 0x1f && length >= 0 && at + 8 + length * 2 <= b.length)
					value = new String(b, at + 8, length * 2, "UTF-16LE");
				if (value != null)
				{
					int end = value.indexOf('\0');
					properties.setProperty(SUMMARY_NAMES[id], end >= 0 ? value.substring(0, end) : value);
				}
			}
			return properties;
		}
		catch (Exception e)
		{
			// a damaged property set gives no properties
			return null;
		}
	}

	private static Charset charsetOf(int codePage)
	{
		try
		{
			return codePage == 65001 ? Charset.forName("UTF-8") : Charset.forName("windows-" + codePage);
		}
		catch (Exception e)
		{
			return Charset.forName("windows-1252");
		}
	}

	private static int u16(byte[] b, int at)
	{
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	private static int i32(byte[] b, int at)
	{
		return u16(b, at) | u16(b, at + 2) << 16;
	}
}
