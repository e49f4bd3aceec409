package com.mirafen.pivot;

/**
 * The error code of an error item as the cache stream holds it (SXERR).
 */
public class TextValue extends CacheItem {
    public TextValue(short code) {
        setError(code);
    }

    public int getCode() {
        return error;
    }
}
