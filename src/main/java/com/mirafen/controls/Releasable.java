package com.mirafen.controls;

/**
 * Holds something that must be let go of when its owner is done with it.
 */
public interface Releasable
{
	void release();
}
