package com.mirafen.chart;

import java.util.Locale;

/**
 * The texts of a chart window (messages, the names of chart parts) for a locale, read from the
 * chart resources; ^1, ^2 and ^3 in a text are replaced by the arguments of format.
 */
public class MessageBundle
{
    private static final java.util.Map<Locale, MessageBundle> BUNDLES = new java.util.HashMap<Locale, MessageBundle>();

    private final Locale locale;
    private final ChartResources resources;

    private MessageBundle(Locale locale)
    {
        this.locale = locale;
        resources = ChartResources.getInstance(null);
    }

    public static MessageBundle forLocale(Locale locale)
    {
        if (locale == null)
            locale = Locale.getDefault();
        synchronized (BUNDLES)
        {
            MessageBundle bundle = BUNDLES.get(locale);
            if (bundle == null)
            {
                bundle = new MessageBundle(locale);
                BUNDLES.put(locale, bundle);
            }
            return bundle;
        }
    }

    public Locale getLocale()
    {
        return locale;
    }

    /** The text with the id, empty when there is none. */
    public String get(int id)
    {
        String s = resources.getString(id);
        return s != null ? s : "";
    }

    public String format(int id, String arg1, String arg2, String arg3)
    {
        String s = get(id);
        s = replace(s, "^1", arg1);
        s = replace(s, "^2", arg2);
        return replace(s, "^3", arg3);
    }

    private static String replace(String s, String key, String value)
    {
        if (value == null)
            return s;
        int i = s.indexOf(key);
        return i < 0 ? s : s.substring(0, i) + value + s.substring(i + key.length());
    }
}
