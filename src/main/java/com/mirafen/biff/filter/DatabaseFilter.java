package com.mirafen.biff.filter;

import java.util.ArrayList;

import com.mirafen.CellException;
import com.mirafen.biff.Cell;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.StringSink;

/**
 * Selects the records of a database range that meet a criteria range, the way the database
 * functions (DSUM, DCOUNT, DGET, ...) and an advanced filter read them: the first row of each
 * range holds the field names; every later criteria row is a set of conditions that must all
 * hold, and a record is selected when any criteria row holds for it. A condition is a value
 * ("=5", "<>x", ">=10", "<3", "abc", wildcards * and ?); plain text selects records whose field
 * starts with it, "=text" only equal ones; an empty condition always holds.
 */
public class DatabaseFilter
{
    /** The database: one range, its first row the field names. */
    private Region source = new Region();

    /** The criteria: one range, its first row the field names. */
    private Region target = new Region();

    /** The sheet column of the field the database functions read, or -1. */
    private int dataColumn = -1;

    public DatabaseFilter()
    {
    }

    public Region getSource()
    {
        return source;
    }

    public Region getTarget()
    {
        return target;
    }

    /**
     * Clears the criteria before new ones are given (the text is not used).
     */
    public void setPrefix(String text)
    {
        target.clear();
    }

    /**
     * Clears the database before a new one is given (the text is not used).
     */
    public void setSuffix(String text)
    {
        source.clear();
    }

    /**
     * Remembers the data column; filters used by nested calls save and restore it.
     */
    public int saveState()
    {
        return dataColumn;
    }

    public void restoreState(int state)
    {
        dataColumn = state;
    }

    /**
     * Selects the sheet column the functions read; -1 (and the column stays unset) when it lies
     * outside the database.
     */
    public int setCurrentIndex(int column)
    {
        Range db = source.size() > 0 ? source.rangeAt(0) : null;
        if (db == null || column < db.getLeft() || column > db.getRight())
        {
            dataColumn = -1;
            return -1;
        }
        return dataColumn = column;
    }

    public int getDataColumn()
    {
        return dataColumn;
    }

    /**
     * The sheet column of the database field with the name (ignoring case), or -1.
     */
    public int resolveReference(StringSink name, Sheet2 sheet, Range db)
    {
        String field = name == null ? "" : name.toString().trim();
        for (int col = db.getLeft(); col <= db.getRight(); col++)
        {
            String header = sheet.getText(db.getTop2(), col);
            if (header != null && header.trim().equalsIgnoreCase(field))
                return col;
        }
        return -1;
    }

    /**
     * Finds the selected records and hands their sheet rows to accumulate; returns the selected
     * records as a region of whole database rows.
     */
    public Region finish(boolean values, boolean unique) throws CellException
    {
        Region result = new Region(source.sheet);
        if (source.size() == 0 || source.sheet == null)
            return result;
        Range db = source.rangeAt(0);
        Sheet2 sheet = source.sheet;
        ArrayList<Integer> rows = new ArrayList<>();
        for (int row = db.getTop2() + 1; row <= db.getBottom(); row++)
        {
            if (selects(sheet, db, row))
            {
                rows.add(row);
                result.addRangeDefault(row, db.getLeft(), row, db.getRight());
            }
        }
        int[] addresses = new int[rows.size()];
        for (int i = 0; i < addresses.length; i++)
            addresses[i] = rows.get(i);
        accumulate(addresses.length, addresses);
        return result;
    }

    /**
     * Receives the sheet rows of the selected records; the base keeps nothing.
     */
    public void accumulate(int count, int[] rows) throws CellException
    {
    }

    private boolean selects(Sheet2 sheet, Range db, int row)
    {
        if (target.size() == 0)
            return true;
        Range criteria = target.rangeAt(0);
        Sheet2 criteriaSheet = target.sheet != null ? target.sheet : sheet;
        if (criteria.getBottom() <= criteria.getTop2())
            return true;
        for (int c = criteria.getTop2() + 1; c <= criteria.getBottom(); c++)
        {
            boolean all = true;
            for (int k = criteria.getLeft(); k <= criteria.getRight() && all; k++)
            {
                Cell condition = criteriaSheet.getCell(c, k);
                if (condition == null || condition.type == Cell.EMPTY)
                    continue;
                String header = criteriaSheet.getText(criteria.getTop2(), k);
                int column = resolve(sheet, db, header);
                all = column >= 0 && holds(condition, sheet.getCell(row, column));
            }
            if (all)
                return true;
        }
        return false;
    }

    private static int resolve(Sheet2 sheet, Range db, String header)
    {
        if (header == null)
            return -1;
        for (int col = db.getLeft(); col <= db.getRight(); col++)
        {
            String name = sheet.getText(db.getTop2(), col);
            if (name != null && name.trim().equalsIgnoreCase(header.trim()))
                return col;
        }
        return -1;
    }

    /**
     * Whether the record's field value meets the condition.
     */
    static boolean holds(Cell condition, Cell value)
    {
        if (condition.type != Cell.TEXT)
            return value != null && value.type == condition.type && value.number == condition.number;
        String text = condition.text == null ? "" : condition.text.toString();
        String op = "";
        for (String candidate : new String[] { "<=", ">=", "<>", "<", ">", "=" })
            if (text.startsWith(candidate))
            {
                op = candidate;
                break;
            }
        String operand = text.substring(op.length());
        Double number = parse(operand);
        if (number != null && (op.length() > 0 || operand.length() > 0))
        {
            if (value == null || value.type != Cell.NUMBER)
                return op.equals("<>");
            return compare(Double.compare(value.number, number), op);
        }
        String field = value == null || value.type == Cell.EMPTY ? "" : value.type == Cell.TEXT
            ? (value.text == null ? "" : value.text.toString()) : null;
        if (field == null)
            return op.equals("<>");
        if (op.isEmpty())
            return operand.isEmpty() || wildcard(operand.toUpperCase() + "*", field.toUpperCase());
        if (op.equals("=") || op.equals("<>"))
        {
            boolean equal = wildcard(operand.toUpperCase(), field.toUpperCase());
            return op.equals("=") ? equal : !equal;
        }
        return compare(field.compareToIgnoreCase(operand), op);
    }

    private static boolean compare(int order, String op)
    {
        switch (op)
        {
        case "<=":
            return order <= 0;
        case ">=":
            return order >= 0;
        case "<":
            return order < 0;
        case ">":
            return order > 0;
        case "<>":
            return order != 0;
        default:
            return order == 0;
        }
    }

    private static Double parse(String text)
    {
        try
        {
            return text.trim().isEmpty() ? null : Double.valueOf(text.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    private static boolean wildcard(String pattern, String text)
    {
        return matches(pattern, 0, text, 0);
    }

    private static boolean matches(String p, int pi, String t, int ti)
    {
        while (pi < p.length())
        {
            char c = p.charAt(pi);
            if (c == '*')
            {
                for (int k = ti; k <= t.length(); k++)
                    if (matches(p, pi + 1, t, k))
                        return true;
                return false;
            }
            if (ti >= t.length() || c != '?' && c != t.charAt(ti))
                return false;
            pi++;
            ti++;
        }
        return ti == t.length();
    }
}
