/*
 * Paints one pane of a grid sheet and converts between cell positions and pixels for that pane.
 * attach binds the sheet, selection, view and view settings, and loads the frozen counts, split
 * positions and first positions into the two AxisLayout objects. bindGraphics then supplies the
 * SizeProvider, and updateMetrics rescales every size by the zoom whenever the cached value
 * differs from the device DPI. paint lays out the axes through refreshLayout and draws the outside
 * fill, outline bands and header labels. It then fills cell backgrounds and text one line at a
 * time through updateEdgeLines and paintRowCells, gathering border styles into two BorderGrid
 * tables, and finishes with the selection frame and the copy marquee. The DrawingView methods
 * place drawing objects with the same axis measurements, and on a sheet whose isObjectSheet is
 * true, paint and those methods hand the work to the inner CellEditor, which fits a printed page
 * into the view.
 */
package com.mirafen.biff;

import com.mirafen.collation.Cell;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.collation.NumberFormat;
import com.mirafen.cursors.RenderContext;
import com.mirafen.cursors.SheetComponent;
import com.mirafen.drawing.DrawingAnchor;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.grid.PrintSource;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.BackgroundFill;
import com.mirafen.textlayout.BorderGrid;
import com.mirafen.textlayout.Borders;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.CharPropertyTable;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ClipRegion;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextExtent;

/**
 * The vertical axis is the AxisLayout held in `columns` and the horizontal axis is the one held in
 * `rows`. Each axis keeps its laid-out lines with a start pixel, an end pixel and a sheet index.
 * The Rect, TextExtent and CellPaint fields are scratch objects created once in the constructor
 * and reused by every paint and measure call, so their contents only hold between consecutive
 * steps.
 */
public class SheetPainter implements DrawingView {
    /**
     * The device DPI, read in updateMetrics from getDpiX and getDpiY, before any zoom is applied.
     */
    int totalWidth;
    int totalHeight;
    /**
     * The DPI scaled by zoomPercent and rounded to the nearest whole number. bindGraphics compares
     * cellWidth with getDpiX and calls updateMetrics when they differ, and attach sets it to 0 so
     * that the next bind always recomputes.
     */
    int cellWidth;
    int cellHeight;
    /**
     * Line thicknesses in pixels. Outside print layout they are all 1. In print layout gridX and
     * gridY are the scaled DPI divided by 72, rounded, and gridX2 and gridY2 are the scaled DPI
     * divided by 144, rounded, each raised to at least 1.
     */
    int gridX;
    int gridY;
    int gridX2;
    int gridY2;
    Workbook workbook;
    Sheet2 sheet;
    SheetView sheetState;
    SelectionModel selection;
    Grid view;
    ColorPalette fontTable;
    /**
     * When true, pattern fills and header backgrounds are skipped and text is drawn in colour 4.
     * attach resets the flag to false.
     */
    boolean printing;
    /**
     * Set by markPending and cleared by updateScrollRange. refreshLayout recomputes the scroll
     * range only while this flag is set and bit 4 of its mask is given.
     */
    boolean pendingUpdate;
    /**
     * Copied in bindGraphics from the print options in page mode, or from the view settings
     * otherwise. When anyHidden is true, grid lines get style -1 instead of 0. paint draws the
     * left header labels only when colHidden is true and the top labels only when rowHidden is
     * true.
     */
    boolean anyHidden;
    boolean rowHidden;
    boolean colHidden;
    boolean pageMode;
    /**
     * Polled by the painting loops, which stop as soon as it is true and leave the rest of the
     * pane unpainted.
     */
    boolean cancelled;
    /**
     * The zoom in percent, taken from the view settings in attach and used by updateMetrics,
     * applyFont and drawOutlineLevels.
     */
    int zoomPercent;
    /**
     * viewRect is the pane's pixel rectangle set by setViewBounds. boundsRect is scratch space for
     * selection, marquee and handle geometry.
     */
    Rect viewRect;
    Rect boundsRect;
    ClipRegion clipRegion;
    Region regionScratch;
    LayoutMetrics columnMetrics;
    LayoutMetrics rowMetrics;
    public AxisLayout columns;
    public AxisLayout rows;
    /** the axes under the names the tools read: the row axis (y) is columns, the column axis (x) rows */
    AxisLayout rowAxis;
    AxisLayout yAxis;
    AxisLayout columnAxis;
    AxisLayout colAxis;
    AxisLayout xAxis;
    SizeProvider graphics;
    TextBuffer textBuffer;
    CellRange tempRange;
    BorderGrid borders;
    BorderGrid gridLines;
    CharPropertyTable fontMetrics;
    int sheetIndex;
    /**
     * True while this pane is the view's active pane. paint sets it, and it decides whether the
     * active-cell ring and the selection flags are drawn.
     */
    boolean activePane;
    /**
     * A reusable singly linked list of cell snapshots kept by appendCell. spanHead is the first
     * node, spanTail the last node written in the current pass, and spanCursor the next node to
     * overwrite. Nodes from earlier passes are reused before new ones are appended.
     */
    LinkedRange spanHead;
    LinkedRange spanTail;
    LinkedRange spanCursor;
    CellEditor editor;
    /**
     * Scratch range for clearPivotInnerBorders, created the first time a visible pivot is met.
     */
    private Range mergeRange;
    private PrintSource callback;
    private Rect rowBounds;
    private Rect cellBounds;
    private Rect textRect;
    private TextExtent extentA;
    private TextExtent extentB;
    private Rect overflowRect;
    private Rect measureRect;
    /**
     * Holds the paint of a merged area's owner cell while paintRowCells draws that area's text.
     */
    CellPaint scratchCell;
    Rect drawArea;
    Rect spareRect;
    Rect labelRect;
    /**
     * Per-paint cell state (edit cell, selection flags, row caches). updateLayoutState replaces it
     * through the view before each paint.
     */
    PaintLayout layoutState;

    /**
     * Lays out the single page of an object sheet inside viewRect. workRect is the page area in
     * pixels. padX and padY are the margin around it: 360 twips, a quarter inch, converted to
     * pixels. dirty requests a new layout on the next scrollIntoView.
     */
    class CellEditor {
        private ClipRect workRect = new ClipRect();
        private int padX;
        private int padY;
        private boolean dirty;
        private Rect bounds = new Rect();

        /**
         * Lays the page out again only when graphics are bound and a layout was requested. A true
         * result tells refreshLayout that positions moved, so the drawing layer is invalidated
         * too.
         */
        boolean scrollIntoView() {
            if (SheetPainter.this.graphics != null && this.dirty) {
                this.layoutEditor();
                this.dirty = false;
                return true;
            }
            return false;
        }

        /**
         * Marks the layout stale and asks the view to invalidate the editor area. The real layout
         * waits for scrollIntoView, which needs graphics.
         */
        void beginEdit() {
            this.dirty = true;
            if (SheetPainter.this.view != null) {
                SheetPainter.this.view.invalidateEditor();
            }
        }

        /**
         * Sets workRect in one of two ways. When the page setup fits to page, it is the view less
         * the margins. Otherwise it is the page scaled by zoom with margins around it: centred on
         * an axis where that box is smaller than the view, and placed by the stored scroll offset
         * where it is larger.
         */
        void layoutEditor() {
            // the page of a chart sheet: its size is the paper less the margins
            PageSetup sheetObject = SheetPainter.this.sheet.pageSetup;
            this.padX = SheetPainter.this.graphics.toPixelsX(360);
            padY = SheetPainter.this.graphics.toPixelsY(360);
            // an unset zoom means the object is scaled to fit the view
            boolean flowFlag = !(SheetPainter.this.sheetState.getZoom() != -1 && SheetPainter.this.sheetState.getZoom() != 0);
            // Fitting to the page clears any scroll, so a later switch back to normal layout picks
            // fresh centred offsets.
            if (sheetObject.fitToPage) {
                SheetPainter.this.sheetState.clearScroll();
                this.workRect.set(SheetPainter.this.viewRect);
                this.workRect.inset(this.padX, padY);
            } else {
                int cellX = SheetPainter.this.viewRect.left;
                int cellY = SheetPainter.this.viewRect.top;
                int viewW = SheetPainter.this.viewRect.width();
                int viewH = SheetPainter.this.viewRect.height();
                ClipRect clip = SheetPainter.pageBounds(sheetObject);
                if (flowFlag) {
                    // fitZoom picks a zoom from the view size and the page size in pixels. The
                    // result is stored as a short because that is the setter's type.
                    Point2 ref = new Point2(viewW, viewH);
                    SheetPainter.this.sheetState.setZoom((short) ClipRect.fitZoom(ref, SheetPainter.this.graphics.toPixelsX(clip.width), SheetPainter.this.graphics.toPixelsY(clip.height)));
                }
                // The page size in pixels at the current zoom. For example, a 10080-twip page at
                // zoom 50 gives toPixelsX(5040).
                int scaledW = SheetPainter.this.graphics.toPixelsX(clip.width * SheetPainter.this.sheetState.getZoom() / 100);
                int scaledH = SheetPainter.this.graphics.toPixelsY(clip.height * SheetPainter.this.sheetState.getZoom() / 100);
                int boxW = scaledW + this.padX * 2;
                int boxH = scaledH + padY * 2;
                // Half the spare room on each axis. For example, a view 800 wide and a page 600
                // wide with 24-pixel padding give a box of 648 and an offset of 76, so the box
                // starts 76 pixels in and the horizontal scroll is reset to 0.
                int offX = (viewW - boxW) / 2;
                int offY = (viewH - boxH) / 2;
                int finalX;
                if (offX >= 0) {
                    finalX = cellX + offX;
                    SheetPainter.this.sheetState.setScrollX(0, false);
                } else {
                    int scrollX = SheetPainter.this.sheetState.getScrollX();
                    // A stored scroll of -1 means no offset has been chosen yet. If the page alone
                    // is wider than the view, the scroll equals padX, which puts the page's left
                    // edge at the view's left edge. Otherwise the scroll centres the page. For
                    // example, view 620, page 600 and pad 24 give innerX 10 and scroll 14, so the
                    // page starts 10 pixels in.
                    if (scrollX == -1) {
                        int innerX = (viewW - scaledW) / 2;
                        scrollX = innerX < 0 ? this.padX : this.padX - innerX;
                        SheetPainter.this.sheetState.setScrollX(scrollX, false);
                    }
                    finalX = cellX - scrollX;
                }
                int finalY;
                if (offY >= 0) {
                    finalY = cellY + offY;
                    SheetPainter.this.sheetState.setScrollY(0);
                } else {
                    int scrollY = SheetPainter.this.sheetState.getScrollY();
                    // The vertical offset follows the same rule as the horizontal one: -1 means
                    // choose now, with the page's top at the view top when the page is taller than
                    // the view, and the page centred otherwise.
                    if (scrollY == -1) {
                        int innerY = (viewH - scaledH) / 2;
                        scrollY = innerY < 0 ? padY : padY - innerY;
                        SheetPainter.this.sheetState.setScrollY(scrollY);
                    }
                    finalY = cellY - scrollY;
                }
                this.workRect.setRect(finalX, finalY, boxW, boxH);
            }
            // The view is told about the zoom only when this method chose it.
            if (flowFlag) {
                SheetPainter.this.view.onZoomChanged();
            }
        }

        /**
         * Lays out the page if needed, then fills the whole view with colour 72 and the page with
         * its margins in colour 1.
         */
        void reposition(int shiftX, int shiftY, int w1, int h1) {
            this.scrollIntoView();
            SheetPainter.this.graphics.fillRect(SheetPainter.this.viewRect.left, SheetPainter.this.viewRect.top, SheetPainter.this.viewRect.width(), SheetPainter.this.viewRect.height(), 72);
            this.translateBounds(null, this.bounds);
            SheetPainter.this.graphics.fillRect(this.bounds.left, this.bounds.top, this.bounds.width(), this.bounds.height(), 1);
        }

        /**
         * When shiftX is true the vertical scroll changes, otherwise the horizontal one. A dir of
         * 0 adds area steps and 1 subtracts them, where one step is half the padding on that axis.
         * A dir of 4 jumps to rawVal, and any other dir changes nothing. For example, area 3 with
         * padY 24 moves the vertical scroll by 36 pixels.
         */
        void shiftEditor(boolean shiftX, int dir, int rawVal, int area, int lowerBound, int upperBound) {
            int target = -1;
            switch (dir) {
                case 0:
                    if (shiftX) {
                        target = SheetPainter.this.sheetState.getScrollY() + area * (this.padY / 2);
                        break;
                    }
                    target = SheetPainter.this.sheetState.getScrollX() + area * (this.padX / 2);
                    break;
                case 1:
                    if (shiftX) {
                        target = SheetPainter.this.sheetState.getScrollY() - area * (this.padY / 2);
                        break;
                    }
                    target = SheetPainter.this.sheetState.getScrollX() - area * (this.padX / 2);
                    break;
                case 4:
                    target = rawVal;
                    break;
                default:
                    break;
            }
            // A target of -1 means no change. Otherwise the target is clamped to the given bounds,
            // stored, and followed by a relayout request and a repaint.
            if (target != -1) {
                int clamped = MathUtil.clamp(lowerBound, target, upperBound);
                if (shiftX) {
                    SheetPainter.this.sheetState.setScrollY(clamped);
                } else {
                    SheetPainter.this.sheetState.setScrollX(clamped, false);
                }
                this.beginEdit();
                SheetPainter.this.view.repaint(SheetPainter.this.viewRect);
            }
        }

        /**
         * Sets each scrollbar's value to the stored scroll, its extent to the view size and its
         * range to 0 through the page box size, so the thumb's proportion matches how much of the
         * page fits.
         */
        void fillPoints(javax.swing.JScrollBar horiz, javax.swing.JScrollBar vert) {
            horiz.setValues(SheetPainter.this.sheetState.getScrollX(), SheetPainter.this.viewRect.width(), 0, this.workRect.width);
            vert.setValues(SheetPainter.this.sheetState.getScrollY(), SheetPainter.this.viewRect.height(), 0, this.workRect.height);
        }

        public boolean containsCell(int cx, int cy) {
            return SheetPainter.this.viewRect.contains(cx, cy);
        }

        /**
         * Object sheets have no cells, so every anchor is a new DrawingRegion whatever arguments
         * are given.
         */
        public DrawingAnchor createState(DrawingAnchor hint, long c1, long r1, long c2, long r2) {
            return new DrawingRegion();
        }

        public boolean isValidZoom(DrawingAnchor zoomedState, int mode, double scale) {
            return true;
        }

        /**
         * Grows workRect by the padding, copies it out and shrinks it back, so the caller gets the
         * page with its margins and workRect is left as it was.
         */
        public void translateBounds(DrawingAnchor state, Rect dst) {
            this.workRect.inset(-this.padX, -this.padY);
            dst.set(this.workRect);
            this.workRect.inset(this.padX, this.padY);
        }

        public void copyFrom(Rect src) {
            src.set(SheetPainter.this.viewRect);
        }

        public void applyBounds(Rect bounds) {
            bounds.set(this.workRect);
        }

        public void storeBounds(Rect outRect) {
            outRect.setFrom(this.workRect);
        }

        /**
         * Starts dirty so that the first scrollIntoView after graphics are bound lays the page
         * out.
         */
        CellEditor() {
            dirty = true;
        }
    }

    /**
     * The printable area of a page in twips: the paper (letter, legal, A3, A4 or A5; letter for
     * others) turned for landscape, less the margins.
     */
    static ClipRect pageBounds(PageSetup page) {
        double w;
        double h;
        // Sizes are in inches, chosen by the page setup's paper size code.
        switch (page.paperSize) {
            case 5:
                w = 8.5;
                h = 14;
                break;
            case 8:
                w = 11.69;
                h = 16.54;
                break;
            case 9:
                w = 8.27;
                h = 11.69;
                break;
            case 11:
                w = 5.83;
                h = 8.27;
                break;
            default:
                w = 8.5;
                h = 11;
                break;
        }
        if (page.landscape) {
            double t = w;
            w = h;
            h = t;
        }
        ClipRect r = new ClipRect();
        // Inches times 1440 gives twips. For example, letter portrait with 0.75-inch left and
        // right margins gives (8.5 − 1.5) × 1440 = 10080 wide.
        r.width = (int) Math.round((w - page.leftMargin - page.rightMargin) * 1440);
        r.height = (int) Math.round((h - page.topMargin - page.bottomMargin) * 1440);
        return r;
    }

    /**
     * The base font for the outline level numbers. drawOutlineLevels divides its size by the zoom
     * before applyFont scales it back up.
     */
    static CellFormat defaultFont = new CellFormat((Object) null, "SansSerif", 140, false, false);
    private Rect headerTextRect;

    public SizeProvider getGraphics() {
        return this.graphics;
    }

    public Rect getViewRect() {
        return this.viewRect;
    }

    /**
     * A fixed axis reports its fixed origin; otherwise it reports its current origin.
     */
    int getColumnOrigin() {
        return this.columns.fixed ? this.columns.fixedOrigin : this.columns.origin;
    }

    int getRowOrigin() {
        return this.rows.fixed ? this.rows.fixedOrigin : this.rows.origin;
    }

    /**
     * Copies the bounds into viewRect and into the view ranges of the axes: the horizontal extent
     * goes to the rows axis and the vertical extent to the columns axis. Layout is invalidated
     * only when some edge actually changed, so repeated calls with the same bounds cost nothing.
     */
    void setViewBounds(ClipRect bounds) {
        int right = bounds.right();
        int bottom = bounds.bottom();
        if (this.viewRect.left != bounds.left || this.viewRect.right != right || this.viewRect.top != bounds.top || this.viewRect.bottom != bottom) {
            this.rows.viewStart = this.viewRect.left = bounds.left;
            AxisLayout rowAxis = this.rows;
            this.viewRect.right = right;
            rowAxis.viewEnd = right;
            this.columns.viewStart = this.viewRect.top = bounds.top;
            AxisLayout columnAxis = this.columns;
            this.viewRect.bottom = bottom;
            columnAxis.viewEnd = bottom;
            this.invalidateLayout();
        }
    }

    /**
     * Also marks the page editor dirty, so an object sheet is laid out again along with the two
     * axes.
     */
    void invalidateLayout() {
        this.editor.beginEdit();
        this.columns.invalidate();
        this.rows.invalidate();
    }

    /**
     * Pane index 3 has both index bits set. Bit 2 lets paint draw the left outline band and bit 1
     * the top band, and isPaneVisible treats such a pane as shown without any split.
     */
    SheetPainter() {
        this(3);
    }

    /**
     * Creates all scratch objects once. Both axes get an anchor whose setPosition writes the new
     * first position back to the view settings under sheetIndex.
     */
    SheetPainter(int sheetIndex) {
        this.borders = new BorderGrid();
        this.gridLines = new BorderGrid();
        this.editor = new CellEditor();
        this.rowBounds = new Rect();
        this.cellBounds = new Rect();
        this.textRect = new Rect();
        this.extentA = new TextExtent();
        this.extentB = new TextExtent();
        this.overflowRect = new Rect();
        this.measureRect = new Rect();
        this.scratchCell = new CellPaint();
        this.drawArea = new Rect();
        this.spareRect = new Rect();
        this.labelRect = new Rect();
        this.layoutState = new PaintLayout();
        this.headerTextRect = new Rect();
        this.sheetIndex = sheetIndex;
        this.columnMetrics = new LayoutMetrics(sheetIndex);
        this.rowMetrics = new LayoutMetrics(sheetIndex);
        // The vertical axis reports its first position here. The row counterpart below does the
        // same for the horizontal axis.
        this.columns = new AxisLayout(new AxisLayout.Anchor() {
            @Override
            void setPosition(int value) {
                super.setPosition(value);
                if (SheetPainter.this.view == null || SheetPainter.this.isPrintLayout()) {
                    return;
                }
                // Writes the new first position to the shared view settings and syncs scrolling
                // only when it changed, holding the view's update lock while doing so; a print
                // pass pages on its own and leaves the window's settings as they are.
                SheetView sheetState = SheetPainter.this.view.getViewSettings();
                if (sheetState.getColumnFirstPos(SheetPainter.this.sheetIndex) == value) {
                    return;
                }
                SheetPainter.this.view.updateLock.lock();
                sheetState.setColumnFirstPos(SheetPainter.this.sheetIndex, value);
                SheetPainter.this.view.syncScroll();
                SheetPainter.this.view.updateLock.unlock();
            }
        });
        this.rows = new AxisLayout(new AxisLayout.Anchor() {
            @Override
            void setPosition(int value) {
                super.setPosition(value);
                if (SheetPainter.this.view == null || SheetPainter.this.isPrintLayout()) {
                    return;
                }
                SheetView sheetState = SheetPainter.this.view.getViewSettings();
                // As on the vertical axis, the setting is written only when it changed, while
                // holding the view's update lock.
                if (SheetPainter.this.view != null && sheetState.getRowFirstPos(SheetPainter.this.sheetIndex) != value) {
                    SheetPainter.this.view.updateLock.lock();
                    sheetState.setRowFirstPos(SheetPainter.this.sheetIndex, value);
                    SheetPainter.this.view.syncScroll();
                    SheetPainter.this.view.updateLock.unlock();
                    return;
                }
            }
        });
        // The aliases refer to the same two objects, so a change made through any name is seen
        // through all of them.
        this.rowAxis = this.yAxis = this.columns;
        this.columnAxis = this.colAxis = this.xAxis = this.rows;
        this.viewRect = new Rect();
        this.boundsRect = new Rect();
        this.clipRegion = new ClipRegion();
        this.regionScratch = new Region();
        this.textBuffer = new TextBuffer();
        this.tempRange = new CellRange();
    }

    /**
     * The clipboard state belongs to the whole workbook. paint draws the marquee only when its
     * sheet is this one.
     */
    com.mirafen.biff.Sheet.ClipboardState getMarquee() {
        return this.workbook.sheetHost.clipboard;
    }

    /**
     * Defaults for the selection ring width and the selected-cell fill colour. attach replaces
     * them when the print source is a SheetComponent.
     */
    private int clipInset = 3;
    private int fillColor = 76;

    /**
     * Binds the pane to a sheet and its view. The view settings must be read before the axes are
     * initialised, because the frozen counts, split positions and first positions come from them.
     * Object sheets skip the axis setup, since their page is handled by the editor.
     */
    void attach(Sheet2 sheet, SelectionModel selection, Grid view, PrintSource callback, boolean isPrint, boolean pageMode) {
        this.sheet = sheet;
        this.workbook = sheet.workbook;
        this.selection = selection;
        this.sheetState = this.sheet.viewOrDefault(this.selection);
        this.view = view;
        this.callback = callback;
        if (callback instanceof SheetComponent) {
            this.clipInset = ((SheetComponent) callback).getClipInset();
            this.fillColor = ((SheetComponent) callback).getFillColor();
        }
        this.fontTable = this.workbook.getPalette();
        if (!this.isObjectSheet()) {
            // The vertical axis takes 1048575 as its index limit and the horizontal axis 16383.
            // The border and overflow scans stop at the same values.
            this.columns.init(this, true, isPrint, 1048575, pageMode);
            this.rows.init(this, false, isPrint, 16383, pageMode);
            this.pageMode = pageMode;
            this.gridX = 1;
            this.gridY = 1;
            this.gridX2 = 1;
            this.gridY2 = 1;
            this.pendingUpdate = false;
            this.printing = false;
            this.rows.setFrozenCount(this.sheetState.getRowFrozenCount(this.sheetIndex));
            this.columns.setFrozenCount(this.sheetState.getColumnFrozenCount(this.sheetIndex));
            this.rows.setSplitPos(this.sheetState.getRowSplitPos(this.sheetIndex));
            this.columns.setSplitPos(this.sheetState.getColumnSplitPos(this.sheetIndex));
            this.rows.setFirstPos(this.sheetState.getRowFirstPos(this.sheetIndex));
            this.columns.setFirstPos(this.sheetState.getColumnFirstPos(this.sheetIndex));
            this.zoomPercent = this.sheetState.getZoom();
            // Zero never matches a real DPI in bindGraphics, so the next bind recomputes the
            // metrics for the new zoom.
            this.cellWidth = 0;
        }
    }

    /**
     * Must run before painting or measuring, because those steps draw and measure through
     * graphics. The hidden flags come from the print options in page mode and from the view
     * settings otherwise.
     */
    void bindGraphics(SizeProvider graphics) {
        VisibilityState options = this.pageMode ? this.sheet.getPrintOptions() : this.sheetState;
        this.anyHidden = options.isAnyHidden();
        // the left band (row numbers, type bit 2) and the top band (column letters, type bit 1),
        // as LayoutMetrics sizes them
        this.colHidden = options.isRowHiddenState(this.sheetIndex);
        this.rowHidden = options.isColumnHiddenState(this.sheetIndex);
        this.graphics = graphics;
        if (this.cellWidth != graphics.getDpiX()) {
            this.updateMetrics();
        }
    }

    /**
     * Clears the font before dropping the reference. Afterwards graphics is null, so
     * scrollIntoView does nothing until the next bind.
     */
    void releaseGraphics() {
        this.graphics.setFont((CellFormat) null);
        this.graphics = null;
    }

    void updateMetrics() {
        if (!this.isObjectSheet()) {
            this.totalWidth = this.graphics.getDpiX();
            this.totalHeight = this.graphics.getDpiY();
            // For example, 96 DPI at zoom 150 gives (14400 + 50) / 100 = 144.
            this.cellWidth = (this.totalWidth * this.zoomPercent + 50) / 100;
            this.cellHeight = (this.totalHeight * this.zoomPercent + 50) / 100;
            this.gridY2 = 1;
            this.gridX2 = 1;
            this.gridY = 1;
            this.gridX = 1;
            if (this.isPrintLayout()) {
                // Print line thickness at the scaled DPI. 144 gives (144 + 36) / 72 = 2 and (144 +
                // 72) / 144 = 1. At zoom 50, 48 gives (48 + 72) / 144 = 0, which is raised to 1 so
                // that no line disappears.
                if ((this.gridX = (this.cellWidth + 36) / 72) == 0) {
                    ++this.gridX;
                }
                if ((this.gridY = (this.cellHeight + 36) / 72) == 0) {
                    ++this.gridY;
                }
                if ((this.gridX2 = (this.cellWidth + 72) / 144) == 0) {
                    ++this.gridX2;
                }
                if ((this.gridY2 = (this.cellHeight + 72) / 144) == 0) {
                    ++this.gridY2;
                }
            }
            this.applyFont(this.workbook.getDefaultStyle().getFont());
            // The width of '0' in the default style's font at the current zoom. It is passed to
            // both LayoutMetrics together with the scaled DPI.
            int charW = this.graphics.charWidth('0');
            VisibilityState options = this.isPrintLayout() ? this.sheet.getPrintOptions() : this.sheetState;
            // columnMetrics gets the flag true and rowMetrics false. Both read the same options,
            // so page mode sizes come from the print options.
            this.columnMetrics.init(this.sheet, this.sheetState, options, this.cellWidth, this.cellHeight, charW, true, this.isPrintLayout());
            this.rowMetrics.init(this.sheet, this.sheetState, options, this.cellWidth, this.cellHeight, charW, false, this.isPrintLayout());
        }
    }

    private void applyFont(CellFormat format) {
        this.graphics.setScaledFont(format, this.zoomPercent, this.cellHeight);
    }

    /**
     * Passes the text to the render context as a note, but only when the text has a link and the
     * graphics object is a RenderContext.
     */
    private void applyNoteText(CellFormat fmt, StringSink text) {
        if (text != null && text.hasLink()) {
            String s = text.toString();
            if (this.graphics instanceof RenderContext) {
                ((RenderContext) this.graphics).setNoteText(s);
            }
        }
    }

    /**
     * Writes one snapshot into the next free node, appending a new node only when every node from
     * earlier passes has been used. For the cell being edited only the value is kept; for any
     * other cell the whole cell is copied. spanTail then points at this node and spanCursor at the
     * node after it.
     */
    private void appendCell(int col, int row, com.mirafen.biff.Cell paint) {
        if (this.spanCursor == null) {
            this.spanCursor = new LinkedRange();
            if (this.spanTail != null) {
                this.spanTail.next = this.spanCursor;
            } else {
                this.spanHead = this.spanCursor;
            }
        }
        if (this.layoutState.isEditCell(col, row) && paint.hasValue()) {
            this.spanCursor.value = paint.getValue();
        } else {
            this.spanCursor.cell.set(paint);
        }
        this.spanTail = this.spanCursor;
        this.spanCursor = this.spanCursor.next;
    }

    /**
     * A cell inside a merge area resolves to the cell at the area's first position, which holds
     * the area's content. The first argument goes to getCell first.
     */
    private com.mirafen.biff.Cell cellAt(int row, int col) {
        com.mirafen.biff.Cell cell = this.sheet.getCell(row, col);
        if (cell != null && cell.style.merged) {
            Range mergeBounds = this.sheet.getMergedRange(row, col);
            cell = this.sheet.getCell(mergeBounds.getFirstRow(), mergeBounds.getFirstCol());
        }
        return cell;
    }

    /**
     * Finds where cell contents changed since the last pass and invalidates those strips in dest.
     * A pass with overflow false records a snapshot of each value cell on every visible line. A
     * pass with overflow true compares each value cell with the next snapshot, in the same order,
     * so it must follow a false pass over the same layout. Empty cells at either edge of a line
     * are replaced by a neighbour whose text overflows into them.
     */
    void collectRanges(Grid dest, boolean overflow, boolean forPrint, boolean forceAll) {
        if (!this.isObjectSheet()) {
            if (this.layoutState.hasOverflow() && this.columns.viewStart < this.columns.viewEnd && this.rows.viewStart < this.rows.viewEnd) {
                // Positions the snapshot list: currentRange is read by the compare pass, and the
                // cursor is reset so that the record pass overwrites from the head.
                LinkedRange currentRange = this.spanHead;
                this.spanCursor = this.spanHead;
                this.spanTail = null;
                this.columns.getVisibleRange(this.tempRange, 0, 1048575, forPrint);
                // tempRange is reused by the next call, so its first and last lines are copied out
                // first.
                int runStart = this.tempRange.first;
                int runEnd = this.tempRange.last;
                int maxRow = this.sheet.getLastRow();
                this.rows.getVisibleRange(this.tempRange, 0, 1048575, forceAll);
                int rangeStartPos = this.tempRange.startPos;
                int rangeEndPos = this.tempRange.endPos;
                int firstIndex = this.tempRange.first;
                int lastIndex = this.tempRange.last;
                // Each step handles one line of the vertical axis. The scan ends at the first line
                // whose index passes the sheet's last row, since no stored cells lie beyond it.
                for (int line = runStart; line <= runEnd; line++) {
                    int column = this.columns.lines[line].index;
                    if (column > maxRow) {
                        return;
                    }
                    // The last stored cell in this line. A negative value means the line holds
                    // nothing, so nothing in it can change or overflow.
                    int rangeMinRow = this.lastUsedColumn(column);
                    if (rangeMinRow >= 0) {
                        boolean sameCell = false;
                        boolean singleCell = false;
                        int runStartRow = rangeStartPos;
                        int runEndRow = 0;
                        for (int absRow = firstIndex; absRow <= lastIndex; absRow++) {
                            int currentRow = this.rows.lines[absRow].index;
                            int sourceRow = currentRow;
                            com.mirafen.biff.Cell cell = this.cellAt(column, currentRow);
                            // an empty first cell may show text overflowing from the left
                            leftScan: {
                                if ((cell == null || cell.isEmpty() && !cell.hasComment() && !cell.style.merged) && absRow == firstIndex) {
                                    cell = null;
                                    // No stored cell lies past the last used position, so the
                                    // leftward scan starts just after it instead of at the current
                                    // cell. Empty neighbours without a comment and zero-width
                                    // positions are skipped.
                                    if (sourceRow > rangeMinRow + 1) {
                                        sourceRow = rangeMinRow + 1;
                                    }
                                    com.mirafen.biff.Cell neighbor;
                                    do {
                                        if (--sourceRow < 0) {
                                            break leftScan;
                                        }
                                        neighbor = this.cellAt(column, sourceRow);
                                    } while (neighbor == null || neighbor.isEmpty() && !neighbor.hasComment() || this.rowMetrics.getPixelLength(sourceRow) == 0);
                                    if (neighbor.getStyle().canOverflowLeft()) {
                                        cell = neighbor;
                                    }
                                }
                            }
                            // an empty last cell may show text overflowing from the right
                            rightScan: {
                                if ((cell == null || cell.isEmpty() && !cell.hasComment() && !cell.style.merged) && absRow == lastIndex) {
                                    cell = null;
                                    sourceRow = currentRow;
                                    com.mirafen.biff.Cell neighbor;
                                    do {
                                        // The rightward scan ends after the last used position,
                                        // where no cell can supply overflow text.
                                        if (++sourceRow > rangeMinRow) {
                                            break rightScan;
                                        }
                                        neighbor = this.cellAt(column, sourceRow);
                                    } while (neighbor == null || neighbor.isEmpty() && !neighbor.hasComment() || this.rowMetrics.getPixelLength(sourceRow) == 0);
                                    if (neighbor.getStyle().canOverflowRight()) {
                                        cell = neighbor;
                                    }
                                }
                            }
                            if (cell != null) {
                                com.mirafen.biff.Cell valueCell = cell.hasValue() ? cell : null;
                                if (!overflow) {
                                    if (valueCell != null) {
                                        this.appendCell(line, absRow, valueCell);
                                    }
                                } else {
                                    CellStyle2 style = cell.getStyle();
                                    boolean changed = false;
                                    if (valueCell != null) {
                                        // The edit cell is compared by value reference, and any
                                        // other cell through matches against its snapshot.
                                        if (this.layoutState.isEditCell(line, absRow) ? currentRange.value != cell.getValue() : !currentRange.cell.matches(valueCell)) {
                                            // When neither the old nor the new content is text and
                                            // alignment is not 6, the change affects only the cell
                                            // itself, and only when the cell is at its own
                                            // position rather than overflowing from a neighbour.
                                            // Text may spread into neighbours, so singleCell keeps
                                            // the strip open.
                                            if (!currentRange.cell.isText() && !valueCell.isText() && style.getHorizontalAlign() != 6) {
                                                if (sourceRow == currentRow) {
                                                    changed = true;
                                                    singleCell = false;
                                                }
                                            } else {
                                                singleCell = true;
                                                changed = true;
                                            }
                                        }
                                        currentRange = currentRange.next;
                                    }
                                    if (changed) {
                                        // For an open text change the strip starts at this cell
                                        // unless the text could overflow right, and closes at this
                                        // cell's end unless it could overflow left. A closed
                                        // change covers at least this whole cell.
                                        if (singleCell) {
                                            if (!sameCell && !style.canOverflowRight()) {
                                                runStartRow = this.rows.lines[absRow].start;
                                            }
                                            if (!style.canOverflowLeft()) {
                                                runEndRow = this.rows.lines[absRow].end + 1;
                                                singleCell = false;
                                            }
                                        } else {
                                            if (!sameCell) {
                                                runStartRow = this.rows.lines[absRow].start;
                                            }
                                            runEndRow = this.rows.lines[absRow].end + 1;
                                        }
                                        sameCell = true;
                                    } else if (!cell.isEmpty()) {
                                        if (singleCell) {
                                            runEndRow = this.rows.lines[absRow].start;
                                            singleCell = false;
                                        } else if (!sameCell) {
                                            runStartRow = this.rows.lines[absRow].end + 1;
                                        }
                                    }
                                }
                            }
                            // Positions past the last used cell are empty, so the rest of the line
                            // cannot change.
                            if (currentRow >= rangeMinRow) {
                                break;
                            }
                        }
                        // A strip still open at the end of the line runs to the right edge of the
                        // visible cells.
                        if (singleCell) {
                            runEndRow = rangeEndPos + 1;
                        }
                        if (sameCell) {
                            int top = this.columns.lines[line].start;
                            // One rectangle per line, from the strip's start to its end, as tall
                            // as the line plus one pixel so that the grid line below is included.
                            dest.invalidateRect(runStartRow, top, runEndRow - runStartRow + 1, this.columns.lines[line].end - top + 2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Bit 1 of the mask lays out the vertical axis, bit 2 the horizontal axis, and bit 4 applies
     * any pending scroll-range update. paint passes 71, which sets all three bits. Object sheets
     * only lay out their page.
     */
    boolean refreshLayout(int orientation) {
        boolean dirty = false;
        if (this.isObjectSheet()) {
            dirty = this.editor.scrollIntoView();
        } else {
            if (this.columns.needsLayout() && (orientation & 1) != 0) {
                this.columns.layout();
                dirty = true;
            }
            if (this.rows.needsLayout() && (orientation & 2) != 0) {
                this.rows.layout();
                dirty = true;
            }
            if ((orientation & 4) != 0) {
                this.flushPendingScroll();
            }
        }
        // the drawing objects over the window's panes are laid out again where the lines now lie
        com.mirafen.drawing.SheetView layer = dirty && this.view != null ? this.view.drawingLayer() : null;
        if (layer != null) {
            layer.invalidatePanes();
        }
        return dirty;
    }

    /**
     * Moves a line's start position forward by a fraction of its length: 1/256 on an axis with
     * wideUnits and 1/1024 otherwise, rounded. For example, a 20-pixel line with offset 128 on a
     * wide axis adds 10.
     */
    private int scaleOffset(AxisLayout axis, int num, short min, int zoomPercent) {
        return zoomPercent + (int) ((double) axis.getSizes().getPixelLength(num) * min / (axis.wideUnits ? 256.0 : 1024.0) + 0.5);
    }

    private long scaleOffsetLong(AxisLayout axis, int num, short min, long zoomPercent) {
        return zoomPercent + (long) ((double) axis.getSizes().getPixelLength(num) * min / (axis.wideUnits ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Finds a point inside the last line from that line's end: back by the line's length, then
     * forward by the same fraction. For example, end 100, length 20 and offset 64 on a wide axis
     * give 100 − 20 + 5 = 85.
     */
    private int unscaleOffset(AxisLayout axis, int num, short min, int zoomPercent) {
        int baseSpan = axis.getSizes().getPixelLength(num);
        return zoomPercent - baseSpan + (int) ((double) baseSpan * min / (axis.wideUnits ? 256.0 : 1024.0) + 0.5);
    }

    private long unscaleOffsetLong(AxisLayout axis, int num, short min, long zoomPercent) {
        int baseSpan = axis.getSizes().getPixelLength(num);
        return zoomPercent - baseSpan + (long) ((double) baseSpan * min / (axis.wideUnits ? 256.0 : 1024.0) + 0.5);
    }

    /**
     * Measures the cell block, then moves each edge to the sub-cell offset. The col arguments go
     * to the vertical axis and the row arguments to the horizontal axis. The result is
     * computeRect's visibility status.
     */
    public int layoutRect(int col0, short min0, int row0, short min1, int col1, short min2, int row1, short min3, Rect out) {
        int status = this.computeRect(col0, row0, col1, row1, out, true, true);
        out.top = this.scaleOffset(this.columns, col0, min0, out.top);
        out.bottom = this.unscaleOffset(this.columns, col1, min2, out.bottom);
        out.left = this.scaleOffset(this.rows, row0, min1, out.left);
        out.right = this.unscaleOffset(this.rows, row1, min3, out.right);
        return status;
    }

    /**
     * Same as layoutRect, with the offset sums done in long before narrowing to int.
     */
    public int layoutBounds(int col0, short min0, int row0, short min1, int col1, short min2, int row1, short min3, Rect out) {
        int status = this.computeBoundsRect(col0, row0, col1, row1, out, true, true);
        out.top = (int) this.scaleOffsetLong(this.columns, col0, min0, out.top);
        out.bottom = (int) this.unscaleOffsetLong(this.columns, col1, min2, out.bottom);
        out.left = (int) this.scaleOffsetLong(this.rows, row0, min1, out.left);
        out.right = (int) this.unscaleOffsetLong(this.rows, row1, min3, out.right);
        return status;
    }

    public int layoutRegion(CellRegion region, Rect out) {
        return this.layoutRect(region.getFirstRow(), region.startRow, region.getFirstCol(), region.startCol, region.getLastRow(), region.endRow, region.getLastCol(), region.endCol, out);
    }

    int layoutRegionBounds(CellRegion region, Rect out) {
        return this.layoutBounds(region.getFirstRow(), region.startRow, region.getFirstCol(), region.startCol, region.getLastRow(), region.endRow, region.getLastCol(), region.endCol, out);
    }

    /**
     * Writes the pixel bounds of the block and returns 1 when it lies fully inside the scroll
     * range and before the view end, 2 when it crosses them, and 0 when it lies completely outside
     * the scroll range on either axis. Top and left are moved back one pixel so that the grid line
     * before the block is included.
     */
    int computeRect(int startCol, int startRow, int endCol, int endRow, Rect out, boolean forPrint, boolean forceAll) {
        this.columns.measure(startCol, endCol, forPrint);
        out.top = (int) this.columns.getStart();
        out.bottom = (int) this.columns.getEnd();
        this.rows.measure(startRow, endRow, forceAll);
        out.left = (int) this.rows.getStart();
        out.right = (int) this.rows.getEnd();
        int status = 1;
        if (out.left < this.rows.scrollStart || out.right > this.rows.scrollEnd || out.right >= this.rows.viewEnd || out.top < this.columns.scrollStart || out.bottom > this.columns.scrollEnd || out.bottom >= this.columns.viewEnd) {
            status = 2;
        }
        if (out.right <= this.rows.scrollStart || out.left > this.rows.scrollEnd || out.bottom <= this.columns.scrollStart || out.top > this.columns.scrollEnd) {
            status = 0;
        }
        --out.top;
        --out.left;
        return status;
    }

    int computeBoundsRect(int startCol, int startRow, int endCol, int endRow, Rect out, boolean forPrint, boolean forceAll) {
        this.columns.measure(startCol, endCol, forPrint);
        out.top = (int) this.columns.getStart();
        out.bottom = (int) this.columns.getEnd();
        this.rows.measure(startRow, endRow, forceAll);
        out.left = (int) this.rows.getStart();
        out.right = (int) this.rows.getEnd();
        int status = 1;
        if (out.left < this.rows.scrollStart || out.right > this.rows.scrollEnd || out.right >= this.rows.viewEnd || out.top < this.columns.scrollStart || out.bottom > this.columns.scrollEnd || out.bottom >= this.columns.viewEnd) {
            status = 2;
        }
        if (out.right <= this.rows.scrollStart || out.left > this.rows.scrollEnd || out.bottom <= this.columns.scrollStart || out.top > this.columns.scrollEnd) {
            status = 0;
        }
        out.top -= 1L;
        out.left -= 1L;
        return status;
    }

    /**
     * startX and endX are located on the vertical axis and startY and endY on the horizontal axis.
     * Each edge becomes a line index plus an offset within that line.
     */
    public void fillRegion(CellRegion cellRegion, long startY, long startX, long endY, long endX) {
        this.columns.locate(startX);
        cellRegion.setTop2(this.columns.getLocatedIndex());
        cellRegion.startRow = this.columns.getLocatedOffset();
        this.columns.locate(endX);
        cellRegion.setBottom(this.columns.getLocatedIndex());
        cellRegion.endRow = this.columns.getLocatedOffset();
        this.rows.locate(startY);
        cellRegion.setLeft2(this.rows.getLocatedIndex());
        cellRegion.startCol = this.rows.getLocatedOffset();
        this.rows.locate(endY);
        cellRegion.setRight(this.rows.getLocatedIndex());
        cellRegion.endCol = this.rows.getLocatedOffset();
    }

    /**
     * Takes the larger of the sheet's used width and the view's scroll limit, adds 40, and widens
     * the result to reach any visible drawing anchored by cell region. With a view, it caps the
     * result at the vertical axis total and updates the scrollbars only when the stored maximum
     * changed. The pending flag is cleared even without a view.
     */
    void updateScrollRange() {
        int rightLimit = this.sheet.getUsedWidth();
        if (this.view != null && rightLimit < this.view.getScrollLimit(this.sheetIndex)) {
            rightLimit = this.view.getScrollLimit(this.sheetIndex);
        }
        rightLimit += 40;
        if (this.sheet.hasDrawings()) {
            com.mirafen.drawing.Sheet ws = this.sheet.getDrawings();
            int n = ws.getRecordCount();
            for (int i = 0; i < n; ++i) {
                FormattedCell cell = ws.getRecord(i);
                if (cell.getAnchor() instanceof CellRegion && !cell.isHidden()) {
                    CellRegion extent = (CellRegion) cell.getAnchor();
                    if (extent.getRight() > rightLimit) {
                        rightLimit = extent.getRight();
                    }
                }
            }
        }
        if (this.view != null) {
            if (rightLimit > this.columns.getTotalSize()) {
                rightLimit = this.columns.getTotalSize();
            }
            this.view.ensureScrollbars();
            // The slot is chosen from bit 1 of the pane index: pane 3 writes slot 0 and pane 2
            // writes slot 1.
            if (this.view.scrollMaximums[this.sheetIndex & 1 ^ 1] != rightLimit) {
                this.view.scrollMaximums[this.sheetIndex & 1 ^ 1] = rightLimit;
                this.view.updateScrollbars(false);
            }
        }
        this.pendingUpdate = false;
    }

    final boolean isNonEmpty(Cell cell) {
        return cell != null && !cell.isEmpty();
    }

    final boolean isNonEmpty(com.mirafen.biff.Cell cell) {
        return cell != null && !cell.isEmpty();
    }

    /** The last column with a stored cell in the row, -1 for none. */
    private int lastUsedColumn(int row) {
        CellRow cells = this.sheet.getRowObject(row);
        if (cells == null) {
            return -1;
        }
        int col = cells.size() - 1;
        while (col >= 0 && this.sheet.getCell(row, col) == null) {
            col--;
        }
        return col;
    }

    /**
     * Copies the cell and attaches its merge area, looked up only when the style marks the cell as
     * merged.
     */
    private void fillCellPaint(com.mirafen.biff.Cell paint, int baseRow, int baseCol, CellPaint into) {
        into.copyFrom(paint);
        into.mergedRange = paint.style.merged ? this.sheet.getMergedRange(baseRow, baseCol) : null;
    }

    /**
     * Paints one line of the vertical axis (col) across horizontal lines startIndex through
     * endIndex. Each cell gets its background, its borders recorded into borders, and its text,
     * which may come from a merged area's owner or overflow from a neighbour on either side.
     * Afterwards it copies the border at the right edge and, when outlines are on, strokes a frame
     * around each cell coloured by its content.
     */
    void paintRowCells(int col, int spanEnd, int startIndex, int endIndex, boolean printExtend, boolean forceAll) {
        int paddingX = this.gridX;
        int doublePaddingX = this.gridX2;
        int doublePaddingY = this.gridY2;
        this.rowBounds.top = this.columns.lines[col].start;
        this.rowBounds.bottom = this.columns.lines[col].end;
        int rowNumber = this.columns.lines[col].index;
        RowPaintCache cache = this.layoutState.rows[col];
        // The last position overflow text may extend to: the whole axis when forceAll is set,
        // otherwise the last visible line.
        int minEnd = forceAll ? this.rows.getTotalSize() : this.rows.firstIndex + this.rows.visibleCount - 1;
        // defaultAlign holds the colour index later passed to setTextColor. It is 4 unless a
        // highlight or the text's own colour sets it.
        int defaultAlign = 4;
        boolean hasVerticalSpan = false;
        // In formula view no text overflows, so both neighbour scans are skipped.
        boolean autoHeight = this.sheetState.isFormulaView();
        boolean highlighted = false;
        CellPaint[] cells = cache.cells;
        rowLoop:
        for (int row = startIndex; row <= endIndex; row++) {
            if (this.cancelled) {
                return;
            }
            this.cellBounds.setBounds(this.rows.lines[row].start, this.rowBounds.top, this.rows.lines[row].end, this.rowBounds.bottom);
            int ownerRow = this.rows.lines[row].index;
            int currentCellColumn = ownerRow;
            CellPaint paint;
            CellPaint source = paint = cells[row];
            this.textRect.set(this.cellBounds);
            CellStyle2 style = paint.style;
            boolean drawBorders = true;
            // The first cell receives the right border of the cell before it, since that border is
            // drawn on this cell's left edge.
            if (row == startIndex) {
                this.fillTopBorder(col, rowNumber, row, forceAll);
            }
            if (source.mergedRange != null) {
                Range merged = source.mergedRange;
                int firstRow = merged.getFirstRow();
                int firstCol = merged.getFirstCol();
                com.mirafen.biff.Cell owner = this.sheet.getCell(firstRow, firstCol);
                // The visible extent of the merge area. Hidden lines at its edges are trimmed off,
                // but at least one line is kept on each axis.
                int top;
                for (top = merged.getFirstRow(); top < merged.getLastRow() && !this.columns.isVisible(top); top++) {
                }
                int bottom;
                for (bottom = merged.getLastRow(); bottom > top && !this.columns.isVisible(bottom); bottom--) {
                }
                int left;
                for (left = merged.getFirstCol(); left < merged.getLastCol() && !this.rows.isVisible(left); left++) {
                }
                int right;
                for (right = merged.getLastCol(); right > left && !this.rows.isVisible(right); right--) {
                }
                Borders activeBorders = style.borders;
                // A patterned owner gives default edges where the area has no explicit border, so
                // the pattern is outlined.
                boolean owned = owner.style.pattern != 0;
                // Inner edges of a merge area are cleared. Only edges on the area's visible
                // outline take the area's border style or the default.
                if (ownerRow > left) {
                    this.borders.vertStyles[col][row] = 0;
                } else if (activeBorders.leftStyle != 0) {
                    this.borders.setLeft(row, col, activeBorders.leftStyle, activeBorders.leftColor);
                } else if (owned) {
                    this.borders.setDefaultLeft(row, col);
                }
                if (rowNumber > top) {
                    this.borders.horzStyles[col][row] = 0;
                } else if (activeBorders.topStyle != 0) {
                    this.borders.setTop(row, col, activeBorders.topStyle, activeBorders.topColor);
                } else if (owned) {
                    this.borders.setDefaultTop(row, col);
                }
                if (ownerRow < right) {
                    this.borders.vertStyles[col][row + 1] = 0;
                } else if (activeBorders.rightStyle != 0) {
                    this.borders.setLeft(row + 1, col, activeBorders.rightStyle, activeBorders.rightColor);
                } else if (owned) {
                    this.borders.setDefaultLeft(row + 1, col);
                }
                if (rowNumber < bottom) {
                    this.borders.horzStyles[col + 1][row] = 0;
                } else if (activeBorders.bottomStyle != 0) {
                    this.borders.setTop(row, col + 1, activeBorders.bottomStyle, activeBorders.bottomColor);
                } else if (owned) {
                    this.borders.setDefaultTop(row, col + 1);
                }
                // merged text is drawn once, at the last visible part of the area
                if (bottom != rowNumber && col != spanEnd || right != ownerRow && row != endIndex) {
                    continue;
                }
                // From here on the text and bounds are those of the owner cell, and cellBounds
                // covers the whole merge area.
                ownerRow = currentCellColumn = merged.getFirstCol();
                int ownerFirstRow = merged.getFirstRow();
                this.computeRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), this.cellBounds, printExtend, forceAll);
                CellPaint mergedPaint = this.scratchCell;
                source = mergedPaint;
                fillCellPaint(owner, ownerFirstRow, ownerRow, mergedPaint);
                source.formulaText = null;
                // The formula text is rendered only for the cell being edited, using the
                // workbook's format options.
                if (owner.hasFormula() && this.layoutState.isEditCell(col, row)) {
                    source.formulaText = new StringSink();
                    source.formulaText.append(this.sheet.renderFormula(owner, firstRow, firstCol, this.sheet.workbook.getFormatOptions()));
                }
                source.hasValue = owner.hasValue();
                source.hasFormula = owner.hasFormula();
                style = source.style = this.sheet.findStyleOverride(owner, ownerFirstRow, ownerRow, source.style);
                this.textRect.set(this.cellBounds);
                // The area's bounds are moved right and down by half a line thickness so that the
                // fill clears the grid line. Borders were already set above, so the per-cell
                // border write is turned off.
                this.cellBounds.left += doublePaddingX;
                this.cellBounds.top += doublePaddingY;
                drawBorders = false;
            } else {
                // Only the first cell may show text coming from the left, because later cells get
                // such text from the cell painted before them.
                if (row == startIndex && !this.isNonEmpty(source)) {
                    source = null;
                    if (!hasVerticalSpan && !autoHeight) {
                        // look left for a cell whose text overflows into this one
                        int nextRow = row;
                        while (true) {
                            int previousRow = nextRow;
                            nextRow = previousRow - 1;
                            CellPaint neighbor;
                            int neighborColumn;
                            // Past the first laid-out line the scan reads the cell cached before
                            // the line's visible part; any step beyond that ends the scan.
                            if (previousRow > 0) {
                                neighbor = cells[nextRow];
                                neighborColumn = this.rows.lines[nextRow].index;
                            } else {
                                if (nextRow != -1) {
                                    break;
                                }
                                neighbor = cache.before;
                                neighborColumn = cache.beforeIndex;
                            }
                            CellStyle2 neighborStyle = neighbor.style;
                            // A merged neighbour stops the scan without giving text. A neighbour
                            // that cannot overflow is skipped and the scan moves further left.
                            boolean nextIsBlank = neighborStyle == null ? false : neighborStyle.merged;
                            if (!nextIsBlank && !neighbor.canOverflow()) {
                                continue;
                            }
                            if (!nextIsBlank && (neighbor.isText() ? neighborStyle.canOverflowLeft() : neighborStyle.getHorizontalAlign() == 6)) {
                                this.rows.measure(neighborColumn, neighborColumn, forceAll);
                                // A neighbour whose start lies more than 30000 pixels out is not
                                // used, keeping coordinates within a safe drawing range.
                                if (this.rows.getStart() >= -30000L) {
                                    this.textRect.left = (int) this.rows.getStart();
                                    this.textRect.right = (int) this.rows.getEnd();
                                    source = neighbor;
                                    currentCellColumn = neighborColumn;
                                    hasVerticalSpan = true;
                                }
                            }
                            break;
                        }
                    }
                }
                if (!this.isNonEmpty(source) && !autoHeight) {
                    source = null;
                    // look right for a cell whose text overflows into this one
                    int nextRow = row;
                    CellPaint neighbor;
                    CellStyle2 neighborStyle;
                    boolean nextIsBlank;
                    do {
                        nextRow++;
                        // Past the last laid-out line the scan reads the cell cached after the
                        // line's visible part.
                        if (nextRow < this.rows.count) {
                            neighbor = cells[nextRow];
                            currentCellColumn = this.rows.lines[nextRow].index;
                        } else {
                            // Once the scan has gone past even that cached cell, no text can reach
                            // the remaining cells, so each is filled blank with its borders
                            // through endIndex and the line ends.
                            if (nextRow != this.rows.count) {
                                while (true) {
                                    CellStyle2 lineStyle = cells[row].style;
                                    this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, lineStyle);
                                    this.borders.setBorders(row, col, lineStyle.borders);
                                    if (row == endIndex) {
                                        break rowLoop;
                                    }
                                    row++;
                                    this.cellBounds.left = this.rows.lines[row].start;
                                    this.cellBounds.right = this.rows.lines[row].end;
                                }
                            }
                            neighbor = cache.after;
                            currentCellColumn = cache.afterIndex;
                        }
                        neighborStyle = neighbor.style;
                        nextIsBlank = neighborStyle == null ? false : neighborStyle.merged;
                    } while (!nextIsBlank && !neighbor.canOverflow());
                    // Text comes from the right only when the neighbour's text can overflow right,
                    // or when a non-text neighbour has alignment 6, and its end lies within 30000
                    // pixels.
                    if (!nextIsBlank && (neighbor.isText() ? neighborStyle.canOverflowRight() : neighborStyle.getHorizontalAlign() == 6)) {
                        this.rows.measure(currentCellColumn, currentCellColumn, forceAll);
                        if (this.rows.getEnd() <= 30000L) {
                            this.textRect.left = (int) this.rows.getStart();
                            this.textRect.right = (int) this.rows.getEnd();
                            source = neighbor;
                        }
                    }
                    // Cells between this one and the text's owner are painted blank. Reaching the
                    // owner's position resumes normal painting with its text. A merged cell on the
                    // way is handed back to the row loop, which processes it again.
                    while (source == null) {
                        this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                        this.borders.setBorders(row, col, style.borders);
                        if (row == endIndex) {
                            break rowLoop;
                        }
                        row++;
                        this.cellBounds.left = this.rows.lines[row].start;
                        this.cellBounds.right = this.rows.lines[row].end;
                        ownerRow = this.rows.lines[row].index;
                        CellPaint next = cells[row];
                        style = next.style;
                        if (style.merged) {
                            row--;
                            continue rowLoop;
                        }
                        if (ownerRow == currentCellColumn) {
                            this.textRect.left = this.cellBounds.left;
                            this.textRect.right = this.cellBounds.right;
                            source = next;
                        }
                    }
                }
            }
            boolean specialFormat = false;
            CellStyle2 textStyle;
            boolean canClip;
            boolean isText;
            boolean alignRight;
            if (source != null) {
                textStyle = source.style;
                // The cell being edited shows its formula after '=' or its error text after '#'.
                // In formula view clipping is turned off.
                if (this.layoutState.isEditCell(col, row)) {
                    canClip = !this.sheetState.isFormulaView();
                    isText = true;
                    alignRight = false;
                    if (source.isFormulaText()) {
                        this.textBuffer.reset();
                        this.textBuffer.append('=');
                        this.textBuffer.appendText(source.formulaText);
                    } else if (source.isErrorText()) {
                        this.textBuffer.reset();
                        this.textBuffer.append('#');
                        this.textBuffer.appendText(source.formulaText);
                    } else {
                        NumberFormat formatter = textStyle.formatter;
                        // a style without a number format shows the value in the General format
                        specialFormat = formatter != null && formatter.getType() == 8;
                        this.textBuffer.reset();
                        if (formatter != null)
                            formatter.format(this.workbook.getCollation(), source, this.textBuffer);
                        else
                            source.format(this.textBuffer, this.workbook.getCollation());
                    }
                } else {
                    // When the text colour is the palette entry nearest colour 64, a clone of the
                    // style with the colour nearest rgb(128, 0, 128) is interned once and cached
                    // in highlightStyle. Any other colour, or any failure while cloning, makes the
                    // style serve as its own highlight.
                    if (highlighted = source.highlighted) {
                        try {
                            if (source.style.format.getColor().getIndex() == this.fontTable.findNearest(this.fontTable.getColor(64), 8)) {
                                int highlightColor = this.fontTable.findNearest(ColorPalette.rgb(128, 0, 128), 8);
                                if (source.style.highlightStyle == null || source.style.highlightStyle.format.getColor().getIndex() != highlightColor) {
                                    CellFormat sf = (CellFormat) source.style.format.clone(this.workbook.getCopyContext());
                                    CellStyle2 sa = (CellStyle2) source.style.clone(this.workbook.getCopyContext());
                                    sf.setColor(new ColorIndex(highlightColor));
                                    sa.format = this.sheet.workbook.internFont(sf);
                                    source.style.highlightStyle = this.sheet.workbook.internStyle(sa);
                                }
                            } else {
                                source.style.highlightStyle = source.style;
                            }
                        } catch (Exception e) {
                            source.style.highlightStyle = source.style;
                        }
                        if (source.style.highlightStyle != null) {
                            defaultAlign = source.style.highlightStyle.format.getColor().getIndex();
                        }
                    }
                    canClip = true;
                    isText = source.isText();
                    // Numbers, and dates when the sheet says so, align right. A zero is shown as
                    // empty text when the view hides zeros.
                    alignRight = source.isNumber() || source.isDate() && this.sheet.alignDatesRight();
                    if (alignRight && !this.sheetState.showZeros() && source.isZero()) {
                        isText = true;
                        alignRight = false;
                        this.textBuffer.reset();
                    } else {
                        NumberFormat formatter = textStyle.formatter;
                        // a style without a number format shows the value in the General format
                        specialFormat = formatter != null && formatter.getType() == 8;
                        this.textBuffer.reset();
                        if (formatter != null)
                            formatter.format(this.workbook.getCollation(), source, this.textBuffer);
                        else
                            source.format(this.textBuffer, this.workbook.getCollation());
                    }
                }
            } else {
                textStyle = style;
                canClip = false;
                isText = true;
                alignRight = false;
                this.textBuffer.reset();
            }
            // Nothing is drawn unless there is text or a fill character that can repeat.
            if (this.textBuffer.length() != 0 || this.textBuffer.fillChar != '\0') {
                CellFormat f = textStyle.format;
                this.applyFont(f);
                this.applyNoteText(f, this.textBuffer);
                long s = 0L;
                int spanLeft = this.textRect.left;
                int spanRight = this.textRect.right;
                short rotation = textStyle.rotation;
                FormatRuns runs = source == null ? null : source.runs;
                // Bits 1, 2 and 4 of s select left, centre and right placement. With alignment 0,
                // numbers go right and other non-text values are centred, while text follows its
                // direction, and an unset direction is decided from the first character.
                switch (textStyle.getEffectiveAlign()) {
                    case 0:
                        if (!isText && !specialFormat) {
                            if (alignRight) {
                                s |= 4L;
                                break;
                            }
                            s |= 2L;
                            break;
                        }
                        switch (textStyle.textDirection) {
                            case 0: {
                                // the first character decides the reading direction
                                char first = this.textBuffer.chars[0];
                                // Digits, ASCII letters and Latin-1 letters other than ÷ read left
                                // to right. Any other first character goes left unless
                                // resolveDirection returns 2.
                                s |= first <= '9' && first >= '0' || first <= 'Z' && first >= 'A' || first <= 'z' && first >= 'a'
                                        || first <= '\u00ff' && first >= '\u00c0' && first != '\u00f7' || this.getCharProperties().resolveDirection(this.textBuffer) != 2
                                        ? 1L : 4L;
                                break;
                            }
                            case 1:
                                s |= 1L;
                                break;
                            case 2:
                                s |= 4L;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        s |= 1L | SizeProvider.indentFlags(textStyle.getIndent());
                        break;
                    case 2:
                        s |= 2L;
                        break;
                    case 3:
                        s |= 4L | SizeProvider.indentFlags(textStyle.getIndent());
                        break;
                    case 4:
                        s |= 2L;
                        break;
                    case 5:
                        s |= 8L;
                        break;
                    case 6: {
                        // Alignment 6 spreads the text over the following empty cells that also
                        // have alignment 6, stopping at column 16383, and centres it on that span.
                        int realEndCol;
                        for (realEndCol = currentCellColumn; realEndCol < 16383; realEndCol++) {
                            com.mirafen.biff.Cell next = this.sheet.getCell(rowNumber, realEndCol + 1);
                            if (this.isNonEmpty(next) || (next == null ? this.sheet.getDefaultStyle(rowNumber, realEndCol + 1, 1) : next.style).getHorizontalAlign() != 6) {
                                break;
                            }
                        }
                        if (realEndCol > currentCellColumn) {
                            this.rows.measure(currentCellColumn, realEndCol, forceAll);
                            spanLeft = (int) this.rows.getStart();
                            spanRight = (int) this.rows.getEnd();
                        }
                        s |= 2L;
                        break;
                    }
                    default:
                        break;
                }
                switch (textStyle.textDirection) {
                    case 1:
                        s |= 0x10000000L;
                        break;
                    case 2:
                        s |= 0x20000000L;
                        break;
                    default:
                        break;
                }
                if (rotation != 0) {
                    s |= SizeProvider.rotationFlags(rotation);
                }
                // The width text may use: the span, capped at 30000, plus one, less four padding
                // widths and one space. For example, a span 99 wide with padding 1 and a 4-pixel
                // space gives 99 + 1 − 4 − 4 = 92.
                int maxExtent = (spanRight - spanLeft <= 30000 ? spanRight - spanLeft : 30000) + 1 - paddingX * 4 - this.graphics.charWidth(' ');
                int originalLength = this.textBuffer.length();
                int sep = this.textBuffer.runCount;
                int startHint = -1;
                boolean shrink = this.textBuffer.autoShrink;
                // measure, shrinking or repeating the text until it fits
                while (true) {
                    int runs2 = 0;
                    TextExtent extent = this.extentA;
                    this.extentA.height = 0;
                    extent.width = 0;
                    if (rotation == 0 && runs == null) {
                        for (int i = 0; i < this.textBuffer.runCount; i++) {
                            int len = this.textBuffer.runs[i].position;
                            if (len > runs2) {
                                this.graphics.measure(this.textBuffer, runs2, len - runs2, this.extentB);
                                this.textBuffer.runs[i].width = this.extentB.width;
                                this.extentA.width += this.extentB.width;
                                this.extentA.height = this.extentB.height;
                            } else {
                                this.textBuffer.runs[i].width = 0;
                            }
                            this.extentA.width += this.textBuffer.runs[i].symbolWidth = this.graphics.charWidth(this.textBuffer.runs[i].symbol);
                            runs2 = this.textBuffer.runs[i].position;
                        }
                        if (this.textBuffer.length() > runs2) {
                            this.graphics.measure(this.textBuffer, runs2, this.textBuffer.length() - runs2, this.extentB);
                            this.extentA.height = this.extentB.height;
                            this.extentA.width += this.extentB.width;
                        }
                        if (this.extentA.width > maxExtent) {
                            if (shrink && this.textBuffer.shrinkStep()) {
                                continue;
                            }
                        } else {
                            shrink = false;
                            if (runs == null && textStyle.textDirection == 0) {
                                if (this.graphics.charWidth(this.textBuffer.fillChar) < 1) {
                                    int fillCount = 1;
                                }
                                int fillCount;
                                if (this.textBuffer.fillChar != '\0' && this.textBuffer.length() < 255 && this.graphics.charWidth(this.textBuffer.fillChar) >= 1 && (fillCount = (maxExtent - this.extentA.width) / this.graphics.charWidth(this.textBuffer.fillChar)) > 0) {
                                    this.textBuffer.repeatFill(fillCount);
                                    continue;
                                }
                                // For example, text 30 wide in 92 pixels is duplicated while width
                                // plus 30 still fits: 30, 60, 90. The buffer is also limited to
                                // 255 characters. The run positions are copied forward with each
                                // duplicate.
                                if (textStyle.getHorizontalAlign() == 4 && this.textBuffer.length() != 0 && this.textBuffer.length() + originalLength <= 255) {
                                    if (startHint == -1) {
                                        startHint = this.extentA.width;
                                    }
                                    if (this.extentA.width + startHint <= maxExtent) {
                                        this.textBuffer.duplicate(0, originalLength);
                                        for (int i = 0; i < sep; i++) {
                                            this.textBuffer.addRun(this.textBuffer.runs[i].symbol, this.textBuffer.runs[i].position + (this.textBuffer.length() - originalLength));
                                        }
                                        continue;
                                    }
                                }
                            }
                        }
                    } else {
                        this.graphics.drawText(this.textBuffer, this.measureRect, s | 0x200L | 0x800L, runs);
                        this.extentA.width = this.measureRect.width();
                        this.extentA.height = this.measureRect.height();
                        if ((this.extentA.height >= this.cellBounds.height() || this.extentA.width > maxExtent) && shrink && this.textBuffer.shrinkStep()) {
                            continue;
                        }
                    }
                    break;
                }
                // Alignment 1 centres the text vertically and falls through to set the bottom.
                // Alignment 2 keeps the bottom and moves the top. Any other value keeps the top.
                switch (textStyle.verticalAlignment) {
                    case 1:
                        this.textRect.top = (this.cellBounds.top + this.cellBounds.bottom) / 2 - this.extentA.height / 2;
                    default:
                        this.textRect.bottom = this.textRect.top + this.extentA.height;
                        break;
                    case 2:
                        this.textRect.top = this.textRect.bottom - this.extentA.height;
                        break;
                }
                int sl;
                int el;
                // Places the text horizontally and sets sl and el to the pixels it covers. For
                // example, a span 0..99 centring text 40 wide gives left 0 + 50 − 20 = 30 and
                // right 70.
                switch ((int) (s & 7L)) {
                    case 2:
                        if (textStyle.getHorizontalAlign() == 6) {
                            sl = spanLeft;
                            el = spanRight;
                            int centered = spanLeft + ((spanRight - spanLeft + 1) / 2 - this.extentA.width / 2);
                            this.textRect.left = centered;
                            this.textRect.right = centered + this.extentA.width;
                            if (this.textRect.left < sl) {
                                sl = this.textRect.left;
                            }
                            if (this.textRect.right - 1 > el) {
                                el = this.textRect.right - 1;
                            }
                            break;
                        }
                        sl = this.textRect.left = this.textRect.left + (this.textRect.right - this.textRect.left + 1) / 2 - this.extentA.width / 2;
                        el = this.textRect.right = this.textRect.left + this.extentA.width;
                        // Text repeated by alignment 4 is treated as covering exactly its own
                        // cell, so it never spreads into neighbours.
                        if (textStyle.getHorizontalAlign() == 4) {
                            sl = this.cellBounds.left;
                            el = this.cellBounds.right - 1;
                        }
                        break;
                    case 4:
                        if (textStyle.getHorizontalAlign() == 3 && textStyle.getIndent() != 0) {
                            this.textRect.right -= this.graphics.getIndentWidth() * textStyle.getIndent();
                        }
                        sl = this.textRect.left = this.textRect.right - this.extentA.width - paddingX * 2;
                        el = (this.textRect.right = this.textRect.left + this.extentA.width) - 1;
                        break;
                    default:
                        if (textStyle.getHorizontalAlign() == 1 && textStyle.getIndent() != 0) {
                            this.textRect.left += this.graphics.getIndentWidth() * textStyle.getIndent();
                        }
                        sl = this.textRect.left += paddingX * 2;
                        el = (this.textRect.right = this.textRect.left + this.extentA.width) - 1;
                        break;
                }
                // When printing the colour is 4. Otherwise a colour set by the number format wins
                // over the font colour.
                if (!highlighted) {
                    defaultAlign = this.printing ? 4 : this.textBuffer.hasColor ? this.textBuffer.color : f.getColor().getIndex();
                }
                // Text that starts past this cell leaves it blank: the cell is filled with its
                // borders and the loop moves right until the text's start is reached.
                while (sl > this.cellBounds.right) {
                    this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                    this.borders.setBorders(row, col, style.borders);
                    if (row == endIndex) {
                        break rowLoop;
                    }
                    row++;
                    this.cellBounds.left = this.rows.lines[row].start;
                    this.cellBounds.right = this.rows.lines[row].end;
                    ownerRow = this.rows.lines[row].index;
                    style = cells[row].style;
                }
                // Text with a line break is drawn only in its owner's column and never overflows.
                boolean wrapText = isText && this.textBuffer.indexOfBreak(0) >= 0;
                if (el >= this.cellBounds.left && (!wrapText || currentCellColumn == ownerRow)) {
                    // Plain text that fits inside the cell, or that may not be clipped, is drawn
                    // clipped to the cell less half a line thickness on the right and bottom.
                    if ((sl >= this.cellBounds.left && el <= this.cellBounds.right || !canClip) && !wrapText && rotation == 0 && textStyle.textDirection == 0 && runs == null) {
                        this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                        this.graphics.setTextColor(defaultAlign);
                        this.measureRect.setBounds(this.cellBounds.left, this.cellBounds.top, this.cellBounds.right - doublePaddingX + 1, this.cellBounds.bottom - doublePaddingY + 1);
                        this.graphics.drawClipped(this.textBuffer, this.textRect, this.measureRect);
                    } else if (!isText && (sl < spanLeft || el > spanRight) && rotation == 0 && textStyle.textDirection == 0 && runs == null) {
                        // numbers that do not fit are shown as a row of '#'
                        this.textBuffer.reset();
                        // The '#' characters grow until the width plus 4 reaches the cell width.
                        // One is removed if the width minus 4 still reaches it. 255 characters is
                        // the limit.
                        while (true) {
                            this.textBuffer.append('#');
                            if (this.textBuffer.length() == 255) {
                                break;
                            }
                            int width = this.graphics.textWidth(this.textBuffer);
                            if (width + 4 < this.cellBounds.right - this.cellBounds.left) {
                                continue;
                            }
                            if (width - 4 >= this.cellBounds.right - this.cellBounds.left) {
                                this.textBuffer.removeLast();
                            }
                            break;
                        }
                        this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                        this.graphics.setTextColor(defaultAlign);
                        this.graphics.drawTextAt((this.cellBounds.left + this.cellBounds.right) / 2 - this.graphics.textWidth(this.textBuffer) / 2, this.textRect.top, true, this.cellBounds, this.textBuffer);
                    } else {
                        boolean hideOverlap = textStyle.wrapText || wrapText || textStyle.getHorizontalAlign() == 5;
                        boolean fillCell = textStyle.getHorizontalAlign() == 6;
                        // Wrapped text with alignment 6 covers its whole span. Each empty
                        // following cell is filled, and the vertical edges inside the span are
                        // cleared so that no border cuts through the text.
                        if (hideOverlap && fillCell) {
                            this.overflowRect.setBounds(this.cellBounds.left, this.cellBounds.top, this.cellBounds.right - doublePaddingX + 1, this.cellBounds.bottom - doublePaddingY + 1);
                            int lineColumn = ownerRow;
                            AxisLine merged = null;
                            int next = row + 1;
                            while (true) {
                                this.fillCellBackground(col, next - 1, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                                CellPaint nextPaint = null;
                                boolean lastCellUsed = !(spanRight > this.cellBounds.right && lineColumn != minEnd);
                                if (!lastCellUsed) {
                                    if (next < this.rows.count) {
                                        merged = this.rows.lines[next];
                                        nextPaint = cells[next];
                                    } else {
                                        nextPaint = cache.after;
                                    }
                                    if (nextPaint != null && nextPaint != source && (nextPaint.mergedRange != null || !nextPaint.isEmpty())) {
                                        lastCellUsed = true;
                                    }
                                }
                                if (drawBorders) {
                                    this.borders.setBorders(next - 1, col, style.borders);
                                }
                                if (spanLeft < this.cellBounds.left) {
                                    this.borders.vertStyles[col][next - 1] = 0;
                                }
                                if (!lastCellUsed) {
                                    this.overflowRect.right += doublePaddingX;
                                    this.borders.vertStyles[col][next] = 0;
                                }
                                if (lastCellUsed || next > endIndex) {
                                    break;
                                }
                                this.cellBounds.left = merged.start;
                                this.overflowRect.right = (this.cellBounds.right = merged.end) - doublePaddingX + 1;
                                style = nextPaint == null ? this.sheet.getDefaultStyle(rowNumber, merged.index, 0) : nextPaint.style;
                                lineColumn = merged.index;
                                next++;
                            }
                            this.graphics.setTextColor(defaultAlign);
                            if (hideOverlap) {
                                long drawFlags = s | 0x100L;
                                this.textRect.left = spanLeft;
                                this.textRect.right = spanRight;
                                this.textRect.top = this.cellBounds.top;
                                this.textRect.bottom = this.cellBounds.bottom;
                                this.graphics.drawText(this.textBuffer, this.textRect, drawFlags, runs);
                            }
                            // The loop continues after the last cell covered. When that is past
                            // endIndex and the text still runs beyond, the method returns here,
                            // and the closing border and outline steps below are not reached for
                            // this line.
                            row = next - 1;
                            if (next <= endIndex) {
                                continue;
                            }
                            if (el > this.cellBounds.right) {
                                return;
                            }
                            break;
                        }
                        // Unwrapped, unrotated text overflows right while el passes the current
                        // cell, stopping at a non-empty cell, a merged cell, the axis end or a
                        // merged source style. The grid edges it crosses are cleared.
                        if (!hideOverlap && rotation == 0) {
                            this.overflowRect.setBounds(this.cellBounds.left, this.cellBounds.top, this.cellBounds.right - doublePaddingX + 1, this.cellBounds.bottom - doublePaddingY + 1);
                            int lineColumn = ownerRow;
                            AxisLine merged = null;
                            int next = row + 1;
                            while (true) {
                                this.fillCellBackground(col, next - 1, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                                CellPaint nextPaint = null;
                                boolean lastCellUsed = !(el > this.cellBounds.right && lineColumn != minEnd && !textStyle.merged);
                                if (!lastCellUsed) {
                                    if (next < this.rows.count) {
                                        merged = this.rows.lines[next];
                                        nextPaint = cells[next];
                                    } else {
                                        nextPaint = cache.after;
                                    }
                                    if (nextPaint != null && nextPaint != source && (nextPaint.mergedRange != null || !nextPaint.isEmpty())) {
                                        lastCellUsed = true;
                                    }
                                }
                                if (drawBorders) {
                                    this.borders.setBorders(next - 1, col, style.borders);
                                }
                                if (sl < this.cellBounds.left) {
                                    this.borders.vertStyles[col][next - 1] = 0;
                                }
                                if (!lastCellUsed) {
                                    this.overflowRect.right += doublePaddingX;
                                    this.borders.vertStyles[col][next] = 0;
                                }
                                if (lastCellUsed || next > endIndex) {
                                    break;
                                }
                                this.cellBounds.left = merged.start;
                                this.overflowRect.right = (this.cellBounds.right = merged.end) - doublePaddingX + 1;
                                style = nextPaint == null ? this.sheet.getDefaultStyle(rowNumber, merged.index, 0) : nextPaint.style;
                                lineColumn = merged.index;
                                next++;
                            }
                            this.graphics.setTextColor(defaultAlign);
                            if (textStyle.textDirection == 0) {
                                this.graphics.drawClippedRuns(this.textBuffer, this.textRect, this.overflowRect, runs);
                            } else {
                                this.graphics.drawRunsAt(this.textRect.left, this.textRect.top, true, this.overflowRect, this.textBuffer, 0, this.textBuffer.length, runs, s & 0x30000000L);
                            }
                            row = next - 1;
                            if (next <= endIndex) {
                                continue;
                            }
                            if (el > this.cellBounds.right) {
                                return;
                            }
                            break;
                        }
                        // Wrapped, rotated or multi-line text stays inside its own cell. The
                        // vertical alignment picks flag 0x20, 0x40 or 0x10, and the cell is
                        // padded, keeping the indented left edge when the style has an indent.
                        this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                        long drawFlags;
                        switch (textStyle.verticalAlignment) {
                            case 1:
                                drawFlags = s | 0x20L;
                                break;
                            case 2:
                                drawFlags = s | 0x40L;
                                break;
                            default:
                                drawFlags = s | 0x10L;
                                break;
                        }
                        this.graphics.setTextColor(defaultAlign);
                        int savedLeft = this.textRect.left;
                        this.textRect.set(this.cellBounds);
                        if (textStyle.getIndent() != 0) {
                            this.textRect.left = savedLeft;
                        }
                        this.textRect.left += paddingX * 2;
                        this.textRect.right -= paddingX;
                        if (hideOverlap) {
                            drawFlags |= 0x100L;
                        }
                        this.graphics.drawText(this.textBuffer, this.textRect, drawFlags, runs);
                    }
                } else {
                    // The text is owned further left and does not reach this cell, so the cell
                    // goes back to the top of the row loop without being painted here.
                    if (currentCellColumn < ownerRow) {
                        row--;
                        continue;
                    }
                    this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
                }
            } else {
                this.fillCellBackground(col, row, this.cellBounds.left, this.cellBounds.top, this.cellBounds.right, this.cellBounds.bottom, style);
            }
            if (drawBorders) {
                this.borders.setBorders(row, col, style.borders);
            }
        }
        this.fillBottomBorder(col, rowNumber, endIndex, forceAll);
        // Outline frames sit one pixel inside each cell. The colour is 6 for formula text, 70 for
        // error text, 7 for other non-empty cells and 64 for empty ones. A merge area is framed
        // once, at its last visible cell.
        if (this.selection.showCellOutlines()) {
            ++this.rowBounds.top;
            --this.rowBounds.bottom;
            for (int row = startIndex; row <= endIndex; row++) {
                this.cellBounds.setBounds(this.rows.lines[row].start + 1, this.rowBounds.top, this.rows.lines[row].end - 1, this.rowBounds.bottom);
                int column = this.rows.lines[row].index;
                CellPaint paint = cells[row];
                if (!paint.skipOutline) {
                    if (paint.mergedRange != null) {
                        Range merged = paint.mergedRange;
                        if (merged.getLastRow() != rowNumber && col != spanEnd || merged.getLastCol() != column && row != endIndex) {
                            continue;
                        }
                        this.computeRect(merged.getFirstRow(), merged.getFirstCol(), merged.getLastRow(), merged.getLastCol(), this.cellBounds, printExtend, forceAll);
                        this.cellBounds.left += doublePaddingX;
                        this.cellBounds.top += doublePaddingY;
                    }
                    int color = 64;
                    if (paint.isFormulaText()) {
                        color = 6;
                    } else if (paint.isErrorText()) {
                        color = 70;
                    } else if (!paint.isEmpty()) {
                        color = 7;
                    }
                    this.graphics.setPen(1, color);
                    this.graphics.moveTo(this.cellBounds.left, this.cellBounds.top);
                    this.graphics.lineTo(this.cellBounds.right, this.cellBounds.top);
                    this.graphics.lineTo(this.cellBounds.right, this.cellBounds.bottom);
                    this.graphics.lineTo(this.cellBounds.left, this.cellBounds.bottom);
                    this.graphics.lineTo(this.cellBounds.left, this.cellBounds.top);
                }
            }
        }
    }

    /**
     * A stored cell's own style, or the sheet's default style at that position when no cell is
     * stored.
     */
    CellStyle2 styleAt(int row, int col) {
        com.mirafen.biff.Cell paint;
        return (paint = this.sheet.getCell(row, col)) == null ? this.sheet.getDefaultStyle(row, col, 0) : paint.getStyle();
    }

    /**
     * Copies the right border of the cell just before horizontal line endCol onto that line's left
     * edge within vertical line row. The neighbour is the previous laid-out line when it lies
     * beyond the frozen part, or otherwise the nearest column before it with nonzero width. The
     * method returns when there is none.
     */
    void fillTopBorder(int row, int startCol, int endCol, boolean forceAll) {
        int refRow;
        if (endCol > (forceAll ? this.rows.frozenCount : 0)) {
            refRow = this.rows.lines[endCol - 1].index;
        } else {
            refRow = this.rows.lines[endCol].index;
            do {
                if (refRow == 0) {
                    return;
                }
            } while (this.rowMetrics.getPixelLength(--refRow) == 0);
        }
        Borders docBorders = this.styleAt(startCol, refRow).borders;
        if (docBorders.rightStyle != 0) {
            this.borders.vertStyles[row][endCol] = (byte) docBorders.rightStyle;
            this.borders.vertColors[row][endCol] = (byte) docBorders.rightColor;
        }
    }

    /**
     * Mirror of fillTopBorder: copies the left border of the next cell onto the right edge of line
     * endCol, searching right up to column 16383 for a column with nonzero width.
     */
    void fillBottomBorder(int row, int startCol, int endCol, boolean forceAll) {
        int refRow;
        if (endCol + 1 < (forceAll ? this.rows.count : this.rows.frozenCount)) {
            refRow = this.rows.lines[endCol + 1].index;
        } else {
            refRow = this.rows.lines[endCol].index;
            do {
                if (refRow == 16383) {
                    return;
                }
            } while (this.rowMetrics.getPixelLength(++refRow) == 0);
        }
        Borders docBorders = this.styleAt(startCol, refRow).borders;
        if (docBorders.leftStyle != 0) {
            this.borders.vertStyles[row][endCol + 1] = (byte) docBorders.leftStyle;
            this.borders.vertColors[row][endCol + 1] = (byte) docBorders.leftColor;
        }
    }

    /**
     * Copies the bottom border of the row above vertical line col onto the top edges of the lines
     * startRow through endRow, skipping zero-height rows when the previous line is not laid out.
     */
    void fillLeftBorder(int col, int startRow, int endRow, boolean forceAll) {
        int refCol;
        if (col > (forceAll ? this.columns.frozenCount : 0)) {
            refCol = this.columns.lines[col - 1].index;
        } else {
            refCol = this.columns.lines[col].index;
            do {
                if (refCol == 0) {
                    return;
                }
            } while (this.columnMetrics.getPixelLength(--refCol) == 0);
        }
        for (; startRow <= endRow; startRow++) {
            Borders docBorders = this.styleAt(refCol, this.rows.lines[startRow].index).borders;
            if (docBorders.bottomStyle != 0) {
                this.borders.horzStyles[col][startRow] = (byte) docBorders.bottomStyle;
                this.borders.horzColors[col][startRow] = (byte) docBorders.bottomColor;
            }
        }
    }

    void fillRightBorder(int col, int startRow, int endRow, boolean forceAll) {
        int refCol;
        // Past the laid-out lines, the next row with nonzero height is found by display runs: each
        // run of zero size is skipped whole by jumping to its end. Index 1048575 is the last row
        // checked.
        if (col + 1 >= (forceAll ? this.columns.count : this.columns.frozenCount)) {
            refCol = this.columns.lines[col].index;
            while (true) {
                if (refCol == 1048575) {
                    return;
                }
                CellRun cw = this.columnMetrics.getDisplaySize(++refCol);
                if (cw.getSize() != 0) {
                    break;
                }
                refCol = cw.getEnd();
            }
        } else {
            refCol = this.columns.lines[col + 1].index;
        }
        for (; startRow <= endRow; startRow++) {
            Borders docBorders = this.styleAt(refCol, this.rows.lines[startRow].index).borders;
            if (docBorders.topStyle != 0) {
                this.borders.horzStyles[col + 1][startRow] = (byte) docBorders.topStyle;
                this.borders.horzColors[col + 1][startRow] = (byte) docBorders.topColor;
            }
        }
    }

    /**
     * Paints one of four quadrants: frozen or scrolling lines on each axis. extendLeft picks the
     * vertical lines from frozenCount on (false picks those before it), and extendRight does the
     * same for horizontal lines. The pixel rectangle is grown by the line thickness in print
     * layout. Nothing is painted when clipTest returns 2.
     */
    void updateEdgeLines(int startY, int startX, int endY, int endX, int startRow, int endRow, int startCol, int endCol, boolean extendLeft, boolean extendRight, boolean prevHasBorder) {
        if (extendLeft) {
            if (startRow < this.columns.frozenCount) {
                startRow = this.columns.frozenCount;
            }
        } else if (endRow > this.columns.frozenCount - 1) {
            endRow = this.columns.frozenCount - 1;
        }
        if (extendRight) {
            if (startCol < this.rows.frozenCount) {
                startCol = this.rows.frozenCount;
            }
        } else if (endCol > this.rows.frozenCount - 1) {
            endCol = this.rows.frozenCount - 1;
        }
        if (startRow <= endRow && startCol <= endCol) {
            this.drawArea.setBounds(startY, startX, endY + 1, endX + 1);
            if (this.isPrintLayout()) {
                int gridXScaled = this.gridX;
                int gridYScaled = this.gridY;
                if (startCol == 0 && !this.isColHidden()) {
                    // In print layout the first column's edge is pushed out past the header band's
                    // line. For example, gridX 2 and gridX2 1 move the left edge back by 4 pixels.
                    this.drawArea.left = this.drawArea.left - gridXScaled + (gridXScaled - this.gridX2) / 2 - gridXScaled;
                }
                if (startRow == 0 && !this.isRowHidden()) {
                    this.drawArea.top = this.drawArea.top - gridYScaled + (gridYScaled - this.gridY2) / 2 - gridYScaled;
                }
                this.drawArea.right = this.drawArea.right - gridXScaled + (gridXScaled - this.gridX2) / 2 + gridXScaled * 2;
                this.drawArea.bottom = this.drawArea.bottom - gridYScaled + (gridYScaled - this.gridY2) / 2 + gridYScaled * 2;
            }
            this.graphics.save();
            if (this.graphics.clipTest(this.drawArea) != 2) {
                this.fillLeftBorder(startRow, startCol, endCol, extendLeft);
                int line = startRow;
                do {
                    this.paintRowCells(line, endRow, startCol, endCol, extendLeft, extendRight);
                } while (!this.cancelled && ++line <= endRow);
                this.fillRightBorder(endRow, startCol, endCol, extendLeft);
                // The gridLines table, which holds page breaks, splits and outline marks, is
                // painted only when something was marked in it.
                boolean markGrid = prevHasBorder | this.markPivotBorders();
                this.borders.paint(this.graphics, this.fontTable, startCol, startRow, endCol + 1, endRow + 1);
                if (markGrid) {
                    this.gridLines.paint(this.graphics, this.fontTable, startCol, startRow, endCol + 1, endRow + 1);
                }
            }
            this.graphics.restore();
        }
    }

    /**
     * Returns false in print layout or when either axis has no laid-out lines.
     */
    boolean markPivotBorders() {
        if (!this.isPrintLayout() && this.columns.count != 0 && this.rows.count != 0) {
            boolean marked = false;
            if (0 != 0 && this.view.isOptionSet(8192)) {
                com.mirafen.pivot.Worksheet pivot = this.view.getPivotTable();
                if (pivot != null) {
                    int remaining = pivot.getFieldCount();
                    while (true) {
                        int current = remaining;
                        remaining = current - 1;
                        if (current <= 0) {
                            return marked;
                        }
                        marked |= this.markRangeOutline(pivot.getRange());
                    }
                }
            }
            return marked;
        }
        return false;
    }

    /**
     * For each pivot whose visible option is on, clears interior grid edges where the pivot's area
     * intersects the painted range.
     */
    private void clearPivotInnerBorders(int leftCol, int leftRow, int rightCol, int rightRow) {
        int n = this.sheet.getPivotCount();
        for (int i = 0; i < n; ++i) {
            com.mirafen.pivot.Worksheet pivot = this.sheet.getPivot(i);
            if (pivot.isVisibleOption()) {
                Range area = pivot.getRange();
                if (this.mergeRange == null) {
                    this.mergeRange = new Range();
                }
                this.mergeRange.set(leftCol, leftRow, rightCol, rightRow);
                if (this.mergeRange.intersects(area)) {
                    this.mergeRange.intersect(area);
                    this.clearInnerBorders(this.mergeRange);
                }
            }
        }
    }

    /**
     * Maps the range onto laid-out line positions and sets any negative style on the interior
     * edges to 0. The range's outer edges and non-negative border styles are left as they are.
     */
    void clearInnerBorders(Range range) {
        int[] rowIndices = this.columns.indices;
        int[] colIndices = this.rows.indices;
        int numRows = this.columns.count;
        int numCols = this.rows.count;
        int firstCol;
        for (firstCol = 0; firstCol < numCols && colIndices[firstCol] < range.getFirstCol(); firstCol++) {
        }
        if (firstCol >= numCols) {
            return;
        }
        int lastCol = firstCol - 1;
        for (int i = firstCol; i < numCols && colIndices[i] <= range.getLastCol(); i++) {
            lastCol++;
        }
        int firstRow;
        for (firstRow = 0; firstRow < numRows && rowIndices[firstRow] < range.getFirstRow(); firstRow++) {
        }
        if (firstRow >= numRows) {
            return;
        }
        int lastRow = firstRow - 1;
        for (int i = firstRow; i < numRows && rowIndices[i] <= range.getLastRow(); i++) {
            lastRow++;
        }
        for (int i = firstRow; i <= lastRow; i++) {
            byte[] vertical = this.borders.vertStyles[i];
            byte[] horizontal = this.borders.horzStyles[i];
            for (int j = firstCol; j <= lastCol; j++) {
                if (j > firstCol && vertical[j] < 0) {
                    vertical[j] = 0;
                }
                if (i > firstRow && horizontal[j] < 0) {
                    horizontal[j] = 0;
                }
            }
        }
    }

    /**
     * Finds the first and last laid-out lines of the range on each axis; a result of -1 means that
     * end lies outside the laid-out lines, so no edge is marked there. The outer edges are then
     * written into gridLines with style 2 and colour 75. The result tells whether any edge was
     * marked.
     */
    boolean markRangeOutline(Range range) {
        boolean filled = false;
        int[] rowIndices = this.columns.indices;
        int[] colIndices = this.rows.indices;
        int numRows = this.columns.count;
        int numCols = this.rows.count;
        int sc1 = -1;
        int ec1 = -1;
        int i = 0;
        if (colIndices[0] <= range.getFirstCol()) {
            for (; i < numCols; ++i) {
                if (colIndices[i] >= range.getFirstCol()) {
                    sc1 = i;
                    break;
                }
            }
        }
        if (colIndices[0] <= range.getLastCol()) {
            for (; i < numCols; ++i) {
                if (colIndices[i] > range.getLastCol() && i > 0) {
                    ec1 = i - 1;
                    break;
                }
            }
        }
        int sr1 = -1;
        int er1 = -1;
        int j = 0;
        if (rowIndices[0] <= range.getFirstRow()) {
            for (; j < numRows; ++j) {
                if (rowIndices[j] >= range.getFirstRow()) {
                    sr1 = j;
                    break;
                }
            }
        }
        if (rowIndices[0] <= range.getLastRow()) {
            for (; j < numRows; ++j) {
                if (rowIndices[j] > range.getLastRow() && j > 0) {
                    er1 = j - 1;
                    break;
                }
            }
        }
        if ((sc1 >= 0 || ec1 >= 0) && rowIndices[0] <= range.getLastRow() && rowIndices[numRows - 1] >= range.getFirstRow()) {
            filled = true;
            this.setEdgeFlags(this.gridLines, sc1, ec1, sr1 >= 0 ? sr1 : 0, er1 >= 0 ? er1 : numRows - 1, (byte) 2, (byte) 75);
        }
        if ((sr1 >= 0 || er1 >= 0) && colIndices[0] <= range.getLastCol() && colIndices[numCols - 1] >= range.getFirstCol()) {
            filled = true;
            this.setEdgeFlagsAlt(this.gridLines, sr1, er1, sc1 >= 0 ? sc1 : 0, ec1 >= 0 ? ec1 : numCols - 1, (byte) 2, (byte) 75);
        }
        return filled;
    }

    /**
     * Writes the range's left and right vertical edges (at leftCol and rightCol + 1) on each
     * vertical line from left through right, skipping a side whose index is negative.
     */
    void setEdgeFlags(BorderGrid flags, int leftCol, int rightCol, int left, int right, byte horizValue, byte horizColor) {
        for (int i = left; i <= right; ++i) {
            byte[] horiz = flags.vertStyles[i];
            byte[] horizPal = flags.vertColors[i];
            if (leftCol >= 0) {
                horiz[leftCol] = horizValue;
                horizPal[leftCol] = horizColor;
            }
            if (rightCol >= 0) {
                horiz[rightCol + 1] = horizValue;
                horizPal[rightCol + 1] = horizColor;
            }
        }
    }

    /**
     * Writes the range's top and bottom horizontal edges (at topRow and bottomRow + 1) across
     * positions left through right, skipping a side whose index is negative.
     */
    void setEdgeFlagsAlt(BorderGrid flags, int topRow, int bottomRow, int left, int right, byte diagValue, byte diagColor) {
        if (topRow >= 0) {
            byte[] diagTop = flags.horzStyles[topRow];
            byte[] diagTopPal = flags.horzColors[topRow];
            for (int i = left; i <= right; ++i) {
                diagTop[i] = diagValue;
                diagTopPal[i] = diagColor;
            }
        }
        if (bottomRow >= 0) {
            byte[] diagTop = flags.horzStyles[bottomRow + 1];
            byte[] diagTopPal = flags.horzColors[bottomRow + 1];
            for (int i = left; i <= right; ++i) {
                diagTop[i] = diagValue;
                diagTopPal[i] = diagColor;
            }
        }
    }

    void updateLayoutState() {
        if (!this.isObjectSheet()) {
            this.layoutState = this.view.buildLayout(this.layoutState, this.columns.indices, this.rows.indices, this.isColHidden(), this.isRowHidden(), this.sheetState.isFormulaView());
        }
    }

    /**
     * Draws a two-tone L or bracket with colour 67 outside and 71 inside. With horizontalMajor, a
     * wide box gets its top and right side and a tall box its bottom and left side. Otherwise the
     * box always gets its top and left side. Edges are drawn only when the box is wide or tall
     * enough.
     */
    void drawFocusBorder(int x, int y, int w, int h, boolean horizontalMajor) {
        if (horizontalMajor) {
            if (w > h) {
                if (w > 2) {
                    this.graphics.fillRect(x, y, w, 1, 67);
                    this.graphics.fillRect(x, y + 1, w, 1, 71);
                    ++y;
                    --h;
                }
                if (h > 0) {
                    this.graphics.fillRect(x + w - 1, y, 1, h, 67);
                    this.graphics.fillRect(x + w - 2, y, 1, h, 71);
                }
            } else {
                if (w > 2) {
                    this.graphics.fillRect(x, y + h - 1, w, 1, 67);
                    this.graphics.fillRect(x, y + h - 2, w, 1, 71);
                    --h;
                }
                if (h > 0) {
                    this.graphics.fillRect(x, y, 1, h, 67);
                    this.graphics.fillRect(x + 1, y, 1, h, 71);
                }
            }
        } else {
            if (w > 2) {
                this.graphics.fillRect(x, y, w, 1, 67);
                this.graphics.fillRect(x, y + 1, w, 1, 71);
                ++y;
                --h;
            }
            if (h > 0) {
                this.graphics.fillRect(x, y, 1, h, 67);
                this.graphics.fillRect(x + 1, y, 1, h, 71);
            }
        }
    }

    /**
     * Draws one outline button in a 13-pixel box. State 0 draws a small dot for nested lines.
     * State 1 draws a minus sign and state 2 a plus sign. Any other state draws only the empty
     * box.
     */
    void drawOutlineButton(int x, int y, AxisLine line, CellStyle2 style) {
        int centerX = x + 6 - 1;
        int centerY = y + 6 - 1;
        if (line.buttonState == 0) {
            if (line.level > 0) {
                this.graphics.fillRect(centerX - 1, centerY - 1, 3, 3, 67);
                this.graphics.fillRect(centerX, centerY, 2, 2, 71);
            }
        } else {
            this.textBuffer.clear();
            this.drawHeaderCell(style, this.textBuffer, x, y, x + 13 - 1, y + 13 - 1, false, false, 0);
            switch (line.buttonState) {
                case 1:
                    break;
                case 2:
                    this.graphics.fillRect(centerX, centerY - 2, 2, 6, 3);
                    break;
                default:
                    return;
            }
            this.graphics.fillRect(centerX - 2, centerY, 6, 2, 3);
        }
    }

    /**
     * For each outline level from the deepest down, draws the brackets of that level's groups
     * across lines first through last at headerStart + 2 + level × 13, then the level button when
     * labels are shown. The side of a bracket that carries the 8-pixel end mark follows
     * outline.summaryAfter.
     */
    void drawOutlineLevels(boolean vertical, boolean drawLabels, int first, int last) {
        CellStyle2 style = vertical ? this.sheet.getRowHeaderStyle() : this.sheet.getColumnHeaderStyle();
        AxisLayout axis = vertical ? this.columns : this.rows;
        OutlineTable outline = new OutlineTable(vertical ? this.sheet.verticalRuns : this.sheet.horizontalRuns);
        CellFormat font = defaultFont;
        if (this.zoomPercent != 100) {
            // The base size is divided by the zoom so that applyFont's scaling gives the same
            // pixel size at every zoom. For example, zoom 200 gives (14000 + 100) / 200 = 70.
            font = new CellFormat(this.workbook.getCollation(), font.name, (font.fontSize * 100 + this.zoomPercent / 2) / this.zoomPercent, font.bold, font.italic);
        }
        this.applyFont(font);
        this.graphics.setTextColor(3);
        int y = (this.columns.labelStart + this.columns.labelEnd) / 2 - 6;
        int x = (this.rows.labelStart + this.rows.labelEnd) / 2 - 6;
        int level = vertical ? this.rows.outlineLevels : this.columns.outlineLevels;
        while (--level >= 0) {
            if (vertical) {
                x = this.rows.headerStart + 2 + level * 13;
            } else {
                y = this.columns.headerStart + 2 + level * 13;
            }
            if (first <= last) {
                AxisLine firstLine = axis.lines[first];
                if (outline.summaryAfter) {
                    boolean open = false;
                    int bracketStart = firstLine.start;
                    if (firstLine.level > level) {
                        int group;
                        CellRun run;
                        // A first line already inside a deeper group may belong to a group at this
                        // level that opened above the visible part. The walk outward through
                        // enclosing groups detects that, so the bracket starts at the top edge.
                        for (int index = firstLine.index; (group = outline.findGroup(index)) >= 0; index = run.end) {
                            run = outline.getGroup(group);
                            if (run.level <= level) {
                                if (run.level == level) {
                                    open = true;
                                }
                                break;
                            }
                        }
                    }
                    for (int i = first; i <= last; i++) {
                        AxisLine line = axis.lines[i];
                        int lineLevel = line.level;
                        int parent = outline.findParent(line.index);
                        if (parent <= outline.count) {
                            lineLevel = outline.getLevel(parent);
                        }
                        if (!open && line.level == level && lineLevel > level) {
                            open = true;
                            bracketStart = (line.start + line.end) / 2;
                        }
                        // The bracket closes at the first line back at or below this level, with
                        // an 8-pixel mark there, or at the last visible line with no mark.
                        if ((lineLevel <= level || i == last) && open) {
                            int width = 0;
                            int height = 0;
                            int bracketX = x + 2;
                            int bracketY = y + 2;
                            if (vertical) {
                                bracketY = bracketStart;
                                int end = line.end;
                                if (lineLevel <= level) {
                                    width = 8;
                                    end = line.end - 2;
                                }
                                height = end - bracketY + 1;
                            } else {
                                bracketX = bracketStart;
                                int end = line.end;
                                if (lineLevel <= level) {
                                    height = 8;
                                    end = line.end - 2;
                                }
                                width = end - bracketX + 1;
                            }
                            this.drawFocusBorder(bracketX, bracketY, width, height, true);
                            open = false;
                        }
                    }
                } else {
                    // Here a bracket is open from the start when the first line is nested deeper,
                    // and the end mark goes at the group's top (capped) when the group starts in
                    // view or its level is at most this one.
                    boolean open = firstLine.level > level;
                    int group = outline.findGroup(firstLine.index);
                    boolean capped = group >= 0 && outline.getLevel(group) <= level;
                    int bracketStart = firstLine.start;
                    for (int i = first; i <= last; i++) {
                        AxisLine line = axis.lines[i];
                        if (!open && line.level > level) {
                            open = true;
                            capped = true;
                            bracketStart = line.start;
                        }
                        if ((line.level == level || i == last) && open) {
                            int width = 0;
                            int height = 0;
                            int bracketX = x + 2;
                            int bracketY = y + 2;
                            int lineLevel = line.level;
                            int index = line.index;
                            int parent;
                            CellRun run;
                            // Climbs the enclosing groups until one at this level is found; only
                            // such a group gets a bracket.
                            for (; lineLevel > level && (parent = outline.findParent(index)) <= outline.count; lineLevel = run.level, index = run.start) {
                                run = outline.getGroup(parent);
                            }
                            if (lineLevel == level) {
                                if (vertical) {
                                    bracketY = bracketStart;
                                    if (capped) {
                                        width = 8;
                                    }
                                    height = (line.level != level ? line.end : (line.start + line.end) / 2) - bracketY + 1;
                                } else {
                                    bracketX = bracketStart;
                                    if (capped) {
                                        height = 8;
                                    }
                                    width = (line.level != level ? line.end : (line.start + line.end) / 2) - bracketX + 1;
                                }
                                this.drawFocusBorder(bracketX, bracketY, width, height, false);
                            }
                            open = false;
                        }
                    }
                }
            }
            if (drawLabels) {
                this.textBuffer.clear();
                HeaderLabels.formatRowLabel(level, this.textBuffer);
                this.drawHeaderCell(style, this.textBuffer, x, y, x + 13 - 2, y + 13 - 2, false, true, 0);
            }
        }
    }

    void paint(int x, int y, int width, int height) {
        if (this.isObjectSheet()) {
            this.editor.reposition(x, y, width, height);
        } else {
            // Lays out both axes, applies any pending scroll range and rebuilds the per-paint
            // layout state before anything is drawn.
            this.refreshLayout(71);
            this.updateLayoutState();
            this.activePane = this.view.getActivePane() == this.sheetIndex;
            int right = x + width;
            int bottom = y + height;
            if (!this.isPrintLayout()) {
                // The area beyond the last cell, right and below, gets the outside colour, except
                // in print layout.
                if (this.rows.scrollEnd + 1 < this.viewRect.right) {
                    this.graphics.fillRect(this.rows.scrollEnd + 1, this.viewRect.top, this.viewRect.right - this.rows.scrollEnd, this.viewRect.bottom - this.viewRect.top + 1, this.sheetState.getOutsideColor());
                }
                if (this.columns.scrollEnd + 1 < this.viewRect.bottom) {
                    this.graphics.fillRect(this.viewRect.left, this.columns.scrollEnd + 1, this.rows.scrollEnd - this.viewRect.left + 3, this.viewRect.bottom - this.columns.scrollEnd, this.sheetState.getOutsideColor());
                }
            }
            // Outline bands are drawn only on the panes that own the left or top edge, by pane
            // index bits 2 and 1, and only when the dirty rectangle reaches into them.
            boolean leftOutline = this.rows.outlineLevels > 0 && x < this.rows.headerEnd && (this.sheetIndex & 2) != 0;
            boolean topOutline = this.columns.outlineLevels > 0 && y < this.columns.headerEnd && (this.sheetIndex & 1) != 0;
            boolean leftLabels = this.isColHidden() && x <= this.rows.labelEnd;
            boolean topLabels = this.isRowHidden() && y <= this.columns.labelEnd;
            int firstLine = 0;
            int firstIndex = 0;
            int lastLine = this.columns.count - 1;
            int lastIndex = this.rows.count - 1;
            // Each table gets count + 1 edges per axis, one on each side of every laid-out line.
            this.borders.reset(lastIndex + 2, lastLine + 2);
            this.gridLines.reset(lastIndex + 2, lastLine + 2);
            // Narrows the painted lines to those touching the dirty rectangle.
            for (; firstLine <= lastLine && y > this.columns.lines[firstLine].end; firstLine++) {
            }
            for (; lastLine >= firstLine && bottom <= this.columns.lines[lastLine].start; lastLine--) {
            }
            for (; firstIndex <= lastIndex && x > this.rows.lines[firstIndex].end; firstIndex++) {
            }
            for (; lastIndex >= firstIndex && right <= this.rows.lines[lastIndex].start; lastIndex--) {
            }
            int paddingX = this.gridX;
            int paddingY = this.gridY;
            int columnLabelEnd = this.columns.labelEnd;
            int rowLabelEnd = this.rows.labelEnd;
            if (leftOutline) {
                this.graphics.fillRect(this.rows.headerStart, this.columns.headerStart, this.rows.headerEnd - this.rows.headerStart - 1, this.columns.viewEnd - this.columns.headerStart + 1, 2);
                this.graphics.fillRect(this.rows.headerEnd - 1, this.columns.headerStart, 1, this.columns.viewEnd - this.columns.headerStart + 1, 72);
                this.graphics.fillRect(this.rows.headerStart, this.columns.labelEnd, this.rows.headerEnd - this.rows.headerStart, 1, 72);
            }
            if (topOutline) {
                this.graphics.fillRect(this.rows.headerEnd, this.columns.headerStart, this.rows.viewEnd - this.rows.headerEnd + 1, this.columns.headerEnd - this.columns.headerStart - 1, 2);
                this.graphics.fillRect(this.rows.headerStart, this.columns.headerEnd - 1, this.rows.viewEnd - this.rows.headerStart + 1, 1, 72);
                this.graphics.fillRect(this.rows.labelEnd, this.columns.headerStart, 1, this.columns.headerEnd - this.columns.headerStart, 72);
            }
            if (topLabels && leftLabels) {
                this.textBuffer.clear();
                CellStyle2 style = this.sheet.getCornerStyle();
                String text = this.sheet.getCornerText();
                if (text != null) {
                    this.textBuffer.setText(text);
                    CellFormat font = style.format;
                    this.applyFont(font);
                    this.graphics.setTextColor(this.printing ? 4 : font.getColor().getIndex());
                }
                this.drawHeaderCell(style, this.textBuffer, this.rows.labelStart, this.columns.labelStart, rowLabelEnd, columnLabelEnd, true, false, this.layoutState.getCornerState());
            }
            // Header labels are shifted by half the thickness difference, which is 0 on screen.
            int halfGapX = (paddingX - this.gridX2) / 2;
            int halfGapY = (paddingY - this.gridY2) / 2;
            if (topOutline) {
                this.drawOutlineLevels(false, leftLabels, firstIndex, lastIndex);
            }
            if (leftOutline) {
                this.drawOutlineLevels(true, topLabels, firstLine, lastLine);
            }
            if (topLabels | topOutline) {
                CellStyle2 style = this.sheet.getColumnHeaderStyle();
                if (topLabels) {
                    CellFormat font = style.format;
                    this.applyFont(font);
                    this.graphics.setTextColor(this.printing ? 4 : font.getColor().getIndex());
                }
                for (int i = firstIndex; i <= lastIndex; i++) {
                    AxisLine line = this.rows.lines[i];
                    this.labelRect.setBounds(line.start, this.columns.labelStart, line.end, this.columns.labelEnd);
                    int labelRight = line.end + halfGapX;
                    if (i != 0) {
                        this.labelRect.left += halfGapX;
                    }
                    if (topLabels) {
                        String title = this.sheet.getColumnTitle(line.index);
                        if (title != null) {
                            this.textBuffer.setText(title);
                        } else {
                            this.textBuffer.clear();
                            HeaderLabels.formatColumnLabel(line.index, this.textBuffer);
                        }
                        this.drawHeaderCell(style, this.textBuffer, this.labelRect.left, this.labelRect.top, labelRight, columnLabelEnd, true, title == null, this.layoutState.getColumnState(i));
                    }
                    if (topOutline) {
                        this.drawOutlineButton((this.labelRect.left + this.labelRect.right) / 2 - 6, this.columns.headerStart + 2 + line.level * 13, line, style);
                    }
                }
            }
            if (leftLabels | leftOutline) {
                CellStyle2 style = this.sheet.getRowHeaderStyle();
                if (leftLabels) {
                    CellFormat font = style.format;
                    this.applyFont(font);
                    byte color = this.printing ? (byte) 4 : (byte) font.getColor().getIndex();
                    this.graphics.setTextColor(color);
                }
                for (int i = firstLine; i <= lastLine; i++) {
                    if (this.cancelled) {
                        return;
                    }
                    AxisLine line = this.columns.lines[i];
                    this.labelRect.setBounds(this.rows.labelStart, line.start, this.rows.labelEnd, line.end);
                    int labelBottom = line.end + halfGapY;
                    if (i != 0) {
                        this.labelRect.top += halfGapY;
                    }
                    if (leftLabels) {
                        String title = this.sheet.getRowTitle(line.index);
                        if (title != null) {
                            this.textBuffer.setText(title);
                        } else {
                            this.textBuffer.clear();
                            HeaderLabels.formatRowLabel(line.index, this.textBuffer);
                        }
                        this.drawHeaderCell(style, this.textBuffer, this.labelRect.left, this.labelRect.top, rowLabelEnd, labelBottom, true, title == null, this.layoutState.getRowState(i));
                    }
                    if (leftOutline) {
                        this.drawOutlineButton(this.rows.headerStart + 2 + line.level * 13, (this.labelRect.top + this.labelRect.bottom) / 2 - 6, line, style);
                    }
                }
            }
            if (firstIndex <= lastIndex && firstLine <= lastLine) {
                int areaLeft = this.rows.lines[firstIndex].start;
                int areaRight = this.rows.lines[lastIndex].end;
                int areaTop = this.columns.lines[firstLine].start;
                int areaBottom = this.columns.lines[lastLine].end;
                // The cell area gets the background colour, except when printing and, in print
                // layout, when that colour is 1.
                if (!this.isPrintLayout() || !this.printing && this.sheetState.getBackgroundColor() != 1) {
                    this.graphics.fillRect(areaLeft, areaTop, areaRight - areaLeft + 1, areaBottom - areaTop + 1, this.sheetState.getBackgroundColor());
                }
                boolean hidden = this.isAnyHidden();
                int rowSplit = -1;
                int colSplit = -1;
                // A split line is placed after the last line in the pane with that index bit set,
                // and before the first line otherwise.
                if (this.sheetState.isSplit()) {
                    if (this.sheetState.hasVerticalSplit()) {
                        colSplit = (this.sheetIndex & 2) != 0 ? this.rows.count : 0;
                    }
                    if (this.sheetState.hasHorizontalSplit()) {
                        rowSplit = (this.sheetIndex & 1) != 0 ? this.columns.count : 0;
                    }
                }
                // Grid lines use colour 65 in print layout and 66 on screen. Edge 0 sits one pixel
                // before the first line.
                byte gridColor = (byte) (this.isPrintLayout() ? 65 : 66);
                int gridStyle = hidden ? -1 : 0;
                int splitStyle = -1;
                int rowLimit = this.sheetState.getRowLimit();
                int columnLimit = this.sheetState.getColumnLimit();
                boolean marked = false;
                for (int i = firstIndex; i <= lastIndex + 1; i++) {
                    AxisLine line = i <= 0 ? null : this.rows.lines[i - 1];
                    this.borders.setColumnGridLine(i, firstLine, lastLine, i != 0 ? line.end : this.rows.lines[0].start - 1, (short) gridStyle, gridColor);
                    // Page breaks are marked with style 3 in gridLines, outside print layout and
                    // only before the row or column limit.
                    boolean pageBreak = i > 0 && line.index < columnLimit && line.pageBreak && !this.isPrintLayout();
                    boolean split = i == colSplit;
                    marked |= pageBreak | split;
                    this.gridLines.setColumnGridLine(i, firstLine, lastLine, i != 0 ? line.end : this.rows.lines[0].start - 1, pageBreak ? (short) 3 : split ? (short) splitStyle : (short) 0,
                            !pageBreak && !split ? 0 : 0);
                }
                for (int i = firstLine; i <= lastLine + 1; i++) {
                    AxisLine line = i <= 0 ? null : this.columns.lines[i - 1];
                    this.borders.setRowGridLine(i, firstIndex, lastIndex, i != 0 ? line.end : this.columns.lines[0].start - 1, (short) gridStyle, gridColor);
                    boolean pageBreak = i > 0 && line.index < rowLimit && line.pageBreak && !this.isPrintLayout();
                    boolean split = i == rowSplit;
                    marked |= pageBreak | split;
                    this.gridLines.setRowGridLine(i, firstIndex, lastIndex, i != 0 ? line.end : this.columns.lines[0].start - 1, pageBreak ? (short) 3 : split ? (short) splitStyle : (short) 0,
                            !pageBreak && !split ? 0 : 0);
                }
                this.clearPivotInnerBorders(this.columns.lines[firstLine].index, this.rows.lines[firstIndex].index, this.columns.lines[lastLine].index, this.rows.lines[lastIndex].index);
                // The four quadrants in turn: frozen rows with frozen columns, frozen rows with
                // scrolling columns, scrolling rows with frozen columns, then scrolling with
                // scrolling. Each is bounded by the label end and the scroll start or end.
                this.updateEdgeLines(this.rows.labelEnd + 1, this.columns.labelEnd + 1, this.rows.scrollStart, this.columns.scrollStart, firstLine, lastLine, firstIndex, lastIndex, false, false, marked);
                this.updateEdgeLines(this.rows.scrollStart + 1, this.columns.labelEnd + 1, this.rows.scrollEnd, this.columns.scrollStart, firstLine, lastLine, firstIndex, lastIndex, false, true, marked);
                this.updateEdgeLines(this.rows.labelEnd + 1, this.columns.scrollStart + 1, this.rows.scrollStart, this.columns.scrollEnd, firstLine, lastLine, firstIndex, lastIndex, true, false, marked);
                this.updateEdgeLines(this.rows.scrollStart + 1, this.columns.scrollStart + 1, this.rows.scrollEnd, this.columns.scrollEnd, firstLine, lastLine, firstIndex, lastIndex, true, true, marked);
                if (!this.isPrintLayout()) {
                    SelectionList selected = this.view.getSelection();
                    if (selected.isVisible() && this.view.isSelectionShown()) {
                        if (selected.getRangeCount() == 1) {
                            Range range = selected.getRange(0);
                            if (this.computeRangeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), this.boundsRect, true, true)) {
                                int selectionRight = this.boundsRect.right;
                                int selectionBottom = this.boundsRect.bottom;
                                int inset = this.clipInset;
                                // The selection frame is the ring between the rectangle grown by
                                // clipInset and the original rectangle, with the fill handle cut
                                // out and added back one pixel smaller. Header areas are removed,
                                // and the ring is drawn in XOR mode. (Rect.inset shrinks by a
                                // positive amount.)
                                this.boundsRect.inset(-inset, -inset);
                                this.clipRegion.setRectRgn(this.boundsRect);
                                this.boundsRect.inset(inset, inset);
                                this.clipRegion.subtract(this.boundsRect);
                                if (this.sheetState.showFillHandle()) {
                                    // For example, with the corner at (100, 50), a 7-pixel square
                                    // from (98, 48) to (105, 55) is cut from the ring and the
                                    // 5-pixel square inside it is added back.
                                    this.boundsRect.setBounds(selectionRight - 2, selectionBottom - 2, selectionRight + 5, selectionBottom + 5);
                                    this.clipRegion.subtract(this.boundsRect);
                                    this.boundsRect.inset(1, 1);
                                    this.clipRegion.add(this.boundsRect);
                                }
                                this.clipRegion.subtract(this.rows.labelStart, this.columns.labelStart, this.rows.viewEnd + 1, this.columns.labelEnd + 1);
                                this.clipRegion.subtract(this.rows.labelStart, this.columns.labelStart, this.rows.labelEnd + 1, this.columns.viewEnd + 1);
                                this.graphics.setXorMode();
                                this.graphics.fillRegion(this.clipRegion);
                            }
                        } else if (selected.getRangeCount() > 0 && this.activePane) {
                            Cell2 active = selected.getActiveCell();
                            if (this.computeRangeRect(active.getRow(), active.getCol(), active.getRow(), active.getCol(), this.boundsRect, true, true)) {
                                this.clipRegion.setRectRgn(this.boundsRect);
                                this.boundsRect.inset(1, 1);
                                this.clipRegion.subtract(this.boundsRect);
                                this.graphics.setXorMode();
                                this.graphics.fillRegion(this.clipRegion);
                            }
                        }
                    }
                    com.mirafen.biff.Sheet.ClipboardState marquee = this.getMarquee();
                    if (marquee != null && marquee.getMode() >= 0 && marquee.getSheet() == this.sheet && this.computeRangeRect(marquee.getRow1(), marquee.getCol1(), marquee.getRow2(), marquee.getCol2(), this.boundsRect, true, true)) {
                        // The marquee is dashed. The dash length is 1440 divided by the DPI, times
                        // 3, in integer steps, so 96 DPI gives 45. The rectangle is clipped to
                        // ±5000 pixels before drawing.
                        this.boundsRect.inset(-2, -2);
                        this.boundsRect.left++;
                        this.boundsRect.top++;
                        int penWidth = 3;
                        int dashLength = 1440 / this.graphics.getDpiX() * 3;
                        this.graphics.setPenStyle(penWidth, dashLength, 4);
                        this.graphics.beginPath();
                        this.boundsRect.intersect(-5000, -5000, 5000, 5000);
                        this.graphics.drawRect(this.boundsRect.left, this.boundsRect.top, this.boundsRect.width(), this.boundsRect.height());
                        this.graphics.endPath();
                        // With mode bit 1 set, a 2-pixel XOR ring is added over the dashes, with
                        // the header areas removed.
                        if ((marquee.getMode() & 1) != 0) {
                            this.boundsRect.left--;
                            this.boundsRect.top--;
                            this.clipRegion.setRectRgn(this.boundsRect);
                            this.boundsRect.inset(2, 2);
                            this.clipRegion.subtract(this.boundsRect);
                            this.clipRegion.subtract(this.rows.labelStart, this.columns.labelStart, this.rows.viewEnd + 1, this.columns.labelEnd + 1);
                            this.clipRegion.subtract(this.rows.labelStart, this.columns.labelStart, this.rows.labelEnd + 1, this.columns.viewEnd + 1);
                            this.graphics.setXorMode();
                            this.graphics.fillRegion(this.clipRegion);
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills and edges a header cell in one of three ways: a patterned style when framed and not
     * printing, a 3D edge on screen with colour 74 when selected and 72 otherwise, or
     * print-thickness lines. It then draws the text, with alignments 0, 2, 4 and 6 centred, 3 at
     * the right and others at the left. State bit 2 adds a frame in colour 5 around the original
     * box.
     */
    void drawHeaderCell(CellStyle2 style, StringSink text, int left, int top, int right, int bottom, boolean framed, boolean isLabel, int state) {
        boolean selected = state != 0;
        int originalRight = right;
        int originalBottom = bottom;
        if (framed && style.pattern != 0 && !this.printing) {
            this.fillHeaderBackground(left, top, right, bottom, style, selected);
        } else if (!this.isPrintLayout()) {
            byte edgeColor = (byte) (selected ? 74 : 72);
            this.graphics.fillRect(left, bottom, right - left + 1, 1, edgeColor);
            this.graphics.fillRect(right, top, 1, bottom - top, edgeColor);
            right--;
            bottom--;
            this.graphics.fillRect(left, top, right - left + 1, bottom - top + 1, selected ? 81 : 2);
        } else {
            int padX = this.gridX;
            int padY = this.gridY;
            this.graphics.fillRect(left, bottom - padY + 1, right - left + 1, padY, 4);
            this.graphics.fillRect(right - padX + 1, top, padX, bottom - top - padY + 1, 4);
            right -= padX;
            bottom -= padY;
        }
        if (framed) {
            BorderGrid.paintBox(this.graphics, style.borders, left, top, right, bottom);
        }
        if (text.length() > 0) {
            long alignFlags = 1L;
            switch (style.getHorizontalAlign()) {
                case 0:
                case 2:
                case 4:
                case 6:
                    alignFlags = 2L;
                    break;
                case 3:
                    alignFlags = 4L;
                    break;
                default:
                    break;
            }
            long flags;
            switch (style.verticalAlignment) {
                case 1:
                    flags = alignFlags | 0x20L;
                    break;
                case 2:
                    flags = alignFlags | 0x40L;
                    break;
                default:
                    flags = alignFlags | 0x10L;
                    break;
            }
            if (isLabel) {
                // Labels always get the vertical flag that text direction 1 gives, whatever their
                // style says.
                flags |= 0x10000000L;
            } else {
                switch (style.textDirection) {
                    case 1:
                        flags |= 0x10000000L;
                        break;
                    case 2:
                        flags |= 0x20000000L;
                        break;
                    default:
                        break;
                }
            }
            if (style.wrapText || text.indexOfBreak(0) != -1) {
                flags |= 0x100L;
            }
            this.headerTextRect.setBounds(left + 1, top + 1, right, bottom);
            this.graphics.drawHeaderText(text, this.headerTextRect, flags);
        }
        if ((state & 2) != 0) {
            this.graphics.setLineColor(5);
            this.graphics.setFillColor(5);
            this.graphics.drawFrame(left - 1, top - 1, originalRight - left + 3, originalBottom - top + 3);
        }
    }

    /**
     * Fills a cell's pattern from half a line thickness up and left, so the pattern covers the
     * grid line. Patterned cells that are not merged get default edges on all four sides. Outside
     * print layout it then overlays the selection and draws a button-like active cell raised.
     */
    void fillCellBackground(int row, int index, int left, int top, int right, int bottom, CellStyle2 style) {
        int innerLeft = left - this.gridX2;
        int innerTop = top - this.gridY2;
        if (style.pattern != 0) {
            if (!style.merged) {
                this.borders.setDefaultLeft(index, row);
                this.borders.setDefaultTop(index, row);
                this.borders.setDefaultLeft(index + 1, row);
                this.borders.setDefaultTop(index, row + 1);
            }
            if (!this.printing) {
                this.graphics.setPattern(style.pattern, style.patternForeground, style.patternBackground);
                this.graphics.fillPattern(innerLeft, innerTop, right - innerLeft + 1, bottom - innerTop + 1);
            }
        }
        if (!this.isPrintLayout()) {
            int highlight = this.layoutState.getSelectionFlags(row, index, this.activePane);
            if (highlight != 0) {
                boolean framed = (highlight & 0x20) != 0;
                byte outer = (byte) (framed ? 0 : -1);
                byte inner = (byte) (!framed && this.layoutState.selectionMode != 1 ? 1 : 2);
                // Highlight bits 4 and 2 keep the left and top flush with the cell, and bits 0x10
                // and 8 choose the right and bottom inset. For example, when none of these bits is
                // set and the selection is not framed, with mode not 1, each side moves in by 1 or
                // 2 pixels.
                int boxLeft = innerLeft + ((highlight & 4) != 0 ? 0 : inner + 1);
                int boxTop = innerTop + ((highlight & 2) != 0 ? 0 : inner + 1);
                int boxWidth = right - boxLeft - ((highlight & 0x10) == 0 ? inner : outer);
                int boxHeight = bottom - boxTop - ((highlight & 8) == 0 ? inner : outer);
                if (framed) {
                    float alpha = this.graphics.setAlpha(0.35F);
                    this.graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight, 65);
                    this.graphics.setAlpha(alpha);
                } else if (style.pattern == 0 && this.sheetState.getBackgroundColor() == 1) {
                    int color = this.fillColor;
                    this.graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight, color);
                } else {
                    float alpha = this.graphics.setAlpha(0.35F);
                    this.graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight, 80);
                    this.graphics.setAlpha(alpha);
                }
            }
            if (style.buttonLike && this.layoutState.isActiveCell(row, index)) {
                this.graphics.setFillColor(2);
                this.graphics.fillBox(innerLeft, innerTop, right - innerLeft + 1, bottom - innerTop + 1);
                this.graphics.setLineColor(67);
                this.graphics.drawLine(innerLeft, innerTop, right - 1, innerTop);
                this.graphics.drawLine(innerLeft, innerTop, innerLeft, bottom - 1);
                this.graphics.setLineColor(72);
                this.graphics.drawLine(innerLeft, bottom - 1, right - 1, bottom - 1);
                this.graphics.drawLine(right - 1, innerTop, right - 1, bottom - 1);
            }
        }
    }

    /**
     * Draws nothing when printing. Otherwise it fills with the style's pattern, or with the sheet
     * background colour when there is none.
     */
    void fillHeaderBackground(int left, int top, int right, int bottom, CellStyle2 style, boolean selected) {
        int width = right - left + 1;
        int height = bottom - top + 1;
        if (!this.printing) {
            if (style.pattern != 0) {
                this.graphics.setPattern(style.pattern, style.patternForeground, style.patternBackground);
                this.graphics.fillPattern(left, top, width, height);
            } else {
                this.graphics.fillRect(left, top, width, height, this.sheetState.getBackgroundColor());
            }
        }
    }

    /**
     * Pane 3 is always shown. A pane with bit 1 clear needs a horizontal split, and one with bit 2
     * clear needs a vertical split.
     */
    boolean isPaneVisible() {
        return this.sheetState != null && ((this.sheetIndex & 1) != 0 || this.sheetState.hasHorizontalSplit()) && ((this.sheetIndex & 2) != 0 || this.sheetState.hasVerticalSplit());
    }

    boolean needsRefresh() {
        return this.isPaneVisible() && (this.columns.needsLayout() || this.rows.needsLayout() || this.isPending());
    }

    /**
     * Uses the same mask bits as refreshLayout: 1 for the vertical axis, 2 for the horizontal
     * axis, 4 for a pending scroll range.
     */
    boolean needsRefresh(int mask) {
        return this.isPaneVisible() && (this.columns.needsLayout() && (mask & 1) != 0 || this.rows.needsLayout() && (mask & 2) != 0 || this.isPending() && (mask & 4) != 0);
    }

    void flushPendingScroll() {
        if (this.isPending()) {
            this.updateScrollRange();
        }
    }

    void markPending() {
        this.pendingUpdate = true;
    }

    boolean isPending() {
        return this.pendingUpdate;
    }

    /**
     * Marks the start of both axes dirty.
     */
    void invalidateAxes() {
        AxisLayout axis = this.columns;
        this.rows.startDirty = true;
        axis.startDirty = true;
    }

    boolean isAnyHidden() {
        return this.anyHidden;
    }

    boolean isColHidden() {
        return this.colHidden;
    }

    boolean isRowHidden() {
        return this.rowHidden;
    }

    /**
     * The print-layout state is read from the vertical axis only.
     */
    boolean isPrintLayout() {
        return this.columns.isPageLayout();
    }

    /**
     * Unlike computeRect, the bounds are inset one pixel on every side and the result is always
     * true.
     */
    boolean computeRangeRect(int firstRow, int firstCol, int lastRow, int lastCol, Rect result, boolean forPrint, boolean forceAll) {
        this.columns.measure(firstRow, lastRow, forPrint);
        this.rows.measure(firstCol, lastCol, forceAll);
        result.setBounds((int) this.rows.getStart() + 1, (int) this.columns.getStart() + 1, (int) this.rows.getEnd() - 1, (int) this.columns.getEnd() - 1);
        return true;
    }

    /**
     * Succeeds only when both axes report part of the range as visible, giving their hit bounds.
     */
    boolean computeVisibleRect(int firstRow, int firstCol, int lastRow, int lastCol, Rect result, boolean forPrint, boolean forceAll) {
        if (this.columns.measureVisible(firstRow, lastRow, forPrint) && this.rows.measureVisible(firstCol, lastCol, forceAll)) {
            result.setBounds(this.rows.hitStart, this.columns.hitStart, this.rows.hitEnd, this.columns.hitEnd);
            return true;
        }
        return false;
    }

    void locateCell(int row, int col, Cell2 result, boolean forPrint, boolean forceAll) {
        this.columns.locateCell(row, result, forPrint);
        this.rows.locateCell(col, result, forceAll);
    }

    /**
     * Fetched afresh on every call, from the view when there is one and from the workbook's
     * collation otherwise, and kept in fontMetrics.
     */
    CharPropertyTable getCharProperties() {
        this.fontMetrics = this.view != null ? this.view.getCharProperties() : CharPropertyTable.getInstance(this.workbook.getCollation());
        return this.fontMetrics;
    }

    /**
     * Excludes the header bands and stops at the last scrolled pixel on each axis.
     */
    public boolean containsPoint(int x, int y) {
        if (this.isObjectSheet()) {
            return this.editor.containsCell(x, y);
        }
        return x > this.rows.labelEnd && x <= this.rows.scrollEnd && y > this.columns.labelEnd && y <= this.columns.scrollEnd;
    }

    public DrawingAnchor createAnchor(DrawingAnchor hint, long startY, long startX, long endY, long endX) {
        if (this.isObjectSheet()) {
            return this.editor.createState(hint, startY, startX, endY, endX);
        }
        // the layer's objects are anchored by a drawing.Anchor (a ClientAnchor, an ObjectAnchor)
        CellRegion region = hint != null ? (CellRegion) hint.clone(this.workbook.getCopyContext()) : new com.mirafen.drawing.ClientAnchor();
        this.fillRegion(region, startY, startX, endY, endX);
        return (DrawingAnchor) region;
    }

    public void getSelectionBounds(Rect bounds) {
        if (this.isObjectSheet()) {
            bounds.set(0L, 0L, 0L, 0L);
        } else {
            SelectionList selected = this.view.getSelection();
            CellRegion region = new CellRegion();
            region.setCell(selected.getActiveCell());
            // The bounds are those of the active cell, not of the whole selection.
            this.layoutRegionBounds(region, bounds);
        }
    }

    public boolean isAnchorVisible(DrawingAnchor anchor, int margin, double angle) {
        if (this.isObjectSheet()) {
            return this.editor.isValidZoom(anchor, margin, angle);
        }
        CellRegion region = regionOf(anchor);
        boolean visible = region.getFirstRow() <= this.columns.getLastVisible() && region.getLastRow() >= this.columns.getFirstVisible() && region.getFirstCol() <= this.rows.getLastVisible() && region.getLastCol() >= this.rows.getFirstVisible();
        // For example, a region 30 wide and 40 high has a 51-pixel diagonal, so the test grows it
        // by (51 − 30) / 2 + 1 = 11 across and 6 down before comparing with the view.
        if (!visible && angle != 0.0) {
            // a rotated shape may reach into the view, so test against its circumscribed square
            this.rows.measure(region.getFirstCol(), region.getLastCol() + 1, true);
            long left = this.rows.getStart() - margin;
            long right = this.rows.getEnd() + margin;
            this.columns.measure(region.getFirstRow(), region.getLastRow() + 1, true);
            long top = this.columns.getStart() - margin;
            long bottom = this.columns.getEnd() + margin;
            long width = right - left;
            long height = bottom - top;
            long diagonal = (long) Math.sqrt((double) width * width + (double) height * height) + 1L;
            long growX = (diagonal - width) / 2L + 1L;
            long growY = (diagonal - height) / 2L + 1L;
            visible = left - growX <= this.viewRect.right && right + growX >= this.viewRect.left && top - growY <= this.viewRect.bottom && bottom + growY >= this.viewRect.top;
        }
        return visible;
    }

    public void getAnchorBounds(DrawingAnchor anchor, Rect bounds) {
        if (this.isObjectSheet()) {
            this.editor.translateBounds(anchor, bounds);
        } else {
            this.layoutRegionBounds(regionOf(anchor), bounds);
        }
    }

    /**
     * regionOf returns this shared object for SizedState anchors, so its result is valid only
     * until the next call.
     */
    private final CellRegion anchorRegion = new CellRegion();

    /**
     * The cells an anchor covers: a region the panes made, or the cell anchor (SizedState) of an
     * object the drawing layer placed, with its corners' offsets in the same units (1/256 of the
     * row height, 1/1024 of the column width).
     */
    private CellRegion regionOf(DrawingAnchor anchor) {
        if (anchor instanceof CellRegion) {
            return (CellRegion) anchor;
        }
        SizedState cells = (SizedState) anchor;
        // the region keeps the last row and column one past the value given
        this.anchorRegion.setBounds2(cells.getTopRow(), cells.getLeftColumn(), cells.getBottomRow() - 1,
            cells.getRightColumn() - 1);
        this.anchorRegion.startRow = (short) cells.topOffset;
        this.anchorRegion.startCol = (short) cells.leftOffset;
        this.anchorRegion.endRow = (short) cells.bottomOffset;
        this.anchorRegion.endCol = (short) cells.rightOffset;
        return this.anchorRegion;
    }

    public void getContentRect(Rect out) {
        if (this.isObjectSheet()) {
            this.editor.copyFrom(out);
        } else {
            // Both axes are laid out first so that the label and view edges are current.
            this.refreshLayout(3);
            out.top = this.columns.labelEnd + 1;
            out.bottom = this.columns.viewEnd;
            out.left = this.rows.labelEnd + 1;
            out.right = this.rows.viewEnd;
        }
    }

    public void getClientRect(Rect out) {
        this.getContentRect(out);
    }

    public void getScrollRect(Rect out) {
        this.getContentRect(out);
    }

    public void getVisibleBounds(Rect bounds) {
        if (this.isObjectSheet()) {
            this.editor.applyBounds(bounds);
        } else {
            this.rows.measure(this.rows.rangeStart, this.rows.rangeEnd, true);
            bounds.left = (int) this.rows.getStart();
            bounds.right = (int) this.rows.getEnd();
            this.columns.measure(this.columns.rangeStart, this.columns.rangeEnd, true);
            bounds.top = (int) this.columns.getStart();
            bounds.bottom = (int) this.columns.getEnd();
        }
    }

    public void getVisibleRect(Rect out) {
        if (this.isObjectSheet()) {
            this.editor.storeBounds(out);
        } else {
            this.rows.measure(this.rows.rangeStart, this.rows.rangeEnd, true);
            // The long measurements are clamped to the int range before narrowing.
            out.left = (int) Math.max(this.rows.getStart(), -2147483648L);
            out.right = (int) Math.min(this.rows.getEnd(), 2147483647L);
            this.columns.measure(this.columns.rangeStart, this.columns.rangeEnd, true);
            out.top = (int) Math.max(this.columns.getStart(), -2147483648L);
            out.bottom = (int) Math.min(this.columns.getEnd(), 2147483647L);
        }
    }

    /**
     * The rotation is reset around the fill, so the background is never rotated with its shape,
     * and restored afterwards.
     */
    public void drawBackground(SizeProvider graphics, BackgroundSource source, Rect out) {
        short oldRotation = graphics.getRotation();
        graphics.setRotation((short) 0);
        BackgroundFill filter = source.getFill();
        graphics.fillBackground(filter.getPattern(), out, filter.getColor());
        graphics.setRotation(oldRotation);
    }

    public void drawRangeHandles(Range range) {
        // A single-column range gets a vertical bar with short end caps, a single-row range a
        // horizontal bar with caps, and any larger range a 4-pixel ring on its outline.
        if (range.getLastCol() - range.getFirstCol() <= 0) {
            this.computeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getFirstCol(), this.boundsRect, true, true);
            this.clipRegion.setRectRgn(this.boundsRect.left - 2, this.boundsRect.top - 2, this.boundsRect.left + 2, this.boundsRect.bottom + 2);
            this.clipRegion.add(this.boundsRect.left - 10, this.boundsRect.top - 2, this.boundsRect.left + 10, this.boundsRect.top + 2);
            this.clipRegion.add(this.boundsRect.left - 10, this.boundsRect.bottom - 2, this.boundsRect.left + 10, this.boundsRect.bottom + 2);
        } else if (range.getLastRow() - range.getFirstRow() <= 0) {
            this.computeRect(range.getFirstRow(), range.getFirstCol(), range.getFirstRow(), range.getLastCol(), this.boundsRect, true, true);
            this.clipRegion.setRectRgn(this.boundsRect.left - 2, this.boundsRect.top - 2, this.boundsRect.right + 2, this.boundsRect.top + 2);
            this.clipRegion.add(this.boundsRect.left - 2, this.boundsRect.top - 10, this.boundsRect.left + 2, this.boundsRect.top + 10);
            this.clipRegion.add(this.boundsRect.right - 2, this.boundsRect.top - 10, this.boundsRect.right + 2, this.boundsRect.top + 10);
        } else {
            this.computeRect(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), this.boundsRect, true, true);
            this.clipRegion.setRectRgn(this.boundsRect.left - 2, this.boundsRect.top - 2, this.boundsRect.right + 2, this.boundsRect.bottom + 2);
            this.clipRegion.subtract(this.boundsRect.left + 2, this.boundsRect.top + 2, this.boundsRect.right - 2, this.boundsRect.bottom - 2);
        }
        this.graphics.setBrush(2, 4, 5);
        this.graphics.fillRegion(this.clipRegion);
    }

    // ------------------------------------------------------------------ what the pointer tools ask

    /**
     * Puts the cell at the pixel into cell (a pixel before or after the laid-out cells gives the
     * nearest one); keepCol and keepRow leave that part of cell as it is.
     */
    void pointToCell(int x, int y, Cell2 cell, boolean keepCol, boolean keepRow) {
        // findSpanAt writes into cell, so the old position is saved first and restored on the axes
        // that are kept.
        int row = cell.row;
        int col = cell.col;
        this.rows.findSpanAt(x, cell, true);
        this.columns.findSpanAt(y, cell, true);
        if (keepCol) {
            cell.col = col;
        }
        if (keepRow) {
            cell.row = row;
        }
    }

    /**
     * Moves the cell to the pixel on the axes that are tracked (a drag that started on a header
     * keeps the whole rows or columns).
     */
    void pickCell(int x, int y, Cell2 cell, boolean trackRow, boolean trackColumn) {
        this.pointToCell(x, y, cell, !trackColumn, !trackRow);
    }

    void cellAt(int x, int y, Cell2 cell, boolean options, boolean mode) {
        // Both keep flags are false, so the cell moves on both axes.
        this.pointToCell(x, y, cell, false, false);
    }

    /**
     * The pixel bounds of the cells top..bottom, left..right in this pane; false when they are
     * out of view.
     */
    boolean getRangeBounds(int top, int left, int bottom, int right, Rect out, boolean forPrint, boolean forceAll) {
        // With no laid-out lines on an axis nothing can be measured, so the result is false.
        if (this.columns.count == 0 || this.rows.count == 0) {
            return false;
        }
        return this.computeRect(top, left, bottom, right, out, forPrint, forceAll) != 0;
    }

    final boolean isObjectSheet() {
        return this.sheet.isObjectSheet();
    }
}
