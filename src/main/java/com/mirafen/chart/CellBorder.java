package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class CellBorder extends AbstractArray {

    private short lineWeight;

    private short lineStyle;

    private ChartContext2 owner;

    /** The tick mark type of an axis (0 none, 1 inside, 2 outside, 3 across). */
    public short mark = 2;
    /** Where the tick labels of an axis stand (0 none, 1 low, 2 high, 3 next to the axis). */
    public short labelPosition = 3;

    /** As the marker of a series or point: foreground and background colour (-1 none). */
    public int foreground;
    public int background;
    /** The marker size in twips. */
    public int size;
    /** The marker type (0 none, 1 square, 2 diamond, 3 triangle, 4 x, 5 star, ...). */
    public short markerType;
    /** The marker follows the automatic formats of the series. */
    public boolean automatic = true;

    /**
     * A marker format that belongs to no axis (the shared format of a chart group as read).
     */
    public CellBorder() {
        this(null);
    }

    /**
     * @exclude
     */
    CellBorder(ChartContext2 owner) {
        super();
        this.owner = owner;
    }

    /**
     * The owner is not set here. It is assigned in copy.
     */
    protected CellBorder(CellBorder base, CopyInfo copyInfo) {
        super(base, copyInfo);
    }

    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        return new CellBorder(this, copyInfo);
    }

    /**
     * @exclude
     */
    @Override
    public void copy(CopyableValue value, CopyInfo copyInfo) {
        CellBorder borderInfo = (CellBorder) value;

        copyFrom(borderInfo);

        super.copy(value, copyInfo);

        // update the owner
        owner = (ChartContext2) ChartMath.copyReference((AbstractArray) borderInfo.owner, copyInfo);
    }

    /**
     * Each getter returns the field with the other name: getLineWeight returns lineStyle and
     * getLineStyle returns lineWeight. The helpers below follow the same crossed pairing.
     */
    public short getLineWeight() {
        return lineStyle;
    }

    public short getLineStyle() {
        return lineWeight;
    }

    ChartContext2 getOwner() {
        return owner;
    }

    public boolean isDefaultBorder() {
        // Identity comparison: only the owner's defaultBorder instance counts as the default.
        return owner != null && this == owner.defaultBorder;
    }

    public boolean hasLine() {
        // A non-default border draws only when the owner enables borders.
        return (lineWeight != 0) && (isDefaultBorder() || owner != null && owner.isBorderEnabled());
    }

    /**
     * An invalid value is rejected before any change. Setting the same value does not mark the
     * owner dirty.
     */
    public void setLineStyle(short lineStyle) throws CellException {
        if (!ChartMath.isValidLineStyle(lineStyle))
            throw new BadArgumentException();

        if (this.lineWeight != lineStyle) {
            this.lineWeight = lineStyle;
            markDirty(true);
        }
    }

    final short getDefaultIndex() {
        return 3;
    }

    void resetAll() {
        resetStyle();
        resetWeight();
    }

    public void copyFrom(CellBorder other) {
        lineWeight = other.lineWeight;
        lineStyle = other.lineStyle;
        mark = other.mark;
        labelPosition = other.labelPosition;
        foreground = other.foreground;
        background = other.background;
        size = other.size;
        markerType = other.markerType;
        automatic = other.automatic;
    }

    /** Sets the marker: colours (-1 none), size in twips, type, and whether it is automatic. */
    public void set(int foreground, int background, int size, short markerType, boolean automatic) {
        this.foreground = foreground;
        this.background = background;
        this.size = size;
        this.markerType = markerType;
        this.automatic = automatic;
    }

    void markDirty(boolean bstyle) {
        if (owner != null)
            owner.container.markChanged(bstyle);
    }

    public final boolean isStyleDefault() {
        // For the default border, the field is compared with 3; for any other border, with 0. This
        // matches the value resetStyle assigns.
        return lineWeight == (isDefaultBorder() ? 3 : 0);
    }

    final boolean isWeightDouble() {
        return lineStyle == 2;
    }

    final boolean isWeightSingle() {
        return lineStyle == 1;
    }

    final boolean hasWeightLine() {
        return isWeightSingle() || isWeightDouble();
    }

    final boolean hasStyleLine() {
        return (lineWeight == 1) || (lineWeight == 2);
    }

    void resetWeight() {
        lineStyle = getDefaultIndex();
    }

    void resetStyle() {
        lineWeight = isDefaultBorder() ? (short) 3 : (short) 0;
    }
}
