package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.cursors.GraphicsHelper;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * Prints a chart window: the chart on one page, in the orientation of the chart document,
 * filling the printable area of the page or, with a fixed-size page setup, at the size of the
 * chart area.
 */
public class PagePrinter implements Printable
{
    private final Config book;
    private final PageSetup setup;
    private final SpreadsheetView window;
    private PrinterJob job;
    private boolean fitPage;

    public PagePrinter(Config book, PageSetup setup, SpreadsheetView window, PrinterJob job)
    {
        this.book = book;
        this.setup = setup;
        this.window = window;
        this.job = job;
    }

    /**
     * Prints, after the print dialog when showDialog is set (nothing is printed when the user
     * cancels it); with fitPage the chart fills the printable area of the page.
     */
    public void run(boolean showDialog, boolean fitPage) throws CellException
    {
        this.fitPage = fitPage;
        if (job == null)
            job = PrinterJob.getPrinterJob();
        PageFormat format = job.defaultPage();
        format.setOrientation(book.isPortrait() ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE);
        job.setPrintable(this, format);
        if (showDialog && !job.printDialog())
            return;
        try
        {
            job.print();
        }
        catch (PrinterException e)
        {
            throw new CellException(e);
        }
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex)
    {
        if (pageIndex > 0)
            return NO_SUCH_PAGE;
        Graphics2D g = (Graphics2D) graphics.create();
        try
        {
            g.translate(format.getImageableX(), format.getImageableY());
            int width = (int) format.getImageableWidth();
            int height = (int) format.getImageableHeight();
            if (!fitPage || (setup != null && setup.isFixedSize()))
            {
                // the chart area is kept in twips: 20 to a point
                width = Math.min(width, book.clipRect.width / 20);
                height = Math.min(height, book.clipRect.height / 20);
            }
            SizeProvider provider = GraphicsHelper.getInstance().acquireRenderer(window.getComponent(), g,
                window.getSource(), false, book.getCollation());
            if (provider == null)
                return NO_SUCH_PAGE;
            try
            {
                provider.setPrintMode(true);
                GridView view = new GridView(book, null);
                view.setBounds(0, 0, width, height);
                view.paint(provider);
            }
            finally
            {
                GraphicsHelper.getInstance().recycleRenderer(provider);
            }
            return PAGE_EXISTS;
        }
        finally
        {
            g.dispose();
        }
    }
}
