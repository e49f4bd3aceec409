/*
 * Pointer action that finds a pivot range of one kind lying under the pointer and selects it when
 * the action runs. The pointer must sit near the range's top row, or near its left column for kind
 * 3. hitTest stores the hit pivot and range index in fields, and act reads the stored pivot from
 * there.
 */
package com.mirafen.pivot;

import com.mirafen.biff.CursorKind;
import com.mirafen.biff.Range;
import com.mirafen.biff.Region;
import com.mirafen.biff.SelectionList;
import com.mirafen.biff.Sheet2;

class MatchCursor extends CellAction {
   private Worksheet cell;
   private short kind;
   private int index;

   /**
    * Kind 3 and all other kinds pass different action codes to the base; the kind is also kept to
    * pick the pivot's range source.
    */
   MatchCursor(Pointer pointer, short type) {
      super(
         pointer, type != 3 ? (short)27 : (short)26, CursorKind.TARGET
      );
      this.kind = type;
   }

   @Override
   public boolean hitTest() {
      if (this.isReady()) {
         Sheet2 book = this.context.getBook().getActiveSheet();
         int i = book.getPivotCount();

         // Pivots are scanned from last to first, and each pivot's ranges likewise, so the last
         // matching range wins.
         while(i-- > 0) {
            this.cell = book.getPivot(i);
            Region region = this.cell.getRangeSource(this.kind).getRegion();

            for(this.index = region.size(); this.index-- > 0; ) {
               Range range = region.rangeAt(this.index);
               // The cell must lie in the range, and the pointer offset may be at most 0.4 past
               // the range's top row, or at most 0.25 past its left column for kind 3.
               if (range.containsCell(this.getRow(), this.getColumn())
                  && (
                     this.kind != 3
                        ? !(this.cellOffsets.getOffsetY() > range.getTop2() + 0.4)
                        : !(this.cellOffsets.getOffsetX() > range.getLeft() + 0.25)
                  )) {
                  return true;
               }
            }
         }
      }

      // On a miss the stored pivot is cleared.
      this.cell = null;
      return false;
   }

   @Override
   public boolean act() {
      SelectionList select = this.getCurrentSheet().getSelection();
      // Selects the area when in state 1, or when the pointer cell is outside the selection.
      if (this.getState() == 1 || !select.containsCell(this.getRow(), this.getColumn())) {
         this.context.getPainter().getSelectionPanel().assignArea(this.cell, this.kind);
      }

      // The base action runs in every case, and act always reports true.
      super.act();
      return true;
   }
}
