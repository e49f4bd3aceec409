/*
 * Holds a chart's data as rows of points, each point a nested array of cells indexed by column,
 * plus an optional labels cell. getItem reaches a cell through getPoint and the point's own
 * lookup, and copy duplicates points and labels before the base copy runs, then resolves the
 * parent chart through the copy info.
 */
package com.mirafen.chart;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

class DataSeries extends AbstractArray {

    private InteractiveChart     parent;

    private Cell                  labels;
    private com.mirafen.collation.NestedArray           points;

    /**
     * Starts with an empty point list; labels stays null until a copy sets it.
     */
    DataSeries(InteractiveChart interactiveChart) {

        parent = interactiveChart;
        points = new com.mirafen.collation.NestedArray( com.mirafen.collation.NestedArray.class);

    }

    protected DataSeries(DataSeries baseRow, CopyInfo copyInfo) {
        super(baseRow, copyInfo);
    }

    /**
     * Returns a copy.
     */
    @Override
    public CellArray newInstance(CopyInfo copyInfo) {
        return new DataSeries(this, copyInfo);
    }

    /**
     * Copies state from the given series.
     */
    @Override
    public void copy(CopyableValue copyable, CopyInfo info)
    {
        final DataSeries source = (DataSeries)copyable;

        // Points and labels are copied through ChartMath with the same copy info, before the base
        // state is copied.
        this.points = (com.mirafen.collation.NestedArray)ChartMath.copyValue(source.points, info);
        this.labels = (Cell)ChartMath.copyValue(source.labels, info);

        super.copy(copyable, info);

        // The parent chart is resolved last, after the base copy.
        this.parent = (InteractiveChart)ChartMath.copyObject((com.mirafen.collation.Copyable)source.parent, info);

    }


    public Cell getItem(int row, int column) {

        com.mirafen.collation.NestedArray point = getPoint(row);
        // A missing row yields null rather than failing, so callers must handle null for either a
        // missing row or a missing column.
        return point == null ? null : (Cell)point.getOrNull(column);

    }


    /**
     * Counts rows (points), not the cells within a point.
     */
    public int size() {
        return points.size();
    }

    public Cell getLabels() {
        return this.labels;
    }


    private com.mirafen.collation.NestedArray getPoint(int row) {
        return (com.mirafen.collation.NestedArray)this.points.getOrNull(row);
    }


}
