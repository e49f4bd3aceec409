package com.mirafen.chart;

import com.mirafen.undo.Undoable;

/**
 * Keeps a copy of a {@link Config} so that it can be swapped with the live one.
 */
public class UndoSnapshot implements Undoable {

    private String name;
    private Config backup;
    private Config source;

    public UndoSnapshot(Config source0, String name) {
        source = source0;
        backup = new Config();
        backup.copyFrom(source);
        this.name = name;
    }

    /**
     * After release the snapshot cannot restore or reapply, because both references are gone.
     */
    public void release() {
        backup = null;
        source = null;
    }

    public String getName() {
        return name;
    }

    /**
     * Undo and redo use the same swap, so calling it twice returns to the same state.
     */
    public void restore() {
        reset();
    }

    public void reapply() {
        reset();
    }

    /**
     * Swaps the saved state with the current one.
     */
    private void reset() {
        // A third copy is required, since copyFrom overwrites its target before the swap is
        // complete.
        Config temp = new Config();
        temp.copyFrom(source);
        source.copyFrom(backup);
        backup.copyFrom(temp);
    }

}
