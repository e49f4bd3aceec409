package com.mirafen.formula;

import com.mirafen.biff.ValueSlot;

/**
 * The value slots the engine made for one source from the named parts of one of its tables
 * (CalcEngine.refreshSelection): slot i comes from part i.
 */
public class ValueBuffer extends FlagCell
{
    /** What the slots are made for. */
    public Object source;

    public ValueSlot[] slots;

    public ValueBuffer(Object source)
    {
        this.source = source;
    }

    @Override
    public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo info)
    {
        return new ValueBuffer(source);
    }

    @Override
    public void copy(com.mirafen.collation.CopyableValue other, com.mirafen.collation.CopyInfo info)
    {
        source = ((ValueBuffer) other).source;
        slots = null;
    }

    @Override
    public int compare(com.mirafen.collation.CopyableValue other)
    {
        return other instanceof ValueBuffer && ((ValueBuffer) other).source == source ? 0 : 1;
    }
}
