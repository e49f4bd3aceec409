package com.mirafen.collation;

/**
 * A list that collects distinct values of one class (e.g. the number formats in use), sorted or
 * in the order they were added, compared with a collation when given one.
 */
public class ArrayBuilder extends NestedArray {
    private boolean sorted;
    private boolean unique;
    private CollateInfo collateInfo;

    public ArrayBuilder(Class type) {
        super(type);
    }

    public void init(boolean unique, boolean sorted, CollateInfo collateInfo) {
        this.unique = unique;
        this.sorted = sorted;
        this.collateInfo = collateInfo;
        clear();
    }

    public void setSorted(boolean sorted) {
        this.sorted = sorted;
        if (sorted)
            sort();
    }

    @Override
    public int add(Object element) {
        if (unique && element != null) {
            int n = size();
            for (int i = 0; i < n; i++) {
                Object e = get(i);
                if (e == element || (e != null && (collateInfo != null
                        ? ((CopyableValue) e).compare((CopyableValue) element, collateInfo) == 0 : e.equals(element))))
                    return i;
            }
        }
        int index = super.add(element);
        if (sorted) {
            sort();
            for (int i = size() - 1; i >= 0; i--)
                if (get(i) == element)
                    return i;
        }
        return index;
    }
}
