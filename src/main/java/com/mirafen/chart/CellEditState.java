package com.mirafen.chart;

import com.mirafen.textlayout.Outline;
import com.mirafen.textlayout.Paint;
import com.mirafen.textlayout.Region;
import com.mirafen.textlayout.ShapeCollector;
import com.mirafen.textlayout.SizeProvider;

/**
 * The selection and hit testing of a chart window: the point a hit test asks about (x, y, and
 * the same point as originRow (x) and originCol (y) for the 3-D plots), the element hit (the result),
 * the element selected and what the selection is made of, and a pending element that takes the
 * hit when nothing else does. The static helpers write the shapes of the chart to a collector.
 */
public class CellEditState
{
    /** Modes: 0 painting, 1 hit test, 2 selection being tracked. */
    public static final short PAINT = 0;
    public static final short HIT_TEST = 1;
    public static final short TRACKING = 2;

    public int x;
    public int y;
    public int originRow;
    public int originCol;

    private final SpreadsheetView view;
    private short mode;
    private Object target;
    private Object result;
    private Object pending;
    private Object selection;
    private Object value;
    private int selectedRow = -1;
    private short selectionKind;
    private boolean groupSelection;
    private boolean multiple;
    private boolean first = true;
    private boolean anyTarget;
    private com.mirafen.drawing.SelectionSet handle;

    public CellEditState(SpreadsheetView view)
    {
        this.view = view;
    }

    // ------------------------------------------------------------------ hit testing

    /** Starts a hit test at x, y: any element there is a hit. */
    public void startHitTest(int x, int y)
    {
        this.x = originRow = x;
        this.y = originCol = y;
        mode = HIT_TEST;
        result = pending = null;
        anyTarget = true;
    }

    public boolean isHitTest()
    {
        return mode == HIT_TEST;
    }

    public boolean isTracking()
    {
        return mode == TRACKING;
    }

    public short getMode()
    {
        return mode;
    }

    /**
     * Runs the hit test over the view; true when an element was hit.
     */
    public boolean hitTest(GridView view)
    {
        view.paint(null, this);
        if (result == null && pending != null)
            result = pending;
        return result != null;
    }

    /**
     * The selection handle of a chart element at x, y: 1 top left, then clockwise to 8 left, 0
     * when there is none. The selected element is asked first; with any, the element a hit test
     * finds at the point is asked when the selection has no handle there.
     */
    public short hitTest(int x, int y, boolean any)
    {
        short handle = handleAt(selection, x, y);
        if (handle == 0 && any && view != null && view.getLayout() != null)
        {
            short saved = mode;
            startHitTest(x, y);
            if (hitTest(view.getLayout()))
                handle = handleAt(result, x, y);
            mode = saved;
        }
        return handle;
    }

    private static short handleAt(Object element, int x, int y)
    {
        if (!(element instanceof com.mirafen.textlayout.ClipRect))
            return 0;
        com.mirafen.textlayout.ClipRect r = (com.mirafen.textlayout.ClipRect) element;
        int[] hx = { r.left, r.left + r.width / 2, r.left + r.width, r.left + r.width, r.left + r.width,
                r.left + r.width / 2, r.left, r.left };
        int[] hy = { r.top, r.top, r.top, r.top + r.height / 2, r.top + r.height, r.top + r.height,
                r.top + r.height, r.top + r.height / 2 };
        for (int i = 0; i < 8; i++)
        {
            if (Math.abs(x - hx[i]) <= 3 && Math.abs(y - hy[i]) <= 3)
                return (short) (i + 1);
        }
        return 0;
    }

    public boolean isAnyTarget()
    {
        return anyTarget;
    }

    /** The element the hit is asked for. */
    public Object getTarget()
    {
        return target;
    }

    public void setTarget(Object target)
    {
        this.target = target;
        anyTarget = target == null && mode == HIT_TEST;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }

    public void setResult(ChartContext item)
    {
        result = item;
    }

    public void setResult(ChartGroup group)
    {
        result = group;
    }

    public void setResult(ChartItem item)
    {
        result = item;
    }

    public Object getResult()
    {
        return result;
    }

    /**
     * While a selection is tracked, offers an element: it takes the hit when it is what the
     * tracking looks for (or anything is); true when it took it.
     */
    public boolean tryApply(ChartElement element)
    {
        if (mode == TRACKING && (target == null || target == element || target == element.getTag()))
        {
            result = element;
            return true;
        }
        return false;
    }

    /** An element that takes the hit when nothing in front of it does. */
    public void setPending(Object element)
    {
        pending = element;
    }

    public void setPending(SeriesBase series)
    {
        pending = series;
    }

    public void clearPending()
    {
        pending = null;
    }

    /** The value the edit carries (the new text of a label, the offset of a drag). */
    public Object getValue()
    {
        return value;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public void attach(PanHandler handler)
    {
        target = handler;
        first = false;
    }

    /** The first edit of a drag. */
    public boolean isFirst()
    {
        return first;
    }

    // ------------------------------------------------------------------ selection

    public Object getSelection()
    {
        return selection;
    }

    public void select(Object element)
    {
        selection = element;
        groupSelection = element instanceof ChartGroup;
        multiple = false;
        if (handle != null)
            handle.clear();
    }

    public void select(ChartContext item)
    {
        select((Object) item);
    }

    public void select(ChartItem item)
    {
        select((Object) item);
    }

    public void select(PieChartGroup group)
    {
        select((Object) group);
        multiple = true;
    }

    /** Selects a cell of the chart's data: row, column and the kind of the selection. */
    public void select(int row, int col, short kind)
    {
        selectedRow = row;
        selectionKind = kind;
        selection = null;
    }

    public boolean isGroupSelection()
    {
        return groupSelection;
    }

    public boolean isMultiple()
    {
        return multiple;
    }

    /** A cell of the data is selected rather than an element of the chart. */
    public boolean isCellSelected()
    {
        return selectedRow >= 0 && selection == null;
    }

    /** Whether the selection is of a kind other than plain (a title being edited). */
    public boolean hasKind()
    {
        return selectionKind != 0;
    }

    /**
     * The drawing objects of the chart that are selected, made on first use over the drawing
     * layer of the chart of the window (none without a window).
     */
    public com.mirafen.drawing.SelectionSet getHandle()
    {
        if (handle == null && view != null && view.getWindowHost() != null)
            handle = new com.mirafen.drawing.SelectionSet(new com.mirafen.drawing.SheetModel(view.getWindowHost()));
        return handle;
    }

    /** Brings the selection up to date after the chart changed; with clear it is dropped. */
    public void refresh(boolean clear)
    {
        if (clear)
        {
            selection = null;
            selectedRow = -1;
        }
        result = pending = null;
    }

    /** Takes back an edit in progress; with all the selection is dropped as well. */
    public void revert(boolean all)
    {
        value = null;
        mode = PAINT;
        first = true;
        if (all)
            selection = null;
    }

    /** Nothing is being edited. */
    public void noop()
    {
        mode = PAINT;
    }

    public void finish()
    {
        mode = PAINT;
        first = true;
        value = null;
    }

    /** Shows the selection in the view. */
    public void syncView()
    {
        if (view != null)
            view.repaint();
    }

    /** Draws the selection marks of the selected element. */
    public void paint(SizeProvider provider)
    {
        if (provider == null || !(selection instanceof ChartItem))
            return;
        ChartItem item = (ChartItem) selection;
        provider.setPen(0, 1, 0);
        provider.drawRect(item.left, item.top, item.width, item.height);
    }

    // ------------------------------------------------------------------ shapes of the chart

    public static void bind(com.mirafen.textlayout.RenderTarget target, GridView view)
    {
        view.setRenderTarget(target);
    }

    public static void drawPaint(SizeProvider canvas, Paint paint)
    {
        canvas.setPaint(paint);
    }

    public static void addOutline(ShapeCollector collector, Outline outline)
    {
        collector.addShape(outline, outline.getShape(), false);
    }

    public static void addSelected(ShapeCollector collector, Outline outline)
    {
        collector.addShape(outline, outline.getShape(), true);
    }

    public static void writeRegion(ShapeCollector collector, Region region)
    {
        collector.addShape(region, new java.awt.Rectangle(region.left, region.top, region.width, region.height), false);
    }

    public static void writePieRegion(ShapeCollector collector, Region region)
    {
        collector.addShape(region, new java.awt.geom.Ellipse2D.Double(region.left, region.top, region.width, region.height), false);
    }

    public static void writeBarRegion(ShapeCollector collector, Region region)
    {
        writeRegion(collector, region);
    }

    public static void writeValueRows(ShapeCollector collector, java.awt.Polygon polygon)
    {
        collector.addShape(polygon, polygon, false);
    }

    public static void writeItemTo(ShapeCollector collector, ChartItem item)
    {
        collector.addShape(item, new java.awt.Rectangle(item.left, item.top, item.width, item.height), false);
    }
}
