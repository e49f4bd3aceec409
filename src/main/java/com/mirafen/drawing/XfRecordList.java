package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.ValueList;

/**
 * A list of image entries.
 */
public class XfRecordList extends ValueList
{
    public XfRecordList() {
        super(RecordSlot.class);
    }

    @Override
    protected CellArray newList(CopyInfo cs) {
        return new XfRecordList();
    }

    public RecordSlot getAt(int index) {
        return (RecordSlot) get(index);
    }

    public boolean hasEntries() {
        return size() > 0;
    }

    public String toString() {
    	return super.toString();
    }

    public void resetUseCounts() {
        for (int i = 0; i < size(); i++) {
            getAt(i).resetUseCount();
        }
    }

    /**
     * Entries with the default format also count as empty.
     */
    @Override
    protected boolean isEmptyEntry(CellArray re) {
      // This also counts entries left by clear(), which have DEFAULT_FORMAT.
      return super.isEmptyEntry(re)
        || ((RecordSlot) re).isDefaultFormat();
    }

    /**
     * Remove entries from the end of the list while they are unused
     * or have the default format, then clear all other unused entries.
     */
    void compact() {
        // Stops at the last entry that is in use and not default, so only a trailing run is
        // removed.
        for (int i = size(); i-- > 0 &&
            ((getAt(i).useCount == 0)
            || getAt(i).isDefaultFormat())
				;) {

            remove(i, 1);
        }

        //
        // Clear all unused records.
        //
        for (int i = 0; i < size(); i++) {
            // Earlier unused entries are cleared, not removed, so every remaining entry keeps its
            // position.
            RecordSlot x = getAt(i);
            
            if (x.useCount == 0) {
               x.clear();
            } 
        }
    }

}
