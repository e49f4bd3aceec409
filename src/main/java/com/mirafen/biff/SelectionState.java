/*
 * Holds the state of a list-style control: a primary SelectionItem whose cells supply the items,
 * an optional secondary SelectionItem linked to a cell that receives the pick, the item count and
 * the current pick. Items come from an explicit list, from a filter selector or from the primary
 * range. Picks are 1-based, and 0 picks nothing. setCurrentCount writes the pick as a number into
 * the linked cell, while refreshObject writes the picked item's text at the anchor cell and
 * notifies the sheet. createCopy and copyFrom give a copy its own items.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.formula.CellRangeRecord;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.Token;
import com.mirafen.ui.ControlBase;

/**
 * Selection state backed by a primary range and an optional linked range.
 */
public class SelectionState extends ControlBase {

    /**
     * The items are built on this model, and getSheet and the redraw flag both read through it.
     */
    private transient final CellEditor model;

    /**
     * Set from the primary range by setPrimarySelection or by setMaxCount; getMaxCount uses it
     * only when neither a selector nor a list is set.
     */
    private int maxCount;

    /**
     * Holds the 1-based pick; 0 picks no item.
     */
    private int currentCount;

    protected SelectionState(SelectionState src, CopyInfo copyInfo) {
        super(src, copyInfo);
        model = (CellEditor) CellReferenceUtil.cloneValue((Copyable) src.model, copyInfo);
        primarySelection = CellReferenceUtil.cloneValue(src.primarySelection, copyInfo);
    }

    SelectionState(CellEditor model) {
        this.model = model;
        primarySelection = new SelectionItem(model);
    }

    private SelectionItem secondarySelection;

    private SelectionItem backupSelection;

    private final SelectionItem primarySelection;

    /**
     * Every getRangeFor call reuses and clears this sink, so a sink it returned is overwritten by
     * the next call.
     */
    private StringSink results = new StringSink();

    private String label;

    @Override
    protected CellArray createCopy(CopyInfo ci) {
        return new SelectionState(this, ci);
    }

    @Override
    protected void copyFrom(CopyableValue aSrc, CopyInfo copyInfo) {
        super.copyFrom(aSrc, copyInfo);
        SelectionState src = (SelectionState) aSrc;
        primarySelection.copy(src.primarySelection, copyInfo);
        // A store keeps the source's linked range as backup; a restore brings the backed-up range
        // back as the linked range, filled with the saved values.
        if (copyInfo.isStore()) {
            backupSelection = src.secondarySelection;
        }
        // Otherwise the linked range is copied into a new item so the two states do not share one
        // SelectionItem.
        if (src.secondarySelection != null) {
            secondarySelection = copyInfo.isRestore() && src.backupSelection != null
                    ? src.backupSelection : new SelectionItem(model);
            secondarySelection.copy(src.secondarySelection, copyInfo);
        } else {
            secondarySelection = null;
        }

        // The selector, listItems and the anchor cell are not copied here or in copyState, so a
        // copy keeps its own.
        maxCount = src.maxCount;
        currentCount = src.currentCount;
        results.assign(src.results);
        copyState(src);
    }

    private int type;

    private byte mode;

    public int offsetX = 0;

    public int offsetY = 0;

    public int extraX = 0;

    public int scaleX = 1;

    public int extraY = 0;

    public int spacingX = 0;

    public int spacingY = 0;

    public boolean visible = true;

    public int groupId = 0;

    /**
     * copyState and setHiddenRows copy into a fresh array, so these calls never make two states
     * share one array.
     */
    public boolean[] hiddenRows;

    private int style;

    private int lines = 8;

    private com.mirafen.filter.Selector selector;

    /** the items of a cell's list rule that its drop-down lists, or null */
    private String[] listItems;

    private boolean pinned;

    private boolean active;

    protected void copyState(SelectionState src) {
        label = src.label;
        type = src.type;
        style = src.style;

        mode = src.mode;
        visible = src.visible;
        offsetX = src.offsetX;
        offsetY = src.offsetY;
        extraX = src.extraX;
        scaleX = src.scaleX;
        extraY = src.extraY;
        spacingX = src.spacingX;
        spacingY = src.spacingY;

        groupId = src.groupId;
        lines = src.lines;
        pinned = src.pinned;
        active = src.active;
        // A null source array leaves this state's array as it was.
        if (src.hiddenRows != null) {
            int len = src.hiddenRows.length;
            hiddenRows = new boolean[len];
            System.arraycopy(src.hiddenRows, 0, hiddenRows, 0, len);
        }
    }

    public CellEditor getModel() {
        return model;
    }

    /** the collation the item texts are formatted with: the workbook's */
    @Override
    public CollationSource getContext() {
        return getSheet().getWorkbook().getCollation();
    }

    /** the number of items the drop-down shows at once (the control's drop lines) */
    public int getLength() {
        return lines;
    }

    /** the filter whose values an auto filter button lists */
    public void setSelector(com.mirafen.filter.Selector selector) {
        this.selector = selector;
    }

    /** the items a cell's list rule drop-down lists (Sheet2.listItems) */
    public void setListItems(String[] items) {
        this.listItems = items;
    }

    /** a pinned control stays on its cell and is not moved or sized with the sheet */
    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    /** an active button shows that its filter hides rows */
    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void clear() {
        // Only the linked item is cleared; the primary range and the counts stay.
        if (secondarySelection != null) {
            secondarySelection.clear();
        }
    }

    protected CellRef getActiveValue() {
        return (secondarySelection != null) ? secondarySelection.getValue() : null;
    }

    protected StringSink getRangeFor(int index, boolean normalize) {
        results.clear();
        // The index is 1-based: with three items, 1 to 3 give text, while 0 or 4 give an empty
        // sink.
        if (index > 0 && index <= getMaxCount()) {
            // a list rule's drop-down lists its items as the rule's check reads them
            if (listItems != null) {
                return results.append(listItems[index - 1]);
            }
            // an auto filter button lists the values of its column
            Cell addr = selector != null ? selector.getFilter().getItem(index - 1) : primarySelection.getCell(index - 1);
            // Selector items and primary cells are read at index - 1, and a null cell leaves the
            // sink empty.
            if (addr != null) {
                StringSink b = new StringSink();
                addr.appendTo(b, getContext());
                if (normalize) {
                    b.trim();
                }
                results.append(b);
            }
            return results;
        } else {
            return results;
        }
    }

    protected int getMaxCount() {
        // A selector takes precedence over listItems, and listItems over maxCount.
        return selector != null ? selector.getFilter().getItemCount() : listItems != null ? listItems.length : maxCount;
    }

    protected CellRef getPrimaryValue() {
        CellRef input = null;
        if (primarySelection != null) {
            input = primarySelection.getValue();
        }
        return input;
    }

    protected int getCurrentCount() {
        if ((secondarySelection != null)) {
            // a numeric linked cell overrides the stored count
            if (getSheet().getCellType(
                    secondarySelection.getRow(),
                    secondarySelection.getCol()) == 1) {
                currentCount = (int) getSheet().getNumber(
                        secondarySelection.getRow(),
                        secondarySelection.getCol());
            }
        }
        // Only the upper bound is enforced, and the clamped value is stored: a linked cell holding
        // 7 with 5 items leaves currentCount at 5. A negative linked value is returned as it is.
        int max = getMaxCount();
        if (currentCount > max) {
            currentCount = max;
        }
        return currentCount;
    }

    private Sheet2 getSheet() {
        return model.getSheet();
    }

    protected boolean isRedrawPaused() {
        return model.redrawFlag;
    }

    protected void refreshSelections() {
        primarySelection.refresh();
        if (secondarySelection != null) {
            secondarySelection.refresh();
        }
    }

    /**
     * Links the secondary selection to the given range.
     * 
     * @param anchor
     * @param beginComputation
     */
    protected void setSelection(CellRef anchor, boolean beginComputation) throws CellException {
        // The linked item is created on first use and reused after that.
        if (this.secondarySelection == null) {
            secondarySelection = new SelectionItem(model);
        }
        secondarySelection.setRange(anchor);
        secondarySelection.update();
        if (beginComputation) {
            // With beginComputation, the current pick is written into the newly linked range.
            secondarySelection.setValue((double) currentCount);
        }
    }

    protected void setPrimarySelection(CellRef val, boolean b) throws CellException {
        // val must be a FormulaCell, or the cast throws a ClassCastException.
        FormulaCell input = (FormulaCell) val;
        Token token = input.head;
        if (token instanceof CellRangeRecord) {
            // clear the flags of a leading range token
            ((CellRangeRecord) token).flags = 0;
        }
        primarySelection.setRange(val);
        primarySelection.update();
        if (b) {
            // With b, the item count becomes the number of cells in the new range.
            setMaxCount(primarySelection.getCellCount());
        }
    }

    private int anchorRow;

    private int anchorCol;

    public void applyValue(int value) {
        CellRef activeVal = getActiveValue();
        Range range = new Range();
        // Writes into the top-left cell of the linked range; a link that does not convert to a
        // Range writes nothing.
        if (activeVal != null && activeVal.toRange(range)) {
            int refRow = range.getTop2();
            int refCol = range.getLeft();
            Sheet2 sheet = getSheet();
            try {
                sheet.setNumber(refRow, refCol, (double) value);
            } catch (CellException e) {
                // ignore errors.
            }
        }
    }

    protected void setMaxCount(int count) {
        maxCount = count;
    }

    void setAnchor(int row, int col) {
        anchorRow = row;
        anchorCol = col;
    }

    /**
     * While true, setCurrentCount updates the pick without writing it to the linked cell.
     */
    public boolean paused = false;

    protected void setCurrentCount(int count, boolean validate) {
        // With validate, the count is clamped to the range 0 through the item count: with 5 items,
        // 9 becomes 5 and -2 becomes 0. Without validate, any value is stored.
        if (validate) {
            if (count > getMaxCount()) {
                count = getMaxCount();
            } else if (count < 0) {
                count = 0;
            }
        }
        this.currentCount = count;
        // an auto filter button's pick shows the rows of the picked value
        if (selector != null && count > 0) {
            try {
                // The filter's indexes are 0-based, so pick 1 selects item 0, and a pick of 0
                // changes no filter selection.
                selector.getFilter().setSelectedIndexes(new int[] {count - 1});
            } catch (CellException e) {
                // a pick the filter refuses leaves the rows as they were
            }
        }
        // A failed write drops the link, so later picks write nowhere until setSelection links a
        // range again.
        if ((secondarySelection != null) && (!paused)) {
            try {
                secondarySelection.setValue((double) currentCount);
                applyValue(currentCount);
            } catch (CellException e) {
                secondarySelection = null;
            }
        }
    }

    public void setHiddenRows(int id, boolean[] val) {
        groupId = id;
        if (val != null) {
            int len = val.length;
            hiddenRows = new boolean[len];
            System.arraycopy(val, 0, hiddenRows, 0, len);
        }
    }

    public void setRedrawFlag(boolean b) {
        // The flag lives on the model, so isRedrawPaused and anything else holding this model see
        // the same value.
        model.redrawFlag = b;
    }

    protected void refreshObject(int count, boolean validate) {
        if (validate) {
            if (count > getMaxCount()) {
                count = getMaxCount();
            } else if (count < 0) {
                count = 0;
            }
        }
        currentCount = count;
        // Writes the picked item's text at the anchor set by setAnchor, which is (0, 0) until
        // then. A pick of 0 writes nothing and sends no notice.
        if ((secondarySelection != null) && (count > 0)) {
            try {
                StringSink results = getRangeFor(currentCount, true);
                secondarySelection.writeResult(anchorRow, anchorCol, results);
                getSheet().getNotifier().onObjectAdded(new GRObject(model));
            } catch (CellException e) {
                secondarySelection = null;
            }
        }
    }

    protected CellRef getValueAt(int index) {
        // Indexes count only defined items: if the primary item is undefined, index 0 returns the
        // linked item.
        int i = 0;
        if ((primarySelection != null) && (primarySelection.isDefined())) {
            if (i++ == index) {
                return primarySelection.getValue();
            }
        }
        if ((secondarySelection != null) && (secondarySelection.isDefined())) {
            if (i++ == index) {
                return secondarySelection.getValue();
            }
        }
        return null;
    }

    protected CellSource getSelectionAt(int index) {
        // Uses the same numbering as getValueAt.
        int i = 0;
        if ((primarySelection != null) && (primarySelection.isDefined())) {
            if (i++ == index) {
                return primarySelection;
            }
        }
        if ((secondarySelection != null) && (secondarySelection.isDefined())) {
            if (i++ == index) {
                return secondarySelection;
            }
        }
        return null;
    }

    protected int countSelections() {
        int count = 0;
        if ((primarySelection != null) && (primarySelection.isDefined())) {
            count++;
        }
        if ((secondarySelection != null) && (secondarySelection.isDefined())) {
            count++;
        }
        return count;
    }

    protected void setLabel(String s) {
        label = s;
    }

    protected String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public byte getMode() {
        return mode;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }
}
