package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.ShapeKinds;

/**
 * A form control on a sheet (button, list, drop-down, check box, spinner, ...) as a workbook
 * file describes it: the drawing object with the control's kind and its settings.
 */
public class ControlShape extends ShapeKinds.GenericShape
{
	/** the OBJ kinds of the controls whose settings are a list */
	private static final int LIST_BOX = 18;
	private static final int DROP_DOWN = 20;

	/**
	 * The settings of a list box or drop-down: how many lines drop down, whether it can be
	 * edited and how its entries are selected.
	 */
	public static class ListModel extends ControlModel
	{
		/** the look of the list (1 a drop-down with a flat style) */
		public static class ListStyle
		{
			private short style;

			public void setStyle(short style)
			{
				this.style = style;
			}
		}

		private final ListStyle listStyle = new ListStyle();
		private int selectionType;
		private boolean editable;
		private short dropLines = 8;
		private short minimumWidth;
		private com.mirafen.biff.controls.MultiSelection selectionModel;

		public ListModel(ControlShape shape)
		{
			super(shape);
		}

		public ListStyle getListStyle()
		{
			return listStyle;
		}

		/** 0 single, 1 multi, 2 extended selection */
		public void setSelectionType(int type)
		{
			this.selectionType = type;
		}

		public void setEditable(boolean editable)
		{
			this.editable = editable;
		}

		public void setDropLines(short lines)
		{
			this.dropLines = lines;
		}

		public void setMinimumWidth(short width)
		{
			this.minimumWidth = width;
		}

		public void setSelectionModel(com.mirafen.biff.controls.MultiSelection model)
		{
			this.selectionModel = model;
		}
	}

	/** the OBJ kind of the control */
	public int controlType;

	private ControlModel model;

	/**
	 * A control on the sheet's drawing layer at the anchor.
	 */
	public ControlShape(Sheet2 sheet, ClientAnchor anchor)
	{
		super(sheet.getCurrentState(), anchor, null, null);
	}

	/**
	 * The control a drawing object read from a file turns out to be.
	 */
	public ControlShape(Sheet2 sheet, ShapeKinds.GenericShape shape)
	{
		super(shape.sheet, shape.getAnchor(), shape, null);
	}

	protected ControlShape(ControlShape source, CopyInfo info)
	{
		super(source, info);
		controlType = source.controlType;
		model = source.model;
	}

	@Override
	protected CellArray createCopy(CopyInfo info)
	{
		return new ControlShape(this, info);
	}

	/**
	 * The settings of the control, made on first use: a list model for list boxes and
	 * drop-downs (and controls whose kind is not known yet), else the plain model.
	 */
	public ControlModel getModel()
	{
		if (model == null)
		{
			boolean list = controlType == 0 || controlType == LIST_BOX || controlType == DROP_DOWN;
			model = list ? new ListModel(this) : new ControlModel(this);
		}
		return model;
	}
}
