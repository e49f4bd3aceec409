/*
 * Holds a chart's plot size, padding, axis scales, zoom and a set of flags, tied to a worksheet
 * whose workbook configuration decides which of these values may be adjusted. resetDefaults fills
 * in starting values, copyFrom carries them from another instance, and applyScale rescales the
 * height and width. createAccessor hands out a MetricsView that works on the same fields.
 */
package com.mirafen.chart;

/**
 * Holds size, padding and scale settings.
 * 
 * @exclude
 */
public class CellMetrics {

    /**
     * Reads and writes the enclosing object's fields directly rather than a copy, so every change
     * made through the view shows up at once in this CellMetrics.
     */
    private final class MetricsAccessor implements MetricsView {

        public void setScaleY(int scale) {
            scaleY = scale;
        }

        public int getScaleY() {
            return scaleY;
        }

        public void setScaleX(int scale) {
            scaleX = scale;
        }

        public int getScaleX() {
            return scaleX;
        }

        public void setPadding(int padding2) {
            padding = padding2;
        }

        public int getPadding() {
            return padding;
        }

        public void setLocked(boolean locked) {
            unlocked = !locked;
        }

        public boolean isUnlocked() {
            return !unlocked;
        }

        public void setHeight(int i) {
            height = i;
        }

        public int getHeight() {
            return height;
        }

        public void setWidth(int w) {
            width = w;
        }

        public int getWidth() {
            return width;
        }
    }

    private Worksheet sheet;

    public int width;

    public int height;

    public int padding;

    public int scaleX;

    public int scaleY;

    public int zoomPercent;

    public boolean unlocked;

    public boolean heightLocked;

    public boolean visible;

    public boolean wrapped;

    /** The height of the 3-D plot follows its width (automatic scaling). */
    public boolean scaling;

    CellMetrics(Worksheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Copies all eleven public fields but not the worksheet reference, so the target keeps its own
     * workbook rules for the can-adjust checks.
     */
    public void copyFrom(CellMetrics metrics) {
        this.width = metrics.width;
        this.height = metrics.height;
        this.padding = metrics.padding;
        this.scaleX = metrics.scaleX;
        this.scaleY = metrics.scaleY;
        this.zoomPercent = metrics.zoomPercent;
        this.unlocked = metrics.unlocked;
        this.heightLocked = metrics.heightLocked;
        this.visible = metrics.visible;
        this.wrapped = metrics.wrapped;
        this.scaling = metrics.scaling;
    }

    /**
     * Width can be adjusted only when the view is visible, unlocked is false, and the workbook
     * configuration allows it.
     */
    public boolean canAdjustWidth() {
        return visible && !unlocked && getOwnerSheet().isWidthAdjustable();
    }

    public boolean canAdjustHeight() {
        return heightLocked && getOwnerSheet().isHeightAdjustable();
    }

    public boolean canAdjustPadding() {
        return unlocked && getOwnerSheet().isPaddingAdjustable();
    }

    /**
     * Expandable needs the workbook layout to allow it and padding not to be adjustable, so an
     * unlocked instance whose workbook allows padding changes is never expandable.
     */
    public boolean isExpandable() {
        return getOwnerSheet().layout.isExpandable() && !canAdjustPadding();
    }

    public int getScaleY() {
        return scaleY;
    }

    public int getPadding() {
        return padding;
    }

    public int getHeight() {
        return height;
    }

    public int getScaleX() {
        return scaleX;
    }

    public int getWidth() {
        return width;
    }

    public int getZoomPercent() {
        return zoomPercent;
    }

    Config getOwnerSheet() {
        return sheet.workbook;
    }

    /**
     * Defaults are a 20 by 15 size, padding 30, and both scales and zoom at 100 percent; scaling
     * is not touched here and keeps whatever value it had.
     */
    void resetDefaults() {
        width = 20;
        height = 15;
        padding = 30;
        scaleX = 100;
        scaleY = 100;
        zoomPercent = 100;
        unlocked = false;
        heightLocked = false;
        // visible is the 3-D view being on (Worksheet.isChart; a file turns it on with its 3-D
        // record): a new chart is flat.
        visible = false;
        wrapped = false;
    }

    /**
     * Both height and width are rescaled by endI through ChartMath.scale; only the width call also
     * receives the unlocked flag.
     */
    void applyScale(short startI, short endI, boolean rows) {
        height = ChartMath.scale(height, endI);
        width = ChartMath.scale(width, endI, unlocked);
    }

    public MetricsView createAccessor(ChangeInfo changeInfo) {
        return this.new MetricsAccessor();
    }
}
