/*
 * Declares no members, so implementing it only marks a class.
 */
package com.mirafen.drawing;

public interface ShapeMarker
{
}
