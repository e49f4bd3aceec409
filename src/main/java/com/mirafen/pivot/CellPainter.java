/*
 * Paints over a SheetView and keeps its four pane editors in step with updates. The view is the
 * only state it holds from the start. The workbook, current sheet, pane painters and pane editors
 * are looked up through it on each call, so they follow whatever the view holds at that moment.
 * refreshAll walks pane indexes 0 to 3, and findSingleSelection picks the drawing under the
 * selected cell. paintCellPart limits a drawing part's range and passes it to the pane's picture
 * writer when it meets the painter's visible rectangle. Copying is refused with
 * UnsupportedOperationException.
 */
package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetPainter;
import com.mirafen.biff.SheetSelection;
import com.mirafen.biff.SheetView;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.UpdateListener;
import com.mirafen.gui.PaintComponent;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SizeProvider;

public class CellPainter extends PaintComponent implements UpdateListener {
	/**
	 * Source of every model lookup in this class; transient, so it is left out of any serialized
	 * form.
	 */
	private transient SheetView cellSet;
	
	/**
	 * Picture writers indexed by pane number, read by paintCellPart as panels[pane].
	 */
	private transient PivotPictureWriter[] panels;

	private transient Rect clipRect;
	/**
	 * Working range reused by paintCellPart so the size limits below never touch the part's own
	 * range object.
	 */
	private transient Range cellMetrics;
	private transient Rect scratchRect;
	
	public CellPainter(SheetView cellSet) {
		this.cellSet = cellSet;
	}
	
	@Override
	protected CellArray createCopy(CopyInfo info) {
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected final void copyFrom(CopyableValue value, CopyInfo info) {
		throw new UnsupportedOperationException();
	}
	
	Workbook getModel() {
		return cellSet.getWorkbook();
	}
	
	Sheet2 getFormulas() {
		return cellSet.getCurrentCell();
	}
	
	protected SheetView getCellSet() {
		return cellSet;	
	}

	public void refreshAll(UpdateListener.Event op, Object context) {
		// Pane indexes 0 to 3 are the same four panes paintRange visits; an editor with an open
		// edit has that edit ended instead of being refreshed.
		for(int index = 0; index < 4; ++index) {
			RangeFormulaEditor panel = getPanel(index);
			
			if(panel.isActive()) {
				panel.endEdit();
			}
			else {
				panel.refresh();
			}
		}
	}

	// Returns the drawing under the current cell when exactly one sheet is selected
	public Worksheet findSingleSelection() {
		Workbook book = getModel();
		SheetSelection sheetProps = cellSet.getSelectionModel();
		
		// Counts selected sheets over the whole workbook; drawings are searched only when the
		// count is exactly 1, so no selection or several selected sheets give null.
		int count = 0;
		
		for(int idx = 0; idx < book.getSheetCount(); ++idx) {
		
			if(sheetProps.isSelected(idx)) {
				++count;
			}
		}

		if(count == 1) {
			SelectionList selection = cellSet.getCurrentProps().getSelection();
			
			int row = selection.getRow();
			int col = selection.getCol();
			
			Sheet2 sheet = getFormulas();
			int remaining = sheet.getDrawingCount();
			// Walks drawings from the last index down, so where several drawings hold the cell the
			// highest-indexed one wins; with 3 drawings, indexes 2, 1, 0 are tested in that order.
			while (remaining-- > 0) {
				Worksheet test = sheet.getDrawing(remaining);
				
				if(test.containsCell(row, col)) {
					return test;
				}
			}
		}
		return null;
	}
	
	public RangeFormulaEditor getSelectionPanel() {
		return cellSet.getActiveStyles().getSelectionEditor();
	}

	public RangeFormulaEditor getPanel(int index) {
		return cellSet.getStylesAt(index).getPaneEditor();
	}
	
	private void paintCellPart(
				SizeProvider clip, int x1, int y1, int width, int height,
				int pane, SheetPainter painter, SelectionBase part) {
		
		if(part.getCount() > 0) {
			return;
		}

		cellMetrics.assignFrom(part.getRange());
		
		// A collapsed part is cut to a bottom of at most top + 12 and a right of at most left + 5;
		// e.g. top 10 and bottom 40 give bottom 22, while bottom 15 stays 15.
		if(part.isCollapsed()) {
			cellMetrics.setBottom(Math.min(cellMetrics.getBottom(),
						cellMetrics.getTop2() + 12));
			
			cellMetrics.setRight(Math.min(cellMetrics.getRight(),
					cellMetrics.getLeft() + 5));
		}

		SheetView set = getCellSet();
		
		// A part whose bottom ends before the pane's extent, or whose right ends before the pane's
		// divider, is not drawn in this pane.
		if(cellMetrics.getBottom() < set.getPaneExtent(pane)
			|| cellMetrics.getRight() < set.buildRowDivider(pane)) {
			
			return;
		}
		
		// Reset before computeRect fills it; bottom and right are passed plus 1, so the end edge
		// is the cell after the last one.
		scratchRect.set(0, 0, 0, 0);
		
		painter.computeRect(cellMetrics.getTop2(), (short)0, cellMetrics.getLeft(), (short)0,
					cellMetrics.getBottom() + 1, (short)0, cellMetrics.getRight() + 1, (short)0, scratchRect);

		Rect dirty = painter.getVisibleRect();
		
		// Only parts whose rectangle meets the painter's visible rectangle reach the pane's
		// picture writer.
		if(scratchRect.intersects(dirty.left, dirty.top, dirty.right, dirty.bottom)) {
			panels[pane].writePicture(clip, x1, y1, width, height,
											cellMetrics, part.getStyle());
		}
	}

	private SheetPainter getLayer(int index) {
		return getCellSet().getPaneAt(index);
	}
	
	@Override
	public void paintRange(SizeProvider clip, 
									int x1, int y1, int width, int height) {

		super.paintRange(clip, x1, y1, width, height);

		if(0 == 0) {
			return;
		}

		Worksheet props = findSingleSelection();
		
		if(props == null) {
			return;
		}
	
		SheetView set = getCellSet();
		
		for(int pane = 0; pane < 4; ++pane) {
			if(!set.isPaneActive(pane)) {
				continue;
			}
			
			getLayer(pane).fillClip(clipRect);
			
			SheetPainter painter = set.getPaneAt(pane);

			RangeSelection rules = props.cellRules();
			
			int count = rules.rangeCount();
			
			clip.setClip(clipRect);
			
			// With no ranges in the cell rules, the rules, primary rows and secondary rows are
			// painted first; the frame rows are painted in every case, all inside the pane clip
			// that restoreClip undoes.
			if(count == 0) {
				paintCellPart(clip, x1, y1, width, height, pane, painter,
						rules);

				paintCellPart(clip, x1, y1, width, height, pane, painter,
						props.primaryRows());
				
				paintCellPart(clip, x1, y1, width, height, pane, painter,
						props.secondaryRows());
			}
			
			paintCellPart(clip, x1, y1, width, height, pane, painter,
					props.frameRows());

			clip.restoreClip();
		}
	}
}
