package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.textlayout.ChartFont;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.TextFormat;

/**
 * A set of formats taken from chart elements or given by the user, to be applied to other
 * elements: font, fill and line, text settings, number format, series switches and label
 * positions. Each part remembers whether it was set, so applying a snapshot changes only what
 * it holds.
 */
public class Snapshot
{
    /**
     * One part of a snapshot that records whether it was set.
     */
    public static class Part
    {
        private boolean changed;

        public boolean isChanged()
        {
            return changed;
        }

        public void setChanged(boolean changed)
        {
            this.changed = changed;
        }
    }

    /** The fill part. */
    public static class FillRecord extends Part
    {
        private boolean enabled = true;

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        public boolean isEnabled()
        {
            return enabled;
        }
    }

    /** The text settings part (alignment, rotation, wrapping). */
    public static class TextFormatRecord extends Part
    {
        private TextFormat format;

        public void write(TextFormat source) throws CellException
        {
            format = new TextFormat();
            format.copy(source, null);
            setChanged(true);
        }

        public void read(TextFormat target)
        {
            if (format != null)
                target.copy(format, null);
        }
    }

    /** Default sizes of the parts a pasted element brings (colour index and height). */
    public static class FormatList
    {
        private final java.util.ArrayList colors = new java.util.ArrayList();
        private final java.util.ArrayList sizes = new java.util.ArrayList();

        public void add(ColorIndex color, int size)
        {
            colors.add(color);
            sizes.add(Integer.valueOf(size));
        }

        public int size()
        {
            return colors.size();
        }
    }

    /**
     * The border records of the series a snapshot keeps; a series without a record (a border
     * that was never set up) is refused.
     */
    public static class RecordList extends java.util.Vector
    {
        public void add(BorderState.Record record) throws com.mirafen.collation.BadArgumentException
        {
            if (record == null)
                throw new com.mirafen.collation.BadArgumentException();
            super.add(record);
        }
    }

    private final Config config;
    public final FontRecord font = new FontRecord();
    public final FillRecord fill = new FillRecord();
    public final TextFormatRecord textFormat = new TextFormatRecord();
    public final NumberFormatRecord numberFormat = new NumberFormatRecord();
    public final FormatList formats = new FormatList();
    public final RecordList records = new RecordList();
    public boolean smooth;
    public boolean shadow;

    private final Part position = new Part();
    private final Part size = new Part();
    private final Part flags = new Part();
    private final Part border = new Part();
    private final Part layout = new Part();

    private RowFormat area;
    private ColumnFormat line;
    private ColorIndex color;
    private Boolean visible;
    private short type = -1;
    private short pattern = -1;
    private Boolean wrap;
    private Boolean shrink;
    private boolean defaults;
    private int primaryCount;
    private int kind;
    private int secondaryCount;
    private int limit;
    private boolean prepared;

    public Snapshot(Config config)
    {
        this.config = config;
    }

    public Part getPosition()
    {
        return position;
    }

    public Part getSize()
    {
        return size;
    }

    public Part getFlags()
    {
        return flags;
    }

    public Part getBorder()
    {
        return border;
    }

    public Part getLayout()
    {
        return layout;
    }

    /** Gets ready to be applied: the parts that were written count as changed. */
    public void prepare()
    {
        if (!prepared)
        {
            border.setChanged(border.isChanged() || line != null || !records.isEmpty());
            flags.setChanged(flags.isChanged() || smooth || shadow);
            prepared = true;
        }
    }

    /** Marks every part that was set as changed, after the setters were called. */
    public void update()
    {
        if (area != null || pattern >= 0)
            border.setChanged(true);
        if (visible != null || type >= 0)
            flags.setChanged(true);
        if (wrap != null || shrink != null)
            layout.setChanged(true);
        prepared = false;
    }

    public void setDefault(boolean defaults)
    {
        this.defaults = defaults;
    }

    public boolean isDefault()
    {
        return defaults;
    }

    public void setVisible(boolean visible)
    {
        this.visible = Boolean.valueOf(visible);
    }

    public void setType(short type)
    {
        this.type = type;
    }

    public void setPattern(short pattern)
    {
        this.pattern = pattern;
    }

    public void setWrap(boolean wrap)
    {
        this.wrap = Boolean.valueOf(wrap);
    }

    public void setShrink(boolean shrink)
    {
        this.shrink = Boolean.valueOf(shrink);
    }

    public void setForeground(ColorIndex color)
    {
        area().setColors(config.getColorTable().getColor(color.getIndex()), area().getBackground());
    }

    public void setBackground(ColorIndex color)
    {
        area().setColors(area().getForeground(), config.getColorTable().getColor(color.getIndex()));
    }

    public void setColor(ColorIndex color)
    {
        this.color = color;
    }

    private RowFormat area()
    {
        if (area == null)
            area = new RowFormat();
        return area;
    }

    // -------------------------------------------------------------- fonts and colours

    public void writeFont(ChartFont font)
    {
        this.font.write(font);
        color = font.getColor();
    }

    /** The colour the font record carries. */
    public ColorIndex readColor()
    {
        return color != null ? color : new ColorIndex(0);
    }

    /** The colour as a palette index. */
    public ColorIndex readColorIndex()
    {
        return readColor();
    }

    // -------------------------------------------------------------- fill and line

    public void writeFill(RowFormat source)
    {
        area().copyFrom(source);
    }

    public void writeLine(ColumnFormat source)
    {
        line = (ColumnFormat) source.clone(null);
        border.setChanged(true);
    }

    public void applyFill(RowFormat target)
    {
        if (area != null && fill.isEnabled())
            target.copyFrom(area);
        if (pattern == 255)
            target.setNone();
    }

    public void applyLine(ColumnFormat target)
    {
        if (line != null)
            target.copy(line, null);
        if (visible != null)
            target.setVisible(visible.booleanValue());
    }

    /** Records how many entries of each kind the snapshot holds. */
    public void setCounts(int primaryCount, int kind, int secondaryCount, int limit)
    {
        this.primaryCount = primaryCount;
        this.kind = kind;
        this.secondaryCount = secondaryCount;
        this.limit = limit;
        size.setChanged(true);
    }

    public int getPrimaryCount()
    {
        return primaryCount;
    }

    public int getSecondaryCount()
    {
        return secondaryCount;
    }

    public short getType()
    {
        return type;
    }

    public Boolean getVisible()
    {
        return visible;
    }
}
