package com.mirafen.grid;

import com.mirafen.chart.ChangeHandler;
import com.mirafen.chart.ChartInputEvent;
import com.mirafen.chart.ChartListener;
import com.mirafen.chart.Config;
import com.mirafen.chart.EventSource;
import com.mirafen.chart.GridPane;
import com.mirafen.chart.GridView;
import com.mirafen.chart.PageSetup;
import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.view.ViewLayout;

import java.awt.Component;

/**
 * A window that shows a chart document: its component (a GridPane), the graphics it hands out,
 * the updates it runs after a change, and the notices of the document, which it hands on to
 * the window as the ChartListener events (a change to dispatchChartEvent, a cleared part to
 * dispatchSheetEvent, and so on).
 */
public abstract class GridWindow extends EventSource implements UIHelper, ChangeHandler, ChartListener
{
    /**
     * Runs the pending updates of the window on the event thread, once for all the updates
     * scheduled before it runs, while it is started.
     */
    public class Updater implements Runnable
    {
        private boolean started;
        private boolean scheduled;

        public void start()
        {
            started = true;
            if (scheduled)
                java.awt.EventQueue.invokeLater(this);
        }

        public void stop()
        {
            started = false;
        }

        void schedule()
        {
            if (!scheduled)
            {
                scheduled = true;
                if (started)
                    java.awt.EventQueue.invokeLater(this);
            }
        }

        public void run()
        {
            if (started && scheduled)
            {
                scheduled = false;
                finishPending();
            }
        }
    }

    private Config config;
    private PrintSource source;
    private GridPane component;
    private final Updater updater = new Updater();
    /** Events posted since the last update, one bit per event number. */
    private int posted;

    public GridWindow(Config config, PrintSource source)
    {
        this.config = config;
        this.source = source;
        if (config != null)
            config.addChangeHandler(this);
    }

    /** The layout the window paints: index 0 is the chart's. */
    public abstract ViewLayout getLayoutAt(int index);

    public PrintSource getSource()
    {
        return source;
    }

    /** The component the window paints in, made on first use. */
    public Component getComponent()
    {
        if (component == null)
            component = new GridPane(this);
        return component;
    }

    public Updater getUpdater()
    {
        return updater;
    }

    public void destroy()
    {
        updater.stop();
        if (config != null)
            config.removeChangeHandler(this);
        config = null;
        source = null;
        component = null;
    }

    public ColorPalette getFontTable()
    {
        return config.getSheetContainer().fontTable();
    }

    /** The page setup the chart prints with. */
    public PageSetup getPageSetup()
    {
        return config.getWorksheet().getPageSetup();
    }

    public java.util.Locale getLocale()
    {
        return component != null ? component.getLocale() : java.util.Locale.getDefault();
    }

    public com.mirafen.biff.Sheet2 getSheet()
    {
        Object host = config != null ? config.getHost() : null;
        return host instanceof com.mirafen.biff.ShapeObject ? ((com.mirafen.biff.ShapeObject) host).sheet : null;
    }

    // ---------------------------------------------------------------- layout and painting

    /** The component changed its size: the data of the chart are made current. */
    public void onRecalc()
    {
        if (config != null)
            config.ensureState();
    }

    /** The layout takes the size of the component. */
    public void applyLayout(GridView layout)
    {
        Component c = getComponent();
        layout.setBounds(0, 0, c.getWidth(), c.getHeight());
    }

    public void revalidate()
    {
        Component c = getComponent();
        c.invalidate();
        c.validate();
    }

    /** Paints the chart; the range of objects is the whole chart for a chart window. */
    public void paintRange(SizeProvider area, int minObject, int minStyle, int maxObject, int maxStyle)
    {
        ViewLayout layout = getLayoutAt(0);
        if (layout != null)
            layout.paint(area);
    }

    public SizeProvider obtainGraphics()
    {
        Component c = getComponent();
        java.awt.Graphics g = c.isDisplayable() ? c.getGraphics() : null;
        if (g == null)
            return null;
        return GraphicsHelper.getInstance().acquireRenderer(c, g, source, false,
            config != null ? config.getCollation() : null);
    }

    public void releaseGraphics(SizeProvider graphics)
    {
        if (graphics.getGraphics() != null)
            graphics.getGraphics().dispose();
        GraphicsHelper.getInstance().recycleRenderer(graphics);
    }

    public void repaintAll()
    {
        if (component != null)
            component.repaint();
    }

    public void repaint()
    {
        repaintAll();
    }

    public void repaint(ClipRect area)
    {
        if (component != null)
            component.repaint(area.left, area.top, area.width, area.height);
    }

    public void invalidateOverlay()
    {
        repaintAll();
    }

    public void post(int event)
    {
        posted |= 1 << event;
        scheduleUpdate();
    }

    /** Asks for finishPending to run on the event thread. */
    public void scheduleUpdate()
    {
        updater.schedule();
    }

    /** Runs what was scheduled: a view change posted since the last run paints the window. */
    public void finishPending()
    {
        int events = posted;
        posted = 0;
        if ((events & (1 << 4)) != 0)
            repaintAll();
    }

    /** The component is shown: updates run. */
    public void onStart()
    {
        updater.start();
    }

    /** The component is hidden: updates wait. */
    public void onStop()
    {
        updater.stop();
    }

    // ---------------------------------------------------------------- notices of the document

    public void onChange(ChartInputEvent event)
    {
        dispatchChartEvent(event);
    }

    public void onCleared(ChartInputEvent event)
    {
        dispatchSheetEvent(event);
    }

    public void onDirty(ChartInputEvent event)
    {
        dispatchCellEvent(event);
    }

    public void onLayout(ChartInputEvent event)
    {
        dispatchViewEvent(event);
    }

    public void onRefresh(ChartInputEvent event)
    {
        dispatchRangeEvent(event);
    }

    public void onResize(ChartInputEvent event)
    {
        dispatchRowEvent(event);
    }

    public void onScroll(ChartInputEvent event)
    {
        dispatchColumnEvent(event);
    }

    public void onSizeChanged(ChartInputEvent event)
    {
        dispatchNameEvent(event);
    }

    public void refresh()
    {
        repaintAll();
    }
}
