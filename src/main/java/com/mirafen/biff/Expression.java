package com.mirafen.biff;

/**
 * A formula the recalc engine parsed from text, ready to be evaluated in the place it was
 * parsed for.
 */
public interface Expression
{
	/**
	 * Evaluates the formula as a reference and stores the cell or range it refers to in the
	 * result. False when the formula does not evaluate to a reference.
	 */
	boolean evaluateRef(RefResult result);
}
