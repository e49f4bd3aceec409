package com.mirafen.collation;

/**
 * An object kept at an index of its owner's list.
 */
public interface Indexed {
}
