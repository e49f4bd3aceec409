/*
 * Keeps a continuous date or time axis scale: the value range, a base unit with its count, and
 * major and minor steps, each either set by hand or derived when its auto flag is set. The step,
 * range and auto-flag setters call recalc, which runs rebuild. rebuild derives the range and units
 * from the source values in computeBounds, picks a number format in applyFormat, fills points by
 * stepping from minValue by the base step until maxValue is passed, then fills markers for the
 * major step. The cursor and calc fields are scratch state shared by every stepping and lookup
 * helper, so those calls must not interleave.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.CellValue;
import com.mirafen.numeric.MathUtil;

/**
 Date axis scale: tracks the base, major and minor units, their counts
 and the value range of the axis.
 */
public class AxisScale extends SeriesFormat {
  /**
   * Each auto flag means the matching value is derived in computeBounds rather than kept as set;
   * the setX(boolean) methods rebuild only when a flag is switched on.
   */
  public boolean minAuto;
  public boolean maxAuto;
  public boolean baseAuto;
  public boolean majorAuto;
  public boolean minorAuto;
  /**
   * Range ends as date serials; computeBounds snaps both to the base unit and raises maxValue to
   * minValue if they cross.
   */
  public double minValue;
  public double maxValue;
  // axis units
  public short baseUnit;
  /**
   * Unit codes as advance steps them: 0 second, 1 minute, 2 hour, 3 day, 4 week, 5 month, 6
   * quarter (three months), 7 year.
   */
  public short majorUnit;
  public short minorUnit;
  // no. of axis units
  public int baseCount;
  /**
   * Number of units in one step of each kind, e.g. unit 5 with count 3 steps three months at a
   * time.
   */
  public int majorCount;
  public int minorCount;
  /**
   * Together with a day base unit, this enables isDateMode, which moves weekend days off the range
   * edges and off day ticks; loadFlags clears it.
   */
  private boolean useDates;
  /**
   * Scratch position shared by loadCursor, firstCursor and nextCursor; only its start field is
   * used here.
   */
  private ValueTracker cursor = new ValueTracker();
  /**
   * Base tick values: rebuild appends 0 and then each value stepped by the base unit from minValue
   * up to maxValue.
   */
  private NestedArray points = new NestedArray(Cell.class);
  /**
   * Major tick values: rebuildMarkers appends 0 and adds more values only when the major step
   * differs from the base step.
   */
  private NestedArray markers = new NestedArray(Cell.class);

  /**
   * Scratch calendar: advance, snapToUnit, adjustEdge and computeBounds split a value into it and
   * join it back, so its fields hold meaning only right after one of those calls.
   */
  private CalendarDate calc = new CalendarDate();
  /**
   * Chosen by applyFormat from the base unit and returned for every scale type by getFormatFor.
   */
  private NumberFormat numberFormat = new NumberFormat(0, false);

  AxisScale(ChartContext2 ccc) {
    super(ccc);
  }

  protected AxisScale(AxisScale source, CopyInfo info) {
    super(source, info);
  }

  @Override
  public CellArray newInstance(CopyInfo info) {
    return new AxisScale(this, info);
  }

  @Override
  public void copy(CopyableValue from, CopyInfo info) {
    // Copies every scale setting, including useDates; the private points, markers and scratch
    // fields are left as constructed.
    AxisScale that = (AxisScale) from;
    minValue = that.minValue;
    maxValue = that.maxValue;

    baseUnit = that.baseUnit;
    majorUnit = that.majorUnit;
    minorUnit = that.minorUnit;

    baseCount = that.baseCount;
    majorCount = that.majorCount;
    minorCount = that.minorCount;

    baseAuto = that.baseAuto;
    minAuto = that.minAuto;
    maxAuto = that.maxAuto;
    majorAuto = that.majorAuto;
    minorAuto = that.minorAuto;

    useDates = that.useDates;

    super.copy(from, info);
  }

  @Override
  public boolean isDiscrete() {
    return false;
  }

  @Override
  public short getBaseUnit()
    throws CellException {
    return baseUnit;
  }

  @Override
  public int getMinIndex() {
    return 0;
  }

  @Override
  public double getUpperBound() {
    // Picks where the crossing axis meets this one: the range max or min when a cross flag is set,
    // otherwise crossValue.
    double value;

    if (crossAtMax) {
      value = maxValue;
    } else if (crossAtMin) {
      value = minValue;
    } else {
      value = crossValue;
    }

    return value;
  }

  @Override
  public double getDefaultWidth() {
    // Returns a point index rather than a value: maxCrossIndex for a max crossing, 0 for a min
    // crossing, otherwise indexOf maps crossValue onto the base points.
    double defKey;

    if (crossAtMax) {
      defKey = maxCrossIndex();
    } else if (crossAtMin) {
      defKey = 0;
    } else {
      defKey = indexOf(crossValue);
    }

    return defKey;
  }

  @Override
  public int getLength() {
    // Counts major markers when there are any, otherwise base points.
    return hasPoints() ? pointCount() : getPointTotal();
  }

  @Override
  public int getIndexFor(int rel) {
    // When markers exist, rel is a marker index and its value is mapped to a base-point index; a
    // missing marker maps to the point total, one past the last point.
    if (hasPoints()) {
      Cell bm = pointAt(rel);

      rel = (bm == null) ? getPointTotal() : indexOf(bm.getNumber());
    }

    return rel;
  }

  @Override
  public int getDimension() {
    return 1;
  }

  @Override
  public int getMajorCount()
    throws CellException {
    return majorCount;
  }

  @Override
  public short getMajorUnit()
    throws CellException {
    return majorUnit;
  }

  @Override
  public double getRawMax()
    throws CellException {
    return maxValue;
  }

  @Override
  public double getRawMin()
    throws CellException {
    return minValue;
  }

  @Override
  public int getMinorCount()
    throws CellException {
    return minorCount;
  }

  @Override
  public short getMinorUnit()
    throws CellException {
    return minorUnit;
  }

  @Override
  public int getCountFor(boolean byMinor) {
    int count = 0;

    // Only the minor grid gets lines: one per getLength entry, plus one more when the scale is
    // selectable. The major count is always 0.
    if (byMinor) {
      count = getLength();
      if (isSelectable()) count++;
    }

    return count;
  }

  @Override
  public int getOffsetFor(int gridIndex, boolean byMinor) {
    return byMinor ? getIndexFor(gridIndex) : 0;
  }

  @Override
  public short getKind() {
    return 2;
  }

  @Override
  public Cell getCell(int references, int index) {
    // The first argument is ignored; the index reads the points list directly.
    return (Cell) points.get(index);
  }

  @Override
  public int getPointTotal() {
    return points.size();
  }

  @Override
  public boolean isBaseAuto()
    throws CellException {
    return baseAuto;
  }

  @Override
  public boolean isMajorAuto()
    throws CellException {
    return majorAuto;
  }

  @Override
  public boolean isMaxAuto()
    throws CellException {
    return maxAuto;
  }

  @Override
  public boolean isMinAuto()
    throws CellException {
    return minAuto;
  }

  @Override
  public boolean isMinorAuto()
    throws CellException {
    return minorAuto;
  }

  @Override
  public boolean hasMajorAuto() {
    return majorAuto;
  }

  @Override
  public void stepUp(int cHistory) {
    // A history count of 1 resets the major step to the base step through applyBase; any other
    // count moves the major step one notch coarser.
    if (cHistory == 1) {
      applyBase();
    } else {
      // advance the major step to the next coarser preset
      switch (majorUnit) {
        // Seconds and minutes go 1 to 5, then 10, 15 and 30, then roll to one of the next unit.
        // For example, 12 minutes becomes 15, and 30 minutes becomes 1 hour.
        case 0:
        case 1:
          if (majorCount < 5) {
            majorCount++;
          } else if (majorCount < 10) {
            majorCount = 10;
          } else if (majorCount < 15) {
            majorCount = 15;
          } else if (majorCount < 30) {
            majorCount = 30;
          } else {
            majorUnit++;
            majorCount = 1;
          }
          break;
        // Hours go 1, 2, 6, 12, then one day.
        case 2:
          if (majorCount < 2) {
            majorCount++;
          } else if (majorCount < 6) {
            majorCount = 6;
          } else if (majorCount < 12) {
            majorCount = 12;
          } else {
            majorUnit = 3;
            majorCount = 1;
          }
          break;
        // Days go 1, 2, 7, 14, then one month; weeks are skipped.
        case 3:
          if (majorCount < 2) {
            majorCount++;
          } else if (majorCount < 7) {
            majorCount = 7;
          } else if (majorCount < 14) {
            majorCount = 14;
          } else {
            majorUnit = 5;
            majorCount = 1;
          }
          break;
        // Weeks go 1, 2, then one month.
        case 4:
          if (majorCount < 2) {
            majorCount++;
          } else {
            majorUnit = 5;
            majorCount = 1;
          }
          break;

        // Months go 1 to 4, then 6, then one year; quarters are skipped.
        case 5:
          if (majorCount < 4) {
            majorCount++;
          } else if (majorCount < 6) {
            majorCount = 6;
          } else {
            majorUnit = 7;
            majorCount = 1;
          }
          break;
        // Quarters go 1, 2, then one year.
        case 6:
          if (majorCount < 2) {
            majorCount++;
          } else {
            majorUnit = 7;
            majorCount = 1;
          }
          break;
        // Years grow by one with no upper limit; an unknown unit code is left unchanged.
        case 7:
          majorCount++;
      }
    }
  }

  @Override
  public void setMajorAuto(boolean on)
    throws CellException {
    // Only a real change of flag does anything, and only switching on recomputes; switching off
    // keeps the last derived values as the manual ones.
    if (majorAuto != on) {
      majorAuto = on;
      if (on) recalc();
    }
  }

  @Override
  public void setMaxAuto(boolean on)
    throws CellException {
    if (maxAuto != on) {
      maxAuto = on;
      if (on) recalc();
    }
  }

  @Override
  public void setMinAuto(boolean on)
    throws CellException {
    if (minAuto != on) {
      minAuto = on;
      if (on) recalc();
    }
  }

  @Override
  public void setMinorAuto(boolean on)
    throws CellException {
    if (minorAuto != on) {
      minorAuto = on;
      if (on) recalc();
    }
  }

  @Override
  public void setStep(short unit, int span)
    throws CellException {
    // Validation comes first, so an invalid step throws even when majorAuto is set, in which case
    // the call is otherwise ignored.
    if (!ChartMath.isValidStep(unit, span))
      throwBadArgument();

    if (!majorAuto) {
      // With a manual base, the major step may not be finer than the base; unit and count are
      // compared separately, so unit 5 count 1 over base unit 3 count 2 is rejected.
      if (!baseAuto && (unit < baseUnit || span < baseCount))
        throwBadArgument();

      if (majorUnit != unit || majorCount != span) {
        majorUnit = unit;
        majorCount = span;
        recalc();
      }
    }
  }

  @Override
  public void setMajorUnitValue(double value) {
    // Truncates the value to a unit code and switches to manual; no rebuild runs here.
    majorAuto = false;
    majorUnit = (short) value;
  }

  @Override
  public void setMinorStep(short unit, int span)
    throws CellException {
    if (!ChartMath.isValidStep(unit, span))
      throwBadArgument();

    // Unlike setStep, there is no check against the base step, and the call is ignored while
    // minorAuto is on.
    if (!minorAuto && (minorUnit != unit || minorCount != span)) {
      minorUnit = unit;
      minorCount = span;
      recalc();
    }
  }

  @Override
  public void setMinorUnitValue(double value)
    throws CellException {
    minorAuto = false;
    minorUnit = (short) value;
  }

  public boolean setMaxIfChanged(double value) {
    boolean yes;

    // Reports whether a write happened so setRange can rebuild only on a real change; a NaN value
    // always counts as a change.
    if (maxValue != value) {
      maxValue = value;
      yes = true;
    } else {
      yes = false;
    }

    return yes;
  }

  public boolean setMinIfChanged(double value) {
    boolean yes;

    if (minValue != value) {
      minValue = value;
      yes = true;
    } else {
      yes = false;
    }

    return yes;
  }

  @Override
  public void setRange(double min, double max)
    throws CellException {
    // check if ranges are valid
    if (!minAuto && !maxAuto) {
      if (min > max)
        throwBadArgument();
    }

    if (!minAuto && !CalendarDate.isValid(min))
      throwBadArgument();

    if (!maxAuto && !CalendarDate.isValid(max))
      throwBadArgument();

    // check if it's changed
    boolean changed = false;

    // Both setters must run even after the first reports a change, which is why the two ifs are
    // kept apart rather than joined with ||.
    if (!minAuto && setMinIfChanged(min)) {
      changed = true;
    }

    if (!maxAuto && setMaxIfChanged(max)) {
      changed = true;
    }

    if (changed)
      recalc();
  }

  @Override
  public void rebuildMarkers() {
    markers = new NestedArray(Cell.class);
    appendValue(markers, 0);
    int baseMajor = majorUnit;
    // custom compares the major unit with the base unit; applyCount compares the counts.
    boolean custom = baseMajor != baseUnit;
    boolean applyCount = majorCount != this.baseCount;
    // A different unit needs fresh calendar stepping from minValue, since months or years are not
    // a fixed number of days. A different count with the same unit just takes every majorCount-th
    // entry of points, e.g. count 3 takes indexes 0, 3, 6.
    if (custom) {
      for (ValueTracker c1 = firstCursor();
           c1 != null;
           c1 = nextCursor(majorUnit, majorCount)) {
        appendValue(markers, c1.start);
      }
    } else if (applyCount) {
      int total = getPointTotal();
      for (int i = 0; i < total; i += majorCount) {
        appendValue(markers, valueAt(i));
      }
    }
  }

  @Override
  public void onReset() {
  }

  @Override
  public CellValue computeCellValue(int gridIndex, int rel, CellValue reference) {
    return evaluateCell(gridIndex, rel, reference);
  }

  @Override
  boolean isValidValue(double value) {
    return CalendarDate.isValid(value);
  }

  @Override
  double valueForIndex(int index) {
    // Maps a source index to the base point whose interval holds its value, so the returned value
    // is snapped to the tick grid.
    index = indexOfCursor(index);
    return valueAt(index);
  }

  @Override
  int indexOfCursor(int index) {
    loadCursor(index);
    return indexOf(cursor.start);
  }

  @Override
  Cell getCellOrMarker(int scaleType, int index) {
    return hasPoints() ? pointAt(index) : getCell(scaleType, index);
  }

  @Override
  NumberFormat getFormatFor(int scaleType) {
    return numberFormat;
  }

  @Override
  double computeLowerPad() {
    // Pads are measured in base steps; a selectable scale adds half a step.
    double unit = isSelectable() ? 0.5 : 0;

    if (minAuto) {
      return (unit + (snapToUnit(extremeValue(true)) / computeStep()));
    }

    // am is the margin as a count of base steps times the step length, and lead is how far the
    // manual minimum sits above the margin start. For example, with a step of 1, a margin of 2
    // steps and a snapped minimum of 100, axisStart is 98; minValue 99 gives lead 1, pad 1, and a
    // result of 1 plus the half step.
    double am = Config.toStepCount(getAxis().getMargin(false)) * computeStep();
    double axisStart = snapToUnit(extremeValue(true)) - am;

    double lead = minValue - axisStart;
    double pad = am - lead;

    return Math.max(unit, pad + unit);
  }

  @Override
  double computeUpperPad() {
    // An auto max leaves the upper side unbounded.
    if (maxAuto)
      return Double.MAX_VALUE;

    // Mirrors the lower pad. With step 1, margin 2 and a snapped maximum of 200, axisStart is 202;
    // maxValue 201 gives lead 1 and a result of 1 plus the half step.
    double am = Config.toStepCount(getAxis().getMargin(true)) * computeStep();
    double axisStart = snapToUnit(extremeValue(false)) + am;

    double lead = axisStart - maxValue;
    double unit = isSelectable() ? 0.5 : 0;

    return Math.max(unit, am - lead + unit);
  }

  @Override
  void loadFlags() {
    super.loadFlags();

    // Defaults are a one-day step for base, major and minor (unit 3, count 1), a range of 1.0 to
    // 1.0, and every setting automatic; applyFormat comes last because it reads baseUnit.
    maxValue = minValue = 1.0;
    minorCount = baseCount = majorCount = 1;
    minorUnit = baseUnit = majorUnit = 3;

    minAuto = maxAuto = minorAuto = majorAuto = baseAuto = true;
    useDates = false;

    applyFormat();
  }

  @Override
  boolean isCursorValid(int index) {
    // A source entry counts only if it is numeric, its snapped value would not be moved off a
    // weekend in date mode, and that value lies between the first and last entries of points.
    if (!loadCursor(index))
      return false;

    double ms = snapToUnit(cursor.start);

    // the snapped value must not move when the edges are adjusted
    double me = adjustEdge(ms, true);

    if (me != ms)
      return false;

    boolean isInRange =
      ((ms >= valueAt(0)) && (ms <= valueAt(getPointTotal() - 1)));
    return isInRange;
  }

  @Override
  void refreshAll() {
    super.refreshAll();
    rebuild();
  }

  private boolean loadCursor(int index) {
    boolean isValid;

    // Reads the source through the superclass getCell, not this class's override, which would
    // return a base point instead; on failure cursor.start is left unchanged, so callers must
    // check the result.
    Cell cell = super.getCell(0, index);
    if (cell != null && cell.isNumber()) {
      cursor.start = cell.getNumber();
      isValid = true;
    } else {
      isValid = false;
    }

    return isValid;
  }

  private double clampDate(double ms) {
    // Keeps a serial between 0 and a fixed upper limit.
    return MathUtil.clampDouble(0d, ms, 2.958465E06);
  }

  private double computeStep() {
    // Length of one base step measured from serial 0, so month, quarter and year steps take the
    // length of the first such period after 0.
    return advance(0, baseUnit, baseCount);
  }

  private double valueAt(int index) {
    return getCell(0, index).getNumber();
  }

  private ValueTracker firstCursor() {
    // Resets the shared cursor and starts it at minValue; the loops in rebuild and rebuildMarkers
    // then walk it with nextCursor.
    ValueTracker first = cursor;

    first.reset(true);
    first.start = minValue;

    return first;
  }

  private double extremeValue(boolean min) {
    // NaN marks that no numeric source value has been seen, and with none, 0 is returned. For
    // example, values 5, 2, 9 give 2 for min and 9 for max, each then clamped.
    double best = Double.NaN;
    int n = getSourceCount();

    for (int i = 0; i < n; i++) {
      if (loadCursor(i)) {
        double ms = cursor.start;

        if (Double.isNaN(best)) {
          best = ms;
        } else {
          best = min ? Math.min(ms, best) : Math.max(ms, best);
        }
      }
    }

    return clampDate(Double.isNaN(best) ? 0 : best);
  }

  /**
   * pointAt and pointCount read markers, not points, so hasPoints asks whether major markers
   * exist.
   */
  private Cell pointAt(int index) {
    return (Cell) markers.get(index);
  }

  private int pointCount() {
    return markers.size();
  }

  private double minGap() {
    // Smallest distance between consecutive numeric source values in source order, not sorted
    // order. For example, 1, 10, 4 gives min(9, 6) = 6, and fewer than two numbers give 0.
    double prev = Double.NaN;
    double smallest = Double.NaN;

    int n = getSourceCount();

    for (int i = 0; i < n; i++) {
      if (loadCursor(i)) {
        double ms = cursor.start;

        if (!Double.isNaN(prev)) {
          double d = Math.abs(ms - prev);

          smallest = Double.isNaN(smallest) ? d : Math.min(smallest, d);
          if (smallest == 0)
            break; // can't go lower;
        }

        prev = ms;
      }
    }

    return Double.isNaN(smallest) ? 0 : smallest;
  }

  private boolean hasPoints() {
    return (pointCount() > 0);
  }

  // units 0, 1 and 2 are time-of-day units
  private boolean isSimpleUnit(short time) {
    return (time == 0 ||
      time == 1 ||
      time == 2);
  }

  private double advance(double ms, short time, int amount) {
    // Time units split the serial into clock fields and date units into calendar fields; the
    // chosen field is raised and joined back into calc.value. For example, unit 6 with amount 2
    // adds six months.
    if (isSimpleUnit(time)) {
      calc.splitTime(ms, 0);

      switch (time) {
        case 0:
          calc.second += amount;
          break;
        case 1:
          calc.minute += amount;
          break;
        case 2:
          calc.hour += amount;
          break;
      }

      calc.joinTime();
    } else {
      calc.splitDate(ms, 0);

      switch (time) {
        case 3:
          // A day step also goes through adjustTicks, which in date mode clears the time of day
          // and moves a day on day-of-week 1 or 7 forward to day-of-week 2.
          calc.day += amount;
          adjustTicks(calc, true);
          break;
        case 4:
          calc.day += 7 * amount;
          break;
        case 5:
          calc.month += amount;
          break;
        case 6:
          calc.month += 3 * amount;
          break;
        case 7:
          calc.year += amount;
          break;
      }

      calc.joinDate();
    }

    return calc.value;
  }

  private ValueTracker nextCursor(short time, int amount) {
    ValueTracker head = cursor;
    head.start = advance(head.start, time, amount);
    // Returns null once the step passes maxValue, which ends the stepping loops; a value equal to
    // maxValue is still kept.
    return (head.start > maxValue) ? null : head;
  }

  private void recalc() {
    // Rebuilds first so the axis is invalidated against the new ticks, then flags the object
    // modified.
    rebuild();
    getAxis().invalidate();
    super.setModified(true);
  }

  private void computeBounds() {
    double minBound = minValue;
    double maxBound = maxValue;

    // Auto ends come from the source data, and an auto end that would cross a manual one is pulled
    // to it. For example, a manual min of 50 with a data max of 40 gives a max of 50.
    if (maxAuto) {
      maxBound = extremeValue(false);
      if (!minAuto && minBound > maxBound) {
        maxBound = minBound;
      }
    }

    if (minAuto) {
      minBound = extremeValue(true);
      if (!maxAuto && maxBound < minBound) {
        minBound = maxBound;
      }
    }

    double delta = maxBound - minBound;
    short candidate;

    // Chooses the base unit candidate from the spread. Equal ends, or a zero smallest gap, give
    // days. A range under one serial unit picks seconds, minutes or hours from the smallest gap.
    // Otherwise gaps under 28 give days, under 365 months, and anything larger years; a gap of 40
    // gives months.
    if (delta == 0) {
      candidate = 3;
    } else {
      double m = minGap();

      if (m == 0) {
        candidate = 3;
      } else if (delta < 1) {
        calc.splitTime(m, 0);
        if (calc.wholeMinutes() < 1)
          candidate = 0;
        else if (calc.wholeHours() < 1)
          candidate = 1;
        else
          candidate = 2;
      } else {
        if (m < 28) {
          candidate = 3;
        } else if (m < 365) {
          candidate = 5;
        } else {
          candidate = 7;
        }
      }
    }

    // An auto base is kept no finer than any manual major or minor step, with unit and count
    // compared separately; a manual major step of unit 2 pulls a day candidate down to hours.
    if (baseAuto) {
      baseUnit = candidate;
      baseCount = 1;

      if (!majorAuto) {
        if (majorUnit < baseUnit)
          baseUnit = majorUnit;
        if (majorCount < baseCount)
          baseCount = majorCount;
      }

      if (!minorAuto) {
        if (minorUnit < baseUnit)
          baseUnit = minorUnit;
        if (minorCount < baseCount)
          baseCount = minorCount;
      }
    }

    // An auto major step is reset to the base step and an auto minor step then copies the major
    // one, so this order matters.
    if (majorAuto) {
      applyBase();
    }

    if (minorAuto) {
      minorUnit = majorUnit;
      minorCount = majorCount;
    }

    // ensure edge conditions
    minValue = snapToUnit(minBound);
    maxValue = snapToUnit(maxBound);

    // adjust edge cases
    minValue = adjustEdge(minValue, true);
    maxValue = adjustEdge(maxValue, false);

    // Weekend moves can reorder the ends: a start on a weekend moves forward to day-of-week 2
    // while an end in the same weekend moves back to day-of-week 6, and then the max is raised to
    // the min.
    if (maxValue < minValue)
      maxValue = minValue;

    // if lower-boundary is auto
    if (minAuto) {
      // The axis margin, counted in base steps, widens only auto ends and is clamped; manual ends
      // keep their value and are handled by computeLowerPad and computeUpperPad instead.
      double min = getAxis().getMargin(false);

      if (min != 0) {
        minValue -= Config.toStepCount(min) * computeStep();
        minValue = clampDate(minValue);
      }
    }

    if (maxAuto) {
      double max = getAxis().getMargin(true);

      if (max != 0) {
        maxValue += Config.toStepCount(max) * computeStep();
        maxValue = clampDate(maxValue);
      }
    }
  }

  private void applyBase() {
    // The major step becomes the base step but is never finer than a manual minor step, with unit
    // and count raised separately.
    majorUnit = baseUnit;
    majorCount = baseCount;

    if (!minorAuto) {
      if (minorUnit > majorUnit)
        majorUnit = minorUnit;
      if (minorCount > majorCount)
        majorCount = minorCount;
    }
  }

  private double snapToUnit(double ms) {
    // Rounds a serial down to the start of its base-unit period. Time units clear the finer clock
    // fields; years and months reset the month or day to 1; quarters move to the quarter's first
    // month; weeks go back to day-of-week 1; days (unit 3) change no field.
    if (isSimpleUnit(baseUnit)) {
      calc.splitTime(ms, 0);

      switch (baseUnit) {
        case 0:
          // trim milliseconds
          calc.millis = 0;
          break;
        case 1:
          // trim seconds
          calc.second = calc.millis = 0;
          break;
        case 2:
          // trim minutes
          calc.minute = calc.second = calc.millis = 0;
          break;
      }

      calc.joinTime();
    } else {
      calc.splitDate(ms, 0);

      switch (baseUnit) {
        case 7:
          calc.month = calc.day = 1;
          break;
        case 5:
          // set day-of-month
          calc.day = 1;
          break;
        case 6:
          calc.month = calc.quarterStartMonth();
          calc.day = 1;
          break;
        case 4:
          // trim to its start
          calc.day -= (calc.dayOfWeek - 1);
          break;
      }

      calc.joinDate();
    }

    return calc.value;
  }

  private void rebuild() {
    // Bounds must come before stepping because the loop reads minValue, maxValue and the base
    // step; markers come last because applyCount reads the new points.
    computeBounds();
    applyFormat();

    points = new NestedArray(Cell.class);
    appendValue(points, 0);

    for (ValueTracker c1 = firstCursor();
         c1 != null;
         c1 = nextCursor(baseUnit, baseCount)) {
      appendValue(points, c1.start);
    }

    rebuildMarkers();
  }

  private void applyFormat() {
    int rel;
    // Maps the base unit to a slot in the book's format list, with finer units using higher slots:
    // hours (2) use slot 3, years slot 0, and an unknown unit -1.
    switch (baseUnit) {
      case 0:
        rel = 5;
        break;
      case 1:
        rel = 4;
        break;
      case 2:
        rel = 3;
        break;
      case 3:
      case 4:
        rel = 2;
        break;
      case 5:
      case 6:
        rel = 1;
        break;
      case 7:
        rel = 0;
        break;
      default:
        rel = -1;
    }

    CollationSource book = getBook();
    Config.applyNumberFormat(numberFormat, book, book.getFormats().get((short) rel));
  }

  private int indexOf(double value) {
    // Values below the range give 0, and with one point or none the result is also 0.
    if (value < minValue)
      return 0;

    int n = getPointTotal();

    // Guesses a start one below the value's proportional position, then searches upward for the
    // interval holding the value; past the last interval it returns the last index. For example,
    // with a range of 0 to 100, 11 points and value 55, pos = 55/100*11-1 = 5.05, so the search
    // starts at 5.
    if (n > 1) {
      double range = maxValue - minValue;
      double pos = value - minValue;

      pos /= range;
      pos *= n;
      pos--;

      int rel = (int) Math.max(pos, 0d);

      for (int i = rel; i < n - 1; i++) {
        // linear search
        if ((value >= valueAt(i)) && (value < valueAt(i + 1))) {
          return i;
        }
      }
      return n - 1;
    }

    return 0;
  }

  private double adjustEdge(double ms, boolean start) {
    // Only in date mode with a day base: a start on a weekend moves forward and an end moves back,
    // e.g. a start on day-of-week 7 moves two days forward.
    if (isDateMode()) {
      calc.splitDate(ms, 0);
      if (calc.isWeekend()) {
        nudge(calc, start);
        calc.joinDate();
        ms = calc.value;
      }
    }

    return ms;
  }

  private void adjustTicks(CalendarDate date, boolean reverse) {
    if (isDateMode()) {
      date.joinDate();
      date.setTimeOfDay(0);
      nudge(date, reverse);
    }
  }

  private boolean isDateMode() {
    return useDates && (baseUnit == 3);
  }

  // move a day that falls on day-of-week 1 or 7 forward or backward
  private void nudge(CalendarDate date, boolean reverse) {
    // With reverse set, day 1 gains 1 and day 7 gains 2, both landing on day-of-week 2; otherwise
    // day 1 loses 2 and day 7 loses 1, both landing on day-of-week 6.
    switch (date.dayOfWeek) {
      case 1:
        date.day += reverse ? 1 : -2;
        break;
      case 7:
        date.day += reverse ? 2 : -1;
        break;
    }
  }

  public void setBaseUnit(short baseUnit) {
    // Each of these setters switches its part to manual and stores the value without rebuilding; a
    // later recalc applies it.
    baseAuto = false;
    this.baseUnit = baseUnit;
  }

  public void setMajorUnit(short majorUnit) {
    majorAuto = false;
    this.majorUnit = majorUnit;
  }

  public void setMinorUnit(short minorUnit) {
    minorAuto = false;
    this.minorUnit = minorUnit;
  }

  public void setMajorCount(int majorCount) {
    majorAuto = false;
    this.majorCount = majorCount;
  }

  public void setMinorCount(int minorCount) {
    minorAuto = false;
    this.minorCount = minorCount;
  }
}
