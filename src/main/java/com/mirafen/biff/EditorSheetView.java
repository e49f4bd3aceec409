package com.mirafen.biff;

import com.mirafen.grid.GridController;
import com.mirafen.ui.PointerAction;

/**
 * Grid component for a EditHost; it owns the CellOffsetCalc built from that view.
 */
public class EditorSheetView extends PointerAction {

    protected CellOffsetCalc sheetHelper;
    protected EditHost       sheet;

    protected EditorSheetView(GridController owner, EditHost b, short flags) {
        super(owner, flags, false);
        sheet = b;
        // The helper needs sheet to be set, so this call must come after the assignment.
        initHelper();
    }

    protected void initHelper() {
        sheetHelper = new CellOffsetCalc(this, sheet);
    }

    /**
     * The model is cast to SheetView, so the view must hold one.
     */
    public Grid getSheetModel() {
        return sheet.getModel();
    }

    public Workbook getRange() {
        return getSheetModel().getWorkbook();
    }
}
