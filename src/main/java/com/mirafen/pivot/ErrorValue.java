package com.mirafen.pivot;

/**
 * An error item of a cache field. The code is held by the inner value, which is what the cache
 * stream writes.
 */
public class ErrorValue extends CacheItem {
    private final TextValue inner;

    public ErrorValue(short code) {
        inner = new TextValue(code);
        setError(code);
    }

    public TextValue getInner() {
        return inner;
    }

    /**
     * The error code (1 #NULL! to 7 #N/A).
     */
    public int errorCode() {
        return inner.getCode();
    }
}
