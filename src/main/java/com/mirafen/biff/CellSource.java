package com.mirafen.biff;

import com.mirafen.formula.FormulaCell;

/**
 * Something that holds a formula for the recalc engine (a formula cell, a rule or validation
 * formula, a cached reference): the engine reads the formula it holds and, when an edit is
 * undone, puts the saved formula back.
 */
public interface CellSource
{
	/**
	 * The formula held, or null.
	 */
	SourceTarget getTarget();

	void setTarget(FormulaCell formula);
}
