package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Outline and selection state of a block; any change is passed on to the settings through
 * invalidate.
 */
public class ChartState extends AbstractArray
{
    public BlockStyle outline;
    public BlockStyle fillOutline;
    public Selection selection;
    public Selection fillSelection;
    public boolean active;
    private Block settings;

    ChartState(Block settings)
    {
        this.settings = settings;
        Worksheet format = getWorksheet();
        outline = new BlockStyle(format);
        fillOutline = new BlockStyle(format);
        selection = new Selection(this.settings);
        fillSelection = new Selection(this.settings);
    }

    protected ChartState(ChartState toCopy, CopyInfo copyInfo)
    {
        // The fields stay unset here until copy() fills them in.
        super(toCopy, copyInfo);
    }

    @Override
    public CellArray newInstance(CopyInfo newCopyInfo)
    {
        return new ChartState(this, newCopyInfo);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo newCopyInfo)
    {
        ChartState other = (ChartState) source;
        outline = (BlockStyle) ChartMath.copyValue((CopyableValue) other.outline, newCopyInfo);
        fillOutline = (BlockStyle) ChartMath.copyValue((CopyableValue) other.fillOutline, newCopyInfo);
        selection = (Selection) ChartMath.copyValue((CopyableValue) other.selection, newCopyInfo);
        fillSelection = (Selection) ChartMath.copyValue((CopyableValue) other.fillSelection, newCopyInfo);
        active = other.active;
        super.copy(source, newCopyInfo);
        // Settings are copied as a reference, not as a value, so the copy points at the settings
        // resolved for newCopyInfo.
        settings = (Block) ChartMath.copyRef((com.mirafen.collation.Copyable) other.settings, newCopyInfo);
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean val)
    {
        if (active != val)
        {
            active = val;

            // Selections are refreshed only when the state is turned on; turning it off leaves
            // them as they are.
            if (val)
            {
                selection.refresh();
                fillSelection.refresh();
            }

            invalidate(true);
        }
    }

    final Worksheet getWorksheet()
    {
        return settings.getWorksheet();
    }

    void reset()
    {
        outline.clear();
        fillOutline.clear();
        selection.setVisible(false);
        fillSelection.setVisible(false);
        active = false;
    }

    void invalidate(boolean isActive)
    {
        settings.invalidate(isActive);
    }

    /**
     * True when the state is active or either outline has been set; reset() clears all three.
     */
    boolean isModified()
    {
        return active || fillOutline.isSet() || outline.isSet();
    }
}
