package com.mirafen.grid;

import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.record.RenderOffsetTracker;
import com.mirafen.render.ViewRect;
import com.mirafen.textlayout.ClipRect;

import java.awt.Component;

/**
 * The part a shape view makes to show the user interface of a shape on a sheet (the button of a
 * form control): it paints within its frame and may host an AWT control placed over it.
 */
public class ViewPart extends SelectionModel implements UIHelper
{
	private final ViewRect frame = new ViewRect();

	private final RenderOffsetTracker tracker;

	private final ClipRect scratch = new ClipRect();

	public ViewPart(Object model, PrintSource source)
	{
		super(model, source);
		tracker = new RenderOffsetTracker(source);
	}

	protected ViewPart(ViewPart source, CopyInfo info)
	{
		super(source, info);
		tracker = new RenderOffsetTracker(source.tracker.getPrintSource());
	}

	/**
	 * The rectangle the part is shown in.
	 */
	public ViewRect getFrame()
	{
		getBounds(scratch);
		frame.set(scratch.left, scratch.top, scratch.width, scratch.height);
		return frame;
	}

	/**
	 * Where the part was painted last.
	 */
	public Object getRenderTracker()
	{
		return tracker;
	}

	/**
	 * Brings the layout up to date and records where the part is painted.
	 */
	public void prepare()
	{
		ensureLayout();
		getBounds(scratch);
		tracker.update(owner, scratch.left, scratch.top);
	}

	/**
	 * True when the point, relative to the frame's origin, lies on the part.
	 */
	public boolean isInside(int x, int y)
	{
		ViewRect r = getFrame();
		return x >= 0 && y >= 0 && x < r.getWidth() && y < r.getHeight();
	}

	/**
	 * Hosts an AWT control over the part.
	 */
	public void attachControl(Component control, boolean track)
	{
		if (owner != null && control.getParent() == null)
			owner.addComponent(control, track, -1);
	}

	public void detachControl(Component control, boolean track)
	{
		if (owner != null && control.getParent() != null)
			owner.removeComponent(control, track);
	}
}
