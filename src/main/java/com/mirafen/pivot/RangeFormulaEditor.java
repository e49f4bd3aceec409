/*
 * Edits the selection conditions behind a SelectionList and applies them back to that list. Each
 * assign method works inside beginEdit/endEdit, marks the editor modified, sets the worksheet and
 * installs a new root CellCondition. The root is built from a sheet, a formula, a chain or a spill
 * range. assignCellIfEmpty and clearSpanPart change the existing first condition instead.
 * applyChanges then rebuilds the list's cells and ranges by running every condition through the
 * RecalcEngine.
 */
package com.mirafen.pivot;

import com.mirafen.biff.SelectionList;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;

public class RangeFormulaEditor extends ExpressionBase {
	/**
	 * The list that applyChanges rebuilds and that createCopy copies.
	 */
	private final SelectionList source;
	
	public RangeFormulaEditor(SelectionList source) {
		super(source);
		
		this.source = source;
	}

	@Override
	public CellArray createCopy(CopyInfo info) {
		// When the list's copy is still a SelectionList, the copy gets a new editor of its own;
		// otherwise the base class makes the copy.
		Copyable newObj = source.copyFor(info);
		
		if(newObj instanceof SelectionList) {
			return new RangeFormulaEditor((SelectionList)newObj);
		}
		return super.createCopy(info);
	}

	@Override
	public void copyFrom(CopyableValue value, CopyInfo info) {
		super.copyFrom(value, info);
	}
	
	@Override
	public final void applyChanges() {
		RecalcEngine engine = getEngine();
		SelectionList selection = source;
		// The list is cleared and refilled inside one beginUpdate/endUpdate pair, running each
		// condition in index order, and the engine is reset only after the update ends. The batch
		// keeps the list's own changes from dropping the conditions before they have run.
		selection.beginUpdate();
		selection.beginBatch();
		selection.clear();
		selection.getRanges().clearRanges();
		
		for(int i = 0; i < getConditionCount(); ++i) {
			engine.run(getCondition(i), selection, selection.getRanges());
		}
		selection.endBatch();
		selection.endUpdate(true);
		engine.reset();
	}
	
	void assignSimple(Worksheet sheet) {
		beginEdit();
		setModified(true);

		setWorksheet(sheet);
		
		// A single existing condition at level 3 gets the at-cell root with flags (true, false);
		// any other state, including no conditions, gets the plain simple root with flags (true,
		// true).
		if(getConditionCount() == 1 && getCondition(0).getLevel() == 3) {
			setRoot(CellCondition.createSimpleAt(sheet, false));
			setFlags(true, false);
		}
		else {
			setRoot(CellCondition.createSimple(sheet));
			setFlags(true, true);
		}
		endEdit();
	}
	
	/**
	 * Selects the one area of the kind (see RangeSource: 3 the row labels, 4 the data) that the
	 * pointer picked.
	 */
	void assignArea(Worksheet sheet, short kind) {
		beginEdit();
		setModified(true);
		setWorksheet(sheet);
		setRoot(CellCondition.createLevel(sheet, kind, 0));
		endEdit();
	}

	void assignBased(Worksheet sheet) {
		beginEdit();
		setModified(true);
		
		setWorksheet(sheet);
		
		setRoot(CellCondition.createBased(sheet, false));
		setFlags(true, false);
		endEdit();
	}
	
	boolean isSimpleRef(SheetFormula formula) {
		beginEdit();
		boolean result = false;
		// True only while active with one plain condition whose single child is a PivotItemFilter
		// on this same formula object, with flags 0 and exactly one item.
		if(isActive() && getConditionCount() == 1) {
			CellCondition op = getCondition(0);
			
			if(op.isPlain() && op.getCount() == 1) {
				Token token = op.getChild(0);
				
				if(token instanceof PivotItemFilter) {
					PivotItemFilter filter = (PivotItemFilter)token;
					
					result = filter.getFormula() == formula && filter.getFlags() == 0
						&& filter.getItemCount() == 1;
				}
			}
		}
		endEdit();
		return result;
	}

	void assignReference(SheetFormula formula) {
		beginEdit();
		setModified(true);
		
		setWorksheet(formula.getWorksheet());

		// A simple reference, or a formula whose descriptor type is 3, gets a targeted root;
		// otherwise a full root holding one filter on the formula with flag 0 set.
		if(!isSimpleRef(formula) && formula.getDescriptor().getType() != 3) {
			CellCondition op = CellCondition.createFull(formula.getWorksheet(),
											false, false, false);

			PivotItemFilter filter = new PivotItemFilter(op, formula, true);
	
			filter.setFlag((short)0, true);
	
			op.addChild(filter);
			
			setRoot(op);
		}
		else {
			setRoot(CellCondition.createTargeted(formula.getWorksheet(), formula));
		}
		endEdit();
	}

	// Adds a filter for every other chain of the table that has a pending cell
	private void addOperands(CellCondition op, FormulaChain skipped) {
		// The base chain's pending cell is the table whose chains are walked, last index first.
		PivotTable table = getBaseChain().getPendingCell();
		
		int remaining = table.getCount();
		while (remaining-- > 0) {
			FormulaChain chain = (FormulaChain)table.getAt(remaining);
			
			// The skipped chain and chains without a pending cell get no filter; passing null
			// skips no chain.
			if(chain != skipped && chain.getPendingCell() != null) {
				PivotItemFilter filter = new PivotItemFilter(op, chain, false);
				
				filter.setFlag((short)0, true);
				filter.addItem(chain.getPendingCell());
				
				op.addChild(filter);
			}
		}
	}

	void assignCell(FormulaChain chain) {
		beginEdit();
		setModified(true);
		
		setWorksheet(chain.getWorksheet());
		
		// The root is built for the base chain. The given chain's filter is added first, holding
		// its pending cell when there is one, and then one filter is added for each other chain
		// with a pending cell.
		CellCondition root = CellCondition.createCell(getBaseChain());
		
		PivotItemFilter cell = new PivotItemFilter(root, chain, true);
		
		cell.setFlag((short)0, true);
		if(chain.getPendingCell() != null) {
			cell.addItem(chain.getPendingCell());
		}
		
		root.addChild(cell);
		
		addOperands(root, chain);
		setRoot(root);
		endEdit();
	}
	
	void assignCellIfEmpty(FormulaChain chain) {
		beginEdit();
		
		// Needs an existing first condition, such as assignCell leaves; a chain that already has a
		// filter is left as it is, and the editor is not marked modified.
		CellCondition root = this.getCondition(0);
		
		PivotItemFilter cell = (PivotItemFilter)root.findChild(chain);
		
		if(cell == null) {
			cell = new PivotItemFilter(root, chain, false);
		
			cell.setFlag((short)0, true);
			
			if(chain.getPendingCell() != null) {
				cell.addItem(chain.getPendingCell());
			}
			
			root.addChild(cell);
		}
		
		endEdit();
	}

	void assignSpan(SpillRange spill, int index, int offset) {
		beginEdit();
		setModified(true);
		
		setWorksheet(spill.getModel());
		
		CellCondition root = CellCondition.createCell(getBaseChain());
		
		CellSpan span = spill.getItem(index);
		
		// A span of kind 13, or one with no items, opens the root at the start when the spill's
		// kind is 1 and at the end otherwise. A filter is then added only on the anchor's formula,
		// and only when the anchor is 0 or more.
		if(span.getKind() == 13
		|| span.countItems() == 0) {
			
			if(spill.getKind() == 1) {
				root.setStartsOpen(true);
			}
			else {
				root.setEndsOpen(true);
			}
			
			int anchor = spill.getAnchor();
			
			if(anchor >= 0) {
				PivotItemFilter filter = new PivotItemFilter(root, 
												spill.getFormulaAt(anchor), false);
				
				filter.setFlag((short)0, true);
				filter.addItem(span.itemAt(anchor));
				
				root.addChild(filter);
			}
		}
		else {
			PivotItemFilter filter = new PivotItemFilter(root,
									spill.getFormulaAt(offset), true);

			// At a span's last column with a non-zero kind, the filter takes the span's kind as a
			// flag and no item; any other offset filters on that item with flag 0. E.g. with span
			// column 4 and kind 2, offset 3 sets flag 2, while offset 1 adds item 1.
			if(offset != span.getCol() - 1 || span.getKind() == 0) {
				filter.setFlag((short)0, true);
				filter.addItem(span.itemAt(offset));
			}
			else {
				filter.setFlag(span.getKind(), true);
			}
			
			filter.setFlag(offset != span.getCol() - 1 
				? (short)0 : span.getKind(), true);
			root.addChild(filter);
		}
		
		// Null skips no chain, so every chain with a pending cell is added.
		addOperands(root, null);
		setRoot(root);
		endEdit();
	}

	void clearSpanPart(SpillRange spill, int index, int offset) {
		beginEdit();
		
		CellCondition root = this.getCondition(0);
		
		CellSpan span = spill.getItem(index);
		
		// Follows assignSpan's cases on the existing first condition. The open start or end is
		// toggled, not set. The span-kind flag is toggled on a lone filter for that formula. The
		// item is added to a new filter or removed from an existing one.
		if(span.getKind() == 13
				|| span.countItems() == 0) {
			
			if(spill.getKind() == 1) {
				root.toggleStart();
			}
			else {
				root.toggleEnd();
			}
		}
		else {
			SheetFormula key = spill.getFormulaAt(offset);
			
			if(offset == span.getCol() - 1 && span.getKind() != 0) {
				
				if(root.getCount() == 1) {
					PivotItemFilter filter = (PivotItemFilter)root.getChild(0);
					
					if(filter.getFormula() == key) {
						filter.toggleFlag(span.getKind());
					}
				}
			}
			else {
				ChangeSource item = span.itemAt(offset);
				
				PivotItemFilter filter = (PivotItemFilter)root.findChild(key);
				
				if(filter == null) {
					filter = new PivotItemFilter(root, key, false);
					
					filter.setFlag((short)0, true);
					filter.addItem((PivotElement) item);
					
					root.addChild(filter);
				}
				else {
					filter.removeItem((PivotElement) item);
				}
			}
		}
		
		endEdit();
	}
}
