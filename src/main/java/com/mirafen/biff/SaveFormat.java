package com.mirafen.biff;

/**
 * The file formats a workbook is written in. The format code is the one kept in the document
 * properties: 1 native (BIFF8), 3 tab separated text, 6 CSV, 15 Unicode text.
 */
public class SaveFormat
{
	public static final SaveFormat NATIVE = new SaveFormat((short) 1, true, true);
	public static final SaveFormat TEXT = new SaveFormat((short) 3, false, false);
	public static final SaveFormat CSV = new SaveFormat((short) 6, false, false);
	public static final SaveFormat UNICODE_TEXT = new SaveFormat((short) 15, false, false);

	private final short code;
	private final boolean binary;
	private final boolean encryption;

	private SaveFormat(short code, boolean binary, boolean encryption)
	{
		this.code = code;
		this.binary = binary;
		this.encryption = encryption;
	}

	public short getFormatCode()
	{
		return code;
	}

	/** whether the format is a binary workbook file */
	public boolean isBinary()
	{
		return binary;
	}

	/** whether the format can hold passwords */
	public boolean supportsEncryption()
	{
		return encryption;
	}
}
