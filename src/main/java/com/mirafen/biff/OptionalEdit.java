package com.mirafen.biff;

/**
 * Undoable edit that creates a listener from the recalc engine only when asked to.
 *
 * @see UndoableEdit
 */
public class OptionalEdit extends UndoableEdit {
    /**
     * withListener false leaves listener null, so the swap runs without notifications.
     */
    public OptionalEdit(Grid sheet, String label, boolean withListener) {
        super(sheet, label);

        if (withListener) {
            this.listener = this.store.getRecalcEngine().createListener(this.store);
        }
    }


    @Override
    protected short getActionCode(boolean restoring) {
        // 0x4003 with the top bit set when saving.
        return (short) (restoring ? 16387 : -32765);
    }
}
