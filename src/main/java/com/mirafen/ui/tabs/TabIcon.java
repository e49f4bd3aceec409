package com.mirafen.ui.tabs;

/**
 * The icon a sheet tab strip shows for a kind of sheet (a worksheet, a chart sheet) and on its
 * insert tab. Icons are shared constants compared by identity.
 */
public class TabIcon
{
	private final int kind;

	public TabIcon(int kind)
	{
		this.kind = kind;
	}

	/** the kind of sheet the icon stands for */
	public int getKind()
	{
		return kind;
	}
}
