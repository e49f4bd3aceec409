/*
 * Drives a View shown in a ViewFrame, with every call to it passed through ViewFrame.onEdt so the
 * component is touched only on the event thread. The first test types a number and a formula, adds
 * sheets, changes the grid-line and zoom settings and switches sheets, then reads the settings and
 * a computed value back. The second saves a one-cell workbook to a temporary file with the biff
 * Workbook, reads that file into the View, and checks the cell text and a pixel of the painted row
 * headings.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Workbook;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * The View in a window: cells typed and shown, sheets switched with their tabs, the view settings.
 */
class ViewComponentTest
{
    @Test
    void showsCellsSheetsAndSettings() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            // One onEdt batch runs these setters in order before any assertion, and setSheet(2)
            // must follow setNumSheets(3) because index 2 is the third of three sheets.
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "2");
                // Both entries go into sheet 0, which is still current here; A2 computes 2 * 21 =
                // 42.
                view.setEntry(1, 0, "=A1*21");
                view.setNumSheets(3);
                view.setSheet(2);
                // Grid lines and zoom are changed while sheet 2 is current.
                view.setShowGridLines(false);
                view.setViewScale(150);
                return null;
            });
            assertEquals(2, (int) ViewFrame.onEdt(view::getSheet));
            assertFalse(ViewFrame.onEdt(view::isShowGridLines));
            assertEquals(150, (int) ViewFrame.onEdt(view::getViewScale));
            ViewFrame.onEdt(() -> {
                view.setSheet(0);
                return null;
            });
            // After switching back to sheet 0, A2 shows 42, the formula's result rather than its
            // text.
            assertEquals("42", ViewFrame.onEdt(() -> view.getText(1, 0)));
            // Grid lines were turned off only while sheet 2 was current, so sheet 0 shows them
            // again.
            assertTrue(ViewFrame.onEdt(view::isShowGridLines));
        }
    }

    /** a workbook file read into a shown View (the example's start) shows its cells and headings */
    @Test
    void showsAWorkbookReadFromAFile() throws Exception
    {
        // The temporary file is created outside the try, so the finally block deletes it even if
        // the frame or the save fails.
        File file = File.createTempFile("view", ".xls");
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            Workbook book = new Workbook();
            // initialize runs before getSheet(0), as in every test here that builds a workbook.
            book.initialize();
            book.getSheet(0).setNumber(0, 0, 7);
            book.save(book.getSheet(0), file.getPath(), new SaveOptions(SaveFormat.NATIVE));
            ViewFrame.onEdt(() -> {
                view.read(file.getPath());
                return null;
            });
            // settle is called after the read and before the cell is read back or painted.
            GridInput.settle(view);
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(0, 0)));
            BufferedImage image = ViewFrame.onEdt(() -> {
                // The image is sized to the View's current size, so the pixel at (20, 100) falls
                // inside it.
                BufferedImage im = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
                view.paint(im.getGraphics());
                return im;
            });
            // the row headings keep the component's interface colour (black when the read workbook's
            // palette lacked it)
            assertNotEquals(0, image.getRGB(20, 100) & 0xffffff);
        }
        finally
        {
            file.delete();
        }
    }
}
