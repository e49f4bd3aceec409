package com.mirafen.chart;

/**
 * What a view of a chart may show and do: locked charts take no edits, restricted ones show
 * their data only to the host that may read it, and texts are clipped to their boxes unless the
 * chart is printed.
 */
public class DisplayState
{
    private final Config config;
    private boolean clipText = true;

    public DisplayState(Config config)
    {
        this.config = config;
    }

    public boolean isLocked()
    {
        return config.isLocked();
    }

    public boolean isRestricted()
    {
        return config.isPrintOnly();
    }

    public boolean clipsText()
    {
        return clipText && !config.isPrintOnly();
    }
}
