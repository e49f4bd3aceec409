package com.mirafen.chart;

/**
 * Options of a chart view: whether the selection handles and the edit overlays are shown.
 */
public class DisplayOptions
{
}
