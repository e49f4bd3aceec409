package com.mirafen.biff;

/**
 * Finds the tables of a workbook by their index and names their columns, for writing structured
 * references ("Table1[[#Headers],[Price]]").
 */
public class TableResolver
{
    private final Workbook book;

    public TableResolver(Workbook book)
    {
        this.book = book;
    }

    /**
     * The table with the index (TableDefinition.getIndex()), or null.
     */
    public TableDefinition getTable(int index)
    {
        if (book == null)
            return null;
        for (int s = 0; s < book.getSheetCount(); s++)
        {
            TableList tables = book.getSheet(s).getTables();
            for (int i = 0; tables != null && i < tables.getTableCount(); i++)
                if (tables.getTable(i).getIndex() == index)
                    return tables.getTable(i);
        }
        return null;
    }

    /**
     * The header of the table's column at the one-based position, or "" outside the table.
     */
    public String columnName(TableDefinition table, int column)
    {
        if (table == null || column < 1 || column > table.getColumns().size())
            return "";
        String name = ((TableColumn) table.getColumns().get(column - 1)).getHeaderName();
        return name != null ? name : "";
    }

    public void close()
    {
    }
}
