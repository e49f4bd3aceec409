package com.mirafen.biff;

/**
 * Settings for writing a workbook: the code page of text output and the passwords of the file.
 */
public class WriteSettings
{
	/**
	 * The encryption used for an open password.
	 */
	public static class Encryption
	{
		/** RC4 with an MD5 key, as BIFF8 writes it */
		public static final Encryption STANDARD = new Encryption(false);
		/** a stronger scheme than the file format allows */
		public static final Encryption STRONG = new Encryption(true);

		private final boolean strong;

		private Encryption(boolean strong)
		{
			this.strong = strong;
		}

		public boolean isStrong()
		{
			return strong;
		}
	}

	/**
	 * The passwords of a written file: one to open it and one to write it.
	 */
	public static class Protection
	{
		private String openPassword;
		private String writePassword;
		private Encryption encryption = Encryption.STANDARD;

		public String getOpenPassword()
		{
			return openPassword;
		}

		public void setOpenPassword(String password)
		{
			this.openPassword = password;
		}

		public String getWritePassword()
		{
			return writePassword;
		}

		public void setWritePassword(String password)
		{
			this.writePassword = password;
		}

		public Encryption getEncryption()
		{
			return encryption;
		}
	}

	private int encoding;
	private final Protection protection = new Protection();

	/** the code page of text output; 0 for the default */
	public int getEncoding()
	{
		return encoding;
	}

	public Protection getProtection()
	{
		return protection;
	}
}
