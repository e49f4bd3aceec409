package com.mirafen.chart;

/**
 * The plot of a bar chart: the categories run up the left side and the values along the bottom.
 */
class AltGridLayout extends GridLayout
{
    AltGridLayout(GridView view)
    {
        super(view);
    }

    @Override
    boolean isSideways()
    {
        return true;
    }
}
