package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.grid.TypeKey;
import com.mirafen.grid.UndoableAction;

/**
 * The undo record of a change of the drawing objects of a sheet view: a copy of the objects taken
 * before the change. Undo puts the copy back and keeps the objects it replaced, so that redo
 * (execute) can put those back again. The id names the change (the text of the undo command).
 */
public class SheetHandle implements UndoableAction
{
	public static final TypeKey typeKey = new TypeKey(SheetHandle.class);

	private final int id;
	private final Workbook2 workbook;
	private final Sheet sheet;
	private Sheet saved;

	private SheetHandle(SheetView view, int id)
	{
		this.id = id;
		this.workbook = view.getWorkbook();
		this.sheet = view.model.getSheet();
		this.saved = snapshot(sheet);
	}

	/**
	 * The record of a change the view is about to make to its objects.
	 */
	public static SheetHandle create(SheetView view, int id)
	{
		return new SheetHandle(view, id);
	}

	/**
	 * The record of a change a tool is about to make through the view.
	 */
	public static SheetHandle copyFromIndex(SheetView view, int id)
	{
		return new SheetHandle(view, id);
	}

	/**
	 * The record of a change a drag is about to make; id is the kind of the drag.
	 */
	public static SheetHandle fromIndex(SheetView view, int id)
	{
		return new SheetHandle(view, id);
	}

	/**
	 * A copy of the objects of the layer (the layer's environment and workbook are shared).
	 */
	static Sheet snapshot(Sheet sheet)
	{
		CopyInfo info = new CopyInfo();
		info.register(sheet.workbook, sheet.workbook);
		sheet.getEnv().addCopy(sheet.getEnv(), info);
		return (Sheet) sheet.copy(info);
	}

	public TypeKey getTypeKey()
	{
		return typeKey;
	}

	/** the id of the text that names the change */
	public int getId()
	{
		return id;
	}

	public Workbook2 getWorkbook()
	{
		return workbook;
	}

	/** number of drawing layers recorded */
	public int getRowCount()
	{
		return 1;
	}

	/** the recorded state of a layer */
	public Sheet getRow(int index)
	{
		return saved;
	}

	public void execute(SheetView view) throws CellException
	{
		exchange(view);
	}

	public void undo(SheetView view) throws CellException
	{
		exchange(view);
	}

	/**
	 * Puts the recorded objects back and records the objects they replace.
	 */
	private void exchange(SheetView view) throws CellException
	{
		Sheet current = snapshot(sheet);
		sheet.restoreFrom(saved);
		saved = current;
		if (view != null)
			view.fullRefresh();
	}
}
