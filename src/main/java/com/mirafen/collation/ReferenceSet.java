package com.mirafen.collation;

import java.util.IdentityHashMap;

/**
 * The shared objects (fonts, formats) a set of model objects refers to, each counted once.
 */
public class ReferenceSet {
    private final IdentityHashMap refs = new IdentityHashMap();

    public void addReference(Object shared) {
        if (shared == null)
            return;
        Integer n = (Integer) refs.get(shared);
        refs.put(shared, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
    }
}
