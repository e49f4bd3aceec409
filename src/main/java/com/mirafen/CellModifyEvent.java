package com.mirafen;

import java.util.EventObject;

/**
 * Tells a listener that cells are about to change or have changed, by which user action, on
 * which sheet and range, and for moves and pastes from which source sheet and range (-1 where
 * there is none).
 */
public class CellModifyEvent extends EventObject
{
    /**
     * The action that modifies the cells.
     */
    public enum ModifyAction
    {
        KEYEVENT_DELETE,
        CTRL_V,
        CTRL_X_CTRL_V,
        DRAG_AND_DROP,
        CTRL_DRAG_AND_DROP,
        FILL_HANDLE,
        UNDO,
        REDO,
        RECALC
    }

    private final ModifyAction action;
    private final int sheet;
    private final int row1;
    private final int col1;
    private final int row2;
    private final int col2;
    private final int sourceSheet;
    private final int sourceRow1;
    private final int sourceCol1;
    private final int sourceRow2;
    private final int sourceCol2;

    public CellModifyEvent(Object source, ModifyAction action, int sheet, int row1, int col1, int row2, int col2,
            int sourceSheet, int sourceRow1, int sourceCol1, int sourceRow2, int sourceCol2)
    {
        super(source);
        this.action = action;
        this.sheet = sheet;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = row2;
        this.col2 = col2;
        this.sourceSheet = sourceSheet;
        this.sourceRow1 = sourceRow1;
        this.sourceCol1 = sourceCol1;
        this.sourceRow2 = sourceRow2;
        this.sourceCol2 = sourceCol2;
    }

    public ModifyAction getAction()
    {
        return action;
    }

    public int getSheet()
    {
        return sheet;
    }

    public int getRow1()
    {
        return row1;
    }

    public int getCol1()
    {
        return col1;
    }

    public int getRow2()
    {
        return row2;
    }

    public int getCol2()
    {
        return col2;
    }

    public int getSourceSheet()
    {
        return sourceSheet;
    }

    public int getSourceRow1()
    {
        return sourceRow1;
    }

    public int getSourceCol1()
    {
        return sourceCol1;
    }

    public int getSourceRow2()
    {
        return sourceRow2;
    }

    public int getSourceCol2()
    {
        return sourceCol2;
    }

    @Override
    public String toString()
    {
        return "CellModifyEvent(" + action + ", sheet " + sheet + ", " + row1 + "," + col1 + ":" + row2 + "," + col2 + ")";
    }
}
