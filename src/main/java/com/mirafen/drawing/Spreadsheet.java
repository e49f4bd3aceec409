/*
 * Contract for a drawing part of a spreadsheet. Records are loaded from an anchor or an input
 * stream with a ShapeMarker, inserted, and found or deleted by a DrawObjectList key. The whole can
 * be recalculated, calculated, saved or closed. The load, lookup, insert, delete and calculation
 * calls can throw DocumentException or CellException.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;

import java.io.InputStream;

public interface Spreadsheet extends PositionCodes, DrawingPart, Marker {
	FormattedCell load(Anchor key, ShapeMarker marker) throws com.mirafen.collation.DocumentException, CellException;

	FormattedCell loadStream(InputStream stream, ShapeMarker marker) throws com.mirafen.collation.DocumentException, CellException;

	boolean isReadOnly();

	boolean isModified();

	void save();

	void recalculateAll() throws com.mirafen.collation.DocumentException, CellException;

	void close() throws CellException;

	void calculate() throws com.mirafen.collation.DocumentException, CellException;

	FormattedCell findRecord(DrawObjectList list) throws com.mirafen.collation.DocumentException, CellException;

	Workbook2 getOptions();

	DrawObjectList getKey();

	void insertRecord(FormattedCell record) throws com.mirafen.collation.DocumentException, CellException;

	void deleteRecord(DrawObjectList list) throws com.mirafen.collation.DocumentException, CellException;
}
