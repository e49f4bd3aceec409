/*
 * Holds the text and text format of a drawing object. A new object starts enabled, with empty
 * text, word wrap, auto size, clipping and a margin of 20. saveState and loadState convert the
 * wrap mode to and from property 139 of a property table. updateText and updateTextStyles replace
 * the base font and each run's format with the workbook's interned font.
 */
package com.mirafen.biff;

import com.mirafen.collation.ArrayBase;
import com.mirafen.collation.ArrayOwner;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.drawing.PropertyTable;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.TextFormat;

public class TextObject extends ArrayBase implements ArrayOwner {

	TextFormat textFormat = new TextFormat();
	boolean enabled;	
	
	int frameIndex;
	
	public TextObject()
	{
		enabled = true;
        textFormat.setText("");
        textFormat.setWordWrap(true);
		textFormat.setAutoSize(true);
		textFormat.setClip(true);
		textFormat.getMargins().setMargin(20);
	}	
	/**
	 * Only the base state is copied here, and the defaults set by the no-argument constructor are
	 * not applied.
	 */
	protected TextObject(TextObject o,CopyInfo u)
	{
		super(o,u);
	}
	@Override
	protected CellArray newCopy(CopyInfo u) 
	{
		return new TextObject(this,u);
	}

	@Override
	protected void copyState(CopyableValue v, CopyInfo u)
	{		
		TextObject o = (TextObject)v;
		enabled = o.enabled;
		frameIndex = o.frameIndex;
		textFormat.copy(o.textFormat,u);
		super.copyState(v,u);
	}	
	public TextFormat getTextFormat()
	{
		return textFormat;
	}	
	/**
	 * Retrieves the string text of this object.
     * @return string text
	 */
	public String getText()
	{
		return textFormat.getText();
	}
	/**
	 * Sets the string label for this object.
     * @param text label
	 */
	public void setText(String text)
	{
		textFormat.setText(text);
	}	
	public void saveState(PropertyTable nt)
	{					
		int wordWrap;
		// Mode 1 is stored as 0, mode 2 as 1, and any other mode as 2. loadState maps 0 back to 1,
		// 1 back to 2, and any other value to 0, so e.g. mode 0 saved as 2 reads back as 0.
		switch(textFormat.getWrapMode())
		{
			case(1):
				wordWrap = 0;
				break;
			case(2):
				wordWrap = 1;		
				break;
			default:
				wordWrap = 2;
				break;
		}
		nt.setValue((short)139,wordWrap);
	}
	public void loadState(PropertyTable nt)
	{		
		int wordWrap;
		switch(nt.getRaw((short)139))
		{
			case(0):
				wordWrap = 1;
				break;
			case(1):
				wordWrap = 2;
				break;
			default:
				wordWrap = 0;
		}
		textFormat.setWrapMode(wordWrap);
	}
	public void refreshCells()
	{		
		// Releases the format of each run; the runs themselves are kept.
		FormatRuns runs = textFormat.getRuns();
		int count = runs.size();
		for(int i = 0; i < count; i++)
		{
			runs.getRun(i).release();
		}		
		
	}
	void updateTextStyles(Workbook book)
	{
		FormatRuns boundaries = textFormat.getRuns();
		for(int i = 0; i < boundaries.size(); i++)
		{
			// Each run's format is replaced in place by the workbook's interned equivalent.
			boundaries.setRun(i,mapFormat(book,boundaries.getRun(i)));
		}
	}
	
	/**
	 * Maps the object's base font into the workbook's fonts; an object without one takes the
	 * workbook's first font.
	 */
	void updateText(Workbook book)
	{				
		CellFormat format = textFormat.getFormat();
		// A null base format is replaced by the workbook's first font before interning.
		textFormat.setFormat(mapFormat(book,format != null ? format : book.getFirstMod()));
	}
	private CellFormat mapFormat(Workbook book,CellFormat format)
	{
		return book.internFont(format);
	}
}
