package com.mirafen.collation;

/**
 * The state of a reader that builds objects from a file (the drawing records of a sheet): it is
 * handed to the objects it makes.
 */
public interface ReadContext {
}
