package com.mirafen.biff;

import com.mirafen.collation.StringSink;
import com.mirafen.stream.OutputTarget;

/**
 * The BIFF record writer the parts of a workbook write themselves with (sheets, charts, pivot
 * caches, validations, external references, formulas): a RecordSink with the record, number and
 * string calls under the names those writers use.
 * <p>
 * A record is started with beginRecord (or startRecord) and ended with endRecord (or
 * finishRecord); a record that grows past the record limit continues in CONTINUE records.
 * Strings are written in two steps: prepareString measures (and cuts to the limit), then the
 * length and writePreparedString write them.
 */
public class BiffWriter extends RecordSink
{
	/** true while the sheet being written is the active one */
	public boolean active;

	public BiffWriter(Workbook book, OutputTarget stream, boolean embedded, boolean encrypted, SaveOptions options)
			throws Exception
	{
		super(book, stream, embedded, encrypted, options);
	}

	public BiffWriter(RecordSink other, OutputTarget stream, boolean embedded) throws Exception
	{
		super(other, stream, embedded);
	}

	// ------------------------------------------------------------------ records

	/**
	 * Ends the open record and starts one of the given type.
	 */
	public void beginRecord(int recordType) throws Exception
	{
		finishRecord();
		writeRecordHeader(recordType);
	}

	public void startRecord(int recordType) throws Exception
	{
		beginRecord(recordType);
	}

	/**
	 * Starts a record that is followed by continueCount child records (the chart records
	 * begin/end pairs).
	 */
	public void beginChildRecord(int recordType, int continueCount) throws Exception
	{
		finishRecord();
		beginRecordWithLength(recordType, continueCount);
	}

	public void endRecord() throws Exception
	{
		finishRecord();
	}

	public void closeRecord() throws Exception
	{
		finishRecord();
	}

	/**
	 * Ends the open record; with flush the output is written through.
	 */
	public void finishRecord(boolean flush) throws Exception
	{
		flushRecord(flush);
	}

	/** bytes written into the open record after its header */
	public int getRecordLength()
	{
		return Math.max(0, getSize() - 4);
	}

	/** the most bytes a record takes before it continues */
	public int getMaxRecordLength()
	{
		return Math.max(0, recordLimit - 4);
	}

	// ------------------------------------------------------------------ numbers

	public void write(byte value) throws Exception
	{
		writeByte(value);
	}

	public void write(short value) throws Exception
	{
		writeShort(value);
	}

	public void write(int value) throws Exception
	{
		writeInt(value);
	}

	public void write(double value) throws Exception
	{
		writeDouble(value);
	}

	/** a row index, clamped to the rows of the file format */
	public void writeRowIndex(int row) throws Exception
	{
		writeBoundedShort(row);
	}

	/** a column index as one byte, clamped to the columns of the file format */
	public void writeColumnIndex(int col) throws Exception
	{
		writeBoundedByte(col);
	}

	public void writeReserved(byte value) throws Exception
	{
		writeByte(value);
	}

	/**
	 * Pads the open record to an even length.
	 */
	public void writePadding() throws Exception
	{
		if ((getSize() & 1) != 0)
			writeByte((byte) 0);
	}

	// ------------------------------------------------------------------ strings

	/**
	 * Measures a string for writing; it is cut to limit characters. Returns its length.
	 */
	public int prepareString(StringSink text, int limit) throws Exception
	{
		return prepareValue(text, limit);
	}

	public int prepareString(String text, int limit) throws Exception
	{
		return writeTextValue(text, limit);
	}

	/**
	 * Writes the characters of the prepared string.
	 */
	public void writePreparedString() throws Exception
	{
		writeValues();
	}

	public void writePendingString() throws Exception
	{
		writeValues();
	}

	public void finishString() throws Exception
	{
		writeValues();
	}

	/**
	 * Writes a string with its length.
	 */
	public void writeString(String text) throws Exception
	{
		writeTextRecord(text != null ? text : "");
	}

	/**
	 * Writes a string with its length, cut to limit characters.
	 */
	public void writeString(String text, int limit) throws Exception
	{
		int count = prepareString(text != null ? text : "", limit);
		if (fresh)
			writeShort((short) count);
		else
			writeByte((byte) count);
		writeValues();
	}

	public void writeString(com.mirafen.text.TextBuffer text) throws Exception
	{
		writeString(text != null ? text.toString() : "");
	}

	public void writeText(String text) throws Exception
	{
		writeString(text);
	}

	// ------------------------------------------------------------------ formulas

	/**
	 * Writes the formula bytes prepareFormula encoded.
	 */
	public void finishFormula() throws Exception
	{
		writeTemp();
	}
}
