package com.mirafen.pivot;

import com.mirafen.collation.StringSink;

import java.util.ArrayList;

/**
 * A group item of a grouped field: a name and the items of the base field it groups.
 */
public class CompositeValue extends CacheItem {
    private final ArrayList<CellValue> parts = new ArrayList<CellValue>();

    public CompositeValue(StringSink name) {
        setText(name);
    }

    public CellValue getPart(int i) {
        return parts.get(i);
    }

    public void addPart(CellValue part) {
        if (!parts.contains(part)) {
            parts.add(part);
        }
    }

    public boolean contains(CellValue part) {
        return parts.contains(part);
    }

    @Override
    public boolean isGroupValue() {
        return true;
    }
}
