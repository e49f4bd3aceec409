/*
 * Supplies one shared CursorSet record per backend and serves strings from a static table by key.
 * The two-argument getInstance checks the caller's CollationSource first, then a static pool
 * guarded by a lock, and otherwise creates an instance through InstanceFactory, falling back to
 * the plain constructor. A newly created instance goes into the pool, and each instance found
 * outside the source is added to the source. The one-argument overload locks the source and uses
 * that source's backend.
 */
package com.mirafen.cursors;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.InstanceFactory;
import com.mirafen.collation.Record;
import com.mirafen.core.InstanceCache;

public class CursorSet extends Record
	implements Record.TextSource
{
	protected static final String[] cursorNames =
	{
		"rscScrollUpCursor",
		"rscScrollDownCursor",
		"rscScrollLeftCursor",
		"rscScrollRightCursor",

		"rscScrollStatCursor",
		"rscScrollHStatCursor",
		"rscScrollVStatCursor",

		"rscSelectGridCursor",
		"rscPlaceObjectCursor",

		"rscMoveHBoundaryCursor",
		"rscMoveVBoundaryCursor",

		"rscSelectRowCursor",
		"rscSelectRowFromRightCursor",
		"rscSelectColumnCursor",
		"rscSelectColumnFromBelowCursor",

		"rscFillGridCursor",
		"rscMoveSelectionCursor",
		"rscMoveHSplitterCursor",
		"rscMoveVSplitterCursor",

		"rscMoveCursor",
		"rscRotateCursor",
		"rscRotatingCursor",
		"rscUnavailableCursor",
		"rscMoveDropCursor",
		"rscCopyDropCursor",

	};
	
	protected static final String[] emptyNames =
	{
	};

	private static final String[] entries = {
	"", "", "", "", "", "", "", 
	"", "", "", "", "", "", "", 
	"", "", "", "", "", "", "", 
	"", "", "", ""
	};
	/**
	 * Assigned once at class load and passed both to the superclass and to findResource.
	 */
	private static int typeId = nextId();
	private static InstanceCache pool = new InstanceCache(4);
	
	public CursorSet()
	{
		super(typeId);
	}
	
	public static CursorSet getInstance(CollationSource source, int backend)
	{
		// A backend of zero becomes FormulaCodec.backendCount(), so both values resolve to the
		// same instance.
		if (backend == 0) backend = FormulaCodec.backendCount();

		CursorSet bundle = null;
		// A null source goes straight to the pool.
		CollationBase entry = source != null ? source.findResource(typeId, 0, backend) : null;
	
		if (entry == null)
		{
			// Holding the lock across find and add stops two threads from each creating and
			// pooling an instance for one backend.
			synchronized(pool)
			{
				entry = pool.find(0, backend);
				if (entry == null)
				{
					// Fall back to the plain implementation when no specialised one can be created.
					try {
						bundle = (CursorSet) (InstanceFactory.create(CursorSet.class, backend));
					} catch (Throwable e)
					{
						bundle = new CursorSet();
					}
					// Set on both the factory path and the fallback path before pooling.
					bundle.backEndId = backend;
					pool.add(bundle);
				}
				else bundle = (CursorSet)entry;
			}
		
			if (source != null)
			{
				source.addResource(bundle);
			}
		}
		else
		{
			bundle = (CursorSet) entry;
		}
	
		return bundle;
	}
	
	public static CursorSet getInstance(CollationSource source)
	{
		// A null source throws here, unlike in the two-argument overload; the finally block
		// unlocks even if the lookup throws.
		source.lock();
		try
		{
			return getInstance(source, source.getBackend());
		}
		finally
		{
			source.unlock();
		}
	}
	
	@Override
	public String getString(int key)
	{
		// A negative position yields null instead of an entry.
		int pos = findIndex(key, 1073741824);
		return pos >= 0 ? entries[pos] : null;
	}
}
