package com.mirafen.chart;

import com.mirafen.biff.Sheet2;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * The view of the chart of a chart bean: it lays the chart out in the size of the bean, paints
 * it with the bean's graphics, keeps the selection made with the mouse, and paints the bean
 * again when the chart document changes.
 */
public class ChartBeanView extends EventSource implements ChangeHandler
{
    private final ChartBeanHost chart;
    private final GridView view;
    private final CellEditState editState = new CellEditState(null);

    public ChartBeanView(ChartBeanHost chart)
    {
        this.chart = chart;
        view = new GridView(chart.getDocument(), this);
    }

    public ChartBeanHost getChart()
    {
        return chart;
    }

    /** Makes the selection shown in the bean current. */
    public void refreshSelection()
    {
        editState.refresh(false);
        repaintAll();
    }

    /** The chart is laid out again when next painted. */
    public void invalidate()
    {
        view.invalidateAll();
    }

    /** Paints the chart in a box of the given size. */
    public void paint(SizeProvider provider, int width, int height)
    {
        if (view.left != 0 || view.top != 0 || view.width != width || view.height != height)
        {
            view.setBounds(0, 0, width, height);
            view.invalidateAll();
        }
        view.paint(provider);
        editState.paint(provider);
    }

    // ---------------------------------------------------------------- EventSource

    public CellEditState getViewState()
    {
        return editState;
    }

    public java.util.Locale getLocale()
    {
        return java.util.Locale.getDefault();
    }

    /** The chart of a bean lies on no sheet. */
    public Sheet2 getSheet()
    {
        return null;
    }

    /** The bean paints with the graphics it is given; there are none outside a paint. */
    public SizeProvider obtainGraphics()
    {
        return null;
    }

    public void releaseGraphics(SizeProvider graphics)
    {
    }

    public void invalidateOverlay()
    {
        repaintAll();
    }

    public void post(int event)
    {
        repaintAll();
    }

    public void repaintAll()
    {
        chart.refresh();
    }

    public void repaint(ClipRect area)
    {
        repaintAll();
    }

    // ---------------------------------------------------------------- ChangeHandler

    public void onChange(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onCleared(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onDirty(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onLayout(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onRefresh(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onResize(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onScroll(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void onSizeChanged(ChartInputEvent event)
    {
        view.handleEvent(event);
    }

    public void refresh()
    {
        repaintAll();
    }
}
