/*
 * A ClipRect whose newInstance and copy are final and always throw UnsupportedOperationException,
 * so no subclass can make it copyable through them.
 */
package com.mirafen.chart;

import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.ClipRect;

public class NonCopyableRect extends ClipRect {

    public final CellArray newInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    public final void copy(CopyableValue source, CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }
}
