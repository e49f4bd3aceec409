package com.mirafen.collation;

/**
 * Base of contents that hold their values in numbered rows (the data of a chart object): the
 * number of rows, the default value of a row without data, and a helper that shapes a nested
 * array into rows of cells.
 */
public abstract class IndexedArray extends AbstractArray {
    public IndexedArray() {
    }

    protected IndexedArray(IndexedArray source, CopyInfo info) {
        super(source, info);
    }

    /** The number of rows; none in the base. */
    public int size() {
        return 0;
    }

    public int getCount() {
        return size();
    }

    /** A row beyond the rows held is empty. */
    public boolean isRowEmpty(int index) {
        return index < 0 || index >= size();
    }

    /**
     * The value a row without data shows: its number, counted from 1 (the categories 1, 2, 3 of
     * a chart without category labels).
     */
    public Cell getDefaultValue(int row) {
        return new Cell((double) (row + 1));
    }

    /**
     * Makes target a list of count rows, each a list of the given element class; rows already
     * there are kept.
     */
    public static void setArrayOfArrays(NestedArray target, Class elementType, int count) {
        int current = target.size();
        target.setSize(count, true);
        for (int i = 0; i < count; i++) {
            Object row = i < current ? target.get(i) : null;
            if (!(row instanceof NestedArray))
                target.set(i, new NestedArray(elementType));
        }
    }
}
