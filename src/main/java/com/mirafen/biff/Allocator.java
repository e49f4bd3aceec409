package com.mirafen.biff;

/**
 * Hands out the ids of the parts of a value (IdentifiedValue); the allocator also names the part,
 * as the key of its attribute.
 */
public abstract class Allocator extends com.mirafen.collation.AttributeGroup.Key
{
	public Allocator()
	{
	}

	/** the next id */
	public abstract int next();
}
