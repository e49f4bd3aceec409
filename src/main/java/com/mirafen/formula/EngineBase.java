package com.mirafen.formula;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base of the recalc engine as a copyable object. A copy first runs {@link #copyHeader}, where
 * the engine registers itself under {@link #copyKey} so that the objects copied with it (formulas,
 * links, names) find the engine they belong to, and then copies the engine's tables.
 */
public class EngineBase extends AbstractArray
{
    /** The key an engine registers itself under in a copy's CopyInfo. */
    protected final Object copyKey = new Object();

    public EngineBase()
    {
    }

    @Override
    public void copy(CopyableValue source, CopyInfo info)
    {
        copyHeader(info, info, false);
        super.copy(source, info);
    }

    /**
     * Prepares a copy: the source engine's key is mapped to this engine in the outer context, so
     * that objects of the source engine resolve to this one.
     *
     * @param context the context the copy is made in
     * @param copy the CopyInfo of this copy
     * @param dataOnly only values are copied, no structure
     */
    protected void copyHeader(CopyInfo context, CopyInfo copy, boolean dataOnly)
    {
        if (context != null && context != copy)
            context.register(copyKey, this);
    }
}
