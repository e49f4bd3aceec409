package com.mirafen.biff;

/**
 * Support for the dialogs a workbook opens while an operation runs.
 */
public class DialogSupport
{
	/**
	 * A dialog that waits to be shown, with the answer given to it.
	 */
	public static class State
	{
		/** the message id of the dialog */
		public int message;

		public State(int message)
		{
			this.message = message;
		}
	}
}
