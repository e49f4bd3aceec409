/*
 * Base for chart text elements: it holds a font, a colour style index, margins, a text format, a
 * number format, orientation, grouping, visibility and locking. Font and style index inherit from
 * getParent: null or -1 mean "use the parent's", and the setters store those markers whenever a
 * value equals the inherited one. Fonts are never edited in place; they are cloned with cloneCell,
 * changed, and interned through attachCell, so fonts compare by identity. serialize writes base,
 * font, text format and number format in that order, and readFrom reads them back in the same
 * order.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.NumberFormat;
import com.mirafen.collation.GraphicsContext;
import com.mirafen.collation.ReferenceSet;
import com.mirafen.collation.SharedObject;
import com.mirafen.textlayout.ChartFont;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FontScaling;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Size;
import com.mirafen.textlayout.TextFormat;
import com.mirafen.util.NumberUtil;

public abstract class LayoutModel extends ChartNode
{
    /**
     * Own font, or null to inherit the parent's; values are interned, so equality checks use ==.
     */
    private com.mirafen.textlayout.ChartFont cellContent;
    /**
     * Own colour style index, or -1 to inherit the parent's.
     */
    private int styleIndex;

    /**
     * -1 means ungrouped; initialize sets it so.
     */
    public int groupLevel;
    public PageSetup margins;
    public boolean visible;
    public boolean locked;
    public com.mirafen.collation.NumberFormat numberFormat;
    public boolean explicitFormat;
    public com.mirafen.textlayout.TextFormat styleInfo;
    /** Alignment, rotation and reading order of the text. */
    public com.mirafen.textlayout.TextOrientation orientation = new com.mirafen.textlayout.TextOrientation();

    LayoutModel(Config config)
    {
        super(config);
        this.margins = new PageSetup();
        this.styleInfo = new com.mirafen.textlayout.TextFormat();
    }

    protected LayoutModel(LayoutModel obj, com.mirafen.collation.CopyInfo evalCtx)
    {
        super(obj, evalCtx);
    }

    @Override
    public void copyFrom(com.mirafen.collation.CopyableValue source, com.mirafen.collation.CopyInfo context)
    {
        // Margins and text format are copied as objects; font and number format are mapped through
        // the context only after super.copyFrom has run.
        LayoutModel other = (LayoutModel) source;

        this.margins = (PageSetup) ChartMath.copyObject(other.margins, context);
        this.styleInfo = (com.mirafen.textlayout.TextFormat) ChartMath.copyObject(other.styleInfo, context);

        this.orientation = new com.mirafen.textlayout.TextOrientation();
        copyOrientation(this.orientation, other.orientation);
        this.styleIndex = other.styleIndex;
        this.groupLevel = other.groupLevel;
        this.visible = other.visible;
        this.locked = other.locked;
        this.explicitFormat = other.explicitFormat;

        super.copyFrom(source, context);

        this.cellContent = copyCell(other.cellContent, context);
        this.numberFormat = copyFormat(other.numberFormat, context);
    }

    /**
     * Null stays null. With a context the shared font is swapped for the context's counterpart; a
     * scaled font is then cloned, normalized and interned again when settings are available, which
     * also resets its base font.
     */
    private ChartFont copyCell(ChartFont result, com.mirafen.collation.CopyInfo context)
    {
        if (result == null)
        {
            return result;
        }

        if (context != null)
        {
            result = (ChartFont) ChartMath.mapShared((SharedObject) result, context);
        }

        if (result.isScaled())
        {
            if (getSettings() != null)
            {
                ChartFont copy = cloneCell(result);
                copy.normalize();
                result = attachCell(copy);
            }
        }

        return result;
    }

    private NumberFormat copyFormat(NumberFormat source, com.mirafen.collation.CopyInfo context)
    {
        // Without a context the same shared format object is kept.
        if ((source != null) && (context != null))
        {
            source = (NumberFormat) ChartMath.mapShared(source, context);
        }

        return source;
    }

    public boolean isGrouped()
    {
        return !isUngrouped();
    }

    public boolean isSameAs(LayoutModel other)
    {
        // Font and number format compare by identity, which works because both are shared or
        // interned objects; the text format compares by value.
        return super.hasSameBase(other)

                && hasSameContent(other)
                && hasSameFormat(other)
                && hasSameStyle(other);
    }

    public boolean hasSameContent(LayoutModel other)
    {
        return (cellContent == other.cellContent) && (styleIndex == other.styleIndex);
    }

    public boolean hasSameStyle(LayoutModel other)
    {
        return styleInfo.sameAs(other.styleInfo);
    }

    public boolean hasSameFormat(LayoutModel other)
    {
        return (numberFormat == other.numberFormat)
                && (explicitFormat == other.explicitFormat);

    }

    public ChartFont getCellContent()
    {
        // Climbs the parent chain until an element has its own font; returns null only when no
        // element on the way has one and the chain ends.
        return hasContent() ? cellContent : getInheritedCell();
    }

    static void copyOrientation(com.mirafen.textlayout.TextOrientation to, com.mirafen.textlayout.TextOrientation from)
    {
        to.setAngle(from.getAngle());
        to.setRotationType(from.getRotationType());
        to.setReadingOrder(from.getReadingOrder());
        to.setAutoRotation(from.isAutoRotation());
        to.setHorizontalAlignment(from.getHorizontalAlignment());
        to.setVerticalAlignment(from.getVerticalAlignment());
    }

    /** The colour of the text (an RGB value, 0 for the automatic colour). */
    public int getColor()
    {
        return columnFormat.getColor();
    }

    public int getStyleIndex()
    {
        // Same inheritance as the font: -1 here defers to the parent, and -1 at the root stays -1.
        return (styleIndex != -1) ? styleIndex : getInheritedIndex();
    }

    public int getGroupLevel()
    {
        return groupLevel;
    }

    public PageSetup getMargins()
    {
        return margins;
    }

    public TextFormat getStyleInfo()
    {
        return styleInfo;
    }

    public void initialize(boolean flag, boolean partial)
    {
        // Sets font and style index to this type's defaults (null and -1 unless overridden, so
        // both inherit), the number format to the settings' default with explicitFormat true, and
        // marks the element visible, locked and ungrouped.
        super.initBase(flag);

        margins.setAutoLayout(partial);

        resetStyle();

        numberFormat = getDefaultFormat();
        explicitFormat = true;

        styleInfo.setHorizontalAlignment(2);
        styleInfo.setVerticalAlignment(1);
        styleInfo.setWrapText(false);
        styleInfo.setRotation(0);
        styleInfo.setIndent(0);
        styleInfo.setAutoText(true);

        groupLevel = -1;
        visible = true;
        locked = true;
    }

    public void copyFields(LayoutModel other)
    {
        // Same fields as copyFrom, but with no context, so shared fonts and formats are reused as
        // they are instead of remapped.
        super.copyBase(other);

        margins.copyFrom(other.margins);
        styleInfo.copy(other.styleInfo, null);

        cellContent = copyCell(other.cellContent, null);
        numberFormat = copyFormat(other.numberFormat, null);

        explicitFormat = other.explicitFormat;
        copyOrientation(orientation, other.orientation);
        styleIndex = other.styleIndex;
        groupLevel = other.groupLevel;
        visible = other.visible;
        locked = other.locked;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isDefault()
    {
        // Font is compared by identity with the default font, so an equal but separately interned
        // font does not count as default.
        return (hasDefaultIndex() && (cellContent == getDefaultCell()));
    }

    public boolean hasDefaultIndex()
    {
        return (styleIndex == getDefaultIndex());
    }

    public boolean hasContent()
    {
        return (cellContent != null);
    }

    public boolean isAllowed()
    {
        return true;
    }

    public void setCellValue(ChartFont value)
    {
        // Storing null when the value matches the parent keeps the element tied to later changes
        // of the parent's font.
        cellContent = (value != getInheritedCell()) ? value : null;
    }

    public void setStyleIndex(int value)
    {
        // Same rule for the style index: a value equal to the inherited one is stored as -1.
        styleIndex = (value != getInheritedIndex()) ? value : -1;
    }

    public GraphicsContext prepareGraphics(GraphicsContext graphics)
    {
        return graphics;
    }

    abstract LayoutModel getParent();

    void saveTo(ReferenceSet dataSet)
    {
        if (hasContent())
        {
            dataSet.addReference(cellContent);
        }
    }

    void writeCell(Snapshot snapshot)
    {
        // The effective font may belong to a parent or be shared; its colour is swapped for the
        // style index only while it is written and then put back. A font must be resolvable here.
        com.mirafen.textlayout.ChartFont content = getCellContent();

        ColorIndex old = content.getColor();
        content.setColor(new com.mirafen.textlayout.ColorIndex(getStyleIndex()));

        snapshot.writeFont(content);

        content.setColor(old);
    }

    void adjustRowHeight()
    {
        if (!hasContent())
        {
            return;
        }

        // Only an element's own scaled font is adjusted; inherited or unscaled fonts are left
        // alone.
        if (!cellContent.isScaled())
        {
            return;
        }

        FontScaling fontFormat = cellContent.getScaling();

        if (fontFormat.isAutoScaled())
        {
            short fontSize = fontFormat.refWidth;
            short fontStyle = fontFormat.refHeight;
            short scaling = fontFormat.percent;

            Size actualSize = resolveSize(fontFormat);

            // Example: reference 400 x 300, actual 800 x 450, percent 200: scaledHeight gives 100
            // x min(2, 1.5) = 150, so height is 200 x 150 / 100 = 300.
            double height = ((double) scaling) * scaledHeight(actualSize, fontSize, fontStyle) / 100;

            // for scales from 160% to 240%, keep the height within 160..240
            if ((scaling >= 160) && (scaling <= 240))
            {
                // Example at 200%: a height of 130 is raised to 160, 250 is lowered to 240, and
                // 300 or 100 stay as they are since they fall outside the 120..280 window.
                if (height >= 120)
                {
                    height = Math.max(height, 160);
                }

                if (height <= 280)
                {
                    height = Math.min(height, 240);
                }
            }

            int newHeight = NumberUtil.roundToInt(height);

            // A new font is interned only when the rounded height differs, so repeated calls with
            // the same size change nothing.
            if (newHeight != cellContent.height)
            {
                ChartFont newCell = cloneCell(cellContent);

                newCell.setHeight((short) newHeight);

                setCellValue(attachCell(newCell));
            }
        }
        else
        {
            Size fontSize = resolveSize(fontFormat);

            int fontX = fontSize.width;
            int fontY = fontSize.height;

            // For fixed-size fonts only the stored reference size is brought up to the current
            // chart size; the font height is kept.
            if ((fontFormat.refWidth != fontX) ||
                    (fontFormat.refHeight != fontY))
            {
                ChartFont newCell = cloneCell(cellContent);
                FontScaling newFormat = newCell.getScaling();

                newFormat.refWidth = (short) fontX;
                newFormat.refHeight = (short) fontY;

                setCellValue(attachCell(newCell));
            }
        }
    }

    void recalculate()
    {
        // Works on the effective font, so an inherited scaled font becomes the element's own
        // unscaled copy unless it then equals the inherited one.
        ChartFont value = getCellContent();

        if (value.isScaled())
        {
            value = cloneCell(value);

            value.resetScaling();

            setCellValue(attachCell(value));
        }
    }

    ChartFont cloneCell(ChartFont old)
    {
        // A fresh font bound to the collation source receives the old values, so shared interned
        // fonts are never changed in place.
        ChartFont result = new ChartFont(config.getCollationSource());

        result.assign(old);

        return result;
    }

    void resetStyle()
    {
        cellContent = getDefaultCell();
        styleIndex = getDefaultIndex();
    }

    Worksheet getSheet()
    {
        return config.getChartSheet();
    }

    ChartFont getDefaultCell()
    {
        return null;
    }

    int getDefaultIndex()
    {
        return -1;
    }

    /**
     * Resolved through the parent chain; used by attachCell to stamp the base font of scaled
     * fonts.
     */
    short getDefaultFont()
    {
        return getParent().getDefaultFont();
    }

    void writeStyle(Snapshot snapshot)
    {
        // Same colour swap as writeCell, written through the snapshot's font record instead of
        // writeFont.
        ChartFont content = getCellContent();

        ColorIndex old = content.getColor();
        content.setColor(new com.mirafen.textlayout.ColorIndex(getStyleIndex()));

        snapshot.font.write(content);

        content.setColor(old);
    }

    void writeInfo(Snapshot snapshot)
    {
        // A CellException while writing the text format is swallowed, so that record is left out
        // and serialization carries on with the number format.
        try
        {
            snapshot.textFormat.write(styleInfo);
        }
        catch (CellException e)
        {
        }
    }

    void writeFlags(Snapshot snapshot)
    {
        NumberFormatRecord link = snapshot.numberFormat;

        link.writeFormat(numberFormat);
        link.writeDefaultFlag(explicitFormat);
    }

    @Override
    void serialize(Snapshot snapshot)
    {
        // Order matters: readFrom reads base, font, text format and number format in this same
        // sequence.
        super.serialize(snapshot);

        writeStyle(snapshot);

        writeInfo(snapshot);

        writeFlags(snapshot);
    }

    ChartSettings getSettings()
    {
        return config.getSettings();
    }

    public CollationSource getOwner()
    {
        return config.getCollationSource();
    }

    public ChartFont getInheritedCell()
    {
        LayoutModel layout = getParent();

        // getParent returning null ends the chain: no inherited font (null) and no inherited index
        // (-1).
        return (layout != null) ? layout.getCellContent() : null;
    }

    int getInheritedIndex()
    {
        LayoutModel layout = getParent();

        return (layout != null) ? layout.getStyleIndex() : -1;
    }

    @Override
    void onChanged()
    {
    }

    boolean isUngrouped()
    {
        return (groupLevel == -1);
    }

    public boolean isFormatted()
    {
        // True only when the explicit flag is set and the format is the settings' default object
        // itself.
        return (explicitFormat && (numberFormat == getDefaultFormat()));
    }

    ChartFont attachCell(ChartFont cell)
    {
        // Scaled fonts get the element's base font before interning; callers must keep the
        // returned instance, which may be an existing shared font rather than the one passed in.
        if (cell.isScaled())
        {
            cell.getScaling().baseFont = getDefaultFont();
        }

        return getSettings().intern(cell);
    }


    void releaseCell()
    {
        if (hasContent())
        {
            cellContent.release();
        }
    }

    void readCell(Snapshot snapshot)
    {
        FontRecord link = snapshot.font;

        // Without a font record the current font and index stay as they are.
        if (!link.isPresent())
        {
            return;
        }

        com.mirafen.textlayout.ChartFont content = getCellContent(); // preserve format

        // Starting from a clone of the effective font keeps fields the record does not carry; the
        // old colour is put back after reading.
        ChartFont newCell = cloneCell(content);

        link.read(newCell);

        newCell.setColor(content.getColor());

        setCellValue(attachCell(newCell));

        // A record that carries a colour also re-interns the stored font with the colour read from
        // the snapshot, then reads the style index; hasContent is false when the new font matched
        // the inherited one, and then only the index is read.
        if (link.has(FontRecord.COLOR))
        {
            if (hasContent())
            {
                ChartFont colored = cloneCell(cellContent);
                colored.setColor(snapshot.readColor());
                setCellValue(attachCell(colored));
            }

            setStyleIndex(snapshot.readColorIndex().getIndex());
        }

        // Reading a fixed-size scaled font makes the config refresh its fonts.
        if (newCell.isScaled())
        {
            if (!newCell.getScaling().isAutoScaled())
            {
                config.refreshFonts();
            }
        }
    }

    void readInfo(Snapshot snapshot)
    {
        snapshot.textFormat.read(styleInfo);
    }

    void readFlags(Snapshot snapshot)
    {
        NumberFormatRecord link = snapshot.numberFormat;

        // Without a number-format record both fields stay unchanged.
        if (!link.isPresent())
        {
            return;
        }

        if (link.has(NumberFormatRecord.DEFAULT_FLAG))
        {
            explicitFormat = link.readDefaultFlag();
        }

        // When the flag is set any stored format is ignored in favour of the settings' default;
        // when it is clear and no format is present, the previous format stays.
        if (explicitFormat)
        {
            numberFormat = getDefaultFormat();
        }
        else if (link.has(NumberFormatRecord.FORMAT))
        {
            numberFormat = link.readFormat();
        }
    }

    @Override
    void readFrom(Snapshot snapshot)
    {
        super.readFrom(snapshot);

        readCell(snapshot);

        readInfo(snapshot);

        readFlags(snapshot);
    }

    private NumberFormat getDefaultFormat()
    {
        return getSettings().getDefaultFormat();
    }

    private Size resolveSize(FontScaling fontFormat)
    {
        // Starts from the zoomed default font size; base font 1 also scales it by the worksheet's
        // factors, truncating, e.g. width 500 at scaleX 1.5 gives 750; other base fonts keep the
        // zoomed size.
        Size fontSize = config.getDefaultFontSize();

        config.applyZoom(fontSize);

        switch (fontFormat.baseFont)
        {
            case 1:

                Worksheet sheet = getWorksheet();

                fontSize.width = (int) (fontSize.width * sheet.scaleX);
                fontSize.height = (int) (fontSize.height * sheet.scaleY);
                break;

        }

        return fontSize;
    }

    public void setLabel(String label)
    {

    }

    public String getLabel()
    {
        return null;
    }

    public void setExplicitFormat(boolean explicit)
    {
        explicitFormat = explicit;
    }

    public void setNumberFormat(NumberFormat format)
    {
        numberFormat = format;
    }

    public boolean isReady()
    {
        PageSetup fields = getMargins();

        // Returns false on the call that prepares and measures, true once the margins report
        // measured.
        if (fields.isMeasured())
        {
            return true;
        }

        fields.prepare();
        measureFrame();

        return false;
    }

    protected void measureFrame()
    {
        PageSetup fields = getMargins();
        PageSetup.Bounds result = fields.getBounds();

        measure(fields, result);
    }

    protected void measure(PageSetup margins, PageSetup.Bounds result)
    {
        Rect regionSet = new Rect();

        int pixelX = config.getPlotArea().width;
        int pixelY = config.getPlotArea().height;

        config.computeBounds(margins, regionSet);

        // Bounds are stored as fractions of the plot area, e.g. a left edge of 100 in a plot 400
        // wide gives 0.25.
        result.setLeft((double) regionSet.left / pixelX);
        result.setTop((double) regionSet.top / pixelY);
        result.setWidth((double) regionSet.width() / pixelX);
        result.setHeight((double) regionSet.height() / pixelY);
    }

    public PageSetup.BorderInfo getBorderInfo()
    {
        getMargins().prepare();

        return getMargins().getBorderInfo();
    }

    public void clearBorders()
    {
        getMargins().reset();
    }

    /**
     * The height, in percent, that text set at a chart size of refWidth x refHeight takes at the
     * actual size: the smaller of the two ratios.
     */
    private static double scaledHeight(Size actual, short refWidth, short refHeight)
    {
        // A non-positive reference dimension counts as ratio 1, e.g. refWidth 0 with heights 240
        // over 300 gives 100 x min(1, 0.8) = 80.
        double x = refWidth > 0 ? (double) actual.width / refWidth : 1;
        double y = refHeight > 0 ? (double) actual.height / refHeight : 1;
        return 100 * Math.min(x, y);
    }

    /** How text of the element came about (typed, linked, automatic). */
    public final com.mirafen.render.TextProps props = new com.mirafen.render.TextProps();

    /** The text may not be changed. */
    public boolean isFixed()
    {
        return locked;
    }

    /** The font of the element as a cell format, for measuring. */
    public com.mirafen.textlayout.CellFormat getFont()
    {
        ChartFont font = getCellContent();
        // Size is the font height divided by 20 with integer division, e.g. 240 gives 12; without
        // a font the size is 10 and neither bold nor italic.
        return com.mirafen.textlayout.CellFormat.create(null, font != null ? font.height / 20 : 10,
            font != null && font.bold, font != null && font.italic);
    }

    /**
     * The text keeps a size of its own (its font is not scaled with the chart): a pie leaves the
     * room its labels take at that size.
     */
    public boolean usesFontSize()
    {
        ChartFont font = getInheritedCell();
        return font != null && font.getScaling() != null && !font.getScaling().isAutoScaled();
    }

    /** Labels may shrink to this percent of their size to fit. */
    public int getMaxShrinkPercent()
    {
        return 50;
    }

    /** The element may grow with the chart (its size is not fixed). */
    public boolean isExpandable()
    {
        // Both conditions are needed: a locked element never grows, whatever its margins say.
        return !locked && margins.isAuto();
    }
}
