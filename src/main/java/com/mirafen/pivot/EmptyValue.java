package com.mirafen.pivot;

/**
 * The empty item of a cache field: records whose source cell was blank.
 */
public class EmptyValue extends CacheItem {
    public EmptyValue() {
    }
}
