package com.mirafen.drawing;

/**
 * What the drawing parser asks of the reader of the records the drawing data is kept in: the
 * parts of a drawing object the workbook file keeps in its own records (the cell anchor, the
 * object record that follows the client data, the text box record) and the drawing data that
 * goes on in the next record.
 */
public interface RecordHandler
{
	/**
	 * Moves to the next record that continues the drawing data of the owner and returns its
	 * length; the data is read from offset 0 of the same buffer.
	 */
	int sizeOf(Object owner) throws Exception;

	/**
	 * Hands the drawing layer the parser filled to its owner.
	 */
	void bind(SheetAccess owner, Sheet drawing);

	/**
	 * Reads the client anchor of an object.
	 */
	Anchor parse(Object owner, byte[] data, int offset, int length) throws Exception;

	/**
	 * Reads the client data of an object (the object record the file keeps after it); returns
	 * the object, which may be replaced by one of the kind the record names.
	 */
	FormattedCell readValue(Object owner, FormattedCell shape, byte[] data, int offset, int length) throws Exception;

	/**
	 * Reads the text of a text box object.
	 */
	void fill(Object owner, FormattedCell shape, byte[] data, int offset, int length) throws Exception;
}
