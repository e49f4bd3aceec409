package com.mirafen.collation;

/**
 * An entry of a pooled list of a view: an object with an integer key.
 */
public class ListItem {
    public Object value;
    public int key;

    public ListItem() {
    }

    public ListItem(Object value, int key) {
        this.value = value;
        this.key = key;
    }
}
