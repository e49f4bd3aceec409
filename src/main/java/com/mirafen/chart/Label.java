package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * The feedback of a chart part dragged with the mouse: where the drag started and where the
 * mouse is now. drag moves the feedback, commit applies the move to the part.
 */
public abstract class Label
{
    protected final Frame frame;
    public int startX;
    public int startY;
    public int currentX;
    public int currentY;

    protected Label(Frame frame)
    {
        this.frame = frame;
    }

    public Frame getFrame()
    {
        return frame;
    }

    /** Starts a drag at the point. */
    public void begin(int x, int y)
    {
        startX = currentX = x;
        startY = currentY = y;
    }

    /** Moves the feedback by the distance and paints the area it covered and covers. */
    public void drag(int dx, int dy)
    {
        ClipRect before = new ClipRect();
        before.set(getClip());
        currentX += dx;
        currentY += dy;
        translate(dx, dy);
        before.union(getClip());
        frame.repaint(before);
    }

    /** The area the feedback covers. */
    protected abstract ClipRect getClip();

    protected abstract void translate(int dx, int dy);

    /** Applies the drag to the part. */
    public abstract void commit();

    /** Whether the feedback is somewhere else than the part. */
    public abstract boolean hasMoved();

    /** Paints the feedback: the outline of the area it covers. */
    public void paint(SizeProvider provider)
    {
        ClipRect clip = getClip();
        provider.drawRect(clip.left, clip.top, clip.width, clip.height);
    }
}
