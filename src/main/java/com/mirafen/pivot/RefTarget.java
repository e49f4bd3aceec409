package com.mirafen.pivot;

import com.mirafen.collation.CopyInfo;

/**
 * What a cache source reference fills: a cache.
 */
public interface RefTarget {
	Object cloneFor(CopyInfo info);
}
