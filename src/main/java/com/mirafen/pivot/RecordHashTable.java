package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

import java.util.Iterator;

/**
 * Table of Record objects.
 * Indexed by hash value.
 */
public class RecordHashTable extends NestedArray {

	/**
	 * Walks buckets in index order and each bucket from slot 0, keeping one record looked up ahead
	 * so hasNext is only a null check. A null from a bucket's get is taken as the end of that
	 * bucket.
	 */
	public class RecordIterator implements Iterator
	{

		private CellSpan nextRecord = null;
		private CellSpan currentRecord = null;

		private int bucketIndex;
		private int slotIndex = 0;

		@Override
		public Object next()
		{
			// Hands out the record found in advance, then looks up its successor.
			currentRecord = nextRecord;
			nextRecord = buckets[bucketIndex].get( ++slotIndex );
			if ( nextRecord == null )
			{
				// The next non-empty bucket is read from its first slot.
				slotIndex = 0;
				for ( ++bucketIndex; bucketIndex < buckets.length; ++bucketIndex )
				{
					if ( buckets[bucketIndex] != null )
					{
						nextRecord = buckets[bucketIndex].get( slotIndex );
						// stay on the first bucket that still has a record
						if ( nextRecord != null )
							break;
					}
				}
			}

			return currentRecord;
		}

		@Override
		public boolean hasNext()
		{
			return nextRecord != null;
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * Constructor.
		 */
		protected RecordIterator()
		{
            // Finds the first record in the table; if every bucket is null or empty, nextRecord
            // stays null and hasNext is false from the start.
            for (bucketIndex = 0; bucketIndex < buckets.length; ++bucketIndex) {
                if (buckets[bucketIndex] != null) {
                    nextRecord = buckets[bucketIndex].get(slotIndex);
                    // stay on the first bucket that has a record
                    if (nextRecord != null) {
                        break;
                    }
                }
            }
		}
	}

	/**
	 * Set once any key falls outside 0 to 10000000000000; from then on contains and find also
	 * compare record contents. Only clear resets it.
	 */
	private boolean overflow;
	/**
	 * Typed reference to the superclass bucket array, kept in step by setBuckets.
	 */
	private CellSpan.SpanList[] buckets;

	/**
	 * Constructor.
	 */

	public RecordHashTable()
	{
		super( CellSpan.SpanList.class );
		// The 1000 matches the modulus in hashIndex, which yields indexes 0 to 999.
		configure( 1000, true );
	}

	/**
	 * Copying is not supported.
	 */
	@Override
    public final CellArray newInstance(CopyInfo copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	@Override
    protected void loadFrom( CopyableValue source, CopyInfo info, boolean forward )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Sets the bucket array.
	 * @param b new buckets
	 */
    @Override
    protected void setBuckets( Object [] b )
	{
		super.setBuckets( b );
		// Both references must name the same array, or adds would go where the superclass cannot
		// see them.
		this.buckets = (CellSpan.SpanList[]) b;
	}

	/**
	 * Examines hash key.
	 * @param key hash key
	 * @return index into bucket list
	 */
	private int hashIndex( long key )
	{
		// out-of-range keys force a full comparison of records
		if ( key < 0L || key > 10000000000000L )
			overflow = true;

		// Java's remainder keeps the sign of the key, so it is negated: 1234567 gives 567 and
		// -1234 gives -234, then 234. The index is always 0 to 999.
		int index = (int) ( key % 1000L );
		return index >= 0 ? index : - index;
	}

	/**
	 * Adds a record to this table.
	 * @param record record to add
	 * @return true if the record was added, false if it already exists.
	 */
	public boolean add( CellSpan record )
	{
		// A duplicate leaves the table unchanged. This check may already set overflow through
		// hashIndex.
		if ( contains( record ) )
			return false;

		int index = hashIndex( record.getKey() );
		// Buckets are created on first use; unused slots stay null, and every reader skips them.
		if ( buckets[index] == null )
			buckets[index] = new CellSpan.SpanList();

		// add to bucket
		buckets[index].add( record );
		return true;
	}


	/**
	 * Removes all records from this table.
	 */
	@Override
    public void clear()
	{
        // Buckets are emptied but kept, so later adds reuse them.
        for (int i = size(); --i >= 0; ) {
            CellSpan.SpanList bucket = buckets[i];
            if (bucket != null) {
                bucket.clear();
            }
        }
		// No out-of-range keys remain, so equal keys again count as equal records.
		overflow = false;
	}

	/**
	 * Search this table for specified record.
	 * @param record key of desired record
	 * @return true if the record is found, false if not found.
	 */
	public boolean contains( CellSpan record )
	{
		// Until overflow is set, an equal key alone is a match; after that, the records' items
		// must match as well.
		int index = hashIndex( record.getKey() );
		CellSpan.SpanList bucket = buckets[index];
		if ( bucket != null )
		{
			for (int i = bucket.size(); --i >= 0;) {
                if (record.getKey() == bucket.get(i).getKey()) {
                    if ((!overflow) || isSameRecord(record, bucket.get(i))) {
                        return true;
                    }
                }
            }
		}
		return false;
	}

	/**
	 * Determines whether two records represent the same record.
	 * @param a First record to compare
	 * @param b Second record to compare
	 * @return true if a == b
	 */
	private static boolean isSameRecord( CellSpan a, CellSpan b )
	{
		// wrong number of items?
		if ( a.getItemCount() != b.getItemCount() ||
				a.getKind() != b.getKind() ||
				a.isMerged() != b.isMerged() )
			return false;

		// all items must match
		for ( int i = 0; i < a.getItemCount(); ++i )
		{
			// Items are compared by position; a null item matches only a null item.
			ChangeSource aChangeSource = a.itemAt( i );
			ChangeSource bChangeSource = b.itemAt( i );
			if ( aChangeSource != null )
			{
				if ( bChangeSource == null )
					return false;

				if ( aChangeSource.getIdentity() != bChangeSource.getIdentity() )
					return false;
			}
			else if ( bChangeSource != null )
				return false;
		}
		return true;
	}

	/**
	 * Searches for matching record in this table.
	 * @param key table index
	 * @param itemCount number of PivotItems
	 * @param axis number of axis
	 * @param isDetail false if aggregate
	 * @param detail list of details
	 * @return existing record, if found
	 */
	public CellSpan find( long key, int itemCount, short axis, boolean isDetail, CellSpan.ItemList detail )
	{
		int index = hashIndex( key );

		CellSpan.SpanList bucket = buckets[index];
		if ( bucket != null )
		{
			// Scans from the last entry to the first, so among several matches the one stored last
			// is returned.
			for (int i = bucket.size(); --i >= 0; )
			{
                CellSpan types = bucket.get(i);
                if (types.getKey() == key) {
                    if (overflow) {
                        // same number of items?
                        if (types.getItemCount() == itemCount &&
                                types.getKind() == axis &&
                                isDetail == types.isCells()) {
                            // all items must match
                            int j = 0;
                            // Only PivotItem entries in detail are checked, by reference. Other
                            // entries match whatever is at that position.
                            for (; j < itemCount; ++j) {
                                ChangeSource it = (ChangeSource) detail.get(j);
                                if (it instanceof PivotItem) {
                                    if (it != types.itemAt(j)) {
                                        break;
                                    }
                                }
                            }
                            // j reaches itemCount only when no item broke the loop.
                            if (j >= itemCount) {
                                return types;
                            }
                        }
                    } else {
                        // Without overflow, the first record with this key is returned without
                        // checking its items.
                        return types;
                    }
                }
            }
		}
		return null;
	}

	@Override
    public Iterator iterator( )
	{
		// Each call starts a fresh walk over the buckets as they are now; remove is not supported.
		return new RecordIterator();
	}
}
