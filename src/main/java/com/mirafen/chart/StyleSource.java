package com.mirafen.chart;

/**
 * Where the style of the chart area comes from: the chart document and the text element whose
 * font it draws with.
 */
public class StyleSource
{
    private final Config config;

    public StyleSource(Config config)
    {
        this.config = config;
    }

    public Config getConfig()
    {
        return config;
    }
}
