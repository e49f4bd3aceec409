/*
 * Checks how a View paints a chart object placed on its active sheet. Each test fills a small
 * table of labels and numbers through Sheet2. It builds a SheetContext on a ClientAnchor and adds
 * it to the sheet's current state. It then initializes the context, sets its data range and chart
 * type, and paints the View into an off-screen image. Pixels are then counted by colour against
 * the chart's rectangle, taken from the drawing layer. The second test also types into a source
 * cell and undoes it, comparing which series' column reaches highest.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetContext;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.textlayout.Rect;

/**
 * A chart object on the sheet of a View: the View paints it in the object's rectangle,
 * over the cells, inside its frame, and with the entries typed into its cells (undone by undo).
 */
class ChartObjectTest
{
    @Test
    void chartIsPaintedInItsRectangle() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            // Header "A" in B1, labels x and y in A2:A3, values 1 and 2 in B2:B3; the anchor spans
            // columns 1 to 5 and rows 4 to 18.
            SheetContext chart = ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.activeSheet();
                sheet.setCellText(0, 1, "A");
                sheet.setCellText(1, 0, "x");
                sheet.setCellText(2, 0, "y");
                sheet.storeNumber(1, 1, 1);
                sheet.storeNumber(2, 1, 2);
                ClientAnchor anchor = new ClientAnchor();
                anchor.setLeftColumn(1);
                anchor.setTopRow(4);
                anchor.setRightColumn(5);
                anchor.setBottomRow(18);
                SheetContext c = new SheetContext(sheet, anchor);
                // The context is added to the sheet's state before initialize and before its range
                // is set, the same order both tests use.
                sheet.getCurrentState().addRecord(c);
                c.initialize();
                c.setFirstText(sheet.getName() + "!$A$1:$B$3", true);
                c.getEngine().setChartType((short) 0, true, false);
                return c;
            });
            GridInput.settle(view);
            BufferedImage image = ViewFrame.onEdt(() -> {
                BufferedImage painted = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                view.paint(painted.getGraphics());
                return painted;
            });
            Rect r = ViewFrame.onEdt(() -> {
                Rect b = new Rect();
                // The chart's pixel rectangle comes from the drawing layer for the same anchor the
                // chart was built with.
                view.getGrid().drawingLayer().getPaneLayout(3).getAnchorBounds(chart.getAnchor(), b);
                return b;
            });
            int series = 0, grid = 0, outside = 0;
            for (int y = 0; y < image.getHeight(); y++)
            {
                for (int x = 0; x < image.getWidth(); x++)
                {
                    int rgb = image.getRGB(x, y) & 0xffffff;
                    // Strict comparisons leave the rectangle's own edge pixels out, since the
                    // frame is drawn there.
                    boolean in = x > r.left && x < r.right && y > r.top && y < r.bottom;
                    // This colour is the one series' fill; any pixel of it outside the rectangle
                    // would mean the chart is drawn past its bounds.
                    series += in && rgb == 0x4f81bd ? 1 : 0;
                    outside += !in && rgb == 0x4f81bd ? 1 : 0;
                    // the grid lines of the cells under the chart are covered by its white area
                    grid += in && x < r.left + 5 && rgb != 0xffffff ? 1 : 0;
                }
            }
            // More than 1000 series pixels means the columns were painted, and none outside or on
            // the first 5 inner columns means it is clipped and opaque.
            assertTrue(series > 1000, "the columns of the series: " + series);
            assertEquals(0, outside);
            assertEquals(0, grid);
            int frame = 0;
            // The left edge is sampled 5 pixels in from the top and bottom corners; black on more
            // than half of those rows counts as a drawn frame.
            for (int y = r.top + 5; y < r.bottom - 5; y++)
            {
                frame += (image.getRGB(r.left, y) & 0xffffff) == 0 ? 1 : 0;
            }
            assertTrue(frame > r.getHeight() / 2, "the frame of the chart lies on its left edge");
        }
    }

    @Test
    void entryTypedBesideTheChartIsShownAndUndone() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            // series A and B (B1:C1) over x, y, z (A2:A4): A = 1, 4, 2 and B = 3, 1, 5
            ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.activeSheet();
                sheet.setCellText(0, 1, "A");
                sheet.setCellText(0, 2, "B");
                // Values are interleaved per row: index i goes to row 1 + i / 2 and column 1 + i %
                // 2, so i = 0 gives B2 = 1, i = 1 gives C2 = 3, i = 2 gives B3 = 4.
                double[] values = { 1, 3, 4, 1, 2, 5 };
                for (int i = 0; i < 6; i++)
                {
                    // Each label is written twice, once per value in its row, with the same letter
                    // both times.
                    sheet.setCellText(1 + i / 2, 0, "xyz".substring(i / 2, i / 2 + 1));
                    sheet.storeNumber(1 + i / 2, 1 + i % 2, values[i]);
                }
                ClientAnchor anchor = new ClientAnchor();
                anchor.setLeftColumn(0);
                anchor.setTopRow(5);
                anchor.setRightColumn(5);
                anchor.setBottomRow(20);
                SheetContext c = new SheetContext(sheet, anchor);
                sheet.getCurrentState().addRecord(c);
                c.initialize();
                c.setFirstText(sheet.getName() + "!$A$1:$C$4", true);
                c.getEngine().setChartType((short) 0, true, false);
                // no legend: the series colours are only in the columns
                c.getEngine().legend.visible = false;
                // Row 2, column 1 is B3, which holds series A's 4.
                view.setSelection(2, 1, 2, 1);
                return null;
            });
            // Typing 9 over the 4 makes A's values 1, 9, 2, above B's highest, 5.
            GridInput.type(view, "9");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("9", ViewFrame.onEdt(() -> view.getText(2, 1)));
            // A's 9 is the tallest column
            BufferedImage typed = paint(view);
            // A smaller y is higher on the image, so A's colour must first appear above B's.
            assertTrue(top(typed, 0x4f81bd) < top(typed, 0xc0504d));
            // undo returns true here, and B3 must show 4 again.
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("4", ViewFrame.onEdt(() -> view.getText(2, 1)));
            BufferedImage undone = paint(view);
            assertTrue(top(undone, 0xc0504d) < top(undone, 0x4f81bd), "B's 5 is the tallest again");
            assertTrue(top(undone, 0x4f81bd) < undone.getHeight(), "and A's columns are there");
        }
    }

    /**
     * Settles the View before painting it into an image of its own size, so the chart reflects the
     * latest entry.
     */
    private static BufferedImage paint(View view) throws Exception
    {
        GridInput.settle(view);
        return ViewFrame.onEdt(() -> {
            BufferedImage painted = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            view.paint(painted.getGraphics());
            return painted;
        });
    }

    /** the highest row holding the colour, or the height when it is missing */
    private static int top(BufferedImage image, int rgb)
    {
        // Rows are scanned from the top, so the first row holding the colour is the top of that
        // series' tallest column.
        for (int y = 0; y < image.getHeight(); y++)
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                if ((image.getRGB(x, y) & 0xffffff) == rgb)
                {
                    return y;
                }
            }
        }
        // When the colour is missing, the image height is returned, which ranks below any painted
        // row.
        return image.getHeight();
    }
}
