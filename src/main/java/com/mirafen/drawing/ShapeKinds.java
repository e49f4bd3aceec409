package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;

/**
 * The kinds of drawing objects a workbook file holds that have no class of their own.
 */
public class ShapeKinds
{
	private ShapeKinds()
	{
	}

	/**
	 * A drawing object read from a file before its kind is known (a control, a chart frame or
	 * an auto shape): its anchor and its drawing properties.
	 */
	public static class GenericShape extends FormattedCell
	{
		/**
		 * A shape on the drawing layer with the anchor and a copy of the properties.
		 */
		public GenericShape(Sheet drawing, Anchor anchor, PropertyTable properties, Object reader)
		{
			super(drawing, anchor, (short) 0);
			if (properties != null)
				mergeFrom(properties);
		}

		protected GenericShape(GenericShape source, CopyInfo info)
		{
			super(source, info);
		}

		@Override
		protected CellArray createCopy(CopyInfo info)
		{
			return new GenericShape(this, info);
		}
	}
}
