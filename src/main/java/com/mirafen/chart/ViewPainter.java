package com.mirafen.chart;

/**
 * A painter a size provider keeps for drawing chart views: it knows the view it draws, and its
 * id names it in the provider's chain of painters.
 */
public class ViewPainter
{
    /** The id of the painter of chart views. */
    public static final int ID = 1;
    /** Paint mode of a normal view. */
    public static final int DEFAULT_MODE = 0;

    private final int mode;
    private GridView view;

    public ViewPainter(int mode)
    {
        this.mode = mode;
    }

    public int getId()
    {
        return ID;
    }

    public int getMode()
    {
        return mode;
    }

    public void setView(GridView view)
    {
        this.view = view;
    }

    public GridView getView()
    {
        return view;
    }
}
