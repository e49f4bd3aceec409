package com.mirafen.formula;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import com.mirafen.collation.CollationSource;

/**
 * The add-in function names known to one host: an add-in function keeps its position here
 * (AnalysisFunction.addInIndex), and its name is written back when a formula calling it is saved.
 */
public class AddInRegistry
{
    private static final Map<CollationSource, AddInRegistry> registries = new WeakHashMap<>();

    private final ArrayList<String> names = new ArrayList<>();

    public static synchronized AddInRegistry get(CollationSource host)
    {
        AddInRegistry registry = registries.get(host);
        if (registry == null)
            registries.put(host, registry = new AddInRegistry());
        return registry;
    }

    /**
     * Returns the position of the name, adding it when absent.
     */
    public synchronized int add(String name)
    {
        int index = names.indexOf(name);
        if (index < 0)
        {
            names.add(name);
            index = names.size() - 1;
        }
        return index;
    }

    public synchronized String nameAt(int index)
    {
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public synchronized int size()
    {
        return names.size();
    }
}
