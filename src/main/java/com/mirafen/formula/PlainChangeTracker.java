/*
 * Clears history after each snapshot by enabling only the sheet slots whose sheet is the tracked
 * book, then resets every cell and the cell index.
 */
package com.mirafen.formula;

public class PlainChangeTracker extends com.mirafen.formula.ChangeTracker {

   public PlainChangeTracker(com.mirafen.biff.Workbook book) {
      super(book);
   }

   @Override
   protected void clearHistory(com.mirafen.formula.CalcEngine engine) {
      for(int i = engine.sheetList.size(); i-- > 0; ) {
         com.mirafen.formula.Hyperlink link = engine.sheetSlotAt(i);
         link.setEnabled(link.sheet == this.book);
      }

      this.clearCells(engine);
      super.clearHistory(engine);
   }
}
