/*
 * Edit tool for merged cell regions. Both enabling and applying check whether the current cell
 * lies in a merged region of the viewed grid, and the label is taken from that grid.
 */
package com.mirafen.biff.region;

import com.mirafen.biff.CellSelectTool;
import com.mirafen.biff.EditHost;
import com.mirafen.biff.Grid;

public class MergeAction extends CellSelectTool
{
    public MergeAction(EditHost viewer)
    {
        super(viewer, (short)12, false);
    }

    @Override
    public boolean isUndoable()
    {
        return true;
    }

    @Override
    public boolean isEnabled()
    {
        boolean flag = super.isEnabled();
        if(getState() != 3 && !isEditing() && !isPending() && !((Grid)getView()).getProtection().isProtected())
        {
            Grid sheetview = (Grid)getView();
            if(sheetview.isMergedAt(getRow(), getColumn()))
            {
                // Enabling has a side effect: the merged region under the cursor becomes the
                // grid's selection.
                sheetview.selectMergedRegion();
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public boolean apply()
    {
        Grid sheetview = (Grid)getView();
        boolean flag = super.apply();
        flag = flag && sheetview.isMergedAt(getRow(), getColumn());
        // Set after the base apply, so the id is 12 again whatever that call returned.
        setToolId((short)12);
        return flag;
    }

    @Override
    public String getLabel()
    {
        return ((Grid)getView()).getMergedRegionLabel();
    }
}
