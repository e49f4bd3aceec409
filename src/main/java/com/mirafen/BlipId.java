/*
 * Holds a 16-byte blip id by value: equality and hash follow the array contents, not the array
 * object.
 */
package com.mirafen;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The 16 byte id of a blip of a BSE record.
 */
public class BlipId implements Serializable {
    public final byte[] bytes = new byte[16];

    public BlipId() {
    }

    public BlipId(byte[] source, int offset) {
        // Copies bytes offset to offset+15; a shorter source makes arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(source, offset, bytes, 0, 16);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlipId && Arrays.equals(bytes, ((BlipId) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
