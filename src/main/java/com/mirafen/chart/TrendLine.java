/*
 * Keeps a chart trend line's settings and computes its curve on demand, caching the result.
 * Setters check the argument, store it only on a change and call refresh, which can mark the curve
 * dirty, notify the owning series, rebuild the generated label and flag the sheet changed.
 * getCurve recomputes only while dirty: kind 4 averages a sliding window, and kinds -1 to 3 solve
 * a least-squares fit through an SVD, then evaluate it at evenly spaced x samples. The fit helpers
 * hand data between slots of the config's matrix array, and extractCoefficients swaps slots 0 and
 * 1, so their call order matters.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.numeric.MathUtil;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.Visitor;

public class TrendLine extends LayoutState {

    /**
     * The label text that is shown; updateLabelText overwrites it whenever customLabel is true.
     */
    private StringSink labelText;
    /**
     * When true, updateLabelText regenerates labelText. setCustomLabel stores the caller's text
     * only when this is false.
     */
    private boolean customLabel;
    /**
     * The value the fit is shifted or scaled by (see applyOffset). NaN means none, and getValue
     * reports that case as 0.
     */
    public double value;
    /**
     * The amount the sampled x range is extended before the first point; fillVandermonde caps it
     * at the axis's max value. Kind 4 ignores it.
     */
    public double backward;
    /**
     * Like backward, but added after the last point and capped at the axis's max limit.
     */
    public double forward;
    public boolean equation;
    public boolean rSquared;
    /**
     * The moving-average window length for kind 4, which also appears in that kind's generated
     * label. setOrder keeps it between 2 and one below the point count.
     */
    public int order;
    /**
     * For kind 0, the number of x-power columns, cut to one fewer than the point count. For
     * example, period 4 with 3 points gives the columns x and x².
     */
    public int period;
    /**
     * Selects the fit in getCurve: -1 fitLinear, 0 fitPolynomial, 1 fitLogarithmic, 2
     * fitExponential, 3 fitPower, 4 moving average. resetState sets -1.
     */
    public short kind;
    public ValueTracker labelLayout;

    private CellBorderInfo sheet;
    /**
     * Set by markDirty and cleared only by getCurve after it recomputes, so the curve is rebuilt
     * at most once per change.
     */
    private boolean dirty;
    /** The legend entry of the trend line. */
    public LegendEntry legendEntry;
    /** The line the trend line is drawn with. */
    public ColumnFormat lineFormat = new ColumnFormat();
    /**
     * The cached result of getCurve. It is null when there were too few points or the solve
     * failed; otherwise it is reused and refilled in place.
     */
    private SeriesRange curve;
    /**
     * The x range of the fitted points, written by fillDesignMatrix and read by fillVandermonde on
     * numeric x axes, so the design matrix must be filled first.
     */
    private double minX;
    private double maxX;

    TrendLine(CellBorderInfo owner) {
        sheet = owner;
        legendEntry = new LegendEntry(owner, LegendEntry.TREND_LINE, -1);
        labelLayout = new DefaultValueTracker(this);
        labelText = new StringSink();
    }

    protected TrendLine(TrendLine sink, CopyInfo info) {
        super(sink, info);
    }

    @Override
    public CellArray createCopy(CopyInfo info) {
        return new TrendLine(this, info);
    }

    @Override
    public void copyFrom(CopyableValue value, CopyInfo info) {
        TrendLine source = (TrendLine) value;
        labelText = (StringSink) ChartMath.copyField(source.labelText, info);
        labelLayout = (DefaultValueTracker) ChartMath.copyField(source.labelLayout, info);
        customLabel = source.customLabel;
        equation = source.equation;
        rSquared = source.rSquared;
        this.value = source.value;
        backward = source.backward;
        forward = source.forward;
        order = source.order;
        period = source.period;
        kind = source.kind;

        super.copyFrom(value, info);

        // sheet is copied before the legend entry is built, so the new entry belongs to the copied
        // owner. The cached curve and dirty flag are not copied, so markDirty forces a recompute.
        sheet = (CellBorderInfo) ChartMath.copyObject(source.sheet, info);
        lineFormat = (ColumnFormat) ChartMath.copy(source.lineFormat, info);
        legendEntry = new LegendEntry(sheet, LegendEntry.TREND_LINE, -1);
        legendEntry.copyFrom(source.legendEntry, info);
        markDirty();
    }

    /** The trend line was read with the given series, whose line it is drawn with. */
    public void setSeries(CellBorderInfo series) {
        // This assigns the series format's lineFormat object itself rather than a duplicate, so
        // later changes to it also show on this trend line.
        lineFormat = series.getFormat().lineFormat;
        markDirty();
    }

    /** The trend line is drawn with the automatic line. */
    public boolean isDefault() {
        return lineFormat.isAuto();
    }

    LegendEntry getLegendEntry(CellBorderInfo series, int index) {
        // A single legend entry is rebound on every call, so an entry returned earlier now
        // reflects the latest series and index.
        legendEntry.bind(series, index);
        return legendEntry;
    }

    public int getDefaultHeight() {
        return 30;
    }

    public int getDefaultWidth() {
        return 0;
    }

    public double getBackward() {
        return backward;
    }

    public double getForward() {
        return forward;
    }

    public int getSeriesIndex() {
        return sheet.getSeriesList().indexOf(this);
    }

    public double getValue() {
        return isUndefined() ? 0 : value;
    }

    public String getLabelText() {
        return labelText.toString();
    }

    public int getPeriod() {
        return period;
    }

    public int getOrder() {
        return order;
    }

    public int getDataCount() {
        return sheet.getSheetIndex();
    }

    public short getKind() {
        return kind;
    }

    public boolean isUndefined() {
        return Double.isNaN(value);
    }

    public boolean isCustomLabel() {
        return customLabel;
    }

    @Override
    public boolean isActive() {
        return activeFlag.isSet();
    }

    public boolean isEquationShown() {
        return equation;
    }

    public boolean isRSquaredShown() {
        return rSquared;
    }

    public StringSink writeLabel(StringSink writer) {
        writer.append(labelText);
        return writer;
    }

    public void setEquation(boolean show) {
        // Only a real change refreshes. refresh(false, false, false) leaves the curve alone and
        // passes false to sheet.setChanged.
        if (!( equation == show)) {
            equation = show;
            refresh(false, false, false);
        }
    }

    public void setRSquared(boolean show) {
        if (!( rSquared == show)) {
            rSquared = show;
            refresh(false, false, false);
        }
    }

    public void setBackward(double value) throws CellException {
        if (!(ChartMath.isValidValue(value))) {
            throwBadArgument();
        }

        if (!( backward == value)) {
            backward = value;
            // A change alters the sampled x range, so the curve is marked dirty, the series
            // notified and the sheet flagged as changed.
            refresh(true, true, false);
        }
    }

    public void setForward(double value) throws CellException {
        if (!(ChartMath.isValidValue(value))) {
            throwBadArgument();
        }

        if (!( forward == value)) {
            forward = value;
            refresh(true, true, false);
        }
    }

    public void setValue(double value, boolean value1, boolean b) {

        // When value1 is true, the argument is discarded and NaN is stored. Because NaN never
        // equals NaN, this path always counts as a change; even an already-NaN value is reassigned
        // and refreshed when b is set.
        if (value1) {
            value = Double.NaN;
        }

        if (!( this.value == value)) {
            this.value = value;
            // With b false, the value is stored without marking the curve dirty, so a cached curve
            // keeps the old offset until something else calls markDirty.
            if (b) {
                refresh(false, true, false);
            }
        }
    }

    public void setPeriod(int value) throws CellException {
        if (!(ChartMath.isValidInt(value))) {
            throwBadArgument();
        }

        if (!( period == value)) {
            period = value;
            // Period sets kind 0's power columns, so the curve is rebuilt. The label is not,
            // because the generated text for fit kinds does not include the period.
            refresh(false, true, false);
        }
    }

    public void setOrder(int value) throws CellException {
        // Valid orders run from 2 to one below sheet.getPointCount(); with 5 points that is 2 to
        // 4.
        if (!(value >= 2 && value < sheet.getPointCount())) {
            throwBadArgument();
        }

        if (order != value) {
            order = value;
            // The third flag also rebuilds the label, because the kind-4 label text contains the
            // order.
            refresh(false, true, true);
        }
    }

    public void setCustomLabel(String text, boolean custom, boolean b) {
        // The flag is stored before the text, and the text is applied only when custom is false.
        // With custom true and b set, refresh regenerates the label and the passed text has no
        // effect.
        customLabel = custom;

        if (!custom) {
            labelText.setText(text);
        }

        if (b) {
            refresh(false, false, true);
        }
    }

    public boolean isFitKind() {
        // Kinds 0 to 3 count as fit kinds; -1 and 4 do not, although getCurve still fits -1
        // through fitLinear.
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                return true;
        }

        return false;
    }

    // every kind except the moving average (4) fits a curve
    boolean hasCurve() {
        return kind != 4;
    }

    boolean isLinearKind() {
        return kind == 0;
    }

    void applyTo(Visitor visitor) {
        labelLayout.accept(visitor);
    }

    void resetLayout() {
        labelLayout.reset();
    }

    void updateLayout() {
        labelLayout.update();
    }

    @Override
    final Config getConfig() {
        return sheet.getConfig();
    }

    final ArrayBlock[] getMatrixArray() {
        return getConfig().getMatrices();
    }

    final Calculator getCalcContext() {
        return sheet.getEvaluator();
    }

    final Worksheet getDataSeries() {
        return sheet.getWorksheet();
    }

    double getExtent(boolean isFrontMode) {
        // Kind 4 reports no extent in either direction. Other kinds give forward in front mode and
        // backward otherwise.
        return hasCurve() ? isFrontMode ? forward : backward : 0;
    }

    @Override
    void pasteSnapshot(Snapshot clipboardData) {
        // After the superclass step, one format is added: a ColorIndex built from getDefaultWidth
        // (0), with getDefaultHeight (30).
        super.pasteSnapshot(clipboardData);

        int width = getDefaultWidth();

        clipboardData.formats.add(new ColorIndex(width), getDefaultHeight());
    }

    @Override
    void resetState() {
        // Unlike initialize, this sets kind -1 and customLabel true, so the final updateLabelText
        // writes the generated kind -1 label. markDirty forces a new curve.
        activeFlag.set(false);
        labelLayout.clear();
        equation = false;
        rSquared = false;
        value = Double.NaN;
        backward = 0;
        forward = 0;
        order = 2;
        period = 2;
        kind = -1;
        customLabel = true;
        markDirty();
        updateLabelText();
    }

    public void copyActiveState(CellBorderInfo chart) {
        activeFlag.set(chart.active);
    }

    @Override
    void markChanged() {
        refresh(false, false, false);
    }

    void refresh(boolean markSheetChanged, boolean resetCurve, boolean updateLabel) {
        // The curve is marked dirty before the series is notified, so a getCurve call made during
        // notification already recomputes.
        if (resetCurve) {
            markDirty();
            sheet.notifyChanged();
        }

        if (updateLabel) {
            updateLabelText();
        }

        // markSheetChanged is passed through as given, so false is also sent to the sheet rather
        // than skipped.
        sheet.setChanged(markSheetChanged);
    }

    void markDirty() {
        dirty = true;
    }

    void clearCache() {
        labelLayout.invalidateCache();
    }

    void invalidate() {
        updateLabelText();
        markDirty();
    }

    void updateLabelText() {
        // Only generated labels are rebuilt; text stored through setCustomLabel with custom false
        // stays as it is.
        if (customLabel) {
            final Config config = getConfig();
            String units = sheet.getUnitSuffix();

            String text;

            // Kind 4 formats its own message with the order and unit suffix. Other kinds pick a
            // per-kind message key that is nested into a shared message; a kind outside -1 to 3
            // leaves that key at 0.
            if (kind == 4) {
                text = config.format(1073741860, String.valueOf(order), units);
            } else {
                int formula = 0;

                switch (kind) {
                    case -1:
                        formula = 1073741855;
                        break;
                    case 0:
                        formula = 1073741856;
                        break;
                    case 1:
                        formula = 1073741857;
                        break;
                    case 2:
                        formula = 1073741858;
                        break;
                    case 3:
                        formula = 1073741859;
                        break;
                }

                text = config.formatWithKey(1073741830, formula, units);
            }

            labelText.setText(text);
        }
    }

    /**
     * density is the number of samples per step between adjacent point positions, passed on to
     * fillVandermonde; fitLinear ignores it and uses 1. While dirty is false, the cached curve is
     * returned unchanged.
     */
    public SeriesRange getCurve(int density) {
        if (dirty) {
            if (kind == 4) {
                fitMovingAverage();
            } else {
                // Kinds other than 4 read their points from sheet.getFitSource and need at least
                // two; kind 4 reads from getFitData instead.
                NestedArray valueList = sheet.getFitSource();

                if (valueList.size() > 1) {
                    switch (kind) {
                        case -1:
                            fitLinear(valueList);
                            break;
                        case 0:
                            fitPolynomial(valueList, density);
                            break;
                        case 1:
                            fitLogarithmic(valueList, density);
                            break;
                        case 2:
                            fitExponential(valueList, density);
                            break;
                        case 3:
                            fitPower(valueList, density);
                            break;
                    }
                } else {
                    curve = null;
                }
            }

            // dirty is cleared even when no case matched, so a kind outside the switch keeps the
            // previous curve.
            dirty = false;
        }

        return curve;
    }

    private NestedArray getFitData() {
        CellPane style = getDataSeries().getRowStyle(0);

        // Uses the owner's default data unless the config is extended and the first row style is a
        // date or numeric axis. In that case it builds an array of sheet.getValueAt for every
        // point index.
        if (!getConfig().isExtended() || !(style.isDateKind() || style.isNumeric())) {
            return sheet.getDefaultData();
        } else {
            NestedArray array = getConfig().createNestedArray();

            final int count = sheet.getPointCount();
            array.resize(count, false);

            for (int i = 0; i < count; i++) {
                array.put(i, sheet.getValueAt(i));
            }

            array.finish();

            return array;
        }
    }

    private void fitMovingAverage() {
        NestedArray data = getFitData();

        int dataSize = data.size();
        // Each full window produces one average, so span = points − (order − 1). For example, 6
        // points with order 3 give 4 averages; fewer than 2 averages clear the curve.
        int span = dataSize - (order - 1);

        if (span > 1) {
            ChartObject axisObject = getDataSeries().getRowStyle(0).axisObject;

            ArrayBlock[] arrays = getMatrixArray();

            ArrayBlock resultArray = arrays[0];
            ArrayBlock xValueArray = arrays[1];
            ArrayBlock temp = arrays[2];

            resultArray.resize(span, 1);
            xValueArray.resize(span, 1);
            temp.resize(dataSize, 1);

            DataPoint p;
            double average;
            double x;
            int validCount = 0;
            double sum = 0;
            int resultIndex = 0;
            boolean hasUndefined = false;
            boolean xAxisNumeric = getDataSeries().getRowStyle(0).isNumeric();

            // The running sum and count cover the window from resultIndex to i. For example, y
            // values 2, 4, 6, 8 with order 2 give averages 3, 5 and 7, dropping the oldest value
            // after each use.
            for (int i = 0; i < dataSize; i++) {
                p = (DataPoint) data.get(i);

                double ypoint0 = p.getValue();

                if (p.hasValue()) {
                    sum += ypoint0;
                    validCount++;
                } else {
                    // Missing values are stored as NaN in temp, so dropping them later leaves sum
                    // and validCount untouched.
                    ypoint0 = Double.NaN;
                }

                Cell cell = temp.getCell(i, 0);
                cell.setNumber(ypoint0);

                if (i >= order - 1) {
                    if (validCount > 0) {
                        average = sum / validCount;
                    } else {
                        // A window with no values yields NaN, and hasUndefined makes
                        // storeCurvePoints skip such points instead of zeroing them.
                        average = Double.NaN;
                        hasUndefined = true;
                    }

                    if (xAxisNumeric) {
                        x = p.getAxisValue();
                    } else {
                        // the category position from 0, as the fitted curves are drawn
                        // (fillVandermonde's drawn range is 0 to count - 1)
                        x = axisObject.toLinear(p.getPosition()) - 1;
                    }

                    resultArray.getCell(resultIndex, 0).setNumber(average);
                    xValueArray.getCell(resultIndex, 0).setNumber(x);

                    // drop the value that leaves the averaging window
                    double value = temp.getCell(resultIndex, 0).getNumber();
                    if (!Double.isNaN(value)) {
                        validCount--;
                        sum -= value;

                    }

                    resultIndex++;
                }
            }

            storeCurvePoints(resultArray, xValueArray, hasUndefined);
        } else {
            curve = null;
        }
    }


    /**
     * Shows the steps shared by the least-squares kinds. Fill y into slot 0 and x powers into slot
     * 1, shift y by value, and sample x into slot 2. Then solve and evaluate, shift back, refill
     * slot 1 with drawing x positions and store. Density is fixed at 1, and the single column
     * gives a·x plus a constant.
     */
    private void fitLinear(NestedArray dataPoints) {
        final ArrayBlock[] matrices = getMatrixArray();

        fillDesignMatrix(dataPoints, matrices[0], matrices[1], true);

        // applyOffset flags slot 3 with whether value is undefined; extractCoefficients, given
        // index 4, reads that cell to decide whether to fit an intercept.
        applyOffset(matrices, true, true);

        NestedArray data = getFitData();

        fillVandermonde(data, matrices[2], dataPoints.size(), 1, false, false, true);

        if (extractCoefficients(matrices, 4, false)) {
            // After the swap in extractCoefficients, slot 0 holds the fitted values, so the offset
            // is added back to them and not to the data.
            applyOffset(matrices, false, true);

            // Slot 1 is overwritten with drawing x positions (countRangeOnly). Its column 0 holds
            // x itself, the only column storeCurvePoints reads.
            fillVandermonde(data, matrices[1], dataPoints.size(), 1, false, true, true);

            storeCurvePoints(matrices[0], matrices[1], false);
        } else {
            curve = null;
        }
    }

    /**
     * Follows fitLinear's steps but honours density and uses up to period power columns, giving c
     * + Σ a_i·x^(i+1). With checkLogScale false, date axes use the positions 1 to count.
     */
    private void fitPolynomial(NestedArray dataPoints, int density) {
        final ArrayBlock[] matrices = getMatrixArray();

        fillDesignMatrix(dataPoints, matrices[0], matrices[1], false);

        applyOffset(matrices, true, true);

        NestedArray data = getFitData();

        fillVandermonde(data, matrices[2], dataPoints.size(), density, false, false, false);

        if (extractCoefficients(matrices, 4, false)) {
            applyOffset(matrices, false, true);

            fillVandermonde(data, matrices[1], dataPoints.size(), density, false, true, false);

            storeCurvePoints(matrices[0], matrices[1], false);
        } else {
            curve = null;
        }
    }

    /**
     * isLogarithmic makes the solve fit ln y, so with its single x column the evaluated curve is
     * c·a^x. The offset is applied as a divisor, and a value of 0 or less counts as none.
     */
    private void fitLogarithmic(NestedArray dataPoints, int density) {
        final ArrayBlock[] matrices = getMatrixArray();

        fillDesignMatrix(dataPoints, matrices[0], matrices[1], true);

        applyOffset(matrices, true, false);

        NestedArray data = getFitData();

        fillVandermonde(data, matrices[2], dataPoints.size(), density, false, false, true);

        if (extractCoefficients(matrices, 4, true)) {
            applyOffset(matrices, false, false);

            fillVandermonde(data, matrices[1], dataPoints.size(), density, false, true, true);

            storeCurvePoints(matrices[0], matrices[1], false);

        } else {
            curve = null;
        }
    }

    /**
     * Replaces both the fitted and the sampled x by ln x and fits linearly in it, giving a·ln x +
     * c. Index 3 always fits an intercept, and no offset is applied.
     */
    private void fitExponential(NestedArray dataPoints, int density) {
        final ArrayBlock[] matrices = getMatrixArray();

        fillDesignMatrix(dataPoints, matrices[0], matrices[1], true);

        logTransform(matrices[1]);

        NestedArray data = getFitData();

        // logX lets fillVandermonde raise a non-positive start to 0.5 on axis kind 2 when backward
        // is set, before the log is taken.
        fillVandermonde(data, matrices[2], dataPoints.size(), density, true, false, true);

        logTransform(matrices[2]);

        if (extractCoefficients(matrices, 3, false)) {
            fillVandermonde(data, matrices[1], dataPoints.size(), density, false, true, true);

            storeCurvePoints(matrices[0], matrices[1], false);
        } else {
            curve = null;
        }
    }

    /**
     * Like fitExponential, but ln y is fitted as well, so the curve is c·(e^b)^(ln x), which
     * equals c·x^b.
     */
    private void fitPower(NestedArray dataPoints, int density) {
        final ArrayBlock[] matrices = getMatrixArray();

        fillDesignMatrix(dataPoints, matrices[0], matrices[1], true);

        logTransform(matrices[1]);

        NestedArray data = getFitData();

        fillVandermonde(data, matrices[2], dataPoints.size(), density, true, false, true);

        logTransform(matrices[2]);

        if (extractCoefficients(matrices, 3, true)) {
            fillVandermonde(data, matrices[1], dataPoints.size(), density, false, true, true);

            storeCurvePoints(matrices[0], matrices[1], false);
        } else {
            curve = null;
        }
    }


    /**
     * Reuses the existing SeriesRange. With allowEmptyCells, points are rebuilt by addPoint and
     * NaN y values are dropped; otherwise the range is resized to exactly the row count and any
     * NaN x or y becomes 0.
     */
    private void storeCurvePoints(ArrayBlock yMatrix, ArrayBlock xMatrix, boolean allowEmptyCells) {
        if (curve == null) {
            curve = new SeriesRange(2);
        }

        int size = yMatrix.getRows();

        if (allowEmptyCells) {
            curve.resize(0, true, false);

            for (int i = 0; i < size; i++) {
                double x = xMatrix.getCell(i, 0).getNumber();
                double y = yMatrix.getCell(i, 0).getNumber();

                if (!Double.isNaN(y)) {
                    curve.addPoint(x, y);
                }
            }
        } else {
            curve.resize(size, true, true);

            for (int i = 0; i < size; i++) {
                final Bounds point = curve.getPoint(i);

                double x = xMatrix.getCell(i, 0).getNumber();

                if (Double.isNaN(x)) {
                    x = 0;
                }

                double y = yMatrix.getCell(i, 0).getNumber();

                if (Double.isNaN(y)) {
                    y = 0;
                }

                point.setX(x);
                point.setY(y);
            }
        }
    }


    /**
     * Writes evenly spaced x samples, one row each, with their powers in the columns. size only
     * caps kind 0's column count.
     */
    private void fillVandermonde(NestedArray dataPoints, ArrayBlock vandermonde, int size, int density, boolean logX, boolean countRangeOnly, boolean checkLogScale) {
        CellPane style = getDataSeries().getRowStyle(0);
        ChartObject axis = style.axisObject;
        boolean xAxisNumeric = style.isNumeric();
        boolean xAxisIsDate = style.isDateKind();
        int count = sheet.getPointCount();

        double valueStart;
        double valueEnd;

        // Range choice: numeric axes use minX to maxX from the fitted points. Drawing positions
        // use the first and last date positions, or 0 to count − 1 for categories. Fitting on a
        // date axis with checkLogScale uses toLog positions. Otherwise the range is 1 to count,
        // matching fillDesignMatrix's position + 1.
        if (xAxisNumeric) {
            valueStart = minX;
            valueEnd = maxX;
        } else if (countRangeOnly) {
            if (xAxisIsDate) {
                DataPoint startPoint = (DataPoint) dataPoints.get(0);
                DataPoint endPoint = (DataPoint) dataPoints.get(dataPoints.size() - 1);
                valueStart = axis.toLinear(startPoint.getPosition());
                valueEnd = axis.toLinear(endPoint.getPosition());
            } else {
                valueStart = 0;
                valueEnd = count - 1;
            }
        } else if (checkLogScale && xAxisIsDate) {
            DataPoint startPoint = (DataPoint) dataPoints.get(0);
            DataPoint endPoint = (DataPoint) dataPoints.get(dataPoints.size() - 1);
            valueStart = axis.toLog(startPoint.getPosition());
            valueEnd = axis.toLog(endPoint.getPosition());
        } else {
            valueStart = 1;
            valueEnd = count;
        }

        int c = count;

        if (hasCurve()) {
            if (!(backward == 0)) {
                double actualBackward = Math.min(axis.getMaxValue(), backward);
                // c is an int, so adding the extension truncates; for example, count 10 with
                // forward 2.5 gives 12.
                c += actualBackward;

                valueStart -= actualBackward;
            }

            if (!(forward == 0)) {
                double actualForward = Math.min(axis.getMaxLimit(), forward);
                c += actualForward;
                valueEnd += actualForward;
            }

            if (logX && valueStart <= 0 && !(backward == 0) && axis.getKind() == 2) {
                valueStart = 0.5;
            }
        }

        // For example, c 12 with density 4 gives 45 samples, and numeric x from 1 to 12.5 is then
        // spaced 11.5 / 44 apart.
        count = (c - 1) * density + 1;

        // Only kind 0 uses several power columns, its degree (period) but fewer than the points;
        // every other kind uses a single x column.
        int columnCount = isLinearKind() ? Math.min(period, size - 1) : 1;

        vandermonde.resize(count, columnCount);

        // evenly spaced sample points; column i holds x^(i + 1)
        double varY = (valueEnd - valueStart) / (count - 1);

        for (int index1 = 0; index1 < count; index1++) {
            double value0 = valueStart + index1 * varY;

            for (int i = 0; i < columnCount; i++) {
                vandermonde.getCell(index1, i).setNumber(Math.pow(value0, i + 1));
            }
        }
    }

    /**
     * Writes each point's y into response and x, x², … into design, one row per point, and records
     * minX and maxX. x is the axis value on numeric axes, the toLog position on date axes when
     * logX is set, and otherwise the 1-based position.
     */
    private void fillDesignMatrix(NestedArray dataPoints, ArrayBlock response, ArrayBlock design, boolean logX) {
        DataPoint p;
        CellPane style = getDataSeries().getRowStyle(0);
        ChartObject axis = style.axisObject;
        boolean xAxisNumeric = style.isNumeric();
        boolean xAxisIsDate = style.isDateKind();
        int size = dataPoints.size();

        int rowCount;
        int columnCount;

        rowCount = size;
        columnCount = isLinearKind() ? Math.min(period, size - 1) : 1;

        response.resize(rowCount, 1);
        design.resize(rowCount, columnCount);

        minX = Double.POSITIVE_INFINITY;
        maxX = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < rowCount; i++) {
            p = (DataPoint) dataPoints.get(i);

            double ypoint0 = p.getValue();
            Cell cell = response.getCell(i, 0);
            cell.setNumber(ypoint0);

            double valueRow;

            if (xAxisNumeric) {
                valueRow = p.getAxisValue();
            } else if (logX && xAxisIsDate) {
                valueRow = axis.toLog(p.getPosition());
            } else {
                valueRow = p.getPosition() + 1;
            }

            for (int j = 0; j < columnCount; j++) {
                cell = design.getCell(i, j);
                cell.setNumber(Math.pow(valueRow, j + 1));
            }

            minX = Math.min(minX, valueRow);
            maxX = Math.max(maxX, valueRow);
        }
    }

    /**
     * For linear fits, value is subtracted from y before the fit and added to the fitted values
     * after it; otherwise y is divided, then multiplied. For example, value 2 turns y 6 into 3 and
     * a fitted 3 back into 6. Only slot 0 changes, and a zero or undefined value changes nothing.
     */
    private void applyOffset(ArrayBlock[] matrices, boolean isForward, boolean isLinear) {
        boolean isUndefined = isUndefined();

        if (!isLinear && value <= 0) {
            isUndefined = true;
        }

        if (isForward) {
            // Only the forward pass writes the 1×1 flag that extractCoefficients reads back as
            // hasIntercept.
            matrices[3].resize(1, 1);
            matrices[3].getCell(0, 0).setFlag(isUndefined);
        }

        if (!isUndefined && value != 0) {
            ArrayBlock temp = matrices[0];
            int size = temp.getRows();

            for (int index1 = 0; index1 < size; index1++) {
                Cell cell = temp.getCell(index1, 0);
                double value1 = cell.getNumber();

                if (isLinear) {
                    if (isForward) {
                        value1 = value1 - value;
                    } else {
                        value1 = value1 + value;
                    }
                } else {
                    if (isForward) {
                        value1 = value1 / value;
                    } else {
                        value1 = value1 * value;
                    }
                }

                cell.setNumber(value1);
            }
        }
    }

    /**
     * Replaces column 0 with its natural log; Math.log gives NaN for negative entries and
     * -Infinity for 0. Kinds other than 0 have only this one column.
     */
    private void logTransform(ArrayBlock matrix) {
        int size = matrix.getRows();

        for (int index1 = 0; index1 < size; index1++) {
            Cell cell = matrix.getCell(index1, 0);

            cell.setNumber(Math.log(cell.getNumber()));
        }
    }


    /**
     * Solves the system, then evaluates the fit at each row of slot 2. matrixIndex 4 takes the
     * intercept choice from slot 3's flag, while 3 always fits one. If the solve fails, it returns
     * false and leaves the slots unswapped.
     */
    private boolean extractCoefficients(ArrayBlock[] matrices, int matrixIndex, boolean isLogarithmic) {
        ArrayBlock design = matrices[0];
        ArrayBlock response = matrices[1];

        ArrayBlock basis = matrices[2];
        ArrayBlock temp = matrices[3];

        boolean hasIntercept = matrixIndex == 4 ? temp.getCell(0, 0).value != 0 : true;

        if (!solveNormalEquations(matrices, hasIntercept, isLogarithmic)) {
            return false;
        }

        // swap matrices: the fitted values go to matrices[0], the coefficients stay in matrices[1]
        ArrayBlock temp0 = design;
        matrices[0] = response;
        matrices[1] = temp0;

        int count = basis.getRows();

        response.resize(count, 1);

        Cell[] coefficients = design.getRow(0);

        int rows = design.getColumns() - 1;

        double item1;
        double item2;
        double term;
        for (int j = 0; j < count; j++) {
            if (isLogarithmic) {
                item2 = 1;

                for (int i = 0; i < rows; i++) {
                    // Coefficient rows − (i + 1) pairs with basis column i because
                    // solveNormalEquations stores the slopes reversed; the entry at index rows is
                    // the constant.
                    int index1 = rows - (i + 1);
                    item1 = coefficients[index1].value;
                    item1 = Math.pow(item1, basis.getCell(j, i).value);
                    item2 *= item1;
                }

                // Product form for log fits: for example, a 2 and c 3 at x 4 give 3·2^4 = 48.
                term = item2 * coefficients[rows].value;
            } else {
                item2 = 0;

                for (int i = 0; i < rows; i++) {
                    int index1 = rows - (i + 1);
                    item1 = coefficients[index1].value;
                    item2 += item1 * basis.getCell(j, i).value;
                }

                // Sum form: for example, a 2 and c 3 at x 4 give 11.
                term = item2 + coefficients[rows].value;
            }

            response.getCell(j, 0).setNumber(term);
        }

        return true;
    }


    /**
     * Solves the y column in slot 0 against the x columns in slot 1 by least squares through
     * MathUtil.singularValueDecomposition. Afterwards slot 0 is a single row of coefficients,
     * slopes first and the constant last. Returns false on a nonzero SVD result or, with isExp, on
     * any y of 0 or less.
     */
    private boolean solveNormalEquations(ArrayBlock[] matrices, boolean hasIntercept, boolean isExp) {
        ArrayBlock coeff = matrices[0];
        ArrayBlock response = matrices[1];

        int rows = coeff.getRows();
        int columns = coeff.getColumns();

        int matrixRows = rows;

        coeff.resize(3, matrixRows * columns);

        Cell cell;
        Cell cell1;
        Cell[] inputMatrix;

        Cell[] row = coeff.getRow(0);

        for (int i = 0, index0 = 0; i < matrixRows; i++, index0 += columns) {
            cell = row[index0];
            cell1 = coeff.getCell(i, 0);

            cell.copyFrom(cell1);
        }

        inputMatrix = coeff.data[0];

        Cell[] outputMatrix = coeff.data[2];

        for (int i = 0, count = rows * columns; i < count; ) {
            outputMatrix[i].copyFrom(inputMatrix[i]);
            i++;
        }

        int n = response.getColumns();
        response.getRows();

        int termCount = matrixRows * columns;

        // The intercept is a column of ones after the x columns, so its coefficient comes out
        // last.
        if (hasIntercept) {
            n++;
            response.resize(termCount, n);

            int offset = n - 1;
            for (int i = 0; i < termCount; i++) {
                cell1 = response.getCell(i, offset);
                cell1.setNumber(1);
            }
        }

        int requiredRows = matrixRows * columns + n + 2;

        response.resize(termCount + requiredRows, n);
        response.resize(termCount, n);

        Cell[] destRow;

        for (int i = 0; i < termCount; i++) {
            cell = coeff.getCell(2, i);

            if (isExp) {
                if (cell.value <= 0) {
                    return false;
                }

                // With isExp, the copy of y in row 2 is replaced by ln y, and the coefficients are
                // exponentiated at the end to undo this.
                cell.value = Math.log(cell.value);
            }

            inputMatrix = response.getRow(i);
            destRow = response.getRow(i + requiredRows);

            for (int j = 0; j < n; j++) {
                destRow[j].copyFrom(inputMatrix[j]);
            }
        }

        if (MathUtil.singularValueDecomposition(response) != 0) {
            return false;
        }

        double magnitude;
        double largestValue = 0;
        double w;

        row = response.getRow(termCount);

        // Finds the largest magnitude in that row; for example, 5000 gives a cutoff of 5e-9 below.
        for (int i = 0; i < n; i++) {
            cell = row[i];
            w = cell.value;
            magnitude = Math.abs(w);

            if (magnitude > largestValue) {
                largestValue = magnitude;
            }
        }

        // singular values far below the largest one are treated as zero
        double threshold = largestValue * 1e-12;

        for (int i = 0; i < n; i++) {
            cell = row[i];
            w = cell.value;

            if (Math.abs(w) < threshold) {
                cell.value = 0;
            }
        }

        MathUtil.computeNormalProducts(response, coeff);

        if (!hasIntercept) {
            // Without an intercept, one extra slot is made so that the constant's position exists
            // and can be set to 0.
            n++;
        }

        coeff.resize(1, n);

        row = coeff.getRow(0);

        // Reverses the first n − 1 entries. extractCoefficients reads them back in reverse, so
        // basis column i meets the entry left at position i.
        for (int i = 0, j = n - 2; i < j; i++, j--) {
            Cell temp = row[j];
            row[j] = row[i];
            row[i] = temp;
        }

        if (!hasIntercept) {
            coeff.getCell(0, n - 1).setNumber(0);
        }

        if (isExp) {
            for (int index1 = 0; index1 < n; index1++) {
                Cell cell2 = coeff.getCell(0, index1);

                double addItem = cell2.value;
                addItem = Math.exp(addItem);
                cell2.value = addItem;
            }
        }

        return true;
    }

    /** A new trend line: linear, no forecast, no label, shown. */
    public void initialize() {
        // Unlike resetState, this sets kind 0, which getCurve routes to fitPolynomial, and keeps
        // customLabel false so no label is generated. dirty is set so the first getCurve computes
        // a curve.
        kind = 0;
        value = Double.NaN;
        backward = forward = 0;
        order = 2;
        period = 2;
        equation = rSquared = false;
        customLabel = false;
        visible = true;
        dirty = true;
    }
}
