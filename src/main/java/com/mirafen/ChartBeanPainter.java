package com.mirafen;

import com.mirafen.chart.ChartBeanView;
import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Graphics;

/**
 * Paints the chart of a chart component: the whole component, or with a clip set by
 * setBoundsWithClip only the part in the clip.
 */
public class ChartBeanPainter {
    private final JChart component;
    private java.awt.Rectangle clip;

    public ChartBeanPainter(JChart component) {
        this.component = component;
    }

    private ChartBeanView view() {
        ShownChart chart = component.shownChart;
        return chart != null ? chart.getView() : null;
    }

    /** Paints the chart with the graphics of the component. */
    public void paint(Graphics g) {
        ChartBeanView view = view();
        if (view == null) {
            component.paintPlain(g);
            return;
        }
        Graphics clipped = g.create();
        try {
            if (clip != null)
                clipped.clipRect(clip.x, clip.y, clip.width, clip.height);
            SizeProvider provider = GraphicsHelper.getInstance().acquireRenderer(component, clipped, null, false,
                view.getChart().getCollationSource());
            if (provider != null) {
                try {
                    view.paint(provider, component.getWidth(), component.getHeight());
                }
                finally {
                    GraphicsHelper.getInstance().recycleRenderer(provider);
                }
            }
        }
        finally {
            clipped.dispose();
        }
    }

    /** The chart is laid out again and the component painted. */
    public void relayout() {
        ChartBeanView view = view();
        if (view != null)
            view.invalidate();
        component.repaint();
    }

    /** Places the component and paints only the clip of it from now on. */
    public void setBoundsWithClip(int x, int y, int width, int height, int clipLeft, int clipTop, int clipWidth, int clipHeight) {
        component.setBounds(x, y, width, height);
        clip = new java.awt.Rectangle(clipLeft, clipTop, clipWidth, clipHeight);
        component.repaint();
    }
}
