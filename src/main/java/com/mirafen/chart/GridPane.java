package com.mirafen.chart;

import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.grid.GridWindow;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.view.ViewPane;

import java.awt.Graphics;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * The component of a chart window: it paints the window's chart, tells the window when its
 * size changes, and starts and stops the window's updates as it is shown and hidden.
 */
public class GridPane extends javax.swing.JComponent implements ViewPane
{
    private static final long serialVersionUID = 1L;

    private final transient GridWindow window;

    public GridPane(GridWindow window)
    {
        this.window = window;
        setOpaque(false);
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e)
            {
                GridPane.this.window.onRecalc();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        SizeProvider provider = GraphicsHelper.getInstance().acquireRenderer(this, g.create(), window.getSource(), false, null);
        if (provider == null)
            return;
        try
        {
            window.paintRange(provider, 0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }
        finally
        {
            window.releaseGraphics(provider);
        }
    }

    @Override
    public void addNotify()
    {
        super.addNotify();
        window.onStart();
    }

    @Override
    public void removeNotify()
    {
        window.onStop();
        super.removeNotify();
    }
}
