/*
 * A pie-slice outline holding start, end and sweep angles, a clip box and the whole pie's
 * rectangle; newInstance makes a blank slice and copy takes the parent's state, the angles and the
 * clip box from another slice.
 */
package com.mirafen.chart;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Outline;

public class PieSlice extends Outline {

    double startAngle, endAngle, sweepAngle;
    ClipRect bounds;
    /** The rectangle of the whole pie the slice is cut from. */
    com.mirafen.graphics.Rect rect = new com.mirafen.graphics.Rect();
    
    public PieSlice() {
        bounds = new ClipRect();
    }

	@Override
	public CellArray newInstance(CopyInfo copyHandle) {
		return new PieSlice();
	}

    @Override
    public void copy(CopyableValue copy, CopyInfo copyHandle) {
        super.copy(copy, copyHandle);
        // The cast requires copy to be a PieSlice; any other type throws ClassCastException.
        PieSlice copyable = (PieSlice) copy;
        startAngle = copyable.startAngle;
        endAngle = copyable.endAngle;
        sweepAngle = copyable.sweepAngle;
        bounds.copy(copyable.bounds, copyHandle);
    }
    
}
