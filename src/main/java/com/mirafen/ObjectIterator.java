package com.mirafen;

/**
 * Walks the drawing objects of a document (ViewDocument.objects): first() goes to the first and
 * next() to the next, each true when there is one; the field object is the object reached.
 */
public class ObjectIterator {
    private final ViewDocument.ObjectList list;

    private int index = -1;

    /** the object reached, null before the first and after the last */
    public GRObject object;

    public ObjectIterator(ViewDocument.ObjectList list) {
        this.list = list;
    }

    public boolean first() {
        index = -1;
        return next();
    }

    public boolean next() {
        index++;
        object = list.get(index);
        return object != null;
    }
}
