package com.mirafen.textlayout;

/**
 * The state of the value being laid out that decides how its text is colored: whether there is
 * no value or an error, the color its number format asks for (none when negative), and a color
 * laid over it (for example by a conditional format).
 */
public class LayoutState
{
	private boolean missing;
	private boolean error;
	private int colorIndex = -1;
	private int overlayColorIndex = -1;

	public LayoutState()
	{
	}

	public void reset()
	{
		missing = false;
		error = false;
		colorIndex = -1;
		overlayColorIndex = -1;
	}

	public void copyFrom(LayoutState s)
	{
		missing = s.missing;
		error = s.error;
		colorIndex = s.colorIndex;
		overlayColorIndex = s.overlayColorIndex;
	}

	public boolean isMissing()
	{
		return missing;
	}

	public boolean isError()
	{
		return error;
	}

	/**
	 * True when the value asks for no color of its own.
	 */
	public boolean isDefaultColor()
	{
		return colorIndex < 0;
	}

	public int getColorIndex()
	{
		return colorIndex;
	}

	public boolean hasOverlay()
	{
		return overlayColorIndex >= 0;
	}

	public int getOverlayColorIndex()
	{
		return overlayColorIndex;
	}
}
