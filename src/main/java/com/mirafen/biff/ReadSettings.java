package com.mirafen.biff;

/**
 * Settings for reading a workbook: the code page of a text file (0 for the default).
 */
public class ReadSettings
{
	private final int encoding;

	public ReadSettings()
	{
		this(0);
	}

	private ReadSettings(int encoding)
	{
		this.encoding = encoding;
	}

	public int getEncoding()
	{
		return encoding;
	}

	/** these settings with another code page */
	public ReadSettings withEncoding(int codePage)
	{
		return new ReadSettings(codePage);
	}
}
