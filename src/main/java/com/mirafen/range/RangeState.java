package com.mirafen.range;

import com.mirafen.cursors.ProxyRangeModel;

/**
 * A scroll position that several scroll bars share: a value between minimum and maximum - extent,
 * and whether it is being dragged. getModel gives the model the scroll bars are bound to; changes
 * made through it are seen by all of them.
 */
public class RangeState
{
	private int value;

	private int extent;

	private int minimum;

	private int maximum = 100;

	private boolean adjusting;

	private ProxyRangeModel model;

	public RangeState()
	{
	}

	/** the model scroll bars bind to (made on first use) */
	public ProxyRangeModel getModel()
	{
		if (model == null)
			model = new ProxyRangeModel(this);
		return model;
	}

	public int getValue()
	{
		return value;
	}

	public int getExtent()
	{
		return extent;
	}

	public int getMinimum()
	{
		return minimum;
	}

	public int getMaximum()
	{
		return maximum;
	}

	public boolean getValueIsAdjusting()
	{
		return adjusting;
	}

	public void setValue(int value)
	{
		setRangeProperties(value, extent, minimum, maximum, adjusting);
	}

	public void setExtent(int extent)
	{
		setRangeProperties(value, extent, minimum, maximum, adjusting);
	}

	public void setMinimum(int minimum)
	{
		setRangeProperties(value, extent, minimum, Math.max(maximum, minimum), adjusting);
	}

	public void setMaximum(int maximum)
	{
		setRangeProperties(value, extent, Math.min(minimum, maximum), maximum, adjusting);
	}

	public void setValueIsAdjusting(boolean adjusting)
	{
		setRangeProperties(value, extent, minimum, maximum, adjusting);
	}

	/**
	 * Sets all values at once, kept consistent: minimum &lt;= value &lt;= value + extent &lt;=
	 * maximum. The scroll bars bound to the model hear of a change.
	 */
	public void setRangeProperties(int value, int extent, int minimum, int maximum, boolean adjusting)
	{
		if (maximum < minimum)
			maximum = minimum;
		extent = Math.max(0, Math.min(extent, maximum - minimum));
		value = Math.max(minimum, Math.min(value, maximum - extent));
		boolean changed = value != this.value || extent != this.extent || minimum != this.minimum
			|| maximum != this.maximum || adjusting != this.adjusting;
		this.value = value;
		this.extent = extent;
		this.minimum = minimum;
		this.maximum = maximum;
		this.adjusting = adjusting;
		if (changed && model != null)
			model.fireStateChanged();
	}
}
