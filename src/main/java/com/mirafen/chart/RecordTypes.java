package com.mirafen.chart;

/**
 * Kinds of the records a chart view keeps of what it drew (see textlayout.Record): the record of
 * a chart group.
 */
public final class RecordTypes
{
    public static final int GROUP = 1;

    private RecordTypes()
    {
    }
}
