package com.mirafen.pivot;

import com.mirafen.collation.CellWriter;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

/**
 * A PivotItem is a hierarchical label item.
 * PivotItems belong to a FormulaChain.
 */

public class PivotItem extends com.mirafen.collation.CollatedItem implements PivotElement {
    /**
     * Maps a depth index to a level value. For example, getLevel(0) returns 2 and getLevel(10)
     * returns 12. An index outside 0..10 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] levels = new int[]{
            2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
    };
    private final FormulaChain owner;
    private final int position;
    private final CellValue field;
    private StringSink label;
    private boolean expanded;
    // state flags
    private byte state = 0;
    private PivotItem parent;

    protected PivotItem(FormulaChain list, int position, CellValue fld, StringSink label) {
        this.owner = list;
        this.position = position;
        this.field = fld;
        this.label = label;
    }

    protected PivotItem(FormulaChain list, CellValue fld) {
        this(list, 0, fld, null);
    }

    /**
     * Creates a copy of this item for the given copy context.
     *
     * @param info a parametr block.
     * @return a result.
     */
    @Override
    public com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
        // Only owner, position and field are copied here. State, label and parent are filled in by
        // copyFrom.
        FormulaChain l = (FormulaChain) owner.getCopy(info);
        CellValue fl = null;

        if (this.field != null) {
            fl = field.getCopy(info);
        }

        PivotItem result = new PivotItem(l, position, fl, null);

        return result;
    }

    @Override
    public void copyFrom(com.mirafen.collation.CopyableValue obj, com.mirafen.collation.CopyInfo info) {
        PivotItem smf = (PivotItem) obj;
        this.state = smf.state;

        if (smf.label != null) {
            // The label is given its own StringSink, so later setLabel calls on the copy do not
            // change the source's label.
            this.label = new com.mirafen.collation.StringSink(smf.label);
        } else {
            this.label = null;
        }

        super.copyFrom(obj, info);

        // copy parent
        if (smf.parent != null) {
            // The parent is resolved through the same CopyInfo, so a copied tree links to copied
            // parents.
            this.parent = (PivotItem) smf.parent.getCopy(info);
        } else {
            this.parent = null;
        }
    }

    /**
     * Compares these two objects for order.
     *
     * @param o    the object to compare to.
     * @param info collation parameters.
     * @return a negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     * @throws ClassCastException if the specified object's type prevents it
     *                            from being compared to this Object.
     */
    @Override
    public int compare(com.mirafen.collation.CopyableValue o, com.mirafen.collation.CollateInfo info) {
        PivotItem obj = (PivotItem) o;
        // Ordering goes entirely by field. An item with a null field, such as one made with fld
        // null, throws NullPointerException here.
        return this.getField().compare(obj.getField(), info);
    }

    static protected int getLevel(int level) {
        return levels[level];
    }

    /**
     * Show/Hide this item
     *
     * @param b iff true then hide
     */
    final protected void setHidden(boolean b) {
        setStateBit((byte) 1, b);
        // The owner is notified after the bit changes, so it sees the new state.
        owner.notifyHidden(isHidden());
    }

    /**
     * Collapse this item
     *
     * @param b
     */
    final protected void setCollapsed(boolean b) {
        setStateBit((byte) 2, b);
        owner.notifyCollapsed(isCollapsed());
    }

    final protected void setPinned(boolean b) {
        setStateBit((byte) 4, b);
    }

    final protected void setSorted(boolean b) {
        setStateBit((byte) 8, b);
    }

    private void setStateBit(byte bit, boolean b) {
        if (b) {
            state |= bit;
        } else {
            state &= ~bit;
        }
    }

    /**
     * Set this element as having keyboard selection
     */
    public void select() {
        state |= 16;
    }

    public void deselect() {
        state &= ~16;
    }

    /**
     * Test if label is hidden.
     *
     * @return true if this item is to be hidden
     */
    final protected boolean isHidden() {
        return (state & 1) != 0;
    }

    /**
     * Tests if this item is collapsed
     *
     * @return true if this item is collapsed
     */
    final protected boolean isCollapsed() {
        return (state & 2) != 0;
    }

    /**
     * Tests if this item is pinned
     *
     * @return true if this item is pinned
     */
    final protected boolean isPinned() {
        return (state & 4) != 0;
    }

    /**
     * Tests if this item is sorted
     *
     * @return true if this item is sorted
     */
    final protected boolean isSorted() {
        return (state & 8) != 0;
    }

    public final boolean isSelected() {
        return (state & 16) != 0;
    }

    /**
     * True while the item is selected.
     */
    public boolean isFlagged() {
        return isSelected();
    }

    /**
     * Moves the item to the position in its field.
     */
    public void moveTo(int index) throws PivotException {
        setOrder(index);
    }

    /**
     * Tests if this item is expanded.
     *
     * @return the expanded state
     */
    protected boolean isExpanded() {
        return expanded;
    }

    protected void setExpanded(boolean b) {
        this.expanded = b;
    }

    /**
     * Only position 0 counts as root. The two-argument constructor always creates a root item.
     */
    protected boolean isRoot() {
        return position == 0;
    }

    protected int getPosition() {
        return position;
    }

    protected CellValue getField() {
        return field;
    }

    protected void setParent(PivotItem parent) {
        this.parent = parent;
    }

    protected PivotItem getParent() {
        return parent;
    }

    /**
     * Returns the list this item belongs to.
     *
     * @return a FormulaChain
     */
    final protected FormulaChain getOwner() {
        return owner;
    }

    /**
     * Tests if is an all summary row
     *
     * @return When true, a summary for all items
     */
    public boolean isGrandTotal() {
        return false;
    }

    /**
     * Tests if this item is a subtotal
     *
     * @return When true, item is a subtotal
     */
    public boolean isSubtotal() {
        return false;
    }

    /**
     * Sets the overriding label, or updates the existing one.
     *
     * @param label
     */
    public void setLabel(StringSink label) {
        // The first label is copied into a new sink. After that the same sink is updated in place,
        // so anyone holding getLabel() sees the change.
        if (this.label == null) {
            this.label = new StringSink(label);
        } else {
            this.label.set(label);
        }
    }

    /**
     * Test if an overriding label is set.
     *
     * @return true if the default implied label is overridden
     */
    protected boolean hasLabel() {
        return (label != null);
    }

    /**
     * Returns the overriding label.
     *
     * @return when null field label is used, otherwise an overridden label has been set
     */
    protected StringSink getLabel() {
        return label;
    }

    /**
     * Returns the worksheet for this item's owner.
     *
     * @return a Worksheet.
     */
    final protected Worksheet getContext() {
        return getOwner().getWorksheet();
    }

    /**
     * Returns the collation settings of the owner
     *
     * @return Then the format specifier
     */
    final public CollationSource getFormatSettings() {
        return getOwner().getCollationSource();
    }

    /**
     * Returns the overriding label, or the implied one if none is set
     *
     * @return Then the current label for displaying
     */
    public StringSink getDisplayLabel() {
        StringSink buffer = this.label;

        if (buffer == null) {
            // The computed label is not cached. It is rebuilt on every call while no override is
            // set.
            buffer = computeValue();
        }

        return buffer;
    }

    /**
     * Computes the implied label from the field
     *
     * @return Then the current label for displaying
     */
    public StringSink computeValue() {
        StringSink result = null;

        CellValue fld = getField();

        if (fld != null) {
            FormulaChain owner = getOwner();
            Worksheet sm = getContext();
            CollationSource ref = getFormatSettings();

            // Totals and group values take their caption from the owner. The boolean selects the
            // total caption form.
            if (fld instanceof TotalValue) {
                result = owner.getCaption(fld.getId(), true);
            } else if (fld.isGroupValue()) {
                result = owner.getCaption(fld.getId(), false);
            } else {
                // Convert field to string
                result = fld.toText(ref);

                // An empty text falls back to the worksheet's blank label, then to its default.
                if (result == null || result.isEmpty()) {
                    // Empty label: use the worksheet's blank label
                    result = sm.getBlankLabel();

                    if (result == null) {
                        result = sm.getDefaultBlankLabel();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns the position of this item within its owner.
     *
     * @return A Position.
     */
    public int getOrder() {
        return getOwner().indexOf((PivotElement) this);
    }

    public void setOrder(int index) throws PivotException {
        // Moving to the current position does nothing, not even the lock check or the refresh.
        if (getOrder() == index) {
            return;
        }

        FormulaChain owner = getOwner();

        if (owner.isOrderLocked()) {
            throw new PivotException(PivotException.ITEM_MOVE_DENIED);
        }

        int left = owner.getItemCount();

        // An out-of-range index, including a negative one, moves the item to the end.
        if (index < 0 || index >= left) {
            index = left - 1;
        }

        owner.moveItem(index, getOrder());
        this.getContext().refresh();
    }

    /**
     * Tests if this item is pinned
     *
     * @return true if this item is pinned
     */
    public boolean getPinned() {
        return isPinned();
    }

    /**
     * Tests if this item is visible
     *
     * @return true if this item is to be shown
     */
    public boolean getVisible() {
        return !isHidden();
    }

    /**
     * Tests if this item shows its detail
     *
     * @return true if this item is not collapsed
     */
    public boolean getShowDetail() {
        return !isCollapsed();
    }

    protected void writeValue(CellWriter entry) {
        if (this.field != null) {
            // The override label wins over the field's value. A null field writes a blank cell
            // even if a label is set.
            if (this.label != null) {
                entry.writeText(this.label);
                // Write final overridden label
            } else {
                field.writeTo(entry);
            }
        }
        else {
            // no field header - set blank
            entry.writeBlank();
        }
    }

    /**
     * Sets the label associated with this element.
     *
     * @param value
     */
    public void setLabelText(String value) {
        this.setLabel(new StringSink(value));
    }

    /**
     * Has no effect for this item.
     *
     * @param b
     */
    public void setSubtotals(boolean b) {
    }

    /**
     * Shows or hides the detail of this item
     *
     * @param b
     */
    public void setShowDetail(boolean b) {
        this.setCollapsed(!b);
    }

    /**
     * Pins or unpins this item
     *
     * @param b
     */
    public void setPinnedState(boolean b) {
        this.setPinned(b);
    }

    /**
     * Has no effect for this item.
     *
     * @param b
     */
    public void setBlankLine(boolean b) {
    }

    /**
     * Has no effect for this item.
     *
     * @param b
     */
    public void setPageBreak(boolean b) {
    }

    /**
     * Has no effect for this item.
     *
     * @param b
     */
    public void setLabelEditing(boolean b) {
    }

    /**
     * Return the label text.
     *
     * @return a String.
     */
    public String getLabelText() {
        StringSink sink = getLabel();
        return sink != null ? sink.toString() : null;
    }

    /**
     * Always false for this item.
     *
     * @return
     */
    public boolean hasSubtotals() {
        return false;
    }

    /**
     * Always false for this item.
     *
     * @return
     */
    public boolean hasBlankLine() {
        return false;
    }

    /**
     * Returns the field index for a root item, otherwise -1.
     *
     * @return
     */
    public int getFieldIndex() {
        // Only root items report a field index. For a root item with a null field this throws.
        return isRoot()? getField().getIndex():-1;
    }

    /**
     * Always false for this item.
     *
     * @return
     */
    public boolean hasPageBreak() {
        return false;
    }

    /**
     * Always true for this item.
     *
     * @return
     */
    public boolean isLabelEditable() {
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // State the field, the layout and the record readers reach
    // ---------------------------------------------------------------------------------------------

    private int targetIndex;
    private int viewIndex;
    private boolean missing;
    private boolean calculated;
    private boolean detailHidden;
    private boolean editable;

    /**
     * The position of the item in its field's list.
     */
    @Override
    public int getIndex() {
        return getOwner().indexOf((PivotElement) this);
    }

    /**
     * True for an item that stands for a value of the cache field; the subtotal items a field
     * adds have none.
     */
    public boolean isLinked() {
        return field != null;
    }

    /**
     * True for a synthetic (subtotal) item.
     */
    public boolean isAutomatic() {
        return field == null;
    }

    /**
     * True when the item's value is no longer in the cache.
     */
    public boolean isRemoved() {
        return missing;
    }

    public boolean isMissing() {
        return missing;
    }

    public void setMissing(boolean b) {
        missing = b;
    }

    /**
     * True when records with the item are left out: its value is gone from the cache.
     */
    public boolean isDisabled() {
        return missing;
    }

    /**
     * True when the item is shown.
     */
    public boolean isVisible() {
        return !isHidden();
    }

    public void setVisibility(boolean visible) {
        if (visible == isHidden()) {
            setHidden(!visible);
        }
    }

    /**
     * True when the item takes part in the field's shown items: an automatic show did not leave it
     * out (sorted).
     */
    public boolean isIncluded() {
        return !isHidden() && !missing && !isSorted();
    }

    /**
     * True when a hidden item still counts as shown: a pinned one.
     */
    public boolean isForced() {
        return isPinned();
    }

    /**
     * True when the item counts among the field's selected items.
     */
    public boolean isCounted() {
        return isSelected() && !missing;
    }

    /**
     * Shows or collapses the item's detail.
     */
    public void setDetail(boolean b) {
        if (b == isCollapsed()) {
            setCollapsed(!b);
        }
    }

    public boolean isDetailHidden() {
        return detailHidden;
    }

    public void setDetailHidden(boolean b) {
        detailHidden = b;
    }

    /**
     * True for a calculated item, whose values come from a formula over other items.
     */
    public boolean isCalculated() {
        return calculated || (field != null && field.isDerived());
    }

    public void setCalculated(boolean b) {
        calculated = b;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean b) {
        editable = b;
    }

    /**
     * Takes the item's value again after the cache was refreshed: an item whose value is in the
     * cache is no longer missing.
     */
    public void update() {
        if (field != null) {
            missing = field.isMissing();
        }
    }

    public int getTargetIndex() {
        return targetIndex;
    }

    public void setTargetIndex(int index) {
        targetIndex = index;
    }

    public void setViewIndex(int index) {
        viewIndex = index;
    }

    /**
     * The text the item shows.
     */
    public StringSink getRangeOrDefault() {
        return getDisplayLabel();
    }

    public boolean hasCustomName() {
        return hasLabel();
    }

    public StringSink getName() {
        return getLabel();
    }

    public void setName(com.mirafen.collation.TextBuffer text) {
        setLabel(new StringSink(text.toString()));
    }

    /**
     * The cache item the item stands for, or null.
     */
    public CacheItem getCacheItem() {
        return field instanceof CacheItem ? (CacheItem) field : null;
    }

    /**
     * The field the item belongs to, as the pivot area conditions name it.
     */
    public FormulaChain getGroup() {
        return owner;
    }

    @Override
    public StringSink getValue() {
        return getDisplayLabel();
    }

    @Override
    public boolean isActive() {
        return !isHidden() && !missing;
    }

    @Override
    public int sortKey() {
        return getIndex();
    }

    /**
     * The items of a field, in their order.
     */
    public static class ItemList extends PivotItemList {
        public ItemList() {
        }

        @Override
        protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
            return new ItemList();
        }

        public int count() {
            return size();
        }

        @Override
        public PivotItem get(int index) {
            return (PivotItem) super.get(index);
        }

        public void insert(PivotItem item, int index) {
            insertWithGrow(Math.min(Math.max(index, 0), size()), item);
        }

        public void setSize(int size, boolean exact) {
            resize(size, exact);
        }

        /**
         * Drops the empty places.
         */
        public void pack() {
            for (int i = size(); --i >= 0;) {
                if (get(i) == null) {
                    removeRange(i, 1);
                }
            }
        }

        /**
         * Drops the empty places from the position on, so the items after them move up.
         */
        public void renumber(int from) {
            for (int i = size(); --i >= from;) {
                if (get(i) == null) {
                    removeRange(i, 1);
                }
            }
        }

        /**
         * Remembers the present order, so a sort can be undone.
         */
        public void resetOrder() {
            for (int i = 0; i < size(); i++) {
                if (get(i) != null) {
                    get(i).setTargetIndex(i);
                }
            }
        }

        /**
         * Sorts the items by their field's order.
         */
        public void sort(boolean descending) {
            sortBy(null, descending);
        }

        /**
         * While the owner's value pass sorts (its updating flag up), items that stand for values
         * are ordered by the values the pass computed for them; equal values keep the field's order.
         */
        @Override
        protected int compare(com.mirafen.collation.CopyableValue o1, com.mirafen.collation.CopyableValue o2, com.mirafen.collation.CollateInfo info) {
            PivotItem p1 = (PivotItem) o1;
            PivotItem p2 = (PivotItem) o2;
            FormulaChain owner = p1.getOwner();
            if (owner.isUpdating() && owner.hasOnRecalcDone() && p1.isLinked() && p2.isLinked()) {
                double v1 = owner.getCalcPass().valueAt(p1.getField().getPosition());
                double v2 = owner.getCalcPass().valueAt(p2.getField().getPosition());
                if (v1 != v2) {
                    return v1 < v2 ? -1 : 1;
                }
            }
            return super.compare(o1, o2, info);
        }

        /**
         * Puts the items of a new field in their values' order.
         */
        public void applyDefaultOrder() {
            sortBy(null, false);
            resetOrder();
        }

        /**
         * The position of the item shown with the name, or -1.
         */
        public int find(StringSink name) {
            return indexOfLabel(name);
        }

        public void ensureCapacity(int count) {
            super.ensureCapacity(count);
        }
    }

    /**
     * The items a lookup names, one for each field it names.
     */
    public static class Array {
        private final java.util.ArrayList<PivotItem> items = new java.util.ArrayList<PivotItem>();

        public Array() {
        }

        public void clear() {
            items.clear();
        }

        public void add(Object item) {
            items.add((PivotItem) item);
        }

        public int size() {
            return items.size();
        }

        public PivotItem get(int index) {
            return items.get(index);
        }
    }

    public static class PivotItemList extends com.mirafen.collation.TypedList {
        private PivotItem[] items;

        @Override
        protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
            return new PivotItemList();
        }

        @Override
        protected void setArray(Object[] o) {
            super.setArray(o);
            items = (PivotItem[]) o;
        }

        protected PivotItem itemAt(int i) {
            return items[i];
        }

        protected int indexOfLabel(com.mirafen.collation.StringSink name) {
            com.mirafen.collation.CollationSource info = null;
            int pCount = size();

            // Searches from the end backwards, so when labels repeat the last match is returned.
            // The compare ignores case (third argument true).
            while (--pCount >= 0) {
                PivotItem cLabel = itemAt(pCount);

                // Collation settings are read from the first item visited and reused for all the
                // others.
                if (info == null) {
                    info = cLabel.getFormatSettings();
                }


                StringSink text = cLabel.getDisplayLabel();

                if (text != null && text.compare(info, name, true) == 0) {
                    return pCount;
                }
            }

            return -1;
        }

        @Override
        protected int compare(com.mirafen.collation.CopyableValue o1, com.mirafen.collation.CopyableValue o2, com.mirafen.collation.CollateInfo info) {
            PivotItem p1 = (PivotItem) o1;
            PivotItem p2 = (PivotItem) o2;

            FormulaChain cCache = p1.getOwner();
            com.mirafen.collation.CollationSource collation = cCache.getCollationSource();

            // Sorted items stay at one end when sorting is manual or disabled. The end is the
            // front, or the back if descending. Two such items compare equal.
            if (p1.isSorted() && (cCache.isSortEnabled() && cCache.isManualSort() ||
                    !cCache.isSortEnabled())) {
                return p2.isSorted() ? 0 : (cCache.isDescending() ? 1 : -1);
            }

            if (p2.isSorted() && (cCache.isSortEnabled() && cCache.isManualSort() ||
                    !cCache.isSortEnabled())) {
                return cCache.isDescending() ? -1 : 1;
            }

            if (p1.isRoot()) {
                if (p2.isRoot()) {
                    if (cCache.isSortByIndex() && !cCache.isManualSort()) {
                        // This never returns 0, even for equal indexes, so the order between equal
                        // keys depends on the sort algorithm.
                        return (p1.getField().getIndex() <= p2.getField().getIndex()) ? -1 : 1;
                    }

                    if (!cCache.isManualSort() && p1.getField().getTypeRank() !=
                            p2.getField().getTypeRank()) {
                        return (p1.getField().getTypeRank() <=
                                p2.getField().getTypeRank()) ?
                                -1 : 1;
                    }

                    if (cCache.getCustomList() == null) {
                        return ((byte) ((p1.getField().compareValue(collation, p2.getField(), true,
                                true) <= 0) ? -1 : 1));
                    } else {
                        // Get custom sort order indexes
                        double v1 = cCache.getCustomOrder().rankOf(p1.getField().getIndex());
                        double v2 = cCache.getCustomOrder().rankOf(p2.getField().getIndex());

                        if (v1 > v2) {
                            return 1;
                        } else if (v1 < v2) {
                            return -1;
                        } else if (p1.getField().getTypeRank() !=
                                p2.getField().getTypeRank()) {
                            return (p1.getField().getTypeRank() <=
                                    p2.getField().getTypeRank()) ?
                                    -1 : 1;
                        } else if (cCache.isSortByIndex()) {
                            return (p1.getField().getIndex() <=
                                    p2.getField().getIndex()) ?
                                    -1 : 1;
                        } else {
                            return ((byte) ((p1.getField().compareValue(collation, p2.getField(), true,
                                    true) <= 0) ? -1 : 1));
                        }
                    }
                } else {
                    // Root items come before non-root items, unless the order is descending. Two
                    // non-root items compare equal.
                    return cCache.isDescending() ? -1 : 1;
                }
            } else if (p2.isRoot()) {
                return cCache.isDescending() ? 1 : -1;
            } else {
                return 0;
            }
        }

        public PivotItemList() {
            super(PivotItem.class);
        }
    }
}
