package com.mirafen.chart;

/**
 * Told by a chart document when it changed: its data, its layout, its size or its scroll
 * position; refresh follows the notices to bring the handler up to date.
 */
public interface ChangeHandler
{
    void onChange(ChartInputEvent event);

    void onCleared(ChartInputEvent event);

    void onDirty(ChartInputEvent event);

    void onLayout(ChartInputEvent event);

    void onRefresh(ChartInputEvent event);

    void onResize(ChartInputEvent event);

    void onScroll(ChartInputEvent event);

    void onSizeChanged(ChartInputEvent event);

    void refresh();
}
