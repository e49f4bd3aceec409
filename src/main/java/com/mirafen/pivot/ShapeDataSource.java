package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.textlayout.Rect;
import com.mirafen.view.ViewConstants;

/**
 * Cursor kind with shape and item type, position and relative rect; the anchor is set after
 * construction.
 */
public class ShapeDataSource extends CursorKind {
	private ShapeAnchor anchor;

	public ShapeDataSource(Object creator, ViewConstants.ShapeType shapeType,
						ViewConstants.ItemType itemType,
		int left, int top,
		Rect relRect) {
		
		super(creator, shapeType, itemType,
			left , top, 
			relRect);
	}

	protected void setAnchor(ShapeAnchor anchor) {
		this.anchor = anchor;
	}

}
