package com.mirafen.chart;

/**
 * The parts of a chart view a notice of the chart document touches, as bits of the notice's
 * mask: rows 0x1, columns 0x2, grid 0x4, headers 0x8, text 0x10, edit 0x20, selection 0x40,
 * scroll 0x80, a full repaint 0x100, layout 0x200, size 0x400 and structure 0x800 (the parts are
 * built again).
 */
public class ChangeSet
{
    public static final int ROWS = 0x1;
    public static final int COLUMNS = 0x2;
    public static final int GRID = 0x4;
    public static final int HEADERS = 0x8;
    public static final int TEXT = 0x10;
    public static final int EDIT = 0x20;
    public static final int SELECTION = 0x40;
    public static final int SCROLL = 0x80;
    public static final int REPAINT = 0x100;
    public static final int LAYOUT = 0x200;
    public static final int SIZE = 0x400;
    public static final int STRUCTURE = 0x800;

    private int mask;

    public ChangeSet()
    {
    }

    public ChangeSet(int mask)
    {
        this.mask = mask;
    }

    public void set(int mask)
    {
        this.mask = mask;
    }

    public void add(int bits)
    {
        mask |= bits;
    }

    public int getMask()
    {
        return mask;
    }

    public boolean isEmpty()
    {
        return mask == 0;
    }

    private boolean has(int bit)
    {
        return (mask & bit) != 0;
    }

    public boolean isRowChanged()
    {
        return has(ROWS);
    }

    public boolean isColumnChanged()
    {
        return has(COLUMNS);
    }

    public boolean isGridChanged()
    {
        return has(GRID);
    }

    public boolean isHeaderChanged()
    {
        return has(HEADERS);
    }

    public boolean isTextChanged()
    {
        return has(TEXT);
    }

    public boolean isEditChanged()
    {
        return has(EDIT);
    }

    public boolean isSelectionChanged()
    {
        return has(SELECTION);
    }

    public boolean isScrollChanged()
    {
        return has(SCROLL);
    }

    public boolean isFullRepaint()
    {
        return has(REPAINT);
    }

    public boolean isLayoutChanged()
    {
        return has(LAYOUT);
    }

    public boolean isSizeChanged()
    {
        return has(SIZE);
    }

    public boolean isStructureChanged()
    {
        return has(STRUCTURE);
    }
}
