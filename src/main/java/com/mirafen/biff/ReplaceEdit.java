package com.mirafen.biff;

/**
 * Replace edit, kept without a listener.
 *
 * @see UndoableEdit
 */
public class ReplaceEdit extends UndoableEdit {
    /**
     * No listener, so saveState sends no open or close notices.
     */
    public ReplaceEdit(Grid sheet, String label) {
        super(sheet, label);
    }

    @Override
    protected short getActionCode(boolean restoring) {
        // 0x4002 with the top bit set when saving.
        return (short) (restoring ? 16386 : -32766);
    }
}
