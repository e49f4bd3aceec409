package com.mirafen;

/**
 * Walks the drawing objects of a document (VD.Q): a() goes to the first and c() to the next, each
 * true when there is one; the field a is the object reached.
 */
public class RZ {
    private final VD.ObjectList list;

    private int index = -1;

    /** the object reached, null before the first and after the last */
    public GRObject a;

    public RZ(VD.ObjectList list) {
        this.list = list;
    }

    public boolean a() {
        index = -1;
        return c();
    }

    public boolean c() {
        index++;
        a = list.get(index);
        return a != null;
    }
}
