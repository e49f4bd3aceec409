package com.mirafen;

/**
 * What a sheet listener is told before and after cells change (SheetListener.onBeforeModify and
 * onAfterModify): the user action that modifies them.
 */
public class CellModifyEvent {
    /**
     * The action that modifies the cells.
     */
    public enum ModifyAction {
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
}
