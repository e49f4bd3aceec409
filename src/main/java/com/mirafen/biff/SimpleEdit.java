package com.mirafen.biff;

/**
 * Undoable edit with the default action codes and a listener from the recalc engine.
 *
 * @see UndoableEdit
 */
public class SimpleEdit extends UndoableEdit {

    public SimpleEdit(Grid sheet, String label) {
        super(sheet, label);
        // Notifications go to the recalc engine's listener during the swap.
        this.listener = this.store.getRecalcEngine().createListener(this.store);
    }

    public SimpleEdit(Workbook store) {
        super(store);
        this.listener = this.store.getRecalcEngine().createListener(this.store);
    }

    @Override
    protected short getActionCode(boolean restoring) {
        // Same codes as the base class.
        return (short) (restoring ? 16385 : -32767);
    }
}
