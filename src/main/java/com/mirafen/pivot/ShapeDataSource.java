/*
 * Cursor kind for a shape handle that passes all placement data on to CursorKind and also holds a
 * drawing anchor, which only setAnchor sets.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.textlayout.Rect;

public class ShapeDataSource extends CursorKind {
	private com.mirafen.drawing.Anchor anchor;

	public ShapeDataSource(Object creator, com.mirafen.ui.Handle.Mode shapeType,
						com.mirafen.ui.Handle.Kind itemType,
		int left, int top,
		Rect relRect) {
		
		super(creator, shapeType, itemType,
			left , top, 
			relRect);
	}

	protected void setAnchor(com.mirafen.drawing.Anchor anchor) {
		this.anchor = anchor;
	}

}
