package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * The window a chart view lives in: it hands the view graphics to measure with outside a paint,
 * the state of the edit the user makes in it, the locale its texts are read in and the sheet it
 * shows the chart on, and it paints again what the view reports changed.
 */
public abstract class EventSource extends AbstractArray
{
    /** Graphics obtained by hasGraphics for laying out outside a paint; null when none are held. */
    public SizeProvider graphics;

    /** The edit the user makes in the window: selection, hit tests, drags. */
    public abstract CellEditState getViewState();

    public abstract java.util.Locale getLocale();

    /** The sheet the window shows the chart on, null when the chart is not on a sheet. */
    public abstract com.mirafen.biff.Sheet2 getSheet();

    /** Graphics of the window to measure with; null when the window has none (not shown). */
    public abstract SizeProvider obtainGraphics();

    public abstract void releaseGraphics(SizeProvider graphics);

    /** Obtains graphics into the graphics field when none are held; false when there are none. */
    public boolean hasGraphics()
    {
        if (graphics == null)
            graphics = obtainGraphics();
        return graphics != null;
    }

    /** Gives back the graphics hasGraphics obtained. */
    public void releaseGraphics()
    {
        if (graphics != null)
        {
            SizeProvider g = graphics;
            graphics = null;
            releaseGraphics(g);
        }
    }

    /** What is drawn over the chart (the overlay of a chart sheet) is built again. */
    public abstract void invalidateOverlay();

    /** Tells the listeners of the window of an event (4: the view changed). */
    public abstract void post(int event);

    public abstract void repaintAll();

    public abstract void repaint(ClipRect area);
}
