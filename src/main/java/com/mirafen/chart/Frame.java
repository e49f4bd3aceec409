package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * The frame of an interactive edit of a chart view: the view the dragged parts belong to and
 * the graphics they are measured with while the mouse moves.
 */
public class Frame
{
    private final GridView view;
    private SizeProvider graphics;

    public Frame(GridView view, SizeProvider graphics)
    {
        this.view = view;
        this.graphics = graphics;
    }

    public GridView getView()
    {
        return view;
    }

    public SizeProvider getGraphics()
    {
        return graphics;
    }

    /** Paints the area of the view again. */
    public void repaint(ClipRect area)
    {
        EventSource source = view.getEventSource();
        if (source != null)
        {
            if (area != null)
                source.repaint(area);
            else
                source.repaintAll();
        }
    }
}
