package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.grid.PrintSource;

/**
 * A font: name, height in twips (200 is 10 points), style flags and color. Workbooks keep them in
 * their font table (interned, so equal fonts share one entry), text runs point at them, and the
 * size providers select them for drawing and measuring.
 */
public class CellFormat extends AbstractArray
{
	/** Style bits as java.awt.Font uses them. */
	public static final int BOLD = 1;
	public static final int ITALIC = 2;

	public String name;
	/** Height in twips. */
	public int fontSize = 200;
	public boolean bold;
	public boolean italic;
	public boolean underline;
	public boolean strikeout;
	public boolean outline;
	public boolean shadow;
	/** Raised or lowered text (the script of a BIFF FONT record). */
	public boolean superscript;
	public boolean subscript;
	/** Font family code (BIFF FONT record). */
	public int family;
	public int charset;
	/** Drawn with the highlight colors, as the selected entry of a list. */
	public boolean highlighted;
	/** Slot 4 of a workbook's font table is reserved and never written. */
	public boolean reserved;
	/** Horizontal alignment of text drawn in this font where the caller sets one. */
	public int alignment;

	private ColorIndex color = new ColorIndex(8);
	private FontBasis fontBasis;
	private int index = -1;
	private int useCount;
	/** The component, workbook or context the font was made for. */
	private transient Object owner;

	public CellFormat()
	{
	}

	/**
	 * An empty font (no name, 10 points) belonging to the given component, workbook or context.
	 */
	public CellFormat(Object owner)
	{
		this.owner = owner;
	}

	public CellFormat(Object owner, String name, int size, boolean bold, boolean italic)
	{
		this.owner = owner;
		init(size, name, bold, italic);
	}

	public CellFormat(CellFormat f)
	{
		setFormat(f);
		owner = f.owner;
	}

	protected CellFormat(CellFormat f, CopyInfo info)
	{
		super(f, info);
		setFormat(f);
		owner = f.owner;
	}

	/**
	 * A font of the given height and style whose name is left to the default of the source.
	 */
	public static CellFormat create(PrintSource source, int size, boolean bold, boolean italic)
	{
		CellFormat f = new CellFormat(source);
		f.fontSize = size;
		f.bold = bold;
		f.italic = italic;
		return f;
	}

	/**
	 * Scales a height in twips by a percentage, rounding to the nearest twip.
	 */
	public static int scaleSize(int size, int percent)
	{
		return (size * percent + 50) / 100;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new CellFormat(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		setFormat((CellFormat) value);
		super.copy(value, info);
	}

	public void init(int size, String name, boolean bold, boolean italic)
	{
		this.fontSize = size;
		this.name = name;
		this.bold = bold;
		this.italic = italic;
	}

	/**
	 * Sets every attribute at once, as a FONT record holds them.
	 */
	public void set(int size, boolean bold, boolean italic, boolean underline, boolean strikeout, boolean outline, boolean shadow, int family, String name, int charset)
	{
		init(size, name, bold, italic);
		this.underline = underline;
		this.strikeout = strikeout;
		this.outline = outline;
		this.shadow = shadow;
		this.family = family;
		this.charset = charset;
	}

	/**
	 * Copies every attribute of f except the table slot and the use count.
	 */
	public void setFormat(CellFormat f)
	{
		name = f.name;
		fontSize = f.fontSize;
		bold = f.bold;
		italic = f.italic;
		underline = f.underline;
		strikeout = f.strikeout;
		outline = f.outline;
		shadow = f.shadow;
		superscript = f.superscript;
		subscript = f.subscript;
		family = f.family;
		charset = f.charset;
		highlighted = f.highlighted;
		alignment = f.alignment;
		color = f.color;
		fontBasis = f.fontBasis;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getFontName()
	{
		return name;
	}

	public void setFontName(String name)
	{
		this.name = name;
	}

	public int getFontSize()
	{
		return fontSize;
	}

	public void setFontSize(short size)
	{
		fontSize = size;
	}

	public void setSize(short size)
	{
		fontSize = size;
	}

	public void setHeight(short size)
	{
		fontSize = size;
	}

	/**
	 * The style bits, {@link #BOLD} and {@link #ITALIC}.
	 */
	public int getStyle()
	{
		return (bold ? BOLD : 0) | (italic ? ITALIC : 0);
	}

	public void setStyle(int style)
	{
		bold = (style & BOLD) != 0;
		italic = (style & ITALIC) != 0;
	}

	public boolean isBold()
	{
		return bold;
	}

	public void setBold(boolean bold)
	{
		this.bold = bold;
	}

	public boolean isItalic()
	{
		return italic;
	}

	public void setItalic(boolean italic)
	{
		this.italic = italic;
	}

	public boolean isUnderline()
	{
		return underline;
	}

	public void setUnderline(boolean underline)
	{
		this.underline = underline;
	}

	public boolean isStrikeThrough()
	{
		return strikeout;
	}

	public void setStrikeout(boolean strikeout)
	{
		this.strikeout = strikeout;
	}

	public void setHighlighted(boolean highlighted)
	{
		this.highlighted = highlighted;
	}

	public ColorIndex getColor()
	{
		return color;
	}

	public void setColor(ColorIndex color)
	{
		this.color = color;
	}

	public boolean hasFontBasis()
	{
		return fontBasis != null;
	}

	public FontBasis getFontBasis()
	{
		return fontBasis;
	}

	public void setFontBasis(FontBasis basis)
	{
		fontBasis = basis;
	}

	/**
	 * The slot of this font in its workbook's font table, or -1.
	 */
	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	/**
	 * Gives up one use of a shared font.
	 */
	public void release()
	{
		if (useCount > 0)
			useCount--;
	}

	/**
	 * Drops a font that was read but is not attached to anything: its uses and its table slot.
	 */
	public void discard()
	{
		useCount = 0;
		index = -1;
		fontBasis = null;
	}

	/**
	 * 0 for a font with the same attributes (see equals), else 1: fonts are interned by it.
	 */
	@Override
	public int compare(CopyableValue value, CopyInfo info)
	{
		return equals((Object) value) ? 0 : 1;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof CellFormat))
			return false;
		CellFormat f = (CellFormat) obj;
		return fontSize == f.fontSize && bold == f.bold && italic == f.italic && underline == f.underline
				&& strikeout == f.strikeout && outline == f.outline && shadow == f.shadow
				&& superscript == f.superscript && subscript == f.subscript && family == f.family
				&& charset == f.charset && highlighted == f.highlighted
				&& (name == null ? f.name == null : name.equals(f.name))
				&& (color == null ? f.color == null : color.equals(f.color));
	}

	@Override
	public int hashCode()
	{
		return ((name == null ? 0 : name.hashCode()) * 31 + fontSize) * 31 + getStyle() + (color == null ? 0 : color.hashCode() * 7);
	}

	@Override
	public String toString()
	{
		return "CellFormat(" + name + ", " + fontSize + (bold ? ", bold" : "") + (italic ? ", italic" : "") + ")";
	}
}
