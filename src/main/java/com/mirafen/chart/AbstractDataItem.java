package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Outline;
import com.mirafen.textlayout.PointList;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.SizeProvider;

/**
 * A series of a chart with axes, drawn against the axes of its layout: as columns or bars
 * (clustered with the other series of its type, or stacked on them), as a line with markers, as
 * a filled area, or as scatter markers, by the chart type of the series. The point shapes are
 * kept for hit testing and the data labels are put at the points.
 */
class AbstractDataItem extends ChartGroup
{
    /** The layout the group is drawn in (its axes). */
    GridLayout layout;
    /** The points of a line or area, in pixels. */
    PointList outline = new PointList();
    /** The shape of each point: its bar, or the box of its marker. */
    private Outline[] shapes = new Outline[0];

    AbstractDataItem(GridView view)
    {
        super(view);
    }

    /** Whether the group draws the series. */
    public boolean matches(CellBorderInfo series)
    {
        return series.getKind() != 2;
    }

    @Override
    public boolean accepts(CellBorderInfo series)
    {
        return matches(series);
    }

    /** 0 columns or bars, 1 line, 2 area, 3 scatter; SeriesBase and SegmentSeries have their own. */
    short getSeriesType()
    {
        switch (chart.getChartType())
        {
            case 1:
                return 1;
            case 2:
                return 2;
            case 8:
            case 9:
                return 3;
            default:
                return 0;
        }
    }

    Axis getCategoryAxis()
    {
        return layout.getCategoryAxis();
    }

    Axis getValueAxis()
    {
        return layout.getValueAxis();
    }

    SeriesRange getRange()
    {
        return getLayoutInfo();
    }

    int pointCount()
    {
        return getItemCount();
    }

    /** The data label of point i, to place at the point. */
    ChartItem computeDataLabelBounds(int i)
    {
        return getEntry(i);
    }

    public boolean hasData()
    {
        return pointCount() > 0;
    }

    /** The points of the line or area as a polygon. */
    public com.mirafen.textlayout.Polygon getValues()
    {
        com.mirafen.textlayout.Polygon p = new com.mirafen.textlayout.Polygon();
        for (int i = 0; i < outline.pointCount; i++)
            p.addPoint(outline.xPoints[i], outline.yPoints[i]);
        return p;
    }

    /** The box of the marker of point i as a polygon. */
    public com.mirafen.textlayout.Polygon sampleAt(int point)
    {
        com.mirafen.textlayout.Polygon p = new com.mirafen.textlayout.Polygon();
        PointList s = point < shapes.length ? shapes[point] : null;
        if (s != null)
            for (int i = 0; i < s.pointCount; i++)
                p.addPoint(s.xPoints[i], s.yPoints[i]);
        return p;
    }

    @Override
    public PointList getBoundsAt(int index)
    {
        return index < shapes.length ? shapes[index] : null;
    }

    /** Makes room for the shapes of the series' points. */
    public void prepare(CellBorderInfo series)
    {
        int n = pointCount();
        if (shapes.length != n)
        {
            Outline[] grown = new Outline[n];
            System.arraycopy(shapes, 0, grown, 0, Math.min(n, shapes.length));
            for (int i = shapes.length; i < n; i++)
                grown[i] = new Outline();
            shapes = grown;
        }
    }

    @Override
    public void onUpdate(SizeProvider provider)
    {
        if (layout == null || getCategoryAxis() == null)
            return;
        prepare(chart);
        computeValues(provider);
    }

    /** The value of point i of the series, 0 for a blank. */
    double valueAt(int i)
    {
        ChartSeries point = getPoint(i);
        double v = point != null ? point.getValue(true) : 0;
        return Double.isNaN(v) ? 0 : v;
    }

    /** The groups of the layout of the same chart group (Block) and type, and this group's place among them. */
    private int[] siblings()
    {
        int count = 0;
        int slot = 0;
        for (int i = 0; i < layout.getGroupCount(); i++)
        {
            ChartGroup g = layout.getGroup(i);
            if (g instanceof AbstractDataItem && ((AbstractDataItem) g).getSeriesType() == getSeriesType()
                && g.getSettings() == getSettings())
            {
                if (g == this)
                    slot = count;
                count++;
            }
        }
        return new int[] { slot, Math.max(1, count) };
    }

    /** The sum of point i over the groups stacked below this one. */
    private double stackBase(int i)
    {
        double base = 0;
        for (int k = 0; k < layout.getGroupCount(); k++)
        {
            ChartGroup g = layout.getGroup(k);
            if (g == this)
                break;
            if (g instanceof AbstractDataItem && ((AbstractDataItem) g).getSeriesType() == getSeriesType()
                && g.getSettings() == getSettings())
                base += ((AbstractDataItem) g).valueAt(i);
        }
        return base;
    }

    private boolean isStackedGroup()
    {
        Block block = getSettings();
        return block != null && block.isStacked();
    }

    /** Computes the pixel shapes of the points and places their labels. */
    public void computeValues(SizeProvider provider)
    {
        Axis category = getCategoryAxis();
        Axis value = getValueAxis();
        int n = pointCount();
        short type = getSeriesType();
        boolean sideways = category.vertical;
        boolean stacked = isStackedGroup();
        int[] place = siblings();
        outline.reset();
        for (int i = 0; i < n; i++)
        {
            double base = stacked ? stackBase(i) : 0;
            double v = valueAt(i) + base;
            int c0 = category.getPixel(i, false);
            int c1 = category.getPixel(i + 1, false);
            int cMid = (c0 + c1) / 2;
            int vPix = value.getPixel(v, true);
            Outline shape = shapes[i];
            shape.reset();
            if (type == 0)
            {
                // clustered bars share the middle two thirds of the category; stacked bars take it whole
                int span = Math.abs(c1 - c0) * 2 / 3;
                int cells = stacked ? 1 : place[1];
                int cell = Math.max(1, span / cells);
                int start = Math.min(c0, c1) + (Math.abs(c1 - c0) - span) / 2 + (stacked ? 0 : place[0] * cell);
                int b = value.getPixel(base, true);
                ClipRect r = layout.obtainRect();
                if (sideways)
                    r.set(Math.min(b, vPix), start, Math.abs(vPix - b), cell);
                else
                    r.set(start, Math.min(b, vPix), cell, Math.abs(vPix - b));
                shape.addPoint(r.left, r.top);
                shape.addPoint(r.left + r.width, r.top);
                shape.addPoint(r.left + r.width, r.top + r.height);
                shape.addPoint(r.left, r.top + r.height);
                ChartItem label = computeDataLabelBounds(i);
                if (label != null)
                    label.place(provider, r.getCenterX(), r.getCenterY());
                layout.releaseRect();
            }
            else
            {
                int x = sideways ? vPix : cMid;
                int y = sideways ? cMid : vPix;
                outline.addPoint(x, y);
                shape.addPoint(x - layout.markerWidth, y - layout.markerHeight);
                shape.addPoint(x + layout.markerWidth, y - layout.markerHeight);
                shape.addPoint(x + layout.markerWidth, y + layout.markerHeight);
                shape.addPoint(x - layout.markerWidth, y + layout.markerHeight);
                ChartItem label = computeDataLabelBounds(i);
                if (label != null)
                {
                    // above the marker of the point (measured first for its height)
                    label.place(provider, x, y);
                    label.place(null, x, y - layout.markerHeight - label.halfHeight() - 2);
                }
            }
        }
    }

    /** Sets the fill of the series for the shapes that follow. */
    void paintShape(SizeProvider provider, CellBorderInfo series)
    {
        paintChart(provider, series);
    }

    @Override
    public void onDraw(SizeProvider provider)
    {
        if (hasData())
        {
            paintTo(provider);
            paintTrendLines(provider);
        }
    }

    /**
     * The trend lines of the series, over its points: the fitted curve (x the category position
     * from 0, drawn in the middle of the category as the points are) in the line format of the
     * trend line, by default a darker shade of the series colour.
     */
    void paintTrendLines(SizeProvider provider)
    {
        int count = chart.trendLineCount();
        Axis category = getCategoryAxis();
        Axis value = getValueAxis();
        if (count == 0 || category == null || value == null)
            return;
        boolean sideways = category.vertical;
        java.awt.Color seriesColor = chart.getFormat().getFill().resolve(chart.getFormatIndex()).getColor();
        for (int t = 0; t < count; t++)
        {
            TrendLine trend = chart.getTrendLine(t);
            SeriesRange curve = trend != null ? trend.getCurve(4) : null;
            if (curve == null || curve.size() < 2)
                continue;
            int n = curve.size();
            int[] xs = new int[n];
            int[] ys = new int[n];
            for (int i = 0; i < n; i++)
            {
                Bounds b = curve.get(i);
                int c = category.getPixel(b.getX() + 0.5, false);
                int v = value.getPixel(b.getY(), false);
                xs[i] = sideways ? v : c;
                ys[i] = sideways ? c : v;
            }
            ColumnFormat line = trend.lineFormat;
            int color = line != null && !line.isAuto() ? line.getColor() : seriesColor.darker().getRGB() | 0xFF000000;
            provider.setPen(color, Math.max(2, line != null ? line.getWidth() : 2), 0);
            provider.drawPolyline(xs, ys, 0, n);
        }
    }

    /** Draws the points of the series. */
    public void paintTo(SizeProvider provider)
    {
        short type = getSeriesType();
        int n = Math.min(pointCount(), shapes.length);
        ColumnFormat line = chart.getFormat().lineFormat;
        int lineColor = line != null && !line.isAuto() ? line.getColor() : 0xFF000000;
        if (type == 2 && outline.pointCount > 1)
        {
            // the area runs down to the category axis
            Axis value = getValueAxis();
            int zero = value.getPixel(0, true);
            PointList area = new PointList();
            area.append(outline);
            boolean sideways = getCategoryAxis().vertical;
            if (sideways)
            {
                area.addPoint(zero, outline.yPoints[outline.pointCount - 1]);
                area.addPoint(zero, outline.yPoints[0]);
            }
            else
            {
                area.addPoint(outline.xPoints[outline.pointCount - 1], zero);
                area.addPoint(outline.xPoints[0], zero);
            }
            paintShape(provider, chart);
            provider.fillPolygon(area.xPoints, area.yPoints, area.pointCount);
            provider.setPen(lineColor, 1, 0);
            provider.drawPolygon(area.xPoints, area.yPoints, area.pointCount);
            return;
        }
        if (type == 1 && outline.pointCount > 1)
        {
            com.mirafen.textlayout.Paint p = chart.getFormat().getFill().resolve(chart.getFormatIndex());
            provider.setPen(line != null && !line.isAuto() ? line.getColor() : p.getColor().getRGB() | 0xFF000000,
                Math.max(1, line != null ? line.getWidth() : 1), 0);
            provider.drawPolyline(outline.xPoints, outline.yPoints, 0, outline.pointCount);
        }
        for (int i = 0; i < n; i++)
        {
            ChartSeries point = getPoint(i);
            if (point == null || point.isHidden())
                continue;
            PointList s = shapes[i];
            if (s.pointCount < 3)
                continue;
            if (chart.isVaryColors())
                paintPoint(provider, point);
            else
                paintShape(provider, chart);
            provider.fillPolygon(s.xPoints, s.yPoints, s.pointCount);
            provider.setPen(lineColor, 1, 0);
            provider.drawPolygon(s.xPoints, s.yPoints, s.pointCount);
        }
    }

    /** A hit on the shape of a point makes the point the result. */
    void applyTo(CellEditState state)
    {
        for (int i = 0; i < shapes.length; i++)
            if (shapes[i].contains(state.x, state.y))
            {
                hitTestItem(state, itemAt(i));
                return;
            }
    }

    @Override
    void onHit(CellEditState state)
    {
        applyTo(state);
    }

    /** Adds the shape of point n, a point with no value, to the shapes of the view. */
    public void writeEmpty(ShapeCollector collector, int n)
    {
        if (n < shapes.length && shapes[n].pointCount > 2)
            collector.addShape(this, shapes[n].getShape(), false);
    }

    /** Adds the shapes of the points to the shapes of the view. */
    public void writeValues(ShapeCollector collector)
    {
        for (int i = 0; i < shapes.length; i++)
            if (shapes[i].pointCount > 2)
                collector.addShape(this, shapes[i].getShape(), false);
    }

    @Override
    public void applyTo(ShapeCollector collector)
    {
        writeValues(collector);
    }
}
