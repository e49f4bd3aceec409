package com.mirafen.textlayout;

import com.mirafen.chart.ViewPainter;

/**
 * The painters a size provider draws chart views with, by id; a new painter replaces the one
 * with the same id.
 */
public class PainterChain
{
	private final java.util.ArrayList painters = new java.util.ArrayList();

	public void add(ViewPainter painter)
	{
		remove(painter.getId());
		painters.add(painter);
	}

	public void remove(int id)
	{
		for (int i = painters.size(); i-- > 0;)
			if (((ViewPainter) painters.get(i)).getId() == id)
				painters.remove(i);
	}
}
