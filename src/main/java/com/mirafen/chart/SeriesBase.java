package com.mirafen.chart;

/**
 * Series drawn as a closed polygon that runs along the high values and back
 * along the low values, with each data label placed at the midpoint.
 */
class SeriesBase extends AbstractDataItem {

    com.mirafen.textlayout.Polygon values = new com.mirafen.textlayout.Polygon();

    SeriesBase(GridView cchart) {
        super(cchart);
    }

    @Override
    public boolean hasData() {
        // A filled polygon needs at least three vertices. A single point yields only two, so it
        // has no area.
        return values.npoints > 2;
    }

    @Override
    public boolean matches(CellBorderInfo cellBorderInfo) {
        return cellBorderInfo.getKind() == 2;
    }

    @Override
    public void paintTo(com.mirafen.textlayout.SizeProvider settings) {
        // The outline in the colour of the series' fill (PointFormat.getColor is the first
        // series' colour).
        settings.setColor(chart.getFormat().getFill().resolve(chart.getFormatIndex()).getColor().getRGB());

        paintShape(settings, chart);

        GridView.drawClipped(settings, values);
    }

    @Override
    public com.mirafen.textlayout.Polygon sampleAt(int point) {
        // The rectangle is borrowed from the layout, so the polygon is built before it is
        // released.
        com.mirafen.textlayout.ClipRect rect = layout.obtainRect();
        rect.setBounds(values.xpoints[point], values.ypoints[point], 0, 0);
        rect.grow(layout.markerWidth, layout.markerHeight);
        com.mirafen.textlayout.Polygon polygon = GridView.toPolygon(rect);
        layout.releaseRect();
        return polygon;
    }

    @Override
    public com.mirafen.textlayout.Polygon getValues() {
        return values;
    }

    @Override
    public void prepare(CellBorderInfo cellBorder) {
        super.prepare(cellBorder);
        // Each point contributes two vertices, one on the high edge and one on the low edge.
        int n1 = pointCount() * dimension();
        // The arrays are reallocated only when the vertex count changes; otherwise computeValues
        // overwrites them in place.
        if (values.npoints != n1) {
            values.xpoints = new int[n1];
            values.ypoints = new int[n1];
            values.npoints = n1;
        }
    }

    @Override
    public void computeValues(com.mirafen.textlayout.SizeProvider settings) {
        Axis category = getCategoryAxis();
        Axis value = getValueAxis();
        SeriesRange range = getRange();
        int nPts = pointCount();
        // Last vertex index. With 3 points, point 0 fills slots 0 and 5, point 1 fills 1 and 4,
        // and point 2 fills 2 and 3.
        int n1 = nPts * 2 - 1;
        // Upper edge is filled forward, lower edge backward from the end.
        for (int w = 0; w < nPts; ++w) {
            final Bounds sb = range.get(w);
            // A point stands in the middle of its category, as the category labels and the
            // points of lines do (getPixel(i) is the boundary before category i).
            final int n2 = category.getPixel(sb.getCategory() + 0.5, false);
            final int y1 = value.getPixel(sb.getHigh(), false);
            final int y2 = value.getPixel(sb.getLow(), false);
            // Integer midpoint for the label, so highs and lows of 100 and 201 place it at 150.
            final int y3 = (y1 + y2) * 50 / 100;
            values.xpoints[w] = n2;
            values.xpoints[n1] = n2;
            values.ypoints[w] = y1;
            values.ypoints[n1] = y2;
            computeDataLabelBounds(w).place(settings, n2, y3);
            --n1;
        }
    }

    @Override
    void applyTo(CellEditState stream) {
        // The hit test uses the filled area, not only the vertices.
        if (this.values.contains(stream.x, stream.y)) {
            stream.setPending(this);
        }
    }

    @Override
    public void writeEmpty(com.mirafen.textlayout.ShapeCollector interactiveChart, int n) {
    }

    short dimension() {
        return 2;
    }

    @Override
    public void writeValues(com.mirafen.textlayout.ShapeCollector interactiveChart) {
        CellEditState.writeValueRows(interactiveChart, values);
    }
}
