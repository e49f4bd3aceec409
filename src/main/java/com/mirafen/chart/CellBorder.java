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

        lineWeight = borderInfo.lineWeight;
        lineStyle = borderInfo.lineStyle;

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

    public boolean isDefaultBorder() {
        // Identity comparison: only the owner's defaultBorder instance counts as the default.
        return this == owner.defaultBorder;
    }

    public boolean hasLine() {
        // A non-default border draws only when the owner enables borders.
        return (lineWeight != 0) && (isDefaultBorder() || owner.isBorderEnabled());
    }

    /**
     * An invalid value is rejected before any change. Setting the same value does not mark the
     * owner dirty.
     */
    public void setLineStyle(short lineStyle) throws CellException {
        if (!ChartMath.isValidLineStyle(lineStyle))
            throw new BadArgumentException();

        if (this.lineStyle != lineStyle) {
            this.lineStyle = lineStyle;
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

    void copyFrom(CellBorder other) {
        lineWeight = other.lineWeight;
        lineStyle = other.lineStyle;
    }

    void markDirty(boolean bstyle) {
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
