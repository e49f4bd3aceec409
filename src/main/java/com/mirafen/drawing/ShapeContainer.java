package com.mirafen.drawing;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.Rect;

/**
 * A group of drawing objects, and the top level list of the objects of a drawing layer (the
 * container of a Sheet, which has no parent). The children are kept in painting order: the first
 * lies at the back, the last in front. Children of a group are placed by their rectangle in the
 * coordinates of the group (getArea); the group itself has an anchor like any object.
 */
public class ShapeContainer extends FormattedCell
{
	/** the objects of the group, back to front */
	public final NestedArray children = new NestedArray(FormattedCell.class);

	/** the coordinate space of the children */
	private final Rect area = new Rect();

	/**
	 * A new group of the given drawing layer; it gets the next free object id and belongs to the
	 * top level of the layer until it is inserted somewhere.
	 */
	public ShapeContainer(Sheet sheet)
	{
		super(sheet, sheet.getSnapshot().nextFreeIndex(), sheet.getCells(), (short) 4, true);
	}

	/**
	 * A group inside the given parent; without a parent, the top level list of the layer.
	 */
	public ShapeContainer(Sheet sheet, ShapeContainer parent)
	{
		super(sheet, parent == null ? 0 : sheet.getSnapshot().nextFreeIndex(), parent, (short) 4, true);
	}

	protected ShapeContainer(ShapeContainer source, CopyInfo info)
	{
		super(source, info);
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return new ShapeContainer(this, info);
	}

	/**
	 * The children are copied too; each copy finds this copy as its parent.
	 */
	@Override
	protected void copyState(CopyableValue source, CopyInfo info)
	{
		super.copyState(source, info);
		ShapeContainer other = (ShapeContainer) source;
		area.set(other.area);
		children.clear();
		for (int i = 0; i < other.getChildCount(); i++)
		{
			FormattedCell child = (FormattedCell) other.get(i).clone(info);
			child.setRow(this);
			children.add(child);
		}
	}

	/** number of children */
	public int getChildCount()
	{
		return children.size();
	}

	public FormattedCell get(int index)
	{
		return (FormattedCell) children.get(index);
	}

	@Override
	public boolean isEmpty()
	{
		return children.size() == 0;
	}

	/**
	 * The top level list of a layer is never an orphan; a group is one once it was taken out of
	 * its parent.
	 */
	@Override
	public boolean isOrphan()
	{
		return this != sheet.getCells() && getRow() == null;
	}

	/**
	 * True while the group lies in the drawing layer (at the top level or inside attached
	 * groups).
	 */
	public boolean isAttached()
	{
		if (this == sheet.getCells())
			return true;
		ShapeContainer parent = getRow();
		return parent != null && parent.indexOf(this) >= 0 && parent.isAttached();
	}

	int indexOf(FormattedCell child)
	{
		return children.indexOf(child);
	}

	public int requireIndexOf(FormattedCell child) throws BadArgumentException
	{
		int index = children.indexOf(child);
		if (index < 0)
			throw new BadArgumentException();
		return index;
	}

	/**
	 * Puts the object at the given position (0 = back) and makes this group its parent.
	 */
	public void insertChild(FormattedCell child, int position)
	{
		if (position < 0 || position > children.size())
			position = children.size();
		children.setAt(child, position);
		child.setRow(this);
		// the drawing layers shown in windows lay their views out again with the new object
		if (sheet != null)
			sheet.refreshAll();
	}

	/**
	 * Moves a child in front of all others.
	 */
	public void bringChildToFront(FormattedCell child) throws BadArgumentException
	{
		int index = requireIndexOf(child);
		children.removeRange(index, 1);
		children.add(child);
		child.notifyRefs();
	}

	/**
	 * Moves a child behind all others.
	 */
	public void sendChildToBack(FormattedCell child) throws BadArgumentException
	{
		int index = requireIndexOf(child);
		children.removeRange(index, 1);
		children.setAt(child, 0);
		child.notifyRefs();
	}

	/**
	 * Takes an object of the sheet into this group. The object keeps its place on the sheet: its
	 * rectangle in the sheet becomes its rectangle in the group, whose space grows to hold it, and
	 * the anchor of the group is set to the space of its children.
	 */
	public void transferChild(FormattedCell child, ShapeMoveListener listener)
	{
		Rect bounds = new Rect();
		if (child.getHyperlink() != null)
			sheet.getEnv().clipBounds(child.getHyperlink(), bounds);
		else
			bounds.set(child.getBounds());
		if (children.size() == 0)
			area.set(bounds);
		else
			area.union(bounds);
		Anchor anchor = child.getHyperlink();
		child.applyBounds(bounds);
		insertChild(child, children.size());
		if (anchor == null)
			return;
		if (getHyperlink() == null)
			setHyperlink((Anchor) anchor.clone(null));
		sheet.getEnv().offsetBounds(getHyperlink(), area);
	}

	/**
	 * The coordinate space of the children: a child at getBounds() covers the matching part of
	 * the rectangle of the group.
	 */
	public Rect getArea()
	{
		return area;
	}

	public void setArea(Rect bounds)
	{
		area.set(bounds);
	}

	/**
	 * Counts the pictures the objects of this group use in the picture store of the workbook, so
	 * the store knows which pictures are still needed.
	 */
	public void attach(Workbook2 workbook)
	{
		for (int i = 0; i < children.size(); i++)
		{
			FormattedCell child = get(i);
			if (child instanceof ShapeContainer)
				((ShapeContainer) child).attach(workbook);
			else
				child.retainLinked(workbook);
		}
	}
}
