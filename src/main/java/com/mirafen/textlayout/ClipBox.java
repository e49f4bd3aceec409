package com.mirafen.textlayout;

/**
 * A clip rectangle: u, v the origin, w, x the width and height.
 */
public class ClipBox
{
	public int u;
	public int v;
	public int w;
	public int x;

	public ClipBox(int u, int v, int w, int x)
	{
		this.u = u;
		this.v = v;
		this.w = w;
		this.x = x;
	}
}
