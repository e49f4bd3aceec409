package com.mirafen.core;

import com.mirafen.collation.Cache;
import com.mirafen.collation.CollationBase;

/**
 * The process-wide cache of a message table class: one instance per variant and backend, the
 * most recent ones kept. Callers lock the cache while they look up and register.
 */
public class InstanceCache extends Cache
{
    public InstanceCache(int capacity)
    {
        super(capacity);
    }

    /**
     * The instance made for variant and backend, or null.
     */
    public CollationBase findInstance(int variant, int backend)
    {
        return find(variant, backend);
    }

    /**
     * Keeps instance as the most recent one.
     */
    public void register(CollationBase instance)
    {
        add(instance);
    }
}
