package com.mirafen.pivot;

import com.mirafen.biff.AbstractEditState;
import com.mirafen.biff.Evaluator;
import com.mirafen.biff.RangeSet;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

import java.util.ArrayList;

/**
 * The pivot part of a range set: the pivot area conditions that describe what is selected in a
 * pivot sheet. Edits run between beginEdit and endEdit; the last endEdit of a modified state
 * applies the conditions.
 */
public class ExpressionBase extends AbstractEditState {
	private final ArrayList<CellCondition> conditions = new ArrayList<CellCondition>();
	private final RecalcEngine engine = new RecalcEngine();
	private Worksheet worksheet;
	private int editDepth;
	private boolean modified;
	private boolean whole;
	private boolean labels;

	public ExpressionBase(RangeSet owner) {
		super(owner);
	}

	@Override
	protected CellArray createCopy(CopyInfo info) {
		return new ExpressionBase((RangeSet) info.resolve(getOwner()));
	}

	@Override
	public void copyFrom(CopyableValue value, CopyInfo info) {
		super.copyFrom(value, info);
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info) {
		ExpressionBase other = (ExpressionBase) value;
		conditions.clear();
		for (CellCondition c : other.conditions) {
			conditions.add((CellCondition) c.clone(info));
		}
		worksheet = other.worksheet != null ? (Worksheet) info.resolve(other.worksheet) : null;
		whole = other.whole;
		labels = other.labels;
		super.copyState(value, info);
	}

	/**
	 * Makes this state hold a copy of the other one's conditions.
	 */
	public void copy(ExpressionBase other, CopyInfo info) {
		copyState(other, info);
	}

	// ---------------------------------------------------------------------------------------------
	// Editing
	// ---------------------------------------------------------------------------------------------

	public void beginEdit() {
		editDepth++;
	}

	/**
	 * Ends an edit; the outermost end of a modified state applies the conditions.
	 */
	public void endEdit() {
		if (editDepth > 0 && --editDepth == 0 && modified) {
			modified = false;
			applyChanges();
		}
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Sets whether the selection takes whole items (with their labels) and whether it takes the
	 * labels of the data.
	 */
	public void setFlags(boolean whole, boolean labels) {
		this.whole = whole;
		this.labels = labels;
	}

	/**
	 * Makes the condition the only one of the state.
	 */
	public void setRoot(CellCondition root) {
		conditions.clear();
		if (root != null) {
			conditions.add(root);
		}
	}

	public void addCondition(CellCondition condition) {
		conditions.add(condition);
	}

	public int getConditionCount() {
		return conditions.size();
	}

	public CellCondition getCondition(int index) {
		return conditions.get(index);
	}

	/**
	 * The pivot sheet the conditions are about.
	 */
	public Worksheet getBaseChain() {
		return worksheet;
	}

	public void setWorksheet(Worksheet worksheet) {
		this.worksheet = worksheet;
	}

	public RecalcEngine getEngine() {
		return engine;
	}

	/**
	 * Puts the conditions into effect: the areas they cover become the owner's areas.
	 */
	public void applyChanges() {
		if (getOwner() instanceof com.mirafen.biff.RangeSet) {
			com.mirafen.biff.RangeSet out = getOwner();
			out.clearRanges();
			for (int i = 0; i < conditions.size(); i++) {
				engine.applyMode(conditions.get(i), out);
			}
			engine.reset();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Edit state
	// ---------------------------------------------------------------------------------------------

	/**
	 * Kind 0: the pivot state gives no view of its own to evaluate through.
	 */
	@Override
	public short getKind() {
		return 0;
	}

	/**
	 * A state of kind 0 gives no evaluator.
	 */
	@Override
	public Evaluator getSink() {
		return null;
	}

	@Override
	public void clear() {
		conditions.clear();
		worksheet = null;
		super.clear();
	}

	@Override
	public void recalculate() {
		applyChanges();
	}

	@Override
	public void finish() {
		while (editDepth > 0) {
			endEdit();
		}
	}

	@Override
	protected void doRun() {
		applyChanges();
	}
}
