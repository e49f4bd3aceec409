package com.mirafen.filter;

/**
 * The comparison of a filter criterion; the ordinal is the operator code of the criterion
 * (NONE leaves the criterion unused).
 */
public enum Operator
{
	NONE,
	LESS_THAN,
	EQUAL,
	LESS_THAN_OR_EQUAL,
	GREATER_THAN,
	NOT_EQUAL,
	GREATER_THAN_OR_EQUAL
}
