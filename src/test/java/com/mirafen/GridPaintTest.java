package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.mirafen.textlayout.Rect;

/**
 * The grid paints its cells: the text of a cell shows as dark pixels inside the cell, and an empty
 * cell shows none.
 */
class GridPaintTest
{
    @Test
    void paintsTheTextOfACell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.type(view, "WWWW");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            GridInput.settle(view);
            int[] counts = ViewFrame.onEdt(() -> {
                BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                view.paint(g);
                g.dispose();
                return new int[] {darkPixels(view, image, 0, 0), darkPixels(view, image, 0, 1)};
            });
            assertTrue(counts[0] > 10, "text pixels in A1: " + counts[0]);
            assertNotEquals(counts[0], counts[1]);
        }
    }

    /** pixels darker than mid grey inside the cell, its grid lines left out */
    private static int darkPixels(View view, BufferedImage image, int row, int col)
    {
        Rect r = new Rect();
        view.getGrid().cellBounds(row, col, row, col, r);
        int n = 0;
        for (int y = r.top + 2; y < r.bottom - 2; y++)
        {
            for (int x = r.left + 2; x < r.right - 2; x++)
            {
                int rgb = image.getRGB(x, y);
                int grey = ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3;
                if (grey < 128)
                {
                    n++;
                }
            }
        }
        return n;
    }
}
