package com.mirafen.biff.records;

import com.mirafen.CellException;
import com.mirafen.biff.RecordReader;
import com.mirafen.biff.RecordStream;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;

/**
 * Takes the workbook records of the globals that the reader's own switch does not: the date
 * system (DATEMODE).
 */
public class BookRecordHandler implements RecordStream.Handler
{
	private static final int DATEMODE = 34;

	private final Workbook book;
	private final RecordReader reader;

	public BookRecordHandler(Workbook book, RecordReader reader)
	{
		this.book = book;
		this.reader = reader;
	}

	public boolean handle(int recordId, Sheet2 target) throws Exception
	{
		switch (recordId)
		{
			case DATEMODE:
				// dates count from 1904 instead of 1900
				book.setJ2Mode(reader.readUnsignedShort() != 0);
				return true;

			default:
				return false;
		}
	}

	public void finish() throws CellException
	{
		// the date system is taken when its record is read; nothing waits for the end
	}
}
