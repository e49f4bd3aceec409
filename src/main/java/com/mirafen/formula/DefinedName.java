package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.XmlPartFactory;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

/**
 * A name kept in the engine's name table (read from the book's private link records): a text
 * name and the sheet area it is qualified by, each one of the engine's named parts. Formulas refer
 * to it through DefinedNameRef tokens, written as "@[area!]name"; the formulas that do are its
 * dependents, told when the name changes.
 */
public class DefinedName extends FlagCell implements com.mirafen.biff.Listenable
{
    CalcEngine owner;

    /** The name; null for a name known by its area only. */
    public XmlPartFactory textName;

    /** The sheet area qualifying the name, or null. */
    public XmlPartFactory sheetArea;

    /** The formulas that refer to the name (filled by FormulaCache). */
    public NestedArray dependents;

    /** Set once the engine's listener was told of a change, until the next recalculation. */
    public boolean notified;

    public DefinedName(XmlPartFactory textName, XmlPartFactory sheetArea, CalcEngine owner)
    {
        this.textName = textName;
        this.sheetArea = sheetArea;
        this.owner = owner;
    }

    @Override
    public CellArray newInstance(CopyInfo info)
    {
        CalcEngine engine = owner;
        if (info instanceof CopyContext && ((CopyContext) info).getTargetBook() != null)
            engine = (CalcEngine) ((CopyContext) info).getTargetBook().getRecalcEngine();
        return new DefinedName(textName, sheetArea, engine);
    }

    @Override
    public void copy(CopyableValue source, CopyInfo info)
    {
        DefinedName other = (DefinedName) source;
        textName = other.textName;
        sheetArea = other.sheetArea;
    }

    @Override
    public int compare(CopyableValue value)
    {
        if (!(value instanceof DefinedName))
            return 1;
        DefinedName other = (DefinedName) value;
        return same(textName, other.textName) && same(sheetArea, other.sheetArea) ? 0 : 1;
    }

    private static boolean same(XmlPartFactory a, XmlPartFactory b)
    {
        return a == b || a != null && b != null && a.compare(b) == 0;
    }

    @Override
    public int hashCode()
    {
        return (textName == null ? 0 : textName.value.toLowerCase().hashCode()) * 31
            + (sheetArea == null ? 0 : sheetArea.value.toLowerCase().hashCode());
    }

    /**
     * The same name in the engine of the copy's target book (entered in its name table).
     */
    public DefinedName withContext(CopyContext context)
    {
        if (context == null || context.getTargetBook() == null)
            return this;
        CalcEngine engine = (CalcEngine) context.getTargetBook().getRecalcEngine();
        if (engine == owner)
            return this;
        XmlPartFactory text = textName == null ? null : (XmlPartFactory) engine.factoryListB.put(new XmlPartFactory(engine.host, textName.value));
        XmlPartFactory area = sheetArea == null ? null : (XmlPartFactory) engine.factoryListC.put(new XmlPartFactory(engine.host, sheetArea.value));
        return (DefinedName) engine.nameList.put(new DefinedName(text, area, engine));
    }

    /**
     * Tells the engine's listener of a change to the name and marks its dependents for
     * recalculation.
     */
    public void changed()
    {
        if (owner != null)
            owner.notifyName(this);
        if (dependents != null)
            for (int i = dependents.size(); i-- > 0; )
                ((FormulaCell) dependents.get(i)).enabled = true;
    }

    @Override
    public void dispose()
    {
        dependents = null;
    }
}
