package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base of the chart parts that carry an on/off state of their own (trend lines, frame styles):
 * the active flag, visibility and lock, and the hooks a part uses to reset itself, to write
 * itself into a snapshot and to tell its owner of a change.
 */
public abstract class LayoutState extends AbstractArray implements com.mirafen.collation.ReadContext
{
    /**
     * A switch that remembers whether it is on.
     */
    public static class Flag
    {
        private boolean on;

        public boolean isSet()
        {
            return on;
        }

        public void set(boolean on)
        {
            this.on = on;
        }
    }

    public Flag activeFlag = new Flag();
    public boolean visible = true;
    public boolean locked;

    public LayoutState()
    {
    }

    protected LayoutState(LayoutState source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected CellArray createCopy(CopyInfo info)
    {
        return super.createCopy(info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        LayoutState other = (LayoutState) value;
        activeFlag = new Flag();
        activeFlag.set(other.activeFlag.isSet());
        visible = other.visible;
        locked = other.locked;
        super.copyFrom(value, info);
    }

    /** The chart document the part belongs to. */
    abstract Config getConfig();

    public boolean isActive()
    {
        return activeFlag.isSet();
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setVisible(boolean visible)
    {
        if (this.visible != visible)
        {
            this.visible = visible;
            markChanged();
        }
    }

    /**
     * Back to the state of a new part.
     */
    void resetState()
    {
        activeFlag.set(false);
        visible = true;
        locked = false;
    }

    /**
     * Writes the state shared by all parts into a snapshot that is pasted later.
     */
    void pasteSnapshot(Snapshot snapshot)
    {
        snapshot.setVisible(visible);
    }

    /**
     * Tells the document that the part changed, so it is laid out and painted again.
     */
    void markChanged()
    {
        Config config = getConfig();
        if (config != null)
            config.markDirty(true);
    }
}
