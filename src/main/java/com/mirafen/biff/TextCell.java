package com.mirafen.biff;

/**
 * One string per entry. copy shares the source string object.
 */
class TextCell extends com.mirafen.collation.AbstractArray
{
  String text;
  
  @Override
  public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo u)
  {
  	return new TextCell();
  }
  
  @Override
  public void copy(com.mirafen.collation.CopyableValue s1, com.mirafen.collation.CopyInfo u)
  {
  	TextCell i = (TextCell) s1;
  	setText(i.text);
  }
  
  void setText(String string)
  {
    text = string;
  }
}
