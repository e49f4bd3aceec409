package com.mirafen.chart;

/**
 * The data of a chart as a range: its number of categories.
 */
public class DataRange
{
    private final Config config;

    public DataRange(Config config)
    {
        this.config = config;
    }

    public int getCount()
    {
        return config.getCategoryCount();
    }
}
