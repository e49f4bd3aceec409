package com.mirafen.textlayout;

/**
 * The space kept free inside the four edges of a box (a text box, an editor's border).
 */
public class Margins
{
	public int left;
	public int top;
	public int right;
	public int bottom;

	public Margins()
	{
	}

	public void set(int left, int top, int right, int bottom)
	{
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public void set(Margins m)
	{
		set(m.left, m.top, m.right, m.bottom);
	}

	/**
	 * The same margin on all four edges.
	 */
	public void setMargin(int all)
	{
		set(all, all, all, all);
	}
}
