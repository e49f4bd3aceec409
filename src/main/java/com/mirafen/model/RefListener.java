package com.mirafen.model;

/**
 * Told when the reference it listens to changes; noop marks a change that needs no work.
 */
public interface RefListener {
	void noop();
}
