package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.mirafen.textlayout.Rect;

/**
 * A cell with wrap on paints its words on several lines inside its own column, and nothing over
 * its neighbour.
 */
class WrapTextTest
{
    @Test
    void wrapsTheTextInItsCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setRowHeight(0, 1200);
                view.setEntry(0, 0, "WWW WWW WWW WWW WWW WWW");
                view.setSelection(0, 0, 0, 0);
                CellFormat format = view.getCellFormat();
                format.setWordWrap(true);
                view.setCellFormat(format);
                return null;
            });
            GridInput.settle(view);
            int[] lines = ViewFrame.onEdt(() -> {
                BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = image.createGraphics();
                view.paint(g);
                g.dispose();
                return new int[] {darkRows(view, image, 0, 0), darkRows(view, image, 0, 1)};
            });
            // one line of text is some 12 pixel rows high
            assertTrue(lines[0] > 30, "pixel rows with text in A1: " + lines[0]);
            assertEquals(0, lines[1]);
        }
    }

    /** the pixel rows inside the cell that hold a pixel darker than mid grey */
    private static int darkRows(View view, BufferedImage image, int row, int col)
    {
        Rect r = new Rect();
        view.getGrid().cellBounds(row, col, row, col, r);
        int n = 0;
        for (int y = r.top + 1; y < r.bottom - 1; y++)
        {
            for (int x = r.left + 2; x < r.right - 2; x++)
            {
                int rgb = image.getRGB(x, y);
                if (((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3 < 128)
                {
                    n++;
                    break;
                }
            }
        }
        return n;
    }
}
