package com.mirafen.pivot;

import java.util.ArrayList;

/**
 * The conditions that select the parts of a pivot sheet a range of the sheet covers, gathered from
 * the areas the range meets.
 */
public class ConditionList {
	private final ArrayList<CellCondition> conditions = new ArrayList<CellCondition>();

	public ConditionList() {
	}

	public void add(CellCondition condition) {
		if (condition != null) {
			conditions.add(condition);
		}
	}

	public int size() {
		return conditions.size();
	}

	public CellCondition get(int index) {
		return conditions.get(index);
	}

	public void clear() {
		conditions.clear();
	}
}
