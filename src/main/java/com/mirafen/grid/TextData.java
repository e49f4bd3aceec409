/*
 * Plain text held as clipboard data of kind TEXT; the text is null until setText is called.
 */
package com.mirafen.grid;

/**
 * Plain text on the clipboard.
 */
public class TextData extends ClipData
{
	private String text;

	public TextData()
	{
	}

	@Override
	public DataKind getKind()
	{
		return DataKind.TEXT;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
