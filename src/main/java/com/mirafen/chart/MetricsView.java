package com.mirafen.chart;

/**
 * Read and write access to the 3-D view settings of a chart (rotation, elevation, distance,
 * height and depth scale, and whether the axes are locked at right angles), as handed out by
 * CellMetrics.createAccessor.
 */
public interface MetricsView
{
    void setScaleY(int scale);

    int getScaleY();

    void setScaleX(int scale);

    int getScaleX();

    void setPadding(int padding);

    int getPadding();

    void setLocked(boolean locked);

    boolean isUnlocked();

    void setHeight(int height);

    int getHeight();

    void setWidth(int width);

    int getWidth();
}
