/*
 * An index range stored as two final shorts, start and end.
 */
package com.mirafen.drawing;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class ShortRange extends AbstractArray {
    public final short startIndex;
    public final short endIndex;

    public ShortRange(short startIndex, short endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    public void copy(CopyableValue aSrc, CopyInfo ci) {
        // Only the AbstractArray copy runs. The two final fields can be set only by the
        // constructor.
        super.copy(aSrc, ci);
    }


}
