package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Switches of a series: smooth lines, bubbles shown in 3-D, and the shadow; each series has its
 * defaults by its number.
 */
public class CellFlags extends AbstractArray
{
    public boolean smooth;
    public boolean bubbles3D;
    public boolean shadow;

    public CellFlags()
    {
    }

    protected CellFlags(CellFlags source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        CellFlags other = (CellFlags) value;
        smooth = other.smooth;
        bubbles3D = other.bubbles3D;
        shadow = other.shadow;
        super.copyFrom(value, info);
    }

    public boolean isDefault(int series)
    {
        return !smooth && !bubbles3D && !shadow;
    }

    public void restoreDefaults(int series)
    {
        smooth = false;
        bubbles3D = false;
        shadow = false;
    }

    /** Takes the switches of a snapshot. */
    public void apply(Snapshot snapshot)
    {
        if (snapshot.getFlags().isChanged())
        {
            smooth = snapshot.smooth;
            shadow = snapshot.shadow;
        }
    }

    public void write(Snapshot snapshot, int series)
    {
        snapshot.smooth = smooth;
        snapshot.shadow = shadow;
    }
}
