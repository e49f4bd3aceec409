/*
 * Holds the drawing state of one block: two outline styles, two selections, four frames, an active
 * flag and a frozen flag, all built from the worksheet of the settings block. Activating the block
 * or changing the outline's visibility invalidates the settings block so that it redraws. Copies
 * go through newInstance and copy, which duplicate each style and frame and map the settings
 * reference through the copy info.
 */
package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class ChartState extends AbstractArray
{
    public BlockStyle outline;
    public BlockStyle fillOutline;
    public Selection selection;
    public Selection fillSelection;
    public boolean active;
    /** The frames of the block: walls and floor of its 3-D plot, and the drop and up-down bars. */
    public Bounds2 leftBorder;
    public Bounds2 bottomBorder;
    public LayoutState topBorder;
    public LayoutState rightBorder;
    private boolean frozen;
    private Block settings;

    ChartState(Block settings)
    {
        this.settings = settings;
        // A null worksheet gives the frames a null config, while the styles are still built with
        // the null worksheet.
        Worksheet format = getWorksheet();
        outline = new BlockStyle(format);
        fillOutline = new BlockStyle(format);
        selection = new Selection(this.settings);
        fillSelection = new Selection(this.settings);
        Config config = format != null ? format.workbook : null;
        leftBorder = new Bounds2(config);
        bottomBorder = new Bounds2(config);
        topBorder = new BlockStyle(format);
        rightBorder = new BlockStyle(format);
    }

    protected ChartState(ChartState toCopy, CopyInfo copyInfo)
    {
        // Only the base is copied here; the fields are filled in by copy.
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
        frozen = other.frozen;
        leftBorder = (Bounds2) ChartMath.copyValue((CopyableValue) other.leftBorder, newCopyInfo);
        bottomBorder = (Bounds2) ChartMath.copyValue((CopyableValue) other.bottomBorder, newCopyInfo);
        topBorder = (LayoutState) ChartMath.copyValue((CopyableValue) other.topBorder, newCopyInfo);
        rightBorder = (LayoutState) ChartMath.copyValue((CopyableValue) other.rightBorder, newCopyInfo);
        // The base copy runs after the fields are copied. Settings is handled last, through
        // copyRef rather than copyValue like the other fields.
        super.copy(source, newCopyInfo);
        settings = (Block) ChartMath.copyRef((com.mirafen.collation.Copyable) other.settings, newCopyInfo);
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean val)
    {
        // Nothing happens when the flag already has this value, so repeated calls do not
        // invalidate.
        if (active != val)
        {
            active = val;

            // Both selections refresh only on activation, before the redraw is requested.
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
        // Clears the styles, the selections and the active flag, but leaves the frames and the
        // frozen flag as they are.
        outline.clear();
        fillOutline.clear();
        selection.setVisible(false);
        fillSelection.setVisible(false);
        active = false;
    }

    void invalidate(boolean isActive)
    {
        settings.invalidate();
    }

    boolean isModified()
    {
        // True when the block is active or when either outline style has been set.
        return active || fillOutline.isSet() || outline.isSet();
    }

    /** Whether the outline of the block is shown. */
    public boolean isVisible()
    {
        return outline.isVisible();
    }

    public void setVisible(boolean visible)
    {
        if (outline.isVisible() != visible)
        {
            outline.setVisible(visible);
            invalidate(false);
        }
    }

    /** The frames may not be moved or resized. */
    public void setFrozen(boolean frozen)
    {
        // Only stores the flag; unlike setVisible, it does not invalidate.
        this.frozen = frozen;
    }

    public boolean isFrozen()
    {
        return frozen;
    }
}
