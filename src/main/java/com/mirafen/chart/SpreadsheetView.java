/*
 * Window that ties a book (Config) to a lazily created GridView layout and CellEditState. It
 * registers with the book only when built with a print source and undoes that in destroy. Changes
 * are batched: markDirty ORs in bits and schedules an update, and finishPending applies them once.
 * Zoom lives in the layout and is read through getSelectedIndex. Input events all go to the
 * layout's handleEvent, and selection or view changes reach the book's listeners through one
 * reused SheetEvent.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.CallbackException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.grid.GridWindow;
import com.mirafen.grid.PrintSource;
import com.mirafen.view.CellItem;
import com.mirafen.view.HostWindow;
import com.mirafen.view.ItemHandler;
import com.mirafen.drawing.SelectionSet;
import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.drawing.SheetView;
import com.mirafen.view.ViewLayout;
import com.mirafen.view.ViewPane;
import com.mirafen.view.WindowModel;
import com.mirafen.drawing.WorkbookHolder;

import java.awt.print.PrinterJob;

/**
 * {@code SpreadsheetView} is a spreadsheet window: it keeps the zoom,
 * collects dirty flags and notifies the view listeners of the book.
 */

public class SpreadsheetView extends GridWindow implements ChartListener, WindowModel {
    private Config book;
    private GridView layout;
    private CellEditState viewState;

    private SheetEvent selectionEvent;

    private HostWindow hostWindow;
    private boolean hasParent;
    private RendererFactory listener;
    private ChangeFlag printHelper;
    SizeProvider pendingRange;

    private int dirtyFlags;
    private boolean inUpdate;

    public SpreadsheetView(Config book, PrintSource change) {
        super(book, change);

        // Only views with a print source are added to the book, so destroy removes only those.
        hasParent = (change != null);
        this.book = book;
        if (hasParent) {
            this.book.addView(this);
        }
    }

    @Override
    protected CellArray createCopy(CopyInfo log) {
        // Copying a window is not supported; all three copy entry points throw.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void copyState(CopyableValue object, CopyInfo log) {
        throw new UnsupportedOperationException();
    }

    public void assign(CopyableValue object, CopyInfo log) {
        throw new UnsupportedOperationException();
    }


    @Override
    public void destroy() {
        if (book != null && hasParent) {
            book.removeView(this);
        }

        book = null;
        layout = null;

        viewState = null;
        listener = null;
        hostWindow = null;
        printHelper = null;

        selectionEvent = null;
        super.destroy();
    }


    Config getBook() {return book;}

    /**
     * Created on first use and kept until destroy; callers go through this method rather than the
     * field.
     */
    GridView getLayout() {
        if (layout == null) {
            layout = new GridView(book, this);
        }
        return layout;
    }

    @Override
    public ColorPalette getFontTable() {
        return getSheetContainer().fontTable();
    }


    public int getSelectedIndex() {
        // The layout's zoom percent; getRowTotal returns it too and hasPendingRange scales
        // graphics by it.
        return getLayout().getZoomPercent();
    }

    public void setActive(int factor) {
        GridView layout = getLayout();
        // Only a real change refreshes: the layout is fully invalidated and repainted, and
        // listeners get viewChanged.
        if (layout.getZoomPercent() != factor) {
            layout.setZoomPercent(factor);
            refreshView(true);
        }
    }


    public void setCursor(int x, int y) {
        getLayout().setCursor(x, y);
    }


    public boolean hasPrinter() {
        return printHelper != null;
    }


    private void flushPrinter() {
        if (hasPrinter()) {
            printHelper.markDirty();
        }
    }


    public RendererFactory getListener() {
        return listener;
    }

    public void setListener(RendererFactory listener) {
        this.listener = listener;
    }


    @Override
    public void onRecalc() {
        super.onRecalc();
        beforeRecalc();

        GridView layout = getLayout();

        // Size and bounds are captured before applyLayout so the change can be measured; the
        // borrowed point and bounds are handed back at the end and must stay paired.
        Point2 value = layout.obtainPoint();
        layout.getSize(value);
        int oldX = value.x, oldY = value.y;

        ClipRect old = layout.copyBounds(layout);
        applyLayout(layout);

        if (!old.sameAs(layout)) {
            layout.invalidateAll();
            revalidate();

            // The book is scaled by the new-to-old size ratio, so 400x300 growing to 800x300
            // scales by 2.0 and 1.0. This is skipped when painting is off or the old bounds were
            // empty.
            if (isPaintAllowed() && !old.isEmpty()) {
                layout.getSize(value);

                int tWidth = value.x;
                int tHeight = value.y;
                book.scale((double)tWidth / oldX,
                               (double)tHeight / oldY);
            }
        }

        layout.releasePoint();
        layout.releaseBounds();
    }

    public void applyBounds(SizeProvider area, int width, int height) {
        GridView view = getLayout();
        view.setSize(width, height);
        view.reset();
        view.paint(area);
    }

    @Override
    public void paintRange(SizeProvider area, int minObject, int minStyle,
                           int maxObject, int maxStyle) {
        CellEditState state = getViewState();
        if (area.isPrintMode()) {
            GridView layout = getLayout();

            // A print pass on a layout that has never been sized (left and width both 0) lays it
            // out first.
            if (layout.left == 0 && layout.width == 0) {
                applyLayout(layout);
            }
        }

        // The edit state paints after the cells, so it is drawn over them.
        getLayout().prepare(area, state);
        super.paintRange(area, minObject, minStyle, maxObject, maxStyle);
        state.paint(area);
    }

    public void print(boolean showmssg, PrinterJob job) throws CellException {
        new PagePrinter(book, getPageSetup(),
                                  this, job).run(showmssg, true);
        getLayout().reset();
    }

    public boolean hasPendingPaint() {
        return getViewState().isCellSelected();
    }

    public void flushPaint() {
        getViewState().clearPending();
    }

    public CellEditState getViewState() {
        if (viewState == null) {
            viewState = new CellEditState(this);
        }
        return viewState;
    }


    void refreshOthers() {
        int count = book.getViewCount();
        for (int i = 0; i < count; ++i) {
            ChartListener listener = book.getView(i);
            // Every other view repaints fully; this one only notifies listeners and invalidates
            // the sheet container.
            if (listener instanceof SpreadsheetView) {
                ((SpreadsheetView) listener).refreshView(listener != this);
            }
        }
    }


    void notifySelection() {
        if (hasViews()) {
            int count = book.getViewListenerCount();
            for (int i = 0; i < count; ++i) {
                book.getViewListener(i).selectionChanged(selectionEvent);
            }
        }
        // The printer helper is marked dirty even when no listener exists.
        flushPrinter();
    }

    void notifyViewChanged() {
        if (hasViews()) {
            int count = book.getViewListenerCount();
            for (int i = 0; i < count; ++i) {
                book.getViewListener(i).viewChanged(selectionEvent);
            }
        }
    }

    private boolean hasViews() {
        // The SheetEvent is built only once a listener exists and is then reused for every
        // notification.
        if (book.getViewListenerCount() > 0) {
            if (selectionEvent == null) {
                selectionEvent = new SheetEvent(this);
            }
            return true;
        }
        return false;
    }


    private void beforeRecalc() {}


    private SheetContainer getSheetContainer() {
        return book.getSheetContainer();
    }


    private void refreshView(boolean refresh) {
        if (refresh) {
            getLayout().invalidateAll();
            repaintAll();
        }

        notifyViewChanged();
        getSheetContainer().invalidate();
    }


    void applyPending() {
        if (pendingRange != null) {
            // Releases the graphics taken by hasPendingRange; the two calls must stay paired.
            releaseGraphics(pendingRange);
            pendingRange = null;
        }
    }


    boolean hasPendingRange() {
        // Obtains graphics once and scales them to the zoom. It returns false when obtainGraphics
        // gives null, so callers must check the result before painting.
        if (pendingRange == null) {
            pendingRange = obtainGraphics();
            if (pendingRange != null) {
                pendingRange.setScale(getSelectedIndex());
            }
        }

        return pendingRange != null;
    }


    /**
     * inUpdate stops re-entry from nested updates; bit 1 refreshes the edit state, bit 2 syncs it,
     * bit 4 recalculates the layout. Flags are cleared after each outer call.
     */
    @Override
    public void finishPending() {
        // inUpdate is set first, so calls made by the three steps return at once; the bits are
        // cleared only after all of them have run.
        if (!inUpdate) {
            inUpdate = true;
            super.finishPending();

            if ((dirtyFlags & 1) != 0) {
                getViewState().refresh(true);
            }

            if ((dirtyFlags & 2) != 0) {
                getViewState().syncView();
            }

            if ((dirtyFlags & 4) != 0) {
                getLayout().recalcLayout();
            }
            inUpdate = false;
            dirtyFlags = 0;
        }
    }


    void markDirty(int flag) {
        // Bits accumulate until the update runs: markDirty(1) then markDirty(4) leaves 5, so the
        // edit state is refreshed and the layout recalculated in one pass.
        dirtyFlags |= flag;
        super.scheduleUpdate();
    }


    CellEditState prepareView(int minObject, int maxObject,
                                   CellEditState view) {
        // Selects the range on the given view, prepares the layout for it with a null area, then
        // finishes it; the same view object is returned.
        view.select(minObject, maxObject, (short) 1);
        getLayout().prepare(null, view);
        view.finish();
        return view;
    }


    public boolean isReadOnly() {
        return false;
    }


    public void handleCallback(CellItem cell, short callback)
            throws CallbackException {}


    public Sheet getWindowHost() {
        return book.getSheet();
    }


    public SheetAccess getBookRef() {
        return book;
    }


    public int getSheetType() {
        return 3;
    }


    public ViewLayout getLayoutAt(int index) {
        GridView layout = getLayout();
        // The index is ignored; the single layout is rebound to this window on each call.
        layout.bind(this);
        return layout;
    }


    public ViewPane getNativeView() {
        return (GridPane) getComponent();
    }


    public SelectionSet getViewport() {
        return getViewState().getHandle();
    }


    public WorkbookHolder getDefaultFormat() {
        return null;
    }


    public SheetView getPaintInfo() {
        // Needs a listener set through setListener; without one, this method, isPaintAllowed and
        // getItemHandler throw NullPointerException.
        return listener.createView(getWindowHost().workbook, this);
    }


    @Override
    public void onStart() {
        getUpdater().start();
    }


    public int countCells(int row, int col) {
        return getTypeAt(row, col, false);
    }

    public int getTypeAt(int width, int height, boolean flag) {
        // Every position reports type 3, the only type isSheetType accepts.
        return 3;
    }


    public int getRowTotal() {
        return getSelectedIndex();
    }


    public boolean isPaintAllowed() {
        return listener.canPaint() && book.isPaintEnabled();
    }


    public boolean supportsRecalc() {
        return false;
    }

    /**
     * Answers whether or not the given type is a valid sheet type for
     * this window.
     */
    public boolean isSheetType(int type) {
        return type == 3;
    }

    /**
     * Find an item handler for the given item.
     */
    public ItemHandler getItemHandler(CellItem script,
                                     PrintSource column) {
        return listener.findHandler(script, column);
    }


    @Override
    public void onStop() {
        getUpdater().stop();
    }

    public void setZoom(int _zoom) {}


    public void dispatchRowEvent(
            ChartInputEvent win) {
        // All dispatch methods send the event to the same layout handler, whatever its kind.
        getLayout().handleEvent(win);
    }


    public void dispatchColumnEvent(
            ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void dispatchCellEvent(ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void dispatchRangeEvent(ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void dispatchNameEvent(
            ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void refreshPrinter() {
        flushPrinter();
    }


    public void dispatchSheetEvent(
            ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void dispatchChartEvent(
            ChartInputEvent win) {
        getLayout().handleEvent(win);
    }


    public void dispatchViewEvent(ChartInputEvent win) {
        getLayout().handleEvent(win);
    }
}
