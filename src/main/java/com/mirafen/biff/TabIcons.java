package com.mirafen.biff;

import com.mirafen.ui.tabs.TabIcon;

/**
 * The tab icons of the sheet kinds a workbook holds.
 */
public final class TabIcons
{
	/** a worksheet */
	public static final TabIcon SHEET = new TabIcon(0);

	/** a chart sheet */
	public static final TabIcon CHART = new TabIcon(1);

	private TabIcons()
	{
	}
}
