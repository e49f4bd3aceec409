/*
 * Maps slot ids to fill pattern display names, fills in their placeholders, and hands out one
 * shared PatternTable per source id. obtain looks first in the caller's source cache, then in a
 * pool shared by all callers. It builds and pools a new table only when both miss, and then caches
 * the result on the source. nameAt and format read only static arrays, so every instance answers
 * alike.
 */
package com.mirafen.pattern;

import com.mirafen.collation.CachePool;
import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationIndex;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.InstanceFactory;

/**
 *
 * Type-specific named slot cache for fill pattern names.
 *
 */

public class PatternTable extends CollationIndex implements CollationIndex.NameLookup
{		@Override
		public String nameAt(int slotIndex)
		{
			// the slot ids start at 1<<30, in the order of patternNames (the table's keys)
			int k = slotIndex - (1 << 30);
			// Example: id (1<<30)+3 gives k=3 and returns slotNames[3]. An id below 1<<30 makes k
			// negative and yields null, as does a k at or past either array's length.
			return k >= 0 && k < patternNames.length && k < slotNames.length ? slotNames[k] : null;
		}

		/**
		 * The name of slot id with arg put in for its place holder (%1), e.g. the default
		 * name of a drawing object and its number; null when the table has no such slot.
		 */
		public String format(int id, String arg)
		{
			String text = nameAt(id);
			// Every "%1" is replaced, so "X %1" with arg "4" gives "X 4"; a null arg simply
			// removes the placeholder.
			return text == null ? null : text.replace("%1", arg != null ? arg : "");
		}

		protected static final String[]
			patternNames =
			{ "rsc5Percent", "rsc10Percent", "rsc20Percent", "rsc25Percent", "rsc30Percent",
				"rsc40Percent", "rsc50Percent", "rsc60Percent", "rsc70Percent", "rsc75Percent", "rsc80Percent", "rsc90Percent",
				"rscLightDownwardDiagonal", "rscLightUpwardDiagonal", "rscDarkDownwardDiagonal",
				"rscDarkUpwardDiagonal", "rscWideDownwardDiagonal", "rscWideUpwardDiagonal",
				"rscLightVertical", "rscLightHorizontal", "rscNarrowVertical", "rscNarrowHorizontal",
				"rscDarkVertical", "rscDarkHorizontal", "rscDashedDownwardDiagonal",
				"rscDashedUpwardDiagonal", "rscDashedHorizontal", "rscDashedVertical",
				"rscSmallConfetti", "rscLargeConfetti", "", "", "rscDiagonalBrick",
				"rscHorizontalBrick", "rscWeave", "rscPlaid", "rscDivot", "rscDottedGrid",
				"rscDottedDiamond", "rscShingle", "rscTrellis", "rscSphere", "rscSmallGrid",
				"rscLargeGrid", "rscSmallCheckerBoard", "rscLargeCheckerBoard",
				"rscOutlinedDiamond", "rscSolidDiamond", "rscAutoShapeName", "rscRectangleName",
				"rscOvalName", "rscLineName", "rscTextBoxName", "rscGroupName", "rscPictureName",
				"rscNewsprint", "rscRecycledPaper", "rscParchment", "rscStationery", "rscGreenMarble",
				"rscWhiteMarble", "rscBrownMarble", "rscGranite", "rscBlueTissuePaper",
				"rscPinkTissuePaper", "rscPurpleMesh", "rscBouquet", "rscPapyrus", "rscCanvas",
				"rscDenim", "", "rscWaterDroplets", "", "rscFishFossil", "", "",
				"rscWalnut", "", "rscMediumWood"
			};

		protected static final String[] emptyNames = new String[0];

		/**
		 * Holds only empty strings, so an in-range id resolves to "" rather than null.
		 */
		private static final String[] slotNames   =
			{ "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "",
				"", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", ""
			};

		/**
		 * Set once at class load; it keys this type in both caches and reaches every instance
		 * through the constructor.
		 */
		private static int cacheId = slotNames_init();

		private static CachePool pool = new CachePool(4);

		public PatternTable() {super(cacheId);}

		public static PatternTable obtain(CollationSource source)
		{
			return obtain(source,source!=null?source.sourceId():0);
		}

		public static PatternTable obtain(CollationSource source, int sourceId)
		{
			// Zero means no source id was given and is swapped for FormulaCodec.backendCount()
			// before any lookup.
			if (sourceId==0)
			{
				sourceId = FormulaCodec.backendCount();
			}
			PatternTable p = null;
			CollationBase cachedValue = null;
			CollationBase v2 = null;
			cachedValue = source!=null?source.findCached(cacheId,0,sourceId):null;
			if (cachedValue==null)
			{
				// Holding the pool lock across get and put keeps two threads from each building
				// and pooling a table for the same id.
				synchronized (pool)
				{
						v2 = pool.get(0,sourceId);
						if (v2 == null)
						{

							try
							{
								// Any Throwable here falls back to the plain constructor, so the
								// result is never null.
								p = (PatternTable)InstanceFactory.create(PatternTable.class,sourceId);
							}
							catch (Throwable t) {
								p = new PatternTable();
							}
							p.backEndId = sourceId;
							pool.put(p);
						}
						else
						{
							p = (PatternTable)v2;
						}
				}
				// Without a source the table is still pooled, just not cached per source.
				if (source!=null)
				{
					source.cache(p);
				}
			}
			else
			{
				p = (PatternTable)cachedValue;
			}
			return p;
		}
		public static PatternTable obtainLocked(CollationSource  source)
		{
			// source must be non-null; unlock sits in finally so the lock is released even if
			// obtain throws.
			source.lock();

			try
			{
				return obtain(source,source.sourceId());
			}
			finally
			{
				source.unlock();
			}
		}
}
