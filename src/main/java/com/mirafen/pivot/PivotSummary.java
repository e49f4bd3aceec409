/*
 * Keeps an ordered list of primary values and a sparse list of secondary values for a summary
 * field, together with visible, sorted and weight settings. Calls that add, set, insert, count or
 * sort items act on the primary list. The source-item accessors read from the row source or the
 * column source, depending on isRowField. Subclasses supply how the total and the average are
 * computed and stored.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base for summary fields holding a primary and a secondary item list.
 */
public abstract class PivotSummary extends SummaryBase {
    private final CellValue.ValueList primaryItems;
    private final CellValue.ValueList secondaryItems;
    private double weight;
    private boolean visible;
    private boolean sorted;

    public PivotSummary(Cell parent, Cell fmlClz, int paramCount, int returnType) {
        super(parent, fmlClz);
        this.primaryItems = new CellValue.ValueList();
        // paramCount only reserves room; the list starts empty.
        this.primaryItems.ensureCapacity(paramCount);
        this.secondaryItems = new CellValue.ValueList();
        // The secondary list is sparse, so set can place values at scattered positions; returnType
        // serves only as its starting capacity.
        this.secondaryItems.setSparse();
        this.secondaryItems.ensureCapacity(returnType);
        visible = true;
        // New summaries start visible and sorted, and weight starts at 0.
        sorted = true;
    }

    @Override
    public void copyFrom(CopyableValue obj, CopyInfo info) {
        PivotSummary fld = (PivotSummary) obj;
        visible = fld.visible;
        sorted = fld.sorted;
        weight = fld.weight;
        // Primary items are copied before the superclass state and secondary items after it.
        primaryItems.copy(fld.primaryItems, info);
        super.copyFrom(obj, info);
        secondaryItems.copyItems(fld.secondaryItems, info);
    }

    /**
     * Adds a primary item
     */
    @Override
    public void addItem(CellValue val) {
        this.primaryItems.add((Object) val);
    }

    /**
     * Sets item for field
     */
    @Override
    protected void setItem(CellValue val, int i) {
        primaryItems.set(i, val);
    }

    /**
     * Inserts item
     */
    @Override
    protected void insertItem(CellValue val, int i) {
        primaryItems.insert(val, i);
    }

    /**
     * Removes all primary items
     */
    protected void resetPrimary() {
        primaryItems.setSize(0);
    }

    @Override
    protected CellValue getSourceItem(int i) {
        // Row fields read from the row source and all other fields from the column source. The
        // secondary and count accessors below make the same choice, so an index read through one
        // accessor matches the same source in the others.
        return isRowField() ? getRowSource().getItem(i) :
            getColumnSource().getItem(i);
    }

    @Override
    protected CellValue getSourceSecondaryItem(int i) {
        return isRowField() ? getRowSource().getSecondaryItem(i) :
            getColumnSource().getSecondaryItem(i);
    }

    @Override
    protected int getSourceItemCount() {
        return isRowField() ?
            getRowSource().getItemCount() :
            getColumnSource().getItemCount();
    }

    /**
     * Returns the primary item at the index
     *
     * @param i
     * @return
     */
    @Override
    protected CellValue getItem(int i) {
        return this.primaryItems.get(i);
    }


    protected CellValue findItem(CellValue f) {
        // Returns the stored item that indexOf matched to f, which may be a different object from
        // f, or null when nothing matches.
        int pi = this.primaryItems.indexOf((CopyableValue) f);

        if (pi >= 0) {
            return getItem(pi);
        }

        return null;
    }

    @Override
    protected CellValue getSecondaryItem(int i) {
        return this.secondaryItems.get(i);
    }

    /**
     * The number of primary items
     */
    @Override
    protected int getItemCount() {
        return this.primaryItems.size();
    }

    protected void clearPrimary() {
        this.primaryItems.clear();
    }

    protected void setPrimaryCount(int i) {
        // Reserves capacity only; the item count does not change.
        this.primaryItems.ensureCapacity(i);
    }

    protected void clearSecondary(int i) {
        this.secondaryItems.remove(i, false);
    }

    protected void setSecondary(int i, CellValue f) {
        this.secondaryItems.set(i, f);
    }

    @Override
    protected void sortItems() {
        // Sorts only the primary list; secondary values keep their positions.
        this.primaryItems.sort();
    }

    protected void clearItems() {
        this.primaryItems.reset();
    }

    protected abstract double computeTotal();

    protected abstract double computeAverage();

    protected abstract void setTotal(double value);

    protected abstract void setAverage(double value);

    public boolean isVisible() { return visible; }

    public void setVisible(boolean b) {
        this.visible = b;
    }

    public boolean isSorted() {
        return sorted;
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double dev) {
        weight = dev;
    }
}
