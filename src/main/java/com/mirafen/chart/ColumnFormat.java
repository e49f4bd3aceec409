package com.mirafen.chart;

/**
 * Line format with a visibility flag, plus conversions between line style
 * and angle codes.
 */
public class ColumnFormat extends com.mirafen.textlayout.LineBorder2 {

    /**
     * Kept here rather than in the base border, so copy, copyFrom and isStyleEqual each handle it
     * separately.
     */
    private boolean visible;

    /** Default constructor. */
    public ColumnFormat() {}

    /** Copy constructor. */
    protected ColumnFormat(ColumnFormat other, com.mirafen.collation.CopyInfo copyInfo) {
        super(other, copyInfo);
    }

    @Override
    public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo copyInfo) {
        return new ColumnFormat(this, copyInfo);
    }

    @Override
    public void copy(com.mirafen.collation.CopyableValue other, com.mirafen.collation.CopyInfo copyInfo) {
        ColumnFormat src = (ColumnFormat) other;
        // The base copy does not carry these flags, so they must be copied here for a cloned format
        // to keep its visibility and shadow.
        visible = src.visible;
        shadow = src.shadow;
        super.copy(other, copyInfo);
    }

    /**
     * Returns true if the visible state and all border properties match the other.
     *
     * @param other the other ColumnFormat to compare
     * @return true if all properties match
     */
    public boolean isStyleEqual(ColumnFormat other) {
        // The base equals covers the border properties, and visibility is compared on top of it.
        return super.equals(other)
                && this.visible == other.visible;
    }

    public boolean isDefined() {
        return super.isSpecified();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void resetLine() {
        setAutomatic(true);
    }

    public void setSolid() {
        // 255 is the code that encodeLineStyle gives for index 5.
        setLineStyle(255);
    }

    // Maps a line style index to its stored code.
    public static final short encodeLineStyle(int lineStyle) {
        // Not a one-to-one mapping. Indexes 6, 7 and 8 share code 3 with index 2, so encoding 7
        // gives 3 and decoding 3 gives 2. Any unlisted index gives 1, which decodes to 0.
        switch (lineStyle) {
            default:
                return 1;
            case 1:
                return 6;
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 8;
            case 5:
                return 255;
            case 6:
            case 7:
            case 8:
                return 3;
        }
    }

    // Maps a stored line style code back to its index.
    public static final short decodeLineStyle(int lineStyle) {
        short result;
        // Any code without a case, including 1, decodes to index 0.
        switch (lineStyle) {
            default:
                result = 0;
                break;
            case 3:
                result = 2;
                break;
            case 6:
                result = 1;
                break;
            case 7:
                result = 3;
                break;
            case 8:
                result = 4;
                break;
            case 255:
                result = 5;
        }
        return result;
    }

    // Maps an angle index to degrees.
    public static final short encodeAngle(int angle) {
        short result;
        // Indexes 0 to 2 map to 15, 30 and 45 degrees, so 2 gives 45 and decoding 45 gives 2.
        // Other indexes give 0, which decodeAngle turns into -1.
        switch (angle) {
            default:
                result = 0;
                break;
            case 0:
                result = 15;
                break;
            case 1:
                result = 30;
                break;
            case 2:
                result = 45;
        }
        return result;
    }

    // Maps degrees back to an angle index, or -1 if unknown.
    public static final short decodeAngle(int angle) {
        short result;
        switch (angle) {
            default:
                result = -1;
                break;
            case 0xF:
                result = 0;
                break;
            case 0x1E:
                result = 1;
                break;
            case 0x2D:
                result = 2;
        }
        return result;
    }

    // Resets the line, optionally to solid, and hides it.
    void clearWith(boolean visible) {
        // The argument only decides whether the solid style is applied after the reset; the line
        // ends hidden either way.
        resetLine();
        if (visible) {
            setSolid();
        }
        this.visible = false;
    }

    public void copyFrom(ColumnFormat other) {
        super.assign(other);
        visible = other.visible;
        shadow = other.shadow;
    }

    /** The line follows the automatic format of its element. */
    public boolean isAuto() {
        return isAutomatic();
    }

    /** Back to an automatic, shown line. */
    public void reset() {
        resetLine();
        visible = true;
        shadow = false;
    }

    /** An automatic line that is shown. */
    public boolean isDefault() {
        return isAutomatic() && visible;
    }

    /** The weight of the line. */
    public int getSize() {
        return getWidth();
    }

    public void setAuto() {
        resetLine();
        visible = true;
    }

    /** No line. */
    public void setNone() {
        setAutomatic(false);
        visible = false;
    }

    /**
     * A line of the given pattern (line style code), colour and weight.
     */
    public void set(int pattern, int color, int weight, boolean auto) {
        setAutomatic(auto);
        setLineStyle(pattern);
        setColor(color);
        setWidth(weight);
        visible = pattern != encodeLineStyle(5) || auto;
    }

    /**
     * A standard line: the palette index of its colour, its style code and its weight; with
     * auto the format stays automatic.
     */
    public void setStyle(int colorIndex, int style, int weight, boolean auto) {
        setAutomatic(auto);
        setColor(ColorTable.defaultColor(colorIndex));
        setLineStyle(style);
        setWidth(weight);
        visible = true;
    }

    public boolean hasShadow() {
        return shadow;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    private boolean shadow;
}
