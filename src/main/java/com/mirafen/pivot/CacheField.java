package com.mirafen.pivot;

/**
 * A field of a pivot cache as the layout reads it: its index and the item of each record.
 */
public interface CacheField {
	int getIndex();

	int getItemCount();

	CacheItem getRecordValue(int record);
}
