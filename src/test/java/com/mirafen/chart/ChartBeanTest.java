/*
 * Shows a JChart built from two series of three values in a visible JFrame. It paints the chart
 * into a white image on the event thread and, through ChartImage, checks that both series colours
 * cover many pixels and that the second series reaches higher. Creating the frame, painting and
 * disposing each run inside invokeAndWait, with the AtomicReferences carrying the frame and image
 * between those calls and the test thread.
 */
package com.mirafen.chart;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.JChart;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The chart bean in a frame (run under xvfb): it shows the chart of its settings.
 */
class ChartBeanTest
{
    private static ChartBeanSettings settings(short type)
    {
        ChartBeanSettings settings = new ChartBeanSettings();
        settings.setDefaults();
        settings.setType(type);
        // Each inner array is one series, A and then B, over the three categories x, y and z.
        settings.setValues(new double[][] { { 1, 4, 2 }, { 3, 1, 5 } });
        settings.setSeriesNames(new String[] { "A", "B" });
        settings.setCategories(new String[] { "x", "y", "z" });
        return settings;
    }

    @Test
    void showsItsChartInAFrame() throws Exception
    {
        AtomicReference<JFrame> frame = new AtomicReference<>();
        AtomicReference<ChartImage> shown = new AtomicReference<>();
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                JChart chart = new JChart(settings((short) 0));
                JFrame f = new JFrame("chart");
                f.getContentPane().add(chart);
                f.setSize(ChartImage.WIDTH + 50, ChartImage.HEIGHT + 50);
                f.setVisible(true);
                frame.set(f);
            });
            // Painting runs in a second invokeAndWait, after the first has made the frame visible,
            // so isShowing holds when it is asserted.
            SwingUtilities.invokeAndWait(() -> {
                JChart chart = (JChart) frame.get().getContentPane().getComponent(0);
                assertTrue(chart.isShowing());
                BufferedImage image = new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                // The image is filled white first, so pixels the chart leaves unpainted never
                // match a series colour.
                g.setColor(Color.WHITE);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                chart.paint(g);
                g.dispose();
                shown.set(new ChartImage(image));
            });
            ChartImage image = shown.get();
            assertTrue(image.count(ChartImage.FIRST) > 1000);
            assertTrue(image.count(ChartImage.SECOND) > 1000);
            // B's 5 is the tallest column
            assertTrue(image.top(ChartImage.SECOND) < image.top(ChartImage.FIRST));
        }
        finally
        {
            // The chart is destroyed and the frame disposed only if the first block got as far as
            // storing the frame.
            SwingUtilities.invokeAndWait(() -> {
                if (frame.get() != null)
                {
                    ((JChart) frame.get().getContentPane().getComponent(0)).destroy();
                    frame.get().dispose();
                }
            });
        }
    }
}
