package com.mirafen.pivot;

/**
 * A field a targeted pivot condition (kind 5) names as its own target.
 */
public abstract class TargetField extends PivotField {
	protected TargetField() {
	}
}
