package com.mirafen.controls;

import com.mirafen.range.RangeState;

/**
 * A scroll bar whose position can be bound to a shared scroll state.
 */
public interface ScrollTarget
{
	void bindModel(RangeState range);
}
