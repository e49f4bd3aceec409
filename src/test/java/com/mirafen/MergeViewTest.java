/*
 * Merges A9:B9 and C2:E3 by turning on the merge flag of the View's cell format for each
 * selection. It then checks the merge through the format read back, the painted grid and a click
 * inside the block. The same check runs twice: first on the live sheet, then on a second frame
 * that reads the sheet back from a file saved in the native format, so the merge must survive the
 * save and the read.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.textlayout.Rect;

/**
 * Cells merged through the View's format are drawn as one cell in their own font, read back as
 * merged, selected whole by a click inside, and come back the same from a saved file.
 */
class MergeViewTest
{
    @Test
    void mergedBlockIsOneCell() throws Exception
    {
        // The temp file outlives the first frame, which writes it, so the second frame can read
        // it; it is removed when the JVM exits.
        File file = File.createTempFile("merged", ".xls");
        file.deleteOnExit();
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(8, 0, "Total");
                view.setSelection(8, 0, 8, 1);
                CellFormat format = view.getCellFormat();
                format.setMergeCells(true);
                view.setCellFormat(format);
                // The same format object, with merge still on, is applied to C2:E3; the selection
                // then goes back to A9 because assertMerged reads the format of whatever is
                // selected.
                view.setSelection(1, 2, 2, 4);
                view.setCellFormat(format);
                view.setSelection(8, 0, 8, 0);
                return null;
            });
            assertMerged(view);
            int[] d3 = GridInput.cellCenter(view, 2, 3);
            GridInput.click(view, d3[0], d3[1]);
            assertEquals("C2:E3", ViewFrame.onEdt(view::getSelection));

            Files.write(file.toPath(), ViewFrame.onEdt(() -> view.getWorkbook().saveToBytes(
                view.getWorkbook().getSheet(0), new SaveOptions(SaveFormat.NATIVE))));
        }
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.read(file.getPath());
                view.setSelection(8, 0, 8, 0);
                return null;
            });
            assertMerged(view);
        }
    }

    /** A9:B9 reads as merged in the default font, with no grid line inside */
    private static void assertMerged(View view) throws Exception
    {
        CellFormat format = ViewFrame.onEdt(view::getCellFormat);
        assertTrue(format.isMergeCells());
        assertFalse(format.isUnderline());
        assertEquals(ViewFrame.onEdt(() -> {
            view.setSelection(9, 0, 9, 0);
            return view.getCellFormat().getFontColor();
        }), format.getFontColor());
        GridInput.settle(view);
        // B9 lies inside the merged A9:B9, so both pixels at its left edge stay white (255), while
        // B10 is a plain cell whose grid line there is darker.
        assertEquals(255, ViewFrame.onEdt(() -> edgeGrey(view, 8, 1)));
        assertTrue(ViewFrame.onEdt(() -> edgeGrey(view, 9, 1)) < 255);
    }

    /** the grey of the left edge of a cell, half way down */
    private static int edgeGrey(View view, int row, int col)
    {
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        view.paint(g);
        g.dispose();
        Rect r = new Rect();
        view.getGrid().cellBounds(row, col, row, col, r);
        int min = 255;
        // Two columns are sampled, left - 1 and left, 3 pixels above the middle; min starts at
        // white, 255, and drops only if a pixel is darker, so 255 means no line is drawn.
        for (int x = r.left - 1; x <= r.left; x++)
        {
            int rgb = image.getRGB(x, (r.top + r.bottom) / 2 - 3);
            min = Math.min(min, ((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3);
        }
        return min;
    }
}
