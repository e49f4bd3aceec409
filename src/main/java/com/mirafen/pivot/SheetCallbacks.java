package com.mirafen.pivot;

/**
 * What a pivot sheet is to the conditions and formats made for it: the area they belong to.
 */
public interface SheetCallbacks extends PivotArea {
}
