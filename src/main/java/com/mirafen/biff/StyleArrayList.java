package com.mirafen.biff;

public class StyleArrayList extends com.mirafen.collation.ObjectArray
{
	/**
	 * This array is reassigned on every setArray so getCell can skip the base class accessors.
	 */
	CellStyle2[] cells;
	CellStyle2 scratch = new CellStyle2();
	Workbook book;

	@Override
	public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo u)
	{
		CopyContext j = (CopyContext) u;
		// A new list points at the target book only for a partial or deep copy whose source is
		// this book. In every other case it keeps this book.
		return new StyleArrayList(!j.isPartial() && !j.isDeep() || book != j.getSourceBook() ? book : j.getTargetBook());
	}
	
	@Override
	protected void copy(com.mirafen.collation.CopyableValue s1, com.mirafen.collation.CopyInfo u, boolean flag)
	{
		super.copy(s1, u, flag);
		if (flag)
		{
			StyleArrayList i = (StyleArrayList) s1;
			// After a copy, scratch is pointed at the copied element that sits at the source's
			// scratch position.
			int cnt = i.indexOf(i.scratch);
			if (cnt >= 0 && cnt < size())
			{
				scratch = (CellStyle2) get(cnt);
			}
		}
	}

	StyleArrayList(Workbook book)
	{
		super(CellStyle2.class);
		this.book = book;
	}

	@Override
	protected void setArray(Object[] values)
	{
		super.setArray(values);
		cells = (CellStyle2[]) values;
	}
		
	final CellStyle2 getScratch()
	{
		return scratch;
	}
	
	/** the slot of the default cell style (XF 15, the scratch style cells without one take) */
	public int getDefaultIndex()
	{
		return 15;
	}

	public void setCell(int index, CellStyle2 a)
	{
		setCellCopy(index, a, CopyContext.of(book.getCalcSettings(), null));
	}

	public void setCellCopy(int index, CellStyle2 a, CopyContext context)
	{
		// On failure, the original object is stored unchanged.
		if (index == 15) //slot 15 always holds the scratch style
		{
			try
			{
				scratch.copy(a, context);
				a = scratch;
			}
			catch(Throwable e)
			{}
		}

		super.put(index, a);
	}

	@Override
	public int add(Object v)
	{
		// The element added at position 15 becomes the scratch style. If copying throws, the
		// original object is added instead.
		if (size() == 15)
		{			
			try
			{
				scratch.copy((com.mirafen.collation.CopyableValue)v, book.getCalcSettings());
				v = scratch;
			}
			catch(Throwable e)
			{				
			}
		}		
		return super.add(v);
	}

	final CellStyle2 getCell(int index)
	{
		return cells[index];
	}
	
	final CellStyle2 getCellMasked(int i)
	{
		// If bit 0x8000 is set in the index, element 0 is returned.
		return cells[(i & 32768) == 0 ? i : 0];
	}

	/**
	 * The flagged copy is made once, interned and cached on the cell, and later calls reuse it.
	 */
	final CellStyle2 variantWithFlag(CellStyle2 cell, boolean flag)
	{
	  if (cell.variantFlag == flag)
	  {
	  	return cell;
	  }
	  CellStyle2 variant = cell.flaggedCopy;
	  if (variant == null)
	  {
	  	variant = (CellStyle2) cell.clone(book.getCalcSettings());
	  	variant.variantFlag = flag;
	  	variant = cell.flaggedCopy = (CellStyle2) intern(variant);
	  }
	  return variant;
	}
	
	final CellStyle2 plainVariant(CellStyle2 cell)
	{
	  if (cell.sharedFlag == false)
	  {
	  	return cell;
	  }
	  CellStyle2 variant = cell.plainCopy;
	  if (variant == null)
	  {
	  	variant = (CellStyle2) cell.clone(book.getCalcSettings());
	  	variant.sharedFlag = false;
	  	variant = cell.plainCopy = (CellStyle2) intern(variant);
	  }
	  return variant;
	}

	@Override
	public void truncate(int newSize)
	{
		// After truncating, the cached variants are dropped from every remaining style, since they
		// may point at removed entries.
		super.truncate(newSize);
		for (int i = size(); i-- > 0;)
		{
			CellStyle2 c = cells[i];
			if (c == null)
				continue;
			c.plainCopy = null;
			c.flaggedCopy = null;
		}
	}

	/** the index from which the entries may be released */
	private int releaseStart = Integer.MAX_VALUE;

	/** the plain (unshared) variant of the style; see plainVariant */
	public CellStyle2 derive(CellStyle2 style)
	{
		return plainVariant(style);
	}

	/** the variant of the style with the flag; see variantWithFlag */
	public CellStyle2 derive(CellStyle2 style, boolean flag)
	{
		return variantWithFlag(style, flag);
	}

	/** the interned style equal to the given one, after its attributes changed */
	public CellStyle2 refresh(CellStyle2 style, boolean intern)
	{
		return intern ? (CellStyle2) intern(style) : style;
	}

	/** the style at the index; an index with bit 0x8000 set gives the first style */
	public CellStyle2 resolve(int index)
	{
		return getCellMasked(index);
	}

	/** grows the list to the size; new entries are empty */
	public void ensureSize(int size)
	{
		while (size() < size)
			super.add(null);
	}

	/** marks the entries from the index on as releasable */
	public void markFrom(int index)
	{
		releaseStart = index;
	}

	/** whether entries past the index are marked releasable */
	public boolean hasFrom(int index)
	{
		return releaseStart <= index && size() > index;
	}

	/** drops the entries from the index on; cells keep the style objects they hold */
	public void releaseFrom(int index)
	{
		if (size() > index)
			truncate(index);
		releaseStart = Integer.MAX_VALUE;
	}

	/**
	 * Forgets the cached variants of every style and what the last fill pass cached in it (the
	 * style a fill made from it and the visited mark), before a new pass.
	 */
	public void flush()
	{
		for (int i = size(); i-- > 0;)
		{
			CellStyle2 c = cells[i];
			if (c != null)
			{
				c.plainCopy = null;
				c.flaggedCopy = null;
				c.release();
			}
		}
	}
}
