package com.mirafen.grid;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.cursors.RenderContext;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextLayoutBase;

import java.awt.Component;

/**
 * A part of what a sheet component shows (the sheet window with its panes, the tab strip, the
 * formula bar, a drop-down list): a lightweight component that paints itself on the component's
 * graphics within its bounds and may hold child parts and AWT components (edit fields, scroll
 * bars). The root part is the component's view; it gets the paint calls and the component's
 * show, hide, move and resize notifications and hands them on to its children.
 *
 * Layout is lazy: invalidateLayout marks the part, and ensureLayout (called before painting)
 * runs updateLayout, which calls layoutComponents.
 */
public class SelectionModel extends AbstractArray
{
	/** the component the part paints on */
	public PrintSource owner;

	/** true until the next layout */
	public boolean layoutDirty = true;

	/** what the part shows: a tab model, an item list, ... (may be null) */
	private Object model;

	private SelectionModel parent;

	private final ClipRect bounds = new ClipRect();

	private boolean visible = true;

	private boolean destroyed;

	private int scale = 100;

	private Object[] children = new Object[4];

	private int childCount;

	private ColorPalette palette;

	/** the default palette of a part with neither its own palette nor a parent */
	private ColorPalette defaultPalette;

	public SelectionModel(Object model, PrintSource source)
	{
		this.model = model;
		this.owner = source != null ? adaptSource(source) : null;
	}

	protected SelectionModel(SelectionModel source, CopyInfo info)
	{
		super(source, info);
		this.owner = source.owner;
		this.model = source.model;
	}

	@Override
	protected void copyState(CopyableValue value, CopyInfo info)
	{
		super.copyState(value, info);
		SelectionModel source = (SelectionModel) value;
		bounds.set(source.bounds);
		visible = source.visible;
		scale = source.scale;
		layoutDirty = true;
	}

	/**
	 * The component this part paints on, given the one it was made for; a part that needs its own
	 * adapter returns it here.
	 */
	protected PrintSource adaptSource(PrintSource source)
	{
		return source;
	}

	public PrintSource getPrintSource()
	{
		return owner;
	}

	public Object getModel()
	{
		return model;
	}

	public void setModel(Object model)
	{
		this.model = model;
	}

	public SelectionModel getParent()
	{
		return parent;
	}

	public CollationSource getCollationSource()
	{
		return owner != null ? owner.getSource() : null;
	}

	/**
	 * The collation source fonts and texts are made for (the one of the component).
	 */
	public CollationSource getFontContext()
	{
		return getCollationSource();
	}

	// ------------------------------------------------------------------ bounds and layout

	public void setBounds(int x, int y, int width, int height)
	{
		if (bounds.left != x || bounds.top != y || bounds.width != width || bounds.height != height)
		{
			bounds.set(x, y, width, height);
			invalidateLayout();
		}
	}

	/**
	 * Places the part at the given bounds.
	 */
	public void applyBounds(ClipRect r)
	{
		setBounds(r.left, r.top, r.width, r.height);
	}

	public void getBounds(ClipRect r)
	{
		r.set(bounds);
	}

	/**
	 * The area the part's content is laid out in (the bounds, unless a part keeps a frame).
	 */
	public void getClientBounds(ClipRect r)
	{
		getBounds(r);
	}

	/**
	 * Fills r with the bounds of the part relative to its own origin.
	 */
	public void fillBounds(ClipRect r)
	{
		getBounds(r);
		r.left = 0;
		r.top = 0;
	}

	public boolean contains(int x, int y)
	{
		return visible && bounds.contains(x, y);
	}

	public void invalidateLayout()
	{
		layoutDirty = true;
	}

	/**
	 * Forgets the layout: the next paint lays the part out from its bounds again.
	 */
	public void resetLayout()
	{
		layoutDirty = true;
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).resetLayout();
	}

	public void ensureLayout()
	{
		if (layoutDirty)
			updateLayout();
	}

	public void updateLayout()
	{
		layoutDirty = false;
		layoutComponents();
	}

	/**
	 * Places the children; a part with children overrides it.
	 */
	public void layoutComponents()
	{
	}

	/** the zoom of the part in percent */
	public int getScale()
	{
		return scale;
	}

	public void setScale(int scale)
	{
		if (scale > 0 && scale != this.scale)
		{
			this.scale = scale;
			invalidateLayout();
		}
	}

	// ------------------------------------------------------------------ children

	/**
	 * Adds a child part, or an AWT component that the component then hosts (track: the
	 * component's input is watched).
	 */
	public void addChild(Object child, boolean track)
	{
		if (child == null)
			return;
		if (childCount == children.length)
		{
			Object[] grown = new Object[children.length * 2];
			System.arraycopy(children, 0, grown, 0, childCount);
			children = grown;
		}
		children[childCount++] = child;
		if (child instanceof SelectionModel)
			((SelectionModel) child).parent = this;
		else if (owner != null)
			owner.addComponent(child, track, -1);
		invalidateLayout();
	}

	public void removeChild(Object child, boolean track)
	{
		for (int i = 0; i < childCount; i++)
		{
			if (children[i] == child)
			{
				System.arraycopy(children, i + 1, children, i, childCount - i - 1);
				children[--childCount] = null;
				if (child instanceof SelectionModel)
					((SelectionModel) child).parent = null;
				else if (owner != null)
					owner.removeComponent(child, track);
				invalidateLayout();
				return;
			}
		}
	}

	/**
	 * Hosts an AWT component (an edit field) on the component this part paints on.
	 */
	public void attachComponent(Object component, boolean track)
	{
		addChild(component, track);
	}

	public int getChildCount()
	{
		return childCount;
	}

	public Object getChild(int index)
	{
		return children[index];
	}

	/**
	 * The child part that contains the point, searching the last added first; this part when no
	 * child does, null when the point is outside.
	 */
	public SelectionModel partAt(int x, int y)
	{
		if (!contains(x, y))
			return null;
		for (int i = childCount - 1; i >= 0; i--)
		{
			if (children[i] instanceof SelectionModel)
			{
				SelectionModel hit = ((SelectionModel) children[i]).partAt(x, y);
				if (hit != null)
					return hit;
			}
		}
		return this;
	}

	// ------------------------------------------------------------------ painting

	/**
	 * Paints the part and its children into the clip x, y, w, h.
	 */
	public void paint(SizeProvider sp, int x, int y, int w, int h)
	{
		if (!visible)
			return;
		ensureLayout();
		paintContent(sp, x, y, w, h);
	}

	/**
	 * Paints the content: the children that meet the clip. Parts that draw something of their
	 * own override it and call it for the children.
	 */
	public void paintContent(SizeProvider sp, int x, int y, int w, int h)
	{
		ClipRect clip = new ClipRect(x, y, w, h);
		ClipRect r = new ClipRect();
		for (int i = 0; i < childCount; i++)
		{
			if (children[i] instanceof SelectionModel)
			{
				SelectionModel child = (SelectionModel) children[i];
				child.getBounds(r);
				if (child.visible && r.intersect(clip))
				{
					sp.save();
					sp.clipRect(r.left, r.top, r.width, r.height, false);
					child.paint(sp, r.left, r.top, r.width, r.height);
					sp.restore();
				}
			}
		}
	}

	/**
	 * Paints what lies over the AWT children (marks of a drag, a focus frame).
	 */
	public void paintOverlay(SizeProvider sp, int x, int y, int w, int h)
	{
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).paintOverlay(sp, x, y, w, h);
	}

	public void repaint(ClipRect r)
	{
		invalidateArea(r.left, r.top, r.width, r.height);
	}

	public void invalidateArea(int x, int y, int w, int h)
	{
		if (owner != null && w > 0 && h > 0)
			owner.repaint(x, y, w, h);
	}

	/**
	 * Repaints the whole part.
	 */
	public void refreshView()
	{
		repaint(bounds);
	}

	public SizeProvider obtainGraphics()
	{
		return owner.createScreenContext();
	}

	public void releaseGraphics(SizeProvider sp)
	{
		if (sp != null)
			owner.releaseContext(sp);
	}

	/**
	 * The render context of the part's component (a new screen context).
	 */
	public RenderContext getRenderContext()
	{
		SizeProvider sp = owner.createScreenContext();
		return sp instanceof RenderContext ? (RenderContext) sp : null;
	}

	/**
	 * Measures the glyphs of text for the part: the text layout of the part's component.
	 */
	public TextLayoutBase getTextMeasure()
	{
		return owner != null ? owner.createTextLayout() : null;
	}

	/**
	 * The palette the part's colors are read from: the one set with setColorPalette, else the
	 * parent's, else a default palette.
	 */
	public ColorPalette getColorPalette()
	{
		if (palette != null)
			return palette;
		if (parent != null)
			return parent.getColorPalette();
		if (defaultPalette == null)
			defaultPalette = new ColorPalette();
		return defaultPalette;
	}

	public void setColorPalette(ColorPalette palette)
	{
		this.palette = palette;
	}

	public ColorPalette getPalette()
	{
		return getColorPalette();
	}

	// ------------------------------------------------------------------ state

	public boolean isVisible()
	{
		return visible && !destroyed;
	}

	public void setVisible(boolean visible)
	{
		if (this.visible != visible)
		{
			this.visible = visible;
			if (parent != null)
				parent.invalidateLayout();
			refreshView();
			if (owner != null && parent == null && owner.view == this)
				owner.setVisible(visible);
		}
	}

	/**
	 * Takes the part off its parent and frees its AWT children.
	 */
	public void destroy()
	{
		if (destroyed)
			return;
		destroyed = true;
		refreshView();
		for (int i = childCount - 1; i >= 0; i--)
		{
			Object child = children[i];
			if (child instanceof SelectionModel)
				((SelectionModel) child).destroy();
			else if (owner != null && child instanceof Component)
				owner.removeComponent(child, true);
		}
		childCount = 0;
		if (parent != null)
			parent.removeChild(this, false);
		if (owner != null && owner.view == this)
			owner.dispose();
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	/**
	 * Shows a text in the status area of the view; the part hands it to its parent, the root
	 * part shows it as the component's tool tip.
	 */
	public void showStatus(String text)
	{
		if (parent != null)
			parent.showStatus(text);
		else if (owner != null)
			owner.setStatusText(text);
	}

	// ------------------------------------------------------------------ notifications of the component

	public void onShown()
	{
		invalidateLayout();
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).onShown();
	}

	public void onHidden()
	{
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).onHidden();
	}

	public void onMoved()
	{
	}

	public void onResized()
	{
		if (owner != null && parent == null)
			setBounds(0, 0, owner.width, owner.height);
		invalidateLayout();
	}

	/**
	 * Brings what the part shows up to date with its model; called on the event thread after a
	 * repaint was requested.
	 */
	public void synchronize()
	{
		ensureLayout();
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).synchronize();
	}

	/**
	 * The pointer moved to x, y in the given mode while a button is down or the mode follows the
	 * pointer; a part that scrolls while dragging overrides it.
	 */
	public void trackMouse(MouseMode mode, int x, int y)
	{
		SelectionModel part = partAt(x, y);
		if (part != null && part != this)
			part.trackMouse(mode, x, y);
	}

	/**
	 * A scroll bar of the part moved to value; committed is true when it stopped adjusting. A
	 * part with scroll bars overrides it; the base hands it to the children.
	 */
	public void onScroll(java.awt.Adjustable bar, int value, boolean committed)
	{
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).onScroll(bar, value, committed);
	}

	/**
	 * The mouse wheel turned by amount steps (negative up); visibility and increment give the
	 * pixels of a step. The part under the pointer scrolls.
	 */
	public void onWheel(int amount, int visibility, int increment)
	{
		for (int i = 0; i < childCount; i++)
			if (children[i] instanceof SelectionModel)
				((SelectionModel) children[i]).onWheel(amount, visibility, increment);
	}

	/**
	 * A mouse action of the component ended (the button was released).
	 */
	public void finishMouseAction()
	{
	}
}
