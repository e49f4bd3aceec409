package com.mirafen.core;

import com.mirafen.collation.Record;

/**
 * Base of the message tables (error messages): a resource table whose texts are looked up by
 * message id through {@link MessageLookup}. Each table class takes its cache id from
 * computePoolSize when it loads.
 */
public class LocalizedResource extends Record
{
    /**
     * A table that hands out its messages by resource id.
     */
    public interface MessageLookup
    {
        String getMessage(int id);
    }

    public LocalizedResource(int classId)
    {
        super(classId);
    }

    /**
     * A new cache id for a message table class.
     */
    public static int computePoolSize()
    {
        return nextId();
    }

    /**
     * The text of resource id, or null.
     */
    public String getString(int id)
    {
        return getString((short) 0, id);
    }

    /**
     * The text of resource id with %1 replaced by arg, or null.
     */
    public String format(int id, String arg)
    {
        String text = getString(id);
        return text == null ? null : text.replace("%1", arg != null ? arg : "");
    }

    @Override
    public String getString(short type, int id)
    {
        if (this instanceof MessageLookup)
            return ((MessageLookup) this).getMessage(id);
        return super.getString(type, id);
    }
}
