package com.mirafen.drawing;

import com.mirafen.base.BookContext;
import com.mirafen.collation.CopyInfo;
import com.mirafen.base.DrawingElement;
import com.mirafen.graphics.TextFormat;
import com.mirafen.biff.CellRefreshListener;

public interface Drawable extends DrawingElement
{
    public BookContext getStyle();

    public TextFormat getFormat();

    public Drawable derive(Sheet sheet, CopyInfo copyInfo);

    public CellRefreshListener createView(SheetHandle handle);
}
