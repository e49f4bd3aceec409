package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.Rect;

/**
 * The grid paints its cells: the text of a cell shows as dark pixels inside the cell, and an empty
 * cell shows none; the selection is framed on the cells; the note of the active cell shows in a
 * box beside it.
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

    @Test
    void framesTheSelection() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            int[] b2 = GridInput.cellCenter(view, 1, 1);
            int[] c4 = GridInput.cellCenter(view, 3, 2);
            GridInput.drag(view, b2[0], b2[1], c4[0], c4[1]);
            GridInput.settle(view);
            // the frame lies on the left edge of B3 and not on that of E3
            assertTrue(edgeGrey(view, 2, 1) < 80);
            assertTrue(edgeGrey(view, 2, 4) > 80);
            // with a second range (Ctrl+click) the active cell E6 is framed alone
            int[] e6 = GridInput.cellCenter(view, 5, 4);
            GridInput.mouse(view, MouseEvent.MOUSE_PRESSED, e6[0], e6[1], InputEvent.CTRL_DOWN_MASK, 1);
            GridInput.mouse(view, MouseEvent.MOUSE_RELEASED, e6[0], e6[1], InputEvent.CTRL_DOWN_MASK, 1);
            GridInput.settle(view);
            assertTrue(edgeGrey(view, 5, 4) < 80);
            assertTrue(edgeGrey(view, 2, 1) > 80);
        }
    }

    @Test
    void showsTheNoteOfTheActiveCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            ViewFrame.onEdt(() -> {
                // a note as the BIFF reader makes it, its (hidden) box far from B3
                TextShape note = (TextShape) view.activeSheet().getCurrentState().addShape((short) 25,
                    new Rect(300, 200, 400, 260));
                note.setNoteRow((short) 2);
                note.setNoteColumn((short) 1);
                note.state = 4;
                note.setText("check this");
                return null;
            });
            int[] b3 = GridInput.cellCenter(view, 2, 1);
            GridInput.click(view, b3[0], b3[1]);
            GridInput.settle(view);
            assertTrue(yellowBesides(view, 2, 1) > 100);
            int[] b5 = GridInput.cellCenter(view, 4, 1);
            GridInput.click(view, b5[0], b5[1]);
            GridInput.settle(view);
            assertEquals(0, yellowBesides(view, 4, 1));
            assertEquals(0, yellowBesides(view, 2, 1));
        }
    }

    /** the yellow pixels in the two cells right of a cell */
    private static int yellowBesides(View view, int row, int col) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            view.paint(g);
            g.dispose();
            Rect r = new Rect();
            view.getGrid().cellBounds(row, col + 1, row, col + 2, r);
            int n = 0;
            for (int y = r.top; y < r.bottom; y++)
            {
                for (int x = r.left; x < r.right; x++)
                {
                    int rgb = image.getRGB(x, y);
                    if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) > 200 && (rgb & 255) < 100)
                    {
                        n++;
                    }
                }
            }
            return n;
        });
    }

    /** the darkest grey on the left edge of a cell (two pixels either side), half way down */
    private static int edgeGrey(View view, int row, int col) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            view.paint(g);
            g.dispose();
            Rect r = new Rect();
            view.getGrid().cellBounds(row, col, row, col, r);
            int min = 255;
            for (int x = r.left - 2; x <= r.left + 2; x++)
            {
                int rgb = image.getRGB(x, (r.top + r.bottom) / 2);
                min = Math.min(min, ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3);
            }
            return min;
        });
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
