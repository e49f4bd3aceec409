package com.mirafen.formula;

import com.mirafen.collation.FlagCellBase;

/**
 * Holds a single enabled flag that can be read and written directly.
 */
public class FlagCell extends FlagCellBase
{
    public FlagCell()
    {
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    /**
     * Returns the value that was just stored rather than the previous one.
     */
    public boolean setEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return enabled;
    }

    /**
     * Marks the entry as affected by a change: it is flagged for recalculation.
     */
    public void invalidate()
    {
        setEnabled(true);
    }

    /**
     * Clears the flag and the used mark.
     */
    public void reset()
    {
        enabled = false;
        clearUsed();
    }

    public boolean enabled;
}
