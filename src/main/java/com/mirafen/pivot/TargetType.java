package com.mirafen.pivot;

/**
 * What a reference of a calculated item formula resolves to: a cache field.
 */
public interface TargetType {
	int getIndex();
}
