package com.mirafen.biff;

import com.mirafen.collation.ItemList;

/**
 * Nodes form a singly linked chain through next. The last node has a null next. The pane
 * painter keeps one node per painted cell: the cell as it was painted (cell) or, for the cell
 * being edited, only its displayed value (value), and compares them on the next paint.
 */
class LinkedRange
{
	ItemList list = new ItemList();
	int index;
	LinkedRange next;
	/** the painted cell recorded on the last pass */
	final CellPaint cell = new CellPaint();
	/** the displayed value of the edit cell */
	Object value;
}
