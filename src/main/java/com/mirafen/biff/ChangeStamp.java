/*
 * Keeps a version counter for a workbook that rises by at most one per batch of changes. The
 * changed flag holds the current version until invalidate or nextChangeId clears it. The copy
 * hooks refuse to run.
 */
package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.CopyableBase;
import com.mirafen.collation.CopyableValue;

public class ChangeStamp
        extends CopyableBase
{
    public int version;
    public int savedVersion;
    public boolean changed, frozen;

    public Workbook[] sources;

    /**
     * The constructor's markChanged moves version from 0 to 1 and leaves changed set.
     */
    public ChangeStamp(Workbook sourceWorkbook)
    {
        sources = new Workbook[] { sourceWorkbook };
        markChanged();
    }

    @Override
    protected final CellArray createInstance(CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    protected final void copyContents(CopyableValue value, CopyInfo info)
    {
        throw new UnsupportedOperationException();
    }

    public boolean hasSource(Workbook sourceWorkbook)
    {
        int i = sources.length;
        // Matches by reference, scanning from the last source down.
        while (i-- > 0) {
            if (sources[i] == sourceWorkbook) return true;
        }
        return false;
    }

    public final void markChanged()
    {
        // Only the first call in a batch counts: at version 3, three calls in a row leave version
        // at 4.
        if (!changed) {
            changed = true;
            version++;
        }
    }

    public final int bumpVersion()
    {
        if (!changed) {
            changed = true;
            version++;
        }
        return version;
    }

    public final void snapshotVersion()
    {
        // Records the current version, first bumping it if no change is pending.
        savedVersion = bumpVersion();
    }

    public final void freeze()
    {
        frozen = true;
    }

    /**
     * A version for a new change: every call gives a new one.
     */
    public final int nextChangeId()
    {
        changed = false;
        return bumpVersion();
    }

    /**
     * Lets the next change take a new version.
     */
    public final void invalidate()
    {
        changed = false;
    }

    /** marks a change of the workbook */
    public final void touch()
    {
        markChanged();
    }
}
