/*
 * A drawable vector. When rendered, it applies the render state of its parent point's layer to the
 * projector's graphics, then hands its own x, y and z to those graphics. Copying and new instances
 * are refused with UnsupportedOperationException, and reset does nothing.
 */
package com.mirafen.chart2;

import com.mirafen.chart.plot.geometry.Drawable;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.Vector3;

/**
 * Drawable that applies the layer's render state and its own values,
 * sorted behind every other drawable.
 */  
public class ChartPainter extends Vector3 implements Drawable
{

	private BarPoint parent;

	ChartPainter(BarPoint parent)
	{
		this.parent = parent;
	}
	
	@Override
	public final CellArray newInstance (CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	public final void copy (CopyableValue sourceObj, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	public void render(Projector context)
	{
		SizeProvider s = context.getGraphics();
		// The layer's state is applied before the vector is set on the same graphics.
		parent.getOwnerItem().getLayer().renderState.apply(s);
		s.setVector(x, y, z);
	}

	public void reset(Projector context)
	{
	}
	
	public float getMinimum()
	{
		return -3.402823E38F;
	}

}
