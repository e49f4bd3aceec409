package com.mirafen.biff;

class TextCellList extends com.mirafen.collation.NestedArray
{
  /**
   * One string per entry. copy shares the source string object.
   */
  static class Entry extends com.mirafen.collation.AbstractArray
  {
    String text;

    @Override
    public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo u)
    {
    	return new Entry();
    }

    @Override
    public void copy(com.mirafen.collation.CopyableValue s1, com.mirafen.collation.CopyInfo u)
    {
    	Entry i = (Entry) s1;
    	setText(i.text);
    }

    void setText(String string)
    {
      text = string;
    }
  }

	TextCellList()
	{
		super(Entry.class);
	}
	
  @Override
  public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo u)
  {
  	return new TextCellList();
  }

  /**
   * A null text empties the entry without moving the entries after it. If memory runs out, the
   * list is shrunk and the text is dropped.
   */
  void setText(int index, String text)
  {
    try
    {
      if (text != null)
      {
        ensureCapacity(index + 1);
        Entry c = (Entry) get(index);
        if (c == null)
        {
          c = new Entry();
          put(index, c);
        }
        c.setText(text);
      }
      else
      {
        clearText(index);
        shrink();
      }
    }
    catch(OutOfMemoryError ex)
    {
      shrink();
    }
  }

  String getText(int index)
  {
    // an index past the stored entries has no custom text
    Entry c = (Entry) getOrNull(index);
    return (c == null) ? null : c.text;
  }

  /**
   * Fills rows srcL1 to srcR1 by repeating evalR2 entries that start at evalL2 in srcData. A start
   * position past the end of srcData clears the span.
   */
  void copyRange(int srcL1, int srcR1, TextCellList srcData, int evalL2,
  	int evalR2)
  {
  	int rSpan = srcR1 - srcL1 + 1;
  	
  	int rEvalCnt2 = srcData.size();
  	if (evalL2 >= rEvalCnt2)
  	{
  		for (int i = srcL1; i <= srcR1; i++)
  			clearText(i);
  	}
  	else
  	{
  		if (rSpan == evalR2)
  		{
  			// The span is cut so reads do not run past the end of srcData.
  			int over = (evalL2 + evalR2 -1) - rEvalCnt2;
  			if (over > 0)
  			{
  				for (int i = srcR1 - over + 1; i <= srcR1; i++)
  					clearText(i);
  				srcR1 -= over;
  				evalR2 -= over;
  			}
  		}
			  			
  		// The loop direction matters only when both lists are the same object and the ranges
  		// overlap.
  		if  (this == srcData && srcL1 < evalL2 && srcR1 >= evalL2)
  		{
  			//source starts inside the target range: copy forwards
	  		for (int i = srcL1; i <= srcR1; i++)
	  		{
	  			setText(i, srcData.getText(evalL2 + ((i - srcL1) % evalR2)));
	  		}
  		}
  		else
  		{
  			//otherwise copy backwards
	  		for (int i = srcR1; i >= srcL1; i--)
	  		{
	  			setText(i, srcData.getText(evalL2 + ((i - srcL1) % evalR2)));
	  		}
  		}
		}
  }

  /**
   * Moves the count entries from index from to index to; the entries the move leaves behind are
   * cleared. Entries between are overwritten.
   */
  void moveRange(int from, int to, int count)
  {
    if (count <= 0 || from == to)
      return;
    String[] texts = new String[count];
    for (int i = 0; i < count; i++)
    {
      texts[i] = from + i < size() ? getText(from + i) : null;
    }
    for (int i = 0; i < count; i++)
    {
      int index = from + i;
      if (index < to || index >= to + count)
      {
        clearText(index);
      }
    }
    for (int i = 0; i < count; i++)
    {
      if (texts[i] != null)
      {
        setText(to + i, texts[i]);
      }
      else
      {
        clearText(to + i);
      }
    }
  }

  /** Empties the entry at index without moving the entries after it. */
  private void clearText(int index)
  {
    if (index < size())
    {
      Entry c = (Entry) get(index);
      if (c != null)
      {
        c.setText(null);
      }
    }
  }
}
