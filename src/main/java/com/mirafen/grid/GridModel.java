package com.mirafen.grid;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.undo.Undoable;

/**
 * Base of the documents that views show and edit (a chart): the views attached to it, the
 * listeners of those views, the undo and redo steps, and whether it changed since it was last
 * saved. Copies are made by newCellArray and filled by copyContents.
 */
public abstract class GridModel extends AbstractArray implements GridSource
{
    private final java.util.Vector views = new java.util.Vector();
    private final java.util.Vector undoSteps = new java.util.Vector();
    private final java.util.Vector redoSteps = new java.util.Vector();
    private boolean changed;
    private boolean enabled = true;

    protected GridModel()
    {
    }

    @Override
    public CellArray newInstance(CopyInfo info)
    {
        return newCellArray(info);
    }

    @Override
    public void copy(CopyableValue value, CopyInfo info)
    {
        copyContents(value, info);
    }

    /** An empty document of the same kind for a copy. */
    protected abstract CellArray newCellArray(CopyInfo info);

    /** Fills this document from another one. */
    protected void copyContents(CopyableValue value, CopyInfo info)
    {
        super.copy(value, info);
    }

    public abstract CollationSource getCollation();

    // ------------------------------------------------------------ views

    public void addView(Object view)
    {
        if (!views.contains(view))
            views.addElement(view);
    }

    public void removeView(Object view)
    {
        views.removeElement(view);
    }

    public int getViewCount()
    {
        return views.size();
    }

    protected Object getViewAt(int i)
    {
        return views.elementAt(i);
    }

    // ------------------------------------------------------------ undo

    /** Remembers a step that undo takes back; the redo steps are dropped. */
    public void pushUndo(Undoable step)
    {
        undoSteps.addElement(step);
        for (int i = 0; i < redoSteps.size(); i++)
            ((Undoable) redoSteps.elementAt(i)).release();
        redoSteps.removeAllElements();
    }

    public boolean hasUndo()
    {
        return !undoSteps.isEmpty();
    }

    public boolean hasRedo()
    {
        return !redoSteps.isEmpty();
    }

    public void undo()
    {
        if (hasUndo())
        {
            Undoable step = (Undoable) undoSteps.remove(undoSteps.size() - 1);
            step.restore();
            redoSteps.addElement(step);
            markChanged();
        }
    }

    public void redo()
    {
        if (hasRedo())
        {
            Undoable step = (Undoable) redoSteps.remove(redoSteps.size() - 1);
            step.reapply();
            undoSteps.addElement(step);
            markChanged();
        }
    }

    // ------------------------------------------------------------ change state

    /** The document changed since it was loaded or saved. */
    public void markChanged()
    {
        changed = true;
    }

    public boolean isChanged()
    {
        return changed;
    }

    /** Forgets the changes and the undo steps, after a save. */
    public void resetChanges()
    {
        changed = false;
        for (int i = 0; i < undoSteps.size(); i++)
            ((Undoable) undoSteps.elementAt(i)).release();
        undoSteps.removeAllElements();
        for (int i = 0; i < redoSteps.size(); i++)
            ((Undoable) redoSteps.elementAt(i)).release();
        redoSteps.removeAllElements();
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
