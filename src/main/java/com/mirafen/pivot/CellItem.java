package com.mirafen.pivot;

/**
 * An item of a cache field as a link between two fields sees it.
 */
public interface CellItem {
	int getIndex();
}
