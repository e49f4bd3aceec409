package com.mirafen.chart;

import com.mirafen.collation.Cell;

/**
 * The data of the series of a chart as its model gives it: for each series whether it is used,
 * how many points it has, and the cell that holds its name.
 */
public class Sections
{
    private final Config config;

    public Sections(Config config)
    {
        this.config = config;
    }

    private SheetModel model()
    {
        return config.getModel();
    }

    public boolean isActive(int series)
    {
        SheetModel m = model();
        return m != null && series >= 0 && series < m.getSeriesCount() && m.isUsed(series);
    }

    public int getCount(int series)
    {
        SheetModel m = model();
        return m != null && series >= 0 && series < m.getSeriesCount() ? m.getPointCount(series) : 0;
    }

    /** The name of the series as a cell, empty when it has none. */
    public Cell getCell(int series)
    {
        SheetModel m = model();
        String name = m != null && series >= 0 && series < m.getSeriesCount() ? m.getSeriesName(series) : null;
        return name == null ? new Cell() : new Cell(name);
    }
}
