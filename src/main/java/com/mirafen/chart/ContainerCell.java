/*
 * Holds the legend-style container of a chart: a list of LegendEntry items built from the
 * worksheet's visible columns and sections, plus its alignment, wrapping and size. layoutChildren
 * fills the list at most once; setWrapping, invalidateLayout and markDirty clear laidOut so the
 * next call rebuilds it. Font, style index and text format come from LayoutModel, whose parent
 * here is config.rootText. Setters that change what is shown call onChanged, which invalidates the
 * shared config. serialize writes the container's own records and then the text font of each entry
 * that has a text model; readFrom reads the container's font and the worksheet layout.
 */
package com.mirafen.chart;

import com.mirafen.collation.Copyable;
import com.mirafen.collation.NestedArray;

public class ContainerCell extends LayoutModel
{
    public short alignment;
    public short alternateAlign;
    public boolean wrapping;
    public boolean adjusted;
    public com.mirafen.textlayout.Rect dimensions;

    /**
     * Entries added through addChild while layoutChildren runs; only visible entries get in, so
     * indices count visible entries only.
     */
    com.mirafen.collation.NestedArray items;

    private short mode;
    private boolean childFlag;
    /**
     * Set once layoutChildren has filled items; while true, further layoutChildren calls return at
     * once without touching the list.
     */
    private boolean laidOut;

    ContainerCell(Config config)
    {
        super(config);

        items = new com.mirafen.collation.NestedArray(LegendEntry.class);
        dimensions = new com.mirafen.textlayout.Rect();
    }

    @Override
    public Copyable cloneWith(com.mirafen.collation.CopyInfo evalCtx)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyFrom(com.mirafen.collation.CopyableValue object, com.mirafen.collation.CopyInfo context)
    {
        // Copies alignment, wrapping, mode and flags but neither the entry list nor laidOut;
        // LayoutModel's fields follow through super.copyFrom.
        ContainerCell other = (ContainerCell) object;

        dimensions.copy(other.dimensions, context);

        this.wrapping = other.wrapping;
        this.adjusted = other.adjusted;
        this.alignment = other.alignment;
        this.alternateAlign = other.alternateAlign;
        this.mode = other.mode;
        this.childFlag = other.childFlag;

        super.copyFrom(object, context);
    }

    public int getItemCount()
    {
        return items.size();
    }

    public LegendEntry getChildAt(int indx)
    {
        return getChildItem(indx);
    }

    public LegendEntry getChildItem(int indx)
    {
        return (LegendEntry) items.get(indx);
    }

    public short getAlignment()
    {
        return alignment;
    }

    public short getAlternateAlign()
    {
        return alternateAlign;
    }

    public com.mirafen.textlayout.Rect getDimensions()
    {
        return dimensions;
    }

    public short getMode()
    {
        return mode;
    }

    public boolean hasMarkedChild()
    {
        return childFlag;
    }

    public boolean isAdjusted()
    {
        return adjusted;
    }

    @Override
    public boolean isAllowed()
    {
        // Whether the element is allowed follows the wrapping flag, which setWrapping and reset
        // control.
        return wrapping;
    }

    public void setAlignment(short value)
    {
        // An invalid value is replaced by the default for the current mirroring (4 when mirrored,
        // else 3), so the stored alignment always passes the check; nothing happens when the
        // result equals the current value.
        if (!ChartMath.isValidAlignment(value))
        {
            value = pickAlignment();
        }

        if (alignment != value)
        {
            alignment = value;

            updateAdjusted();
            onChanged();
        }
    }

    public void setDimension(int x, int y)
    {
        dimensions.setSize(x, y);
    }

    public void setWrapping(boolean value)
    {
        if (wrapping != value)
        {
            wrapping = value;

            // Turning wrapping on resets alignment to the default without recomputing adjusted;
            // turning it off refreshes the worksheet layout and drops all entries; either way
            // laidOut is cleared.
            if (value)
            {
                alignment = pickAlignment();
            }
            else
            {
                detachChildren();
            }

            invalidateLayout();
            onChanged();
        }
    }


    public Boolean cachedValue = null;

    public void refreshAll()
    {
        // Clears adjusted, resets the scaling of this element's font, then lets each entry refresh
        // itself.
        adjusted = false;
        recalculate();

        int qty = getItemCount();

        for (int idx = 0; idx < qty; idx++)
        {
            getChildItem(idx).refresh();
        }
    }

    public void layoutChildren()
    {
        if (laidOut)
        {
            return;
        }

        // Empties the list and the mode and marked-child state before rebuilding, so entries from
        // an earlier layout never survive.
        items.truncate(0, false);

        Worksheet sheet = getWorksheet();
        int columns = sheet.getVisibleColumnCount();
        int rows = sheet.getTotalHeight();

        mode = 0;
        childFlag = false;

        if (columns > 0)
        {
            if (config.usesPointLegend())
            {
                // For a point legend, per-series mode needs exactly one column with no rows
                // (columns 1, rows 0) and varied colours, plus either a combined format or a
                // series with its own overrides or extra entries; otherwise mode stays 0.
                if (((columns + rows) == 1) && (config.getPlot().isVaryColors()))
                {
                    com.mirafen.chart.CellBorderInfo column = sheet.getFirstColumn();
                    if (column.getFormat().combined)
                    {
                        mode = 1;
                    }
                    else
                    {
                        // one entry per series as soon as any series has its own overrides
                        for (int idx = 0, end = column.getSeriesCount(); idx < end; idx++)
                        {
                            com.mirafen.chart.ChartSeries series = column.getOrCreateSeries(idx);

                            if (series.hasPointOverrides() || series.hasLabelOverrides() || series.hasExtraEntries())
                            {
                                mode = 1;
                                break;
                            }
                        }
                    }
                }
            }
            else
            {
                // For other legends one visible column or a combined first-column format is enough
                // for mode 1.
                if ((columns == 1) || sheet.getFirstColumn().getFormat().combined)
                {
                    mode = 1;
                }
            }

            // Mode 0 adds entries from every visible column, then secondary entries when rows
            // exist, then each section's entries; mode 1 asks only the first column for its
            // per-series entries.
            switch (mode)
            {
                case 0:

                    NestedArray visibleColumns = sheet.getVisibleCells(true);

                    for (int idx = 0; idx < columns; idx++)
                    {
                        ((CellBorderInfo) visibleColumns.get(idx)).addEntries(this);
                    }

                    if (rows > 0)
                    {
                        for (int idx = 0; idx < columns; idx++)
                        {
                            ((CellBorderInfo) visibleColumns.get(idx)).addSecondaryEntries(this);
                        }
                    }

                    int sections = sheet.getSectionCount();

                    for (int idx = 0; idx < sections; idx++)
                    {
                        sheet.getSection(idx).addEntries(this);
                    }

                    break;

                case 1:

                    com.mirafen.chart.CellBorderInfo border = sheet.getFirstColumn();

                    border.addSeriesEntries(this);

                    break;
            }
        }

        laidOut = true;
    }

    void addChild(LegendEntry value)
    {
        // Hidden entries are dropped; childFlag becomes true as soon as any added entry is marked
        // and stays true until the next layout.
        if (value.isVisible())
        {
            childFlag |= value.isMarked();

            items.add(value);
        }
    }

    void updateAdjusted()
    {
        // Alignment 0 or 2 counts as not adjusted; any other value, such as the default 3 or 4,
        // sets adjusted.
        adjusted = ((alignment != 2)
                && (alignment != 0));
    }

    void detachChildren()
    {
        getWorksheet().refreshLayout();

        items.clear();
    }

    short pickAlignment()
    {
        // pickAlignment and pickAlternate return opposite values, so alignment and alternateAlign
        // differ after reset.
        return config.isMirrored() ? (short) 4 : (short) 3;
    }

    short pickAlternate()
    {
        return config.isMirrored() ? (short) 3 : (short) 4;
    }

    @Override
    void serialize(Snapshot snapshot)
    {
        writeBase(snapshot);

        writeCell(snapshot);

        int qty = getItemCount();

        // Entry fonts are written from the last entry to the first; entries without a text model
        // write nothing.
        for (int idx = qty - 1; idx >= 0; idx--)
        {
            LegendEntry item = getChildItem(idx);

            if (item.hasTextModel())
            {
                item.getTextModel().writeCell(snapshot);
            }
        }
    }

    @Override
    LayoutModel getParent()
    {
        return config.rootText;
    }

    void reset()
    {
        // Starts from LayoutModel's defaults, then overrides the text format, margins and
        // alignments; adjusted is set directly, matching what updateAdjusted gives for 3 or 4, and
        // laidOut is cleared so the entries are rebuilt.
        initialize(false, false);

        styleInfo.setHorizontalAlignment(1);
        styleInfo.setVerticalAlignment(0);
        styleInfo.setRotation(0);

        styleInfo.setShrinkToFit(true);
        styleInfo.setAutoFit(true);
        styleInfo.setVertical(true);
        styleInfo.setAutoText(false);

        margins.setBounds(3000, 2000, 1000, 1000);

        items.clear();

        alignment = pickAlignment();
        alternateAlign = pickAlternate();

        adjusted = true;
        wrapping = false;

        laidOut = false;
    }

    @Override
    void onChanged()
    {
        config.invalidate(1536);
    }

    void invalidateLayout()
    {
        laidOut = false;
    }

    void updateFlag(boolean longText)
    {
        // Passes the flag to the margins' auto-size setting, then recomputes adjusted from the
        // current alignment.
        margins.setAutoSize(longText);

        updateAdjusted();
    }

    @Override
    void readFrom(Snapshot snapshot)
    {
        // Reads the base record and this element's font, then lets the worksheet read its layout
        // part; the text-format and number-format records that LayoutModel.readFrom handles are
        // not read here.
        readBase(snapshot);

        readCell(snapshot);

        getWorksheet().readLayout(snapshot);
    }

    void markDirty()
    {
        invalidateLayout();
    }
}
