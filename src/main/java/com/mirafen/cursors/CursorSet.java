package com.mirafen.cursors;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.InstanceCache;
import com.mirafen.collation.ResourceTable;

public class CursorSet extends ResourceTable
	implements ResourceTable.StringLookup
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
	private static int typeId = computeId();
	private static InstanceCache pool = new InstanceCache(4);
	
	public CursorSet()
	{
		super(typeId);
	}
	
	public static CursorSet getInstance(CollationSource source, int backend)
	{
		if (backend == 0) backend = FormulaCodec.backendCount();

		CursorSet bundle = null;
		CollationBase entry = source != null ? source.findResource(typeId, 0, backend) : null;
	
		if (entry == null)
		{
			synchronized(pool)
			{
				entry = pool.find(0, backend);
				if (entry == null)
				{
					// Fall back to the plain implementation when no specialised one can be created.
					try {
						bundle = (CursorSet) (ShapeFactory.create(CursorSet.class, backend));
					} catch (Throwable e)
					{
						bundle = new CursorSet();
					}
					bundle.backend = backend;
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
	public String lookupString(int key)
	{
		int pos = indexOf(key, 1073741824);
		return pos >= 0 ? entries[pos] : null;
	}
}
