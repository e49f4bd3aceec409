package com.mirafen.range;

/**
 * A view of a RangeState that scroll bars use as their model (cursors.ProxyRangeModel).
 */
public interface RangeSource
{
}
