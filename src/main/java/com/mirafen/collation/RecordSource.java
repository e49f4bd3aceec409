package com.mirafen.collation;

/**
 * A source that records are read from.
 */
public interface RecordSource {
}
