package com.mirafen.drawing;

import com.mirafen.util.BufferWriter;

/**
 * What the drawing writer asks of the writer of the records the drawing data is kept in (the
 * counterpart of RecordHandler): the parts of a drawing object the workbook file keeps in its own
 * records, the cell anchor, the object record after the client data and the text box record.
 */
public interface ObjectWriter
{
	/**
	 * Writes the client anchor of an object.
	 */
	void writeFillValue(BufferWriter stream, Object writer, Anchor source, SheetAccess cell) throws Exception;

	/**
	 * Writes the client data of an object (the object record that follows it in the file).
	 */
	void writeFillData(BufferWriter stream, Object writer, FormattedCell source) throws Exception;

	/**
	 * Writes the text of a text box object.
	 */
	void writeEffects(BufferWriter stream, Object writer, FormattedCell source) throws Exception;
}
