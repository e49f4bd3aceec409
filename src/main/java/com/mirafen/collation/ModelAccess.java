package com.mirafen.collation;

/**
 * The access of an element to the model it belongs to (the sheet behind a drawing layer); it is
 * the owner of the element.
 */
public interface ModelAccess extends ElementOwner {
}
