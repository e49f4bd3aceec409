package com.mirafen.collation;

/**
 * An element that is copied into the copy of its owner.
 */
public interface CopyableElement extends Copyable {
}
