package com.mirafen.biff;

import com.mirafen.collation.RecordFormatException;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.FormatRun;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the records of a BIFF workbook stream: each record is a 16-bit id, a 16-bit length and
 * that many bytes of data. The current record's data is held in data (from index 0, recordLength
 * bytes) and read from position on; a read past its end continues in the CONTINUE records that
 * follow. As a RecordStream the reader also serves the parsers that read their records through
 * that interface (the pivot records of the workbook stream). When the stream is encrypted (a FILEPASS record was met) every record body is
 * decrypted as it is read, except the records the format keeps plain.
 */
public class RecordBase extends RecordStream
{
	/** the largest record body of the format */
	static final int MAX_RECORD = 8224;

	/** the record that continues the one before */
	static final int CONTINUE = 60;

	protected Workbook book;

	final com.mirafen.load.Resolver resolver;

	final boolean decryptionOn;

	final ReadSettings settings;

	final Object logger;

	/**
	 * The data of the current record (the same array as the record stream's buffer): position
	 * is the read position in it and recordLength its length, opcode the record's id.
	 */
	public byte[] data = buffer;

	/** the workbook stream */
	Input stream;

	/** the cipher of an encrypted stream */
	EncryptionBase decryptor;

	/** set once a FILEPASS record made the decryptor */
	boolean decrypting;

	/** the passwords tried on an encrypted stream */
	PasswordPrompt passwordSource;

	/** scratch text of the string records */
	RichString textBuffer = new RichString();

	/** scratch text of number formats */
	StringSink formulaBuffer = new StringSink();

	/** the text conventions of object text, while one is read */
	com.mirafen.util.FormulaContext formulaContext;

	/** false while object text is read (see beginObjectFormula) */
	boolean formulaContextActive = true;

	byte[] scratchBuffer;

	/** the id of the last drawing record read in the sheet */
	int lastDrawingRecord;

	/** the last column and row of the format */
	int maxColumn = 255;
	int maxRow = 65535;

	/** true when the BOUNDSHEET records carry no stream offsets */
	boolean noStreamPositions;

	/** the record ids a remapped record (0xF7DE) stands for, by its index */
	int[] opcodeMap = RecordBuffer.CODES;

	public RecordBase(Workbook book, com.mirafen.load.Resolver resolver, boolean decryptionOn, ReadSettings settings,
			Object logger)
	{
		this.book = book;
		this.resolver = resolver;
		this.decryptionOn = decryptionOn;
		this.settings = settings != null ? settings : new ReadSettings();
		this.logger = logger;
		this.passwordSource = new PasswordPrompt(this.settings.getPassword());
	}

	/**
	 * The stream the records are read from; subclasses give it.
	 */
	public InputStream getInput()
	{
		return null;
	}

	/**
	 * The settings the workbook is read with.
	 */
	public ReadSettings getLoadOptions()
	{
		return settings;
	}

	/**
	 * Throws the failure of a stream that does not have the form of a workbook.
	 */
	public static void fail() throws IOException
	{
		throw new RecordFormatException();
	}

	// ------------------------------------------------------------------------------------
	// Records
	// ------------------------------------------------------------------------------------

	private Input input() throws IOException
	{
		if (stream == null)
		{
			InputStream in = getInput();
			if (in == null)
				throw new IOException("no workbook stream");
			stream = new Input(in);
		}
		return stream;
	}

	/**
	 * Reads the next record into data; at the end of the stream the record is an EOF (id 10)
	 * without data, so readers that look for the end of a substream stop.
	 */
	public void readNextRecord() throws IOException
	{
		Input in = input();
		position = 0;
		long start = in.position();
		if (in.remaining() < 4)
		{
			in.seek(in.size());
			opcode = 10;
			recordLength = 0;
			return;
		}
		opcode = in.readShort();
		recordLength = in.readShort();
		if (recordLength > in.remaining())
			fail();
		if (data.length < recordLength)
			data = buffer = new byte[recordLength];
		in.read(data, 0, recordLength);
		if (decrypting)
		{
			decryptor.startRecord((int) start, recordLength);
			switch (opcode)
			{
				// kept plain: BOF, FILEPASS, INTERFACEHDR
				case 2057:
				case 47:
				case 225:
					decryptor.advance(recordLength);
					break;

				// BOUNDSHEET: its stream offset is plain; the reader decrypts the rest
				case 133:
					break;

				default:
					decryptor.decrypt(data, 0, recordLength);
					break;
			}
		}
	}

	/**
	 * Reads the record that continues the current one, which must be a CONTINUE record.
	 */
	final void continueRecord() throws IOException
	{
		readNextRecord();
		if (opcode != CONTINUE)
			fail();
	}

	/**
	 * Makes sure n more bytes can be read from the current record; at its end the next record
	 * must continue it.
	 */
	public void require(int n) throws IOException
	{
		if (position + n <= recordLength)
			return;
		if (position == recordLength && n <= MAX_RECORD)
		{
			continueRecord();
			if (position + n <= recordLength)
				return;
		}
		fail();
	}

	/**
	 * The bytes left in the current record.
	 */
	public int remaining()
	{
		return recordLength - position;
	}

	@Override
	protected boolean loadRecord() throws IOException
	{
		if (input().remaining() < 4)
			return false;
		readNextRecord();
		return true;
	}

	@Override
	public int peekRecordId() throws IOException
	{
		Input in = input();
		return in.remaining() < 2 ? -1 : in.peekShort();
	}

	// ------------------------------------------------------------------------------------
	// Numbers
	// ------------------------------------------------------------------------------------

	public int readUnsignedByte() throws IOException
	{
		require(1);
		return data[position++] & 0xff;
	}

	/** a signed byte */
	public int readByte() throws IOException
	{
		require(1);
		return data[position++];
	}

	public short readShort() throws IOException
	{
		require(2);
		short value = (short) ((data[position] & 0xff) | (data[position + 1] & 0xff) << 8);
		position += 2;
		return value;
	}

	public int readUnsignedShort() throws IOException
	{
		return readShort() & 0xffff;
	}

	public int readInt() throws IOException
	{
		require(4);
		int value = readUnsignedAt(position) | readUnsignedAt(position + 2) << 16;
		position += 4;
		return value;
	}

	public double readDouble() throws IOException
	{
		require(8);
		double value = MathUtil.getDouble(data, position);
		position += 8;
		return value;
	}

	/**
	 * A 16-bit flag: true when either byte is set.
	 */
	public boolean readBoolean() throws IOException
	{
		return readUnsignedShort() != 0;
	}

	/**
	 * The unsigned 16-bit value at an offset of the current record, without moving.
	 */
	public int readUnsignedAt(int offset)
	{
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8;
	}

	public int readRowNumber() throws IOException
	{
		int row = readUnsignedShort();
		if (row > maxRow)
			fail();
		return row;
	}

	public int readColumnNumber() throws IOException
	{
		int col = readUnsignedShort();
		// the format keeps a column count one past the last column in some records
		if (col > maxColumn + 1)
			fail();
		return col;
	}

	/**
	 * A number in the RK form: 30 bits of an integer or of the high part of a double, and a flag
	 * for a value divided by 100.
	 */
	public double readRkValue() throws IOException
	{
		return decodeRk(readInt());
	}

	/** the same as readRkValue */
	public double readRk() throws IOException
	{
		return readRkValue();
	}

	static double decodeRk(int rk)
	{
		double value;
		if ((rk & 2) != 0)
			value = rk >> 2;
		else
			value = Double.longBitsToDouble(((long) (rk & 0xfffffffc)) << 32);
		if ((rk & 1) != 0)
			value /= 100;
		return value;
	}

	/**
	 * An integer of 1, 2 or 4 bytes: the low bits of the first byte say which (1 one byte
	 * value of 7 bits, 2 a 15-bit value in two bytes, 0 a 30-bit value in four bytes).
	 */
	public int readPackedInt() throws IOException
	{
		int first = readUnsignedByte();
		if ((first & 1) != 0)
			return first >>> 1;
		if ((first & 2) != 0)
			return (first | readUnsignedByte() << 8) >>> 2;
		return (first | readUnsignedByte() << 8 | readUnsignedShort() << 16) >>> 2;
	}

	public void skip(int count) throws IOException
	{
		while (count > 0)
		{
			if (position >= recordLength)
				continueRecord();
			int n = Math.min(count, recordLength - position);
			position += n;
			count -= n;
		}
		if (count < 0)
			fail();
	}

	public void skip(short count) throws IOException
	{
		skip((int) count);
	}

	/**
	 * Reads raw bytes; they may continue in CONTINUE records.
	 */
	public void readBytes(byte[] dst, int offset, int count) throws IOException
	{
		while (count > 0)
		{
			if (position >= recordLength)
				continueRecord();
			int n = Math.min(count, recordLength - position);
			System.arraycopy(data, position, dst, offset, n);
			position += n;
			offset += n;
			count -= n;
		}
	}

	/** the same as readBytes */
	public void readFully(byte[] dst, int offset, int count) throws IOException
	{
		readBytes(dst, offset, count);
	}

	// ------------------------------------------------------------------------------------
	// Strings
	// ------------------------------------------------------------------------------------

	/**
	 * Reads count characters after their option byte (bit 0 set for two-byte characters); a
	 * string that goes on in a CONTINUE record starts there with a new option byte.
	 */
	public String readChars(int count) throws IOException
	{
		StringSink text = readCharacters(new StringSink(Math.max(count, 0)), count);
		return text.toString();
	}

	public String readChars(short count) throws IOException
	{
		return readChars((int) count);
	}

	/**
	 * A string with its 16-bit character count in front.
	 */
	public String readUnicodeString() throws IOException
	{
		return readChars(readUnsignedShort());
	}

	/** the same as readUnicodeString */
	public String readString() throws IOException
	{
		return readUnicodeString();
	}

	/** the same as readChars */
	public String readString(int count) throws IOException
	{
		return readChars(count);
	}

	private StringSink readCharacters(StringSink into, int count) throws IOException
	{
		into.clear();
		if (count <= 0)
		{
			// an empty string may still carry its option byte
			if (count == 0 && position < recordLength)
				readUnsignedByte();
			return into;
		}
		boolean wide = (readUnsignedByte() & 1) != 0;
		readCharacterData(into, count, wide);
		return into;
	}

	private void readCharacterData(StringSink into, int count, boolean wide) throws IOException
	{
		into.reserve(count);
		java.nio.charset.Charset charset = !formulaContextActive && formulaContext != null
				? formulaContext.getCharset() : null;
		int done = 0;
		while (done < count)
		{
			if (position >= recordLength)
			{
				continueRecord();
				wide = (readUnsignedByte() & 1) != 0;
			}
			if (wide)
			{
				while (done < count && position + 2 <= recordLength)
				{
					into.append((char) readUnsignedAt(position));
					position += 2;
					done++;
				}
				// a character is never split over two records
				if (done < count && position < recordLength)
					fail();
			}
			else
			{
				int n = Math.min(count - done, recordLength - position);
				if (charset != null)
					into.append(new String(data, position, n, charset));
				else
				{
					for (int i = 0; i < n; i++)
						into.append((char) (data[position + i] & 0xff));
				}
				position += n;
				done += n;
			}
		}
	}

	/**
	 * Reads a string of count characters in the rich form: the option byte, the run count (bit
	 * 3), the size of the East Asian data (bit 2), the characters, the format runs (character
	 * position and font index) and the East Asian data, which is skipped. The text goes into
	 * scratch when one is given; else into a new string, a RichString when it has runs.
	 */
	public StringSink readText(RichString scratch, int count) throws IOException
	{
		if (scratch != null)
		{
			scratch.clear();
			scratch.runs = null;
		}
		if (count == 0)
		{
			if (position < recordLength)
				readUnsignedByte();
			return scratch != null ? scratch : new StringSink();
		}
		int flags = readUnsignedByte();
		int runCount = (flags & 8) != 0 ? readUnsignedShort() : 0;
		int asianSize = (flags & 4) != 0 ? readInt() : 0;
		StringSink result = scratch;
		if (result == null)
			result = runCount != 0 ? new RichString(count) : new StringSink(count);
		readCharacterData(result, count, (flags & 1) != 0);
		if (runCount != 0)
		{
			FormatRun[] runs = new FormatRun[runCount];
			for (int i = 0; i < runCount; i++)
			{
				runs[i] = new FormatRun();
				runs[i].start = readUnsignedShort();
				int font = readUnsignedShort();
				runs[i].format = font < book.getFontCount() ? book.getFont(font) : null;
			}
			((RichString) result).runs = new FormatRuns(runs);
		}
		if (asianSize > 0)
			skip(asianSize);
		return result;
	}

	/**
	 * Reads a string with its 16-bit count into text (the product's own compact cell records).
	 */
	public void readRichText(RichString text) throws IOException
	{
		readText(text, readUnsignedShort());
	}

	/**
	 * Skips an item of a list: a string with its 16-bit count.
	 */
	public void skipItem() throws IOException
	{
		readUnicodeString();
	}

	/**
	 * Reads a record kept only for the product's own use: it carries nothing the workbook
	 * needs, so its data is passed over.
	 */
	public void readAuxiliaryRecord() throws IOException
	{
		position = recordLength;
	}

	// ------------------------------------------------------------------------------------
	// The stream
	// ------------------------------------------------------------------------------------

	/**
	 * The workbook stream held in memory: read in order, with its position and seeks.
	 */
	static class Input
	{
		private final byte[] bytes;
		private int at;

		Input(InputStream in) throws IOException
		{
			bytes = in.readAllBytes();
		}

		long position()
		{
			return at;
		}

		int size()
		{
			return bytes.length;
		}

		int remaining()
		{
			return bytes.length - at;
		}

		void seek(long to)
		{
			at = (int) Math.max(0, Math.min(to, bytes.length));
		}

		int peekShort()
		{
			return (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8;
		}

		int readShort()
		{
			int value = (bytes[at] & 0xff) | (bytes[at + 1] & 0xff) << 8;
			at += 2;
			return value;
		}

		void read(byte[] into, int offset, int count)
		{
			System.arraycopy(bytes, at, into, offset, count);
			at += count;
		}
	}
}
