package com.mirafen.biff;

public class CursorKind extends com.mirafen.ui.Handle {

	public static final Kind TYPE_A = new Kind();
	public static final Kind TYPE_B = new Kind();
	public static final Kind TYPE_C = new Kind();
	public static final Kind TYPE_D = new Kind();
	public static final Kind TYPE_E = new Kind();
	public static final Kind TYPE_F = new Kind();
	public static final Kind TYPE_G = new Kind();
	public static final Kind TYPE_H = new Kind();
	public static final Kind TYPE_I = new Kind();
	public static final Kind TYPE_J = new Kind();

	/** what a drag of the selection carries: a range, whole rows, whole columns, a bound range */
	public static final Kind RANGE = TYPE_A;
	public static final Kind ROWS = TYPE_B;
	public static final Kind COLUMNS = TYPE_C;
	public static final Kind BOUND = TYPE_D;
	/** what the pivot pointer tools drag: a cell (standard), a step along an axis (default), a match target, a field */
	public static final Kind STANDARD = TYPE_E;
	public static final Kind DEFAULT_KIND = TYPE_F;
	public static final Kind TARGET = TYPE_G;
	public static final Kind DRAG = TYPE_H;

	protected Workbook workbook;
	protected RangeSet chainedView;

	private CursorKind(com.mirafen.grid.GridObject object, Mode extrema) {
		super(object, extrema);

		// The object has to be a SheetObject, otherwise the cast throws ClassCastException.
		final SheetObject so = (SheetObject) object;

		workbook = so.getSheet().getWorkbook();
		// This starts as the whole sheet range. The three-argument constructor then copies the
		// given area over it.
		chainedView = new RangeSet(so.getSheet());
	}

	public CursorKind(
		com.mirafen.grid.GridObject object,
		Mode extrema,
		RangeSet area) {
		this(object, extrema);
		chainedView.copy(area, new com.mirafen.collation.CopyInfo());
	}

	public CursorKind(
		Object object,
		Mode extrema,
		Kind type,
		int index,
		int resid,
		com.mirafen.textlayout.Rect bounds) {
		// This constructor leaves workbook and chainedView null.
		super(object, extrema, type, index, resid, bounds);
	}

}
