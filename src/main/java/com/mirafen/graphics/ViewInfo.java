package com.mirafen.graphics;

import java.awt.Component;
import java.awt.Graphics2D;

/**
 * A component drawn into a canvas at a point (the component of an embedded object).
 */
public class ViewInfo
{
	private final Component component;

	public ViewInfo(Component component)
	{
		this.component = component;
	}

	public void paint(Graphics2D g, int x, int y)
	{
		Graphics2D child = (Graphics2D) g.create(x, y, component.getWidth(), component.getHeight());
		try
		{
			component.paint(child);
		}
		finally
		{
			child.dispose();
		}
	}
}
