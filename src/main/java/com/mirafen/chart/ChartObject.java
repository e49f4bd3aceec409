/*
 * Abstract base for a chart scale that keeps its items as blocks of cells in a nested array, along
 * with five state fields (visible, printable, locked, value, selected) and a ChartContext2 that
 * supplies settings, owner and dirty flags. Cells are reached by block index i and position j.
 * Workbook settings from the context turn those cells into CellValues. The setters compare first
 * and only touch the context when a field actually changes. Most style and size accessors forward
 * to the inherited throwInvalidObjectType helpers, so a subclass has to override each attribute it
 * supports.
 */
package com.mirafen.chart;

import com.mirafen.collation.CellPosition;

import com.mirafen.CellException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CellValue;
import com.mirafen.collation.CellStyle;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

public abstract class ChartObject extends AbstractArray {

    /**
     * Set by the package constructor or by copy; the protected copy constructor leaves it for copy
     * to assign. Every settings, owner and dirty-flag call passes through it.
     */
    ChartContext2 model;
    public double value;
    public boolean printable;
    public boolean visible;
    public boolean locked;
    /**
     * Each element is one block: a NestedArray of Cell objects, since setArrayOfArrays passes
     * Cell.class and resizeItems fills empty slots with new Cells.
     */
    private NestedArray items = new NestedArray(NestedArray.class);
    public boolean selected;

    ChartObject(ChartContext2 context) {
        model = context;
    }

    protected ChartObject(ChartObject other, CopyInfo copyInfo) {
        super(other, copyInfo);
    }

    /**
     * Throws UnsupportedOperationException for any subclass that does not override it.
     */
    public CellArray newInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();

    }

    /**
     * The cast assumes other is a ChartObject; any other type raises ClassCastException. The five
     * fields are copied before super.copy. The model is then replaced with whatever copyInfo maps
     * the source's model to, so the copy does not simply share the source context.
     */
    public void copy(CopyableValue other, CopyInfo copyInfo) {
        ChartObject source = (ChartObject) other;
        this.visible = source.visible;
        this.printable = source.printable;
        this.locked = source.locked;
        this.value = source.value;
        this.selected = source.selected;
        super.copy(other, copyInfo);
        this.model = (ChartContext2) ChartMath.copyRef((com.mirafen.collation.Copyable) source.model, copyInfo);
    }

    public boolean isFrozen() {
        return this.model.isFrozen();
    }

    public abstract boolean isSelectable();
    public abstract boolean isResizable();
    public abstract int getMaxIndex();

    /**
     * Returns the context's kind, the same value getAxisIndex reports.
     */
    public short getStyleIndex() {
        return this.model.getKind();
    }

    public int getMinIndex() {
        return 0;
    }

    public abstract int getOffset(int i);

    public abstract int getMinIndexFlag();

    public abstract int getCountFor(boolean flag);

    public abstract int getOffsetFor(int i, boolean flag);

    public abstract short getKind();

    public abstract boolean isEditable();

    public double getValue() {
        return this.value;
    }

    public NestedArray getItems() {
        return this.items;
    }

    public NestedArray getItem(int i) {
        return (NestedArray) this.items.getOrNull(i);
    }

    /**
     * Counts blocks, but drops to 1 when the workbook does not allow more. For example, with 3
     * blocks and isAllowed() false the result is 1, so hasMultipleItems turns false.
     */
    public int getFirstItem() {
        int i = getItemListSize();
        if (i > 1 && !this.getWorkbook().isAllowed()) {
            i = 1;
        }
        return i;
    }

    public NestedArray getFirstItems() {
        return this.getItem(0);
    }

    /**
     * Tolerates a missing block by returning null. getCellAt below calls getItem(i) directly and
     * so offers no such guard.
     */
    public Cell getCell(int i, int j) {
        NestedArray item = getItem(i);
        return item != null ? (Cell) item.getOrNull(j) : null;
    }

    public int getRowCount() {
        return this.computeRowCount();
    }

    public boolean isSelected() {
        return this.selected;
    }

    public boolean isVisible() {
        return this.visible;
    }

    public boolean hasMultipleItems() {
        return this.getFirstItem() > 1;
    }

    public boolean isLocked() {
        return this.locked;
    }

    abstract void prepareUpdate();

    public abstract void applyChanges();

    public abstract void refreshView();

    public abstract CellValue getCellValue(int i, int j, CellValue result);

    public void setVisible(boolean flag) {
        if (this.visible != flag) {
            this.visible = flag;
            this.setModelDirty(true);
        }
    }

    /**
     * Validation comes first: isValidValue accepts everything in this class. value and selected
     * are then set as a pair, and only when either one differs. The model flag is cleared rather
     * than marked dirty.
     */
    public void setValue(double d, boolean flag) throws CellException {
        if (!this.isValidValue(d)) {
            throwBadArgument();
        }
        if (this.value != d || this.selected != flag) {
            this.value = d;
            this.selected = flag;
            this.setModelFlag(false);
        }
    }

    /**
     * Changes the locked field directly, unlike setLocked, which forwards to
     * throwInvalidObjectType. The owner view refreshes before the model is marked dirty.
     */
    public void setGridlines(boolean flag) throws CellException {
        if (this.locked != flag) {
            this.locked = flag;
            this.getOwnerView().refresh();
            this.setModelDirty(true);
        }
    }

    public String toString() {
        return super.toString();
    }


    /**
     * Each accessor from here to setAutoSize forwards to a throwInvalidObjectType helper, so the
     * base class gives no style value of its own.
     */
    public short getBorderStyle() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public int getBorderColor() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public double getLineWidth() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public int getFillColor() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public short getPattern() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public double getRotation() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public double getScale() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public double getOpacity() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public int getZOrder() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public short getAlignment() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public int getIndent() throws CellException {
        return throwInvalidObjectTypeInt();
    }


    public boolean isBold() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isItalic() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isUnderlined() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isWrapped() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isShrinkToFit() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isHidden() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public boolean isProtected() throws CellException {
        return throwInvalidObjectTypeBool();
    }


    public void setProtected(boolean flag0) throws CellException {
        throwInvalidObjectType();
    }


    public void setFrozen(boolean flag0) throws CellException {
        throwInvalidObjectType();
    }


    public void setLocked(boolean flag0) throws CellException {
        throwInvalidObjectType();
    }


    public void setWrapped(boolean flag0) throws CellException {
        throwInvalidObjectType();
    }


    public void setStyleAttribute(short s0, int i1) throws CellException {
        throwInvalidObjectType();
    }


    public void setStyleAttributeIndex(short s0, int i1) throws CellException {
        throwInvalidObjectType();
    }


    public void setAutoSize(boolean flag0) throws CellException {
        throwInvalidObjectType();
    }

    /** Lays the scale out for at most i intervals (or items). */
    public abstract void setItemCount(int i);

    public void setLevel(int i) throws CellException {
        throwInvalidObjectType();
    }

    public void setFlagAt(int i, boolean bflag) throws CellException {
        throwInvalidObjectType();
    }

    public void setUnlocked(boolean flag) throws CellException {
        throwInvalidObjectType();
    }

    public void setDepth(int i) throws CellException {
        throwInvalidObjectType();
    }

    public void setHeight(double d1) throws CellException {
        throwInvalidObjectType();
    }

    public void setWidth(double d1) throws CellException {
        throwInvalidObjectType();
    }

    public void setSize(double d1, double d2) throws CellException {
        throwInvalidObjectType();
    }

    public double getDefaultWidth() {
        return 0.0;
    }

    /** The axis group the scale belongs to, which reads the labels of the scale from the data. */
    public SheetState getSheetBounds() {
        return getSheetBoundsValue();
    }

    public int getStyleCount() {
        return 0;
    }

    /**
     * Gives 0 for any input in this class.
     */
    public double convertValue(double v, boolean b) {
        return 0;
    }

    /** The largest value of the scale; a category scale ends at its last index. */
    public double getMax() {
        return getMaxIndex();
    }

    /**
     * Example: a block of size 3 is resized to 4, which creates a Cell at index 3, and that new
     * cell then receives v.
     */
    void appendValue(NestedArray nestedArray, double v) {
        int i=nestedArray.size();
        resizeItems(nestedArray, i + 1);
        ((Cell) nestedArray.getOrNull(i)).set(v);
    }

    /**
     * Does nothing when the size already matches. On growth, only null slots from the old size
     * upward get new Cells, so existing cells are kept. On shrink, the fill loop does not run.
     */
    void resizeItems(NestedArray nestedArray, int i) {
        int j = nestedArray.size();
        if(j!=i){
            nestedArray.setCapacity(i,false);
            for(int k = j;k<i;k++){
                if(nestedArray.getOrNull(k)==null){
                    nestedArray.set(k,new Cell());
                }
            }
        }
    }

    /**
     * Passes a null style, unlike renderCell, and goes through getCellAt without guarding against
     * a missing block.
     */
    CellValue evaluateCell(int i, int j, CellValue result) {
        return getWorkbook().computeCell(getCellAt(i, j), null, result);
    }

    boolean isValidValue(double d) {return true;}
    double getSecondaryStep(int i){return i+1;}
    int normalizeIndex(int i) {return i;}
    int getItemIndexCount() {return model.getCount();}
    int getItemListSize() {return getItems().size();}
    Cell getCellAt(int i, int j) {
        return (Cell) getItem(i).getOrNull(j);
    }

    /**
     * The row count is the size of block 0, and 0 when there are no blocks. This check keeps
     * getFirstItems from being dereferenced when it does not exist.
     */
    int computeRowCount() {
        return getItemListSize() <= 0 ? 0 : getFirstItems().size();
    }

    final Config getWorkbook() {return model.getSettings();}
    short getWorkbookFlags() {return getWorkbook().getFlags();}
    final SheetState getSheetBoundsValue() {return model.getOwnerSettings();}
    PageSetup getPrinter() {return getWorkbook().getPageSetup();}
    /**
     * Null-safe for a missing block 0 through getCell. getPrimaryCell below uses getCellAt, which
     * has no such guard.
     */
    CellStyle getStyleCell(int index) {
        Cell cell = getCell(0, index);
        return cell == null ? null : cell.getStyle();
    }

    CellStyle getPrimaryCell(int i) {
        Cell cell = getCellAt(0, i);
        return cell == null ? null : cell.getStyle();
    }

    double getMaxLimit() {return Double.MAX_VALUE;}
    double getMaxValue() {return Double.MAX_VALUE;}
    final SheetState getOwner() {return model.owner;}
    final Worksheet getOwnerView() {return getOwner().getView();}
    Cell findCell(int i, int j) {return getCell(i, j);}
    /**
     * The column index comes from the number of blocks, not from the size of block 0. With 3
     * blocks it reads cell (0, 2).
     */
    Cell getLastCell() {return findCell(0, getItemListSize() - 1);}

    /**
     * The defaults map across names: visible takes isFrozenByDefault (false), printable false,
     * value 0, selected isVisibleByDefault (true), and locked follows model.isEnabled(). The model
     * is not marked dirty.
     */
    void refreshFlags() {
        visible = isFrozenByDefault();
        printable = isPrintedByDefault();
        locked = isModelEnabled();
        value = getDefaultPrecision();
        selected = isVisibleByDefault();
    }

    /**
     * Copies the same five fields as copy, but leaves model and cells untouched and sends no dirty
     * notice.
     */
    public void copyFlags(ChartObject other) {
        visible = other.visible;
        printable = other.printable;
        locked = other.locked;
        value = other.value;
        selected = other.selected;
    }

    public int getDefaultPrecision(){return 0;}
    boolean isVisibleByDefault() {return true;}
    boolean isFrozenByDefault() {return false;}
    boolean isPrintedByDefault() {return false;}
    boolean isModelEnabled() {return model.isEnabled();}
    void setModelFlag(boolean b) {model.setFlag(b);}
    void setModelDirty(boolean b) {model.setDirty(b);}
    boolean isIndexValid(int i) {return true;}
    void setArrayOfArrays(int itemCount) {
        setArrayOfArrays(items, Cell.class, itemCount);
    }

    boolean canEditWorkbook() {
        return getWorkbook().isEditable();
    }

    /**
     * A style is picked only when the cell exists. That is the style of cell j in block 0 when the
     * layer uses item styles, and the layer's default style otherwise. A missing cell sends both
     * cell and style to computeCell as null.
     */
    CellValue renderCell(int i, int j, CellValue result) {
        Cell cell = findCell(i, j);
        CellStyle  styleCell =null;
        if (cell != null) {
            LayoutModel layer = model.layer;
            styleCell = layer.useItemStyle ? getStyleCell(j) : layer.defaultStyle;
        }
        Config workbook = getWorkbook();
        return workbook.computeCell(cell, styleCell, result);
    }

    /**
     * Skips isValidValue and sends no model notification. It always clears selected.
     */
    public void setValueRaw(double d1) {
        this.selected = false;
        this.value = d1;
    }

    /** The number of categories (or values) of the scale. */
    public int getCount() {
        return getCountFor(false);
    }

    /** The scale is computed again and its view refreshed. */
    void refreshAll() {
        refreshView();
    }

    /** The value of category position p on a linear scale: categories are numbered from 1. */
    public double toLinear(int p) {
        return p + 1;
    }

    /** The value of category position p on a logarithmic scale. */
    public double toLog(int p) {
        // Example: p = 9 gives log10(10) = 1, and p = 0 gives 0.
        return Math.log10(p + 1);
    }

    /** The axis the scale belongs to. */
    public ChartContext2 getContainer() {
        return model;
    }

    public int getStart() {
        return getMinIndex();
    }

    public int getEnd() {
        return getMaxIndex();
    }

    public short getStyle() {
        return getStyleIndex();
    }

    /** The chart type of the chart. */
    public short getMode() {
        return getWorkbook().getLayoutMode();
    }

    public boolean isCompact() {
        return getWorkbook().isCompact();
    }

    /** The axis runs up the side (bar charts). */
    public boolean isVertical() {
        return model.getOwnerSettings().isHorizontal();
    }

    public void invalidate(boolean flag) {
        setModelDirty(flag);
    }

    /** The axis of the scale: 0 categories, 1 values, 2 series. */
    int getAxisIndex() {
        return model.getKind();
    }

    /** The axis group of the scale: 0 primary, 1 secondary. */
    int getSheetIndex() {
        return model.getOwnerSettings().getIndex();
    }

    // ---------------------------------------------------------------- layout of the scale's items

    /** Whether the last item of the scale is shown. */
    public boolean includesLast() {
        return true;
    }

    /** Whether the scale is fixed: its items are not laid out again automatically. */
    public boolean isFixed() {
        return isFrozen();
    }

    /** The extent the scale reaches past its last item: one more when the last is left out. */
    public double getExtent() {
        // Always 0 in this class, because includesLast is always true here.
        return includesLast() ? 0 : 1;
    }

    /** The items of the scale are laid out in one block. */
    public int getBlockCount() {
        return 1;
    }

    public int getColumnCount() throws CellException {
        return getBlockCount();
    }

    public int getStartIndex(int index) {
        return index;
    }

    public int getItemCount() {
        return getCountFor(false);
    }

    public int getRowBlockCount(boolean dataRowCount) {
        return getBlockCount();
    }

    public int getRowSpan() throws CellException {
        return 1;
    }

    public int getRowIndex(int index, boolean dataCols) {
        return index;
    }

    public short getLayoutType() {
        return getKind();
    }

    public boolean isAutoFit() {
        return !isFixed();
    }

    /** Makes room for count blocks of items. */
    public void initColumns(int count) {
        setArrayOfArrays(count);
    }

    public void setColumnCount(int count) throws CellException {
        throwInvalidObjectType();
    }

    public void setColumnCount(int count, boolean autoFit) throws CellException {
        throwInvalidObjectType();
    }

    public void setRowSpan(int count) throws CellException {
        throwInvalidObjectType();
    }

    /** Gets the items ready before they are read. */
    public void prepare() {
        prepareUpdate();
    }

    /** The items changed: the view of the scale follows. */
    public void finish() {
        refreshView();
    }

    /** The position of the cell of item col at row row. */
    public CellPosition getCell(int col, int row, CellPosition cellContext) {
        return getCellAt(col, row, cellContext);
    }

    /**
     * Reuses the given position when there is one and allocates only for null, then returns
     * whatever CellPosition.set returns.
     */
    CellPosition getCellAt(int col, int row, CellPosition cellContext) {
        if (cellContext == null)
            cellContext = new CellPosition();
        return cellContext.set(col, row);
    }

    /** Back to the items of a new scale. */
    void reset() {
        setArrayOfArrays(0);
    }

    /** The axis of the scale is told of a change of its items. */
    void updateContainer() {
        model.setDirty(true);
    }

    public boolean isCategory() {
        return getKind() == 0;
    }

    public boolean isSeriesAxis() {
        return getKind() == 2;
    }

    /** The item of a value: the value itself for a scale of items. */
    public int toIndex(int value) {
        return value;
    }

    /** The values of the labels of the scale's items. */
    public com.mirafen.core.ValueList getLabels() {
        // Reads one number per row of block 0 and adds NaN for a missing cell, so the list length
        // equals the row count. With no blocks the list is empty.
        com.mirafen.core.ValueList list = new com.mirafen.core.ValueList();
        int n = getItemListSize() > 0 ? getFirstItems().size() : 0;
        for (int i = 0; i < n; i++) {
            Cell cell = getCellAt(0, i);
            list.add(cell != null ? cell.getNumber() : Double.NaN);
        }
        return list;
    }

    /** The shown value of item obj of block style. */
    public CellValue computeCellValue(int obj, int style, CellValue info) {
        return evaluateCell(style, obj, info);
    }

    /** Where the item at offset of the first block comes from. */
    com.mirafen.core.ValueRef getPrimaryItemValue(int offset) {
        return getWorkbook().getDefaultRef();
    }

    /** Reads the automatic flags again. */
    void loadFlags() {
        refreshFlags();
    }

    /** Takes the state of another scale of the same axis. */
    void assign(ChartObject source) {
        copyFlags(source);
    }

    /** The scale changed: its axis is laid out again. */
    void setModified(boolean modified) {
        setModelDirty(modified);
    }
}
