package com.mirafen.biff;

/**
 * Collects the options for reading a workbook and builds its ReadSettings.
 */
public class SettingsBuilder
{
	private int encoding;
	private String password;
	private boolean keepExtraStrings;

	public SettingsBuilder()
	{
	}

	/** the code page text files are read in; 0 for the default */
	public SettingsBuilder setEncoding(int codePage)
	{
		this.encoding = codePage;
		return this;
	}

	/** the password an encrypted workbook is opened with */
	public SettingsBuilder setPassword(String password)
	{
		this.password = password;
		return this;
	}

	/** whether the strings of the product's extra-string records are read */
	public SettingsBuilder setKeepExtraStrings(boolean keep)
	{
		this.keepExtraStrings = keep;
		return this;
	}

	public ReadSettings buildSettings()
	{
		return new ReadSettings().withEncoding(encoding).withPassword(password).withExtraStrings(keepExtraStrings);
	}
}
