package com.mirafen.biff;

import com.mirafen.CellException;

/**
 * The password a protected workbook is opened with: the one given in the read settings.
 */
public class PasswordPrompt
{
	/**
	 * A check of a password against the protection of a file. attempt fails when the
	 * password does not open the file; the password that did is kept as the result.
	 */
	public static abstract class PasswordAttempt
	{
		private String result;

		abstract void attempt(String password) throws CellException;

		/**
		 * Checks the password; on success it becomes the result.
		 */
		public void tryPassword(String password) throws CellException
		{
			attempt(password);
			result = password;
		}

		/** the password that opened the file, or null */
		public String getResult()
		{
			return result;
		}
	}

	private final String password;

	public PasswordPrompt(String password)
	{
		this.password = password;
	}

	/** the given password, or null */
	public String value()
	{
		return password;
	}

	/**
	 * Tries the given password on the check; a password that does not fit leaves the check
	 * without a result.
	 */
	public void ask(String prompt, PasswordAttempt attempt)
	{
		if (password == null)
			return;
		try
		{
			attempt.tryPassword(password);
		}
		catch (CellException e)
		{
			// the caller reports the missing result
		}
	}
}
