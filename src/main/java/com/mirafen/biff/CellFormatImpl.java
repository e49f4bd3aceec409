package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The text format of a cell selection as a style reader collects it: each attribute counts only
 * while it is defined, and a reader leaves an attribute undefined once two cells disagree on it.
 * Setting a value defines it and marks the format changed.
 */
public class CellFormatImpl extends AbstractArray implements CellFormat2, com.mirafen.collation.AttributeHolder
{
	private final Object owner;

	private short fontSize;
	private short horizontalAlignment;
	private short verticalAlignment;
	private boolean wrapText;
	private int selectionFormat;
	private int colorMode;

	private boolean fontSizeSet;
	private boolean alignmentSet;
	private boolean verticalAlignmentSet;
	private boolean wrapTextSet;
	private boolean selectionFormatSet;

	private boolean dirty;

	public CellFormatImpl(CellStyle owner)
	{
		this.owner = owner;
	}

	public CellFormatImpl(DocumentView owner)
	{
		this.owner = owner;
	}

	private CellFormatImpl(Object owner)
	{
		this.owner = owner;
	}

	/**
	 * The format of a plain cell: nothing defined, 11 point, general alignment, bottom aligned.
	 */
	static CellFormatImpl createDefault()
	{
		CellFormatImpl format = new CellFormatImpl((Object) null);
		format.fontSize = 220;
		format.verticalAlignment = 2;
		return format;
	}

	@Override
	public CellArray newInstance(CopyInfo copyInfo)
	{
		return new CellFormatImpl(owner);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo copyInfo)
	{
		CellFormatImpl other = (CellFormatImpl) source;
		fontSize = other.fontSize;
		horizontalAlignment = other.horizontalAlignment;
		verticalAlignment = other.verticalAlignment;
		wrapText = other.wrapText;
		selectionFormat = other.selectionFormat;
		colorMode = other.colorMode;
		fontSizeSet = other.fontSizeSet;
		alignmentSet = other.alignmentSet;
		verticalAlignmentSet = other.verticalAlignmentSet;
		wrapTextSet = other.wrapTextSet;
		selectionFormatSet = other.selectionFormatSet;
		dirty = other.dirty;
	}

	public boolean isSet(AttributeGroup.Key key)
	{
		if (key == FONT_SIZE)
			return fontSizeSet;
		if (key == ALIGNMENT)
			return alignmentSet;
		if (key == VERTICAL_ALIGNMENT)
			return verticalAlignmentSet;
		if (key == WRAP_TEXT)
			return wrapTextSet;
		if (key == SELECTION_FORMAT)
			return selectionFormatSet;
		return false;
	}

	/**
	 * Marks an attribute defined or undefined; the value stays as it is.
	 */
	public void setDefined(AttributeGroup.Key key, boolean defined)
	{
		if (key == FONT_SIZE)
			fontSizeSet = defined;
		else if (key == ALIGNMENT)
			alignmentSet = defined;
		else if (key == VERTICAL_ALIGNMENT)
			verticalAlignmentSet = defined;
		else if (key == WRAP_TEXT)
			wrapTextSet = defined;
		else if (key == SELECTION_FORMAT)
			selectionFormatSet = defined;
		else
			return;
		dirty = true;
	}

	public boolean isFontSizeSet()
	{
		return fontSizeSet;
	}

	/**
	 * True when any attribute is defined.
	 */
	public boolean hasChanges()
	{
		return fontSizeSet || alignmentSet || verticalAlignmentSet || wrapTextSet || selectionFormatSet;
	}

	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}

	public short getFontSize()
	{
		return fontSize;
	}

	public short getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	public short getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setFontSize(short fontSize)
	{
		this.fontSize = fontSize;
		fontSizeSet = true;
		dirty = true;
	}

	public void setHorizontalAlignment(short alignment)
	{
		this.horizontalAlignment = alignment;
		alignmentSet = true;
		dirty = true;
	}

	public void setVerticalAlignment(short alignment)
	{
		this.verticalAlignment = alignment;
		verticalAlignmentSet = true;
		dirty = true;
	}

	public boolean isWrapText()
	{
		return wrapText;
	}

	public void setWrapText(boolean wrapText)
	{
		this.wrapText = wrapText;
		wrapTextSet = true;
		dirty = true;
	}

	public int getSelectionFormat()
	{
		return selectionFormat;
	}

	public void setSelectionFormat(int selectionFormat)
	{
		this.selectionFormat = selectionFormat;
		selectionFormatSet = true;
		dirty = true;
	}

	public int getColorMode()
	{
		return colorMode;
	}

	public void setColorMode(int colorMode)
	{
		this.colorMode = colorMode;
	}

	/**
	 * Writes all values at once without defining them.
	 */
	public void setStyle(short fontSize, short horizontalAlignment, short verticalAlignment,
			boolean wrapText, short selectionFormat)
	{
		this.fontSize = fontSize;
		this.horizontalAlignment = horizontalAlignment;
		this.verticalAlignment = verticalAlignment;
		this.wrapText = wrapText;
		this.selectionFormat = selectionFormat;
	}

	/**
	 * Takes the text format of the first shape read: the size and alignment of its base font,
	 * both defined.
	 */
	public void capture(com.mirafen.textlayout.CellFormat font)
	{
		if (font == null)
			return;
		setFontSize((short) font.fontSize);
		setHorizontalAlignment((short) font.alignment);
	}

	/**
	 * Compares with the base font of a further shape: what it disagrees on becomes undefined.
	 */
	public void restore(com.mirafen.textlayout.CellFormat font)
	{
		if (font == null)
			return;
		if (fontSizeSet && fontSize != font.fontSize)
			fontSizeSet = false;
		if (alignmentSet && horizontalAlignment != font.alignment)
			alignmentSet = false;
	}

	/**
	 * Puts the defined size and alignment on the base font of a shape's text.
	 */
	public void apply(com.mirafen.textlayout.CellFormat font)
	{
		if (font == null)
			return;
		if (fontSizeSet)
			font.fontSize = fontSize;
		if (alignmentSet)
			font.alignment = horizontalAlignment;
	}

	/**
	 * Undefines every attribute; the values stay.
	 */
	public void clear()
	{
		fontSizeSet = alignmentSet = verticalAlignmentSet = wrapTextSet = selectionFormatSet = false;
		dirty = false;
	}

	/**
	 * Back to the format of a plain cell with nothing defined.
	 */
	public void reset()
	{
		clear();
		fontSize = 220;
		horizontalAlignment = 0;
		verticalAlignment = 2;
		wrapText = false;
		selectionFormat = 0;
		colorMode = 0;
	}
}
