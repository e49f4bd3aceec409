package com.mirafen.collation;

/**
 * Base of constants that are told apart by identity only.
 */
public class TypeSafeEnum {
	public TypeSafeEnum() {
	}
}
