package com.mirafen.model;

/**
 * Told when the reference it listens to changes.
 */
public interface RefListener {
}
