/*
 * Declares no members; implementing it adds only the type itself.
 */
package com.mirafen.drawing;

public interface Marker {
}
