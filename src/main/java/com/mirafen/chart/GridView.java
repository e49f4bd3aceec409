/*
 * Lays out and paints a view made of a layout engine, a pan handler, an edit handler and an
 * optional overlay layer, and gives those parts shared pixel sizes, pooled temporaries and drawing
 * helpers. Changes arrive through onChange or handleEvent, which set dirty and redraw flags;
 * flushRedraw turns the redraw flags into repaint requests. prepare, relayoutIfNeeded and relayout
 * later rebuild metrics and layout from the workbook, and paint then draws each part in a fixed
 * order. Pixel sizes and scale factors are 0 until updateMetrics runs. As a shape host the view
 * turns anchors into positions relative to its margin-less area, meaning its bounds while
 * removeMargins is in effect, and back.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.SizeProvider;

public class GridView extends GridBase implements com.mirafen.drawing.ShapeHost, com.mirafen.view.ViewLayout {
    /**
     * Window the view paints in; null when the view is not shown in one, in which case messages
     * come back null, panEnabled is false and the hit-test wrapper is never used.
     */
    private EventSource eventSource;
    private Config workbook;
    private Worksheet metrics;
    private CellView zoomState;
    private SelectionState selectionState;
    private Layout layoutEngine;
    private PanHandler scrollLayer;
    private OverlayLayer overlayLayer;
    private EditHandler editHandler;
    private Tracker tracker;
    private ViewCache cache;
    private com.mirafen.collation.StringList scratchList;
    private com.mirafen.collation.NestedArray pointPool;
    private com.mirafen.collation.NestedArray rectPool;
    private com.mirafen.collation.NestedArray listPool;
    private com.mirafen.collation.NestedArray boundsPool;
    private com.mirafen.collation.NestedArray offsetPool;
    /**
     * Area the current paint or hit test works in: the provider's clip bounds when painting, a
     * 200000-unit square from -100000 when hit testing, or a 1 by 1 cell at the edit state's point
     * otherwise.
     */
    private com.mirafen.textlayout.ClipRect workingBounds;
    private CellState textBuffer;
    public boolean active;
    private int zoomPercent;
    /**
     * Pixels the provider gives for 1440 units on each axis, set by updateMetrics; toPixelsX and
     * toPixelsY divide by 1440 with it, and toDeviceSize uses it in place of 96 once it is
     * positive.
     */
    private int xScaleNum;
    private int yScaleNum;
    /**
     * Pixel sizes for steps of 18, 36, 72, 144 and 360 units, filled by updateMetrics; the medium
     * pair is also the margin that removeMargins takes off the view.
     */
    public int colWidthTiny;
    public int rowHeightTiny;
    public int colWidthSmall;
    public int rowHeightSmall;
    public int colWidthMedium;
    public int rowHeightMedium;
    public int colWidthLarge;
    public int rowHeightLarge;
    public int colWidthExtra;
    public int rowHeightExtra;
    private int originX;
    private int originY;
    /**
     * -1 on either axis means no cursor is set, which keeps wrapProvider from wrapping the
     * provider.
     */
    private int cursorX;
    private int cursorY;
    /**
     * needsRelayout is consumed by relayoutIfNeeded, while isDirty reads all five of these flags
     * to decide whether prepare rebuilds the parts.
     */
    boolean needsRelayout;
    boolean layoutDirty;
    boolean textDirty;
    boolean pendingFlag;
    boolean rowsDirty;
    /**
     * Count of pooled objects handed out from each pool; every obtain raises its counter and every
     * release lowers it, so releases give back the most recently obtained objects first.
     */
    private int listsInUse;
    private int pointsInUse;
    private int rectsInUse;
    private int boundsInUse;
    private int offsetsInUse;
    /**
     * Set by invalidateMetrics and cleared by updateMetrics once the pixel sizes are recomputed.
     */
    boolean needsMetrics;
    /**
     * Redraw requests collected by onChange and turned into repaint calls, then cleared, by
     * flushRedraw.
     */
    private boolean fullRedrawPending;
    private boolean textRedrawPending;
    private boolean gridRedrawPending;
    private boolean scrollPending;
    /**
     * Set when updateComponents replaces an existing layout engine; restoreEditState only puts the
     * captured edit state back while it is set, and captureEditState clears it at the start of
     * each paint.
     */
    boolean bufferOwned;
    /**
     * Wrapper reused across paints by wrapProvider, created on first use and released at the end
     * of paint.
     */
    private com.mirafen.drawing.HitTestProvider hitTarget = null;

    /**
     * Wires the view to its workbook and window and leaves every dirty flag set, so the first
     * prepare or paint lays the view out and computes metrics.
     */
    public GridView(Config workbook, EventSource eventSource) {
        super(null);
        this.workbook = workbook;
        this.eventSource = eventSource;
        // Parts may be dragged only while a window is present; bind keeps this in step later.
        this.panEnabled = eventSource != null;
        this.zoomPercent = 100;
        this.cursorY = -1;
        this.cursorX = -1;
        // The edit handler must exist before invalidateAll, since invalidateText calls its reset.
        this.editHandler = new EditHandler(this);
        this.scrollLayer = new PanHandler(this);
        this.workingBounds = new com.mirafen.textlayout.ClipRect();
        this.scratchList = new com.mirafen.collation.StringList();
        this.pointPool =
                new com.mirafen.collation.NestedArray(com.mirafen.textlayout.Point2.class);
        this.rectPool =
                new com.mirafen.collation.NestedArray(com.mirafen.textlayout.Region.class);
        this.boundsPool =
                new com.mirafen.collation.NestedArray(com.mirafen.textlayout.ClipRect.class);
        this.listPool =
                new com.mirafen.collation.NestedArray(com.mirafen.collation.NestedArray.class);
        this.offsetPool =
                new com.mirafen.collation.NestedArray(com.mirafen.textlayout.Offset.class);
        this.tracker = new Tracker();
        // Picks the layout engine and overlay layer for the workbook's current mode before
        // anything is invalidated.
        this.updateComponents();
        this.invalidateAll();
        this.invalidateMetrics();
    }

    /**
     * With no edit state this suits only a non-null provider, since the provider-less path of the
     * full paint reads the edit state.
     */
    public void paint(SizeProvider provider) {
        this.paint(provider, (CellEditState) null);
    }

    /**
     * Formats message stringId with separator as its only argument; null when no window is bound.
     */
    public String getMessage(int stringId, String separator) {
        return this.getMessage(stringId, separator, null, null);
    }

    public String getMessage(int stringId, String arg1, String arg2) {
        return this.getMessage(stringId, arg1, arg2, null);
    }

    /**
     * Looks the message up in the bundle for the window's locale and formats it with up to three
     * arguments; null when no window is bound.
     */
    public String getMessage(int stringId, String arg1, String arg2, String arg3) {
        return this.eventSource != null ? MessageBundle.forLocale(this.eventSource.getLocale()).format(stringId, arg1, arg2,
                arg3) : null;
    }

    // Pooled temporaries: every obtain call is paired with a release call.
    public com.mirafen.collation.NestedArray obtainList() {
        // Hands out a pooled list of size 0.
        return this.obtainList(0);
    }

    /**
     * Grows the pool by one list only when every pooled list is out, then hands out the next one
     * after setSize(size, false); it stays the caller's until releaseList or releaseLists, after
     * which the next obtain reuses it.
     */
    public com.mirafen.collation.NestedArray obtainList(int size) {
        // A counter equal to the pool size, for example 3 of 3, means every list is out, so a
        // fourth is created.
        if (this.listsInUse >= this.listPool.size()) {
            this.listPool.add(new com.mirafen.collation.NestedArray(
                    com.mirafen.collation.ListItem.class));
        }

        com.mirafen.collation.NestedArray list =
                (com.mirafen.collation.NestedArray) this.listPool.get(
                        this.listsInUse++);
        list.setSize(size, false);
        return list;
    }

    /**
     * Fills a pooled list with the elements of source in order; the caller releases it like any
     * obtained list.
     */
    public com.mirafen.collation.NestedArray copyList(com.mirafen.collation.NestedArray source) {
        int size = source.size();
        com.mirafen.collation.NestedArray copy = this.obtainList(size);

        for (int i = 0; i < size; ++i) {
            copy.set(i, source.get(i));
        }

        return copy;
    }

    /**
     * Same pool scheme for points, each reset to 0, 0 before it is handed out, so callers such as
     * bandOverlaps can grow it with Math.max.
     */
    public com.mirafen.textlayout.Point2 obtainPoint() {
        if (this.pointsInUse >= this.pointPool.size()) {
            this.pointPool.add(new com.mirafen.textlayout.Point2());
        }

        com.mirafen.textlayout.Point2 pt =
                (com.mirafen.textlayout.Point2) this.pointPool.get(this.pointsInUse++);
        pt.set(0, 0);
        return pt;
    }

    /**
     * Pooled regions, reset to all zeros on each obtain.
     */
    public com.mirafen.textlayout.Region obtainRect() {
        if (this.rectsInUse >= this.rectPool.size()) {
            this.rectPool.add(new com.mirafen.textlayout.Region());
        }

        com.mirafen.textlayout.Region rect =
                (com.mirafen.textlayout.Region) this.rectPool.get(this.rectsInUse++);
        rect.set(0, 0, 0, 0);
        return rect;
    }

    /**
     * Pooled bounds, reset to all zeros; clipToSlope relies on that zero start to read the move
     * out of clampDelta.
     */
    public com.mirafen.textlayout.ClipRect obtainBounds() {
        if (this.boundsInUse >= this.boundsPool.size()) {
            this.boundsPool.add(new com.mirafen.textlayout.ClipRect());
        }

        com.mirafen.textlayout.ClipRect rect =
                (com.mirafen.textlayout.ClipRect) this.boundsPool.get(this.boundsInUse++);
        rect.set(0, 0, 0, 0);
        return rect;
    }

    /**
     * Pooled bounds holding the values of source, given back with releaseBounds.
     */
    public com.mirafen.textlayout.ClipRect copyBounds(com.mirafen.textlayout.ClipRect source) {
        com.mirafen.textlayout.ClipRect copy = this.obtainBounds();
        copy.copyFrom(source);
        return copy;
    }

    /**
     * Pooled offsets, reset to 0, 0; drawText holds one while scaleOffset takes a point, which
     * works because each pool keeps its own counter.
     */
    public com.mirafen.textlayout.Offset obtainOffset() {
        if (this.offsetsInUse >= this.offsetPool.size()) {
            this.offsetPool.add(new com.mirafen.textlayout.Offset());
        }

        com.mirafen.textlayout.Offset pt =
                (com.mirafen.textlayout.Offset) this.offsetPool.get(this.offsetsInUse++);
        pt.set(0, 0);
        return pt;
    }

    public void releaseList() {
        this.releaseLists(1);
    }

    /**
     * Only lowers the counter, so nothing identifies which lists come back: callers release in
     * reverse order of obtaining and exactly as many as they took.
     */
    public void releaseLists(int count) {
        this.listsInUse -= count;
    }

    public void releasePoint() {
        this.releasePoints(1);
    }

    /**
     * Same counter-only release as for lists.
     */
    public void releasePoints(int count) {
        this.pointsInUse -= count;
    }

    public void releaseRect() {
        this.releaseRects(1);
    }

    public void releaseRects(int count) {
        this.rectsInUse -= count;
    }

    public void releaseBounds() {
        this.releaseBounds(1);
    }

    public void releaseBounds(int count) {
        this.boundsInUse -= count;
    }

    public void releaseOffset() {
        this.releaseOffsets(1);
    }

    public void releaseOffsets(int count) {
        this.offsetsInUse -= count;
    }

    public Tracker getTracker() {
        return this.tracker;
    }

    /**
     * Created on first request and kept for the view's life.
     */
    public ViewCache getCache() {
        if (this.cache == null) {
            this.cache = new ViewCache();
        }

        return this.cache;
    }

    /**
     * Cleared on every call, so a caller finishes with the contents before anything else asks for
     * the scratch list.
     */
    public com.mirafen.collation.StringList getScratchList() {
        this.scratchList.clear();
        return this.scratchList;
    }

    /**
     * One shared buffer, created lazily and reset on every call; captureEditState fills it and
     * paint later hands it to restoreEditState.
     */
    public CellState getTextBuffer() {
        if (this.textBuffer == null) {
            this.textBuffer = new CellState();
        }

        this.textBuffer.reset();
        return this.textBuffer;
    }

    /**
     * Reads the margin-less width and height; removeMargins and restoreMargins bracket the read so
     * the view's own bounds come back unchanged.
     */
    public void getSize(com.mirafen.textlayout.Point2 size) {
        this.removeMargins();
        size.x = this.width;
        size.y = this.height;
        this.restoreMargins();
    }

    /**
     * Treats offset as percentages of the margin-less size: on 400 by 300, an offset of 25, 50
     * becomes 100, 150, with integer division truncating.
     */
    public void scaleOffset(com.mirafen.textlayout.Offset offset) {
        com.mirafen.textlayout.Point2 point = this.obtainPoint();
        this.getSize(point);
        offset.x = point.x * offset.x / 100;
        offset.y = point.y * offset.y / 100;
        this.releasePoint();
    }

    public String getMessage(int id) {
        return this.eventSource != null ? MessageBundle.forLocale(this.eventSource.getLocale()).get(id) : null;
    }

    public int getZoomPercent() {
        return this.zoomPercent;
    }

    /**
     * True only when updateActive found the workbook active and its display state is not locked.
     */
    public boolean isActiveView() {
        return this.active && !this.workbook.getDisplayState().isLocked();
    }

    public void applyFormat(SizeProvider provider, CellFormat fmt) {
        provider.setFormat(fmt);
    }

    /**
     * Sets hAlign only for the setFormat call and then puts the old alignment back, so fmt keeps
     * its own alignment for later users.
     */
    public void applyFormat(SizeProvider provider, CellFormat fmt, int hAlign) {
        int oldAlign = fmt.alignment;
        fmt.alignment = hAlign;
        provider.setFormat(fmt);
        fmt.alignment = oldAlign;
    }

    public void applyStyle(SizeProvider provider, CellStyle layout, int hAlign) {
        this.applyFormat(provider, layout.getFormat(), hAlign);
    }

    public void applyStyle(SizeProvider provider, CellStyle layout) {
        this.applyFormat(provider, layout.getFormat());
    }

    /**
     * Either coordinate at -1 turns the hit-test wrapper off in usesCustomCursor.
     */
    public void setCursor(int x, int y) {
        this.cursorX = x;
        this.cursorY = y;
    }

    /**
     * Metrics are flagged rather than recomputed; the new zoom reaches the provider when paint
     * next sets it.
     */
    public void setZoomPercent(int zoom) {
        this.zoomPercent = zoom;
        this.invalidateMetrics();
    }

    /**
     * Installs a fresh ViewPainter bound to this view as the provider's painter, after removing
     * what is registered under ViewPainter.ID.
     */
    @Override
    void installPainter(SizeProvider provider) {
        com.mirafen.textlayout.PainterChain painter = provider.getPainters();
        painter.remove(ViewPainter.ID);
        ViewPainter defaultPainter = new ViewPainter(ViewPainter.DEFAULT_MODE);
        painter.add(defaultPainter);
        defaultPainter.setView(this);
        provider.setPainter(defaultPainter);
    }

    /**
     * Copies the workbook's active state; relayout reads it to choose between laying out and
     * hiding the parts.
     */
    void updateActive() {
        this.active = this.workbook.isActive();
    }

    /**
     * True when rect lies between the top and bottom of the margin-less view; horizontal position
     * is not checked.
     */
    public boolean fitsVertically(ClipRect rect) {
        this.removeMargins();
        boolean valid = true;
        if (rect.top < this.top || rect.getBottom() > this.getBottom()) {
            valid = false;
        }

        this.restoreMargins();
        return valid;
    }

    /**
     * Pulls rect inside the margin-less view. Horizontally, with left set and rect wider than the
     * view, it takes the full width; otherwise it is shifted left by any overflow on the right and
     * then its left edge is raised to the view's, so the left edge wins when both sides overflow.
     */
    void clampToView(ClipRect rect, boolean left, boolean top) {
        this.removeMargins();
        if (left && rect.width > this.width) {
            rect.left = this.left;
            rect.width = this.width;
        } else {
            if (rect.getRight() > this.getRight()) {
                rect.left -= rect.getRight() - this.getRight();
            }

            if (rect.left < this.left) {
                rect.left = this.left;
            }
        }

        // Vertical room starts at the top, or without top below the pan handler plus a medium row:
        // with top 10, height 200, a handler bottom of 50 and rowHeightMedium 5, gap is 55 and
        // valid is 200 - 45 = 155.
        int gap = top ? this.top :
                this.getScrollLayer().getBottom() + this.rowHeightMedium;
        int valid = this.height - (gap - this.top);
        // A rect taller than the room is placed at gap and cut to valid; a shorter one is shifted
        // up by any overflow at the bottom and then its top is raised to the view's top.
        if (rect.height > valid) {
            rect.top = gap;
            rect.height = valid;
        } else {
            if (rect.getBottom() > this.getBottom()) {
                rect.top -= rect.getBottom() - this.getBottom();
            }

            if (rect.top < this.top) {
                rect.top = this.top;
            }
        }

        this.restoreMargins();
    }

    /**
     * Maps a change set onto invalidation and redraw flags, then posts 4 to the window; the window
     * is dereferenced here, so one must be bound.
     */
    void onChange(ChangeSet states) {
        if (states.isLayoutChanged()) {
            this.layoutEngine.clear();
        }

        // A structure change invalidates everything, which already covers the layout and text
        // cases of the else branch.
        if (states.isStructureChanged()) {
            if (this.overlayEnabled()) {
                this.getEventSource().invalidateOverlay();
            }

            this.invalidateAll();
        } else {
            if (states.isRowChanged() || states.isSizeChanged() || states.isColumnChanged()) {
                this.invalidateLayout();
            }

            if (states.isTextChanged()) {
                this.invalidateText();
            }
        }

        // A full repaint makes the finer redraw flags unneeded, so those are only set otherwise.
        if (states.isFullRepaint()) {
            this.fullRedrawPending = true;
        } else {
            if (states.isEditChanged()) {
                this.textRedrawPending = true;
            }

            if (states.isGridChanged() || states.isHeaderChanged() || states.isSelectionChanged()) {
                this.gridRedrawPending = true;
            }

            if (states.isScrollChanged()) {
                this.scrollPending = true;
            }
        }

        this.eventSource.post(4);
    }

    /**
     * Turns pending redraw flags into repaint requests: one repaintAll, or one repaint per dirty
     * part from its getDirtyRegion.
     */
    void flushRedraw() {
        try {
            if (this.fullRedrawPending) {
                this.eventSource.repaintAll();
            } else {
                // One pooled bounds serves all three getDirtyRegion calls; each repaint is issued
                // before the next call reuses it.
                ClipRect extent = this.obtainBounds();
                if (this.textRedrawPending) {
                    this.eventSource.repaint(this.editHandler.getDirtyRegion(extent));
                }

                if (this.gridRedrawPending) {
                    this.eventSource.repaint(this.layoutEngine.getDirtyRegion(extent));
                }

                if (this.scrollPending) {
                    this.eventSource.repaint(this.scrollLayer.getDirtyRegion(extent));
                }

                this.releaseBounds();
            }
        } finally {
            this.scrollPending = false;
            this.gridRedrawPending = false;
            this.textRedrawPending = false;
            this.fullRedrawPending = false;
        }

    }

    /**
     * needsRelayout is cleared only after relayout returns, so a relayout that throws is tried
     * again on the next call.
     */
    void relayoutIfNeeded(SizeProvider provider) {
        if (this.needsRelayout) {
            this.relayout(provider);
            this.needsRelayout = false;
        }

    }

    /**
     * With an overlay and any dirty flag, relayouts if needed and lets the engine, edit handler
     * and overlay prepare with the window's graphics; each block calls releaseGraphics after using
     * spec.graphics. A relayout in the first block already updates metrics, leaving the second
     * block nothing to do.
     */
    void prepare(EventSource spec) {
        if (this.hasOverlay() && this.isDirty() && spec.hasGraphics()) {
            this.relayoutIfNeeded(spec.graphics);
            this.layoutEngine.prepare(spec.graphics);
            this.editHandler.prepare(spec.graphics);
            this.overlayLayer.prepare(spec.graphics);
            spec.releaseGraphics();
        }

        if (this.needsMetrics && spec.hasGraphics()) {
            this.updateMetrics(spec.graphics);
            spec.releaseGraphics();
        }

    }

    /**
     * Lays out column bands and row bands in three passes so that they stop overlapping the
     * visible handlers and each other.
     */
    public void layoutBands(SizeProvider provider, com.mirafen.collation.NestedArray rowBands,
                  com.mirafen.collation.NestedArray colBands) {
        int numRows = rowBands.size();
        int numCols = colBands.size();

        int heights;
        // Pass one: each column band is laid out again while it overlaps the edit handler or pan
        // handler, pt carrying the size to make room for; pt is reset after each layout so every
        // round measures afresh.
        for (heights = 0; heights < numCols; ++heights) {
            CellArray col = (CellArray) colBands.get(heights);
            com.mirafen.textlayout.Point2 pt = this.obtainPoint();

            while (this.bandOverlapsHandlers(col, pt)) {
                col.layout(provider, pt);
                pt.set(0, 0);
            }

            this.releasePoint();
        }

        // Pass two: every pair of distinct column bands is tested, and both bands of an
        // overlapping pair are added once, indexOf keeping out the duplicates that come from
        // seeing each pair twice.
        com.mirafen.collation.NestedArray overlapping = this.obtainList();

        CellArray first;
        CellArray second;
        int j;
        for (heights = 0; heights < numCols; ++heights) {
            first = (CellArray) colBands.get(heights);

            for (j = 0; j < numCols; ++j) {
                second = (CellArray) colBands.get(j);
                if (heights != j &&
                        this.bandOverlaps(first, second, null)) {
                    if (overlapping.indexOf(first) == -1) {
                        overlapping.add(first);
                    }

                    if (overlapping.indexOf(second) == -1) {
                        overlapping.add(second);
                    }
                }
            }
        }

        int overlapCount = overlapping.size();

        // Each overlapping column band is adjusted once, after all pairs have been found.
        for (heights = 0; heights < overlapCount; ++heights) {
            first = (CellArray) overlapping.get(heights);
            first.adjust(provider);
        }

        this.releaseList();

        // Pass three: each row band is laid out again while it overlaps any column band or visible
        // handler, the overlaps of a round growing pt before layout.
        for (heights = 0; heights < numRows; ++heights) {
            first = (CellArray) rowBands.get(heights);
            com.mirafen.textlayout.Point2 pt = this.obtainPoint();

            while (true) {
                boolean dirty = false;

                for (j = 0; j < numCols; ++j) {
                    second = (CellArray) colBands.get(j);
                    // |= rather than || keeps every test running, so each overlapping band adds
                    // its size to pt.
                    dirty |= this.bandOverlaps(first, second, pt);
                }

                // The point is released only at the loop's single exit, keeping one release per
                // obtain.
                if (!(dirty |= this.bandOverlapsHandlers(first, pt))) {
                    this.releasePoint();
                    break;
                }

                first.layout(provider, pt);
                pt.set(0, 0);
            }
        }

    }

    /**
     * Tests band's bounds against overlay, which may be another band or a handler. On overlap pt
     * grows to at least the band's height when the band's owner is vertical, or its width
     * otherwise: pt.y 20 and a vertical band 35 high give 35. With pt null only the test is made.
     */
    private boolean bandOverlaps(CellArray band, ClipRect overlay,
                       com.mirafen.textlayout.Point2 pt) {
        boolean overlap = false;
        ClipRect bandExtent = this.obtainBounds();
        bandExtent.assign(band);
        int key;
        if (bandExtent.intersects(overlay)) {
            overlap = true;
            if (pt != null) {
                key = band.owner.vertical ? 1 : 0;
                if (key != 0) {
                    pt.y = Math.max(pt.y, bandExtent.height);
                } else {
                    pt.x = Math.max(pt.x, bandExtent.width);
                }
            }
        }

        this.releaseBounds();
        return overlap;
    }

    /**
     * Tests the band against each visible handler; |= lets both tests run so both can grow pt.
     */
    private boolean bandOverlapsHandlers(CellArray band, com.mirafen.textlayout.Point2 pt) {
        boolean key = false;
        if (this.editHandler.isVisible()) {
            key |= this.bandOverlaps(band, this.editHandler, pt);
        }

        if (this.scrollLayer.isVisible()) {
            key |= this.bandOverlaps(band, this.scrollLayer, pt);
        }

        return key;
    }

    /**
     * Moves rect's top-left inside the margin-less view along a line of the given slope and
     * translates delta by the move; returns false and leaves delta alone when rect already fits.
     */
    public boolean clampDelta(double scale, ClipRect rect, ClipRect delta) {
        int oldX = rect.left;
        int oldY = rect.top;
        int x = oldX;
        int y = oldY;
        this.removeMargins();
        // Pushing x back in shifts y by scale times the x correction, rounded half up: with scale
        // 2, left 10 and x 4, y grows by 12 and x becomes 10.
        if (x < this.left) {
            y = (int) ((double) y - scale * (double) (x - this.left) + 0.5D);
            x = this.left;
        } else if (x + rect.width > this.left + this.width) {
            y = (int) ((double) y - scale * (double) (x - (this.left + this.width - rect.width)) + 0.5D);
            x = this.left + this.width - rect.width;
        }

        // Then y is pushed back in and x shifts by the y correction divided by scale, again adding
        // 0.5 before the cast.
        if (y < this.top) {
            x = (int) ((double) x - (double) (y - this.top) / scale + 0.5D);
            y = this.top;
        } else if (y + rect.height > this.top + this.height) {
            x = (int) ((double) x - (double) (y - (this.top + this.height - rect.height)) / scale + 0.5D);
            y = this.top + this.height - rect.height;
        }

        boolean moved = x != oldX || y != oldY;
        if (moved) {
            // delta is translated, not overwritten, so a caller passes zeroed bounds to read the
            // bare move.
            delta.translate(x - rect.left, y - rect.top);
        }

        this.restoreMargins();
        return moved;
    }

    /**
     * Value of the window's edit state only when its mode equals targetMode; null without a window
     * or on a mode mismatch.
     */
    Object getEditValue(short targetMode) {
        CellEditState editState = this.getEditState();
        return editState != null && editState.getMode() == targetMode ? editState.getValue() : null;
    }

    /**
     * Shrinks rect to a square of its shorter side, centred in the old rect: 100 by 60 becomes 60
     * by 60 with left moved by 20, and 40 by 100 becomes 40 by 40 with top moved by 30.
     */
    static void squareRect(ClipRect rect) {
        int width = rect.height;
        if (rect.width > width) {
            rect.left += (rect.width - width) / 2;
            rect.height = width;
            rect.width = width;
        } else {
            rect.top += (rect.height - rect.width) / 2;
            rect.width = rect.height = rect.width;
        }

    }

    boolean touchesWorkingBounds(ClipRect rect) {
        return this.workingBounds.touches(rect);
    }

    /**
     * Paints the parts through a provider, or without one runs a hit test or an edit-state pass
     * over them. With a provider it saves the provider's zoom and orientation, sets the view's
     * own, paints and restores them; the edit state captured first is put back afterwards if the
     * engine was replaced meanwhile.
     */
    public void paint(SizeProvider provider, CellEditState editState) {
        // -1 marks zoom and orientation as not saved, so the restore steps at the end are skipped
        // on the provider-less path.
        int referenceHeight = -1;
        short orientation = -1;
        // May return the shared hit-test wrapper instead of provider; everything below draws
        // through cursorProvider.
        SizeProvider cursorProvider = this.wrapProvider(provider);
        CellState cellState = this.captureEditState();
        short renderMode = this.workbook.getRenderMode();
        // Render mode 1 is the only one that paints; any other draws a message instead, or ends
        // the provider-less pass.
        boolean renderEnabled = renderMode == 1;
        if (cursorProvider == null) {
            if (editState.isHitTest()) {
                // A hit test covers a square of 200000 units from -100000 on each axis, so every
                // part is inside the working bounds; a hit ends the pass at once.
                this.workingBounds.set(-100000, -100000, 200000, 200000);
                if (editState.hitTest(this)) {
                    return;
                }
            } else {
                try {
                    if (!renderEnabled) {
                        return;
                    }
                } catch (Throwable e) {
                    if (cursorProvider != null) {
                        this.drawError(cursorProvider, e.toString());
                    }
                }
                // Otherwise the working bounds shrink to the single unit at the edit state's point
                // before the state is processed.
                this.workingBounds.set(editState.x, editState.y, 1, 1);
                this.processEditState(editState);
            }
        } else {
            referenceHeight = cursorProvider.getZoom();
            orientation = cursorProvider.getOrientation();
            cursorProvider.setZoom(this.zoomPercent);
            // Orientation 1 for a portrait workbook, 0 otherwise.
            cursorProvider.setOrientation(this.workbook.isPortrait() ? (short) 1 : (short) 0);
            if (!renderEnabled) {
                // Which message is drawn depends on render mode 0 with a restricted display; zoom,
                // orientation and the wrapper are restored before returning.
                this.drawError(cursorProvider, this.getMessage(
                        renderMode == 0 && this.workbook.getDisplayState().isRestricted() ? 1073741854 : 1073741853));
                cursorProvider.setZoom(referenceHeight);
                cursorProvider.setOrientation(orientation);
                this.releaseHitTarget();
                return;
            }

            // The clip bounds become the working bounds, and layout is brought up to date before
            // beginPaint.
            this.workingBounds.assign(cursorProvider.getClipBounds());
            this.relayoutIfNeeded(cursorProvider);
            this.beginPaint(cursorProvider, this);
        }

        // Parts paint in a fixed order, each later part drawing after the earlier ones; the
        // overlay exists only while enabled.
        this.layoutEngine.paint(cursorProvider, editState);
        this.scrollLayer.paint(cursorProvider, editState);
        this.editHandler.paint(cursorProvider, editState);
        if (this.hasOverlay()) {
            this.overlayLayer.paint(cursorProvider, editState);
        }

        if (cursorProvider != null) {
            this.endPaint(cursorProvider, this);
        }

        // Capture happened before any relayout above, so a relayout that replaced the engine gets
        // the earlier edit state back.
        this.restoreEditState(cellState);
        if (referenceHeight != -1) {
            cursorProvider.setZoom(referenceHeight);
        }

        if (orientation != -1) {
            cursorProvider.setOrientation(orientation);
        }

        this.releaseHitTarget();
    }

    ClipRect getWorkingBounds() {
        return this.workingBounds;
    }

    @Override
    protected StyleSource getStyleSource() {
        return this.workbook.getCellStyle().getStyleSource();
    }

    @Override
    protected Bounds2 getBaseBounds() {
        return this.getCellStyle();
    }

    @Override
    protected CellStyle getCellStyle() {
        return this.workbook.getCellStyle();
    }

    EditHandler getEditHandler() {
        return this.editHandler;
    }

    Layout getLayoutEngine() {
        return this.layoutEngine;
    }

    OverlayLayer getOverlayLayer() {
        return this.overlayLayer;
    }

    PanHandler getScrollLayer() {
        return this.scrollLayer;
    }

    Config getWorkbook() {
        return this.workbook;
    }

    Worksheet getMetrics() {
        return this.metrics;
    }

    DisplayOptions getDisplayOptions() {
        return this.workbook.getDisplayOptions();
    }

    CellView getZoomState() {
        return this.zoomState;
    }

    SelectionState getSelectionState() {
        return this.selectionState;
    }

    /**
     * Null whenever no window is bound.
     */
    CellEditState getEditState() {
        return this.eventSource == null ? null : this.eventSource.getViewState();
    }

    EventSource getEventSource() {
        return this.eventSource;
    }

    /**
     * Refreshes the worksheet, cell view and selection from the workbook and keeps the current
     * layout engine when it supports the workbook's layout mode, building a new one otherwise.
     */
    void updateComponents() {
        this.metrics = this.workbook.getWorksheet();
        this.zoomState = this.workbook.getCellView();
        this.selectionState = this.workbook.getSelectionState();
        short mode = this.workbook.getLayoutMode();
        if (this.layoutEngine == null ||
                !this.layoutEngine.supportsMode(mode)) {
            // Replacing an existing engine marks the captured edit state for restoring at the end
            // of paint.
            if (this.layoutEngine != null) {
                this.bufferOwned = true;
            }

            // a 3-D view is drawn for the chart types that have one (no 3-D doughnut, pie of pie, scatter)
            boolean threeD = this.metrics.isChart() && ChartMath.supports3D(mode);
            // Grid mode picks the 3-D bar group, the alternate grid or the plain grid; otherwise
            // the 3-D scene or the chart holder. When a 3-D constructor throws, the exception is
            // caught and layoutEngine keeps its previous value, which is null on the first call.
            if (this.workbook.isGridMode()) {
                if (threeD) {
                    try {
                        this.layoutEngine = new com.mirafen.chart2.BarGroup(this);
                    } catch (Exception e) {
                    }
                } else if (this.workbook.isAlternateLayout()) {
                    this.layoutEngine = new AltGridLayout(this);
                } else {
                    this.layoutEngine = new GridLayout(this);
                }
            } else if (threeD) {
                try {
                    this.layoutEngine = new com.mirafen.chart2.ChartScene(this);
                } catch (Exception e) {
                }
            } else {
                this.layoutEngine = new ChartHolder(this);
            }
        }

        // The overlay layer is made once and kept while enabled, and dropped when not.
        if (this.overlayEnabled()) {
            if (this.overlayLayer == null) {
                this.overlayLayer = new OverlayLayer(this);
            }
        } else {
            this.overlayLayer = null;
        }

    }

    /**
     * Starts each paint with bufferOwned false and copies the window's edit state into the shared
     * text buffer; null when there is none.
     */
    CellState captureEditState() {
        this.bufferOwned = false;
        CellEditState editState = this.getEditState();
        if (editState != null) {
            CellState state = this.getTextBuffer();
            state.capture(editState);
            return state;
        } else {
            return null;
        }
    }

    /**
     * Any throwable from restore is caught, and the flag is cleared either way.
     */
    void restoreEditState(CellState state) {
        if (this.bufferOwned) {
            if (state != null) {
                try {
                    state.setRestoring(true);
                    state.restore(this.getEditState());
                } catch (Throwable e) {
                }
            }

            this.bufferOwned = false;
        }

    }

    /**
     * Does nothing unless metrics are flagged, so the call from relayout after an earlier update
     * costs nothing.
     */
    void updateMetrics(SizeProvider provider) {
        if (this.needsMetrics) {
            // Each size (in twips) is scaled by the provider and kept at least one pixel. The tiny
            // row height uses the horizontal scale.
            this.colWidthTiny = Math.max(provider.convertLength(18), 1);
            this.rowHeightTiny = Math.max(provider.convertLength(18), 1);
            this.colWidthSmall = Math.max(provider.convertLength(36), 1);
            this.rowHeightSmall = Math.max(provider.convertHeight(36), 1);
            this.colWidthMedium = Math.max(provider.convertLength(72), 1);
            this.rowHeightMedium = Math.max(provider.convertHeight(72), 1);
            this.colWidthLarge = Math.max(provider.convertLength(144), 1);
            this.rowHeightLarge = Math.max(provider.convertHeight(144), 1);
            this.colWidthExtra = Math.max(provider.convertLength(360), 1);
            this.rowHeightExtra = Math.max(provider.convertHeight(360), 1);
            // originX and originY take the provider's pixelWidth and pixelHeight of 1; lineWidth
            // follows originX and gap follows the small column width.
            this.originX = provider.pixelWidth(1);
            this.originY = provider.pixelHeight(1);
            // 1440 units in pixels, the factor toPixelsX and toPixelsY divide back by 1440: at 96
            // per 1440, 720 units give 48 pixels.
            this.xScaleNum = provider.toPixelsX(1440);
            this.gap = this.colWidthSmall;
            this.lineWidth = this.originX;
            this.yScaleNum = provider.toPixelsY(1440);
            this.needsMetrics = false;
        }

    }

    public final int getOriginX() {
        return this.originX;
    }

    public final int getOriginY() {
        return this.originY;
    }

    /**
     * Sets list to targetSize and fills only the new slots with fresh ClipRects: going from 2 to 5
     * fills indices 2, 3 and 4, while shrinking adds nothing.
     */
    static void resizeBoundsList(com.mirafen.collation.NestedArray list, int targetSize) {
        int currentSize = list.size();
        if (currentSize != targetSize) {
            list.setSize(targetSize, true);

            for (int i = currentSize; i < targetSize; ++i) {
                list.set(i, new ClipRect());
            }
        }

    }

    /**
     * Flags relayout, rows, layout and text as dirty; the text step also resets the edit handler.
     */
    void invalidateAll() {
        this.needsRelayout = true;
        this.rowsDirty = true;
        this.invalidateLayout();
        this.invalidateText();
    }

    /**
     * Clears the engine and flags metrics and everything else, so the next prepare or paint
     * rebuilds the view from scratch.
     */
    public void reset() {
        this.getLayoutEngine().clear();
        this.invalidateMetrics();
        this.invalidateAll();
    }

    void invalidateText() {
        this.textDirty = true;
        this.editHandler.reset();
    }

    void invalidateLayout() {
        this.layoutDirty = true;
    }

    void invalidateMetrics() {
        this.needsMetrics = true;
    }

    boolean hasOverlay() {
        return this.overlayLayer != null;
    }

    /**
     * Rebuilds the view. updateComponents runs first so the engine matches the mode, then metrics,
     * since sizes used below such as rowHeightLarge come from them; the workbook then receives the
     * view size in logical units.
     */
    void relayout(SizeProvider provider) {
        this.updateComponents();
        this.updateMetrics(provider);
        this.updateActive();
        this.workbook.setViewSize(provider.toLogicalX(this.width), provider.toLogicalY(this.height));
        // An active view measures the engine and a visible pan handler, lays out a visible edit
        // handler, and runs the engine's own layout last, after the room the handlers take is
        // known.
        if (this.active) {
            this.layoutEngine.measure(provider);
            if (this.scrollLayer.isVisible()) {
                this.scrollLayer.measure(provider);
                // Reserved height is the handler height plus two borders less a large row: height
                // 80, border 2 and rowHeightLarge 20 reserve 64.
                this.layoutEngine.setReservedHeight(
                        this.scrollLayer.height + this.scrollLayer.border * 2 -
                                this.rowHeightLarge);
                this.scrollLayer.show();
            }

            if (this.editHandler.isVisible()) {
                this.editHandler.layout(provider);
            }

            this.layoutEngine.layout(provider);
            this.layoutEngine.show();
        } else {
            this.layoutEngine.hide();
            if (this.scrollLayer.isVisible()) {
                this.scrollLayer.measure(provider);
                this.scrollLayer.hide();
            }

            if (this.editHandler.isVisible()) {
                this.editHandler.hide();
                this.editHandler.layout(provider);
            }
        }

    }

    /**
     * Like applyFormat with an alignment, plus the style's text color; the format's own alignment
     * is put back after setFormat.
     */
    public void applyStyleAndColor(SizeProvider provider, CellStyle layout, int hAlign) {
        CellFormat fmt = layout.getFormat();
        int oldAlign = fmt.alignment;
        fmt.alignment = hAlign;
        provider.setFormat(fmt);
        provider.setTextColor(layout.getTextColor());
        fmt.alignment = oldAlign;
    }

    void applyStyleAndColor(SizeProvider provider, CellStyle layout) {
        provider.setFormat(layout.getFormat());
        provider.setTextColor(layout.getTextColor());
    }

    /**
     * A default line style calls setPen with 1, newColor and oldWidth as passed; any other style
     * is set as it is.
     */
    void applyLine(SizeProvider provider, com.mirafen.textlayout.LineStyle line, int oldWidth, int newColor) {
        if (line.isDefault()) {
            provider.setPen(1, newColor, oldWidth);
        } else {
            provider.setPen(line);
        }

    }

    /**
     * Draws text lines into extent at width by height and leaves the drawn size in extent; with no
     * lines extent becomes 0 by 0.
     */
    void drawText(SizeProvider provider, CellStyle layout, ClipRect extent,
                   com.mirafen.collation.TextLines strings, int width,
                   int height, int align, boolean autoFit, boolean showAll) {
        if (strings != null && strings.lineCount() > 0) {
            com.mirafen.textlayout.TextFormat fmt = layout.getTextFormat();
            DisplayState displayState = this.workbook.getDisplayState();
            // A clipping display state draws without clipping; clipping is turned back on only
            // when showAll had to cut the text.
            if (displayState.clipsText()) {
                fmt.setClipped(false);
            }

            if (fmt.isRotated()) {
                fmt.setRotation(0);
            }

            // With autoFit, width and height are percentages of the margin-less view: 50 by 20 on
            // a 400 by 300 view becomes 200 by 60.
            if (autoFit) {
                com.mirafen.textlayout.Offset newExtent = this.obtainOffset();
                newExtent.x = width;
                newExtent.y = height;
                this.scaleOffset(newExtent);
                width = newExtent.x;
                height = newExtent.y;
                this.releaseOffset();
            }

            long flags;
            // Alignment 0 gets one flag and 1 to 3 another; any other alignment uses the 1 to 3
            // flag and turns showAll off.
            switch (fmt.getAlignment()) {
                case 0:
                    flags = 32768L;
                    break;
                case 1:
                case 2:
                case 3:
                    flags = 8192L;
                    break;
                default:
                    flags = 8192L;
                    showAll = false;
            }

            // Word wrap goes off for an unwrapped format and on for a wrapped one in a wrapping
            // style; a wrapped format in a non-wrapping style keeps its word wrap. Multiline
            // follows the format's wrap state as first read.
            boolean orig = fmt.isWrapped();
            if (!orig || layout.isWrapText()) {
                fmt.setWordWrap(orig);
            }

            fmt.setShrink(layout.isShrinkToFit() && fmt.canShrink());
            fmt.setMultiline(orig);
            // -1 keeps the style's own alignment.
            if (align == -1) {
                this.applyStyle(provider, layout);
            } else {
                this.applyStyle(provider, layout, align);
            }

            extent.width = width;
            extent.height = height;
            provider.drawText(strings, extent, fmt, flags);
            // When the drawn text came back larger than the box, extent is cut to the box and
            // wrapped text is drawn once more with the other flag.
            if (showAll && (extent.width > width || extent.height > height)) {
                extent.width = Math.min(extent.width, width);
                extent.height = Math.min(extent.height, height);
                if (orig) {
                    provider.drawText(strings, extent, fmt, 67108864L);
                }

                if (displayState.clipsText()) {
                    fmt.setClipped(true);
                }
            }
        } else {
            extent.height = 0;
            extent.width = 0;
        }

    }

    static void drawRect(SizeProvider provider, ClipRect rect, boolean resize) {
        drawRect(provider, rect.left, rect.top, rect.width, rect.height, resize);
    }

    /**
     * Draws at the origin of a translated provider and translates back; resize adds the provider's
     * width and height of one pixel.
     */
    static void drawRect(SizeProvider provider, int originX, int originY,
                  int width, int height, boolean resize) {
        provider.translate(originX, originY);
        if (resize) {
            width += provider.pixelWidth(1);
            height += provider.pixelHeight(1);
        }

        provider.drawRect(0, 0, width, height);
        provider.translate(-originX, -originY);
    }

    /**
     * Translates to the top-left of the two ends and draws relative to it; resize moves the larger
     * x and larger y one unit further, so x 10 to tx 4 makes x 11.
     */
    static void drawLine(SizeProvider provider, int x, int y,
                  int tx, int ty, int width, int height, boolean resize) {
        int startX = Math.min(x, tx);
        int startY = Math.min(y, ty);
        provider.translate(startX, startY);
        if (resize) {
            if (tx >= x) {
                ++tx;
            } else {
                ++x;
            }

            if (ty >= y) {
                ++ty;
            } else {
                ++y;
            }
        }

        provider.drawLine(x - startX, y - startY, tx - startX, ty - startY,
                width, height);
        provider.translate(-startX, -startY);
    }

    /**
     * Moves the shape to the origin and translates the provider by the same amount, draws, then
     * moves both back, so the shape ends where it began.
     */
    static void drawShape(SizeProvider provider, com.mirafen.textlayout.PathShape shape) {
        java.awt.Rectangle bounds = shape.getBounds();
        int originX = bounds.x;
        int originY = bounds.y;
        provider.translate(originX, originY);
        shape.translate(-originX, -originY);
        provider.drawShape(shape);
        shape.translate(originX, originY);
        provider.translate(-originX, -originY);
    }

    /**
     * The start passed is minus the end angle: start 30 and sweep 60 give -90 and 60.
     */
    static void drawArc(SizeProvider provider, ArcShape arc) {
        ClipRect bounds = arc.bounds;
        provider.drawArc(bounds.left, bounds.top, bounds.width, bounds.height, -(arc.start + arc.sweep),
                arc.sweep);
    }

    /**
     * Converts 1440-based units with the factor from updateMetrics; gives 0 until metrics are
     * first computed.
     */
    int toPixelsX(int coord) {
        return coord * this.xScaleNum / 1440;
    }

    int toPixelsY(int coord) {
        return coord * this.yScaleNum / 1440;
    }

    // Stores the positions in units of 1/4000 of the view size, relative to the margins.
    void toRelative(SeriesOptions options, long x, long y,
                      long tx, long ty) {
        com.mirafen.textlayout.Point2 size = this.obtainPoint();
        this.getSize(size);
        int w = size.x;
        int h = size.y;
        this.releasePoint();
        // Each position is moved past the medium margin, scaled and rounded to nearest after a
        // cast to int: x 110 with margin 10 on a 400 wide view gives (100 * 4000 + 200) / 400 =
        // 1000.
        options.left = (((int) x - this.colWidthMedium) * 4000 + w / 2) / w;
        options.top = (((int) y - this.rowHeightMedium) * 4000 + h / 2) / h;
        options.right = (((int) tx - this.colWidthMedium) * 4000 + w / 2) / w;
        options.bottom = (((int) ty - this.rowHeightMedium) * 4000 + h / 2) / h;
    }

    // Wraps the provider in the hit-test adapter when a cursor is set and the provider is not wrapped yet.
    private com.mirafen.textlayout.SizeProvider wrapProvider(com.mirafen.textlayout.SizeProvider provider) {
        // The wrapper is reused: wrap rebinds it to this provider, setCursor passes the current
        // cursor, and paint releases it afterwards.
        if (provider != null && this.eventSource != null &&
                this.usesCustomCursor(provider) && !provider.isAdapter()) {
            if (this.hitTarget == null) {
                this.hitTarget = new com.mirafen.drawing.HitTestProvider();
            }

            this.hitTarget.wrap(provider);
            this.hitTarget.setCursor(this.cursorX, this.cursorY);
            return this.hitTarget;
        } else {
            return provider;
        }
    }

    /**
     * Needs both coordinates set; on each axis the cursor must differ from the provider's
     * resolution or that resolution must not be 96. A cursor of 96, 96 on a provider at 96 on both
     * axes is not custom, while the same cursor at 120 is.
     */
    private boolean usesCustomCursor(com.mirafen.textlayout.SizeProvider provider) {
        return this.cursorX != -1 && this.cursorY != -1 && (this.cursorX != provider.getResolutionX() ||
                provider.getResolutionX() != 96) && (this.cursorY != provider.getResolutionY() ||
                provider.getResolutionY() != 96);
    }

    private void releaseHitTarget() {
        if (this.hitTarget != null) {
            this.hitTarget.release();
        }

    }

    private void drawError(SizeProvider provider, String label) {
        provider.setMode(1);
        provider.setView(this);
        com.mirafen.collation.StringList scratch = this.getScratchList();
        scratch.addText(label);
        CellStyle layout = this.getCellStyle();
        this.applyStyleAndColor(provider, layout);
        provider.drawText(scratch.line(0), this, 0L);
    }

    private boolean isDirty() {
        return this.needsRelayout || this.layoutDirty || this.textDirty || this.pendingFlag || this.rowsDirty;
    }

    /**
     * Needs a window whose sheet is an object sheet, and the workbook's overlay setting.
     */
    private boolean overlayEnabled() {
        return this.eventSource != null && this.eventSource.getSheet() != null && this.eventSource.getSheet().isObjectSheet() &&
                this.workbook.isOverlayEnabled();
    }

    /**
     * Calls inflate with the negated medium sizes; every caller pairs it with restoreMargins,
     * which inflates back by the same sizes, so those sizes must not change in between.
     */
    private void removeMargins() {
        this.inflate(-this.colWidthMedium, -this.rowHeightMedium);
    }

    private void restoreMargins() {
        this.inflate(this.colWidthMedium, this.rowHeightMedium);
    }

    @Override
    public void attach(com.mirafen.textlayout.RenderTarget n) {
        CellEditState.bind(n, this);
    }

    public Object getOwner() {
        return this.workbook;
    }

    public String getName() {
        return this.getMessage(1073741833);
    }

    public short getKind() {
        return 1;
    }

    public boolean isFixed() {
        return false;
    }

    /**
     * Builds an anchor from a clone of s, or a new one, holding the points as 1/4000 fractions of
     * the margin-less size through toRelative.
     */
    public com.mirafen.drawing.Anchor createAnchor(com.mirafen.drawing.Anchor s, long xPt, long yPt, long txPt, long tyPt) {
        SeriesOptions series;
        if (s != null) {
            series = (SeriesOptions) s.clone(null);
        } else {
            series = new SeriesOptions();
        }

        this.toRelative(series, xPt, yPt, txPt, tyPt);
        return series;
    }

    public void getInsets(com.mirafen.textlayout.Rect r) {
        r.set(0L, 0L, 0L, 0L);
    }

    /**
     * Region of the margin-less view; getFullRegion gives the whole view.
     */
    public void getRegion(com.mirafen.textlayout.Region p) {
        this.removeMargins();
        p.setFrom(this);
        this.restoreMargins();
    }

    public void getFullRegion(com.mirafen.textlayout.Region p) {
        p.setFrom(this);
    }

    public void getExtent(com.mirafen.textlayout.Rect r) {
        this.removeMargins();
        r.setFrom(this);
        this.restoreMargins();
    }

    public void getVisibleRegion(com.mirafen.textlayout.Region p) {
        this.getRegion(p);
    }

    /**
     * Relative anchors are scaled back and moved past the margin, rounding to nearest: 1000 on a
     * 400 wide view with margin 10 gives 10 + (400000 + 2000) / 4000 = 110, undoing toRelative.
     * Absolute anchors are copied as they are.
     */
    public void resolveAnchor(com.mirafen.drawing.Anchor s, com.mirafen.textlayout.Rect pt) {
        SeriesOptions series = (SeriesOptions) s;
        if (series.isRelative()) {
            com.mirafen.textlayout.Point2 size = this.obtainPoint();
            this.getSize(size);
            int w = size.x;
            int h = size.y;
            this.releasePoint();
            pt.left = this.colWidthMedium +
                    (series.left * w + 2000) / 4000;
            pt.top = this.rowHeightMedium +
                    (series.top * h + 2000) / 4000;
            pt.right = this.colWidthMedium +
                    (series.right * w + 2000) / 4000;
            pt.bottom = this.rowHeightMedium +
                    (series.bottom * h + 2000) / 4000;
        } else {
            pt.left = series.left;
            pt.top = series.top;
            pt.right = series.right;
            pt.bottom = series.bottom;
        }

    }

    /**
     * Hits only inside the margin-less view.
     */
    public boolean hitTest(int x, int y) {
        this.removeMargins();
        boolean valid = this.contains(x, y);
        this.restoreMargins();
        return valid;
    }

    public boolean canMove(com.mirafen.drawing.Anchor s, int action, double delta) {
        return true;
    }

    public void drawSheet(com.mirafen.textlayout.SizeProvider n, com.mirafen.biff.Sheet2 s,
                  com.mirafen.textlayout.Region rgn) {
    }

    // ------------------------------------------------------------------ the window of the view

    /** The view paints in the window from now on. */
    void bind(EventSource window) {
        // panEnabled follows whether a window is bound, as in the constructor.
        this.eventSource = window;
        this.panEnabled = window != null;
    }

    /**
     * Gets ready to paint with the provider: metrics and layout are brought up to date. With no
     * provider the edit state is passed over the view instead (the state's selection is made
     * current).
     */
    void prepare(SizeProvider provider, CellEditState state) {
        // Without a provider the provider-less path of paint runs, and only when a state is given;
        // with one, metrics come before relayout so relayout finds them current.
        if (provider == null) {
            if (state != null) {
                this.paint(null, state);
            }
            return;
        }
        this.updateMetrics(provider);
        this.relayoutIfNeeded(provider);
        // The engine can be null when no engine was constructed by updateComponents.
        if (this.layoutEngine != null) {
            this.layoutEngine.prepare(provider);
        }
    }

    /** The view is laid out again when it is next painted. */
    void recalcLayout() {
        // Forces relayout on the next paint and asks a bound window for a full repaint.
        this.needsRelayout = true;
        this.invalidateLayout();
        if (this.eventSource != null) {
            this.eventSource.repaintAll();
        }
    }

    /** A notice of the chart document: the parts it names are made again and painted. */
    void handleEvent(ChartInputEvent event) {
        // The event's mask becomes a change set; onChange sets the flags and flushRedraw turns
        // them into repaints at once.
        this.onChange(new ChangeSet(event.getMask()));
        this.flushRedraw();
    }

    // ------------------------------------------------------------------ helpers of the view's parts

    /** The pixels between a label and what it is placed beside. */
    public int gap;
    /** The width of the lines of the chart's shapes, in pixels. */
    public int lineWidth = 1;
    /** Parts of the view may be dragged (the view is shown in a window). */
    public boolean panEnabled;
    /**
     * Parts registered for dragging, each at most once.
     */
    private final java.util.ArrayList<PanHandler> panHandlers = new java.util.ArrayList<PanHandler>();
    private final com.mirafen.collation.NestedArray extentPool =
            new com.mirafen.collation.NestedArray(com.mirafen.textlayout.Extent.class);
    /**
     * Handed-out count for the extent pool, with the same reverse-order release rule as the other
     * pools.
     */
    private int extentsInUse;
    private com.mirafen.textlayout.RenderTarget renderTarget;

    /** A part that may be dragged takes part in the view's drags. */
    void addPanHandler(PanHandler handler) {
        if (!this.panHandlers.contains(handler)) {
            this.panHandlers.add(handler);
        }
    }

    /**
     * Only registered parts that are visible count as shown.
     */
    boolean isShown(PanHandler handler) {
        return this.panHandlers.contains(handler) && handler.isVisible();
    }

    /** Whether the view is shown in a window. */
    public boolean isOpen() {
        return this.eventSource != null;
    }

    /** Whether the label lies inside the view, margins excluded. */
    public boolean fits(ChartItem item) {
        this.removeMargins();
        boolean fits = item.left >= this.left && item.top >= this.top && item.getRight() <= this.getRight()
                && item.getBottom() <= this.getBottom();
        this.restoreMargins();
        return fits;
    }

    /**
     * Extents are reset to 0 by 0 on obtain.
     */
    public com.mirafen.textlayout.Extent obtainExtent() {
        if (this.extentsInUse >= this.extentPool.size()) {
            this.extentPool.add(new com.mirafen.textlayout.Extent());
        }
        com.mirafen.textlayout.Extent e = (com.mirafen.textlayout.Extent) this.extentPool.get(this.extentsInUse++);
        e.width = e.height = 0;
        return e;
    }

    public void releaseExtent() {
        this.extentsInUse--;
    }

    /** Converts a size in points to device pixels at the view's resolution. */
    public void toDeviceSize(com.mirafen.textlayout.Extent size) {
        // Zero factors, before metrics are computed, fall back to 96: 12 by 9 points become 16 by
        // 12.
        int dpiX = this.xScaleNum > 0 ? this.xScaleNum : 96;
        int dpiY = this.yScaleNum > 0 ? this.yScaleNum : 96;
        size.width = size.width * dpiX / 72;
        size.height = size.height * dpiY / 72;
    }

    /**
     * The rectangle the plot takes: the view less its margins, the room reserved above for the
     * title and the room the legend takes at the right.
     */
    void getPlotBounds(Layout plot) {
        // Starts from the whole view less the medium margins.
        plot.set(this);
        plot.inflate(-this.colWidthMedium, -this.rowHeightMedium);
        int reserved = plot.reservedHeight;
        // The reserved height is taken only when it leaves some plot: with height 300 a reserve of
        // 64 moves top down by 64 and leaves 236, while a reserve of 300 or more is ignored.
        if (reserved > 0 && reserved < plot.height) {
            plot.top += reserved;
            plot.height -= reserved;
        }
        // A visible edit handler to the right of the plot's left edge cuts the width to end a
        // medium margin before it, at least 1: left 20, handler left 300 and margin 10 give 270.
        if (this.editHandler.isVisible() && this.editHandler.left > plot.left) {
            plot.width = Math.max(1, this.editHandler.left - this.colWidthMedium - plot.left);
        }
    }

    /**
     * Moves rect back so that bounds, moved with it, stays in the view, along a line of the given
     * slope; true when it moved.
     */
    public boolean clipToSlope(double slope, ClipRect bounds, ClipRect rect) {
        // delta starts at zero from the pool, so after clampDelta its left and top hold the move,
        // which is applied to rect as well.
        ClipRect delta = this.obtainBounds();
        boolean moved = this.clampDelta(slope, bounds, delta);
        if (moved) {
            rect.translate(delta.left, delta.top);
        }
        this.releaseBounds();
        return moved;
    }

    void setRenderTarget(com.mirafen.textlayout.RenderTarget target) {
        this.renderTarget = target;
    }

    com.mirafen.textlayout.RenderTarget getRenderTarget() {
        return this.renderTarget;
    }

    /** Draws the text of a point's label with its font where the provider stands. */
    void drawLabel(SizeProvider provider, com.mirafen.textlayout.ChartFont font, int formatIndex, String text) {
        // Nothing is drawn without a provider or for null or empty text.
        if (provider == null || text == null || text.length() == 0) {
            return;
        }
        provider.drawString(text, 0, provider.getAscent());
    }

    /** Fills a shape with the current paint and draws its outline. */
    static void drawClipped(SizeProvider provider, com.mirafen.textlayout.PointList shape) {
        // Fewer than three points enclose no area, so nothing is drawn.
        if (provider != null && shape.pointCount > 2) {
            provider.fillPolygon(shape.xPoints, shape.yPoints, shape.pointCount);
            provider.drawPolygon(shape.xPoints, shape.yPoints, shape.pointCount);
        }
    }

    static void drawClipped(SizeProvider provider, java.awt.Polygon shape) {
        if (provider != null && shape.npoints > 2) {
            provider.fillPolygon(shape.xpoints, shape.ypoints, shape.npoints);
            provider.drawPolygon(shape.xpoints, shape.ypoints, shape.npoints);
        }
    }

    /** The outline of a rectangle. */
    static com.mirafen.textlayout.PointList toPointList(ClipRect r) {
        // Corners in the order top-left, top-right, bottom-right, bottom-left, with right and
        // bottom at left plus width and top plus height.
        com.mirafen.textlayout.PointList list = new com.mirafen.textlayout.PointList();
        list.addPoint(r.left, r.top);
        list.addPoint(r.left + r.width, r.top);
        list.addPoint(r.left + r.width, r.top + r.height);
        list.addPoint(r.left, r.top + r.height);
        return list;
    }

    /** The corners of a rectangle as a polygon. */
    static com.mirafen.textlayout.Polygon toPolygon(ClipRect r) {
        // Same corners in the same order as toPointList.
        com.mirafen.textlayout.Polygon p = new com.mirafen.textlayout.Polygon();
        p.addPoint(r.left, r.top);
        p.addPoint(r.left + r.width, r.top);
        p.addPoint(r.left + r.width, r.top + r.height);
        p.addPoint(r.left, r.top + r.height);
        return p;
    }
}
