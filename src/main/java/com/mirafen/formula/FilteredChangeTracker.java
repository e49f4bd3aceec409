/*
 * Clears history after each snapshot: it applies the sheet filter to each sheet slot, flagged by
 * whether that slot's sheet is the tracked book, then resets every cell and the cell index.
 */
package com.mirafen.formula;

public class FilteredChangeTracker extends com.mirafen.formula.ChangeTracker {

   public FilteredChangeTracker(com.mirafen.biff.Workbook book, com.mirafen.biff.RangeSet filter) {
      super(book, filter);
   }

   @Override
   protected void clearHistory(com.mirafen.formula.CalcEngine engine) {
      for(int i = engine.sheetList.size(); i-- > 0; ) {
         com.mirafen.formula.Hyperlink link = engine.sheetSlotAt(i);
         link.applyFilter(link.sheet == this.book, this.state);
      }

      this.clearCells(engine);
      super.clearHistory(engine);
   }
}
