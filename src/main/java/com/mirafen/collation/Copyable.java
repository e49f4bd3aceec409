package com.mirafen.collation;

/**
 * A copyable object that keeps its identity through a copy: copying it under one CopyInfo gives
 * one copy, however often it is reached, and references to it are resolved to that copy.
 * AbstractArray is the base of such objects.
 */
public interface Copyable extends CellArray {
}
