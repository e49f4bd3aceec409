package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

/**
 * The plot of a chart with axes (column, line, area, scatter, stock): a category axis along the
 * bottom and a value axis up the left, their grid lines and labels, and one group per series
 * drawn against them. AltGridLayout turns the plot for bars: categories up the side, values
 * along the bottom.
 */
class GridLayout extends Layout
{
    /** The half size of the markers of line and scatter points. */
    public int markerWidth = 3;
    public int markerHeight = 3;

    Axis categoryAxis;
    LinearAxis valueAxis;
    private int labelHeight;
    private int labelWidth;
    private int categoryWidth;
    private final ClipRect[] rects = { new ClipRect(), new ClipRect(), new ClipRect(), new ClipRect() };
    private int rectsInUse;

    GridLayout(GridView view)
    {
        super(view);
    }

    /** Whether the categories run up the side (bars). */
    boolean isSideways()
    {
        return false;
    }

    @Override
    public boolean supportsMode(short mode)
    {
        return getConfig().isGridMode() && (mode == 4) == isSideways()
            && !(getWorksheet().isChart() && ChartMath.supports3D(mode));
    }

    /** Kind 2 series are drawn as high-low areas, kind 3 as segments, others by their chart type. */
    @Override
    public ChartGroup createGroup(short kind)
    {
        AbstractDataItem group;
        switch (kind)
        {
            case 2:
                group = new SeriesBase(view);
                break;
            case 3:
                group = new SegmentSeries(view);
                break;
            default:
                group = new AbstractDataItem(view);
        }
        group.layout = this;
        return group;
    }

    /** A rectangle lent for the time of a computation; see releaseRect. */
    ClipRect obtainRect()
    {
        if (rectsInUse >= rects.length)
            return new ClipRect();
        ClipRect r = rects[rectsInUse++];
        r.set(0, 0, 0, 0);
        return r;
    }

    void releaseRect()
    {
        if (rectsInUse > 0)
            rectsInUse--;
    }

    Axis getCategoryAxis()
    {
        return categoryAxis;
    }

    Axis getValueAxis()
    {
        return valueAxis;
    }

    private SheetState axisGroup()
    {
        return getWorksheet().getSection(0);
    }

    private void makeAxes()
    {
        if (categoryAxis == null)
        {
            final SheetState group = axisGroup();
            categoryAxis = new Axis(new AxisHost() {
                public GridView getView()
                {
                    return view;
                }

                public ChartContext2 getAxisFormat()
                {
                    return group.getCategoryAxis();
                }
            });
            valueAxis = new LinearAxis(new AxisHost() {
                public GridView getView()
                {
                    return view;
                }

                public ChartContext2 getAxisFormat()
                {
                    return group.getValueAxis();
                }
            });
        }
    }

    @Override
    public void clear()
    {
        super.clear();
        categoryAxis = null;
        valueAxis = null;
    }

    /**
     * Takes the plot rectangle, leaves room for the labels of the axes, maps the axes onto the
     * sides of the plot and lays the groups out against them.
     */
    @Override
    public void layout(SizeProvider provider)
    {
        view.getPlotBounds(this);
        makeAxes();
        ChartData data = getConfig().getChartData();
        int categories = Math.max(1, data.getCategoryCount());
        labelHeight = provider.getFontHeight();
        markerWidth = markerHeight = Math.max(2, view.colWidthTiny);

        AxisScale2 scale = (AxisScale2) valueAxis.scale;
        int room = isSideways() ? width : height;
        // the scale reads the range of the data again before it chooses its steps
        scale.prepare();
        scale.setItemCount(Math.max(2, Math.min(10, room / Math.max(1, 3 * labelHeight))));

        labelWidth = 0;
        for (double v = scale.minValue; v <= scale.maxValue + step(scale) / 2; v += step(scale))
            labelWidth = Math.max(labelWidth, provider.stringWidth(format(v)));
        categoryWidth = 0;
        for (int i = 0; i < categories; i++)
            categoryWidth = Math.max(categoryWidth, provider.stringWidth(data.getCategory(i)));

        int gap = view.colWidthSmall;
        // room for the titles of the axes: below the plot and left of it
        if (axisTitle((short) 0) != null || axisTitle((short) 1) != null)
        {
            left += labelHeight + gap;
            width -= labelHeight + gap;
            height -= labelHeight + gap;
        }
        if (isSideways())
        {
            left += categoryWidth + gap;
            width -= categoryWidth + gap;
            height -= labelHeight + gap;
        }
        else
        {
            left += labelWidth + gap;
            width -= labelWidth + gap;
            height -= labelHeight + gap;
        }
        width = Math.max(width, 1);
        height = Math.max(height, 1);

        categoryAxis.count = categories;
        categoryAxis.vertical = isSideways();
        valueAxis.vertical = !isSideways();
        if (isSideways())
        {
            categoryAxis.bounds.set(top, top + height);
            valueAxis.bounds.set(left, left + width);
        }
        else
        {
            categoryAxis.bounds.set(left, left + width);
            valueAxis.bounds.set(top, top + height);
        }

        viewWidth = width;
        viewHeight = height;
        boxWidth = width;
        boxHeight = height;
        for (int i = 0; i < getGroupCount(); i++)
        {
            ChartGroup g = getGroup(i);
            if (g != null)
                g.layout(provider);
        }
    }

    /**
     * The title of the axis of the kind (0 the category axis, 1 the value axis of the first group)
     * that the chart's content holds, null when it has none (or the chart is no sheet's object).
     */
    String axisTitle(short kind)
    {
        Object host = getConfig().getHost();
        com.mirafen.biff.CellSheet content = host instanceof com.mirafen.biff.SheetContext
            ? ((com.mirafen.biff.SheetContext) host).asText() : null;
        try
        {
            com.mirafen.collation.CellValue value = new com.mirafen.collation.CellValue();
            value.set(content != null ? content.getCellValue(kind, 0) : null, null);
            String text = value.isEmpty() ? null : value.getText();
            return text != null && text.length() > 0 ? text : null;
        }
        catch (com.mirafen.biff.ReferenceException e)
        {
            return null;
        }
    }

    /**
     * The titles of the axes: the category axis's below its labels, the value axis's turned up
     * left of its labels (for bars the other way round).
     */
    @Override
    public void paintTitles(SizeProvider provider, CellEditState editState)
    {
        if (provider == null || editState != null || valueAxis == null)
            return;
        String bottom = axisTitle(isSideways() ? (short) 1 : (short) 0);
        String side = axisTitle(isSideways() ? (short) 0 : (short) 1);
        int gap = view.colWidthSmall;
        if (bottom != null)
            provider.drawString(bottom, left + (width - provider.stringWidth(bottom)) / 2,
                top + height + 2 * (gap + labelHeight));
        if (side != null)
        {
            int x = left - 2 * gap - (isSideways() ? categoryWidth : labelWidth) - provider.getDescent();
            char[] text = side.toCharArray();
            provider.drawCharsRotated(text, 0, text.length, x, top + (height + provider.stringWidth(side)) / 2,
                -Math.PI / 2);
        }
    }

    /**
     * The step between value labels: the major unit, at least a fiftieth of the range (and 1
     * for an empty range).
     */
    static double step(AxisScale2 scale)
    {
        double step = Math.max(scale.majorStep, (scale.maxValue - scale.minValue) / 50);
        return step > 0 ? step : 1;
    }

    /** The text of a value label. */
    static String format(double v)
    {
        if (Math.abs(v) < 1e-12)
            v = 0;
        if (v == Math.rint(v) && Math.abs(v) < 1e15)
            return Long.toString((long) v);
        String s = Double.toString(Math.round(v * 1e6) / 1e6);
        return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
    }

    /** The plot area, then the grid lines and the axes with their labels. */
    @Override
    public void paintBackground(SizeProvider provider, CellEditState editState)
    {
        super.paintBackground(provider, editState);
        if (provider == null || editState != null || valueAxis == null)
            return;
        AxisScale2 scale = (AxisScale2) valueAxis.scale;
        ChartContext2 valueFormat = valueAxis.format;
        boolean grid = valueFormat == null || valueFormat.majorGridlines.visible;
        int ascent = provider.getAscent();
        provider.setPen(0xFF000000, 1, 0);
        double step = step(scale);
        for (double v = scale.minValue; v <= scale.maxValue + step / 2; v += step)
        {
            int p = valueAxis.getPixel(v, true);
            String text = format(v);
            if (isSideways())
            {
                if (grid)
                    provider.drawLine(p, top, p, top + height, 0xFFC0C0C0, 0);
                provider.drawString(text, p - provider.stringWidth(text) / 2, top + height + view.colWidthSmall + ascent);
            }
            else
            {
                if (grid)
                    provider.drawLine(left, p, left + width, p, 0xFFC0C0C0, 0);
                provider.drawString(text, left - view.colWidthSmall - provider.stringWidth(text), p + ascent / 2);
            }
        }

        ChartData data = getConfig().getChartData();
        int categories = categoryAxis.getCount();
        for (int i = 0; i < categories; i++)
        {
            String text = data.getCategory(i);
            int p = categoryAxis.getPixel(i + 0.5, true);
            if (isSideways())
                provider.drawString(text, left - view.colWidthSmall - provider.stringWidth(text), p + ascent / 2);
            else
                provider.drawString(text, p - provider.stringWidth(text) / 2, top + height + view.colWidthSmall + ascent);
        }

        // the axis lines, the category axis where the values cross zero
        int zero = valueAxis.getPixel(Math.max(scale.minValue, Math.min(0, scale.maxValue)), true);
        if (isSideways())
        {
            provider.drawLine(left, top + height, left + width, top + height, 0xFF000000, 0);
            provider.drawLine(zero, top, zero, top + height, 0xFF000000, 0);
        }
        else
        {
            provider.drawLine(left, top, left, top + height, 0xFF000000, 0);
            provider.drawLine(left, zero, left + width, zero, 0xFF000000, 0);
        }
    }
}
