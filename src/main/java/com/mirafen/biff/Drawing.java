package com.mirafen.biff;

/**
 * Encodes a formula into the token bytes of a BIFF record (the formula engine's codec
 * implements it). After encode, getBuffer holds getBufferLength bytes, of which the first
 * getResultLength are the formula's own tokens and the rest its extra data.
 */
public interface Drawing
{
	/**
	 * Encodes the tokens start..start+length of the formula into at most limit bytes. Returns 2
	 * when the formula had to be cut to fit, 0 otherwise.
	 */
	int encode(Formula formula, int limit, int start, int length, int flags) throws Exception;

	byte[] getBuffer();

	int getBufferLength();

	int getResultLength();

	/**
	 * Numbers the external books, sheets and names the formulas refer to, before the names
	 * and formulas of the workbook are encoded.
	 */
	void resolveAll();

	/**
	 * Writes the link records (SUPBOOK, EXTERNNAME, EXTERNSHEET) of the external references.
	 */
	void writeFormulas(BiffWriter out) throws Exception;
}
