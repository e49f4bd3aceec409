package com.mirafen.io.ole;

import java.io.IOException;

/**
 * The header of an OLE compound file: the first 512 bytes, which give the sector sizes and
 * where the allocation tables and the directory start.
 */
public class OleHeader
{
	/** the eight bytes every compound file starts with */
	static final byte[] SIGNATURE = { (byte) 0xd0, (byte) 0xcf, 0x11, (byte) 0xe0, (byte) 0xa1, (byte) 0xb1, 0x1a,
			(byte) 0xe1 };

	static final int HEADER_SIZE = 512;

	/** unused sector */
	static final int FREE = -1;
	/** last sector of a chain */
	static final int END_OF_CHAIN = -2;
	/** sector holding the allocation table */
	static final int FAT_SECTOR = -3;
	/** sector holding more allocation table locations */
	static final int DIFAT_SECTOR = -4;

	/** number of allocation table locations held in the header */
	static final int HEADER_DIFAT = 109;

	int majorVersion = 3;
	int sectorShift = 9;
	int miniSectorShift = 6;
	int directorySectorCount;
	int fatSectorCount;
	int firstDirectorySector = END_OF_CHAIN;
	int miniStreamCutoff = 4096;
	int firstMiniFatSector = END_OF_CHAIN;
	int miniFatSectorCount;
	int firstDifatSector = END_OF_CHAIN;
	int difatSectorCount;
	final int[] difat = new int[HEADER_DIFAT];

	OleHeader()
	{
		java.util.Arrays.fill(difat, FREE);
	}

	/**
	 * Whether the first length bytes of header start like a compound file; fewer than the
	 * signature's bytes compare only as far as they go.
	 */
	public static boolean isOle(byte[] header, int length)
	{
		int n = Math.min(length, SIGNATURE.length);
		if (n <= 0)
			return false;
		for (int i = 0; i < n; i++)
		{
			if (header[i] != SIGNATURE[i])
				return false;
		}
		return true;
	}

	int getSectorSize()
	{
		return 1 << sectorShift;
	}

	int getMiniSectorSize()
	{
		return 1 << miniSectorShift;
	}

	/**
	 * Reads the header fields from the first 512 bytes of a file.
	 */
	static OleHeader read(byte[] b) throws IOException
	{
		if (b.length < HEADER_SIZE || !isOle(b, SIGNATURE.length))
			throw new IOException("not a compound file");
		OleHeader h = new OleHeader();
		h.majorVersion = getShort(b, 26);
		h.sectorShift = getShort(b, 30);
		h.miniSectorShift = getShort(b, 32);
		if (h.sectorShift < 7 || h.sectorShift > 16 || h.miniSectorShift < 2 || h.miniSectorShift >= h.sectorShift)
			throw new IOException("bad compound file sector size");
		h.directorySectorCount = getInt(b, 40);
		h.fatSectorCount = getInt(b, 44);
		h.firstDirectorySector = getInt(b, 48);
		h.miniStreamCutoff = getInt(b, 56);
		h.firstMiniFatSector = getInt(b, 60);
		h.miniFatSectorCount = getInt(b, 64);
		h.firstDifatSector = getInt(b, 68);
		h.difatSectorCount = getInt(b, 72);
		for (int i = 0; i < HEADER_DIFAT; i++)
			h.difat[i] = getInt(b, 76 + i * 4);
		return h;
	}

	/**
	 * Writes the header into the first 512 bytes of b.
	 */
	void write(byte[] b)
	{
		System.arraycopy(SIGNATURE, 0, b, 0, SIGNATURE.length);
		putShort(b, 24, 0x3e);
		putShort(b, 26, majorVersion);
		putShort(b, 28, 0xfffe);
		putShort(b, 30, sectorShift);
		putShort(b, 32, miniSectorShift);
		putInt(b, 40, directorySectorCount);
		putInt(b, 44, fatSectorCount);
		putInt(b, 48, firstDirectorySector);
		putInt(b, 52, 0);
		putInt(b, 56, miniStreamCutoff);
		putInt(b, 60, firstMiniFatSector);
		putInt(b, 64, miniFatSectorCount);
		putInt(b, 68, firstDifatSector);
		putInt(b, 72, difatSectorCount);
		for (int i = 0; i < HEADER_DIFAT; i++)
			putInt(b, 76 + i * 4, difat[i]);
	}

	static int getShort(byte[] b, int at)
	{
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
	}

	static int getInt(byte[] b, int at)
	{
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}

	static void putShort(byte[] b, int at, int value)
	{
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
	}

	static void putInt(byte[] b, int at, int value)
	{
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
		b[at + 2] = (byte) (value >> 16);
		b[at + 3] = (byte) (value >> 24);
	}
}
