package com.mirafen.biff;

/**
 * Settings for reading a workbook: the code page of a text file (0 for the default), the
 * password of an encrypted workbook and whether the product's extra strings are kept.
 */
public class ReadSettings
{
	private final int encoding;
	private final String password;
	private final boolean keepExtraStrings;

	public ReadSettings()
	{
		this(0, null, false);
	}

	private ReadSettings(int encoding, String password, boolean keepExtraStrings)
	{
		this.encoding = encoding;
		this.password = password;
		this.keepExtraStrings = keepExtraStrings;
	}

	public int getEncoding()
	{
		return encoding;
	}

	/** these settings with another code page */
	public ReadSettings withEncoding(int codePage)
	{
		return new ReadSettings(codePage, password, keepExtraStrings);
	}

	/** the password an encrypted workbook is opened with, or null */
	public String getPassword()
	{
		return password;
	}

	/** these settings with another password */
	public ReadSettings withPassword(String password)
	{
		return new ReadSettings(encoding, password, keepExtraStrings);
	}

	/** whether the strings of the product's extra-string records are read */
	public boolean keepsExtraStrings()
	{
		return keepExtraStrings;
	}

	/** these settings with the extra strings kept or not */
	public ReadSettings withExtraStrings(boolean keep)
	{
		return new ReadSettings(encoding, password, keep);
	}
}
