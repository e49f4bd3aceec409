package com.mirafen.drawing;

import com.mirafen.textlayout.SizeProvider;

/**
 * Paints on the graphics of another provider and records whether what is filled covers the
 * cursor point, so that painting a view through it tells what lies under the mouse.
 */
public class HitTestProvider extends SizeProvider
{
    private SizeProvider target;
    private int cursorX = -1;
    private int cursorY = -1;
    private boolean hit;

    public HitTestProvider()
    {
    }

    /** Paints on the graphics of the provider from now on. */
    public void wrap(SizeProvider provider)
    {
        target = provider;
        hit = false;
        prepare(provider.getComponent(), provider.getGraphics(), provider.getSettings(), provider.isRightToLeft(),
            provider.getContext());
        setZoom(provider.getZoom());
    }

    public void setCursor(int x, int y)
    {
        cursorX = x;
        cursorY = y;
    }

    /** Whether a fill since wrap covered the cursor point. */
    public boolean isHit()
    {
        return hit;
    }

    public SizeProvider getTarget()
    {
        return target;
    }

    /** Gives the graphics back to the wrapped provider. */
    public void release()
    {
        target = null;
    }

    @Override
    public boolean isAdapter()
    {
        return true;
    }

    @Override
    public void fillRect(int x, int y, int w, int h)
    {
        if (cursorX >= x && cursorX < x + w && cursorY >= y && cursorY < y + h)
            hit = true;
        super.fillRect(x, y, w, h);
    }

    @Override
    public void fillPolygon(int[] xs, int[] ys, int count)
    {
        if (new java.awt.Polygon(xs, ys, count).contains(cursorX, cursorY))
            hit = true;
        super.fillPolygon(xs, ys, count);
    }
}
