package com.mirafen.drawing;

import com.mirafen.biff.ObjectContext;
import com.mirafen.collation.CopyInfo;

/**
 * Base of the drawing objects of a sheet that the sheet model makes itself (form controls, the
 * drop-down buttons of cells, embedded charts): an object that shows data of the sheet, placed by
 * an anchor on a drawing layer or by its place in a group.
 */
public abstract class ViewBase extends ObjectContext
{
	/**
	 * Where a new object is placed: the group it goes into and its anchor.
	 */
	public static class Drawer
	{
		public final ShapeContainer container;
		public final Anchor anchor;

		public Drawer(ShapeContainer container, Anchor anchor)
		{
			this.container = container;
			this.anchor = anchor;
		}
	}

	/**
	 * The component a view of the object is shown in (the grid of a sheet view); getOwner gives
	 * the grid.
	 */
	public interface Host
	{
		public com.mirafen.biff.Grid getOwner();
	}

	/**
	 * An object in the given group (a layer's top level list or a group), placed by bounds when
	 * given; autoSize objects are sized by what they show.
	 */
	protected ViewBase(ShapeContainer container, Bounds bounds, boolean autoSize)
	{
		super(container != null ? container.sheet : null,
				container != null ? container.sheet.getSnapshot().nextFreeIndex() : 0, container, (short) 2, true);
		if (bounds != null)
			setHyperlink((Anchor) bounds.clone(null));
		this.resizable = !autoSize;
	}

	/**
	 * An object of the layer placed by a domain the view gives.
	 */
	protected ViewBase(Sheet sheet, ShapeDomain domain)
	{
		super(sheet, sheet.getSnapshot().nextFreeIndex(), sheet.getCells(), (short) 2, true);
		if (domain != null)
			setHyperlink((Anchor) domain.clone(null));
	}

	protected ViewBase(Drawer drawer)
	{
		this(drawer.container, drawer.anchor instanceof Bounds ? (Bounds) drawer.anchor : null, false);
		if (drawer.anchor != null && !(drawer.anchor instanceof Bounds))
			setHyperlink((Anchor) drawer.anchor.clone(null));
	}

	protected ViewBase(ViewBase source, CopyInfo info)
	{
		super(source, info);
	}

	/**
	 * The formula context of the object changed: what it shows is read again.
	 */
	public void contextChanged()
	{
		onDirty();
	}
}
