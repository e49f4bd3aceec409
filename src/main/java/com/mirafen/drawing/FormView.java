package com.mirafen.drawing;

import com.mirafen.textlayout.Rect;

import java.awt.Container;

/**
 * The views of drawing objects that show a component (a form control, an embedded object) over
 * the sheet.
 */
public class FormView
{
	/**
	 * The container of the component of a drawing object: it lies over the rectangle of the
	 * object's view (setExtent) in the component of the sheet (the host).
	 */
	public static class OffsetView extends Container
	{
		private final Object host;
		private ShapeView view;

		public OffsetView(Object host)
		{
			this.host = host;
		}

		public Object getHost()
		{
			return host;
		}

		public ShapeView getView()
		{
			return view;
		}

		public void setView(ShapeView view)
		{
			this.view = view;
			view.container = this;
		}

		/** places the container at the rectangle (pixels of the sheet component) */
		public void setExtent(Rect extent)
		{
			setBounds(extent.left, extent.top, extent.getWidth(), extent.getHeight());
			validate();
		}
	}
}
