package com.mirafen.pivot;

/**
 * An item of a pivot sheet's field: a pivot item of a pivot field, or a data item of the data
 * field.
 */
public interface FieldItem extends PivotElement {
}
