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

	/** the password an encrypted workbook is opened with */
	public SettingsBuilder setPassword(String password)
	{
		this.password = password;
		return this;
	}

	public ReadSettings buildSettings()
	{
		return new ReadSettings().withEncoding(encoding).withPassword(password).withExtraStrings(keepExtraStrings);
	}
}
