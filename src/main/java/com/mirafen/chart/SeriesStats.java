/*
 * Computes and caches the value ranges of one series: per-point high and low bounds, extremes of
 * positions and stacked tops, pie totals, whole-number percentages, and the point-range lists
 * built from them. Work is lazy: invalidate, activate or deactivate set two dirty flags, and the
 * getters run updateValues or refresh, which do nothing while the flags are clear. Values must be
 * computed before percentages, because the pie percentages divide by the total that updateValues
 * stores. Charts with axes get interpolation, stacking and base placement; charts without axes get
 * slice totals and rounding corrected to sum to 100.
 */
package com.mirafen.chart;

import com.mirafen.collation.Cell;
import com.mirafen.collation.NestedArray;

public class SeriesStats
{
    private double minValue;
    private double maxValue;
    private double minStack;
    private double maxStack;
    private double minPositive;
    private double maxPositive;
    private double minNegative;
    private double maxNegative;
    private double total;
    private double positiveTotal;
    /**
     * Holds the included total and is linked into the total point's first field while percentages
     * are shown; it is dropped otherwise.
     */
    private Cell sumHolder;

    private CellBorderInfo chart;
    /**
     * Both dirty flags start false, so nothing is computed until invalidate, activate, deactivate
     * or a mark call sets them.
     */
    private boolean valuesDirty;
    private boolean active;
    private boolean percentDirty;
    private SeriesRange valueRange;
    private SeriesRange percentRange;

    SeriesStats(CellBorderInfo chart)
    {
        this.chart = chart;
    }

    SeriesRange getRange(boolean isValue)
    {
        // Both passes run first, so the returned range reflects the current values.
        refresh();
        return (isValue) ? valueRange : percentRange;
    }

    //------------------------------------------------------------------------------------------------

    /**
     * Returns the maximum value, or the maximum value above zero when positiveOnly is set.
     */
    double getMax(boolean positiveOnly)
    {
        updateValues();
        // These extremes are tracked from each point's x, its position (range.getX()), not from
        // its height; the positive variants count only positions above zero.
        return positiveOnly ? maxPositive : maxValue;
    }

    /**
     * Returns the minimum value, or the minimum value above zero when positiveOnly is set.
     */
    double getMin(boolean positiveOnly)
    {
        updateValues();
        return positiveOnly ? minPositive : minValue;
    }

    /**
     * Returns the maximum stacked value, or the maximum stacked value above zero when positiveOnly is set.
     */
    double getStackMax(boolean positiveOnly)
    {
        updateValues();
        // These read the extremes of each point's stacked top (range.getHigh()); the positive
        // variants, kept in minNegative and maxNegative, count only tops above zero.
        return positiveOnly ? maxNegative : maxStack;
    }

    /**
     * Returns the minimum stacked value, or the minimum stacked value above zero when positiveOnly is set.
     */
    double getStackMin(boolean positiveOnly)
    {
        updateValues();
        return positiveOnly ? minNegative : minStack;
    }

    double getTotalPositive(boolean overall)
    {
        updateValues();
        // The totals are computed only for charts without axes; with axes, they keep whatever was
        // last stored.
        return overall ? total : positiveTotal;
    }

    //------------------------------------------------------------------------------------------------

    void invalidate()
    {
        markValuesDirty();
        markPercentDirty();
    }

    void markValuesDirty()
    {
        valuesDirty = true;
    }

    void markPercentDirty()
    {
        percentDirty = true;
    }

    void refresh()
    {
        // Order matters: updatePercentages reads the total that updateValues stores.
        updateValues();
        updatePercentages();
    }

//------------------------------------------------------------------------------------------------

    private void updateValues()
    {
        if (!valuesDirty)
            return;

        //------------------------------------------------------------------------------------------------

        Block settings = chart.getSettings();

        if (chart.getConfig().hasAxes())
        {
            minValue = ChartMath.startValue(true);
            maxValue = ChartMath.startValue(false);
            minStack = ChartMath.startValue(true);
            maxStack = ChartMath.startValue(false);
            minPositive = ChartMath.startValue(true);
            maxPositive = ChartMath.startValue(false);
            minNegative = ChartMath.startValue(true);
            maxNegative = ChartMath.startValue(false);

            boolean isStacked = settings.isStacked();
            boolean isPercentage = settings.isPercent();
            boolean isInterpolated = settings.isInterpolated();
            boolean isPaddingBetween = settings.isPaddingBetween();
            boolean isPaddingLeft = settings.isPaddingLeft();
            boolean isPaddingRight = settings.isPaddingRight();

            boolean isDefaultPlacement = settings.isDefaultPlacement();
            // Only stacked charts read the series stacked with this one.
            NestedArray topGraphs = (isStacked) ? chart.getStackedCharts() : null;

            ChartSeries prevCell;
            ChartSeries currCell;
            // paddingCell and prevCell carry across iterations the two non-empty points that an
            // empty point is interpolated between, so later empty points in the same gap reuse
            // them without searching again.
            ChartSeries paddingCell = prevCell = currCell = null;
            int cnt = chart.getPointCount();

            for (int i = 0; i < cnt; i++)
            {
                currCell = chart.getPoint(i);
                Bounds range = currCell.getValueRange();
                double baseValue = 0; // hidden base value for stacked charts
                double num = currCell.getPosition();
                double dataValue = num;

                // x keeps the position even when the value below is interpolated or scaled.
                range.setX(dataValue);

                if (isInterpolated)
                {
                    if (currCell.isEmpty())
                    {
                        // A search runs only while a bound is missing: going forward from i, the
                        // first non-empty point fills paddingCell if it is null, and the next
                        // non-empty point fills prevCell.
                        if (paddingCell == null || prevCell == null)
                        {
                            int pos;

                            for (pos = i + 1; pos < cnt; pos++)
                            {
                                ChartSeries near = chart.getPoint(pos);
                                if (near.isEmpty())
                                    continue;

                                if (paddingCell == null)
                                    paddingCell = near;
                                else
                                {
                                    prevCell = near;
                                    break;
                                }
                            }

                            if (paddingCell == null && prevCell == null) // no values after the cell - default to current cell
                            {
                                prevCell = currCell;
                                paddingCell = currCell;
                            }
                            else if (prevCell == null) // only one value after the cell
                            {
                                // With only one value after the gap, the nearest non-empty point
                                // before it becomes paddingCell and the point after moves to
                                // prevCell; with none before either, both name the same point.
                                pos = paddingCell.getIndex();

                                while (pos-- > 0) // look for a value before paddingCell
                                {
                                    ChartSeries before = chart.getPoint(pos);
                                    if (before.isEmpty())
                                        continue;

                                    prevCell = paddingCell;
                                    paddingCell = before;
                                    break;
                                }

                                if (prevCell == null) // no value before it either
                                {
                                    prevCell = paddingCell;
                                }
                            }
                        }

                        // When both bounds are the same point, as at the start or end of the
                        // series, the empty point repeats that point's value.
                        if (paddingCell == prevCell)
                            dataValue = paddingCell.getValue(isPaddingBetween);
                        else
                        {
                            // The trick here is to calculate the next value of the series; then calculate the difference between the current value and next value;
                            // then the value needs to be scaled to take into account any blanks between the previous point and now.
                            double varA = paddingCell.getValue(isPaddingBetween);
                            double numA = paddingCell.getPosition() + 1;
                            double varB = prevCell.getValue(isPaddingBetween);
                            double numB = prevCell.getPosition() + 1;

                            double gradient = (varB - varA) / (numB - numA); // the value will change with each empty cell

                            // Point values are linear - now place the current point accordingly (i).
                            double intercept = varA - (gradient * numA);
                            // Example: a value of 10 at position 1 and 30 at position 3 give numA
                            // 2, numB 4, gradient 10 and intercept -10, so an empty point at
                            // position 2 gets 10 * 3 - 10 = 20.
                            dataValue = gradient * (num + 1) + intercept;

                            // With isPaddingBetween, the interpolated value is floored at 0.
                            if (isPaddingBetween)
                            {
                                if (dataValue < 0)
                                    dataValue = 0;
                            }
                        }
                    }
                    else
                    {
                        // When the walk reaches a new real value, that point becomes paddingCell,
                        // and prevCell is cleared once the walk has reached or passed it, so the
                        // next gap searches forward again.
                        if (paddingCell == null)
                            paddingCell = currCell;
                        else if (paddingCell != prevCell)
                        {
                            paddingCell = currCell;
                            if (prevCell != null)
                            {
                                if (prevCell.getIndex() <= paddingCell.getIndex())
                                {
                                    prevCell = null;
                                }
                            }
                        }

                        dataValue = currCell.getValue(isPaddingBetween);
                    }
                }
                else
                {
                    dataValue = currCell.getValue(isPaddingBetween);
                }

                if (isStacked)
                {
                    // Searches the stacked series from the last one down for one that has point i;
                    // the first one found supplies the base, its displayed high.
                    int pos = topGraphs.size();

                    while (pos-- > 0)
                    {
                        CellBorderInfo display = (CellBorderInfo) topGraphs.getOrNull(pos);
                        if (!display.hasPoint(i))
                            continue;

                        Bounds otherRange = display.getPoint(i).getDisplayBounds();
                        num = otherRange.getHigh();

                        // With isPaddingLeft, a series whose top has the other sign is skipped:
                        // for a value of -5, a top of 3 is passed over, so negative values stack
                        // on negative tops and other values on non-negative tops.
                        if (isPaddingLeft && ((dataValue < 0 || num < 0) && (dataValue >= 0 || num >= 0)))
                            continue;

                        baseValue = num;
                        break;
                    }

                    if (isPercentage)
                    {
                        double totalValue = settings.getTotal(i);

                        // Each value becomes its percentage share of the category total, so 25 of
                        // 200 gives 12.5; a zero total gives 0 instead of dividing.
                        if (totalValue == 0)
                            dataValue = 0;
                        else
                            dataValue = (dataValue * 100 / totalValue);
                    }

                    range.setHigh(baseValue + dataValue);

                    // Only isPaddingRight pins the low to the base; otherwise the low is left as
                    // it was.
                    if (isPaddingRight)
                        range.setLow(baseValue);
                }
                else
                {
                    range.setHigh(dataValue);

                    // Unstacked points take their own base value as the low when default placement
                    // is set.
                    if (isDefaultPlacement)
                    {
                        range.setLow(currCell.getBaseValue());
                    }
                }

                double low = range.getX();
                double up = range.getHigh();

                minValue = Math.min(minValue, low);
                maxValue = Math.max(maxValue, low);

                minStack = Math.min(minStack, up);
                maxStack = Math.max(maxStack, up);

                // Zero and negative positions and tops are left out of the positive extremes.
                if (low > 0)
                {
                    minPositive = Math.min(minPositive, low);
                    maxPositive = Math.max(maxPositive, low);
                }

                if (up > 0)
                {
                    minNegative = Math.min(minNegative, up);
                    maxNegative = Math.max(maxNegative, up);
                }
            }
        }
        else // no axes: plain totals
        {
            boolean shouldCalcPercent = settings.isShowPercent();
            positiveTotal = 0;
            total = 0;

            int cnt = chart.getSliceCount();
            for (int i = 0; i < cnt; i++)
            {
                ChartSeries cell = chart.getPoint(i);
                Bounds range = cell.getValueRange();
                double num = cell.getPieValue();

                range.setHigh(num);
                total += num;

                // total sums every slice, while positiveTotal sums only included slices, and only
                // when percentages are shown; otherwise positiveTotal stays 0.
                if (shouldCalcPercent && cell.included)
                {
                    positiveTotal += num;
                }
            }

            if (shouldCalcPercent)
            {
                if (sumHolder == null)
                {
                    sumHolder = new Cell();
                }

                sumHolder.setNumber(positiveTotal);
                ChartSeries sumPoint = chart.getTotalPoint();
                // Linking the holder makes the total point's first field read the included total.
                sumPoint.getField(0).link(sumHolder);
                sumPoint.getValueRange().setHigh(positiveTotal);
            }
            else
            {
                sumHolder = null;
            }
        }

        // The flag is cleared last, so an exception partway leaves the values marked dirty for the
        // next call.
        valuesDirty = false;
    }

    private void updatePercentages()
    {
        if (!percentDirty)
            return;

        //------------------------------------------------------------------------------------------------

        Config settings = chart.getConfig();
        Block sets = chart.getSettings();

        if (settings.hasAxes())
        {
            if (sets.isPaddingRight())
            {
                // Lows move to the start of the domain only for an unstacked series, or for the
                // first series of a stack base.
                if (!sets.isStacked() || (sets.isStackBase() && chart.getStackIndex() == 0))
                {
                    double dataLeft = chart.getDomain().start.getValue();
                    int cnt = chart.getPointCount();

                    for (int i = 0; i < cnt; i++)
                    {
                        ChartSeries cell = chart.getPoint(i);
                        Bounds range = cell.getValueRange();
                        range.setLow(dataLeft);
                    }
                }
            }
            else if (sets.isDefaultPlacement())
            {
                // Each point's low is divided by the series total that getTotals().getTotal(true)
                // returns.
                double totalValue = chart.getTotals().getTotal(true);
                int cnt = chart.getPointCount();

                for (int i = 0; i < cnt; i++)
                {
                    ChartSeries cell = chart.getPoint(i);
                    Bounds range = cell.getValueRange();
                    range.setLow(range.getLow() / totalValue);
                }
            }
        }
        else // whole percentages, corrected to sum up to 100
        {
            boolean isDisplayedPercent = sets.isShowPercent();
            int cnt = chart.getSliceCount();
            int percentSum = 0;
            int percentSumPositive = 0;
            NestedArray pts = settings.getSortList();
            pts.setCapacity(cnt, false);

            for (int i = 0; i < cnt; i++)
            {
                ChartSeries cell = chart.getPoint(i);
                Bounds range = cell.getDisplayBounds();
                // Each slice's share is rounded half up to a whole percent; three equal slices
                // each give 33, which sum to 99.
                int percent = ((int) ((cell.getPieValue() / total) * 100 + 0.5));
                range.setLow(percent);

                if (isDisplayedPercent && cell.included)
                {
                    percentSumPositive += percent;
                }

                pts.set(i, cell);
                percentSum += percent;
            }

            // A sum of 0, as when every slice is zero, or exactly 100 needs no correction.
            // Otherwise the first |sum - 100| slices in the calculator's sort order each move one
            // point toward 100, so the 99 above becomes 34, 33, 33, with the first sorted slice
            // raised.
            if (percentSum != 0 && percentSum != 100)
            {
                Calculator misc = settings.getCalculator();
                misc.reset();
                pts.sort(misc);

                boolean shouldIncrement = percentSum < 100;
                percentSum = Math.abs(percentSum - 100);

                for (int i = 0; i < percentSum; i++)
                {
                    ChartSeries cell = (ChartSeries) pts.getOrNull(i);
                    Bounds range = cell.getDisplayBounds();
                    int inc = (shouldIncrement) ? +1 : -1;
                    range.setLow(range.getLow() + inc);

                    if (isDisplayedPercent && cell.included)
                    {
                        percentSumPositive += inc;
                    }
                }
            }

            if (isDisplayedPercent)
            {
                ChartSeries dataPoint = chart.getTotalPoint();
                // Stores the corrected sum of the included percentages as the total point's low.
                dataPoint.getValueRange().setLow(percentSumPositive);
            }
        }

        // Ranges are rebuilt on every percentage pass, after all lows are final.
        updateRanges();
        percentDirty = false;
    }

    private void updateRanges()
    {
        valueRange = buildRange(valueRange, true);
        // The value range takes the points in the order getPoints(true) gives and the percent
        // range in the order of getPoints(false); percentRange is null when the settings have no
        // percent range.
        percentRange = chart.getSettings().hasPercentRange() ? buildRange(percentRange, false) : null;
    }

    private SeriesRange buildRange(SeriesRange display, boolean axisReversed)
    {
        // An existing range object is reused, so anyone holding it sees the new contents.
        if (display == null)
            display = new SeriesRange(3);

        NestedArray pts = chart.getPoints(axisReversed);
        int cnt = pts.size();
        // Sized to the point count, then slot i holds the display bounds of point i.
        display.resize(cnt, false, true);

        for (int i = 0; i < cnt; i++)
        {
            ChartSeries cell = (ChartSeries) pts.getOrNull(i);
            display.getArray().set(i, cell.getDisplayBounds());
        }

        return display;
    }

    //------------------------------------------------------------------------------------------------

    /** The statistics are kept from now on; they are computed again on next use. */
    void activate()
    {
        active = true;
        // Both flags go dirty in either case, so the next getter recomputes.
        invalidate();
    }

    /** The statistics are no longer kept; they are computed again when activated. */
    void deactivate()
    {
        active = false;
        invalidate();
    }

    boolean isActive()
    {
        return active;
    }

    /**
     * The total of the series: with first set the sum of all its values, else the sum of the
     * values included in percentages.
     */
    double getValue(boolean first)
    {
        // getValue and getTotal both go through getTotalPositive, so they recompute the values
        // first when those are dirty.
        return getTotalPositive(first);
    }

    double getTotal(boolean overall)
    {
        return getTotalPositive(overall);
    }
}
