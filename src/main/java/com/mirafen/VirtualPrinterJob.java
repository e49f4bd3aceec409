package com.mirafen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

/**
 * A printer job without a printer: print() renders every page of the job into an image, at the
 * resolution given (the pages are in points, 72 to the inch). A sheet print job prints on it at
 * 1440 dots per inch scaled down to the image (cursors.SheetPrintJob.usesVirtualPrinter).
 */
public class VirtualPrinterJob extends PrinterJob {
    private final int resolution;

    private final List<BufferedImage> pages = new ArrayList<BufferedImage>();

    private Printable printable;

    private PageFormat format;

    private Pageable pageable;

    private int copies = 1;

    private String jobName = "";

    private boolean cancelled;

    public VirtualPrinterJob(int resolution) {
        this.resolution = Math.max(1, resolution);
    }

    /** the images of the pages of the last print(), in page order */
    public List<BufferedImage> getPages() {
        return pages;
    }

    @Override
    public void setPrintable(Printable painter) {
        printable = painter;
    }

    @Override
    public void setPrintable(Printable painter, PageFormat format) {
        printable = painter;
        this.format = format;
    }

    @Override
    public void setPageable(Pageable document) {
        pageable = document;
    }

    /** there is no dialog: the job prints as it is */
    @Override
    public boolean printDialog() {
        return true;
    }

    @Override
    public PageFormat pageDialog(PageFormat page) {
        return page;
    }

    /** a letter page, portrait, with margins of an inch */
    @Override
    public PageFormat defaultPage(PageFormat page) {
        PageFormat result = (PageFormat) page.clone();
        Paper paper = new Paper();
        paper.setSize(612, 792);
        paper.setImageableArea(72, 72, 612 - 144, 792 - 144);
        result.setPaper(paper);
        return result;
    }

    @Override
    public PageFormat validatePage(PageFormat page) {
        return page;
    }

    /**
     * Renders the pages: those of the pageable, or the pages of the printable until it reports
     * no such page.
     */
    @Override
    public void print() throws PrinterException {
        pages.clear();
        cancelled = false;
        int count = pageable != null ? pageable.getNumberOfPages() : Integer.MAX_VALUE;
        for (int i = 0; i < count && !cancelled; i++) {
            Printable page = pageable != null ? pageable.getPrintable(i) : printable;
            PageFormat pageFormat = pageable != null ? pageable.getPageFormat(i) : format;
            if (pageFormat == null) {
                pageFormat = defaultPage();
            }
            BufferedImage image = new BufferedImage(
                Math.max(1, (int) Math.ceil(pageFormat.getWidth() * resolution / 72)),
                Math.max(1, (int) Math.ceil(pageFormat.getHeight() * resolution / 72)),
                BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                g.setColor(Color.white);
                g.fillRect(0, 0, image.getWidth(), image.getHeight());
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
                g.scale(resolution / 72.0, resolution / 72.0);
                g.setColor(Color.black);
                if (page.print(g, pageFormat, i) != Printable.PAGE_EXISTS) {
                    break;
                }
            }
            finally {
                g.dispose();
            }
            pages.add(image);
        }
    }

    @Override
    public void setCopies(int copies) {
        this.copies = copies;
    }

    @Override
    public int getCopies() {
        return copies;
    }

    @Override
    public String getUserName() {
        return System.getProperty("user.name");
    }

    @Override
    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    @Override
    public String getJobName() {
        return jobName;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
