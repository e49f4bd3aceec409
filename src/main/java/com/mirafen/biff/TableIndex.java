package com.mirafen.biff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.mirafen.collation.StringParser;

/**
 * The tables of a workbook as the formula parser looks them up: by name, and by the cell a
 * formula stands in (for "[Column]" inside a table). resolve reads the bracket part of a
 * structured reference and leaves what it found in the fields the parser hands to the
 * StructuredRefNode: tableId, firstColumn (the column part: 0 none, 1 one column, 2 a column
 * range), lastColumn (the item: 0 data, 1 #All, 2 #Headers, 6 #Headers+#Data, 8 #Totals,
 * 12 #Data+#Totals, 16 #This Row), itemFlags and options (the first and last column, one-based).
 */
public class TableIndex
{
    private final ArrayList<TableDefinition> tables;
    private final HashMap<String, List<TableDefinition>> byName;

    public int tableId;
    public int firstColumn;
    public int lastColumn;
    public int itemFlags;
    public int options;

    public TableIndex(ArrayList<TableDefinition> tables, HashMap<String, List<TableDefinition>> byName)
    {
        this.tables = tables;
        this.byName = byName;
    }

    /**
     * Adds the tables of a sheet to the list and to the map by upper-case name.
     */
    public static void collect(TableList tables, ArrayList<TableDefinition> list, HashMap<String, List<TableDefinition>> map)
    {
        for (int t = 0; tables != null && t < tables.getTableCount(); t++)
        {
            TableDefinition table = tables.getTable(t);
            list.add(table);
            map.computeIfAbsent(table.getName().toUpperCase(), k -> new ArrayList<>()).add(table);
        }
    }

    public TableDefinition findTable(String name)
    {
        if (name == null)
            return null;
        List<TableDefinition> found = byName.get(name.toUpperCase());
        if (found == null)
        {
            for (TableDefinition table : tables)
                if (name.equalsIgnoreCase(table.getName()))
                    return table;
            return null;
        }
        return found.get(0);
    }

    public boolean hasTableAt(Sheet2 sheet, int row, int col)
    {
        return tableAt(sheet, row, col) != null;
    }

    public TableDefinition tableAt(Sheet2 sheet, int row, int col)
    {
        for (TableDefinition table : tables)
        {
            com.mirafen.RangeRef range = table.getRange();
            if (table.getSheet() == sheet && row >= range.getRow1() && row <= range.getRow2()
                && col >= range.getCol1() && col <= range.getCol2())
                return table;
        }
        return null;
    }

    /**
     * Reads the inside of the brackets ("Price", "[#Headers],[Price]", "[A]:[C]", "@Price", "#All")
     * and returns the cells it covers, or null where it names a column or totals row the table does not have;
     * row and col are the formula's cell (for "#This Row").
     */
    public Range resolve(TableDefinition table, StringParser parser, int row, int col)
    {
        com.mirafen.RangeRef range = table.getRange();
        int top = range.getRow1(), left = range.getCol1(), bottom = range.getRow2(), right = range.getCol2();
        int dataTop = top + 1;
        int dataBottom = table.getDataRowCount() > 0 ? Math.min(bottom, dataTop + table.getDataRowCount() - 1) : bottom;
        boolean totals = dataBottom < bottom;

        tableId = table.getIndex();
        int item = 0;
        int col1 = 0, col2 = 0;
        String text = parser.toString().trim();
        String[] parts = splitParts(text);
        for (String part : parts)
        {
            String p = part.trim();
            if (p.startsWith("[") && p.endsWith("]") && !p.contains("]:["))
                p = p.substring(1, p.length() - 1).trim();
            if (p.isEmpty())
                continue;
            if (p.startsWith("@"))
            {
                item |= 16;
                p = p.substring(1).trim();
                if (p.startsWith("[") && p.endsWith("]"))
                    p = p.substring(1, p.length() - 1);
                if (p.isEmpty())
                    continue;
            }
            if (p.startsWith("#"))
            {
                String special = p.toUpperCase();
                if (special.equals("#ALL"))
                    item |= 1;
                else if (special.equals("#HEADERS"))
                    item |= 2;
                else if (special.equals("#DATA"))
                    item |= 4;
                else if (special.equals("#TOTALS"))
                    item |= 8;
                else if (special.equals("#THIS ROW"))
                    item |= 16;
                continue;
            }
            int colon = p.indexOf("]:[");
            if (colon >= 0)
            {
                String first = p.substring(p.startsWith("[") ? 1 : 0, colon);
                String last = p.substring(colon + 3, p.endsWith("]") ? p.length() - 1 : p.length());
                col1 = columnOf(table, first);
                col2 = columnOf(table, last);
            }
            else
            {
                col1 = col2 = columnOf(table, p);
            }
            if (col1 == 0 || col2 == 0)
                return null;
        }
        if (item == 4)
            item = 0;

        firstColumn = col1 == 0 ? 0 : col1 == col2 ? 1 : 2;
        lastColumn = item;
        itemFlags = col1;
        options = col2;

        int r1, r2;
        switch (item)
        {
        case 1:
            r1 = top;
            r2 = bottom;
            break;
        case 2:
            r1 = r2 = top;
            break;
        case 6:
            r1 = top;
            r2 = dataBottom;
            break;
        case 8:
            if (!totals)
                return null;
            r1 = r2 = bottom;
            break;
        case 12:
            r1 = dataTop;
            r2 = bottom;
            break;
        case 16:
        case 20:
            r1 = r2 = row;
            break;
        default:
            r1 = dataTop;
            r2 = dataBottom;
            break;
        }
        int c1 = col1 == 0 ? left : left + Math.min(col1, col2) - 1;
        int c2 = col1 == 0 ? right : left + Math.max(col1, col2) - 1;
        return new Range(r1, c1, r2, c2);
    }

    /**
     * Splits "[#Headers],[Price]" at the commas between bracketed parts.
     */
    private static String[] splitParts(String text)
    {
        ArrayList<String> parts = new ArrayList<>();
        int depth = 0, start = 0;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '\'' && i + 1 < text.length())
                i++;
            else if (c == '[')
                depth++;
            else if (c == ']')
                depth--;
            else if (c == ',' && depth == 0)
            {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /**
     * The one-based position of the column with the header, or 0.
     */
    private static int columnOf(TableDefinition table, String name)
    {
        String header = name.replace("'[", "[").replace("']", "]").replace("'#", "#").replace("''", "'").trim();
        ArrayList<Object> columns = table.getColumns();
        for (int i = 0; i < columns.size(); i++)
            if (header.equalsIgnoreCase(((TableColumn) columns.get(i)).getHeaderName()))
                return i + 1;
        return 0;
    }
}
