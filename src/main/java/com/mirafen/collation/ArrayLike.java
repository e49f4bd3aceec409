package com.mirafen.collation;

/**
 * An array value whose elements can be read, replaced and searched by index.
 */
public interface ArrayLike extends ArrayValue {
}
