package com.mirafen.chart;

import com.mirafen.View;
import com.mirafen.ViewFrame;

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

    /** The View that shows the sheet of a chart object, painted once it is laid out. */
    static ChartImage paint(View view) throws Exception
    {
        for (int i = 0; i < 100 && !ViewFrame.onEdt(view::isValid); i++)
            Thread.sleep(50);
        return ViewFrame.onEdt(() -> {
            BufferedImage painted = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = painted.createGraphics();
            view.paint(g);
            g.dispose();
            return new ChartImage(painted);
        });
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
