package com.mirafen.collation;

/**
 * An object whose counterpart a copy context can name: the document a copied object belongs to.
 */
public interface CopySource {
}
