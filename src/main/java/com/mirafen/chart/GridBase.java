package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Extent;
import com.mirafen.textlayout.SizeProvider;

/**
 * Base of the elements of a chart view (the view itself, titles, data labels): a rectangle in
 * the view's coordinates, the view it belongs to, and the steps of measuring, painting and
 * hit testing. Painting with an edit state hit-tests at the state's point instead of drawing.
 */
public abstract class GridBase extends ClipRect
{
    /** The view this element belongs to; null for the view itself. */
    public GridView grid;
    /** The size the element measured for its content. */
    public Extent extent = new Extent();
    /** The width of the frame drawn around the element, outside its rectangle. */
    public int border = 1;
    private int labelSize = 10;
    private int measureDepth;
    private boolean hidden;

    protected GridBase(GridView grid)
    {
        this.grid = grid;
    }

    /** Whether there is anything to draw. */
    public boolean hasContent()
    {
        return true;
    }

    /** The model element whose format the element shows. */
    protected LayoutModel getLayoutModel()
    {
        return null;
    }

    /** The frame format of the element. */
    protected Bounds2 getBounds()
    {
        return getLayoutModel();
    }

    protected Bounds2 getBaseBounds()
    {
        return getBounds();
    }

    protected CellStyle getCellStyle()
    {
        return null;
    }

    protected StyleSource getStyleSource()
    {
        CellStyle style = getCellStyle();
        return style != null ? style.getStyleSource() : null;
    }

    /** Where a drag of the element is recorded. */
    protected PageSetup getPanTarget()
    {
        LayoutModel model = getLayoutModel();
        return model != null ? model.getMargins() : null;
    }

    /** The font size the element's text is drawn at, in points. */
    public int getLabelSize()
    {
        return labelSize;
    }

    public void setLabelSize(int size)
    {
        labelSize = size;
    }

    /**
     * Lets the element take part in the painting of a provider (registers its listeners).
     */
    void registerWith(SizeProvider provider)
    {
    }

    void installPainter(SizeProvider provider)
    {
    }

    public void attach(com.mirafen.textlayout.RenderTarget target)
    {
    }

    void beginMeasure(SizeProvider provider)
    {
        measureDepth++;
    }

    void endMeasure(SizeProvider provider)
    {
        if (measureDepth > 0)
            measureDepth--;
    }

    /**
     * Measures the element: its size becomes the size its content needs.
     */
    void measure(SizeProvider provider)
    {
        beginMeasure(provider);
        try
        {
            onMeasure(provider, extent);
            width = extent.width;
            height = extent.height;
        }
        finally
        {
            endMeasure(provider);
        }
    }

    /**
     * Computes the size the content needs: the text of the element's model with a small margin,
     * or the current size when the element has no text.
     */
    void onMeasure(SizeProvider provider, Extent size)
    {
        String text = getText();
        if (provider != null && text != null && text.length() > 0)
        {
            size.width = provider.stringWidth(text) + 4;
            size.height = provider.getFontHeight() + 4;
        }
        else
        {
            size.width = width;
            size.height = height;
        }
    }

    /** The text the element shows: its model's, none for elements without a model. */
    String getText()
    {
        LayoutModel model = getLayoutModel();
        return model != null ? model.getText() : null;
    }

    /**
     * Whether the content is larger than the room the element has.
     */
    public boolean overflows(SizeProvider provider)
    {
        return false;
    }

    void beginPaint(SizeProvider provider, GridView view)
    {
        provider.save();
        installPainter(provider);
    }

    void endPaint(SizeProvider provider, GridView view)
    {
        provider.restore();
    }

    /**
     * Paints the element, or with an edit state hit-tests it.
     */
    public void paint(SizeProvider provider, CellEditState editState)
    {
        if (!hasContent())
            return;
        if (editState != null)
            processEditState(editState);
        else if (provider != null)
            onDraw(provider);
    }

    /**
     * Takes part in a hit test or a selection change: an element under the state's point
     * becomes the result.
     */
    void processEditState(CellEditState editState)
    {
        if (contains(editState.x, editState.y))
            applyEdit(editState);
    }

    /** Makes this element the target of the edit state. */
    void applyEdit(CellEditState editState)
    {
        editState.setTarget(this);
    }

    /** Draws the content clipped to the element. */
    public void onDraw(SizeProvider provider)
    {
        draw(provider, width, height, extent, false, true);
    }

    /** Draws the whole content, even where it overflows the element. */
    public void onDrawFull(SizeProvider provider)
    {
        draw(provider, width, height, extent, false, false);
    }

    /**
     * Draws the frame of the element (fill and border) in a box of the given size, and clips
     * the content to it when clip is set.
     */
    void draw(SizeProvider provider, int boxWidth, int boxHeight, Extent content, boolean selected, boolean clip)
    {
        Bounds2 frame = getBounds();
        int w = Math.min(width, boxWidth);
        int h = Math.min(height, boxHeight);
        if (frame != null && w > 0 && h > 0)
        {
            RowFormat area = frame.getRowFormat();
            if (area.isVisible() && !area.isAuto())
            {
                provider.setPaint(area.resolve(0));
                provider.fillRect(left, top, w, h);
            }
            ColumnFormat line = frame.getColumnFormat();
            if (line.isVisible() && !line.isAuto())
            {
                provider.setPen(line.getColor(), Math.max(1, line.getWidth()), line.getStyle());
                provider.drawRect(left, top, w, h);
            }
        }
        String text = getText();
        if (text != null && text.length() > 0)
            provider.drawString(text, left + (w - provider.stringWidth(text)) / 2,
                top + (h - provider.getFontHeight()) / 2 + provider.getAscent());
        if (clip)
            provider.clip(this);
    }

    /** The element was dragged: the drag is recorded in its pan target. */
    public void onPan(PageSetup drag)
    {
    }

    public void onPanEnd(PageSetup drag)
    {
        PageSetup target = getPanTarget();
        if (target != null && !drag.isCancelled())
            target.setOffset(drag.getDelta().x, drag.getDelta().y);
    }

    /** Whether the element is shown. */
    public boolean isVisible()
    {
        return !hidden && hasContent();
    }

    public void show()
    {
        hidden = false;
    }

    public void hide()
    {
        hidden = true;
    }

    /** The area painting the element covers, its frame included, in out. */
    public ClipRect getDirtyRegion(ClipRect out)
    {
        out.set(this);
        out.inflate(border, border);
        return out;
    }
}
