/*
 * Keeps a value axis's bounds and its major and minor tick steps, either fixed by the caller or
 * derived from the model's data range. updateSavedRange reads that range into savedMin and
 * savedMax. refreshView then turns it into bounds and steps through setItemCount on a linear scale
 * or applyFixedTicks on a log scale, and applyChanges walks the tick sequence to build the line
 * items and labels. needsRecalc guards refreshView and is cleared by setModelFlag and the
 * invalidate helpers. On a log scale the stored bounds and steps are base-10 exponents: they come
 * in through computeValue and toLogValue and go back out through roundIfLog.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellValue;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.core.ValueList;
import com.mirafen.core.ValueRef;
import com.mirafen.numeric.MathUtil;

/**
 * Value axis scale: bounds, tick steps and their auto flags.
 */
public class AxisScale2 extends ChartObject
{
    public byte kind = 1;

    /**
     * Data range last read from the model by updateSavedRange; it is the input for the automatic
     * bounds in setItemCount and applyFixedTicks.
     */
    private double savedMin, savedMax;
    /**
     * Current bounds; on a log scale these hold exponents, so 0 and 3 stand for 1 and 1000 once
     * passed through roundIfLog.
     */
    public double minValue, maxValue;
    /**
     * Spacing of major and minor ticks, in the same units as the bounds.
     */
    public double majorStep, minorStep;

    /**
     * The four auto flags: when one is set, that bound or step is recomputed from the data range
     * instead of being kept as set.
     */
    public boolean minAuto, maxAuto;
    public boolean majorAuto, minorAuto;
    public boolean logScale;

    /** Set once the ticks have been computed; cleared to force a recompute. */
    private boolean needsRecalc;
    /**
     * True while savedMin and savedMax match the model; clearing it makes updateSavedRange read
     * the data again.
     */
    private boolean rangeSaved;

    /**
     * One shared cursor over tick positions: firstTick resets it and nextTick advances it, so
     * starting a new walk restarts any walk in progress.
     */
    private ValueTracker tickSequence = new ValueTracker();
    /**
     * Tick values collected for labels by applyChanges; its count is what getStyleCount reports.
     */
    private ValueList labelList = new ValueList();
    /**
     * Per-object label cells loaded by prepareUpdate; while it is empty, findCell falls back to
     * the superclass.
     */
    private NestedArray labelCache = new NestedArray(NestedArray.class);

    /**
     * The step multipliers used for computing nice axis intervals.
     */
    private static final double[] NICE_MULTIPLES = {
        1, 2, 5, 10
    };
    /**
     * Geometric midpoints between neighbouring NICE_MULTIPLES (the square roots of 2, 10 and 50),
     * used as thresholds when rounding a per-interval distance to 1, 2, 5 or 10.
     */
    private static final double[] SQRT_STEPS = {
        1.414214, 3.162278, 7.071068
    };

    public short pattern;
    public double weight;

    AxisScale2(ChartContext2 book)
    {
        super(book);
    }

    /**
     * Copy constructor
     */
    protected AxisScale2(AxisScale2 source, CopyInfo log)
    {
        super(source, log);
    }

    @Override
    public CellArray newInstance(CopyInfo log)
    {
        return new AxisScale2(this, log);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo log)
    {
        // Copies bounds, steps and flags but clears needsRecalc and rangeSaved, so the copy reads
        // its own data range and recomputes its ticks; the tick tracker and the label lists are
        // not copied here.
        AxisScale2 old = (AxisScale2) source;
        majorStep = old.majorStep;
        minorStep = old.minorStep;

        minValue = old.minValue;
        maxValue = old.maxValue;
        savedMin = old.savedMin;
        savedMax = old.savedMax;
        minAuto  = old.minAuto;
        maxAuto  = old.maxAuto;
        majorAuto = old.majorAuto;
        minorAuto = old.minorAuto;
        logScale = old.logScale;
        
        needsRecalc = false;
        rangeSaved = false;

        pattern = old.pattern;
        weight  = old.weight;
        kind = old.kind;
        super.copy(source, log);
    }

    @Override
    public boolean isCategory()
    {
        return false;
    }

    @Override
    public boolean isSeriesAxis()
    {
        return false;
    }

    public boolean hasSourceData()
    {
        return getOwner().isSourceLinked();
    }

    @Override
    public double getValue()
    {
        return getDefaultWidth();
    }

    @Override
    public double getDefaultWidth()
    {
        // Picks the value from the inherited printable, visible and selected flags in that order:
        // the minimum, the maximum (the minimum when frozen), zero clamped into the bounds, or the
        // stored value. With bounds 5 to 40 the selected case gives 5; with bounds -10 to 40 it
        // gives 0.
        double value;
        if (printable) {
            value = minValue;
        } else if (visible) {
            value = isFrozen() ? minValue : maxValue;
        } else if (selected) {
            value = MathUtil.clampDouble(minValue, 0, maxValue);
        } else {
            value = this.value;
        }

        // On a log scale the exponent is turned back into a value, so 2 comes back as 100.
        return roundIfLog(value);
    }

    @Override
    public int getMaxIndex()
    {
        return getRowCount();
    }

    @Override
    public int toIndex(int value)
    {
        return value;
    }

    @Override
    public int getMinIndexFlag()
    {
        // Number of major intervals, since setItemCount makes forwardCount one more than that: 0
        // to 40 in steps of 5 gives 9 here minus one, so 8. FitPageTask reads this.
        return tickSequence.forwardCount - 1;
    }

    @Override
    public double getLineWidth() throws CellException
    {
        // The step and bound getters convert back through roundIfLog; on a log scale the default
        // major step 1 is reported as 10.
        return roundIfLog(majorStep);
    }

    @Override
    public double getRotation() throws CellException
    {
        return roundIfLog(maxValue);
    }

    @Override
    public double getScale() throws CellException
    {
        return roundIfLog(minValue);
    }

    @Override
    public double getOpacity() throws CellException
    {
        return roundIfLog(minorStep);
    }

    @Override
    public ValueList getLabels()
    {
        return labelList;
    }

    /** The maximum of the axis. */
    @Override
    public double getMax()
    {
        return maxValue;
    }

    @Override
    public int getStyleCount()
    {
        return labelList.count();
    }

    @Override
    public double convertValue(double value, boolean bound)
    {
        // Maps a value to its fraction along the axis: on bounds 0 to 40, 10 gives 0.25, and with
        // bound set 50 is clamped to 40 and gives 1.0. On a log scale the value first becomes an
        // exponent, so 100 on bounds 0 to 3 gives about 0.667. A zero or negative width returns 0
        // instead of dividing.
        double oldWidth = maxValue - minValue;
        double newValue = toLogValue(value);

        if (bound) {
            newValue = MathUtil.clampDouble(minValue, newValue, maxValue);
        }

        return (oldWidth > 0) ? (newValue - minValue) / oldWidth : 0;
    }

    @Override
    public int getCountFor(boolean stacked)
    {
        // Stacked layouts count rows; otherwise the count is the number of label values.
        return stacked ? getRowCount() : getStyleCount();
    }

    @Override
    public int getOffsetFor(int x, boolean stacked)
    {
        return x;
    }

    @Override
    public short getKind()
    {
        return 1;
    }

    /* Flag Methods */
    @Override
    public boolean isBold() throws CellException
    {
        // The font-style flag getters report the auto flags: bold is majorAuto, italic maxAuto,
        // underlined minAuto, wrapped minorAuto, and hidden is logScale.
        return majorAuto;
    }

    @Override
    public boolean isItalic() throws CellException
    {
        return maxAuto;
    }

    @Override
    public boolean isUnderlined() throws CellException
    {
        return minAuto;
    }

    @Override
    public boolean isWrapped() throws CellException
    {
        return minorAuto;
    }

    @Override
    public boolean isHidden() throws CellException
    {
        return logScale;
    }

    @Override
    public boolean isEditable()
    {
        // Editable only while the major step is automatic and the scale is linear.
        return majorAuto && !logScale;
    }

    @Override
    public void setProtected(boolean enable) throws CellException
    {
        // setProtected, setFrozen, setGridlines and setWrapped switch majorAuto, maxAuto, minAuto
        // and minorAuto. Turning a flag on re-reads the data range and marks the model so the
        // value is recomputed; turning it off keeps the current value as the fixed one.
        if (majorAuto != enable) {
            majorAuto = enable;
            if (enable) {
                invalidateAndRefresh();
            }
        }
    }

    @Override
    public void setFrozen(boolean enable) throws CellException
    {
        if (maxAuto != enable) {
            maxAuto = enable;
            if (enable) {
                invalidateAndRefresh();
            }
        }
    }

    @Override
    public void setGridlines(boolean enable) throws CellException
    {
        if (minAuto != enable) {
            minAuto = enable;
            if (enable) {
                invalidateAndRefresh();
            }
        }
    }

    @Override
    public void setWrapped(boolean _wrapped) throws CellException
    {
        if (minorAuto != _wrapped) {
            minorAuto = _wrapped;
            if (_wrapped) {
                invalidateAndRefresh();
            }
        }
    }

    @Override
    public void setValue(double value, boolean selected) throws CellException
    {
        boolean dirtyFlag = false;
        // A selected value is not stored, only the flag changes. Otherwise the value goes through
        // computeValue as a minimum, so on a log scale it must be positive.
        if (!selected) {
            double newValue = computeValue(value, false, true);
            if (this.value != newValue) {
                this.value = newValue;
                dirtyFlag = true;
            }
        }

        if (this.selected != selected) {
            this.selected = selected;
            dirtyFlag = true;
        }

        // One setModelFlag call covers both the value change and the selection change.
        if (dirtyFlag) {
            setModelFlag(false);
        }
    }

    @Override
    public void setUnlocked(boolean _absolute) throws CellException
    {
        // Changing the scale type invalidates the saved range, because the model range is read for
        // the current scale.
        if (logScale != _absolute) {
            logScale = _absolute;
            invalidateScale();
        }
    }

    @Override
    public void setWidth(double _width) throws CellException
    {
        // A major step is only accepted while majorAuto is off; computeValue rejects zero or
        // negative steps, and on a log scale steps below 10.
        if (!majorAuto) {
            double newWidth = computeValue(_width, true, true);
            if (majorStep != newWidth ) {
                majorStep = newWidth;
                setModelFlag(false);
            }
        }
    }

    public boolean setMaximum(double newMax) throws CellException
    {
        // On a log scale the maximum is rounded with ceilRounded and the minimum below with
        // floorRounded. Both return whether the stored bound changed, so setSize can mark the
        // model once.
        newMax = computeValue(newMax, false, false);
        if (maxValue != newMax) {
            maxValue = newMax;
            return true;
        } else {
            return false;
        }
    }

    public boolean setMinimum(double newMin) throws CellException
    {
        newMin = computeValue(newMin, false, true);
        if (minValue != newMin) {
            minValue = newMin;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setSize(double _width, double _height) throws CellException
    {
        // When both bounds are fixed, the new minimum (_width) must be below the new maximum
        // (_height) or throwBadArgument is called. With either bound automatic the check is
        // skipped and the automatic one is left alone.
        if (!minAuto && !maxAuto && _width >= _height) {
            throwBadArgument();
        }

        boolean dirty = false;
        if (!minAuto && setMinimum(_width)) {
            dirty = true;
        }

        if (!maxAuto && setMaximum(_height)) {
            dirty = true;
        }

        if (dirty) {
            setModelFlag(false);
        }
    }

    @Override
    public void setHeight(double _height) throws CellException
    {
        // Same rules as setWidth, applied to the minor step.
        if (!minorAuto) {
            double newHeight = computeValue(_height, true, true);
            if (minorStep != newHeight) {
                minorStep = newHeight;
                setModelFlag(false);
            }
        }
    }

    @Override
    public void applyChanges()
    {
        // Rebuilds the first row of items from the tick walk: the row is sized to 0, then
        // resizeItems is called with each tick start truncated to int.
        setArrayOfArrays(1);

        NestedArray row = getFirstItems();
        resizeItems(row, 0);

        /* Compute Lines */
        ValueTracker tick = firstTick(true);
        for ( ; tick != null; tick = nextTick()) {
            resizeItems(row, (int) tick.start);
        }

        /* Compute labels */
        if (model.labelOptions.isEnabled() || model.format.isVisible()) {
            // Labels are gathered only when the label options are enabled or the format is
            // visible; the walk started by firstTick(false) appends each tick start in order.
            int i = 0;
            labelList.setSize(i, false);
            tick = firstTick(false);
            for ( ; tick != null; tick = nextTick()) {
                labelList.add(tick.start);
            }
        } else {
            labelList.clear();
        }
    }

    @Override
    public void refreshView()
    {
        // Recomputes only after needsRecalc was cleared. Log scales get whole-decade ticks; linear
        // scales aim for at most 10 major intervals.
        if (!needsRecalc) {
            if (logScale) {
                applyFixedTicks();
            } else {
                setItemCount(10);
            }

            applyChanges();
            needsRecalc = true;
        }
    }

    @Override
    public CellValue computeCellValue(int obj, int style, CellValue info)
    {
        return renderCell(obj, style, info);
    }

    double computeValue(double newValue, boolean widthVal, boolean isMin) throws CellException
    {
        // Validates and converts a user bound or step. On a log scale, width values below 10 and
        // other values at or below 0 throw; the value then becomes its base-10 exponent, rounded
        // with floorRounded when isMin and ceilRounded otherwise. On a linear scale only
        // non-positive width values throw and the value is kept as given.
        double oldValue;

        if (logScale) {
            if (widthVal) {
                if (newValue < 10) {
                    throwBadArgument();
                }
            } else if (newValue <= 0) {
                throwBadArgument();
            }
            
            newValue = toLogValue(newValue);
            oldValue = (isMin) ? MathUtil.floorRounded(newValue) :
                        MathUtil.ceilRounded(newValue);
        } else {
            if (widthVal && newValue <= 0) {
                throwBadArgument();
            }

            oldValue = toLogValue(newValue);
        }
        return oldValue;
    }


    @Override
    ValueRef getPrimaryItemValue(int offset)
    {
        // Returns the workbook default reference when the owner is source-linked. Otherwise it
        // uses the first series of the first item: its values for a nonzero axis index and its
        // categories for index 0. It returns null when there are no columns or no items.
        Worksheet sheet = getOwnerView();

        if (hasSourceData()) {
            return getWorkbook().getDefaultRef();
        }

        if (sheet.getColumnCount() > 0) {
            CellBorderInfo items = sheet.getFirstItem();
            if (items.getCount() > 0) {
                ChartSeries series = items.getFirstSeries();
                return getAxisIndex() != 0 ?
                        series.getValuesRef() : series.getCategoriesRef();
            }
        }

        return null;
    }

    @Override
    void loadFlags()
    {
        // Defaults are all four auto flags on, a linear scale, bounds 0 to 1, major step 1 and
        // minor step 0.2; both cache flags are cleared so the first refresh reads the data.
        super.loadFlags();

        minorAuto = true;

        majorAuto = true;

        maxAuto = true;

        minAuto = true;
        savedMin = 0;
        minValue = 0;

        savedMax = maxValue = 1;

        majorStep = 1;
        minorStep = 0.2;

        rangeSaved = false;

        needsRecalc = false;

        logScale = false;
    }

    @Override
    void setModelFlag(boolean triggerScroll)
    {
        // Clearing needsRecalc here makes the next refreshView rebuild the ticks after any fixed
        // bound or step changes.
        needsRecalc = false;
        model.layoutState.invalidate(true);
        super.setModelFlag(triggerScroll);
    }

    @Override
    void setModelDirty(boolean triggerScroll)
    {
        model.layoutState.invalidate(true);
        super.setModelDirty(triggerScroll);
    }

    private void invalidateScale()
    {
        // Calls super.setModelFlag directly rather than the override: the layout is invalidated
        // with false, and ticks that updateSavedRange may just have rebuilt stay marked as
        // computed.
        needsRecalc = false;
        model.layoutState.invalidate(false);
        rangeSaved = false;
        updateSavedRange();
        super.setModelFlag(false);
    }

    private void invalidateAndRefresh()
    {
        // updateSavedRange may rebuild the ticks; setModelFlag then clears needsRecalc so they are
        // rebuilt again on the next refreshView.
        updateSavedRange();
        setModelFlag(false);
    }

    boolean hasAutoBounds()
    {
        // When no part is automatic, setItemCount and applyFixedTicks keep the stored values and
        // only recount the ticks.
        return minAuto || maxAuto || majorAuto || minorAuto;
    }

    @Override
    Cell findCell(int obj, int popup)
    {
        // Without loaded labels the superclass cell is used; for a source-linked owner its number
        // is divided by 100 into a new cell, so 250 becomes 2.5. With labels loaded, the cell is
        // looked up by object, then by popup index.
        if (labelCache.isEmpty()) {
            Cell cell = super.findCell(obj, popup);
            if (hasSourceData()) {
                return getWorkbook().createCell(cell.getNumericValue() / 100.0);
            }
            return cell;
        }

        NestedArray objectCache = (NestedArray) labelCache.getAt(obj);
        return (Cell) objectCache.getAt(popup);
    }

    @Override
    void prepareUpdate()
    {
        // Forces a fresh data range before the labels are reloaded into labelCache.
        rangeSaved = false;
        updateSavedRange();

        getSheetBounds().loadLabels(getAxisIndex(), getSheetIndex(), labelCache);
    }

    private void updateSavedRange()
    {
        // Reads the data only when the saved range is stale and a bound is automatic, since fixed
        // bounds never use it. It then clears needsRecalc and calls refreshView so the new range
        // takes effect at once.
        boolean shouldUpdate = !rangeSaved && (minAuto || maxAuto);
        if (shouldUpdate) {
            savedMin = model.getDataMin(logScale);
            savedMax = model.getDataMax(logScale);

            rangeSaved = true;
            needsRecalc = false;
            refreshView();
        }
    }

    private ValueTracker firstTick(boolean forward)
    {
        // Restarts the shared tracker; an empty sequence yields null, so the callers' loops do not
        // run.
        tickSequence.reset(forward);
        return (tickSequence.currentCount() <= 0) ? null : computeTick();
    }

    private ValueTracker nextTick()
    {
        // Stops once steps reaches the sequence count; ticks that report isSettled are skipped by
        // recursing to the next step.
        if (++tickSequence.steps >= tickSequence.currentCount()) {
            return null;
        }
        return (tickSequence = computeTick()).isSettled() ?
                    nextTick() :
                    tickSequence;
    }

    private ValueTracker computeTick()
    {
        // Log-scale walk: every tenth step resets target to the power of ten at minValue plus
        // (steps / 10) times minorStep, truncated. Each step passes target times (minor + 1)
        // raised to minorStep to advance. Other walks space ticks evenly from minValue by the step
        // the tracker's flag selects, then convert through roundIfLog.
        if (logScale && !tickSequence.flag) {
            int major = (int) ((tickSequence.steps / 10) * minorStep);
            int minor = (tickSequence.steps % 10);

            if (minor == 0) {
                tickSequence.target = roundIfLog(minValue + major);
            }

            double step = Math.pow(minor + 1, minorStep);
            tickSequence.advance(step * tickSequence.target);
        } else {
            double step = tickSequence.flag ? majorStep : minorStep;
            tickSequence.advance(roundIfLog(minValue + (step * tickSequence.steps)));
        }

        return tickSequence;
    }

    @Override
    public void setItemCount(int itemCount)
    {
        // Only automatic parts are recomputed; fixed bounds and steps stay, and the tick counts at
        // the end are recounted either way.
        if (hasAutoBounds()) {
            double newMin = minValue;
            double newMax = maxValue;

            double newMajor = majorStep;
            double newMinor = minorStep;

            double rangeMin = savedMin;
            double rangeMax = savedMax;

            boolean minMaxAuto = isFullyBounded();
            
            // Source-linked owners never shift. The extra headroom of shift also needs an unfrozen
            // axis and a non-stacked workbook, and any shifting needs both bounds automatic and a
            // non-empty data range.
            boolean shiftAllowed = !hasSourceData();
            boolean shift = shiftAllowed && allowsLayoutShift();
            boolean applyNegShift = false;
            boolean applyPosShift = false;
            boolean shiftAxis = (shift || shiftAllowed) && minMaxAuto && rangeMin != rangeMax;

            if (!shiftAxis) {
                // Ignore shifting.
            } else if (rangeMin > 0 && rangeMax > 0) {
                // For all-positive data whose maximum is at most 1.2 times the minimum, the
                // minimum is lowered instead of being snapped to 0. Data 100 to 110 has width 10,
                // so the minimum becomes about 93.33 and, with shift, the maximum about 110.5.
                // Data 10 to 100 fails the test and later starts at 0.
                if (rangeMin * 1.2 >= rangeMax) {
                    // Only shift for positive
                    double axisWidth = rangeMax - rangeMin;

                    if (shift) {
                        applyPosShift = true;
                        rangeMax += (axisWidth * 0.049999999999997);
                    }
                    if (shiftAllowed) {
                        applyNegShift = true;
                        rangeMin -= (axisWidth * 0.666666666666667);
                    }
                }
            } else if (rangeMin < 0 && rangeMax < 0) {
                // Mirror case for all-negative data: the maximum is raised by two thirds of the
                // width and, with shift, the minimum is lowered by about 5% of it.
                if (MathUtil.absolute(rangeMax) * 1.2 >= MathUtil.absolute(rangeMin)) {
                    // Only shift for negative
                    double axisWidth = rangeMax - rangeMin;

                    if (shift) {
                        applyNegShift = true;
                        rangeMin -= (axisWidth * 0.049999999999997);
                    }
                    if (shiftAllowed) {
                        applyPosShift = true;
                        rangeMax += (axisWidth * 0.666666666666667);
                    }
                }
            }

            // Bounds not already shifted are pulled to include zero: a positive minimum becomes 0
            // and a negative maximum becomes 0. Otherwise, with shift, the bound grows by about 5%
            // away from zero.
            if (!applyNegShift) {
                rangeMin = rangeMin > 0 ? 0 :
                                (!shift) ? rangeMin :
                                    (rangeMin * 1.049999999999997);
            }

            if (!applyPosShift) {
                rangeMax = rangeMax < 0 ? 0 :
                                (!shift) ? rangeMax :
                                    (rangeMax * 1.049999999999997);
            }

            // A zero-width range would give a zero step, so it is widened by 1.
            if (rangeMin == rangeMax) {
                ++rangeMax;
            }

            // Adjust minimum and maximum
            int i;
            // Tries itemCount intervals, then one fewer each pass, until the rounded bounds fit in
            // itemCount major steps. Data 0 to 37 with itemCount 10 and no shift gives 3.7 per
            // interval, step 5, bounds 0 to 40 and 8 intervals, so the first pass stops.
            for (i = itemCount; i > 0; i--) {
                double distance;

                // Pick a nice major step for i intervals
                if (majorAuto) {
                    distance = maxAuto ? rangeMax : maxValue;

                    double rawMin = minAuto ? rangeMin : minValue;
                    distance -= rawMin;
                    distance = MathUtil.absolute(distance);
                    distance /= i;

                    // (int) truncates toward zero, so distances below 1 need one less: 0.37 gives
                    // 0, then -1, unit 0.1 and a normalized distance of 3.7.
                    int step = (int) MathUtil.log10(distance);
                    if (distance < 1) {
                        --step;
                    }

                    double unit = MathUtil.powerOfTen(step);

                    // Adjust step
                    distance /= unit;

                    // Pick 1, 2, 5 or 10.
                    for (step = 0; step < 3; ++step) {
                        // The first threshold the normalized distance falls below picks the
                        // multiple: 3.7 passes 1.414 and 3.162 but not 7.071, giving 5, and 7.071
                        // or more leaves step at 3, giving 10.
                        if (distance < SQRT_STEPS[step]) {
                            break;
                        }
                    }

                    newMajor = (NICE_MULTIPLES[step] * unit);
                    if (!minorAuto) {
                        // A fixed minor step is a floor for the major step.
                        newMajor = Math.max(newMajor, newMinor);
                    }
                }

                if (minAuto) {
                    // With only one bound automatic, that bound is placed a whole number of major
                    // steps (snapToStep) away from the fixed one.
                    newMin = roundStep(rangeMin, newMajor, shift);
                    if (!maxAuto) {
                        distance = newMax - snapToStep(newMax, newMin, newMajor);
                        newMin = distance;
                    }
                }

                if (maxAuto) {
                    newMax = roundStep(rangeMax, newMajor, shift);
                    if (!minAuto) {
                        distance = snapToStep(newMax, newMin, newMajor);
                        newMax = newMin + distance;
                    }
                }

                if (newMin >= newMax) {
                    // Keep the minimum below the maximum
                    newMin = newMax - newMajor;
                }

                // Stop once the step yields no more than itemCount intervals.
                distance = newMax - newMin;
                // A fixed major step needs only one pass.
                if (!majorAuto || (distance / newMajor) <= itemCount) {
                    break;
                }
            }

            // Adjust count if fewer are requested
            if (i <= 1) {
                // When the loop ran down to one interval or none, the major step becomes the whole
                // span, giving a single interval.
                newMajor = (newMax - newMin);
            }

            // An automatic minor step is a fifth of the major step; a fixed one may not exceed it.
            // Both are then capped by clampStep.
            newMinor = minorAuto ? (newMajor/5) : Math.min(newMajor, newMinor);
            newMajor = clampStep(newMajor, newMin, newMax);
            newMinor = clampStep(newMinor, newMin, newMax);

            minValue = newMin;
            majorStep = newMajor;
            maxValue = newMax;
            minorStep = newMinor;
        }

        // Each count is intervals plus one. The 0.00002 absorbs rounding, so a span of 0.3 in
        // steps of 0.1, computed as 2.9999999999999996, still counts 3 intervals and 4 ticks.
        tickSequence.forwardCount  = (int) ((maxValue - minValue) / majorStep + .00002) + 1;
        tickSequence.backwardCount = (int) ((maxValue - minValue) / minorStep + .00002) + 1;
    }

    private double snapToStep(double newMax, double newMin, double newUnit)
    {
        // Returns the distance |newMax - newMin| rounded with ceilRounded to a whole count of
        // newUnit steps.
        return newUnit * (int) MathUtil.ceilRounded((MathUtil.absolute(newMax - newMin) / newUnit));
    }

    private double roundStep(double value, double u, boolean flag)
    {
        // Zero stays 0; other values are rounded away from zero to a multiple of u, with the sign
        // restored at the end.
        if (value == 0) {
            return 0;
        }

        double val = MathUtil.absolute(value);
        double res = val / u;
        int r = ((int) (res + 1));
        // A value already on a multiple is kept unless flag is set. For 40 with u 5, r is 9,
        // reduced to 8, giving 40; with flag set the result is 45. 37 gives 40 either way.
        if (!flag && (res + 1) - r < 0.00002) {
            r -= 1;
        }

        val = u * r;
        return (value < 0) ? -val : val;
    }

    private double clampStep(double step, double min, double max)
    {
        double w = max - min;
        // Caps the count at 500 steps per span: a width of 1000 with step 1 becomes step 2.
        if (w / step > 500) {
            step = (w / 500.0);
        }
        return step;
    }

    private boolean isFullyBounded()
    {
        return minAuto && maxAuto;
    }

    private void applyFixedTicks()
    {
        // Log scales use whole decades: the data range becomes exponents, is put in order, widened
        // to include exponent 0, and given a major step of 1 when that step is automatic. Data 1
        // to 1000 gives exponents 0 to 3, so ticks at 1, 10, 100 and 1000.
        if (hasAutoBounds()) {
            double newMin = minValue;
            double newMax = maxValue;

            double newMajor = majorStep;
            double newMinor = minorStep;

            double rangeMin = savedMin;
            double rangeMax = savedMax;
            rangeMin = toLogValue(rangeMin);
            rangeMax = toLogValue(rangeMax);

            if (rangeMin > rangeMax) {
                double swap = rangeMin;
                rangeMin = rangeMax;
                rangeMax = swap;
            }

            /* Ensure low =< 0 and high >= 0 */
            if (rangeMin > 0) {
                rangeMin = 0;
            }

            if (rangeMax < 0) {
                rangeMax = 0;
            }

            if (rangeMin == rangeMax) {
                rangeMax += 1;
            }

            if (majorAuto) {
                newMajor = 1;
            }

            /* Set minimum */
            if (minAuto) {
                newMin = MathUtil.floorRounded(rangeMin);
                if (!maxAuto) {
                    double distance = newMax - newMin;
                    distance = MathUtil.ceilRounded(distance / newMajor);
                    newMin = newMax - (newMajor * distance);
                }
            }

            /* Set maximum */
            if (maxAuto) {
                newMax = MathUtil.ceilRounded(rangeMax);
                if (!minAuto) {
                    newMax = newMin + (newMajor * MathUtil.ceilRounded((newMax - newMin) / newMajor));
                }
            }

            // With both bounds automatic, the maximum is aligned to a whole number of major steps
            // above the minimum.
            if (isFullyBounded()) {
                newMax = newMin + (newMajor * MathUtil.ceilRounded((newMax - newMin) / newMajor));
            }

            if (minorAuto) {
                newMinor = newMajor;
            }

            minValue = newMin;
            majorStep = newMajor;
            maxValue = newMax;
            minorStep = newMinor;
        }

        tickSequence.forwardCount  = (int) ((maxValue - minValue) / majorStep + .00002) + 1;
        // The minor count is ten per minor-step span, matching the groups of ten steps in
        // computeTick's log walk.
        tickSequence.backwardCount = (int) ((maxValue - minValue) / minorStep) * 10;
    }

    private double toLogValue(double value)
    {
        if (logScale) {
            // Non-positive values map to exponent 0 instead of failing.
            return (value <= 0) ? 0 : MathUtil.log10(value);
        }

        return value;
    }

    private double roundIfLog(double value)
    {
        if (logScale) {
            // Truncates to an int exponent before raising ten, so 2.7 is reported as 100.
            return MathUtil.powerOfTen((int)value);
        }

        return value;
    }

    private boolean allowsLayoutShift()
    {
        // Headroom shifting is off for frozen axes and stacked workbooks.
        return !isFrozen() && !getWorkbook().isStacked();
    }

    /**
     * Sets the line pattern and weight of the axis.
     */
    public void setStyle(short pattern, short weight)
    {
        this.pattern = pattern;
        this.weight = weight;
    }

    @Override
    public CellValue getCellValue(int obj, int style, CellValue result)
    {
        return computeCellValue(obj, style, result);
    }

    /** The position of tick i on the scale. */
    @Override
    public int getOffset(int i)
    {
        return getOffsetFor(i, false);
    }

    /** A value axis is picked as a whole. */
    @Override
    public boolean isSelectable()
    {
        return true;
    }

    /** The scale follows the data unless its bounds are fixed. */
    @Override
    public boolean isResizable()
    {
        return hasAutoBounds();
    }
}
