package com.mirafen.biff;

/**
 * Collects the options for reading a workbook and builds its ReadSettings.
 */
public class SettingsBuilder
{
	private int encoding;

	public SettingsBuilder()
	{
	}

	/** the code page text files are read in; 0 for the default */
	public SettingsBuilder setEncoding(int codePage)
	{
		this.encoding = codePage;
		return this;
	}

	public ReadSettings buildSettings()
	{
		return new ReadSettings().withEncoding(encoding);
	}
}
