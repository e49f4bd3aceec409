package com.mirafen.drawing;

/**
 * Parsed form of an entry's data.
 */
public interface RecordPayload {
}
