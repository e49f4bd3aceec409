package com.mirafen.chart;

import com.mirafen.collation.CloneContext;
import com.mirafen.collation.CloneableObject;
import com.mirafen.collation.Copyable;

public class TypedCell extends LayoutModel
{
    private short kind;

    TypedCell(Config config, short kind)
    {
        super(config);

        this.kind = kind;
    }

    protected TypedCell(TypedCell obj, CloneContext evalCtx)
    {
        super(obj, evalCtx);
    }

    @Override
    public CloneableObject cloneWith(CloneContext evalCtx)
    {
        return new TypedCell(this, evalCtx);
    }

    @Override
    public void copyFrom(Copyable object, CloneContext evalCtx)
    {
        TypedCell other = (TypedCell) object;

        // kind is set before super.copyFrom because copying a scaled font reaches attachCell and
        // getDefaultFont, which resolve the parent from kind.
        this.kind = other.kind;

        super.copyFrom(object, evalCtx);
    }

    @Override
    LayoutModel getParent()
    {
        // Kind 1 inherits from config.primaryText, and every other kind from config.defaults.text.
        switch (kind)
        {
            case 1:

                return config.primaryText;

            default:

                return config.defaults.text;
        }
    }

}
