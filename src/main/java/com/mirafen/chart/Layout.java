package com.mirafen.chart;

import com.mirafen.chart.plot.geometry.PlotRange;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.Transform3D;
import com.mirafen.chart.plot.geometry.TransformStack;
import com.mirafen.chart.plot.geometry.ViewState;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.RenderTarget;
import com.mirafen.textlayout.SizeProvider;

/**
 * The layout of the plot of a chart view: the rectangle the plot takes, and one group view per
 * series shown, made by createGroup for the series' chart type. Painting goes background, the
 * groups, their labels, then the selection; with an edit state instead of a size provider the
 * same passes hit-test. The 3-D layouts (chart2) add a projection, a transform and a light.
 */
public abstract class Layout extends PlotArea
{
    /** The view this layout belongs to; gridView is the same view. */
    public GridView view;
    public GridView gridView;
    /** The group views, one per series shown. */
    protected NestedArray children = new NestedArray(Object.class);
    public boolean autoLayout = true;
    public boolean flipped;
    public boolean reversed;
    /** A 3-D layout draws the labels of its points behind its shapes (see chart2.BarPoint). */
    public boolean visible = true;
    /** The element the layout stands for when it is selected. */
    public Object element;
    public int viewWidth;
    public int viewHeight;
    public int boxWidth;
    public int boxHeight;
    /** The height kept free above the plot (for the title). */
    public int reservedHeight;

    private final java.util.HashMap states = new java.util.HashMap();
    private final ClipRect savedBounds = new ClipRect();
    private final ClipRect dirty = new ClipRect();
    private SizeProvider sizeProvider;
    private boolean hidden;
    private boolean valid;
    private TransformStack pipeline;
    private Transform3D transform;
    private RenderTarget target;
    private PlotRange box;
    private ViewState viewState;

    protected Layout(GridView view)
    {
        super(view);
        this.view = gridView = view;
        element = this;
    }

    // ------------------------------------------------------------------ the chart

    public Config getConfig()
    {
        return view.getWorkbook();
    }

    @Override
    public Worksheet getWorksheet()
    {
        return view.getMetrics();
    }

    @Override
    public short getChartType()
    {
        return getConfig().getChartType();
    }

    public short getType()
    {
        return getChartType();
    }

    /** The first chart group of the chart. */
    public Block getBlock()
    {
        return getWorksheet().getCurrentRow();
    }

    public Block getChart()
    {
        return getBlock();
    }

    /** The number of series stacked in the first chart group. */
    public int getStackHeight()
    {
        Block block = getBlock();
        return block == null ? 0 : block.getChildCount();
    }

    /** The part of the chart the layout measures its metrics in. */
    public Worksheet getContainer()
    {
        return getWorksheet();
    }

    @Override
    public LayoutModel getLabelFormat()
    {
        return getWorksheet().layout;
    }

    // ------------------------------------------------------------------ groups

    @Override
    public int getGroupCount()
    {
        return children.size();
    }

    @Override
    public ChartGroup getGroup(int i)
    {
        Object o = children.get(i);
        return o instanceof ChartGroup ? (ChartGroup) o : null;
    }

    public int childCount()
    {
        return children.size();
    }

    public int indexOf(ChartGroup group)
    {
        return children.indexOf(group);
    }

    /** The group view of a series of the given chart type; null when the layout has none. */
    public ChartGroup createGroup(short type)
    {
        return createSeries(type);
    }

    public ChartGroup createSeries(short type)
    {
        Object o = createRenderer(type);
        return o instanceof ChartGroup ? (ChartGroup) o : null;
    }

    public Object createRenderer(short type)
    {
        return null;
    }

    /** Whether the layout draws charts of the given type. */
    public boolean supports(short type)
    {
        return supportsType(type);
    }

    public boolean supportsType(short type)
    {
        return true;
    }

    /** Whether the layout draws charts of the mode, flat or in 3-D as the chart's view is. */
    public boolean supportsMode(short mode)
    {
        return supports(mode) && isThreeD() == (getWorksheet().isChart() && ChartMath.supports3D(mode));
    }

    /** The layout draws in 3-D (the 3-D layouts of chart2). */
    public boolean isThreeD()
    {
        return false;
    }

    /**
     * Makes one group view per series shown and attaches each to its series.
     */
    public void refresh()
    {
        NestedArray series = getWorksheet().getVisibleCells(true);
        int n = series.size();
        NestedArray groups = new NestedArray(Object.class);
        for (int i = 0; i < n; i++)
        {
            CellBorderInfo s = (CellBorderInfo) series.get(i);
            ChartGroup g = i < children.size() ? getGroup(i) : null;
            if (g == null || !g.accepts(s))
                g = createGroup(s.getKind());
            if (g == null)
                g = createGroup(getChartType());
            if (g != null)
            {
                g.setChart(s);
                groups.add(g);
            }
        }
        children = groups;
        valid = true;
    }

    public void refresh(SizeProvider provider)
    {
        refresh();
        layout(provider);
    }

    public void refreshLayout()
    {
        valid = false;
    }

    public void invalidate()
    {
        valid = false;
    }

    /** Drops the group views. */
    public void clear()
    {
        children = new NestedArray(Object.class);
        valid = false;
    }

    public void reset()
    {
        clear();
        states.clear();
    }

    public boolean isEmpty()
    {
        return children.size() == 0;
    }

    // ------------------------------------------------------------------ geometry

    /**
     * Takes the plot rectangle of the view and lets each group lay out its points in it.
     */
    public void layout(SizeProvider provider)
    {
        view.getPlotBounds(this);
        viewWidth = width;
        viewHeight = height;
        boxWidth = Math.min(width, height);
        boxHeight = boxWidth;
        for (int i = 0; i < getGroupCount(); i++)
        {
            ChartGroup g = getGroup(i);
            if (g != null)
                g.onUpdate(provider);
        }
    }

    public void measure(SizeProvider provider)
    {
        if (!valid)
            refresh();
        layout(provider);
    }

    /** Gets ready to paint: the groups are made again when the chart changed. */
    void prepare(SizeProvider provider)
    {
        setSizeProvider(provider);
        if (!valid)
            refresh();
        layout(provider);
    }

    public void setSizeProvider(SizeProvider provider)
    {
        sizeProvider = provider;
    }

    public SizeProvider getSizeProvider()
    {
        return sizeProvider;
    }

    /** The rectangle the series' points are clipped to. */
    public ClipRect getClip(CellBorderInfo series)
    {
        return this;
    }

    public void applyClip(ClipRect r)
    {
        r.intersect(this);
    }

    /** Grows the rectangle by dx, dy on each side (negative values shrink it). */
    public void shift(int dx, int dy)
    {
        grow(dx, dy);
    }

    public void restoreBounds(ClipRect r)
    {
        set(savedBounds.left, savedBounds.top, savedBounds.width, savedBounds.height);
        r.set(this);
    }

    public void resetBounds(ClipRect r)
    {
        savedBounds.set(this);
        set(r.left, r.top, r.width, r.height);
    }

    /** The area to paint again after a change. */
    public ClipRect getDirtyRegion(ClipRect extent)
    {
        dirty.set(this);
        if (extent != null)
            dirty.union(extent);
        return dirty;
    }

    public com.mirafen.graphics.ViewState getState(Object key)
    {
        com.mirafen.graphics.ViewState s = (com.mirafen.graphics.ViewState) states.get(key);
        if (s == null)
        {
            s = new com.mirafen.graphics.ViewState();
            states.put(key, s);
        }
        return s;
    }

    // ------------------------------------------------------------------ visibility

    public void hide()
    {
        hidden = true;
    }

    public void show()
    {
        hidden = false;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    /** The layout is shown (the view is active; see show and hide). */
    public boolean isDisplayed()
    {
        return !hidden;
    }

    public boolean isEnabled()
    {
        return isDisplayed() && !isEmpty();
    }

    /** A fixed layout takes no pie family charts: the chart shows no data. */
    public boolean isFixed()
    {
        return getConfig().isFixedMode();
    }

    public boolean isScrollNeeded()
    {
        return false;
    }

    public boolean isScaling()
    {
        return false;
    }

    public void beginScaling(SizeProvider provider)
    {
    }

    public void endScaling(SizeProvider provider)
    {
    }

    // ------------------------------------------------------------------ painting

    public void paint(SizeProvider provider, CellEditState editState)
    {
        if (provider != null)
            prepare(provider);
        paintBackground(provider, editState);
        paintGroups(provider, editState);
        paintLabels(provider, editState);
        paintTitles(provider, editState);
        paintSelection(provider, editState);
        if (provider != null)
            saveState(provider);
    }

    public void redraw(SizeProvider provider)
    {
        paint(provider, null);
    }

    public void paintBackground(SizeProvider provider, CellEditState editState)
    {
        paintPlotArea(provider, editState);
    }

    /** Fills the plot area with the format of the plot element. */
    public void paintPlotArea(SizeProvider provider, CellEditState editState)
    {
        if (provider == null || editState != null)
            return;
        Bounds2 plot = getWorksheet().getLayout();
        RowFormat area = plot.getRowFormat();
        if (!area.isAuto() && area.isVisible())
        {
            provider.setPaint(area.resolve(0));
            provider.fillRect(left, top, width, height);
        }
        ColumnFormat line = plot.getColumnFormat();
        if (!line.isAuto() && line.isVisible())
        {
            provider.setPen(line.getColor(), Math.max(1, line.getWidth()), 0);
            provider.drawRect(left, top, width, height);
        }
    }

    /** Draws each group, or with an edit state hit-tests its points. */
    public void paintGroups(SizeProvider provider, CellEditState editState)
    {
        for (int i = 0; i < getGroupCount(); i++)
        {
            ChartGroup g = getGroup(i);
            if (g == null || !g.isVisible())
                continue;
            if (editState != null)
                g.dispatchHit(editState);
            else if (provider != null)
            {
                g.begin(provider);
                try
                {
                    g.onDraw(provider);
                }
                finally
                {
                    g.end(provider);
                }
            }
        }
    }

    /** Paints the data labels of the groups. */
    public void paintLabels(SizeProvider provider, CellEditState editState)
    {
        if (provider == null || editState != null)
            return;
        for (int i = 0; i < getGroupCount(); i++)
        {
            ChartGroup g = getGroup(i);
            if (g == null || !g.isVisible())
                continue;
            for (int j = 0; j < g.getItemCount(); j++)
            {
                ChartItem label = g.getEntry(j);
                if (label != null && label.isVisible())
                    label.paint(provider);
            }
        }
    }

    /** Paints the titles of the axes; a plot without axes has none. */
    public void paintTitles(SizeProvider provider, CellEditState editState)
    {
    }

    public void paintOverlays(SizeProvider provider, CellEditState editState)
    {
    }

    /** Shows the selection of the selected group. */
    void paintSelection(SizeProvider provider, CellEditState editState)
    {
    }

    public void paintGroupSelection(CellEditState editState)
    {
        for (int i = 0; i < getGroupCount(); i++)
        {
            ChartGroup g = getGroup(i);
            if (g != null)
                editState.select(g);
        }
    }

    /** Records what the layout drew; see getState. */
    void saveState(SizeProvider provider)
    {
    }

    /** The layout itself is the result of a hit that no group took. */
    public void hitTest(CellEditState editState, ChartGroup group)
    {
        editState.setResult(group);
    }

    public void captureState(CellEditState editState)
    {
        editState.setTarget(element);
    }

    public void releaseState(CellEditState editState)
    {
        editState.setTarget(null);
    }

    public void trackState(CellEditState editState)
    {
        editState.setPending(this);
    }

    // ------------------------------------------------------------------ 3-D

    /** The view transform of a 3-D layout. */
    public TransformStack getPipeline()
    {
        if (pipeline == null)
            pipeline = new TransformStack();
        return pipeline;
    }

    /** Where the box of a 3-D layout lies: its corners are the start and end point. */
    public Transform3D getTransform()
    {
        if (transform == null)
            transform = new Transform3D(getBox());
        return transform;
    }

    public RenderTarget getRenderTarget()
    {
        if (target == null)
            target = new RenderTarget();
        return target;
    }

    public PlotRange getBox()
    {
        if (box == null)
            box = new PlotRange();
        return box;
    }

    public ViewState getView()
    {
        if (viewState == null)
            viewState = new ViewState(getPipeline());
        return viewState;
    }

    public Point3D getStartPoint()
    {
        return getBox().getMin();
    }

    public Point3D getEndPoint()
    {
        return getBox().getMax();
    }

    /** Sets up the 3-D view before a layout. */
    public void setup()
    {
        CellMetrics m = getWorksheet().getFreezePanes();
        getPipeline().configure(m.width, m.height, flipped, false, m.padding > 0);
    }

    /** Fits the shown box into the layout's rectangle. */
    public void applyBox(Projector projector)
    {
        ViewState state = projector.getState();
        state.setView(this, getBox().getMax(), getBox().getMin());
        state.update();
    }

    public void project(Projector projector)
    {
        applyBox(projector);
    }

    public void finishPaint(SizeProvider provider)
    {
        setSizeProvider(null);
    }

    public void setReservedHeight(int height)
    {
        reservedHeight = height;
    }
}
