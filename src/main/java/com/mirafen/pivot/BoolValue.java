package com.mirafen.pivot;

/**
 * The boolean item as the cache stream holds it (SXBOOL).
 */
public class BoolValue extends BooleanValue {
    public BoolValue(boolean value) {
        super(value);
    }

    public boolean getFlag() {
        return isTrue();
    }
}
