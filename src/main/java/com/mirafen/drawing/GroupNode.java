package com.mirafen.drawing;

/**
 * The view of a group of drawing objects: it keeps the views of the objects of the group, back
 * to front, and prepares them before they are painted. The root group of a pane (ObjectPainter)
 * holds the views of the top level objects of the sheet.
 */
public class GroupNode extends ShapeView
{
	/** the views of the objects of the group, back to front */
	private ShapeView first;

	/** some object of the group is drawn in the pass of movable objects */
	boolean hasDeferred;

	/** some object of the group is drawn in the pass of rotatable objects */
	boolean hasPendingLayout;

	public GroupNode()
	{
	}

	/**
	 * Binds the view to its group; a root without a shape binds only to its pane.
	 */
	public void init(FormattedCell shape, boolean enabled, DrawObjectView view, GroupNode parent)
	{
		if (shape != null)
			attach(shape, enabled, view, parent);
		else
			bindHost(view, parent);
	}

	/**
	 * Makes the views of the objects of the group (and of their groups), after a view for the group
	 * itself.
	 */
	public void build(FormattedCell group, boolean enabled, DrawObjectView view, GroupNode parent)
	{
		clear();
		init(group, enabled, view, parent);
		if (!(group instanceof ShapeContainer))
			return;
		ShapeContainer container = (ShapeContainer) group;
		ShapeView last = null;
		for (int i = 0; i < container.getChildCount(); i++)
		{
			FormattedCell child = container.get(i);
			ShapeView childView = view.sheet.acquireObject(child);
			if (childView instanceof GroupNode)
				((GroupNode) childView).build(child, enabled, view, this);
			else
				childView.attach(child, enabled, view, this);
			first = childView.link(first, last);
			last = childView;
		}
	}

	@Override
	public boolean isContainer()
	{
		return true;
	}

	/** the view of the back most object */
	public ShapeView getFirst()
	{
		return first;
	}

	public ShapeView getFirstChild()
	{
		return first;
	}

	/** the pane of the group */
	public DrawObjectView getView()
	{
		return getDrawView();
	}

	/**
	 * Brings the views of the objects up to date before they are painted and notes which painting
	 * passes are needed.
	 */
	public void prepare()
	{
		hasDeferred = false;
		hasPendingLayout = false;
		// a pane that is not shown has no geometry to lay the objects out in
		if (getView() != null && getView().getTarget() == null)
			return;
		for (ShapeView view = first, next; view != null; view = next)
		{
			next = view.getNext();
			// the view of an object taken off the layer is given back
			if (view.getShape() != null && view.getShape().isRemoved())
			{
				first = view.unlink(first);
				if (view instanceof GroupNode)
					((GroupNode) view).clear();
				view.detach();
				if (getDrawView() != null)
					getDrawView().sheet.releaseObject(view);
				continue;
			}
			if (view instanceof GroupNode)
				((GroupNode) view).prepare();
			view.update();
			hasDeferred |= view.isMovable();
			hasPendingLayout |= view.isRotatable();
		}
	}

	/**
	 * Drops the views of the objects and gives them back to the pools of the sheet view.
	 */
	public void clear()
	{
		ShapeView view = first;
		first = null;
		while (view != null)
		{
			ShapeView next = view.getNext();
			view.unlink(view);
			if (view instanceof GroupNode)
				((GroupNode) view).clear();
			if (view.getShape() != null)
				view.detach();
			if (getDrawView() != null)
				getDrawView().sheet.releaseObject(view);
			view = next;
		}
	}

	/**
	 * Marks every view to be rebuilt.
	 */
	public void endDraw()
	{
		for (ShapeView view = first; view != null; view = view.getNext())
		{
			if (view instanceof GroupNode)
				((GroupNode) view).endDraw();
			view.markDirty();
		}
	}

	/**
	 * Rebuilds the views that were marked.
	 */
	public void finish()
	{
		prepare();
	}

	/**
	 * Repaints the area of every view.
	 */
	@Override
	public void invalidate()
	{
		for (ShapeView view = first; view != null; view = view.getNext())
			view.invalidate();
	}

	/**
	 * The view of a drawing object of the group (searching its groups too), or null.
	 */
	@Override
	public Object lookup(Object target)
	{
		if (target instanceof FormattedCell)
			return findViewDeep(first, (FormattedCell) target);
		return null;
	}

	/**
	 * Follows the link of an object that was clicked; true when the link was followed. Groups
	 * follow no links; the root of a pane hands them to its target.
	 */
	protected boolean handleLink(FormattedCell object)
	{
		return false;
	}
}
