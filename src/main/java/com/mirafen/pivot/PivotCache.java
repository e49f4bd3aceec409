package com.mirafen.pivot;

/**
 * A pivot cache as the layout reads it: its fields, records, report filters and calculated fields.
 */
public interface PivotCache {
	CacheField getField(int i);

	int getFieldCount();

	int getRecordCount();

	int getFilterCount();

	PivotFilter getFilter(int i);

	int getFormulaCount();

	FormulaEvaluator.Scope createEvaluator(Worksheet sheet);
}
