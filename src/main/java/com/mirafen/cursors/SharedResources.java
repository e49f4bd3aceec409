package com.mirafen.cursors;

import com.mirafen.biff.CellPrinter;
import com.mirafen.biff.Grid;
import com.mirafen.collation.CollationSource;
import com.mirafen.grid.PrintJobHandle;
import com.mirafen.grid.PrintSettings;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Graphics;
import java.awt.print.PrinterJob;

/**
 * What all sheet components of the process share (SheetComponent.getSharedResources): the pool of
 * render contexts they paint with, their print jobs, and the platform support (GraphicsHelper).
 */
public class SharedResources
{
    public SharedResources() {
    }

    /** the platform dependent helpers (mouse events, focus, image formats) */
    public static GraphicsHelper getPlatformSupport() {
        return GraphicsHelper.getInstance();
    }

    /** the font families the platform has, for the font lists of the editors */
    public static String[] getFunctionNames() {
        return GraphicsHelper.getFontFamilies();
    }

    /** false where no dialog can be shown (a headless environment) */
    public boolean isInteractive() {
        return !GraphicsEnvironment.isHeadless();
    }

    public void setFocusable(Component component, boolean focusable) {
        getPlatformSupport().setFocusable(component, focusable);
    }

    /**
     * A print job for the sheet window a component shows: the pages of its active sheet, all of
     * it or only the selected cells, in the page range of settings. Null for a component that
     * shows no sheet window.
     */
    public PrintJobHandle createPrintJob(PrintSettings settings, Container container, SheetComponent component,
                                         CollationSource source, PrinterJob job) {
        Grid grid = component.getOwner();
        if (grid == null) {
            return null;
        }
        CellPrinter printer = new CellPrinter(grid, !settings.selectionOnly, job);
        printer.setPageRange(settings.firstPage - 1, settings.lastPage - 1);
        printer.setCopies(settings.copies);
        return getPlatformSupport().createPrintJob(printer, container, component, source, job);
    }

    /**
     * A context that draws on g for capturer; with resolveScreenResolution it measures at the
     * resolution of the screen capturer is shown on.
     */
    public SizeProvider createComponentContext(Component capturer, Graphics g, SheetComponent sheet,
                                               boolean resolveScreenResolution, CollationSource source) {
        return createContext(capturer, g, sheet, resolveScreenResolution, source);
    }

    public SizeProvider createContainerContext(Container printer, Graphics g, PrintSource cellSource,
                                               boolean resolveScreenResolution, CollationSource source) {
        return createContext(printer, g, cellSource, resolveScreenResolution, source);
    }

    private SizeProvider createContext(Component component, Graphics g, PrintSource source,
                                       boolean resolveScreenResolution, CollationSource collation) {
        SizeProvider context = getPlatformSupport().acquireRenderer(component, g, source, false, collation);
        if (context != null && resolveScreenResolution && component != null) {
            int dpi = RenderContext.getScreenResolution(component);
            context.setResolution(dpi, dpi);
        }
        return context;
    }

    /** gives a context back to the pool */
    public void releaseContext(SizeProvider context) {
        if (context != null) {
            getPlatformSupport().recycleRenderer(context);
        }
    }

    /**
     * A component was disposed: the pooled contexts are let go of (the pool fills again as the
     * other components paint).
     */
    public void release() {
        getPlatformSupport().releaseRenderer();
    }
}
