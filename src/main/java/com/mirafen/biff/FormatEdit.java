/*
 * Undo step for format changes; besides the base backup it gets a range listener over the changed
 * ranges from the recalc engine.
 */
package com.mirafen.biff;

public class FormatEdit extends UndoableEdit {

    public FormatEdit(Grid sheet, String label) {
        super(sheet, label);
        this.listener = this.store.getRecalcEngine().createRangeListener(this.store, this.changes);
    }

    @Override
    protected short getActionCode(boolean restoring) {
        return (short) (restoring ? 16388 : -32764);
    }
}
