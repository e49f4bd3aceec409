/*
 * Keeps snapshots of a workbook's calculation engine so that its formula state can be captured and
 * then put back. Construction copies the live engine into saved and records each tracked formula
 * target at that moment as a list of Change entries. open takes a second snapshot into pending.
 * close copies saved back into the live engine, restores the recorded targets and promotes pending
 * to saved. Subclasses decide through clearHistory what is wiped from the live engine after each
 * snapshot, and update and runTracked run open and then close between the host's beginUpdate and
 * endUpdate.
 */
package com.mirafen.formula;

public abstract class ChangeTracker implements com.mirafen.biff.CellFormat {

   com.mirafen.biff.Workbook book;
   /**
    * The sheet filter: either the set passed in, or every sheet of the book when the one-argument
    * constructor is used.
    */
   com.mirafen.biff.RangeSet state;
   com.mirafen.formula.CalcEngine current;
   com.mirafen.formula.CalcEngine saved;
   /**
    * Pairs with saved; it holds the tracked targets captured when that snapshot was taken.
    */
   ChangeTracker.Change savedChanges;
   com.mirafen.formula.CalcEngine pending;
   ChangeTracker.Change pendingChanges;


   public static ChangeTracker create(com.mirafen.biff.Workbook book) {
      return new PlainChangeTracker(book);
   }

   public static ChangeTracker create(com.mirafen.biff.Workbook book, com.mirafen.biff.RangeSet filter) {
      return new FilteredChangeTracker(book, filter);
   }

   protected ChangeTracker(com.mirafen.biff.Workbook book, com.mirafen.biff.RangeSet filter) {
      this.init(book, filter);
   }

   protected ChangeTracker(com.mirafen.biff.Workbook book) {
      com.mirafen.biff.RangeSet filter = new com.mirafen.biff.RangeSet(book.getCollationSource());

      // Sheets are added from the last index down to 0, with the add running in the update clause
      // after each bounds check.
      for(int i = book.sheetCount(); i-- > 0; filter.add(book.getSheetForce(i))) {
         ;
      }

      this.init(book, filter);
   }

   private void init(com.mirafen.biff.Workbook book, com.mirafen.biff.RangeSet filter) {
      this.book = book;
      this.state = filter;
      this.current = (com.mirafen.formula.CalcEngine)book.getRecalcEngine();
      this.current.endEvents();
      this.saved = new com.mirafen.formula.CalcEngine();
      this.saved.initTypes();
      this.savedChanges = this.collectChanges(this.saved, this.current);
   }

   protected void clearCells(com.mirafen.formula.CalcEngine engine) {
      int i = engine.cellCount();

      while(i-- > 0) {
         engine.cellAt(i).reset();
      }

   }

   public void reset() {}

   public String getLabel() {
      return null;
   }

   public void runTracked() {
      this.current.host.beginUpdate();

      try {
         this.trackChanges();
      } finally {
         // endUpdate sits in finally so the host's update bracket is closed even when tracking
         // throws.
         this.current.host.endUpdate();
      }

   }

   public void open() {
      this.pending = new com.mirafen.formula.CalcEngine();
      this.pending.initTypes();
      this.current.endEvents();
      this.pendingChanges = this.collectChanges(this.pending, this.current);
   }

   public void close() {
      // Expects open to have filled pending. The live engine is rolled back to the saved snapshot
      // before pending becomes the new saved one.
      this.applyChanges(this.current, this.saved, this.savedChanges);
      this.saved = this.pending;
      this.savedChanges = this.pendingChanges;
      this.pending = null;
      this.pendingChanges = null;
   }

   /**
    * Drops the snapshots; the tracker is not used again.
    */
   public void dispose() {
      this.saved = null;
      this.savedChanges = null;
      this.pending = null;
      this.pendingChanges = null;
   }

   public void flush() {
      // Drops the pending snapshot without applying it, so saved stays as it was.
      this.pending = null;
      this.pendingChanges = null;
   }

   protected void trackChanges() {
      this.open();
      this.close();
   }

   public void update() {
      this.current.host.beginUpdate();

      try {
         this.trackChanges();
      } finally {
         this.current.host.endUpdate();
      }

   }

   protected void clearHistory(com.mirafen.formula.CalcEngine engine) {
      engine.cellIndex.clear();
   }

   protected ChangeTracker.Change collectChanges(com.mirafen.formula.CalcEngine engine, com.mirafen.formula.CalcEngine source) {
      // The copy is made with a cleared Flag, while applyChanges copies back with a set one.
      engine.copy(source, new ChangeTracker.Flag(false));
      // The source's history is cleared only after it has been copied, so the snapshot still holds
      // it.
      this.clearHistory(source);
      ChangeTracker.Change changes = null;
      com.mirafen.biff.CellIterator2 reader = source.getReader();
      if(reader.reset(false)) {
         do {
            com.mirafen.biff.CellSource cell = reader.currentSource();
            if(cell != null) {
               com.mirafen.biff.SourceTarget formula = cell.getTarget();
               if(formula != null && formula.isTracked()) {
                  // Each entry is prepended, so the list runs in reverse reader order; the Change
                  // constructor captures the cell's target as it is now.
                  changes = new ChangeTracker.Change(cell, changes);
               }
            }
         } while(reader.advance());
      }

      return changes;
   }

   protected void applyChanges(com.mirafen.formula.CalcEngine engine, com.mirafen.formula.CalcEngine target, ChangeTracker.Change changes) {
      engine.copy(target, new ChangeTracker.Flag(true));

      for(ChangeTracker.Change c = changes; c != null; c = c.next) {
         // Targets are set after the engine copy, so they replace whatever the copy left on those
         // cells.
         c.restore();
      }

   }

   public void refreshCells(boolean refresh, boolean index, boolean partial, short mode) throws InterruptedException {
      if(refresh) {
         // Each saved entry's captured formula cell is disposed.
         for(ChangeTracker.Change arg = this.savedChanges; arg != null; arg = arg.next) {
            arg.discard();
         }
      }

   }

   protected final class Change {

      com.mirafen.biff.CellSource source;
      com.mirafen.formula.FormulaCell value;
      ChangeTracker.Change next;


      public void restore() {
         this.source.setTarget(this.value);
      }

      public void discard() {
         if(this.value != null) {
            this.value.dispose();
         }

      }

      public Change(com.mirafen.biff.CellSource src, ChangeTracker.Change nxt) {
         this.source = src;
         // The target is captured when the entry is built, and restore later puts this same object
         // back.
         this.value = (com.mirafen.formula.FormulaCell)src.getTarget();
         this.next = nxt;
      }

   }

   protected static class Flag extends com.mirafen.collation.CopyInfo {

      private boolean flag;


      @Override
      public boolean isClear() {
         // Always the opposite of isSet.
         return !this.flag;
      }

      @Override
      public boolean isSet() {
         return this.flag;
      }

      protected Flag(boolean flag) {
         this.flag = flag;
      }
   }
}
