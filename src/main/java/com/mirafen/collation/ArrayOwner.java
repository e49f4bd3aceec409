package com.mirafen.collation;

/**
 * An object that owns the arrays it holds (runs of formats) and releases them with itself.
 */
public interface ArrayOwner {
}
