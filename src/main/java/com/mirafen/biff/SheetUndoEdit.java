package com.mirafen.biff;

/**
 * An undo step of a sheet window: the workbook as it was before the step is kept, so that undo
 * brings it back and redo brings back the change. begin is used for edits of cells,
 * beginRename for renaming a sheet and beginStructural for inserting, moving and copying sheets.
 */
public class SheetUndoEdit extends SimpleEdit {
    /** true for a change of the sheets of the workbook (not of their cells) */
    private final boolean structural;

    SheetUndoEdit(Grid sheet, String label, boolean structural) {
        super(sheet, label);
        this.structural = structural;
    }

    /** an undo step for an edit of cells */
    public static SheetUndoEdit begin(Grid sheet, String label) {
        return new SheetUndoEdit(sheet, label, false);
    }

    /** an undo step for renaming a sheet; structural when the rename changes references too */
    public static SheetUndoEdit beginRename(Grid sheet, String label, boolean structural) {
        return new SheetUndoEdit(sheet, label, structural);
    }

    /** an undo step for inserting, moving or copying sheets */
    public static SheetUndoEdit beginStructural(Grid sheet, String label) {
        return new SheetUndoEdit(sheet, label, true);
    }
}
