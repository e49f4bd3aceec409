package com.mirafen.chart;

/**
 * Kept by a chart while its host is active: marks the chart's layout as needed again when the
 * host changes, until disposed.
 */
public class LayoutHandle implements ChangeHandler
{
    private Config config;

    public LayoutHandle(Config config)
    {
        this.config = config;
        config.addChangeHandler(this);
    }

    public void dispose()
    {
        if (config != null)
        {
            config.removeChangeHandler(this);
            config = null;
        }
    }

    public void onChange(ChartInputEvent event)
    {
    }

    public void onCleared(ChartInputEvent event)
    {
    }

    public void onDirty(ChartInputEvent event)
    {
    }

    /** A layout change of the chart makes its data be read again. */
    public void onLayout(ChartInputEvent event)
    {
        if (config != null)
            config.layoutChanged = true;
    }

    public void onRefresh(ChartInputEvent event)
    {
    }

    public void onResize(ChartInputEvent event)
    {
        onLayout(event);
    }

    public void onScroll(ChartInputEvent event)
    {
    }

    public void onSizeChanged(ChartInputEvent event)
    {
        onLayout(event);
    }

    public void refresh()
    {
    }
}
