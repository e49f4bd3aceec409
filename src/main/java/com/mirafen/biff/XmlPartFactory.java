package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NameParts;
import com.mirafen.formula.FlagCell;

/**
 * A named part the formula engine keeps in its tables (read from the book's private link records
 * and named by the text there): the text, its characters as a name, and the value slots it makes
 * for the engine's value buffers. Entries are equal when their texts are equal for the host.
 */
public class XmlPartFactory extends FlagCell
{
    CollationSource host;

    /** The text as read. */
    public String value;

    /** The same text as the characters of a name. */
    public NameParts formula;

    public XmlPartFactory(CollationSource host, String value)
    {
        this.host = host;
        this.value = value == null ? "" : value;
        this.formula = new NameParts(this.value);
    }

    @Override
    public CellArray newInstance(CopyInfo info)
    {
        return new XmlPartFactory(host, value);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo info)
    {
        XmlPartFactory other = (XmlPartFactory) source;
        host = other.host;
        value = other.value;
        formula = other.formula;
    }

    @Override
    public int compare(CopyableValue other)
    {
        if (!(other instanceof XmlPartFactory))
            return 1;
        String text = ((XmlPartFactory) other).value;
        return (host != null ? host.sameString(value, text) : value.equals(text)) ? 0 : 1;
    }

    /**
     * A value slot for the source when the text names a class of value slots that can be made;
     * null when it does not.
     */
    public ValueSlot create(Object source)
    {
        try
        {
            Class<?> type = Class.forName(value, false, XmlPartFactory.class.getClassLoader());
            if (!ValueSlot.class.isAssignableFrom(type))
                return null;
            if (source != null)
            {
                for (java.lang.reflect.Constructor<?> ctor : type.getConstructors())
                {
                    Class<?>[] params = ctor.getParameterTypes();
                    if (params.length == 1 && params[0].isInstance(source))
                        return (ValueSlot) ctor.newInstance(source);
                }
            }
            return (ValueSlot) type.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException e)
        {
            return null;
        }
    }

    @Override
    public String toString()
    {
        return value;
    }
}
