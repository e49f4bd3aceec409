package com.mirafen.formula;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.SortKey;

/**
 * Sorted key arrays over the registered analysis functions.
 */
public class SortedRangeIndex extends CollationBase {

	// Keys of the second registry list, sorted.
	public SortKey[] firstKeys;
	public AnalysisFunction[] firstNodes;

	// Keys of the first registry list, sorted.
	public SortKey[] secondKeys;
	public AnalysisFunction[] secondNodes;

	// Registry version this index was built from; -1 until built.
	protected int builtVersion = -1;

	private static int classId = nextClassId();

	// Alternate keys of the first registry list, sorted.
	public SortKey[] keys;

	public AnalysisFunction[] nodes;

	protected SortedRangeIndex(CollationSource p, int codePage) {
		super(SortedRangeIndex.classId, 0, codePage);

		// Build keys
		this.rebuild(p, true, true);

		// Register for changes.
		p.attach(this);
	}

	public static SortedRangeIndex forSheet(CollationSource p) {
		return SortedRangeIndex.getOrCreate(p, p.getSheetCount());
	}

	public static SortedRangeIndex getOrCreate(CollationSource p, int codePage) {
		SortedRangeIndex pool = (SortedRangeIndex) p.lookup(SortedRangeIndex.classId, 0, codePage);

		if (pool == null) {
			pool = new SortedRangeIndex(p, codePage);
		} else if (pool.builtVersion < AnalysisFunction.version) {
			pool.rebuild(p, true, true);
		}

		return pool;
	}

	public void rebuild(CollationSource p, boolean subPool, boolean subKeysOnly) {
		synchronized (AnalysisFunction.registry) {
			FallbackFont fallback = FallbackFont.getInstance(p);

			boolean cellRef = FormulaCodec.isAnyRefType(this.backEndId);
			int count = 0;

			AnalysisFunction ne;

			SheetKeyCache useData = cellRef ? null : SheetKeyCache.get(p, this.backEndId);

			// Define sort arrays
			AnalysisFunction[] nodes = null;
			SortKey[] keys = null;

			// Get count of node instances.
			for (ne = AnalysisFunction.registry.head; ne != null; ne = ne.next) {
				count++;
			}

			if (subPool) {
				nodes = this.secondNodes = new AnalysisFunction[count];
				keys = this.secondKeys = new SortKey[count];
				ne = AnalysisFunction.registry.head;
			}

			for (int iPass = 0; iPass < 2; iPass++) {
				// Pass 0 fills the second pair when subPool is set, pass 1 fills the first pair
				// when subKeysOnly is set.
				if ((iPass != 0) ? subKeysOnly : subPool) {
					// Copy node reference.
					for (int i = 0; i < count; i++) {
						// Keys come from the sheet cache when the sort is not by cell reference
						// and the function has a sheet index.
						keys[i] = (!cellRef && ne.sheetIndex >= 0) ? useData.get(fallback, ne.sheetIndex)
								: new SortKey(fallback, ne.sortIndex);
						nodes[i] = ne;
						ne = ne.next;
					}

					// SHELL SORT.
					if (count > 1) {
						int gap = count;
						do {
							gap /= 2;

							for (int i = gap; i < count; i++) {
								SortKey xTmp = keys[i];
								AnalysisFunction ntmp = nodes[i];
								int j = i;

								// Move items up.
								while (keys[j - gap].keys[0] > xTmp.keys[0]) {
									keys[j] = keys[j - gap];
									nodes[j] = nodes[j - gap];
									j -= gap;

									// Stops before j - gap goes negative.
									if (j < gap)
										break;
								}

								keys[j] = xTmp;
								nodes[j] = ntmp;
							}
						} while (gap > 1);
					}
				}

				// Between passes the arrays are switched to the second registry list.
				if ((iPass == 0) && subKeysOnly) {
					// Define sort arrays
					count = 0;

					// Get count of node instances.
					for (ne = AnalysisFunction.registry.secondHead; ne != null; ne = ne.next) {
						count++;
					}

					nodes = this.firstNodes = new AnalysisFunction[count];
					keys = this.firstKeys = new SortKey[count];
					ne = AnalysisFunction.registry.secondHead;
				}
			}

			count = 0;

			// Get count of node instances.
			for (ne = AnalysisFunction.registry.head; ne != null; ne = ne.next) {
				count++;
			}

			// Define sort arrays
			nodes = this.nodes = new AnalysisFunction[count];
			keys = this.keys = new SortKey[count];
			ne = AnalysisFunction.registry.head;

			// Copy node reference.
			for (int j = 0; j < count; j++) {
				keys[j] = new SortKey(fallback, ne.altIndex);
				nodes[j] = ne;
				ne = ne.next;
			}

			// BUBBLE SORT.
			for (int i = 1; i < count; i++) {
				for (int j = count - 1; j >= i; j--) {

					// Adjacent pairs are compared word by word; words after the first only decide
					// ties and never swap.
					this.compareAt(keys, j, 0, nodes);
				}
			}

			// Record the registry version this index was built from.
			this.builtVersion = AnalysisFunction.version;
		}
	}

	private void compareAt(SortKey[] keys, int j, int column, AnalysisFunction[] nodes) {
		// Comparison stops when either key runs out of words at this column.
		if (keys[j].keys.length != column && keys[j - 1].keys.length != column) {
			if ((keys[j].keys[column] < keys[j - 1].keys[column]) && (column == 0)) {
				// Swap the elements so that the smaller first key comes first.
				SortKey xTmp = keys[j - 1];
				keys[j - 1] = keys[j];
				keys[j] = xTmp;

				AnalysisFunction ntmp = nodes[j - 1];
				nodes[j - 1] = nodes[j];
				nodes[j] = ntmp;
			} else if ((keys[j].keys[column] == keys[j - 1].keys[column])) {
				this.compareAt(keys, j, column + 1, nodes);
			}
		}
	}

	public int getClassId() {
		return SortedRangeIndex.classId;
	}
}
