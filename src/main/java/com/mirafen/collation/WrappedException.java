package com.mirafen.collation;

/**
 * Carries a checked exception through code that can not declare it; whoever catches it takes the
 * cause.
 */
public class WrappedException extends RuntimeException {
    public WrappedException(Exception cause) {
        super(cause != null ? cause.getMessage() : null, cause);
    }
}
