package com.mirafen.biff;

/**
 * Listener registered with a {@link Workbook}.
 */
interface RefreshListener {
    /**
     * onlyCache, onlyRange, immediate and the final short are passed through unchanged from the
     * workbook.
     */
    void refreshCells(boolean onlyCache, boolean onlyRange, boolean immediate, short selectionType) throws InterruptedException;
}
