package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import com.mirafen.biff.CellPrinter;
import com.mirafen.biff.Workbook;

import org.junit.jupiter.api.Test;

/**
 * Printing a sheet on a printer job that renders its pages into images: the cells' text is
 * drawn in the printed area of the first page under the header, and the print titles head every page;
 * the View shows the cells it showed before printing; a page range prints its pages.
 */
class PrintTest
{
    @Test
    void printsTheCellsOfTheSheet() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            VirtualPrinterJob job = new VirtualPrinterJob(144);
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "WWWWWWWW");
                view.getWorkbook().getSheet(0).pageSetup.setHeader("&LWWWWWWWW");
                view.print(job, false);
                return null;
            });
            assertFalse(job.getPages().isEmpty());
            BufferedImage page = job.getPages().get(0);
            // the text lies inside the top left margin of 0.75 inch, in the first row
            assertTrue(darkPixels(page, 144 * 3 / 4, 144, 144, 60) > 20);
            // the header's left part stands above the cells, from the left edge of the page
            assertTrue(darkPixels(page, 0, 30, 100, 100) > 20);
        }
    }

    @Test
    void repeatsThePrintTitlesOnEveryPage() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            VirtualPrinterJob job = new VirtualPrinterJob(144);
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "WWWWWWWW");
                for (int row = 1; row < 100; row++)
                {
                    view.setEntry(row, 0, "i");
                }
                Workbook book = view.getWorkbook();
                book.setPrintTitles(book.getSheet(0), "=$1:$1", book.getCollation().context(536870912));
                view.print(job, false);
                return null;
            });
            assertTrue(job.getPages().size() > 1);
            // the second page starts with the title row: its text reaches right of the narrow i's
            assertTrue(darkPixels(job.getPages().get(1), 144 * 3 / 4 + 20, 144, 144, 40) > 20);
        }
    }

    @Test
    void fitsToOnePageAcrossWithoutShrinkingTheRows() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            VirtualPrinterJob job = new VirtualPrinterJob(72);
            ViewFrame.onEdt(() -> {
                for (int row = 0; row < 150; row++)
                {
                    view.setEntry(row, 0, "i");
                }
                // one page wide, as many pages down as the rows need
                view.getWorkbook().getSheet(0).pageSetup.fitToPage = true;
                view.getWorkbook().getSheet(0).pageSetup.fitWidth = 1;
                view.getWorkbook().getSheet(0).pageSetup.fitHeight = 0;
                view.print(job, false);
                return null;
            });
            assertTrue(job.getPages().size() > 1);
        }
    }

    @Test
    void printingLeavesTheViewWhereItWas() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            VirtualPrinterJob job = new VirtualPrinterJob(72);
            ViewFrame.onEdt(() -> {
                for (int row = 0; row < 120; row++)
                {
                    view.setEntry(row, 15, "WWWWWWWW");
                }
                view.print(job, false);
                return null;
            });
            GridInput.settle(view);
            assertTrue(job.getPages().size() > 2);
            assertEquals(0, (int) ViewFrame.onEdt(view::getTopRow));
            assertEquals(0, (int) ViewFrame.onEdt(view::getLeftCol));
        }
    }

    @Test
    void printsThePagesOfARange() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            VirtualPrinterJob job = new VirtualPrinterJob(72);
            ViewFrame.onEdt(() -> {
                for (int row = 0; row < 120; row++)
                {
                    view.setEntry(row, 0, "WWWWWWWW");
                }
                CellPrinter printer = new CellPrinter(view.getGrid(), true, job);
                // the second page only
                printer.setPageRange(1, 1);
                printer.print(false);
                return null;
            });
            assertEquals(1, job.getPages().size());
            assertTrue(darkPixels(job.getPages().get(0), 72 * 3 / 4, 72, 72, 30) > 20);
        }
    }

    private static int darkPixels(BufferedImage image, int x, int y, int width, int height)
    {
        int count = 0;
        for (int j = y; j < Math.min(image.getHeight(), y + height); j++)
        {
            for (int i = x; i < Math.min(image.getWidth(), x + width); i++)
            {
                int rgb = image.getRGB(i, j) & 0xffffff;
                if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 300)
                {
                    count++;
                }
            }
        }
        return count;
    }
}
