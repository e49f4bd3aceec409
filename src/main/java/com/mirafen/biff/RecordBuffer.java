/*
 * Holds one record's raw bytes and read state for a workbook: a fixed data array, a size and a
 * position, row and column limits, and a scratch buffer that grows on demand. Little-endian reads
 * index straight into data, and two static helpers throw CellException with fixed codes.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CellStyle;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.textlayout.RichString;

public class RecordBuffer
{

	public final RichString table;
	byte[] headerBytes;
	Workbook workbook;
	boolean owned;
	short version;
	public byte[] data;
	int size;
	public int position;
	boolean fresh;
	int maxRows;
	int maxCols;
	byte[] scratch8;
	byte[] buffer;
	CellStyle format;
	int bufferSize;
	/** the most bytes of a record, header included */
	int capacity;
	boolean closed;
	EncryptionBase lookup;
	public int[] rowIndex;
	public int[] colIndex;
	public static final int[] CODES;

	public static int toInt(final boolean b)
	{
		return b ? 1 : 0;
	}

	/**
	 * True when both flags agree and, if both are false, the numbers agree too. Example: (false,
	 * 3, false, 4) gives false, while (true, 3, true, 4) gives true.
	 */
	public static boolean sameFlags(final boolean b, final int n, final boolean b2,
			final int n2)
	{
		return b2 == b && (b2 || n2 == n);
	}

	// little-endian reads from the record data
	public final short readShort(final int n) throws Exception
	{
		// Masking each byte with 0xFF stops sign extension, but the result is cast to a signed
		// short, so bytes 0xFF 0xFF read as -1. n + 1 must lie inside data.
		return (short)((this.data[n] & 0xFF) | (this.data[n + 1] & 0xFF)
				<< 8);
	}

	public final int readInt(final int n) throws Exception
	{
		// n + 3 must be below data.length, or the array access throws.
		return (this.data[n] & 0xFF)
				| (this.data[n + 1] & 0xFF) << 8
				| (this.data[n + 2] & 0xFF) << 16
				| (this.data[n + 3] & 0xFF) << 24;
	}

	public final int getSize()
	{
		return this.size;
	}

	public final void setSize(final int size)
	{
		this.size = size;
	}

	public final int getPosition()
	{
		return this.position;
	}

	public final int getBufferSize()
	{
		return this.bufferSize;
	}

	public static void throwBadRecord() throws Exception
	{
		// Both helpers always throw, with codes 45 and 64, so callers never see them return.
		throw new CellException((short)45);
	}

	public static void throwBadFormat() throws Exception
	{
		throw new CellException((short)64);
	}

	public Workbook getWorkbook()
	{
		return this.workbook;
	}

	public int getMaxRows()
	{
		return this.maxRows;
	}

	public int getMaxCols()
	{
		return this.maxCols;
	}

	/**
	 * The constructor calls this after storing owned, so a new buffer starts fresh and isOwned
	 * returns false.
	 */
	final void reset()
	{
		this.fresh = true;
		this.owned = false;
	}

	public final boolean isOwned()
	{
		return this.owned;
	}

	RecordBuffer(final Workbook workbook, final boolean owned)
	{
		this.table = new RichString();
		this.scratch8 = new byte[8];
		this.workbook = workbook;
		this.owned = owned;
		this.reset();
		this.closed = false;
		if (!this.fresh)
		{
			this.buffer = new byte[64];
			this.format = FormulaCodec
					.styleOf(this.version = (short) this.workbook.getVersion());
		}
		else
		{
			this.version = (short) this.workbook.getVersion();
		}
		// One 8228-byte array is allocated here, and the same size is stored in capacity and
		// bufferSize.
		this.data = new byte[this.capacity = this.bufferSize = 8228];
		this.maxRows = 1048575;
		this.maxCols = 16383;
		// The later assignments win, so the limits end at 255 columns and 65535 rows.
		this.maxCols = 255;
		this.maxRows = 65535;
	}

	final void ensureBuffer(final int n)
	{
		// Replaces the buffer only when it is missing or shorter than n. The old contents are not
		// carried over, and a longer buffer is kept.
		if (this.buffer == null || this.buffer.length < n)
		{
			this.buffer = new byte[n];
		}
	}

	static
	{
		CODES = new int[] { 63453, 63459, 63458, 63457,
				63456, 63452, 63451, 63455, 63450, 63449 };
	}

}
