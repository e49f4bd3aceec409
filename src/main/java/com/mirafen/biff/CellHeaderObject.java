/*
 * Makes a sheet region whose copies go onto the copy's target sheet when one is given, checks
 * properties against fixed bit masks, and refuses every change removal with a ChangeException.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.ChangeException;
import com.mirafen.collation.CopyInfo;

public class CellHeaderObject extends SheetRegion {

    public CellHeaderObject(Sheet2 sheet, int row1, int col1, int row2, int col2) {
        super(sheet, row1, col1, row2, col2, DEFAULT_KIND, 60);
    }

    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        // The cast means callers must pass a CopyContext. Without a target sheet, the copy stays
        // on this object's sheet with the same corners.
        CopyContext context = (CopyContext) copyInfo;
        Sheet2 sheet = null;
        if (context.hasTargetSheet()) {
            sheet = context.getTargetSheet();
        } else {
            sheet = getSheet();
        }
        return new CellHeaderObject(sheet, getRow1(), getCol1(), getRow2(), getCol2());
    }

    @Override
    public boolean hasProperty(short property) {
        // The superclass and bit value 4 must both agree: property 6 passes the mask and property
        // 2 does not.
        return super.hasProperty(property) && ((property & 4) != 0);
    }

    @Override
    public boolean removeProperty(short property) {
        return super.removeProperty(property) && ((property & 1) != 0);
    }

    @Override
    public void removeChange(Change change) throws ChangeException {
        // changes are never allowed on this object
        throw new ChangeException(ChangeException.NOT_ALLOWED);
    }

}
