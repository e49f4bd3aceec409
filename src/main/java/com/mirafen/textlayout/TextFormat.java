package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The text of a text box or chart label with how it is laid out: font runs, base font, margins,
 * alignment, rotation and the wrap, fit and clip options.
 */
public class TextFormat extends AbstractArray
{
	/** Wrap modes: no wrapping, wrap at the box edges, wrap at set points. */
	public static final int WRAP_NONE = 0;
	public static final int WRAP_SQUARE = 1;

	private String text;
	private FormatRuns runs;
	private CellFormat format;
	private Margins margins = new Margins();
	private int wrapMode = WRAP_NONE;
	private int horizontalAlignment;
	private int verticalAlignment;
	private int rotation;
	private int indent;
	private boolean autoSize;
	private boolean autoText;
	private boolean clipped;
	private boolean shrinkToFit;
	private boolean shrink;
	private boolean multiline;
	private boolean vertical;
	/** The text of a locked shape is locked too when the sheet is protected (the TXO flag). */
	public boolean lockText;

	public TextFormat()
	{
	}

	protected TextFormat(TextFormat f, CopyInfo info)
	{
		super(f, info);
		assign(f);
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new TextFormat(this, info);
	}

	@Override
	public void copy(CopyableValue value, CopyInfo info)
	{
		assign((TextFormat) value);
		super.copy(value, info);
	}

	private void assign(TextFormat f)
	{
		text = f.text;
		if (f.runs == null)
			runs = null;
		else
		{
			runs = new FormatRuns();
			runs.copyFrom(f.runs);
		}
		format = f.format;
		margins.set(f.margins);
		wrapMode = f.wrapMode;
		horizontalAlignment = f.horizontalAlignment;
		verticalAlignment = f.verticalAlignment;
		rotation = f.rotation;
		indent = f.indent;
		autoSize = f.autoSize;
		autoText = f.autoText;
		clipped = f.clipped;
		shrinkToFit = f.shrinkToFit;
		shrink = f.shrink;
		multiline = f.multiline;
		vertical = f.vertical;
		lockText = f.lockText;
	}

	/**
	 * True when both lay text out the same way; the text and runs are not compared.
	 */
	public boolean sameAs(TextFormat f)
	{
		return f != null && wrapMode == f.wrapMode && horizontalAlignment == f.horizontalAlignment
				&& verticalAlignment == f.verticalAlignment && rotation == f.rotation && indent == f.indent
				&& autoSize == f.autoSize && autoText == f.autoText && clipped == f.clipped
				&& shrinkToFit == f.shrinkToFit && multiline == f.multiline && vertical == f.vertical
				&& (format == null ? f.format == null : format.equals(f.format));
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	/**
	 * The font runs of the text; an empty list is made on first use.
	 */
	public FormatRuns getRuns()
	{
		if (runs == null)
			runs = new FormatRuns();
		return runs;
	}

	/**
	 * Sets the base font, which is also the font at the start of the text.
	 */
	public void setFormat(CellFormat format)
	{
		this.format = format;
		getRuns().setBaseFormat(format);
	}

	public CellFormat getFormat()
	{
		return format;
	}

	public Margins getMargins()
	{
		return margins;
	}

	public int getWrapMode()
	{
		return wrapMode;
	}

	public void setWrapMode(int mode)
	{
		wrapMode = mode;
	}

	public boolean isWrapped()
	{
		return wrapMode != WRAP_NONE;
	}

	/**
	 * Turning wrapping on keeps a wrap mode already set; turning it off sets no wrapping.
	 */
	public void setWordWrap(boolean wrap)
	{
		if (!wrap)
			wrapMode = WRAP_NONE;
		else if (wrapMode == WRAP_NONE)
			wrapMode = WRAP_SQUARE;
	}

	public void setWrapText(boolean wrap)
	{
		setWordWrap(wrap);
	}

	public int getAlignment()
	{
		return horizontalAlignment;
	}

	public void setHorizontalAlignment(int alignment)
	{
		horizontalAlignment = alignment;
	}

	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	public void setVerticalAlignment(int alignment)
	{
		verticalAlignment = alignment;
	}

	public int getRotation()
	{
		return rotation;
	}

	public void setRotation(int rotation)
	{
		this.rotation = rotation;
	}

	public boolean isRotated()
	{
		return rotation != 0;
	}

	public void setIndent(int indent)
	{
		this.indent = indent;
	}

	/**
	 * The box grows or shrinks to fit its text.
	 */
	public void setAutoSize(boolean autoSize)
	{
		this.autoSize = autoSize;
	}

	public void setAutoFit(boolean autoFit)
	{
		this.autoSize = autoFit;
	}

	/**
	 * The text is generated (for example a data label) rather than typed.
	 */
	public void setAutoText(boolean autoText)
	{
		this.autoText = autoText;
	}

	public void setClip(boolean clip)
	{
		clipped = clip;
	}

	public void setClipped(boolean clip)
	{
		clipped = clip;
	}

	public boolean isClipped()
	{
		return clipped;
	}

	/**
	 * Whether the text may be made smaller to fit its box.
	 */
	public void setShrinkToFit(boolean shrinkToFit)
	{
		this.shrinkToFit = shrinkToFit;
	}

	public boolean canShrink()
	{
		return shrinkToFit;
	}

	/**
	 * Whether the text is made smaller to fit for the drawing at hand.
	 */
	public void setShrink(boolean shrink)
	{
		this.shrink = shrink;
	}

	public boolean isShrink()
	{
		return shrink;
	}

	public void setMultiline(boolean multiline)
	{
		this.multiline = multiline;
	}

	/**
	 * Letters stacked one under the other.
	 */
	public void setVertical(boolean vertical)
	{
		this.vertical = vertical;
	}

	public boolean isVertical()
	{
		return vertical;
	}
}
