package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class LinkText extends FlagCell
{
	String		  text;
	CalcEngine	  owner;

	/**
	 * When copying into another book, the copy is bound to that book's recalc engine rather than
	 * the source engine.
	 */
	@Override
	public CellArray newInstance( CopyInfo context )
	{
		CalcEngine other = owner;

		if ( context instanceof CopyContext )
			other = (CalcEngine) ( (CopyContext) context ).getBook().getRecalcEngine();

		return new LinkText( other, text );
	}

	/**
	 * Returns only 0 or 1; equality uses the host's string rule, not String.equals.
	 */
	@Override
	public int compare( CopyableValue value2 )
	{
		return owner.host.sameString( text, ( (LinkText) value2 ).text ) ? 0 : 1;
	}

	@Override
	public void copy( CopyableValue value2, CopyInfo p2 )
	{
		text = ( (LinkText) value2 ).text;
	}

	LinkText( CalcEngine owner, String text )
	{
		this.owner = owner;
		this.text = text;
	}

	public void setText( String text )
	{
		this.text = text;
	}

	/**
	 * The position of the sheet in its workbook (the link's entries are the workbook's sheets in
	 * order); -1 when the sheet is not known.
	 */
	public int getSheetIndex()
	{
		return getIndex();
	}

	public boolean hasIndex()
	{
		return getIndex() >= 0;
	}

	public String getText()
	{
		return text;
	}

}
