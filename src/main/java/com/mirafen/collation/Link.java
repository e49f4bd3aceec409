package com.mirafen.collation;

/**
 * A link from one object to another that is undone by dispose.
 */
public abstract class Link {
	/**
	 * Undoes the link; it is not used afterwards.
	 */
	public abstract void dispose();
}
