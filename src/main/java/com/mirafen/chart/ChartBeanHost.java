package com.mirafen.chart;

import com.mirafen.JChart;
import com.mirafen.biff.CellRefreshListener;
import com.mirafen.biff.LayoutInfo;
import com.mirafen.collation.CollationSource;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.SheetHandle;
import com.mirafen.drawing.Workbook2;
import com.mirafen.textlayout.ClipRect;

/**
 * The chart of a chart bean: a chart document made from the bean's settings (ChartBeanSettings), which it
 * hosts itself: the data come from the settings, texts and numbers are read with a collation
 * of its own, and the bean is painted again when the document changes.
 */
public class ChartBeanHost extends com.mirafen.ShownChart implements WorkbookHost
{
    /** Actions of update(int): read the data again, lay out again, paint again. */
    public static final int REFRESH = 1;
    public static final int LAYOUT = 2;
    public static final int REPAINT = 4;

    private final ChartBeanSettings settings;
    private final JChart owner;
    private final CollationSource collation = new CollationSource();
    private final Config config;
    private Workbook2 workbook;

    private static final LayoutInfo LAYOUT_INFO = new LayoutInfo(true);

    public ChartBeanHost(ChartBeanSettings settings, JChart owner)
    {
        this.settings = settings;
        this.owner = owner;
        config = new Config(this);
        boolean ownColors = owner == null || owner.getFormats() == null || owner.getFormats().colorTable == null;
        if (!ownColors)
            config.colorTable = owner.getFormats().colorTable;
        // the chart takes the document palette unless the bean gives it colours
        config.resetAll(ownColors, settings.getType());
        // the settings of a bean have no 3-D view: its chart is flat
        config.getWorksheet().panes.visible = false;
        config.refresh();
    }

    public ChartBeanSettings getSettings()
    {
        return settings;
    }

    /** Whether the chart may be edited through the bean's menus and dialogs. */
    public boolean isEditable()
    {
        return config.isEditable() && (owner == null || owner.isEnabled());
    }

    /** The chart document. */
    public Config getDocument()
    {
        return config;
    }

    /** The view the chart is shown in. */
    public ChartBeanView view()
    {
        return getView();
    }

    /** Runs the actions in toDo: REFRESH reads the data again, LAYOUT lays out, REPAINT paints. */
    public void update(int toDo)
    {
        if ((toDo & REFRESH) != 0)
        {
            config.setChartType(settings.getType(), true, false);
            config.refresh();
        }
        ChartBeanView view = getView();
        if ((toDo & LAYOUT) != 0 && view != null)
            view.invalidate();
        if ((toDo & (REFRESH | LAYOUT | REPAINT)) != 0 && owner != null)
            owner.repaint();
    }

    // ---------------------------------------------------------------- WorkbookHost

    /** The bean shows its chart live. */
    public boolean isActive()
    {
        return true;
    }

    public SheetModel getModel()
    {
        return settings;
    }

    public CollationSource getCollationSource()
    {
        return collation;
    }

    public LayoutInfo getLayoutInfo()
    {
        return LAYOUT_INFO;
    }

    public ClipRect getPrintArea()
    {
        return config.getClipRect();
    }

    public Workbook2 getWorkbook()
    {
        if (workbook == null)
            workbook = new Workbook2(config);
        return workbook;
    }

    public void refresh()
    {
        if (owner != null)
            owner.repaint();
    }

    /** The chart area follows the size of the bean. */
    public boolean isResizable()
    {
        return true;
    }

    /** Drawing objects on the chart of a bean are not shown in other views. */
    public CellRefreshListener getRefreshListener(SheetHandle handle)
    {
        return null;
    }

    /** The bean's data are values, not formulas: there is nothing to refer to. */
    public com.mirafen.biff.CellRef createReference(com.mirafen.collation.ArrayBlock values)
    {
        return null;
    }

    public void registerCell(FormattedCell cell)
    {
        refresh();
    }

    public void unregisterCell(FormattedCell cell)
    {
        refresh();
    }

    public void onCellMoved(FormattedCell cell)
    {
        refresh();
    }

    public void onCellChanged(FormattedCell cell)
    {
        refresh();
    }

    public void onCellCleared(FormattedCell cell)
    {
        refresh();
    }

    public void onCellResized(FormattedCell cell)
    {
        refresh();
    }
}
