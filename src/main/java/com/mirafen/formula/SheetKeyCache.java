package com.mirafen.formula;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.SortKey;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Function names of one language of an engine, by their position in the function name list,
 * with the sort keys built from them. A language without names of its own uses the display
 * names.
 */
public class SheetKeyCache
{
    private static final Map<CollationSource, Map<Integer, SheetKeyCache>> caches =
        new WeakHashMap<CollationSource, Map<Integer, SheetKeyCache>>();

    final int language;
    private final Map<Integer, SortKey> keys = new HashMap<Integer, SortKey>();

    SheetKeyCache(int language)
    {
        this.language = language;
    }

    /**
     * Returns the cache of a language of the given engine, creating it on first use.
     */
    public static SheetKeyCache get(CollationSource source, int language)
    {
        synchronized (caches)
        {
            Map<Integer, SheetKeyCache> byLanguage = caches.get(source);
            if (byLanguage == null)
                caches.put(source, byLanguage = new HashMap<Integer, SheetKeyCache>());
            SheetKeyCache cache = byLanguage.get(language);
            if (cache == null)
                byLanguage.put(language, cache = new SheetKeyCache(language));
            return cache;
        }
    }

    /**
     * The name at a position of the name list in this language.
     */
    public String nameAt(int index)
    {
        return AnalysisFunction.nameAt(index);
    }

    /**
     * The sort key of the name at a position, folded with the given character table.
     */
    public synchronized SortKey get(FallbackFont table, int index)
    {
        SortKey key = keys.get(index);
        if (key == null)
            keys.put(index, key = new SortKey(table, nameAt(index)));
        return key;
    }
}
