package com.mirafen.biff;

/**
 * Hands out the ids of the parts of a value (IdentifiedValue); the allocator also names the part.
 */
public abstract class Allocator
{
	public Allocator()
	{
	}

	/** the next id */
	public abstract int next();
}
