package com.mirafen.biff;

import com.mirafen.CellModifyEvent;

import java.util.ArrayList;

/**
 * An undoable edit that keeps a backup copy of a {@link Workbook} to undo and redo changes
 * made through a {@link Grid}.
 */
abstract public class UndoableEdit implements com.mirafen.grid.Undoable, RefreshListener {
    Workbook store;

    Grid sheet;

    RangeSet changes;

    Workbook backup;

    String label;

    CellFormat listener;

    Object savedState;

    private com.mirafen.grid.Undoable chained;

    private boolean disposed;

    /**
     * Snapshots the workbook and calc state before the edit. The first saveState swaps this
     * snapshot in, undoing the edit.
     */
    protected UndoableEdit(Grid sheet, String label) {
        this.sheet = sheet;
        this.label = label;
        this.store = this.sheet.getWorkbook();
        this.changes = this.sheet.getSelection(null);

        this.store.addListener(this);

        this.backup = new Workbook(this.store.getCollation(), true);

        this.copyState(this.backup, this.store, false);

        this.savedState = this.sheet.saveCalcState(this.store.getCalcSettings());
    }


    /**
     * Without a Grid, sheet and changes stay null. undo and redo read both, so those fail and
     * are caught.
     */
    protected UndoableEdit(Workbook store) {
        this.store = store;

        this.store.addListener(this);

        this.backup = new Workbook(this.store.getCollation(), true);

        this.copyState(this.backup, this.store, false);

    }

    protected short getActionCode(boolean restoring) {
        // Overridden by each edit kind. 16385 is 0x4001 and -32767 is 0x8001: the top bit is set
        // when saving, bit 0x4000 when restoring.
        return (short) (restoring ? 16385 : -32767);
    }

    protected void copyState(Workbook target, Workbook source, boolean restoring) {
        CopyContext context = new CopyContext();
        context.setCache(this.changes);
        context.setFlags(this.getActionCode(restoring));
        // The saving copy keeps the live cells (rows, selections) and the restoring copy puts
        // them back filled with the saved values (CellRow, SelectionState read these options).
        context.setOption(restoring ? com.mirafen.collation.CopyInfo.RESTORE : com.mirafen.collation.CopyInfo.SAVE, true);

        target.copy(source, context);
    }

    /**
     * Swaps the workbook contents with the backup copy.
     */
    protected void saveState() {
        try {
            if (this.listener != null) {
                this.listener.open();
            }

            Object state = null;

            if (this.sheet != null) {
                state = this.sheet.saveCalcState(this.store.getCalcSettings());
            }

            // The current contents are copied out first, because restoring the backup overwrites
            // them. That copy becomes the new backup, so undo and redo are the same swap.
            Workbook current = new Workbook(this.store.getCollation(), true);
            this.copyState(current, this.store, false);

            if (this.listener != null) {
                this.listener.close();
            }

            this.copyState(this.store, this.backup, true);
            this.backup.destroy();
            this.backup = current;

            if (state != null) {
                // Calc state is swapped too, so the saved state always matches the contents now in
                // backup.
                this.sheet.restoreCalcState(this.savedState, this.store.getCalcSettings());
                this.savedState = state;
            }

        } catch (RuntimeException e) {
            if (this.listener != null) {
                this.listener.flush();
            }
            throw e;
        } catch (Error e) {
            if (this.listener != null) {
                this.listener.flush();
            }
            throw e;
        }
    }

    /**
     * Releases the backup copy and stops listening to the workbook.
     */
    public void dispose() {
        if (!this.disposed) {
            this.disposed = true;

            if (this.listener != null) {
                this.listener.dispose();
            }

            this.store.removeListener(this);

            this.backup.destroy();
        }
    }

    /**
     * Returns the label given in the constructor.
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Redo an edit that has been undone.
     */
    public void redo() {
        try {
            boolean breakOut = false;

            this.store.beginUpdate();

            ArrayList ranges = new ArrayList();
            int row = this.sheet.getCurrentCell().getIndex();
            int count = this.changes.getCount();

            for (int i = 0; i < count; ++i) {
                RangeBase range = this.changes.get(i);
                ranges.add(new Range(range));

                // Any listener returning true from fireModifying vetoes the whole redo. Every
                // range is still notified first.
                if (this.store.fireBeforeModify(com.mirafen.CellModifyEvent.ModifyAction.REDO, row, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), -1, -1, -1, -1, -1))
                {
                    breakOut = true;
                }
            }

            if (!breakOut) {
                if (this.chained != null) {
                    this.chained.redo();
                }

                this.saveState();

                // Ranges are copied before saveState because the selection may change during the
                // swap.
                for (int i = 0; i < count; ++i) {
                    Range range = (Range) ranges.get(i);
                    this.store.fireAfterModify(CellModifyEvent.ModifyAction.REDO, row, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), -1, -1, -1, -1, -1);
                }
            }

        } catch (Exception e) {
            // exceptions are ignored
        } finally {
            this.store.endUpdate();
        }
    }


    /**
     * Undo an edit that has been made to the table.
     */
    public void undo() {
        try {
            boolean breakOut = false;

            this.store.beginUpdate();

            int row = this.sheet.getCurrentCell().getIndex();

            int count = this.changes.getCount();
            ArrayList ranges = new ArrayList();

            for (int i = 0; i < count; ++i) {
                RangeBase range = this.changes.get(i);
                ranges.add(new Range(range));

                if (this.store.fireBeforeModify(CellModifyEvent.ModifyAction.UNDO, row, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), -1, -1, -1, -1, -1)) {
                    breakOut = true;
                }
            }

            if (!breakOut) {
                saveState();

                for (int ind = 0; ind < count; ++ind) {
                    Range range = (Range) ranges.get(ind);
                    this.store.fireAfterModify(CellModifyEvent.ModifyAction.UNDO, row, range.getTop2(), range.getLeft(), range.getBottom(),
                            range.getRight(), -1, -1, -1, -1, -1);
                }

                // The chained edit is undone after this one but redone before it, so the order
                // reverses.
                if (this.chained != null) {
                    this.chained.undo();
                }
            }

        } catch (Exception e) {
            // exceptions are ignored
        } finally {
            this.store.endUpdate();
        }
    }

    /**
     * Sets an edit that is undone and redone together with this one.
     */
    public void setChained(com.mirafen.grid.Undoable chained) {
        this.chained = chained;
    }

    public void refreshCells(boolean onlyColumls, boolean onlyRows, boolean onlyRange, short sheetIndex) throws InterruptedException {
        // The backup is refreshed together with the live workbook, so the references it holds stay
        // valid.
        this.backup.broadcastRefresh(onlyColumls, onlyRows, null, true, false, onlyRange, sheetIndex);

        if (this.listener != null) {
            this.listener.refreshCells(onlyColumls, onlyRows, onlyRange, sheetIndex);
        }
    }

    public static UndoableEdit fromState(Workbook store) {
        return new SimpleEdit(store);
    }

    public static UndoableEdit createSimple(Grid sheet, String label) {
        return new SimpleEdit(sheet, label);
    }

    public static UndoableEdit createReplace(Grid sheet, String label) {
        return new ReplaceEdit(sheet, label);
    }

    public static UndoableEdit createFormat(Grid sheet, String label) {
        return new FormatEdit(sheet, label);
    }

    public static UndoableEdit createConditional(Grid sheet, String label, boolean withListener) {
        return new OptionalEdit(sheet, label, withListener);
    }
}
