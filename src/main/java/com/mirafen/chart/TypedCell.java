/*
 * A text element whose kind, fixed at construction and copied by copyFrom, picks the parent it
 * inherits font and style index from: kind 1 uses config.primaryText, any other kind
 * config.defaults.text.
 */
package com.mirafen.chart;

import com.mirafen.collation.Copyable;

public class TypedCell extends LayoutModel
{
    private short kind;

    TypedCell(Config config, short kind)
    {
        super(config);

        this.kind = kind;
    }

    protected TypedCell(TypedCell obj, com.mirafen.collation.CopyInfo evalCtx)
    {
        super(obj, evalCtx);
    }

    @Override
    public Copyable cloneWith(com.mirafen.collation.CopyInfo evalCtx)
    {
        return new TypedCell(this, evalCtx);
    }

    @Override
    public void copyFrom(com.mirafen.collation.CopyableValue object, com.mirafen.collation.CopyInfo evalCtx)
    {
        TypedCell other = (TypedCell) object;

        // Kind is set before super.copyFrom, so any parent lookup during the base copy already
        // uses the copied kind.
        this.kind = other.kind;

        super.copyFrom(object, evalCtx);
    }

    @Override
    LayoutModel getParent()
    {
        switch (kind)
        {
            case 1:

                return config.primaryText;

            default:

                return config.defaults.text;
        }
    }

}
