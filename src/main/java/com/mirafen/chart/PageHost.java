package com.mirafen.chart;

import com.mirafen.textlayout.Point2;

/**
 * What the labels of an axis of a 3-D plot are laid out for: the axis that holds them. It gives
 * the view, the axis of the model (its label format and scale), the labels and the point on the
 * screen each label belongs at.
 */
public interface PageHost
{
    GridView getView();

    /** The axis of the model. */
    ChartContext2 getAxis();

    /** The number of labels (categories, series or major steps). */
    int getLabelCount();

    String getLabelText(int i);

    /** The screen point label i belongs at; false when the axis is not laid out. */
    boolean getLabelAnchor(int i, Point2 out);

    /** The axis runs up the screen rather than across it. */
    boolean isVertical();
}
