/*
 * Abstract base for drawing views that are placed on a spreadsheet and carry a Sheet2 region as
 * their formula context, plus a short tool code. The constructors feed the ViewBase superclass
 * from a sheet, container, domain or drawer, and the ones taking only a region use the region's
 * current state as the sheet. Copying goes through the protected copy constructor, which resolves
 * the region in the copy context, and through copyState, which then copies tool and flagged. The
 * child, label and anchor accessors return null or zero here.
 */
package com.mirafen.biff;

import com.mirafen.drawing.Bounds;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.ShapeDomain;
import com.mirafen.drawing.Sheet;
import com.mirafen.drawing.ViewBase;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableValue;

/**
 * Shape placed within a spreadsheet. It keeps a reference to the Region
 * that gives it a formula context.
 */
public abstract class BaseShape extends ViewBase {
	/**
	 * Tool type of the shape.
	 */
	public short tool;
	
	/**
	 * Copied by copyState along with tool; nothing else in this class reads it.
	 */
	public boolean flagged = false;
	
	/**
	 * Cached reference to the formula context.
	 */
	public final Sheet2 region;

	protected BaseShape(BaseShape s, CopyInfo context) {
		super(s, context);
		// With a copy context the source's region is mapped through resolve, so a copy between
		// contexts points at the matching region; with a null context the copy shares the source's
		// region.
		region = (Sheet2) (context != null ? context.resolve(s.region) : s.region);
	}

	public BaseShape(Sheet2 region, Sheet sheet, Bounds bounds, short tool) {
		// A null sheet gives a null container and auto-size is always off on this path.
		this(region, sheet != null ? sheet.getCells() : null, bounds, tool, false);
	}

	public BaseShape(Sheet2 region, ShapeContainer container, Bounds bounds, short tool,
			boolean autoSize) {
		super(container, bounds, autoSize);
		this.region = region;
		this.tool = tool;
	}

	public BaseShape(Sheet2 region, Sheet sheet, ShapeDomain domain, short tool) {
		super(sheet, domain);
		this.region = region;
		this.tool = tool;
	}

	public BaseShape(Sheet2 region, Bounds bounds, short tool) {
		// Takes its sheet from region.getCurrentState(), so region must not be null here.
		this(region, region.getCurrentState(), bounds, tool);
	}

	public BaseShape(Sheet2 region, ShapeDomain domain, short tool) {
		this(region, region.getCurrentState(), domain, tool);
	}
	
	public BaseShape(Sheet2 region, ViewBase.Drawer drawer, short tool) {
		super(drawer);
		this.region = region;
		this.tool = tool;
	}
	
	@Override
	protected void copyState(CopyableValue shape, CopyInfo context) {
		super.copyState(shape, context);
		BaseShape s = (BaseShape) shape;
		// region is final and is set only by the constructors, so copyState carries over just
		// these two mutable fields.
		tool = s.tool;
		flagged = s.flagged;
	}

	/**
	 * Returns a region which has a formula context for the tool.
	 */
	public Sheet2 getFormulaRegion() {
		return region;
	}

	public com.mirafen.drawing.FormattedCell getChild(int id) {
		return null;
	}
	
	public int getChildCount() {
		return 0;
	}
	
	public TextObject getLabel( int i ){
		return null;
	}

	public boolean isAttached() {
		return false;
	}

	public com.mirafen.textlayout.Point2 getAnchorPoint() {
		return null;
	}
	
	public void update() {}

	@Override
	public void contextChanged() {
		super.contextChanged();
	}
	
	void invalidate(){}
}
