package com.mirafen.undo;

/**
 * A step that can be taken back (restore) and done again (reapply), with a name to show in a
 * menu; release lets go of what it keeps.
 */
public interface Undoable
{
    String getName();

    void restore();

    void reapply();

    void release();
}
