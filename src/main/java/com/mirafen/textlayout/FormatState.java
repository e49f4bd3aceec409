package com.mirafen.textlayout;

import java.util.BitSet;

import com.mirafen.CellException;
import com.mirafen.biff.Cell;
import com.mirafen.biff.CellFormat2;
import com.mirafen.biff.FontProperty;
import com.mirafen.collation.AttributeException;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.AttributeHolder;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.ExtendedFormat;
import com.mirafen.collation.ExtendedFormatImpl;
import com.mirafen.collation.Keyed;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.StateObject;
import com.mirafen.core.FormatOwner;

/**
 * A format state: the format attributes a style reader collects over cells and a style writer
 * applies to them. Each attribute is either defined (set, or the same in every cell read) or not;
 * a writer changes only the defined ones. Attributes are numbered: 0 the number format, 1 to 7 the
 * font (name, bold, italic, strikeout, underline, color, height), 9 to 12 the font of the edited
 * text (font, size, color, style), 13 to 15 the extended format (rotation or fill pattern,
 * vertical alignment or pattern foreground, horizontal alignment or pattern background), 16 the
 * cell features and 17 the lock. A subclass adds its own numbers through lookupAttributeKey and
 * lookupStore.
 */
public abstract class FormatState extends StateObject implements FormatOwner
{
	/**
	 * Names an attribute the state holds itself.
	 */
	protected static final class StateKey extends Keyed.IdSource
	{
		private static int next = 0;

		StateKey()
		{
		}

		@Override
		public int nextId()
		{
			return next++;
		}
	}

	protected static final StateKey NUMBER_FORMAT = new StateKey();
	protected static final StateKey EDIT_FONT = new StateKey();
	protected static final StateKey EDIT_SIZE = new StateKey();
	protected static final StateKey EDIT_COLOR = new StateKey();
	protected static final StateKey EDIT_STYLE = new StateKey();
	protected static final StateKey FEATURES = new StateKey();

	/**
	 * The attributes the state holds itself.
	 */
	private final class OwnAttributes implements AttributeHolder
	{
		public boolean isSet(AttributeGroup.Key key)
		{
			return key instanceof StateKey && defined.get(((StateKey) key).getId());
		}

		public void setDefined(AttributeGroup.Key key, boolean value)
		{
			if (key instanceof StateKey)
				defined.set(((StateKey) key).getId(), value);
		}
	}

	private BitSet defined = new BitSet();
	private final OwnAttributes own = new OwnAttributes();

	private FontInfo font = new FontInfo();
	private NumberFormat numberFormat;

	private CellFormat editFont;
	private int fontSize;
	private int fontColor;
	private int fontStyle;
	private int fontScript;
	private int features;

	private ColorIndex foregroundColor = new ColorIndex(64);
	private ColorIndex backgroundColor = new ColorIndex(65);

	private boolean partial;
	private boolean complete;
	private boolean conditional;
	private boolean bound = true;
	private boolean dirtyState;
	private Cell cell;

	protected FormatState()
	{
	}

	protected FormatState(FormatState source, CopyInfo info)
	{
		super(source, info);
	}

	// ---- the parts of the state a subclass keeps

	/** the text format of the selection (wrapping, alignment, font size of the edited text) */
	public abstract CellFormat2 getSelectionAsDisplay();

	/** the style flags */
	protected abstract StyleFlags getStyleFlags();

	/** the protection */
	public abstract LockState getLockState();

	/** the extended format: rotation, alignment, fill and the linked style */
	public abstract ExtendedFormatImpl getExtraStateAsHolder();

	// ---- attributes by number

	/**
	 * The key of the attribute with the number.
	 */
	protected AttributeGroup.Key lookupAttributeKey(short key) throws AttributeException
	{
		switch (key)
		{
		case 0:
			return NUMBER_FORMAT;
		case 1:
			return FontProperty.NAME;
		case 2:
			return FontProperty.BOLD;
		case 3:
			return FontProperty.ITALIC;
		case 4:
			return FontProperty.STRIKEOUT;
		case 5:
			return FontProperty.UNDERLINE;
		case 6:
			return FontProperty.COLOR;
		case 7:
			return FontProperty.HEIGHT;
		case 9:
			return EDIT_FONT;
		case 10:
			return EDIT_SIZE;
		case 11:
			return EDIT_COLOR;
		case 12:
			return EDIT_STYLE;
		case 13:
			return ExtendedFormat.ROTATION;
		case 14:
			return ExtendedFormat.VERTICAL;
		case 15:
			return ExtendedFormat.HORIZONTAL;
		case 16:
			return FEATURES;
		case 17:
			return LockState.LOCKED;
		}
		throw new AttributeException();
	}

	/**
	 * The part of the state that holds the attribute with the number.
	 */
	protected AttributeHolder lookupStore(short key)
	{
		if (key >= 1 && key <= 7)
			return font;
		if (key >= 13 && key <= 15)
			return getExtraStateAsHolder();
		if (key == 17)
			return getLockState();
		return own;
	}

	/**
	 * Whether the attribute with the number is defined; an unknown number is not.
	 */
	public boolean hasAttribute(short key)
	{
		try
		{
			return lookupStore(key).isSet(lookupAttributeKey(key));
		}
		catch (AttributeException ex)
		{
			return false;
		}
	}

	/** same as hasAttribute */
	public boolean isSpecified(short key)
	{
		return hasAttribute(key);
	}

	/** same as hasAttribute */
	public boolean getFlagAt(short key)
	{
		return hasAttribute(key);
	}

	/**
	 * Whether the attribute with the number is defined; an unknown number throws.
	 */
	public boolean testFlag(short flag) throws CellException
	{
		return lookupStore(flag).isSet(lookupAttributeKey(flag));
	}

	/**
	 * Marks the attribute with the number defined or undefined; its value stays. An unknown
	 * number throws.
	 */
	public void setFlagAt(short mask, boolean flag) throws CellException
	{
		lookupStore(mask).setDefined(lookupAttributeKey(mask), flag);
	}

	// ---- life cycle

	/**
	 * Back to the empty state: nothing defined, default values.
	 */
	public void invalidate()
	{
		defined.clear();
		font = new FontInfo();
		numberFormat = null;
		editFont = null;
		fontSize = fontColor = fontStyle = fontScript = features = 0;
		foregroundColor = new ColorIndex(64);
		backgroundColor = new ColorIndex(65);
		partial = complete = false;
		bound = true;
		cell = null;
	}

	/**
	 * Undefines every attribute; the values stay.
	 */
	public void resetState()
	{
		defined.clear();
		font.undefineAll();
	}

	/**
	 * Settles the state before it is read or written: a number format or an edit font defined as
	 * nothing counts as undefined.
	 */
	public void refreshState()
	{
		if (numberFormat == null)
			defined.clear(NUMBER_FORMAT.getId());
		if (editFont == null)
			defined.clear(EDIT_FONT.getId());
	}

	public void setDirtyState(boolean dirty)
	{
		dirtyState = dirty;
	}

	/**
	 * Whether the font of edited text is part of the state.
	 */
	public boolean isEditing()
	{
		return own.isSet(EDIT_FONT) || own.isSet(EDIT_SIZE) || own.isSet(EDIT_COLOR) || own.isSet(EDIT_STYLE);
	}

	/**
	 * Sets the style flags from a mask of flag bits; a mask with unknown bits is ignored.
	 */
	public void setStyleMask(short mask)
	{
		try
		{
			getStyleFlags().setMask(mask);
		}
		catch (AttributeException ex)
		{
		}
	}

	/**
	 * With false the state stands for characters of a text rather than whole cells: every
	 * attribute is undefined until the characters' format is read.
	 */
	public void setBound(boolean bound)
	{
		this.bound = bound;
		if (!bound)
			resetState();
	}

	/** the cell the state was last seeded from, null for a cell with no stored value */
	public void setCell(Cell cell)
	{
		this.cell = cell;
	}

	public void setPartial(boolean partial)
	{
		this.partial = partial;
	}

	public void setComplete(boolean complete)
	{
		this.complete = complete;
	}

	public boolean isComplete()
	{
		return complete;
	}

	/** marks the state as the format of a conditional format rule */
	public void setConditional(boolean conditional)
	{
		this.conditional = conditional;
	}

	// ---- number format

	public boolean hasNumberFormat()
	{
		return own.isSet(NUMBER_FORMAT);
	}

	public NumberFormat getNumberFormat()
	{
		return numberFormat;
	}

	public void setNumberFormat(NumberFormat format)
	{
		numberFormat = format;
		defined.set(NUMBER_FORMAT.getId());
	}

	// ---- font

	/** the font attributes of the state */
	public FontInfo getFont()
	{
		return font;
	}

	public boolean hasFont()
	{
		return font.hasAny();
	}

	/** whether the state changes the font of the cells it is written to */
	public boolean hasFormatState()
	{
		return font.hasAny();
	}

	public boolean isBold()
	{
		return font.isBold();
	}

	public boolean isItalic()
	{
		return font.isItalic();
	}

	public boolean isUnderline()
	{
		return font.isUnderline();
	}

	public boolean isStrikeout()
	{
		return font.isStrikeThrough();
	}

	public void setUnderline(boolean underline)
	{
		font.setUnderline(underline);
	}

	public void setStrikeout(boolean strikeout)
	{
		font.setStrikeout(strikeout);
	}

	/**
	 * Writes the defined font attributes into a font record before it is shared.
	 */
	protected void prepareFormat(CellFormat record)
	{
		font.apply(record);
	}

	/**
	 * Seeds the font from a cell's font; the fonts of its rich text runs then leave defined only
	 * what they all agree on.
	 */
	public void setFormat(CellFormat format, FormatRecordArray runs)
	{
		if (format != null)
			font.load(format);
		else
			font.undefineAll();
		checkRuns(runs, 0, Integer.MAX_VALUE);
	}

	/**
	 * Undefines each font attribute on which the cell's font or its runs differ.
	 */
	protected void checkFormat(CellFormat format, FormatRecordArray runs)
	{
		font.check(format);
		checkRuns(runs, 0, Integer.MAX_VALUE);
	}

	/**
	 * Seeds the font from the characters start to end of a cell's text.
	 */
	protected void selectFormat(CellFormat format, FormatRecordArray runs, int start, int end)
	{
		if (runs == null || runs.size() == 0)
		{
			setFormat(format, null);
			return;
		}
		CellFormat first = runs.get(runs.indexAt(start));
		font.load(first != null ? first : format);
		checkRuns(runs, start, end);
	}

	private void checkRuns(FormatRecordArray runs, int start, int end)
	{
		if (runs == null)
			return;
		for (int i = runs.indexAt(start); i < runs.size() && runs.position(i) <= end; i++)
		{
			if (runs.get(i) != null)
				font.check(runs.get(i));
		}
	}

	// ---- font of the edited text

	/**
	 * Seeds the font of the edited text.
	 */
	protected void setFont(CellFormat font, int size, int style, int color, int script)
	{
		editFont = font;
		fontSize = size;
		fontStyle = style;
		fontColor = color;
		fontScript = script;
		defined.set(EDIT_FONT.getId());
		defined.set(EDIT_SIZE.getId());
		defined.set(EDIT_COLOR.getId());
		defined.set(EDIT_STYLE.getId());
	}

	/**
	 * Undefines each value of the font of the edited text that differs.
	 */
	protected void checkFont(CellFormat font, int size, int style, int color, int script)
	{
		if (editFont == null ? font != null : !editFont.equals(font))
			defined.clear(EDIT_FONT.getId());
		if (fontSize != size)
			defined.clear(EDIT_SIZE.getId());
		if (fontColor != color)
			defined.clear(EDIT_COLOR.getId());
		if (fontStyle != style || fontScript != script)
			defined.clear(EDIT_STYLE.getId());
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public int getFontColor()
	{
		return fontColor;
	}

	public int getFontStyle()
	{
		return fontStyle;
	}

	public int getFontScript()
	{
		return fontScript;
	}

	// ---- cell features

	public void setFeatures(int features)
	{
		this.features = features;
		defined.set(FEATURES.getId());
	}

	protected void checkFeatures(int features)
	{
		if (this.features != features)
			defined.clear(FEATURES.getId());
	}

	public int getFeatures()
	{
		return features;
	}

	/** whether the state changes the features of the cells */
	public boolean hasCells()
	{
		return own.isSet(FEATURES);
	}

	// ---- extended format

	/** whether the state changes rotation, alignment or fill */
	public boolean hasExtra()
	{
		ExtendedFormatImpl extra = getExtraStateAsHolder();
		return extra.isDefined(ExtendedFormat.ROTATION) || extra.isDefined(ExtendedFormat.VERTICAL)
				|| extra.isDefined(ExtendedFormat.HORIZONTAL);
	}

	public void setAlignment(short rotation, short verticalAlignment, short horizontalAlignment)
	{
		getExtraStateAsHolder().setAlignment(rotation, verticalAlignment, horizontalAlignment);
	}

	protected void checkAlignment(short rotation, short verticalAlignment, short horizontalAlignment)
	{
		getExtraStateAsHolder().checkAlignment(rotation, verticalAlignment, horizontalAlignment);
	}

	public short getRotation()
	{
		return getExtraStateAsHolder().getRotation();
	}

	public short getVerticalAlignment()
	{
		return getExtraStateAsHolder().getVerticalAlignment();
	}

	public short getHorizontalAlignment()
	{
		return getExtraStateAsHolder().getHorizontalAlignment();
	}

	/** whether the state changes the fill */
	public boolean hasFill()
	{
		return hasExtra();
	}

	public short getFillPattern()
	{
		return getExtraStateAsHolder().getFillPattern();
	}

	public void setFillPattern(short pattern)
	{
		getExtraStateAsHolder().setFillPattern(pattern);
	}

	/** the foreground color of the pattern, null when none was set */
	public ColorIndex getPatternForeground()
	{
		return getExtraStateAsHolder().getPatternForeground();
	}

	public void setPatternForeground(ColorIndex color)
	{
		getExtraStateAsHolder().setPatternForeground(color);
	}

	/** the background color of the pattern, null when none was set */
	public ColorIndex getPatternBackground()
	{
		return getExtraStateAsHolder().getPatternBackground();
	}

	public void setPatternBackground(ColorIndex color)
	{
		getExtraStateAsHolder().setPatternBackground(color);
	}

	/** the plain foreground color, the fallback of the pattern foreground */
	public ColorIndex getForegroundColor()
	{
		return foregroundColor;
	}

	public void setForegroundColor(ColorIndex color)
	{
		foregroundColor = color;
	}

	/** the plain background color, the fallback of the pattern background */
	public ColorIndex getBackgroundColor()
	{
		return backgroundColor;
	}

	public void setBackgroundColor(ColorIndex color)
	{
		backgroundColor = color;
	}

	// ---- alignment of the selection

	/** the text format of the selection */
	public CellFormat2 getAlignment()
	{
		return getSelectionAsDisplay();
	}

	/** whether the state changes the text format of the selection */
	public boolean hasAlignment()
	{
		CellFormat2 format = getSelectionAsDisplay();
		return format.isSet(CellFormat2.FONT_SIZE) || format.isSet(CellFormat2.ALIGNMENT)
				|| format.isSet(CellFormat2.VERTICAL_ALIGNMENT) || format.isSet(CellFormat2.WRAP_TEXT)
				|| format.isSet(CellFormat2.SELECTION_FORMAT);
	}

	// ---- copying

	@Override
	protected void copyStateFrom(StateObject source, CopyInfo copyinfo)
	{
		FormatState that = (FormatState) source;
		defined = (BitSet) that.defined.clone();
		font = new FontInfo();
		font.copyState(that.font);
		numberFormat = that.numberFormat;
		editFont = that.editFont;
		fontSize = that.fontSize;
		fontColor = that.fontColor;
		fontStyle = that.fontStyle;
		fontScript = that.fontScript;
		features = that.features;
		foregroundColor = that.foregroundColor;
		backgroundColor = that.backgroundColor;
		partial = that.partial;
		complete = that.complete;
		conditional = that.conditional;
		bound = that.bound;
		dirtyState = that.dirtyState;
		cell = that.cell;
		super.copyStateFrom(source, copyinfo);
	}

	@Override
	public int compare(StateObject aThat, CopyInfo copyinfo)
	{
		int diff = super.compare(aThat, copyinfo);
		if (diff != 0)
			return diff;
		FormatState that = (FormatState) aThat;
		if (!defined.equals(that.defined) || !font.sameState(that.font))
			return 1;
		return numberFormat == that.numberFormat && editFont == that.editFont && fontSize == that.fontSize
				&& fontColor == that.fontColor && fontStyle == that.fontStyle && fontScript == that.fontScript
				&& features == that.features ? 0 : 1;
	}
}
