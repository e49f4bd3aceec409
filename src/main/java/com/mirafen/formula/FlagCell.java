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

    public boolean enabled;
}
