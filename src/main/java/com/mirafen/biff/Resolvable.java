package com.mirafen.biff;

/**
 * A formula that can be carried into another place (another sheet or book) through a copy
 * context, keeping itself when it needs no change there.
 */
public interface Resolvable extends Formula
{
    Resolvable resolveFor(CopyContext context);
}
