package com.mirafen.chart;

import com.mirafen.collation.CollationSource;

/**
 * The texts of the chart resources (series names, element names, undo names) for a collation,
 * with their arguments put in: the first argument replaces "^1" (or "{0}"), the second "^2"
 * (or "{1}").
 */
public class StringTables
{
    private final ChartResources resources;

    private StringTables(ChartResources resources)
    {
        this.resources = resources;
    }

    public static StringTables forCollation(CollationSource source)
    {
        return new StringTables(ChartResources.getInstance(source));
    }

    /** The text of resource id, empty when there is none. */
    public String getName(int id)
    {
        String s = resources.getString(id);
        return s != null ? s : "";
    }

    public String format(int id, String arg)
    {
        return formatWith(id, arg, null);
    }

    public String formatWith(int id, String arg1, String arg2)
    {
        String s = getName(id);
        s = replace(s, "^1", arg1);
        s = replace(s, "{0}", arg1);
        s = replace(s, "^2", arg2);
        s = replace(s, "{1}", arg2);
        return s;
    }

    private static String replace(String s, String key, String value)
    {
        if (value == null)
            return s;
        int i = s.indexOf(key);
        return i < 0 ? s : s.substring(0, i) + value + s.substring(i + key.length());
    }
}
