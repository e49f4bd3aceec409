package com.mirafen.render;

/**
 * The rectangle a view part is shown in, in the pixels of its component: origin x, y and size.
 */
public class ViewRect
{
	public int x;
	public int y;
	private int width;
	private int height;

	public ViewRect()
	{
	}

	public ViewRect(int x, int y, int width, int height)
	{
		set(x, y, width, height);
	}

	public void set(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public boolean contains(int px, int py)
	{
		return px >= x && py >= y && px < x + width && py < y + height;
	}
}
