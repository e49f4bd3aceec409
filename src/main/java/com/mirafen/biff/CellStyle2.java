package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NumberFormat;
import com.mirafen.textlayout.Borders;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;

/**
 * A cell style (the XF record of a workbook): font, number format, alignment, borders, fill and
 * protection, with the parent style it is based on. The workbook keeps its styles in a table and
 * shares equal styles (intern), so a style in the table is not changed in place: it is cloned,
 * changed and interned again.
 * <p>
 * The same object also carries the state a style reader (CellStyle) collects over a selection:
 * the font attributes of the text being edited and the flags that tell which attribute groups a
 * style write touches.
 */
public class CellStyle2 extends AbstractArray
{
	// ------------------------------------------------------------------ style record

	/** the style this one is based on; null for a style (not cell) record */
	public CellStyle2 parent;
	/** index of the parent in the style table, 4095 for none */
	public int parentIndex = 4095;
	/** a style record (named style), not a cell record */
	public boolean styleFlag;
	/** one of the built-in records a new workbook starts with */
	public boolean builtIn;

	/** which attribute groups of the record are used instead of those of the parent */
	public boolean applyFont = true;
	public boolean applyFormat = true;
	public boolean applyAlignment = true;
	public boolean applyBorder = true;
	public boolean applyFill = true;
	public boolean applyProtection = true;

	/** the font */
	public CellFormat format;
	/** the number format */
	public NumberFormat numberFormat;
	/** the formatter that shows values in the number format */
	public NumberFormat formatter;
	/** the name and hyperlink reference of a named style */
	public ReferenceValue reference;

	public boolean locked = true;
	public boolean hidden;

	/** 0 general, 1 left, 2 center, 3 right, 4 fill, 5 justify, 6 center across, 7 distributed */
	public short horizontalAlignment;
	public int indent;
	public boolean wrapText;
	/** 0 top, 1 center, 2 bottom, 3 justify, 4 distributed */
	public short verticalAlignment = 2;
	/** 0..90 up, 91..180 down, 255 stacked */
	public byte rotation;
	public boolean shrinkToFit;
	/** 0 by context, 1 left to right, 2 right to left */
	public int textDirection;
	/** text entered with a leading apostrophe */
	public boolean quotePrefix;
	/** painted as a button (filter drop-down cells) */
	public boolean buttonLike;

	public Borders borders = new Borders();
	/** fill pattern, 0 none */
	public byte pattern;
	public ColorIndex patternForeground = new ColorIndex(64);
	public ColorIndex patternBackground = new ColorIndex(65);

	/** the cell lies in a merged area */
	public boolean merged;
	/** the cell carries items of the sheet's region index */
	public boolean flag;

	/** the gradient fill of an Excel 2007 record (XFEXT): its kind and stop colours */
	public int gradientKind;
	public ColorIndex gradientFrom;
	public ColorIndex gradientTo;
	/** 0 horizontal, 1 vertical, 2 diagonal up, 3 diagonal down, 4 from corner, 5 from center */
	public int gradientStyle;
	/** which of the shading variants of the style (1..4) */
	public int gradientVariant;
	/** the raw XFEXT record the gradient was read from */
	public byte[] extensionData;

	// ------------------------------------------------------------------ reader state

	public int selectionFormat;
	public int colorMode;
	public int fontSize;
	public int fontStyle;
	public int fontColor;
	public int fontScript;
	public int features;
	public boolean flagSet;
	public boolean linesVisible;
	public boolean linesEnabled;

	/** attribute groups a style write touched */
	public boolean editFlag;
	public boolean borderFlag;
	public boolean formatFlag;
	public boolean cellFlag;
	public boolean lineFlag;
	public boolean extraFlag;

	/** attribute groups a conditional format rule set */
	public boolean formatSet;
	public boolean bordersSet;
	public boolean angledSet;

	/** cached flags a fill operation combines */
	public int flagsA;
	public int flagsB;
	public int flagsC;
	public int flagsD;
	public int flagsE;
	public int flagsF;

	/** the variants StyleArrayList keeps of this style */
	public CellStyle2 flaggedCopy;
	public CellStyle2 plainCopy;
	public boolean variantFlag;
	public boolean sharedFlag = true;

	/** the style a highlighted (hyperlink) cell is painted with */
	public CellStyle2 highlightStyle;
	/** set by a fill operation on every style it wrote */
	public boolean touched;
	/** a clone a cell edit changed; it is not yet interned with the workbook's styles */
	public boolean dirtyStyle;
	/** the style belongs to the workbook's style table (a merged scratch style does not) */
	public boolean ownedFlag = true;

	private boolean visited;
	/** index of the style in the workbook's style table a fill operation found, -1 for none */
	private int index = -1;
	private boolean loaded = true;

	public CellStyle2()
	{
	}

	protected CellStyle2(CellStyle2 source, CopyInfo info)
	{
		super(source, info);
	}

	/**
	 * Sets up a new record. The colors are palette indexes.
	 */
	public void init(CellFormat font, NumberFormat numberFormat, ReferenceValue reference,
			boolean locked, boolean hidden, boolean applyAlignment, boolean quotePrefix,
			int parentIndex, CellStyle2 parent, short horizontalAlignment, int indent,
			boolean wrapText, short verticalAlignment, short rotation, boolean shrinkToFit,
			short textDirection, boolean styleFlag, boolean builtInFormat, boolean applyFont,
			boolean applyFormat, boolean applyBorder, boolean applyFill, int pattern,
			int patternForeground, int patternBackground, boolean buttonLike)
	{
		this.format = font;
		setNumberFormat(numberFormat);
		this.reference = reference;
		this.locked = locked;
		this.hidden = hidden;
		this.applyAlignment = applyAlignment;
		this.quotePrefix = quotePrefix;
		this.parentIndex = parentIndex & 0xFFF;
		this.parent = parent;
		this.horizontalAlignment = horizontalAlignment;
		this.indent = indent;
		this.wrapText = wrapText;
		this.verticalAlignment = verticalAlignment;
		this.rotation = (byte) rotation;
		this.shrinkToFit = shrinkToFit;
		this.textDirection = textDirection;
		this.styleFlag = styleFlag;
		this.builtIn = true;
		this.applyFont = applyFont;
		this.applyFormat = applyFormat || builtInFormat;
		this.applyBorder = applyBorder;
		this.applyFill = applyFill;
		this.applyProtection = true;
		this.pattern = (byte) pattern;
		this.patternForeground = new ColorIndex(patternForeground);
		this.patternBackground = new ColorIndex(patternBackground);
		this.buttonLike = buttonLike;
		this.borders = new Borders();
		this.loaded = true;
	}

	/**
	 * Sets up a record of the sheet's frame: like init, without a number format or named style;
	 * the two window colours are its pattern colours.
	 */
	public void setup(CellFormat font, ColorIndex foreground, ColorIndex background, boolean locked,
			boolean hidden, boolean applyAlignment, boolean quotePrefix, int parentIndex, CellStyle2 parent,
			short horizontalAlignment, int indent, boolean wrapText, short verticalAlignment, short rotation,
			boolean shrinkToFit, short textDirection, boolean styleFlag, boolean builtInFormat,
			boolean applyFont, boolean applyFormat, boolean applyBorder, boolean applyFill, int pattern,
			int patternForeground, int patternBackground, boolean buttonLike)
	{
		init(font, null, null, locked, hidden, applyAlignment, quotePrefix, parentIndex, parent,
				horizontalAlignment, indent, wrapText, verticalAlignment, rotation, shrinkToFit, textDirection,
				styleFlag, builtInFormat, applyFont, applyFormat, applyBorder, applyFill, pattern,
				patternForeground, patternBackground, buttonLike);
		this.patternForeground = foreground;
		this.patternBackground = background;
	}

	/**
	 * Puts the attribute groups the other record applies (its apply flags) over this record's:
	 * a row style over a column style, a column style over a cell style.
	 */
	public void merge(CellStyle2 other)
	{
		if (other.applyFont)
		{
			format = other.format;
			applyFont = true;
		}
		if (other.applyFormat)
		{
			numberFormat = other.numberFormat;
			formatter = other.formatter;
			applyFormat = true;
		}
		if (other.applyAlignment)
		{
			horizontalAlignment = other.horizontalAlignment;
			indent = other.indent;
			wrapText = other.wrapText;
			verticalAlignment = other.verticalAlignment;
			rotation = other.rotation;
			shrinkToFit = other.shrinkToFit;
			textDirection = other.textDirection;
			applyAlignment = true;
		}
		if (other.applyBorder)
		{
			borders.copyFrom(other.borders);
			applyBorder = true;
		}
		if (other.applyFill)
		{
			pattern = other.pattern;
			patternForeground = other.patternForeground;
			patternBackground = other.patternBackground;
			gradientKind = other.gradientKind;
			gradientFrom = other.gradientFrom;
			gradientTo = other.gradientTo;
			gradientStyle = other.gradientStyle;
			gradientVariant = other.gradientVariant;
			applyFill = true;
		}
		if (other.applyProtection)
		{
			locked = other.locked;
			hidden = other.hidden;
			applyProtection = true;
		}
	}

	/** the same as merge: the other record's applied groups over this one's */
	public void setFrom(CellStyle2 other)
	{
		merge(other);
	}

	/**
	 * Drops the derived objects (variants, highlight style) and the caches of a pass; the record
	 * itself stays loaded.
	 */
	public void flushStyle()
	{
		release();
		flaggedCopy = null;
		plainCopy = null;
		highlightStyle = null;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new CellStyle2(this, info);
	}

	/**
	 * Copies the record. The copy is not one of the built-in records and keeps none of the
	 * caches of the source (variants, table index, highlight style).
	 */
	@Override
	public void copy(CopyableValue source, CopyInfo info)
	{
		super.copy(source, info);
		CellStyle2 other = (CellStyle2) source;
		parent = other.parent;
		parentIndex = other.parentIndex;
		styleFlag = other.styleFlag;
		builtIn = false;
		applyFont = other.applyFont;
		applyFormat = other.applyFormat;
		applyAlignment = other.applyAlignment;
		applyBorder = other.applyBorder;
		applyFill = other.applyFill;
		applyProtection = other.applyProtection;
		format = other.format;
		numberFormat = other.numberFormat;
		formatter = other.formatter;
		reference = other.reference;
		locked = other.locked;
		hidden = other.hidden;
		horizontalAlignment = other.horizontalAlignment;
		indent = other.indent;
		wrapText = other.wrapText;
		verticalAlignment = other.verticalAlignment;
		rotation = other.rotation;
		shrinkToFit = other.shrinkToFit;
		textDirection = other.textDirection;
		quotePrefix = other.quotePrefix;
		buttonLike = other.buttonLike;
		borders = new Borders();
		borders.copyFrom(other.borders);
		pattern = other.pattern;
		patternForeground = other.patternForeground;
		patternBackground = other.patternBackground;
		merged = other.merged;
		flag = other.flag;
		gradientKind = other.gradientKind;
		gradientFrom = other.gradientFrom;
		gradientTo = other.gradientTo;
		gradientStyle = other.gradientStyle;
		gradientVariant = other.gradientVariant;
		extensionData = other.extensionData;
		selectionFormat = other.selectionFormat;
		colorMode = other.colorMode;
		fontSize = other.fontSize;
		fontStyle = other.fontStyle;
		fontColor = other.fontColor;
		fontScript = other.fontScript;
		features = other.features;
		flagSet = other.flagSet;
		linesVisible = other.linesVisible;
		linesEnabled = other.linesEnabled;
		flagsA = other.flagsA;
		flagsB = other.flagsB;
		flagsC = other.flagsC;
		flagsD = other.flagsD;
		flagsE = other.flagsE;
		flagsF = other.flagsF;
		variantFlag = other.variantFlag;
		sharedFlag = true;
		loaded = true;
	}

	/**
	 * 0 when both records describe the same style (the caches and the reader state are not
	 * compared), else 1.
	 */
	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		if (!(value instanceof CellStyle2))
			return 1;
		CellStyle2 o = (CellStyle2) value;
		boolean same = parent == o.parent
				&& styleFlag == o.styleFlag
				&& applyFont == o.applyFont
				&& applyFormat == o.applyFormat
				&& applyAlignment == o.applyAlignment
				&& applyBorder == o.applyBorder
				&& applyFill == o.applyFill
				&& applyProtection == o.applyProtection
				&& format == o.format
				&& numberFormat == o.numberFormat
				&& reference == o.reference
				&& locked == o.locked
				&& hidden == o.hidden
				&& horizontalAlignment == o.horizontalAlignment
				&& indent == o.indent
				&& wrapText == o.wrapText
				&& verticalAlignment == o.verticalAlignment
				&& rotation == o.rotation
				&& shrinkToFit == o.shrinkToFit
				&& textDirection == o.textDirection
				&& quotePrefix == o.quotePrefix
				&& buttonLike == o.buttonLike
				&& borders.equalTo(o.borders)
				&& pattern == o.pattern
				&& sameColor(patternForeground, o.patternForeground)
				&& sameColor(patternBackground, o.patternBackground)
				&& merged == o.merged
				&& flag == o.flag
				&& gradientKind == o.gradientKind
				&& sameColor(gradientFrom, o.gradientFrom)
				&& sameColor(gradientTo, o.gradientTo)
				&& gradientStyle == o.gradientStyle
				&& gradientVariant == o.gradientVariant
				&& variantFlag == o.variantFlag;
		return same ? 0 : 1;
	}

	private static boolean sameColor(ColorIndex a, ColorIndex b)
	{
		return a == b || a != null && b != null && a.getIndex() == b.getIndex();
	}

	@Override
	public int hashCode()
	{
		int h = horizontalAlignment * 31 + verticalAlignment;
		h = h * 31 + rotation;
		h = h * 31 + pattern;
		h = h * 31 + (format != null ? System.identityHashCode(format) : 0);
		h = h * 31 + (numberFormat != null ? System.identityHashCode(numberFormat) : 0);
		return h * 2 + (locked ? 1 : 0);
	}

	// ------------------------------------------------------------------ font and formats

	public CellFormat getFont()
	{
		return format;
	}

	public void setFont(CellFormat font)
	{
		this.format = font;
	}

	public void setFormat(CellFormat font)
	{
		this.format = font;
	}

	/** the font the record refers to, for releasing the workbook's cached objects */
	public CellFormat getFontRef()
	{
		return format;
	}

	public NumberFormat getFormatRef()
	{
		return numberFormat;
	}

	/** the index of the style's number format in the workbook's format table (0 General) */
	public short getCode()
	{
		return (short) (numberFormat != null ? numberFormat.getIndex() : 0);
	}

	public void setNumberFormat(NumberFormat numberFormat)
	{
		this.numberFormat = numberFormat;
		this.formatter = numberFormat;
	}

	public ReferenceValue getStyleRef()
	{
		return reference;
	}

	/** sets the named style (and hyperlink reference) of the record */
	public void setStyle(ReferenceValue reference)
	{
		this.reference = reference;
	}

	/**
	 * Sets a gradient fill: its kind and the colours of its first and last stop.
	 */
	public void setGradient(int kind, ColorIndex from, ColorIndex to)
	{
		gradientKind = kind;
		gradientFrom = from;
		gradientTo = to;
	}

	public int getSelectionFormat()
	{
		return selectionFormat;
	}

	public void setSelectionFormat(int selectionFormat)
	{
		this.selectionFormat = selectionFormat;
	}

	public boolean hasQuotePrefix()
	{
		return quotePrefix;
	}

	// ------------------------------------------------------------------ alignment

	public short getHorizontalAlign()
	{
		return horizontalAlignment;
	}

	public int getAlignment()
	{
		return horizontalAlignment;
	}

	public void setAlignment(short alignment)
	{
		this.horizontalAlignment = alignment;
	}

	/**
	 * The horizontal alignment text is laid out with: general, left, center, right or justify;
	 * fill and center across are laid out like center, distributed like justify.
	 */
	public int getEffectiveAlign()
	{
		switch (horizontalAlignment)
		{
			case 4:
			case 6:
				return 2;
			case 7:
				return 5;
			default:
				return horizontalAlignment;
		}
	}

	public int getIndent()
	{
		return indent;
	}

	/**
	 * True when text of a cell in this style may run on into the empty cell at its left: right
	 * aligned and centered text that does not wrap.
	 */
	public boolean canOverflowLeft()
	{
		if (wrapText || shrinkToFit || rotation != 0)
			return false;
		return horizontalAlignment == 2 || horizontalAlignment == 3;
	}

	/**
	 * True when text may run on into the empty cell at its right: general, left aligned and
	 * centered text that does not wrap.
	 */
	public boolean canOverflowRight()
	{
		if (wrapText || shrinkToFit || rotation != 0)
			return false;
		return horizontalAlignment == 0 || horizontalAlignment == 1 || horizontalAlignment == 2;
	}

	// ------------------------------------------------------------------ protection and flags

	public boolean isLocked()
	{
		return locked;
	}

	public boolean isFlagged()
	{
		return flag;
	}

	/**
	 * True for a style set on purpose: a row or column run whose style is one of the built-in
	 * records has none of its own.
	 */
	public boolean isDefined()
	{
		return !builtIn;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void markVisited()
	{
		visited = true;
	}

	// ------------------------------------------------------------------ caches

	public boolean hasIndex()
	{
		return index >= 0;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Drops what a fill or read pass cached in the record: the table index and the visited mark.
	 */
	public void release()
	{
		index = -1;
		visited = false;
	}

	/**
	 * Drops the objects derived from the record (variants, highlight style); they are made again
	 * when next needed.
	 */
	public void suspend()
	{
		release();
		flaggedCopy = null;
		plainCopy = null;
		highlightStyle = null;
		loaded = false;
	}

	/** true while the record's derived objects are in place */
	public boolean isLoaded()
	{
		return loaded;
	}

	/** a parent record that is not built in and not loaded may be dropped */
	public boolean canDiscard()
	{
		return !builtIn && !loaded;
	}

	/**
	 * Drops the record's link to its parent and its derived objects.
	 */
	public void discard()
	{
		suspend();
		parent = null;
	}
}
