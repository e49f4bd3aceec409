/*
 * Marker interface with no members, so implementing it requires nothing.
 */
package com.mirafen.biff;

public interface RecordMarker {
}
