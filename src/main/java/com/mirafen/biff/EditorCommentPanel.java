package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.SelectionModel;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Rect;
import com.mirafen.cursors.RenderContext;
import com.mirafen.textlayout.SizeProvider;

/**
 * Panel that hosts the edit field of the name box and formula bar and paints the current range
 * text.
 */
public class EditorCommentPanel extends SelectionModel implements EditorHost {

	public EditorCommentPanel(EditHost sheet) {
		super(sheet.sheetView().getGridOwner(), sheet.getHost());
		gridView = sheet;
		sheetView = sheet.sheetView();
		editorComponent = createEditorComponent();
		sheet.addEditorComponent(editorComponent);
		attachComponent(editorComponent, false);
	}

	private EditBarModel getSheetModel() {
		return sheetView.getEditBar();
	}

	private boolean isReadOnly() {
		return false;
	}

	com.mirafen.ui.TextHost getEditorComponent() {
		return editorComponent;
	}

	/**
	 * Fits the number of visible lines to the viewport: between 1 and viewport height / line
	 * height - 6, and never more than the model's line count. up chooses whether the top line is
	 * anchored from the bottom or from the top.
	 */
	private void adjustRowCount(boolean up) {
		EditBarModel selModel = getSheetModel();
		if ( selModel.isSingleLine() )
			return;
		int lineHeight = getLineHeight();
		// the height of the sheet window limits the lines
		sheetView.getBounds(clip);
		int rowCount = Math.max(1,Math.min(selModel.getLineCount(), clip.height/lineHeight-6));
		if ( rowCount == selModel.getLineCount() )
			return;
		if ( rowCount == 1 ) {
			selModel.setLines(4, 1, true);
		} else {
			// A multi-line layout shows at least 2 lines.
			rowCount = Math.max(rowCount, 2);
			int rowAdjust = up ? Math.max(1,selModel.getTopLine()+rowCount-selModel.getLineCount()):Math.max(1,Math.min(selModel.getTopLine(),rowCount-1));
			selModel.setLines(rowCount, rowAdjust, false);
		}
	}

	@Override
	public void updateLayout() {
		// The dirty flag is read before the super call, so a pending layout change still triggers
		// the work below.
		boolean changed = layoutDirty;
		super.updateLayout();

		if ( showing != sheetView.getEditBar().isNameBoxVisible() ) {
			showing = !showing;
			changed = true;
		}

		if ( changed ) {

			EditBarModel selModel = getSheetModel();
			getLineHeight();
			getClientBounds(clipBounds);

			if ( clipBounds.width > 0 ) {
				selModel.setWidth(Math.max(0, Math.min(selModel.getMaxWidth(), clipBounds.width-64)));
				adjustRowCount(true);
			}

			// With the name box hidden, textRect has zero width, so the edit field starts 6 px
			// from the left.
			textRect.set(0, clipBounds.top+2+1,0, clipBounds.top+2+1+getRowHeight()-2);

			if ( showing ) {
				textRect.left = clipBounds.left+3;
				textRect.right = clipBounds.left+84;
			}

			arrowRect.set(textRect.right+6, clipBounds.top+2, clipBounds.left+clipBounds.width-3, clipBounds.top+2+getRowHeight());

			// The edit field is moved only when the area is non-empty, so a narrow panel keeps its
			// previous bounds.
			if ( arrowRect.right > arrowRect.left && arrowRect.bottom > arrowRect.top ) {
				editorComponent.setBounds(
					arrowRect.left,
					arrowRect.top,
					arrowRect.width(),
					arrowRect.height()
				);
			}
			editorComponent.setSingleLine(selModel.isSingleLine());
			editorComponent.setWritable(!isReadOnly());
			gridView.refreshLayout();
		}
	}
	///////////////////////////////
	// Data members
	///////////////////////////////

	private int lineHeightCache;
	private final EditHost gridView;
    private final Grid sheetView;
	private final StringSink text = new StringSink();
	private final ClipRect clip = new ClipRect();
	private final Rect rect = new Rect();

	private final ClipRect clipBounds = new ClipRect();
	private final Rect textRect = new Rect();
	private final Rect borderRect = new Rect();
	private final Rect shadowRect = new Rect();
	private com.mirafen.cursors.EditField editorComponent;

	private final Rect
		  iconRect = new Rect()
		, arrowRect = new Rect()
		, buttonRect = new Rect()
		, contentRect = new Rect()
		;

	final Rect
		  leftRect = new Rect()
		, rightRect = new Rect()
		, topRect = new Rect()
		, bottomRect = new Rect()
		;

	private final StringSink lastText = new StringSink();
	private final StringSink tmpText = new StringSink();

	private final StringSink
		  oldText = new StringSink()
		, pendingText = new StringSink()
		;

	private boolean showing;

	@Override
	protected PrintSource adaptSource(PrintSource h)  {
	    // the bar is painted on the component of its sheet window
	    return super.adaptSource(h);
	}

	private com.mirafen.cursors.EditField createEditorComponent() {
        final com.mirafen.cursors.EditField comp = new com.mirafen.cursors.EditField();
		comp.setOwner(this);
		return comp;
	}

	@Override
	protected CellArray createCopy(CopyInfo c) {
		throw new UnsupportedOperationException();
	}

    @Override
	protected void copyFrom(CopyableValue clone, CopyInfo copyInfo)  {
	    throw new UnsupportedOperationException();
	}


	/**
	 * Example: a line height of 16 with 3 lines gives 48+4+4 = 56; a single line gives 16+4 = 20.
	 */
	public int getPanelHeight() {
		EditBarModel selModel = getSheetModel();
		int screenRowCount = selModel.isSingleLine() ? 1 : selModel.getLineCount();

		int out = getLineHeight() * screenRowCount + 4;

		if ( !selModel.isSingleLine() )
			out += 2*2;
		return out;
	}

	/**
	 * Computed once from the field's preferred height divided by its row count, then cached. A
	 * result of 0 is recomputed on every call.
	 */
	public int getLineHeight() {
		if ( lineHeightCache==0 ) {
			lineHeightCache = editorComponent.getPreferredSize().height / editorComponent.getRowCount();
		}
		return lineHeightCache;
	}

	public int getRowHeight() {
		return getLineHeight();
	}

	@Override
	public RenderContext getRenderContext() {
		return  sheetView.getRenderContext();
	}

	@Override
	public void paint(SizeProvider sp, int x, int y, int w, int h)  {
		updateLayout();
		sp.clipRect(clipBounds.left, clipBounds.top, clipBounds.width, clipBounds.height, true);
		paintCommentBox(sp);
	}

	/**
	 * Repaints the range text only when the formatted range differs from the last text painted.
	 */
	public void refreshBorder() {
		updateLayout();
		if ( !showing )
			return ;
		tmpText.clear();
		CellReferenceUtil.appendRange(sheetView.activeRow(),sheetView.activeCol(),false,false,tmpText);
		boolean differ = !lastText.contentEquals(tmpText);
		if ( differ ) {
			lastText.assign(tmpText);
			invalidateArea(textRect.left,textRect.top, textRect.width(), textRect.height());
		}
	}

	/**
	 * Outside an edit the bar shows the active cell: its reference in the name box and its entry
	 * in the edit field (the window's editor refreshes its primary host).
	 */
	@Override
	public void synchronize() {
		super.synchronize();
		gridView.invalidate();
		gridView.refreshIfNeeded();
		refreshBorder();
	}

	private void paintCommentBox(SizeProvider sp) {
		if ( showing ) {
			sp.setFont(new CellFormat(getFontContext(), "SansSerif", 200, false, false));
			sp.clipRect(textRect.left, textRect.top, textRect.width(), textRect.height(),false);
			sp.setLineCount(3);
			// The range text is clipped to textRect and limited to 3 lines.
			sp.drawText(lastText, textRect, 1024+32+2);
		}
	}

	void paintPanel() {
        resetLayout();
        applyBounds(clipBounds);
	}
	
	final static boolean assertionsDisabled =! EditorCommentPanel.class.desiredAssertionStatus();
}
