package com.mirafen.chart;

import com.mirafen.collation.Cell;
import com.mirafen.collation.CellValue;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ChartFont;
import com.mirafen.textlayout.TextStyle;

/**
 * Base of the text elements of a chart (titles, labels, legend, the chart area's text): a frame
 * element with a position, a text style, and optionally a cell its text is linked to.
 */
public abstract class ChartNode extends Bounds2
{
    /**
     * The cell a text element takes its text from.
     */
    public static class Reference
    {
        private Cell cell;

        public Cell getCell()
        {
            return cell;
        }

        public void setCell(Cell cell)
        {
            this.cell = cell;
        }
    }

    public PageSetup pageSetup;
    public TextStyle textStyle;
    /** Labels take the style of their items (true) or the default style. */
    public boolean useItemStyle;
    public com.mirafen.collation.CellStyle defaultStyle;
    /** The number format index of the text, and whether it follows the source data. */
    public int formatIndex;
    public boolean sourceLinked = true;
    public ChartData.Lock lockState = new ChartData.Lock();

    protected Reference reference = new Reference();
    private boolean baseFlag;

    protected ChartNode(Config config)
    {
        super(config);
        pageSetup = new PageSetup();
        textStyle = new TextStyle();
    }

    protected ChartNode(ChartNode source, CopyInfo info)
    {
        super(source, info);
    }

    @Override
    protected void copyFrom(CopyableValue value, CopyInfo info)
    {
        ChartNode other = (ChartNode) value;
        pageSetup = (PageSetup) ChartMath.copy(other.pageSetup, info);
        textStyle = new TextStyle();
        textStyle.copy(other.textStyle, info);
        useItemStyle = other.useItemStyle;
        defaultStyle = other.defaultStyle;
        formatIndex = other.formatIndex;
        sourceLinked = other.sourceLinked;
        reference = new Reference();
        reference.setCell(other.reference.getCell());
        baseFlag = other.baseFlag;
        textColor = other.textColor;
        super.copyFrom(value, info);
    }

    /** A copy of this element under info. */
    public Copyable cloneWith(CopyInfo info)
    {
        return copyFor(info);
    }

    public Reference getReference()
    {
        return reference;
    }

    public Worksheet getWorksheet()
    {
        return config.getWorksheet();
    }

    /** The element whose settings this one takes when it has none of its own. */
    LayoutModel getDelegate()
    {
        return null;
    }

    /** The text shown, null for an element without text. */
    public String getText()
    {
        CellValue value = evaluate(new CellValue());
        return value == null || value.isEmpty() ? null : value.getText();
    }

    public boolean hasValue()
    {
        String text = getText();
        return text != null && text.length() > 0;
    }

    /** The value of the linked cell. */
    public CellValue evaluate(CellValue result)
    {
        if (result == null)
            result = new CellValue();
        result.set(reference.getCell(), null);
        return result;
    }

    /** The text with the given context of the text formulas. */
    StringBuffer buildText(Object context)
    {
        StringBuffer b = new StringBuffer();
        CellValue value = evaluate(new CellValue());
        if (value != null && !value.isEmpty())
            b.append(value.getText());
        return b;
    }

    /** Appends text to the element's own text. */
    public void appendText(String text)
    {
    }

    /** The colour of the text (RGB); the border of the element is its columnFormat. */
    private int textColor;

    public void setColor(int rgb)
    {
        textColor = rgb;
    }

    public int getColor()
    {
        return textColor;
    }

    public void setFont(ChartFont font)
    {
        textStyle.setSize(Math.round(font.getPoints()));
    }

    /** The element changed: the chart is laid out again. */
    void onChanged()
    {
        config.markDirty(true);
    }

    /** The layout of the element is made again. */
    void resetLayout()
    {
        pageSetup.setDirty(true);
    }

    /** Sets the frame to its defaults; flag says whether the frame is shown. */
    void initBase(boolean flag)
    {
        baseFlag = flag;
        restoreDefaults(false);
        columnFormat.setVisible(flag);
        pageSetup.reset();
    }

    boolean hasSameBase(ChartNode other)
    {
        return baseFlag == other.baseFlag && rowFormat.getForeground() == other.rowFormat.getForeground()
            && rowFormat.isAuto() == other.rowFormat.isAuto()
            && columnFormat.isVisible() == other.columnFormat.isVisible();
    }

    void copyBase(ChartNode other)
    {
        baseFlag = other.baseFlag;
        rowFormat.copyFrom(other.rowFormat);
        columnFormat.copy(other.columnFormat, null);
    }

    /** Writes the frame of the element into a snapshot. */
    void writeBase(Snapshot snapshot)
    {
        snapshot.writeFill(rowFormat);
        snapshot.writeLine(columnFormat);
    }

    void readBase(Snapshot snapshot)
    {
        apply(snapshot);
    }

    /** Writes the element's formats into a snapshot. */
    void serialize(Snapshot snapshot)
    {
        writeBase(snapshot);
    }

    /** Takes the formats of a snapshot. */
    void readFrom(Snapshot snapshot)
    {
        readBase(snapshot);
        onChanged();
    }

    // ------------------------------------------------------------ whole-element operations

    /** Lets a visitor see the element. */
    public void accept(com.mirafen.collation.Visitor visitor)
    {
        visitor.visit(this);
    }

    /** Adds the number format the element shows to a list of the formats in use. */
    public void addFormats(com.mirafen.collation.ArrayBuilder formats)
    {
        if (this instanceof LayoutModel)
        {
            Object format = ((LayoutModel) this).numberFormat;
            if (format != null)
                formats.add(format);
        }
    }

    /** Applies the formats of a snapshot to the element. */
    public void applyStyle(Snapshot snapshot)
    {
        readFrom(snapshot);
    }

    /** Writes the formats of the element into a snapshot that collects a common style. */
    public void collectStyle(Snapshot snapshot)
    {
        serialize(snapshot);
    }

    public void saveTo(Snapshot snapshot)
    {
        serialize(snapshot);
    }

    public void loadFrom(Snapshot snapshot)
    {
        readFrom(snapshot);
    }

    public void copy(ChartNode other, CopyInfo info)
    {
        copyFrom(other, info);
    }

    /** Drops the user's formats and the linked cell. */
    public void clear()
    {
        restoreDefaults(false);
        reference.setCell(null);
        pageSetup.reset();
    }

    /**
     * Back to the defaults; visible says whether the frame is shown, partial whether only the
     * layout is reset.
     */
    public void reset(boolean visible, boolean partial)
    {
        if (!partial)
            restoreDefaults(false);
        columnFormat.setVisible(visible);
        pageSetup.reset();
    }

    /** Takes pending changes: the layout is made again. */
    public void commit()
    {
        pageSetup.setDirty(false);
    }

    /** Drops the measured layout. */
    public void flush()
    {
        pageSetup.setDirty(true);
    }

    /** Reads the linked text again. */
    public void refresh()
    {
        onChanged();
    }

    public void relayout()
    {
        resetLayout();
    }
}
