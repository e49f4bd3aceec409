package com.mirafen.core;

import java.util.Map;
import java.util.WeakHashMap;

import com.mirafen.collation.CollationSource;

/**
 * Runs a host's background recalculation later (the formula engine asks for it after a change,
 * passing itself: it is a Runnable). An application registers one per host; without one the
 * engine recalculates only when asked.
 */
public interface Scheduler
{
    /**
     * Arranges for task.run() to be called once, later, on another thread or the event thread.
     */
    void schedule(Runnable task);

    /**
     * The scheduler registered for the host, or null.
     */
    static Scheduler of(CollationSource host)
    {
        synchronized (Registry.schedulers)
        {
            return Registry.schedulers.get(host);
        }
    }

    final class Registry
    {
        static final Map<CollationSource, Scheduler> schedulers = new WeakHashMap<>();

        private Registry()
        {
        }
    }
}
