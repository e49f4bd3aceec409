/*
 * Implements dragging the fill handle to fill cells from the single selected range. mouseDown and
 * hitTest accept a press only inside a small square at the range's bottom-right corner, and
 * mouseDown then saves the range and its corner cell. startDrag picks the pane, resolves the
 * selection and sets the step sizes. mouseDrag turns the pointer into a fill target that grows
 * along one axis in whole steps. mouseUp fills the part of the final selection outside the saved
 * range, records undo and fires before and after modify events around the fill.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.ui.PointerAction;

class FillHandleTool extends PointerAction {
   /**
    * Bottom-right cell of the source range, set by mouseDown; drag movement is measured from it.
    */
   Cell2 lastCell = new Cell2();

   SelectionList rangeList;

   /**
    * Despite the name, holds the matching region's column count and snaps the fill's last column.
    */
   int rowStep;

   /**
    * Despite the name, holds the matching region's row count and snaps the fill's last row.
    */
   int colStep;

   /**
    * Copy of the source range taken on mouseDown; mouseUp fills from it.
    */
   Range range = new Range();

   /**
    * Pane under the pointer when the drag starts; mouseDrag uses it unless the view is split.
    */
   int baseIndex;

   @Override
   public boolean startDrag() {
      Grid sv = (Grid)owner.getActiveView();

      baseIndex = sv.paneAt(getX(), getY());
      sv.setActivePane(baseIndex);
      rangeList = sv.getSelection().resolveFor(sv.getCurrentProps());

      // A step of 1 lets the fill end on any cell.
      rowStep = 1;
      colStep = 1;
      Sheet2 sh = sv.getSheet();
      RangeBase first = rangeList.get(0);
      SpatialIndex.Result it = sh.iterateItemsIn(first.getTop2(),
            first.getLeft(), first.getBottom(), first.getRight());
      // a selection that matches a region is repeated in steps of its size
      while(it.hasNext()){
         SheetRegion item = (SheetRegion) it.next();
         // Only an item with exactly the selection's bounds sets the steps, and the first such
         // item wins.
         if( first.sameBounds(item)) {
            colStep = first.getRowCount();
            rowStep = first.getColumnCount();
            break;
         }
      }
      // Closed after the loop, also when the loop ends with break.
      it.close();
      
      return true;
   }

   @Override
   public boolean mouseDrag() {
      if (!isCanceled()) {
         Grid sv = (Grid) getView();
         // Works on a copy, so cellAt overwrites it without moving the selection's active cell.
         Cell2 cell = sv.getSelection().activeCell().duplicate();
         int x = getX();
         int y = getY();

         int index = baseIndex;
         // With split panes the pane is looked up again at the pointer, so the drag can cross into
         // another pane.
         if( sv.getCurrentProps().isSplit()){
            index =  sv.findPane(x, y, true);
         }
         
         sv.getPaneWithMode(
               index, 127)
               .cellAt(getX(), getY(),
                     cell, hitOptions, hitMode);

         int frow = cell.getRow();
         int fcol = cell.getColumn();

         // A pointer left of or above the corner counts as no movement in that direction, so the
         // fill never shrinks below the source.
         if( fcol < lastCell.getColumn()){
            fcol = lastCell.getColumn();
         }

         if( frow < lastCell.getRow()){
            frow = lastCell.getRow();
         }

         // fill only along the axis that was dragged further
         if( fcol - lastCell.getColumn()
               >= frow - lastCell.getRow()){
            // A tie goes to the columns: from corner (10,5), a pointer at (12,9) moves 2 rows and
            // 4 columns, so the row is reset to 10 and the fill runs across.
            frow = lastCell.getRow();
         }
         else {
            fcol = lastCell.getColumn();
         }
      
         RangeBase base = rangeList.get(0);
         // Rounds the end up to a whole number of steps: top 4, step 3 and pointer row 8 give 4 +
         // (8-4+3)/3*3 - 1 = 9, covering rows 4 to 9 as two copies; at corner row 6 it gives back
         // 6.
         int nrow = base.getTop2()
         + (frow - base.getTop2() + colStep) / colStep
               * colStep-1;
         // The same rounding for columns, using rowStep.
         int ncol =  base.getLeft()
               + (fcol - base.getLeft() + rowStep) / rowStep
               * rowStep-1;

         ((EditHost) owner).setFillTarget(nrow, ncol, index);

         return true;
      }

      return false;
   }

   FillHandleTool(EditHost m) {
      super(m, (short)28, true);
   }

   /**
    * The pointer is over the fill handle: the small square at the bottom right corner of the
    * single selected range.
    */
   @Override
   public boolean hitTest() {
      Grid sv = (Grid) getView();
      SelectionList sl = sv.getSelection();
      // Requires the handle to be shown, the selection to allow filling, and exactly one range.
      if (!sv.getCurrentProps().showFillHandle() || !sl.canFill() || sl.size() != 1) {
         return false;
      }
      int index = sv.paneAt(getX(), getY());
      // A negative pane index means the pointer is over no pane.
      if (index < 0) {
         return false;
      }
      RangeBase source = sl.get(0);
      Rect r = new Rect();
      if (!sv.getPaneWithMode(index, 127).getRangeBounds(source.getTop2(), source.getLeft(),
            source.getBottom(), source.getRight(), r, true, true)) {
         return false;
      }
      // The square starts one unit inside the bounds' right and bottom edges and reaches five
      // units past them.
      r.left = r.right - 1;
      r.right += 5;
      r.top = r.bottom - 1;
      r.bottom += 5;
      return r.contains(getX(), getY());
   }

   @Override
   public boolean mouseDown() {
      EditHost t = (EditHost) owner;
      Grid sv = (Grid) getView();

      SelectionList sl = sv.getSelection();

      boolean dirty = false;

      // Besides the hitTest conditions, a press is refused in design mode or while a cell is being
      // edited.
      if (sv.getCurrentProps().showFillHandle() && sl.canFill()
            && !Grid.isDesignMode()
            && !t.isEditing() && sl.size() == 1) {
         range.assignFrom(sl.get(0));

            SheetPainter pane = 
               sv.getPaneWithMode(sv.paneAt(
                     getX(), getY()),
                     127);

            Rect r = new Rect();
            boolean show = pane.getRangeBounds(
            range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), r,
             true, true);
            if (show) {
               // the fill handle is the small square at the bottom right corner
               r.left = r.right - 1;
               r.right += 5;
               r.top = r.bottom - 1;
               r.bottom += 5;

             dirty = r.contains(getX(), getY());

             if( dirty) {
               // The corner cell is the origin for mouseDrag's clamping and axis choice.
               lastCell.setPosition(range.getBottom(),
               range.getRight());

               // Re-selects the source range with the cursor cell left where it was.
               sl.select(range.getTop2(), range.getLeft(),
               range.getBottom(), range.getRight(),
            sl.getCursorRow(), sl.getCursorColumn(), sl.getCursorRow(),
            sl.getCursorColumn());

             }
           }   
      }

      // True only when the press landed on the handle, which claims the gesture for this tool.
      return dirty;
   }

   @Override
   public boolean mouseUp() {
      EditHost gv = (EditHost) owner;
      Grid sv = gv.sheetView();
      
      // Ends any open cell edit first.
      sv.stopEditing();

      // The destination is the final selection minus the source; only its first piece is filled,
      // and an empty result means the drag added nothing.
      Range dest[] = sv.getSelection().get(0).subtract(range);
       Sheet2 s = sv.getSheet();
       Workbook b = sv.getWorkbook();
       if (dest.length != 0) {
         try{
            SelectionWriter sw = gv.getSelectionWriter();
             // Both the source and the destination are marked on the writer before anything
             // changes.
             sw.mark(range, (short) 47);
             sw.mark(dest[0], (short) 47);
 
             // The event gets the destination bounds, then the source bounds; a true result
             // cancels the fill, yet the gesture still counts as handled.
             if(b.fireBeforeModify(CellModifyEvent.ModifyAction.FILL_HANDLE,
                s.sheetIndex,  dest[0].getTop2(),
              dest[0].getLeft(), dest[0].getBottom(),
            dest[0].getRight(),
             s.sheetIndex, range.getTop2(),
           range.getLeft(), range.getBottom(),range.getRight())){
              return true;
            }

            // The format undo entry is added only when undo is on, and before the fill runs.
            if (gv.isUndoEnabled()) {
               gv.addUndo(UndoableEdit.createFormat(
             sv,
             "Fill Range"));
             }

             sw.fill(dest[0], range,
              sv.getSheet(), (short) 0,
              false, (short) 7);
 
             b.fireAfterModify(CellModifyEvent.ModifyAction.FILL_HANDLE,
               s.sheetIndex,  dest[0].getTop2(),
             dest[0].getLeft(), dest[0].getBottom(),
            dest[0].getRight(),
             s.sheetIndex, range.getTop2(),
           range.getLeft(), range.getBottom(),range.getRight());

             // Only fills that went up or left copy extents; a fill down or right takes neither
             // branch.
             if (sv.getCurrentProps().isExtendFormats()) {
                // the source lies right after the filled cells: the fill went up (or left)
                if (range.getTop2() == dest[0]
                        .getBottom() + 1) {
                     sw.copyExtents(dest[0].getTop2(), dest[0]
                        .getLeft() - 1, 0, dest[0]
                        .getColumnCount(), 0, dest[0]
                        .getLeft() - 1, range.getColumnCount());
                }
                else if (range.getLeft() == dest[0]
                        .getRight() + 1) {
                   sw.copyExtents(dest[0].getTop2() - 1,
                      dest[0].getLeft(), dest[0].getRowCount(), 0,
                      dest[0].getTop2() - 1, 0, range.getRowCount());
                }
             }
         }catch(CellException t){
            // A CellException with error 1 is dropped quietly; any other error is reported on the
            // view.
            if( t.getError() != 1) {
               sv.reportError(t);
            }
         }
         // Returns true whenever a destination existed, even after an error.
         return true;
      }
       return false;
   }

}
