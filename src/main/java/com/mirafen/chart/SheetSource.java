package com.mirafen.chart;

/**
 * The chart a selection event of one of its windows comes from.
 */
public class SheetSource
{
    private final Config config;

    SheetSource(Config config)
    {
        this.config = config;
    }

    public Config getConfig()
    {
        return config;
    }
}
