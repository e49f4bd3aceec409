/*
 * Keeps the shapes selected on a sheet, one of them primary, plus a style index for the whole
 * selection. Most reads and changes first call refresh. When the set is dirty, refresh drops cells
 * that were modified or detached, may add their container or group members, and picks a new
 * primary. While a beginBatch/endBatch pair is open it only notes that it was deferred. Changes
 * call onFinish on the affected cells and then owner.fireChanged.
 */
package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.core.SelectionBase;
import com.mirafen.collation.CopyInfo;

import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EditException;


public class SelectionSet extends SelectionBase {
    /**
     * Starts as true, so the first refresh scans every item.
     */
    boolean dirty = true;
    /**
     * The nesting depth of beginBatch calls. deferred notes that refresh was asked for while the
     * depth was above zero.
     */
    int batchDepth = 0;
    boolean deferred;

    short styleIndex;

    final DrawingOwner owner;

    Sheet sheet;

    com.mirafen.collation.NestedArray items = new com.mirafen.collation.NestedArray(
            FormattedCell.class);

    FormattedCell primary = null;

    /**
     * The set registers itself in sheet.selections only when the owner has a sheet.
     */
    public SelectionSet(DrawingOwner aOwner) {
        owner = aOwner;
        sheet = owner.getSheet();
        if (sheet != null)
            sheet.selections.add(this);
    }

    protected SelectionSet(SelectionSet aSrc, CopyInfo ci) {
        super(aSrc, ci);
        // This constructor resolves only the owner. copyState copies styleIndex, sheet, items and
        // primary.
        owner = (DrawingOwner) CellRefUtil.resolveCopy(aSrc.owner, ci);
    }

    @Override
    public CellArray createCopy(CopyInfo ci) {
        return new SelectionSet(this, ci);
    }

    @Override
    public void copyState(CopyableValue s, CopyInfo ci) {
        SelectionSet src = (SelectionSet) s;
        styleIndex = src.styleIndex;

        super.copyState(s, ci);

        sheet = (Sheet) CellRefUtil.resolveCopy(src.sheet, ci);
        items.copyFrom(src.items, ci);
        primary = (FormattedCell) CellRefUtil.resolveCopy(src.primary, ci);

        // A copy that is not made in place is marked dirty, so its first refresh checks every
        // copied cell again.
        if (!ci.isInPlace()) {
            dirty = true;
        }
    }

    /**
     * Unlike the getters, this does not call refresh first, so it can return cells that refresh
     * would drop.
     */
    public FormattedCell[] toArray() {
        FormattedCell[] selected = new FormattedCell[items.size()];
        System.arraycopy(items.getElements(), 0,
                selected, 0, items.size());
        return selected;
    }

    /**
     * Makes cell the primary and appends it only when it is not listed yet. A cell that is already
     * primary is left alone, so the list never gets a duplicate.
     */
    private void setPrimary(FormattedCell cell) {
        if (primary != cell && items.indexOf(cell) >= 0) {
            primary = cell;
        }

        if (primary != cell) {
            primary = cell;
            items.append(cell);
        }
    }

    public void select(FormattedCell cell, short styleIndex)
            throws EditException {
        refresh();

        // The style is applied before the change check, so applyCell runs even when the primary
        // and style index stay the same.
        applyStyle(cell, styleIndex);
        if (primary != cell
                || styleIndex != this.styleIndex) {
            // The old primary is notified before the swap and the new one after it, so both cells
            // see the change.
            if (primary != null)
                primary.onFinish();

            setPrimary(cell);

            // pickStyle is told whether the selection now holds more than one item.
            this.styleIndex = cell.pickStyle(this.styleIndex,
                    styleIndex, items.size() > 1);

            cell.onFinish();

            owner.fireChanged();
        }
    }

    @Override
    public void clear() {
    }

    /**
     * Returns true only when there was something to remove. styleIndex and primary are reset
     * together with the list.
     */
    public boolean removeAll() {

        refresh();

        if (!items.isEmpty()) {
            releaseAll();

            items.clear();
            styleIndex = 0;
            primary = null;
            owner.fireChanged();

            return true;
        }
        return false;
    }

    public FormattedCell getPrimary() {
        refresh();

        return primary;
    }

    public FormattedCell getAt(int aIndex) {
        refresh();

        return (FormattedCell) items.get(aIndex);
    }

    public int size() {
        refresh();

        return items.size();
    }

    public short getStyleIndex() {
        refresh();

        return styleIndex;
    }

    public boolean contains(FormattedCell aCell) {
        refresh();

        return items.indexOf(aCell) >= 0;
    }

    public void remove(FormattedCell cell, boolean aDeSelect) throws EditException {
        refresh();

        // With aDeSelect the cell gets style 0 before the lookup, even if it is not listed.
        if (aDeSelect)
            sheet.getEnv().applyCell(cell, (short) 0);

        int idx = items.indexOf(cell);
        if (idx >= 0) {
            items.removeRange(idx, 1);
            // When the primary is removed, the first remaining item becomes primary, or null when
            // none is left.
            if (primary == cell) {
                if (items.isEmpty()) {
                    primary = null;
                } else {
                    // Swap out to the first one.
                    primary = (FormattedCell) items.get(0);
                    primary.onFinish();
                }
            }
            cell.onFinish();
            owner.fireChanged();
        }

    }

    public void markDirty() {
        dirty = true;
    }

    void releaseAll() {
        refresh();

        for (int i = items.size(); i-- > 0; ) {
            ((FormattedCell) items.get(i)).onFinish();
        }
    }

    public void selectOrShiftOnly(FormattedCell cell, short styleIndex)
            throws EditException {
        refresh();

        applyStyle(cell, styleIndex);

        // If the cell is already selected, only the primary moves to it. styleIndex stays, and
        // owner is not notified. Otherwise the cell becomes the only selection.
        if (contains(cell)) {
            if (cell != primary) {
                primary.onFinish();
                primary = cell;
                primary.onFinish();
            }
        } else
            selectOnly(cell, styleIndex);
    }

    public void selectOnly(FormattedCell cell, short styleIndex)
            throws EditException {
        refresh();

        applyStyle(cell, styleIndex);

        // Does nothing when cell is already the single item with the same style index.
        if (items.size() != 1 || items.get(0) != cell ||
                this.styleIndex != styleIndex) {
            releaseAll();
            items.clear();
            primary = cell;
            items.append(cell);

            this.styleIndex = cell.pickStyle(this.styleIndex,
                    styleIndex, false);

            cell.onFinish();
            owner.fireChanged();
        }
    }

    /**
     * Toggles a shape. A listed shape is removed with style 0, unless its view is special, in
     * which case only onChange is called. An unlisted shape is added as primary.
     */
    public void selectShape(ShapeView shapeView, short aIndex) throws EditException {
        refresh();

        applyStyle(shapeView.getShape(), aIndex);

        if (contains(shapeView.getShape())) {
            if (shapeView.isSpecial())
                shapeView.onChange();
            else
                remove(shapeView.getShape(), true);
        } else {
            select(shapeView.getShape(), aIndex);
        }

    }

    // Drops entries that were modified or detached; deferred while a batch is open.
    public void refresh() {
        if (batchDepth == 0) {
            boolean refreshed = false;
            if (dirty) {
                // The loop runs backwards from the starting size. Removing index i leaves the
                // lower indexes in place, and cells appended by setPrimary land past i, so they
                // are not scanned.
                for (int i = items.size(); i-- > 0; ) {
                    FormattedCell cell = (FormattedCell) items.get(i);

                    if (cell.modified || !cell.isAttached()) {
                        if (primary == cell) {
                            styleIndex = 0;
                            primary = null;
                        }

                        ShapeContainer r = null;
                        // The container of a detached cell is read before removal. If it is still
                        // attached and not empty, it is selected in the cell's place.
                        if (!cell.isAttached()) {
                            r = cell.getRow();
                        }

                        items.removeRange(i, 1);

                        if (r != null && r.isAttached() && !r.isEmpty()) {
                            setPrimary(r);
                        }
                        refreshed = true;

                        if (cell.isGrouped()) {
                            // re-select every shape sharing the modified shape's group
                            if (cell.modified) {
                                // Group membership is compared by getAlignment, and each match
                                // goes through setPrimary. The last match becomes primary only
                                // until the fix-up below sets items[0].
                                int eAlign = cell.getAlignment();
                                int n = sheet.getRecordCount();
                                for (int j2 = 0; j2 < n; j2++) {
                                    FormattedCell w = sheet.getRecord(j2);
                                    int a = w.getAlignment();
                                    if (a == eAlign) {
                                        setPrimary(w);
                                    }
                                }

                            }
                        }
                    }
                }

                // An empty set falls back to style 0. It counts as a change only if the style was
                // not already 0.
                if (items.isEmpty()) {
                    if (styleIndex != 0) {
                        styleIndex = 0;
                        refreshed = true;
                    }
                } else if (refreshed || primary == null) {
                    // After any removal the first item becomes primary, even if the old primary
                    // survived.
                    primary = (FormattedCell) items.get(0);
                    refreshed = true;
                }
                dirty = false;

            }
            // Listeners are told only when something changed, so a clean refresh is silent.
            if (refreshed) {
                owner.fireChanged();
            }
        } else {
            deferred = true;
        }
    }

    void applyAll() throws EditException {
        for (int i = 0; i < items.size(); i++) {
            FormattedCell cell = (FormattedCell) items.get(i);
            sheet.getEnv().applyCell(cell, (short) 0);

        }
    }

    void applyStyle(FormattedCell cell, short styleIndex) throws EditException {
        sheet.getEnv().applyCell(cell, styleIndex);
    }

    void beginBatch() {
        // Only the outermost begin clears deferred, and only the outermost end refreshes. For
        // example, begin, begin, refresh (deferred), end (depth 1, nothing), end (depth 0,
        // refresh).
        if (batchDepth++ == 0) {
            deferred = false;
        }
    }

    void endBatch() {
        if ((--batchDepth) == 0 && deferred) {
            refresh();
        }
    }

    /**
     * Applies style 0 to every item, then commits each cell's edit inside a batch, so refreshes
     * triggered by the commits wait until the loop ends. All of this runs between sheet.refresh
     * and sheet.refreshAll, and endUpdate runs even on failure.
     */
    public void applyBatch() throws CellException {
        beginUpdate();
        try {
            applyAll();
            beginBatch();
            try {
                for (int i = 0; i < items.size(); i++) {
                    FormattedCell cell = (FormattedCell) items.get(i);
                    cell.commitEdit();
                }
            } finally {
                endBatch();
            }
            // This runs even when endBatch has already refreshed. A second run does nothing unless
            // the set became dirty again.
            refresh();
        } finally {
            endUpdate();
        }
    }

    public void beginUpdate() {
        sheet.refresh();
    }

    public void endUpdate() {
        sheet.refreshAll();
    }

}
