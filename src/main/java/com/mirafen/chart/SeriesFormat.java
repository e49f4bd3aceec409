package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.CellValue;

/**
 * Scale of a category axis: the categories in source order, where the value axis crosses
 * (crossAtMin, crossAtMax or at the category crossValue), the label offset, and whether the
 * axis crosses between categories. The date scale (AxisScale) extends it with time units.
 */
public abstract class SeriesFormat extends ChartObject
{
    public boolean crossAtMax;
    public boolean crossAtMin = true;
    public double crossValue;
    public int labelOffset = 100;
    public boolean autoLabelOffset = true;
    public boolean betweenCategories = true;
    public boolean reversed;
    public int labelFrequency = 1;
    public int markFrequency = 1;

    public SeriesFormat(ChartContext2 axis)
    {
        super(axis);
    }

    protected SeriesFormat(SeriesFormat source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    public void copy(CopyableValue value, CopyInfo info)
    {
        SeriesFormat other = (SeriesFormat) value;
        crossAtMax = other.crossAtMax;
        crossAtMin = other.crossAtMin;
        crossValue = other.crossValue;
        labelOffset = other.labelOffset;
        autoLabelOffset = other.autoLabelOffset;
        betweenCategories = other.betweenCategories;
        reversed = other.reversed;
        labelFrequency = other.labelFrequency;
        markFrequency = other.markFrequency;
        super.copy(value, info);
    }

    /** The axis of the model. */
    public ChartContext2 getAxis()
    {
        return model;
    }

    /** The collation of the document, for number formats and dates. */
    public CollationSource getBook()
    {
        return getWorkbook().getCollation();
    }

    /** Categories run in reverse. */
    public boolean isReversed()
    {
        return reversed;
    }

    /** The axis crosses between categories, so each category takes a whole slot. */
    @Override
    public boolean isSelectable()
    {
        return betweenCategories;
    }

    @Override
    public boolean isResizable()
    {
        return false;
    }

    @Override
    public boolean isEditable()
    {
        return canEditWorkbook();
    }

    /** The number of categories the source data has. */
    public int getSourceCount()
    {
        return getWorkbook().getCategoryCount();
    }

    /** The index of the last category, where crossAtMax puts the value axis. */
    public int maxCrossIndex()
    {
        return Math.max(0, getSourceCount() - 1);
    }

    @Override
    public int getMaxIndex()
    {
        return maxCrossIndex();
    }

    @Override
    public int getMinIndexFlag()
    {
        return 0;
    }

    @Override
    public int getOffset(int i)
    {
        return getOffsetFor(i, false);
    }

    /** Appends a value to a list of cells. */
    public void appendValue(NestedArray list, double value)
    {
        Cell cell = new Cell();
        cell.setNumber(value);
        list.add(cell);
    }

    public void appendValue(NestedArray list, int value)
    {
        appendValue(list, (double) value);
    }

    /**
     * The value of the scale cell at gridIndex, formatted for the labels.
     */
    public CellValue evaluateCell(int gridIndex, int rel, CellValue reference)
    {
        Cell cell = getCellOrMarker(rel, gridIndex);
        if (reference == null)
            reference = new CellValue();
        reference.set(cell, getFormatFor(rel));
        return reference;
    }

    @Override
    public CellValue getCellValue(int i, int j, CellValue result)
    {
        return evaluateCell(i, j, result);
    }

    @Override
    void prepareUpdate()
    {
        refreshFlags();
    }

    @Override
    public void applyChanges()
    {
        setModelDirty(true);
    }

    @Override
    public void refreshView()
    {
        rebuildMarkers();
    }

    @Override
    public void setItemCount(int count)
    {
        rebuildMarkers();
    }

    /** Reads the automatic flags from the model; the base keeps them. */
    void loadFlags()
    {
        refreshFlags();
    }

    /** Fits the automatic parts to the data and rebuilds the markers. */
    void refreshAll()
    {
        loadFlags();
        rebuildMarkers();
    }

    // --------------------------------------------------------------- what a scale defines

    public abstract boolean isDiscrete();

    public abstract short getBaseUnit() throws CellException;

    public abstract double getUpperBound();

    public abstract int getLength();

    public abstract int getIndexFor(int rel);

    public abstract int getDimension();

    public abstract int getMajorCount() throws CellException;

    public abstract short getMajorUnit() throws CellException;

    public abstract double getRawMax() throws CellException;

    public abstract double getRawMin() throws CellException;

    public abstract int getMinorCount() throws CellException;

    public abstract short getMinorUnit() throws CellException;

    public abstract int getPointTotal();

    public abstract boolean isBaseAuto() throws CellException;

    public abstract boolean isMajorAuto() throws CellException;

    public abstract boolean isMaxAuto() throws CellException;

    public abstract boolean isMinAuto() throws CellException;

    public abstract boolean isMinorAuto() throws CellException;

    public abstract boolean hasMajorAuto();

    public abstract void stepUp(int history);

    public abstract void setMajorAuto(boolean on) throws CellException;

    public abstract void setMaxAuto(boolean on) throws CellException;

    public abstract void setMinAuto(boolean on) throws CellException;

    public abstract void setMinorAuto(boolean on) throws CellException;

    public abstract void setStep(short unit, int span) throws CellException;

    public abstract void setMajorUnitValue(double value) throws CellException;

    public abstract void setMinorStep(short unit, int span) throws CellException;

    public abstract void setMinorUnitValue(double value) throws CellException;

    public abstract void setRange(double min, double max) throws CellException;

    public abstract void rebuildMarkers();

    public abstract void onReset();

    public abstract CellValue computeCellValue(int gridIndex, int rel, CellValue reference);

    abstract double valueForIndex(int index);

    abstract int indexOfCursor(int index);

    abstract Cell getCellOrMarker(int scaleType, int index);

    abstract com.mirafen.collation.NumberFormat getFormatFor(int scaleType);

    abstract double computeLowerPad();

    abstract double computeUpperPad();

    abstract boolean isCursorValid(int index);
}
