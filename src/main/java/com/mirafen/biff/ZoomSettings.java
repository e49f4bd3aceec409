/*
 * Holds view settings: a scale; grid, header and formula flags; and a list of CfValue items
 * rebuilt whenever the scale changes.
 */
package com.mirafen.biff;

public class ZoomSettings
{
	private CfValue items[];

	/**
	 * Scale 0..7 gives 3 items, 8..12 gives 4, 13..16 gives 5, and any other scale gives none.
	 * Item i carries round(i * 100 / len), e.g. 0, 33, 67 for 3 items or 0, 25, 50, 75 for 4.
	 */
	private void buildItems()
	{
		int len = 0;
		if (scale >= 0 && scale <= 7)
		{
			len = 3;
		}
		else if (scale >= 8 && scale <= 12)
		{
			len = 4;
		}
		else if (scale >= 13 && scale <= 16)
		{
			len = 5;
		}
		items = new CfValue[len];
		for (int i = 0; i < len; i++)
		{
			int from = (int) Math.round((double) (i * 100) / len); 
			items[i] =  new CfValue(3, String.valueOf(from));
		}
	}

	/**
	 * When no list has been built yet, sets the scale to 3, which builds three items.
	 */
	public CfValue[] getItems()
	{
		if (items == null)
		{
			setScale(3);
		}
		return items;
	}

	private int scale;
	private boolean showGrid;
	private boolean showHeaders;
	private boolean showFormulas;

	public void setScale(int scale)
	{
		if (this.scale != scale)
		{
			this.scale = scale;
			buildItems();
		}
	}

	public int getScale()
	{
		return scale;
	}
	
	public void setShowGrid(boolean showGrid)
	{
		this.showGrid = showGrid;
	}

	public boolean isShowGrid()
	{
		return showGrid;
	}
	
	public void setShowHeaders(boolean value)
	{
		this.showHeaders = value;
	}
	
	public boolean isShowHeaders()
	{
		return showHeaders;
	}

	public void setShowFormulas(boolean value)
	{
		this.showFormulas = value;
	}
	
	public boolean isShowFormulas()
	{
		return showFormulas;
	}		
}
