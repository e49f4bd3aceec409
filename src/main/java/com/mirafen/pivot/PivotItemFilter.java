/*
 * Restricts a pivot field to a chosen set of its elements and tests cells and spans against that
 * set. Every apply, match and span test starts from resolveTarget, which looks the target up in a
 * worksheet when the condition is by reference and otherwise uses the target as it is held. The
 * chosen elements sit at the front of a growable array with a count, beside a bit set of flags,
 * and isSameAs compares filters by these. Stored integer indexes and a group index let relink
 * rebuild the target and its elements from the sheet model.
 */
package com.mirafen.pivot;

/**
 * Constrains a set of PivotItems
 */

class PivotItemFilter extends PivotFilter {
    private final boolean fullRow;
    private final CellCondition context;
    /**
     * Bit set addressed by bit number through setFlag and toggleFlag; setFunction maps function n
     * to bit n + 1.
     */
    private int flags;
    private FilterTarget target;
    /**
     * Only the first itemCount slots hold elements; after a removal the vacated slot is null. The
     * array starts with room for two.
     */
    private PivotElement[] items;
    private int itemCount = 0;
    private transient int indexCount = 0;
    /**
     * Element positions that relink turns back into elements. ensureIndexCapacity must allocate
     * this array before the first addIndex, because setIndex only grows it by doubling an existing
     * array.
     */
    private transient int[] indexes = null;
    /**
     * Position of the cell in the sheet model that relink resolves as the new target.
     */
    private transient int groupIndex;

    /**
     * Create an item filter
     */
    PivotItemFilter(CellCondition context, FilterTarget row, boolean fullRow) {
        this.items = new PivotElement[2];
        this.context = context;
        this.target = row;
        this.fullRow = fullRow;
    }

    @Override
    public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo info) {
        CellCondition c = context.getCopy(info);
        FilterTarget r = (FilterTarget) target.getCopy(info);
        return new PivotItemFilter(c, r, fullRow);
    }

    @Override
    public void copy(com.mirafen.collation.CopyableValue obj, com.mirafen.collation.CopyInfo info) {
        PivotItemFilter sr = (PivotItemFilter) obj;
        this.flags = sr.flags;
        super.copy(obj, info);
        this.itemCount = sr.itemCount;
        // The new array keeps the source array's length, not just its count, so later appends grow
        // at the same points as in the source.
        this.items = new PivotElement[sr.items.length];
        com.mirafen.collation.CopyUtil.copyArray((com.mirafen.collation.AbstractArray[]) sr.items, (com.mirafen.collation.AbstractArray[]) this.items, info);
    }

    @Override
    boolean isOrphaned() {
        // Orphaned when the target is deleted, or when a directly held target field is on no axis;
        // the axis check is skipped for a by-reference target.
        return (target != null && (target.isDeleted() || (!context.isByReference() && ((FilterableField) target).getAxis() == null)));
    }

    /**
     * Applies the flags and the selected items of this filter to the target field.
     *
     * @param context worksheet used to resolve the target
     * @return true if the filter was applied
     */
    @Override
    boolean apply(Worksheet context) {
        // A by-reference target that cannot be looked up here is not applied, as in matches().
        FilterableField entry = resolveTarget(context);
        if (entry == null) {
            return false;
        }
        PivotAxis data = entry.getAxis();
        if (data != null) {
            // Axis types 1 and 2 select every element of the filter, type 3 selects at most one
            // (the field's pending cell), and any other type changes nothing and returns false.
            switch (data.getAxisType()) {
                case 1:
                case 2:
                    entry.setFilterFlags(flags);

                    if (fullRow) {
                        // Option 31 is set only for full-row filters and is never cleared here.
                        entry.setOption((short) 31);
                    }

                    // An empty filter means no restriction, so the whole field is selected
                    // instead.
                    if (getItemCount() > 0) {
                        entry.clearItemSelection();
                        // Select each item of this filter
                        for (int i = getItemCount() ; i-- > 0 ;) {
                            getItem(i).select();
                        }
                    } else {
                        entry.selectAllItems();
                    }

                    return true;

                case 3: {
                    entry.setFilterFlags(flags);

                    if (fullRow) {
                        entry.setOption((short) 31);
                    }

                    if (getItemCount() > 0) {
                        entry.clearItemSelection();

                        FormulaChain pchain = (FormulaChain) entry;
                        // If the pending cell is not among the filter's elements, the loop ends
                        // without a match, the selection stays cleared, and control leaves the
                        // switch and returns false.
                        PivotItem fd = pchain.getPendingCell();
                        // Select the pending item only if it belongs to this filter
                        for (int i = 0 ; i < getItemCount() ; i++) {
                            if (fd == getItem(i)) {
                                fd.select();
                                return true;
                            }
                        }
                    } else {
                        entry.selectAllItems();
                        return true;
                    }

                }
            }
        }

        return false;
    }

    @Override
    boolean matches(Worksheet sheet, int x, int y) {
        FilterableField entry = resolveTarget(sheet);
        if (entry != null) {
            PivotElement value = null;

            PivotAxis data = entry.getAxis();
            if (data != null) {
                switch (data.getAxisType()) {
                    case 1:
                        // A coordinate of -1 means the cell is not tied to this axis, so the
                        // filter places no restriction on it.
                        if (x != -1) {
                            value = ((SpillRange) data).getDataAt(entry, x);
                        } else {
                            return true;
                        }
                        break;

                    case 2:
                        if (y != -1) {
                            value = ((SpillRange) data).getDataAt(entry, y);
                        } else {
                            return true;
                        }
                        break;

                    case 3:
                        PivotItem fld = ((FormulaChain) entry).getPendingCell();
                        value = fld;
                        break;

                    default:
                        return false;
                }

                for (int i = 0 ; i < getItemCount() ; i++) {
                    // A by-reference filter holds field values, so the cell's item is matched
                    // through getField; otherwise the cell's element must itself be one of the
                    // filter's elements, compared by identity.
                    if (context.isByReference()) {
                        if (value instanceof PivotItem) {
                            if (((PivotItem) value).getField() == getItem(i)) {
                                return true;
                            }
                        }
                    } else {
                        if (value == getItem(i)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    protected void setFlag(short flag, boolean set) {
        if (set) {
            // flag is a bit number, not a mask: setFlag(3, true) ORs in 1 << 3 = 8.
            flags |= (1 << flag);
        } else {
            flags &= ~(1 << flag);
        }
    }

    void toggleFlag(short flag) {
        // Bit 0 is never toggled here, though setFlag can still set or clear it.
        if (flag != 0) {
            flags ^= (1 << flag);
        }
    }

    /**
     * Toggles membership despite its name: an element that is present is removed, and an absent
     * one is appended. Removing the only remaining element is refused, so a non-empty selection
     * never becomes empty this way.
     */
    void removeItem(PivotElement v) {
        int i = getItemCount();

        while (i-- > 0) {
            if (getItem(i) == v) {
                // The last remaining item is kept
                if (getItemCount() > 1) {
                    removeItemAt(i);
                }
                return;
            }
        }

        // Add item to extend selection
        addItem(v);
    }

    /**
     * Selects the subtotal function (0 sum to 10 varp) the filter matches.
     */
    void setFunction(int function, boolean set) {
        if (function >= 0) {
            // Function numbers are shifted up by one bit position, leaving bit 0 free: function 0
            // sets bit 1 (value 2) and function 10 sets bit 11 (value 2048). Negative function
            // numbers are ignored.
            setFlag((short) (function + 1), set);
        }
    }

    /**
     * The field the filter is on.
     */
    FilterTarget getFormula() {
        return target;
    }

    protected void setFlags(int flags) {
        this.flags = flags;
    }

    protected void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    protected int getFlags() {
        return this.flags;
    }

    FilterableField resolveTarget(Worksheet context) {
        if (this.context.isByReference()) {
            // The target is a cell to be found in the given worksheet, and the lookup may return
            // null; callers treat null differently: apply and matches return false, and
            // matchesSpan returns true.
            return context.lookupField((Cell) target);
        } else {
            return (FilterableField) target;
        }
    }

    protected boolean isFullRow() {
        return fullRow;
    }

    public void ensureItemCapacity(int count) {
        if (items == null || itemCount + count > items.length) {
            // Grows to exactly itemCount + count, whereas growItems doubles the array.
            PivotElement[] temp = new PivotElement[itemCount + count];

            if (items != null) {
                System.arraycopy(items, 0, temp, 0, itemCount);
            }

            items = temp;
        }
    }

    public void ensureIndexCapacity(int count) {
        if (indexes == null || indexCount + count > indexes.length) {
            int[] temp = new int[indexCount + count];

            if (indexes != null) {
                System.arraycopy(indexes, 0, temp, 0, indexCount);
            }

            indexes = temp;
        }
    }

    public PivotElement getItem(int item) {
        return items[item];
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItem(int item, PivotElement value) {
        // Only appends extend the count: any index at or past itemCount raises it by exactly one,
        // so callers pass itemCount itself, as addItem does. A single doubling is therefore enough
        // room.
        if (item >= itemCount) {
            ++itemCount;
            if (itemCount > items.length) {
                growItems();
            }
        }

        items[item] = value;
    }

    public void setIndex(int item, int value) {
        if (item >= indexCount) {
            ++indexCount;
            if (indexCount > indexes.length) {
                growIndexes();
            }
        }

        indexes[item] = value;
    }

    public void addItem(PivotElement value) {
        setItem(itemCount, value);
    }

    public void addIndex(int value) {
        setIndex(indexCount, value);
    }

    public void removeItemAt(int item) {
        // Shift up
        System.arraycopy(items, item + 1, items, item, itemCount - item - 1);
        // Nulls the vacated last slot so the array keeps no reference beyond the count.
        items[--itemCount] = null;
    }

    protected void growItems() {
        PivotElement[] temp = new PivotElement[items.length * 2];
        System.arraycopy(items, 0, temp, 0, items.length);
        items = temp;
    }

    protected void growIndexes() {
        int[] temp = new int[indexes.length * 2];
        System.arraycopy(indexes, 0, temp, 0, indexes.length);
        indexes = temp;
    }

    @Override
    FilterTarget getTarget() {
        return this.target;
    }

    @Override
    protected boolean isItemFilter() {
        return true;
    }

    /**
     * Re-resolves the target cell and its items from the stored indexes.
     */
    @Override
    void relink() {
        if (context.isByReference()) {
            // Only by-reference filters are rebuilt: the target becomes the model cell at
            // groupIndex, and each stored index is turned back into that cell's element. Rebuilt
            // elements are appended after any the filter already holds.
            Cell me = ((SheetModel) context.getModel()).getCell(groupIndex);
            target = me;
            int c = indexCount;

            if (c > 0) {
                ensureItemCapacity(c);

                for (int i = 0 ; i < c ; i++) {
                    this.addItem(me.getElement(indexes[i]));
                }
            }
        }
    }

    @Override
    boolean isSameAs(PivotFilter s) {
        if (s instanceof PivotItemFilter) {
            PivotItemFilter sr = (PivotItemFilter) s;

            // Equal when target, full-row setting, flags and count all match and each element of
            // this filter occurs somewhere in the other's elements, so order does not matter: {a,
            // b} and {b, a} compare equal.
            if (target == sr.target &&
                    fullRow == sr.fullRow &&
                    flags == sr.flags &&
                    this.itemCount == ((PivotItemFilter) s).itemCount) {
                int i = 0;

                for (i = 0 ; i < itemCount ; i++) {
                    int j = 0;

                    while ((j < itemCount) && items[i] != ((PivotItemFilter) s).items[j]) {
                        j++;
                    }

                    if (j == itemCount) {
                        // not found
                        break;
                    }
                }

                if (i == itemCount) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tests to see if the filter can match a span item in a spill range
     */
    @Override
    boolean matchesSpan(SpillRange data, CellSpan.ItemList items, int selectedItem) {
        Worksheet context = data.getWorksheet();
        FilterableField c = resolveTarget(context);

        if (c != null) {
            PivotAxis chain = c.getAxis();

            // The target field sits on a different axis from this range, so no span position can
            // be checked. Instead, the filter matches if any of its elements could still appear on
            // that other axis.
            if (chain != data) {
                if (chain instanceof SpillRange) {
                    for (int i = 0 ; i < getItemCount() ; i++) {
                        PivotItem s = ((FormulaChain) c).getSnapshot(getItem(i).getIndex());
                        // On another spill range an element counts when its snapshot is not
                        // hidden, not sorted out, and stands for a field value.
                        if (!s.isHidden() && !s.isSorted() && s.getField() != null) {
                            return true;
                        }
                    }

                    return false;
                }

                if (chain instanceof PivotLayout) {
                    PivotItem pending = ((FormulaChain) c).getPendingCell();

                    for (int i = 0 ; i < getItemCount() ; i++) {
                        PivotItem pi = ((FormulaChain) c).getSnapshot(getItem(i).getIndex());

                        // On a layout with no pending cell, any unhidden element counts, or any
                        // element at all when the worksheet shows hidden items; when there is a
                        // pending cell, only that cell counts.
                        if ((pending == null && (!pi.isHidden() || data.getWorksheet().showsHiddenItems())) ||
                                (pending != null && pending == pi)) {
                            return true;
                        }
                    }

                    return false;
                }

                return false;
            }

            // compute whether the target has selected
            int i = data.getPosition(c);

            // i is the target field's position in this range. Positions past selectedItem are not
            // yet chosen, so they are not restricted and fall through to true.
            if (i <= selectedItem) {
                PivotElement test = (PivotElement) items.get(i);

                if (test instanceof PivotItem) {
                    for (i = 0 ; i < getItemCount() ; i++) {
                        if (((PivotItem) test).getField() == getItem(i)) {
                            return true;
                        }
                    }
                }

                return false;
            }
        }

        // Reached when the target cannot be resolved or its position lies past selectedItem; both
        // cases count as a match.
        return true;
    }
}
