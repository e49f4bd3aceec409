package com.mirafen.collation;

/**
 * A reference from a copied object to another copyable object that is shared: a copy operation
 * makes one copy of it for all references (ObjectCopier.copy).
 */
public interface CopyRef extends CellArray {
}
