/*
 * Declares the operations a sheet's drawing storage must offer: changes to single cells across
 * their life, and reading or setting the bounds, span, size and origin kept behind an Anchor. Only
 * flush, applyCell and addCell declare ModelException, so no other method here can throw it as a
 * checked exception.
 */
package com.mirafen.drawing;

/**
  SheetAccess defines how the drawing cells of a sheet are accessed and updated.
*/

public interface SheetAccess extends com.mirafen.collation.ModelAccess
{
	public void flush() throws com.mirafen.collation.ModelException;
   
	public void applyCell(FormattedCell cell, short option) throws com.mirafen.collation.ModelException;
    
    public void addCell(FormattedCell cell) throws com.mirafen.collation.ModelException;
    
	public com.mirafen.biff.DrawingDocument getDocument();

        public Sheet createStyle(Workbook2 main, int nodeID, com.mirafen.collation.ReadContext shapeID);

 	public FillContainer findBlock( Workbook2 main);
	public Anchor merge( Anchor style, ShapeMarker container);

    public void setBounds(Anchor ref, com.mirafen.textlayout.Rect bounds);
    public void clipBounds(Anchor ref, com.mirafen.textlayout.Rect viewBounds);

    public ShapeMarker getFormat( Anchor ref);

    public void setSpan( Anchor ref, com.mirafen.textlayout.Span span);

    public void clipSpan( Anchor ref, com.mirafen.textlayout.Span viewBounds);

    public void removeCell( FormattedCell cell);

    public void moveCell( FormattedCell cell);

    public void updateCell( FormattedCell cell);

    public void commitCell( FormattedCell cell);

    public void discardCell( FormattedCell cell);

    public void validateCell( FormattedCell cell);

    public void lockCell( FormattedCell cell);

    public void reindex();

    public void offsetBounds( Anchor anchor, com.mirafen.textlayout.Rect bounds);

    public void setSize( Anchor anchor, long width, long height);

    public void setOrigin( Anchor anchor, long x, long y);
}
