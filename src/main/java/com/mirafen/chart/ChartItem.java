package com.mirafen.chart;

import com.mirafen.textlayout.PointList;
import com.mirafen.graphics.Rect;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Vector3;

/**
 * The data label of one point: its text and box in the view, the point it is attached to, a
 * leader line back to the point, and its place in the ring of labels that a pie arranges around
 * its plot (prev and next, pos and size along the side it sits on). SliceItem (pie labels) and
 * the labels of the 3-D groups (BarPoint) extend it.
 */
public class ChartItem extends GridBase
{
    /**
     * Height and baseline of the label text, measured with the label font.
     */
    public static class TextSize
    {
        private static final java.awt.image.BufferedImage SCRATCH =
            new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_RGB);

        public int ascent;
        public int descent;
        public int lineHeight;
        public int width;

        /**
         * Measures text with the default label font.
         */
        public void measure(SizeProvider provider, String text)
        {
            java.awt.Graphics g = SCRATCH.getGraphics();
            try
            {
                java.awt.FontMetrics fm = g.getFontMetrics(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10));
                ascent = fm.getAscent();
                descent = fm.getDescent();
                lineHeight = fm.getHeight();
                width = text == null ? 0 : fm.stringWidth(text);
            }
            finally
            {
                g.dispose();
            }
        }
    }

    /** Position codes of a label: 2 inside end, 3 inside base, 9 best fit (pies), 11 none. */
    public static final short POSITION_NONE = 11;
    public static final short POSITION_BEST_FIT = 9;

    public GridView sheet;
    public ChartContext context;
    /** The context of the point, for the label ring: its series value. */
    public ChartContext entry;
    public ItemHandle handle;
    public Object placement;
    public com.mirafen.chart.plot.geometry.Drawable painter;

    public int anchorX;
    public int anchorY;
    public int boxWidth;
    public int centerX;
    public int centerY;
    /** Position along the side the label sits on, its size across and along it. */
    public int pos;
    public int size;
    public int thickness;
    public int offset;
    public com.mirafen.textlayout.Point2 anchor;
    public ChartItem next;
    public ChartItem prev;
    public PointList leaderLine;
    public TextSize metrics = new TextSize();
    public boolean visible = true;

    private boolean enabled = true;
    private boolean flipped;
    private boolean dirty = true;
    private boolean autoPlaced = true;
    private double angle;
    private int gap;
    private int style;
    private int endX;
    private int endY;
    private String text;

    public ChartItem(GridView sheet, ChartContext context)
    {
        super(sheet);
        this.sheet = sheet;
        this.context = entry = context;
        handle = new ItemHandle(sheet);
        leaderLine = new PointList();
    }

    /** The chart group view of the point. */
    public ChartGroup getGroup()
    {
        return context != null ? context.group : null;
    }

    /** The point the label belongs to. */
    public ChartSeries getPoint()
    {
        return context != null ? context.series : null;
    }

    public Object getView()
    {
        return getGroup();
    }

    // ---------------------------------------------------------------- text

    public String getText()
    {
        if (text == null)
        {
            ChartSeries point = getPoint();
            text = point != null ? point.getLabel() : "";
        }
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        dirty = true;
    }

    public boolean hasLabelText()
    {
        return getText().length() > 0;
    }

    /** The format of the label text. */
    public LayoutModel getTextFormat()
    {
        ChartSeries point = getPoint();
        return point != null ? point.getSeries().getLabelFormat() : null;
    }

    public short getPositionCode()
    {
        ChartSeries point = getPoint();
        return point != null ? point.getSeries().getLabelPosition() : POSITION_BEST_FIT;
    }

    public short getLabelPlacement()
    {
        return getPositionCode();
    }

    /** Label kind: 9 for the labels of a pie that take part in the ring. */
    public short kind()
    {
        return isPieLabel() ? (short) 9 : (short) 0;
    }

    public boolean isPieLabel()
    {
        return false;
    }

    public boolean isRadial()
    {
        return false;
    }

    // ---------------------------------------------------------------- state

    public boolean isVisible()
    {
        return visible && enabled && getPositionCode() != POSITION_NONE;
    }

    public boolean isShown()
    {
        return visible && getPositionCode() != POSITION_NONE;
    }

    public boolean isEnabled()
    {
        return enabled && isShown();
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setFlipped(boolean flipped)
    {
        this.flipped = flipped;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    /** Not moved by the user. */
    public boolean isAutoPlaced()
    {
        return autoPlaced;
    }

    public boolean hasLeaderLine()
    {
        return leaderLine != null && isPieLabel() && !isAutoPlaced();
    }

    // ---------------------------------------------------------------- geometry

    public int centerX()
    {
        return left + width / 2;
    }

    public int centerY()
    {
        return top + height / 2;
    }

    public int halfWidth()
    {
        return width / 2;
    }

    public int halfHeight()
    {
        return height / 2;
    }

    /** The right edge of the label box. */
    /** The end of the label along the side it sits on. */
    public int end()
    {
        return pos + thickness;
    }

    public double angle()
    {
        return angle;
    }

    public double getAngle()
    {
        return angle;
    }

    public int getEdgeX()
    {
        return endX;
    }

    public int getEdgeY()
    {
        return endY;
    }

    public int getEndX()
    {
        return endX;
    }

    public int getEndY()
    {
        return endY;
    }

    public void setEnd(int x, int y)
    {
        endX = x;
        endY = y;
    }

    /** Depth used to sort drawables; labels sort in front. */
    public float getMinimum()
    {
        return Float.POSITIVE_INFINITY;
    }

    public int getVerticalOffset()
    {
        return halfHeight();
    }

    /** The gap between the label and the plot, in pixels. */
    public int getGap()
    {
        return gap;
    }

    /** The alignment class of the label in its run (0 aligned with the neighbours). */
    public int getStyle()
    {
        return style;
    }

    public boolean isAdjacent(ChartItem other)
    {
        return other != null && other != this && other.pos <= end() + 1 && pos <= other.end() + 1;
    }

    /** Places the label box at its side of the clip rectangle, moving along it from the top. */
    public void setBounds(ClipRect clip)
    {
        setBounds(clip, flipped);
    }

    public void setBounds(ClipRect clip, boolean right)
    {
        top = pos;
        left = right ? clip.getRight() - width : clip.left;
    }

    /**
     * Places the label along a run: forward runs go down, backward runs up, between min and max;
     * an anchor given makes the label line up with the one before it.
     */
    public void place(boolean forward, int min, int max, com.mirafen.textlayout.Point2 runAnchor)
    {
        if (runAnchor != null)
            pos = forward ? runAnchor.y + 1 : runAnchor.y - thickness - 1;
        pos = Math.max(min, Math.min(pos, max - thickness));
        if (anchor == null)
            anchor = new com.mirafen.textlayout.Point2();
        anchor.set(left, forward ? end() : pos);
        top = pos;
    }

    /**
     * Turns the label's angle into its place on the ring: pos along the side, thickness its
     * height and size its width.
     */
    public void updateAngle(SizeProvider provider, boolean includeHighlighted)
    {
        measure(provider);
        angle = getAngle();
        thickness = height;
        size = width;
        pos = centerY() - height / 2;
    }

    public void resetPosition()
    {
        autoPlaced = false;
    }

    public void updatePosition(boolean moved)
    {
        if (moved)
            autoPlaced = false;
        centerX = centerX();
        centerY = centerY();
        pos = top;
    }

    public int getCenterX()
    {
        return left + boxWidth / 2;
    }

    public int getCenterY()
    {
        return top + height / 2;
    }

    /** Moves the label so that its centre is at the anchor point x, y. */
    public void alignTo(int x, int y)
    {
        if (isAutoPlaced())
        {
            anchorX = x;
            anchorY = y;
        }
    }

    @Override
    void onMeasure(SizeProvider provider, com.mirafen.textlayout.Extent size)
    {
        metrics.measure(provider, getText());
        size.width = metrics.width + 4;
        size.height = metrics.lineHeight + 2;
        boxWidth = size.width;
    }

    // ---------------------------------------------------------------- layout hooks of subclasses

    public void layoutIn(Rect rect)
    {
        left = rect.centerX() - halfWidth();
        top = rect.centerY() - halfHeight();
    }

    public void placeOutside(Rect rect, boolean ignorePageSetup)
    {
        left = rect.right() + 2;
        top = rect.centerY() - halfHeight();
    }

    public void layoutText(ClipRect clip, boolean forReal)
    {
        left = clip.getCenterX() - halfWidth();
        top = clip.getCenterY() - halfHeight();
    }

    public void recompute(ClipRect clip)
    {
        layoutText(clip, true);
    }

    public void updateLeaderLine(boolean alignWithinChart)
    {
        if (leaderLine != null)
            leaderLine.setLine(anchorX, anchorY, alignWithinChart ? left : right(), centerY());
    }

    public void updateLeaderLine(boolean top, int leftGap, int rightGap, PointList path)
    {
        updateLeaderLine(top);
    }

    public void updateHandles(boolean temporary)
    {
        handle.moveTo(left, top, width, height);
    }

    public void updateHandlesAt(boolean temporary, int w, int h, Vector3 origin)
    {
        handle.moveTo(left, top, w, h);
    }

    public void startMove(PageSetup drag)
    {
        drag.beginDrag(left, top);
    }

    public void endMove(PageSetup drag)
    {
        if (!drag.isCancelled())
        {
            left += drag.getDelta().x;
            top += drag.getDelta().y;
            updatePosition(true);
        }
    }

    public boolean hasShape()
    {
        return false;
    }

    public short getShapeType()
    {
        return 0;
    }

    public void clearShape()
    {
    }

    /** The drawable the 3-D groups sort this label with. */
    public com.mirafen.chart.plot.geometry.Drawable createSegment()
    {
        return null;
    }

    // ---------------------------------------------------------------- update and paint

    /** Measures the label and lays it out at its point. */
    public void update(ClipRect clip)
    {
        measure(null);
        recompute(clip);
        dirty = false;
    }

    /** Measures again after a change of the text or the font. */
    public void refresh(SizeProvider provider)
    {
        text = null;
        measure(provider);
        dirty = false;
    }

    /** Paints the label at its place. */
    public void paint(SizeProvider provider)
    {
        paintAt(provider, left, top);
    }

    /** Paints the label with its box at x, y. */
    public void paintAt(SizeProvider provider, int x, int y)
    {
        if (!isVisible() || provider == null)
            return;
        String s = getText();
        if (s.length() == 0)
            return;
        if (hasLeaderLine() && leaderLine.pointCount > 1)
        {
            provider.setPen(0, 1, 0);
            for (int i = 1; i < leaderLine.pointCount; i++)
                provider.drawLine(leaderLine.xPoints[i - 1], leaderLine.yPoints[i - 1], leaderLine.xPoints[i], leaderLine.yPoints[i], 0, 1);
        }
        provider.drawString(s, x + 2, y + metrics.ascent + 1);
    }

    /** Paints the label centred at x, y. */
    public void draw(SizeProvider provider, int x, int y)
    {
        paintAt(provider, x - halfWidth(), y - halfHeight());
    }

    public void paint(PageSetup page)
    {
    }

    public void paintOutline(PageSetup page)
    {
    }

    /** Measures the label and centres it on x, y (the point it belongs to). */
    public void place(SizeProvider provider, int x, int y)
    {
        if (provider != null)
            measure(provider);
        left = x - halfWidth();
        top = y - halfHeight();
        anchorX = x;
        anchorY = y;
        updatePosition(false);
    }
}
