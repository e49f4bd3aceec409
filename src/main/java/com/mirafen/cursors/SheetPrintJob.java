/*
 * Drives a java.awt.print PrinterJob for a sheet and serves as both the Pageable and the Printable
 * it gives that job. doPrint takes the copy count and page format from PrintOptions and may show
 * the print dialog while the sheet's repaint and lock state are held, then starts printing. The
 * job calls back into getNumberOfPages, which builds an off-screen RenderContext and works out the
 * selected page range. For each page it calls print, which rescales the graphics to device
 * resolution, recomputes the range once the real resolution is known and renders one page through
 * PrintOptions. Errors go through handleError, which records them on the options and clears the
 * job and context.
 */
package com.mirafen.cursors;

import com.mirafen.CellException;
import com.mirafen.VirtualPrinterJob;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.PrintFailure;
import com.mirafen.grid.PrintJobBase;
import com.mirafen.grid.PrintOptions;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.attribute.PrintRequestAttributeSet;

public class SheetPrintJob extends PrintJobBase implements Pageable, Printable {
    private Component component;
    /**
     * Set when the requested end page comes before the start page; print then counts pages down
     * from endPage.
     */
    private boolean reversed;
    private boolean ignored;
    /**
     * True until the first page is printed; it limits the white fill of the imageable area to one
     * page per run.
     */
    private boolean firstPage;
    /**
     * Horizontal dpi seen on the first printed page. The value -1 means no page has been printed
     * yet and makes print recompute the page range.
     */
    private int lastWidth;
    private int lastHeight;
    /**
     * Null until doPrint obtains a job, and set back to null by handleError.
     */
    private PrinterJob printerJob;
    private PageFormat pageFormat;

    public SheetPrintJob(PrintOptions options, Object component, PrintSource source, CollationSource collation,
                         PrinterJob job) {
        super(options, source, collation);
        this.reversed = false;
        this.ignored = false;
        this.firstPage = true;
        this.lastWidth = -1;
        this.lastHeight = -1;
        this.component = (Component) component;
        this.printerJob = job;
    }

    @Override
    public void doPrint(boolean showDialog, boolean dialogHint, PrintRequestAttributeSet attributes) throws CellException {
        if (this.printerJob == null) {
            this.printerJob = PrinterJob.getPrinterJob();
        }

        // handleError throws PrintFailure for this error, so execution never continues with a null
        // job.
        if (this.printerJob == null) {
            this.handleError(new PrintFailure());
        }

        this.applyCopies(this.printerJob);
        this.pageFormat = this.printerJob.defaultPage();
        if (this.pageFormat == null) {
            this.handleError(new PrintFailure());
        }

        Paper paper = this.pageFormat.getPaper();
        // The margins come from the paper. For example, a 612-point sheet with imageable x 72 and
        // imageable width 468 gives a right margin of 612 - 468 - 72 = 72. The last argument is 1
        // for landscape and 0 otherwise.
        this.setPageMetrics(paper.getWidth(), paper.getHeight(), paper.getImageableX(), paper.getImageableY(), paper.getWidth() - paper.getImageableWidth() - paper.getImageableX(), paper.getHeight() - paper.getImageableHeight() - paper.getImageableY(), -1, -1, 1, this.pageFormat.getOrientation() != PageFormat.LANDSCAPE ? 0 : 1);
        // Replaces the paper with the options' size and a full-sheet imageable area before the
        // format is registered with the job.
        this.validateFormat(this.pageFormat);
        this.printerJob.setPrintable(this, this.pageFormat);
        this.printerJob.setPageable(this);
        // The dialog appears only when asked for and when the shared resources report an
        // interactive session. The repaint suppression and lock state are undone in finally, even
        // if the dialog throws.
        if (showDialog && SheetComponent.getSharedResources().isInteractive()) {
            boolean saved = ((SheetComponent) this.source).isDialogActive();
            ((SheetComponent) this.source).setSuppressRepaint(true);
            ((SheetComponent) this.source).resetMouseState();
            int doc = this.source.getSource().saveLockState();
            boolean disableDocumentWatch = false;
            boolean result;
            try {
                result = this.printerJob.printDialog();
            } finally {
                this.source.restoreLockState(doc);
                ((SheetComponent) this.source).setSuppressRepaint(saved);
                ((SheetComponent) this.source).updateFlags();
            }

            // A cancelled dialog returns without printing and without recording an error.
            if (!result) {
                return;
            }

            if (!this.printOptions.isPrinterSelected()) {
                this.printOptions.setPrinterSelected(true);
            }

            // Copies chosen in the dialog are written back to the options.
            this.copies = this.printerJob.getCopies();
            if (this.copies != this.printOptions.getCopies()) {
                this.printOptions.setCopies(this.copies);
            }
        }

        // Reset before each run so that print recomputes the range on its first page.
        this.firstPage = true;
        this.lastWidth = -1;
        this.lastHeight = -1;

        try {
            if (attributes == null) {
                this.printerJob.print();
            } else {
                this.printerJob.print(attributes);
            }
        } catch (Exception exception) {
            this.handleError(exception);
        }
    }

    @Override
    protected void handleError(Throwable error) throws PrintFailure {
        this.printerJob = null;
        this.renderContext = null;
        this.printOptions.setError(error);
        if (error != null && !(error instanceof PrinterAbortException)) {
            throw error instanceof PrintFailure ? (PrintFailure) error : new PrintFailure(error);
        }
    }

    /**
     * Falls back from the component's screen resolution to the toolkit's, and to 96 dpi if both
     * throw.
     */
    private int getResolution() {
        try {
            return RenderContext.getScreenResolution(this.component);
        } catch (Throwable error) {
            try {
                return Toolkit.getDefaultToolkit().getScreenResolution();
            } catch (Throwable fallbackError) {
                return 96;
            }
        }
    }

    @Override
    protected int countPages() {
        if (this.renderContext == null) {
            this.renderContext = new RenderContext();
            BufferedImage buffer = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY);
            Graphics dummy = buffer.getGraphics();
            this.renderContext.init(this.component, dummy, this.source, true, this.listener);
            int resolution = this.getResolution();
            resolution *= 50;
            this.renderContext.setResolution(resolution, resolution);
            this.renderContext.setPrinting(true);
        }

        this.validateFormat(this.pageFormat);
        return this.computePageRange(this.renderContext);
    }

    /**
     * Called before each page is rendered. It does nothing here but is protected, so a subclass
     * may override it.
     */
    protected void onPageStart(int page) {
    }

    /**
     * Clamps the options' start and end pages to the document and swaps them when end comes before
     * start. pageCount gets the size of the selected range, while totalPages keeps the full count.
     * For example, 10 pages with start 7 and end 2 give startPage 2, endPage 7, reversed true and
     * a count of 6. A negative end means the last page.
     */
    private int computePageRange(SizeProvider context) {
        this.totalPages = this.pageCount = this.printOptions.getPageCount(context);
        this.startPage = this.printOptions.getStartPage();
        if (this.startPage < 0) {
            this.startPage = 0;
        }

        this.endPage = this.printOptions.getEndPage();
        if (this.endPage < 0 || this.endPage >= this.pageCount) {
            this.endPage = this.pageCount - 1;
        }

        this.reversed = false;
        if (this.endPage < this.startPage) {
            int temp = this.startPage;
            this.startPage = this.endPage;
            this.endPage = temp;
            this.reversed = true;
        }

        this.pageCount = this.endPage - this.startPage + 1;
        return this.pageCount;
    }

    /**
     * A page dimension of zero or less falls back to the paper's own size, and the imageable area
     * covers the whole sheet. Orientation 1 swaps width and height and sets landscape. The result
     * of validatePage is stored in place of the argument, so the stored format may be a different
     * object, and printerJob must already be set.
     */
    private void validateFormat(PageFormat format) {
        Paper paper = format.getPaper();
        double pageWidth = this.printOptions.getPageWidth();
        if (pageWidth <= 0) {
            pageWidth = paper.getWidth();
        }

        double pageHeight = this.printOptions.getPageHeight();
        if (pageHeight <= 0) {
            pageHeight = paper.getHeight();
        }

        switch (this.printOptions.getOrientation()) {
            case 1:
                paper.setSize(pageHeight, pageWidth);
                paper.setImageableArea(0, 0, pageHeight, pageWidth);
                format.setPaper(paper);
                format.setOrientation(PageFormat.LANDSCAPE);
                break;
            default:
                paper.setSize(pageWidth, pageHeight);
                paper.setImageableArea(0, 0, pageWidth, pageHeight);
                format.setPaper(paper);
                format.setOrientation(PageFormat.PORTRAIT);
        }

        this.pageFormat = this.printerJob.validatePage(format);
    }

    /**
     * A positive copy count in the options overrides the job's own count. Otherwise the job keeps
     * its value, raised to 1 if it is below 1.
     */
    private void applyCopies(PrinterJob job) {
        int copies = this.printOptions.getCopies();
        if (copies < 1) {
            if (job.getCopies() < 1) {
                job.setCopies(1);
            }
        } else {
            job.setCopies(copies);
        }

    }

    public int getNumberOfPages() {
        return this.countPages();
    }

    /**
     * Every page uses the same format, whatever the index.
     */
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
        return this.pageFormat;
    }

    public Printable getPrintable(int index) throws IndexOutOfBoundsException {
        return this;
    }

    /**
     * Virtual printer jobs are drawn at 1440 dpi through a 0.05 scale in print, since 0.05 × 1440
     * = 72 points per inch.
     */
    public boolean usesVirtualPrinter() {
        return this.printerJob instanceof VirtualPrinterJob;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        Graphics2D graphics2D = (Graphics2D) graphics;

        try {
            int dpiX;
            int dpiY;
            if (this.usesVirtualPrinter()) {
                graphics2D.scale(0.05D, 0.05D);
            }

            AffineTransform oldTransform = graphics2D.getTransform();
            AffineTransform scaledTransform = null;
            dpiX = 72;
            dpiY = 72;
            if (this.usesVirtualPrinter()) {
                dpiX = 1440;
                dpiY = 1440;
            } else if (oldTransform.getScaleX() != 1 || oldTransform.getScaleY() != 1) {
                scaledTransform = new AffineTransform(oldTransform);
                // Zero scale terms in landscape mean the transform is a pure rotation. Rotating by
                // a quarter turn exposes the scale, and the opposite turn below undoes it after
                // normalising.
                if (format.getOrientation() == PageFormat.LANDSCAPE && oldTransform.getScaleX() == 0 && oldTransform.getScaleY() == 0) {
                    oldTransform.rotate(1.570796326794897);
                }

                double scaleX = Math.abs(oldTransform.getScaleX());
                double scaleY = Math.abs(oldTransform.getScaleY());
                dpiX = (int) (scaleX * 72.0D + 0.5D);
                dpiY = (int) (scaleY * 72.0D + 0.5D);
                oldTransform.scale(1 / scaleX, 1 / scaleY);
                if (format.getOrientation() == PageFormat.LANDSCAPE) {
                    oldTransform.rotate(-1.570796326794897);
                }

                graphics2D.setTransform(oldTransform);
            }

            if (this.firstPage) {
                this.firstPage = false;
                graphics2D.setColor(Color.white);
                graphics2D.fillRect((int) format.getImageableX(), (int) format.getImageableY(), (int) format.getImageableWidth(), (int) format.getImageableHeight());
            }

            this.renderContext.init(this.component, graphics, this.source, false, this.listener);
            this.renderContext.setResolution(dpiX, dpiY);
            this.renderContext.setPrinting(true);
            // On the first page the range is recomputed at the real device resolution, because
            // countPages measured it at its off-screen resolution.
            if (this.lastWidth == -1 && this.lastHeight == -1) {
                this.lastWidth = dpiX;
                this.lastHeight = dpiY;
                this.computePageRange(this.renderContext);
            } else if (this.firstPage && this.lastWidth != dpiX && this.lastHeight != dpiY) {
                this.firstPage = false;
                this.computePageRange(this.renderContext);
            }

            // Map the printer's page index onto the selected page range.
            if (this.totalPages != pageCount) {
                // For example, with pages 2 to 7 selected, index 0 maps to page 2, or to page 7
                // when reversed.
                if (!reversed) {
                    pageIndex += this.startPage;
                } else {
                    pageIndex = this.endPage - pageIndex;
                }
            }

            // Returning NO_SUCH_PAGE tells PrinterJob that printing is finished.
            if (pageIndex >= this.startPage && pageIndex <= this.endPage) {
                this.onPageStart(pageIndex);
                this.printOptions.printPage(this.renderContext, pageIndex);
                // Restores the job's original scaled transform after the page is drawn.
                if (scaledTransform != null) {
                    graphics2D.setTransform(scaledTransform);
                }

                return PAGE_EXISTS;
            }

            return NO_SUCH_PAGE;
        } catch (Throwable error) {
            throw error;
        }
    }
}
