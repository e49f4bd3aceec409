package com.mirafen.biff;

import com.mirafen.collation.AttributeGroup;

/**
 * The format of the text of a cell selection (font size, alignment, wrapping, the selection's
 * number format) with, for each attribute, whether it is defined: it is undefined when the
 * selected cells disagree on it. DEFAULT is the format of a plain cell.
 */
public interface CellFormat2
{
	public static final AttributeGroup.Key FONT_SIZE = new AttributeGroup.Key("fontSize");
	public static final AttributeGroup.Key ALIGNMENT = new AttributeGroup.Key("alignment");
	public static final AttributeGroup.Key VERTICAL_ALIGNMENT = new AttributeGroup.Key("verticalAlignment");
	public static final AttributeGroup.Key WRAP_TEXT = new AttributeGroup.Key("wrapText");
	public static final AttributeGroup.Key SELECTION_FORMAT = new AttributeGroup.Key("selectionFormat");

	public static final CellFormat2 DEFAULT = CellFormatImpl.createDefault();

	boolean isSet(AttributeGroup.Key key);

	boolean isFontSizeSet();
}
