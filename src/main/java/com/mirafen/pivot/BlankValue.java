package com.mirafen.pivot;

/**
 * The empty item as the cache stream holds it (SXNIL).
 */
public class BlankValue extends EmptyValue {
    public BlankValue() {
    }
}
