package com.mirafen.core;

/**
 * An element of a pivot layout that a copy or a sort handles as a whole: an axis of a pivot sheet,
 * or a span of an axis.
 */
public interface Element {
}
