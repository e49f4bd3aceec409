package com.mirafen.chart;

import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextStyle;

public class CellPainter {

    private TextStyle cellStyle;

    private long clipFlags;

    private boolean clipped;

    /**
     * Null or empty text paints nothing and sets the rect to zero size, so callers see an empty
     * area.
     */
    void paintContent(SizeProvider paint2d, ClipRect renderRt, StringSink text) {
        if ((text == null) || (text.length() <= 0)) {
            // no text: reset the size of the renderRt.
            renderRt.width = renderRt.height = 0;
            return;
        }

        // save the original height and width before expansion.
        int x1 = renderRt.height, ext = renderRt.width;

        // this method may expand the rect
        paint2d.drawText(text, renderRt, cellStyle, clipFlags);

        // if we clipped and the text has expanded in size, shrink the rect
        // back to its original size.
        if (clipped && ((renderRt.height > x1) || (renderRt.width > ext))) {
            renderRt.height = Math.min(renderRt.height, x1);
            renderRt.width = Math.min(renderRt.width, ext);

            // if the text is right aligned, draw it again clipped from the right.
            if (cellStyle.isRightAligned())
                paint2d.drawText(text, renderRt, cellStyle, 67108864L);
        }
    }

    void setStyle(TextStyle style) {
        this.cellStyle = style;
    }

    /**
     * Reuses the existing style object, creating it only on the first call, so callers holding the
     * returned style see later copies.
     */
    TextStyle copyStyle(TextStyle style) {
        if (cellStyle == null)
            cellStyle = new TextStyle();
        cellStyle.copy(style, null);
        return cellStyle;
    }

    void setFlags(long clipFlags, boolean setClipped) {
        this.clipFlags = clipFlags;
        this.clipped = setClipped;
    }

    TextStyle getStyle() {
        return this.cellStyle;
    }

}
