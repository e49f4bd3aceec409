/*
 * Keeps table definitions in the order they were added and hands out their names.
 */
package com.mirafen.biff;

import com.mirafen.RangeRef;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list of table definitions.
 */
public class TableList {
    private ArrayList tables = new ArrayList();

    public int getTableCount() {
        return tables.size();
    }

    public TableDefinition getTable(int index) {
        return (TableDefinition) tables.get(index);
    }

    public void addNamesTo(ArrayList<String> out, HashMap<String, TableDefinition> map) {
        for (int i = 0; i < tables.size(); i++) {

            TableDefinition table = (TableDefinition) tables.get(i);

            String name = table.getName();
            out.add(name);
            // A repeated name is appended to out again, but the map keeps the later table.
            map.put(name, table);
        }
    }

    public TableDefinition addTable(String name, RangeRef range) {
        // The index is the list size plus 2, so the first table gets 2 and the second gets 3.
        TableDefinition table = new TableDefinition(name, range, tables.size() + 2);
        table.setName(name);
        table.setRange(range);
        tables.add(table);
        return table;
    }

}
