package com.mirafen.chart;

/**
 * Values the parts of a chart view keep between paints (measured sizes, built shapes), by key;
 * cleared when the view is laid out again.
 */
public class ViewCache
{
    private final java.util.HashMap<Object, Object> values = new java.util.HashMap<Object, Object>();

    public Object get(Object key)
    {
        return values.get(key);
    }

    public void put(Object key, Object value)
    {
        values.put(key, value);
    }

    public void remove(Object key)
    {
        values.remove(key);
    }

    public void clear()
    {
        values.clear();
    }
}
