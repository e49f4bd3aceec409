package com.mirafen.textlayout;

import java.util.BitSet;

import com.mirafen.biff.FontProperty;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.AttributeHolder;

/**
 * The font of a format state: a font whose attributes each count only once defined. Setting an
 * attribute defines it; reading a cell's font (load) defines all of them, and comparing with
 * another font (check) leaves defined only the attributes both agree on. apply writes the defined
 * attributes into a font.
 */
public class FontInfo extends CellFormat implements AttributeHolder
{
	private final BitSet defined = new BitSet();

	public FontInfo()
	{
	}

	public boolean isSet(AttributeGroup.Key key)
	{
		return key instanceof FontProperty && defined.get(((FontProperty) key).getId());
	}

	public void setDefined(AttributeGroup.Key key, boolean value)
	{
		if (key instanceof FontProperty)
			defined.set(((FontProperty) key).getId(), value);
	}

	private void define(FontProperty key)
	{
		defined.set(key.getId());
	}

	/** whether any attribute is defined */
	public boolean hasAny()
	{
		return !defined.isEmpty();
	}

	/** undefines every attribute; the values stay */
	public void undefineAll()
	{
		defined.clear();
	}

	/** the height in twips */
	public int getHeight()
	{
		return fontSize;
	}

	public void setHeight(int height)
	{
		fontSize = height;
		define(FontProperty.HEIGHT);
	}

	@Override
	public void setHeight(short size)
	{
		setHeight((int) size);
	}

	@Override
	public void setFontSize(short size)
	{
		setHeight((int) size);
	}

	@Override
	public void setSize(short size)
	{
		setHeight((int) size);
	}

	@Override
	public void setName(String name)
	{
		super.setName(name);
		define(FontProperty.NAME);
	}

	@Override
	public void setFontName(String name)
	{
		setName(name);
	}

	@Override
	public void setBold(boolean bold)
	{
		super.setBold(bold);
		define(FontProperty.BOLD);
	}

	@Override
	public void setItalic(boolean italic)
	{
		super.setItalic(italic);
		define(FontProperty.ITALIC);
	}

	@Override
	public void setStyle(int style)
	{
		setBold((style & BOLD) != 0);
		setItalic((style & ITALIC) != 0);
	}

	@Override
	public void setUnderline(boolean underline)
	{
		super.setUnderline(underline);
		define(FontProperty.UNDERLINE);
	}

	@Override
	public void setStrikeout(boolean strikeout)
	{
		super.setStrikeout(strikeout);
		define(FontProperty.STRIKEOUT);
	}

	@Override
	public void setColor(ColorIndex color)
	{
		super.setColor(color);
		define(FontProperty.COLOR);
	}

	/**
	 * Takes every attribute of the font and defines them all.
	 */
	public void load(CellFormat font)
	{
		super.setFormat(font);
		defined.clear();
		define(FontProperty.NAME);
		define(FontProperty.BOLD);
		define(FontProperty.ITALIC);
		define(FontProperty.STRIKEOUT);
		define(FontProperty.UNDERLINE);
		define(FontProperty.COLOR);
		define(FontProperty.HEIGHT);
	}

	/**
	 * Undefines each attribute on which the font differs from this one.
	 */
	public void check(CellFormat font)
	{
		if (font == null)
			return;
		if (name == null ? font.name != null : !name.equals(font.name))
			setDefined(FontProperty.NAME, false);
		if (bold != font.bold)
			setDefined(FontProperty.BOLD, false);
		if (italic != font.italic)
			setDefined(FontProperty.ITALIC, false);
		if (strikeout != font.strikeout)
			setDefined(FontProperty.STRIKEOUT, false);
		if (underline != font.underline)
			setDefined(FontProperty.UNDERLINE, false);
		if (getColor() == null ? font.getColor() != null : !getColor().equals(font.getColor()))
			setDefined(FontProperty.COLOR, false);
		if (fontSize != font.fontSize)
			setDefined(FontProperty.HEIGHT, false);
	}

	/**
	 * Writes the defined attributes into the font; the others stay as the font has them.
	 */
	public void apply(CellFormat font)
	{
		if (isSet(FontProperty.NAME))
			font.name = name;
		if (isSet(FontProperty.BOLD))
			font.bold = bold;
		if (isSet(FontProperty.ITALIC))
			font.italic = italic;
		if (isSet(FontProperty.STRIKEOUT))
			font.strikeout = strikeout;
		if (isSet(FontProperty.UNDERLINE))
			font.underline = underline;
		if (isSet(FontProperty.COLOR))
			font.setColor(getColor());
		if (isSet(FontProperty.HEIGHT))
			font.fontSize = fontSize;
	}

	/** takes the values and the defined attributes of another font state */
	public void copyState(FontInfo other)
	{
		super.setFormat(other);
		defined.clear();
		defined.or(other.defined);
	}

	/** whether both hold the same defined attributes with the same values */
	public boolean sameState(FontInfo other)
	{
		return defined.equals(other.defined) && equals(other);
	}
}
