package com.mirafen.collation;

/**
 * A copyable value made of indexed elements.
 */
public interface ArrayValue extends CellArray {
}
