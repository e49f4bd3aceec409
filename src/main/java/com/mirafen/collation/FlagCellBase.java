package com.mirafen.collation;

import java.lang.reflect.Array;

/**
 * Base of the formula engine's objects (tokens, formulas, compilers, evaluators): a copyable
 * object that is released once.
 */
public class FlagCellBase extends AbstractArray
{
    private boolean released;

    public FlagCellBase()
    {
    }

    protected FlagCellBase(FlagCellBase source, CopyInfo info)
    {
        super(source, info);
    }

    /**
     * Marks this object released; true the first time, false when it already was.
     */
    protected boolean markReleased()
    {
        if (released)
            return false;
        released = true;
        return true;
    }

    /**
     * Releases what the object holds. The base holds nothing.
     */
    public void release()
    {
    }

    /**
     * Returns an array of the component type that holds at least {@code size} elements, growing
     * the given one by {@code extra} more elements when it is too short; the elements are kept.
     */
    protected static Object[] checkSize(Class type, Object[] array, int size, int extra)
    {
        if (array != null && array.length >= size)
            return array;
        Object[] grown = (Object[]) Array.newInstance(type, size + Math.max(extra, 0));
        if (array != null)
            System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }
}
