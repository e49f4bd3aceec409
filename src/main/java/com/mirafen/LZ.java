package com.mirafen;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The 16 byte id of a blip of a BSE record.
 */
public class LZ implements Serializable {
    public final byte[] bytes = new byte[16];

    public LZ() {
    }

    public LZ(byte[] source, int offset) {
        System.arraycopy(source, offset, bytes, 0, 16);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LZ && Arrays.equals(bytes, ((LZ) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
