package com.mirafen.collation;

import java.lang.reflect.Array;

/**
 * Base of the formula engine's objects (tokens, formulas, compilers, evaluators): a copyable
 * object that is released once.
 */
public class FlagCellBase extends AbstractArray {
    private boolean released;

    /** Position in the engine table that holds this entry; -1 while it is in none. */
    private int slotIndex = -1;

    /** Set while something still refers to the entry (mark-and-sweep and file writing). */
    private boolean used;

    public FlagCellBase() {
    }

    /**
     * Marks this object released; true the first time, false when it already was.
     */
    protected boolean markReleased() {
        if (released)
            return false;
        released = true;
        return true;
    }

    /**
     * Releases what the object holds. The base holds nothing.
     */
    public void release() {
    }

    /**
     * Returns an array of the component type that holds at least {@code size} elements, growing
     * the given one by {@code extra} more elements when it is too short; the elements are kept.
     */
    public static Object[] checkSize(Class type, Object[] array, int size, int extra) {
        if (array != null && array.length >= size)
            return array;
        Object[] grown = (Object[]) Array.newInstance(type, size + Math.max(extra, 0));
        if (array != null)
            System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }

    public int getIndex() {
        return slotIndex;
    }

    public void setIndex(int index) {
        slotIndex = index;
    }

    /**
     * Records the position the engine table gave this entry.
     */
    public void assignSlot(int index) {
        slotIndex = index;
    }

    /**
     * Marks the entry as still referred to.
     */
    public void markUsed() {
        used = true;
    }

    public void touch() {
        used = true;
    }

    public boolean isUsed() {
        return used;
    }

    public boolean isReferenced() {
        return used;
    }

    public void clearUsed() {
        used = false;
    }
}
