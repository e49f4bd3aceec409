/*
 * Presents a sheet's drawing objects on top of a grid view, split over four panes, each drawn
 * through its own DrawObjectView. Object views are rebuilt lazily: markDirty sets needsRefresh,
 * and ensureLayout rebuilds every pane from the model's shape list. ensureLayout is reached
 * through getPane with bit 1 or through prepareRender. Painting can nest: beginPaint and endPaint
 * count depth so only the outermost pair installs and releases the canvas all panes share. Edits
 * to selected objects go through the model's SelectionSet and anchors made by each pane's
 * DrawingView, and ShapeView objects are recycled through two free lists.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.biff.ShapeRecord;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ModelException;
import com.mirafen.grid.GridView;
import com.mirafen.grid.PaintListener;
import com.mirafen.grid.PrintSettings;
import com.mirafen.view.PrintFilter;
import com.mirafen.view.PrintTask;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;

import java.awt.print.PrinterJob;

public class SheetView extends GridView implements WorkbookHolder, ShapeMoveListener, Releasable
{
    /**
     * Scratch rectangle shared by updateObjectsInRange and updateBounds; its contents are only
     * meaningful within one call.
     */
    Rect scratchRect = new Rect();
    java.awt.geom.Point2D.Float scratchPoint = new java.awt.geom.Point2D.Float();
    /**
     * Taken from CopyInfo for copies; a read-only copy skips the refresh in copyState.
     */
    final boolean readOnly;
    /**
     * The canvas the outermost beginPaint gave the pane views. ownsCanvas tells endPaint whether
     * it came from getCanvas and must be released.
     */
    SizeProvider currentCanvas = null;
    boolean ownsCanvas = false;
    /**
     * Number of beginPaint calls that returned true and have not yet been matched by endPaint.
     */
    int depth = 0;
    private DrawObjectView[] panes = new DrawObjectView[4];
    /**
     * True when the pane object views no longer match the model; it starts true so the first
     * ensureLayout builds them.
     */
    boolean needsRefresh = true;
    Workbook2 workbook;
    final SheetModel model;
    /**
     * The renderers getHandler returns for categories 1 to 4.
     */
    BasicShapeHandler cellHandler = new BasicShapeHandler(this);
    RangeRenderer rowHandler = new RangeRenderer(this);
    PictureDrawer columnHandler = new PictureDrawer(this);
    GroupNodeHandler sheetHandler = new GroupNodeHandler(this);


    /**
     * The copy gets four new pane views of its own instead of sharing the source's.
     */
    protected SheetView(SheetView other, CopyInfo info)
    {
        super(other, info);
        this.readOnly = info.isReadOnly();
        this.workbook = (Workbook2) CellRefUtil.copyReference(other.workbook, info);
        this.model = other.model.copy(info);

        for (int i = 0; i < 4; i++)
            this.panes[i] = new DrawObjectView(this, i);
    }


    @Override
    protected CellArray createCopy(CopyInfo copyInfo)
    {
        return new SheetView(this, copyInfo);
    }


    /**
     * The workbook is re-pointed through the copy's reference map. Unless the view is read-only,
     * the panes are then marked for rebuild inside a beginUpdate and endUpdate pair.
     */
    @Override
    protected void copyState(CopyableValue value, CopyInfo copyInfo)
    {
        SheetView source = (SheetView) value;
        this.workbook = (Workbook2) CellRefUtil.mapReference(source.workbook, copyInfo);
        this.model.copyFrom(source.model, copyInfo);

        if (!this.readOnly)
            refreshWithLayout();
    }


    /**
     * Adds itself to the workbook's disposables; destroy removes it again before the grid view is
     * torn down.
     */
    public SheetView(Workbook2 workbook, SheetModel sheet)
    {
        super(workbook, sheet);
        this.readOnly = false;
        this.workbook = workbook;
        this.model = sheet;

        for (int i = 0; i < 4; i++)
            this.panes[i] = new DrawObjectView(this, i);

        this.workbook.addDisposable(this);
    }  
    
    
    /**
     * Orders the corners in place so start holds the smaller x and y, and returns which axes were
     * swapped: 0x1 for x, 0x2 for y. Example: start (10, 5) and end (2, 8) become (2, 5) and (10,
     * 8), returning 0x1.
     */
    int normalizeRange(Point2 start, Point2 end) {

        int mask = 0;
        int tmp;

        if (start.x > end.x) { 
            mask |= 0x1; 
            tmp = start.x; 
            start.x = end.x; 
            end.x = tmp; 
        }
        if (start.y > end.y) { 
            mask |= 0x2; 
            tmp = start.y; 
            start.y = end.y; 
            end.y = tmp; 
        }

        return mask;
    }


    /**
     * Adds an object copied from the record, anchored at the rectangle, and makes it the only
     * selection. start and end are reordered in place.
     */
    void renderRange(int pane, Point2 start, Point2 end, ShapeRecord shape) throws com.mirafen.collation.EditException {
        normalizeRange(start, end);    
        DrawingView layout = getPaneLayout(pane);    
        Anchor anchor = (Anchor) layout.createAnchor(null, start.x, start.y, end.x, end.y);    
        FormattedCell cell = this.model.getShapeList().addRecordFrom(shape, anchor);        
        getSelection().selectOnly(cell, (short) 0);        
    }


    /**
     * The swap mask records the direction of the drag. With flip set, a swapped x calls clearCell
     * and a swapped y calls resetCell on the new object.
     */
    FormattedCell addRangeShape(int pane, Point2 start, Point2 end, short type, boolean flip) throws com.mirafen.collation.EditException {    
        int mask = normalizeRange(start, end);    
        DrawingView layout = getPaneLayout(pane);    
        Anchor anchor = (Anchor) layout.createAnchor(null, start.x, start.y, end.x, end.y);    
        FormattedCell cell = this.model.getShapeList().addRecordOfType(type, anchor);    
        
        if (flip) {
            if ((mask & 0x1) != 0) cell.clearCell();
            if ((mask & 0x2) != 0) cell.resetCell();
        }
        
        getSelection().selectOnly(cell, (short) 0);
        return cell;
    }


    @Override
    public PrintTask createPrintTask(PrintSettings doc, boolean backup, PrinterJob job, PrintFilter observer) {
        return new PrintPageTask(this, doc, backup, job, observer);
    }


    @Override
    public void destroy() {

        if (this.workbook != null)
            this.workbook.removeDisposable(this); 
        
        super.destroy();
    }


    public DrawingView getPaneLayout(int pane)
    {
        return this.model.getLayout(pane);
    }


    public Sheet getSheetInfo() {
        return this.model.getInfo();
    }


    public int getPaneAt(int row, int col) {
        return this.model.getPaneAt(row, col);
    }


    /**
     * mode is a bit set: 0x1 first brings the object views up to date when needsRefresh is set,
     * and 0x2 updates the view's bounds. 3 does both; 0 does neither.
     */
    public DrawObjectView getPane(int pane, int mode) {

        if ((mode & 0x1) != 0 && this.needsRefresh)
            ensureLayout();
        
        DrawObjectView view = this.panes[pane];
        
        if ((mode & 0x2) != 0)
            view.updateBounds();
        
        return view;
    }


    /**
     * The undo handle is created before applyBatch runs; when undo is off, addUndo is given null.
     */
    public void commitChanges() throws ModelException, CellException {
        
        SheetHandle sheet = null;
        if (controller.isUndoEnabled()) 
            sheet = SheetHandle.create(this, 1073741828);
        
        this.getSelection().applyBatch();
        controller.addUndo(sheet);        
    }


    public SelectionSet getSelection() {
        return this.model.getSelection();
    }


    /**
     * Returns null when the point lies in no pane, that is, when getPaneAt gives a value below 0.
     */
    public ShapeView findObjectAt(int row, int col) {

        int pane = getPaneAt(row, col);
        
        if (pane < 0)
            return null;

        DrawObjectView view = getPane(pane, 3);
        ShapeView shape = view.getFirstObject();
        
        ShapeView top = null;
        // Among all shapes that contain the point (or show a handle there), a later shape replaces
        // the earlier pick unless the earlier pick has priority and the later one does not.
        while (shape != null) {
            // Example: if a plain shape A, a group B and a plain shape C all match in that order,
            // B replaces A and then keeps the pick over C, so B is returned.
            if (shape.hitTest(row, col) || shape.handleAt(row, col) != 0) {
                if (top == null)
                    top = shape;
                else if (!top.getShape().isGroup() || shape.getShape().isGroup())
                    top = shape;
            }
            shape = shape.getNext();
        }
        
        return top;
    }


    public int getZoom() {
        return this.model.getZoom();
    }


    /**
     * Drops the cached drawing of all four panes, active or not, and marks the selection for
     * redraw. The object views themselves are kept.
     */
    public void release()
    {
        for (int i = 0; i < 4; i++)
            this.panes[i].clearCache();

        SelectionSet cells = this.getSelection();
        if (cells != null)
            cells.markDirty();        
    }


    public void invalidatePanes()
    {
        for (int i = 0; i < 4; i++)
            this.panes[i].refresh();
    }

    
    /**
     * Unlike refreshWithLayout, this does not bracket the work in beginUpdate and endUpdate.
     */
    @Override
    public void fullRefresh() {
        markDirty();
        release();
        invalidatePanes();
    }


    private void refreshWithLayout() {
        beginUpdate();
        markDirty();
        release();
        invalidatePanes();
        endUpdate();
    }


    /**
     * Only sets the flag; the rebuild happens at the next ensureLayout.
     */
    void markDirty()
    {
        this.needsRefresh = true;
    }
    

    public void repaint() {
        SelectionSet data = getSelection();        
        if (data != null)
            data.markDirty();        
        release();
    }


    public boolean isPaneActive(int pane)
    {
        return this.model.isPaneVisible(pane);
    }


    /**
     * Category 1 is served only for variants 0 to 3. Any other variant of it, and any category
     * outside 1 to 4, yields null.
     */
    public SelectionRenderer getHandler(short category, short variant)
    {
        switch (category)
        {
            case 1:
                switch (variant)
                {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        return this.cellHandler;
                }
                return null;
            case 2:
                return this.rowHandler;

            case 3:
                return this.columnHandler;

            case 4:
                return this.sheetHandler;
        }
        return null;
    }


    /**
     * The cell's style field serves as the category and its state field as the variant.
     */
    public SelectionRenderer getHandlerFor(FormattedCell cell) {    
        return getHandler(cell.style, cell.state);
    }


    /**
     * ensureLayout runs even when needsRefresh is false, so the active panes are always marked
     * dirty before their caches are cleared.
     */
    @Override
    public void prepareRender() {    
        super.prepareRender();
        ensureLayout();
        for (int i = 0; i < 4; i++) {
            if (isPaneActive(i))
                this.panes[i].clearCache();        
        }
    }


    /**
     * Moves each selected object by delta, walking the selection from the last entry down. The
     * pane's DrawingView turns the anchor into pixel bounds, which are offset and turned back into
     * an anchor built from the old one.
     */
    public void updateObjectsInRange(int pane, Point2 delta) throws ModelException {
        
        DrawObjectView view = getPane(pane, 3);        
        DrawingView layout = view.getTarget();
        
        SelectionSet data = getSelection();
        
        for (int i = data.size(); i-- > 0; ) {
            
            FormattedCell cell = data.getAt(i);
            Anchor span = cell.getAnchor();
            layout.getAnchorBounds(span, this.scratchRect);
            this.scratchRect.offset(delta.x, delta.y);
            
            span = (Anchor) layout.createAnchor(
                    span,
                    this.scratchRect.left,
                    this.scratchRect.top,
                    this.scratchRect.right,
                    this.scratchRect.bottom);
            
            cell.setAnchor(span);
            // Each object's own sheet is refreshed once its anchor has changed.
            cell.sheet.refresh();
        }
    }


    @Override
    protected void onRegionChanged(int pane, int col, int row, Rect rect) {
        release();
        invalidatePanes();
    }


    /**
     * The canvas uses the sheet's zoom while the panes draw, and gets its own zoom back before
     * super.paintPanes draws the grid.
     */
    @Override
    public void paintPanes(SizeProvider canvas, int x, int y, int width, int height)
    {
        int zoom = canvas.getZoom();
        canvas.setZoom(getZoom());

        for (int i = 0; i < 4; i++) {
        
            // A pane that beginPaint refuses is skipped without endPaint, because beginPaint has
            // already undone its count.
            if (!isPaneActive(i) || !beginPaint(i, canvas))
                continue;
            
            DrawObjectView view = getPane(i, 3);
            // intersects receives the right and bottom edges, not the width and height.
            if (view.getBounds().intersects(x, y, x + width, y + height)) {

                canvas.save();
                canvas.intersectClip(view.getBounds());
                view.relocate(x, y, width, height);
                
                if (this.controller != null) {                
                    PaintListener hook = this.controller.getPaintListener();
                    if (hook != null)
                        hook.paint(canvas);
                }

                canvas.restore();
            }

            // endPaint runs for every pane that began, including panes outside the area, so depth
            // stays balanced.
            endPaint(i);
        }
        canvas.setZoom(zoom);
        canvas.setZoom(zoom);

        super.paintPanes(canvas, x, y, width, height);
    }


    void resetPane(int pane)
    {
        this.model.resetPane(pane);
    }


    /**
     * Passes offset and values to commitRotation for each selected object that has a top-level
     * view in the pane. Objects with no view there are skipped.
     */
    public void applyValues(int pane, short offset, double[] values) throws com.mirafen.collation.EditException {

        DrawObjectView view = getPane(pane, 3);

        SelectionSet models = getSelection();
        for (int i = models.size(); i-- > 0; ) {
            
            FormattedCell model = models.getAt(i);
            ShapeView match = ShapeView.findView(view.getFirstObject(), model);
            
            if (match != null)
                match.commitRotation(offset, values);
        }
    }


    /**
     * Returns true when painting may go on, and each true must be matched by one endPaint. Only
     * the outermost call, at depth 1, installs a canvas; nested calls ignore the canvas argument.
     * A null canvas is replaced by getCanvas, which is owned and later released, or, if that is
     * null, by a TextMeasurer on the context, which is not released.
     */
    boolean beginPaint(int pane, SizeProvider canvas)    
    {        
        this.depth +=1;

        if (!isReady()) {
            this.depth -= 1;
            return false;
        }

        DrawObjectView view = getPane(pane, 3);
        if (view == null) {
            this.depth -= 1;
            return false;
        }

        if (this.depth == 1)
        {
            if (canvas == null)
            {
                canvas = getCanvas();

                if (canvas != null)
                    this.ownsCanvas = true;
                else
                    canvas = new TextMeasurer(getContext());
            }

            // If the clipper cannot be set, an owned canvas is released and the count undone
            // before returning false.
            try
            {
                view.setClipper((DrawHandler) canvas);
            }
            catch (Throwable e)
            {
                if (this.ownsCanvas)
                {
                    releaseCanvas(canvas);
                    this.ownsCanvas = false;
                }

                this.depth -= 1;
                return false;
            }
            this.currentCanvas = canvas;

            try
            {
                prepareView();
                
                DrawObjectView bkgdView = getPane(pane, 0);
                bkgdView.updateBounds();
            }
            catch (Throwable e)
            {
                // A failure after the canvas is installed goes through endPaint. That undoes the
                // count and, at depth 0, clears the clipper and releases an owned canvas.
                endPaint(pane);
                return false;
            }
        }
        return true;
    }


    void endPaint(int pane)
    {
        this.depth -= 1;

        // Only the last outstanding endPaint tears down, clearing the clipper on the given pane's
        // view.
        if (this.depth == 0)
        {
            DrawObjectView view = getPane(pane, 0);
            view.clearClipper();

            if (this.ownsCanvas)            
            {
                releaseCanvas(this.currentCanvas);
                this.ownsCanvas = false;
            }
            this.currentCanvas = null;
        }
    }    
    
    
    /**
     * Flushes the content held by the shapes of every active pane.
     */
    @Override
    public void flushObjects() {
    
        // Walks only the top-level views of active panes and does not rebuild them (mode 0). It
        // flushes the image of each view whose shape has a note.
        for (int i = 0; i < 4; i++) {
        
            if (!isPaneActive(i))
                continue;
            
            DrawObjectView view = this.getPane(i, 0);
            ShapeView child = view.getFirstObject();
            
            while (child != null) {
            
                if (child.getShape().hasNote()) {
                    child.getShape().flushImage();
                }
                
                child = child.getNext();            
            }
        }
        
        super.flushObjects();
    }


    /**
     * When needsRefresh is set, all four panes are rebuilt, active or not, starting from the first
     * record of the shape list. Active panes are marked dirty on every call.
     */
    void ensureLayout()
    {
        for (int i = 0; i < 4; i++)
        {
            if (isPaneActive(i))
                this.panes[i].markDirty();

            if (this.needsRefresh)
            {
                DrawObjectView view = this.panes[i];

                view.objectPainter.clear();
                view.objectPainter.build(this.model.getShapeList().getFirst(), false, view, null);
            }
        }
        this.needsRefresh = false;
    }


    public void finishPanes()
    {
        for (int i = 0; i < 4; i++)
        {
            if (isPaneActive(i))
                getPane(i, 3).invalidate();
        }
    }


    public Workbook2 getWorkbook()
    {
        return this.workbook;
    }


    /**
     * Asks the active panes in index order and returns the first non-null answer, or null if none
     * has one.
     */
    public Object lookup(Object target)
    {
        for (int i = 0; i < 4; i++)
        {
            if (isPaneActive(i))
            {
                DrawObjectView view = getPane(i, 3);
                Object result = view.lookup(target);

                if (result != null)
                    return result;
            }
        }
        return null;
    }


    /**
     * Free lists of reusable views, linked through next and previous: pool holds plain views and
     * autoPool holds GroupNode views.
     */
    public ShapeView pool = null;
    public ShapeView autoPool = null;

    /**
     * An object with style 2 gets a new view that the model builds around an
     * EmbeddedObject.OffsetView proxy; it never comes from the pools. Other objects take the head
     * of the pool that matches isGroup, or a new view when that pool is empty.
     */
    ShapeView acquireObject(FormattedCell cell) {
    
        if (cell.style == 2) {
        
            EmbeddedObject.OffsetView proxy = new EmbeddedObject.OffsetView(host);        
            ShapeView shape = this.model.createView(cell, proxy);
            proxy.setView(shape);
            
            return shape;        
        }

        boolean auto = cell.isGroup();        
        ShapeView view = auto ? this.autoPool : this.pool;
         
        if (view == null) {
            view = auto ? new GroupNode() : new ShapeView();
        }
        else {

            // Unlinks the taken head: the next view becomes the head with no previous, and the
            // taken view is left with no next.
            ShapeView link = view.getNext();
            
            if (auto)
                this.autoPool = link;
            else
                this.pool = link;

            if (link != null)
                link.setPrevious((ShapeView) null);
                
            view.setNext(null);
        }
        
        return view;
    }


    /**
     * Writes a view's current pixel bounds back into the object's anchor, in the pane that
     * LayoutRenderer.currentPane reports. The object must have a view, at any depth, in that pane.
     */
    public void updateAnchor(FormattedCell cell) throws ModelException {

        int paneIndex = com.mirafen.textlayout.LayoutRenderer.currentPane();
        DrawingView layout = this.getPaneLayout(paneIndex);
        
        Anchor span = cell.getAnchor();
        DrawObjectView view = getPane(paneIndex, 3);
        ShapeView shape = ShapeView.findViewDeep(view.getFirstObject(), cell);
        Rect bounds = shape.getBounds();
        span = (Anchor) layout.createAnchor(
            span,
            bounds.left,
            bounds.top,
            bounds.right,
            bounds.bottom);
            
        cell.setAnchor(span);
    }
    
    
    /**
     * The reverse of updateAnchor: the anchor is turned into pixel bounds for the current pane and
     * stored as the object's margins.
     */
    public void updateBounds(FormattedCell cell) throws ModelException {

        int baseIndex = com.mirafen.textlayout.LayoutRenderer.currentPane();
        DrawingView layout = this.getPaneLayout(baseIndex);
        
        Anchor span = cell.getAnchor();
        layout.getAnchorBounds(span, this.scratchRect);
        cell.setMargins(
            this.scratchRect.left,
            this.scratchRect.top,
            this.scratchRect.right,
            this.scratchRect.bottom);
    }


    /**
     * Draws the objects onto a printed page through a temporary DrawObjectView built for the
     * page's layout and torn down afterwards. beginPrint and endPrint bracket the work even when
     * it throws. A null layout draws nothing.
     */
    @Override
    public void printPage(SizeProvider canvas, DrawingView layout, Rect area) {
        
        this.beginPrint();
        try {

            if (layout instanceof DrawingView) {
            
                DrawObjectView view = new DrawObjectView(this, layout);
                // the page's views of the objects, made as ensureLayout makes those of the panes
                view.objectPainter.build(this.model.getShapeList().getFirst(), false, view, null);
                view.setClipper((DrawHandler) canvas);
                
                // Save canvas state
                canvas.save();
                canvas.clipRect(area);                
                view.reset();                
                
                view.relocate(
                    area.left, area.top,
                    area.getWidth(), area.getHeight());
                
                // restore canvas state
                canvas.restore();
                view.clearClipper();
                view.objectPainter.clear();
            }
        }
        finally {
            this.endPrint();
        }
    }


    private final GeometryFactory renderer = new GeometryFactory();
    private final com.mirafen.drawing.SizeProvider selectionFrames = new com.mirafen.drawing.SizeProvider();
    /**
     * Single slot for a measuring handler: takeCachedHandler empties it, and recycle fills it,
     * replacing any handler already there.
     */
    private DrawHandler cachedHandler;
    private InPlaceEditor inPlaceEditor;

    /** edits the text of objects in place */
    public InPlaceEditor getInPlaceEditor()
    {
        // Created on the first request and kept for the life of the view.
        if (this.inPlaceEditor == null)
            this.inPlaceEditor = new InPlaceEditor(this);
        return this.inPlaceEditor;
    }

    /** makes the geometry and transforms of the views */
    public GeometryFactory getRenderer()
    {
        return this.renderer;
    }

    /** the renderer of an object's views */
    public SelectionRenderer findRenderer(FormattedCell cell)
    {
        return getHandlerFor(cell);
    }

    /** the geometry of a pane */
    public DrawingView getTarget(int pane)
    {
        return getPaneLayout(pane);
    }

    /** the frames the views of selected objects keep while they are rebuilt */
    public com.mirafen.drawing.SizeProvider getSizeProvider()
    {
        return this.selectionFrames;
    }

    /** the font text of objects is measured with */
    public com.mirafen.textlayout.CellFormat getMeasureContext()
    {
        return getContext();
    }

    /** a draw handler kept for measuring, or null; give it back with recycle */
    public Object takeCachedHandler()
    {
        DrawHandler handler = this.cachedHandler;
        this.cachedHandler = null;
        return handler;
    }

    public void recycle(DrawHandler handler)
    {
        this.cachedHandler = handler;
    }

    /** a draw handler to draw the feedback of a tool with */
    public com.mirafen.textlayout.SizeProvider createDrawHandler()
    {
        // The sheet's canvas when one is available, otherwise a TextMeasurer on the sheet's
        // context.
        com.mirafen.textlayout.SizeProvider canvas = getCanvas();
        return canvas != null ? canvas : new TextMeasurer(getContext());
    }

    public com.mirafen.textlayout.SizeProvider createSurface()
    {
        return createDrawHandler();
    }

    public void releaseDrawHandler(DrawHandler handler)
    {
        releaseCanvas(handler);
    }

    /** the pane whose cell area holds the point */
    public int paneAt(int x, int y)
    {
        return getPaneAt(x, y);
    }

    public int getCellIndex(int x, int y)
    {
        return getPaneAt(x, y);
    }

    public SelectionSet getSheetData()
    {
        return getSelection();
    }

    /** gives a view back to the pools */
    void releaseObject(ShapeView view)
    {
        // Views are pushed on the head of their pool, so the most recently released view is the
        // first to be reused.
        view.setPrevious(null);
        // the view of an object of kind 2 was made for it alone (acquireObject): it is not pooled
        if (view.container != null)
            return;
        if (view instanceof GroupNode) {
            view.setNext(this.autoPool);
            this.autoPool = view;
        }
        else {
            view.setNext(this.pool);
            this.pool = view;
        }
    }

    /** an object moved: its views are rebuilt */
    public void shapeMoved(FormattedCell cell)
    {
        cell.notifyRefs();
    }

    /** moves the selected objects of the pane by delta */
    public void moveObjects(int pane, Point2 delta) throws ModelException
    {
        updateObjectsInRange(pane, delta);
    }

    /** removes the selected objects */
    public void deleteSelection() throws CellException
    {
        // The selection is copied to an array before removeAll empties it. Each object is then
        // removed from its own sheet, last first.
        SelectionSet selection = getSelection();
        FormattedCell[] cells = selection.toArray();
        selection.removeAll();
        for (int i = cells.length; i-- > 0; )
            cells[i].sheet.removeRecord(cells[i]);
    }

    /** draws the feedback a tool drew into the handler */
    public void renderEditor(DrawHandler handler)
    {
        // The only work done is releasing the handler, the same call releaseDrawHandler makes.
        releaseCanvas(handler);
    }
}
