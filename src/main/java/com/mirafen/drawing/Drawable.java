package com.mirafen.drawing;

import com.mirafen.collation.CopyInfo;
import com.mirafen.base.DrawingElement;
import com.mirafen.biff.CellRefreshListener;

/**
 * The workbook a drawing layer belongs to, as the drawing layer sees it.
 */
public interface Drawable extends DrawingElement
{
    public com.mirafen.collation.CollationSource getStyle();

    public com.mirafen.textlayout.LayoutSettings getFormat();

    public Drawable derive(Sheet sheet, CopyInfo copyInfo);

    public CellRefreshListener createView(SheetHandle handle);
}
