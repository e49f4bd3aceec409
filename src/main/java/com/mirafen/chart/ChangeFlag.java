/*
 * A single dirty flag that markDirty sets to true.
 */
package com.mirafen.chart;

public class ChangeFlag {

    private boolean dirty;

    public void markDirty() {
        dirty = true;
    }

}
