package com.mirafen.biff;

public class CursorKind extends com.mirafen.ui.Handle {

	public static final Type TYPE_A = new Type();
	public static final Type TYPE_B = new Type();
	public static final Type TYPE_C = new Type();
	public static final Type TYPE_D = new Type();
	public static final Type TYPE_E = new Type();
	public static final Type TYPE_F = new Type();
	public static final Type TYPE_G = new Type();
	public static final Type TYPE_H = new Type();
	public static final Type TYPE_I = new Type();
	public static final Type TYPE_J = new Type();

	protected Workbook workbook;
	protected RangeSet chainedView;

	private CursorKind(com.mirafen.grid.GridObject object, Extrema extrema) {
		super(object, extrema);

		// The object has to be a SheetObject, otherwise the cast throws ClassCastException.
		final SheetObject so = (SheetObject) object;

		workbook = so.getSheet().getWorkbook();
		// This starts as the whole sheet range. The three-argument constructor then copies the
		// given area over it.
		chainedView = new RangeSet(so.getSheet().getRange());
	}

	public CursorKind(
		com.mirafen.grid.GridObject object,
		Extrema extrema,
		RangeSet area) {
		this(object, extrema);
		chainedView.copy(area, workbook.getCopyInfo());
	}

	public CursorKind(
		Object object,
		Extrema extrema,
		Type type,
		int index,
		int resid,
		com.mirafen.textlayout.Rect bounds) {
		// This constructor leaves workbook and chainedView null.
		super(object, extrema, type, index, resid, bounds);
	}

}
