package com.mirafen.chart;

import com.mirafen.biff.SheetContext;
import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * A chart painted to an image, and where the colours of its series lie in it.
 */
final class ChartImage
{
    /** The colours of the first three series (or points of a pie) in the default palette. */
    static final int FIRST = 0x4f81bd, SECOND = 0xc0504d, THIRD = 0x9bbb59, FOURTH = 0x8064a2;

    static final int WIDTH = 400, HEIGHT = 300;

    final BufferedImage image;

    ChartImage(BufferedImage image)
    {
        this.image = image;
    }

    /** Paints the chart of a chart object of a sheet the way its window does. */
    static ChartImage paint(SheetContext chart)
    {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        try
        {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            javax.swing.JPanel component = new javax.swing.JPanel();
            component.setSize(WIDTH, HEIGHT);
            SizeProvider provider = GraphicsHelper.getInstance().acquireRenderer(component, g, null, false,
                chart.getCollationSource());
            try
            {
                SpreadsheetView view = new SpreadsheetView(chart.getEngine(), null);
                view.applyBounds(provider, WIDTH, HEIGHT);
            }
            finally
            {
                GraphicsHelper.getInstance().recycleRenderer(provider);
            }
        }
        finally
        {
            g.dispose();
        }
        return new ChartImage(image);
    }

    /** The number of pixels of exactly this colour. */
    int count(int rgb)
    {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    n++;
        return n;
    }

    /** The highest row holding the colour (smaller is higher), or the height when it is missing. */
    int top(int rgb)
    {
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    return y;
        return image.getHeight();
    }

    /** The rightmost column holding the colour, or -1 when it is missing. */
    int right(int rgb)
    {
        for (int x = image.getWidth(); x-- > 0;)
            for (int y = 0; y < image.getHeight(); y++)
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                    return x;
        return -1;
    }

    /** Pixels whose blue is well above their red (the first series and its shades in 3-D). */
    int bluish()
    {
        return countWhere(true);
    }

    /** Pixels whose red is well above their blue (the second series and its shades in 3-D). */
    int reddish()
    {
        return countWhere(false);
    }

    private int countWhere(boolean blue)
    {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
            {
                int rgb = image.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, b = rgb & 0xff;
                if (blue ? b > r + 60 : r > b + 60)
                    n++;
            }
        return n;
    }
}
