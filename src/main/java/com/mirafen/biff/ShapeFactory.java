/*
 * Builds a new view for the owning grid from a fixed tool code: tool 5 gives an initialised
 * SheetContext that takes the grid's selection, and tool 20 gives a CellEditor. Both use the
 * grid's sheet as region.
 */
package com.mirafen.biff;

import com.mirafen.drawing.Bounds;
import com.mirafen.drawing.ViewBase;
import com.mirafen.collation.AbstractArray;

public class ShapeFactory extends AbstractArray {
    Grid view;
    short tool;

    ShapeFactory(Grid owner, short tool) {
        view = owner;
        this.tool = tool;
    }

    public ViewBase create(Bounds focus) {
        switch (tool) {
        case 5:
            // The focus bounds are cast to ClientAnchor, so tool 5 needs a ClientAnchor.
            SheetContext context = new SheetContext(getRegion(), (com.mirafen.drawing.ClientAnchor) focus);
            context.initialize();
            context.setSelection(view.getSelection());
            return context;
            
        case 20:
           return new CellEditor(getRegion(), focus);           
        }

        // Any tool other than 5 and 20 yields null.
        return null;
    }

    // region of the owning sheet view
    private Sheet2 getRegion() {
        return view.getSheet();
    }
}
