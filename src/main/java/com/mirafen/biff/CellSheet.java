/*
 * Keeps sheet references for a chart's data in slots, each pairing a parsed reference with the
 * formula value resolved from it or with literal text. There are four standalone slots, a growable
 * list of extra slots, and a list of rows that each hold four slots. Public getters and setters
 * run their work between refreshSelf() and invalidate(), and setters call markDirty().
 * applyFormulas and applyFormula split a sheet region into one row per strip, and buildText tries
 * to join the rows back into one region. compact re-resolves the range slot when dirty and
 * rebuilds rows if its region moved.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.ChartSource;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationResult;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StateException;
import com.mirafen.collation.StringSink;
import com.mirafen.format.TextFormat;

public class CellSheet extends EditorAbstractCell {

   /**
    * rangeCell holds the whole-data reference and decides hasPrimary. textCell backs getName and
    * setFormula. numericCell and altCell answer index 0 of kinds 0 and 2 in getCellSlot.
    */
   CellSlot rangeCell, textCell, numericCell, altCell;

   /**
    * NestedArray&lt;CellSlot&gt;
    */
   NestedArray extraCells;

   /**
    * NestedArray&lt;CellRow&gt;
    */
   private NestedArray rows;


   /**
    * Orientation of the row split: when true, applyFormula makes one CellRow per column of the
    * region, otherwise one per row. applyFormula, setTextChecked and buildText can all change it.
    */
   boolean vertical;

   /**
    * Routes text by kind: 1 goes to extra slot relRow (the list grows to fit), 2 goes to altCell,
    * and any other kind goes to numericCell.
    */
   class TextSetter {
      /**
       * Passes events and q as false and i as true, so unparseable text unlinks the slot instead
       * of throwing BAD_STYLE. A reference that resolves to an unacceptable formula still throws
       * BAD_INDEX.
       */
      public void enterValue(int kind,int relRow,String text) throws ReferenceException {
         CellSlot values;
         switch (kind) {
            case 1:
               values=getExtra(relRow);
               break;

            case 2:
               values=altCell;
               break;

            default:
               values=numericCell;
               break;
         }
         values.applyInput(text,false,false,false,true);
      }

      /**
       * When the text is rejected as a reference, it is stored literally in the same slot, which
       * also drops that slot's reference.
       */
      public void setValueQuietly(int kind,int relRow,String text) {
         try {
            enterValue(kind,relRow,text);
         }
         catch (ReferenceException v) {
            switch (kind) {
               case 1:
                  getExtra(relRow).setText(text);
                  break;

               case 2:
                  altCell.setText(text);
                  break;

               default:
                  numericCell.setText(text);
                  break;
            }
         }
      }
   }

   TextSetter newCellWriter() {
      return new TextSetter();
   }

   /**
    * Holds exactly four slots, made in the constructor. As the sheet uses them, slot 0 is the
    * label, slot 1 the values range, slot 2 the shared range (row 0's copy is getPrimarySlot), and
    * slot 3 is reached only after requireSpecial.
    */
   class CellRow extends AbstractArray {

      private NestedArray slots =
         new NestedArray(CellSlot.class);

      /**
       * Builds the row inside the sheet that copyFor returns for this copy, so a copied row
       * belongs to the copied sheet and not to this one.
       */
      @Override
      public CellArray newInstance(CopyInfo copy) {
         return ((CellSheet)CellSheet.this.copyFor(copy)).new CellRow();
      }

      @Override
      public void copy(CopyableValue source,CopyInfo copy) {
         // Copies slot by slot up to this row's size. Both rows have four slots from the
         // constructor, so the indexes match.
         CellRow c=(CellRow)source;
         for (int a=0;a<size();a++) {
            getSlot(a).copy(
               c.getSlot(a),copy);
         }
      }

      CellSlot getSlot(int index) {
         return (CellSlot)slots.get(index);
      }

      int size() {
         return slots.size();
      }


      CellRef getRef(int index) {
         return getSlot(index).ref;
      }


      CellValue getFormula(int index) {
         return getSlot(index).formula;
      }

      /**
       * An unlinked slot, or one whose type is MARK, yields the sheet's default value for the row
       * instead of the formula's value.
       */
      Cell getValueAt(int row,int index) {
         CellSlot values=getSlot(index);
         return values.ref==null
            ?
            getDefaultValue(row)
            :
            values.type==CellSlot.MARK?
               getDefaultValue(row)
               :
               values.getValue(row);
      }

      /**
       * Reads position 0 of the label slot with array mode off, whatever the owner's mode.
       */
      Cell getFirstValue() {
         return getSlot(0).getValueOf(0,false);
      }

      int getTypeOf(int relRow) {
         // Returns the number of values slot relRow's formula spans. getCellKind calls it with 1,
         // the values slot.
         return getSlot(relRow).size();
      }

      boolean isLinked() {
         // Outside array mode this is always true. In array mode it is true only when the values
         // slot has a value at position 0.
         return !owner.arrayMode ||
            getSlot(1).hasValue(0);
      }

      StringSink getName(int relRow) {
         // The name string the book model keeps at position relRow. Labels are compared with it
         // and refilled from it.
         return getBookModel().getString(relRow);
      }

      /**
       * True when the label slot's own text equals the stored name, meaning the label still
       * carries the default.
       */
      boolean matchesDefault(int relRow) {
         return getDefaultText().equals(
            getName(relRow).toString());
      }

      /**
       * Returns the reference's formatted text when slot 0 is linked. Unlinked, it returns the
       * slot's own text only when that differs from the stored name, otherwise null.
       */
      String getText(int relRow,boolean loc) {
         String text=getSlot(0).getFormattedText(loc);
         if (text==null) {
            if (!matchesDefault(relRow)) {
               text=getDefaultText();
            }
         }
         return text;
      }

      String getDefaultText() {
         return getSlot(0).computeText();
      }


      /**
       * Flushes every slot. When x is set, a label slot left empty is refilled from the stored
       * name at position a, and the shared slot recomputes its ENTRY/MARK type.
       */
      void refresh(boolean x,int a) {
         for (short b=0;b<size();b++) {
            CellSlot values=getSlot(b);
            values.flush();
            if (x) {
               switch (b) {
                  case 0:
                     CellValue r=values.formula;
                     if (r.isEmpty()) {
                        r.setFrom(getName(a));
                     }
                     break;

                  case 2:
                     values.updateState();
                     break;
               }
            }
         }
      }

      void setRef(int slot,CellRef value) {
         getSlot(slot).setRef(value);
      }

      void setText(String text) {
         getSlot(0).setText(text);
      }

      /**
       * Four fresh slots mean getSlot(0) to getSlot(3) never index past the list.
       */
      CellRow() {
         slots.resize(4,true);
         for (int i=0;i<4;i++) {
            slots.set(i,new CellSlot());
         }
      }
   }

   /**
    * Pairs an optional reference (ref) with a formula value. When linked, flush reloads the value
    * from ref; when unlinked, it holds typed text. isSet is simply ref != null.
    */
   class CellSlot
      extends AbstractArray
      implements CellSource {
      static final short ENTRY=1, MARK=3;
      CellValue formula;
      CellRef ref;
      short type; // ENTRY reads as "numeric", MARK as "text"

      @Override
      public CellArray newInstance(CopyInfo copy) {
         // Like CellRow.newInstance, the slot is created inside the copied sheet chosen by
         // copyFor.
         return ((CellSheet)CellSheet.this.copyFor(copy)).new CellSlot();
      }

      /** The reference the slot reads, as a tracked target when it is one. */
      public SourceTarget getTarget() {
         return ref instanceof SourceTarget ? (SourceTarget)ref : null;
      }

      /** The slot reads the formula from now on. */
      public void setTarget(com.mirafen.formula.FormulaCell formula) {
         ref=(CellRef)formula;
      }

      @Override
      public void copy(CopyableValue q,CopyInfo copy) {
         CellSlot v=(CellSlot)q;
         // The reference is copied with the copy info cast to CopyContext, or null when the source
         // is unlinked. The formula is assigned from the source's formula.
         ref=v.isSet()?v.ref.copyWith((CopyContext)copy):null;
         formula.assign(v.formula);
      }

      /**
       * The type is ENTRY unless the slot is linked and one of its first min(maxRows, size) values
       * is of special kind, which makes it MARK. For example, with maxRows 100 and size 250, only
       * positions 0 to 99 are checked, and the scan stops at the first special value.
       */
      void updateState() {
         type=ENTRY;
         if (isSet()) {
            int max=Math.min(getBookModel().getMaxRows(),size());
            for (int a=0;a<max;a++) {
               Cell value=getValue(a);
               if (value!=null) {
                  if (value.isSpecialKind()) {
                     type=MARK;
                     break;
                  }
               }
            }
         }
      }

      Cell getValue(int row) {
         // Reads in the owner's current array mode. getValueOf lets callers force the mode.
         return getValueOf(row,owner.arrayMode);
      }

      Cell getValueOf(int row,boolean press) {
         return formula.valueAt(row,press,false);
      }

      int size() {
         return formula.sizeFor(owner.arrayMode,false);
      }

      String getFormattedText(boolean x) {
         // Null when the slot has no reference. getSheetText only formats references.
         StringSink result=getSheetText(ref,x);
         return result!=null?result.toString():null;
      }

      String getTextOrDefault(boolean x) {
         // Falls back to the formula's own text, so an unlinked slot shows what was typed into it.
         String result=getFormattedText(x);
         return result!=null?result:computeText();
      }

      String computeText() {
         final StringSink sink=new StringSink();
         formula.appendTo(sink);
         return sink.toString();
      }

      boolean hasValue(int row) {
         return formula.isSetAt(row);
      }

      boolean isSet() {
         return ref!=null;
      }

      /**
       * A linked slot re-reads its formula from the ref; an unlinked slot keeps the text typed
       * into it (a title or a name) and special-kind content, and drops any other value.
       */
      void flush() {
         if (isSet()) {
            formula.assign(getFormulaOf(ref));
         }
         else {
            if (!formula.isSpecialKind()&&!formula.isString()) {
               formula.clearText();
            }
         }
      }

      /**
       * Drops the typed text along with the old link. The formula is refilled from the new
       * reference on the next flush, not here.
       */
      void setRef(CellRef ref) {
         this.ref=ref;
         formula.clearText();
      }

      /**
       * x selects raw parsing through getEvaluated. events admits collections, q admits areas and
       * collections even when active in array mode, and i turns unparseable text into an unlink
       * instead of a BAD_STYLE error. Any rejection throws before setRef, so the slot keeps its
       * old state.
       */
      void applyInput(String s,boolean x,
         boolean events,boolean q,boolean i) throws ReferenceException {
         CellRef ref=parseRef(s,x);
         if (ref==null) {
            if (!i) {
               throw new ReferenceException(ReferenceException.BAD_STYLE);
            }
         }
         else {
            CellValue formula=getFormulaOf(ref);
            boolean acceptable;

            // Acceptance in order: a formula on an external sheet is never accepted. A plain
            // reference always is. An area needs q or must be inactive in array mode. A collection
            // needs events plus that same condition. A function needs an unrestricted function.
            // Anything else is refused.
            Sheet2 sheet=formula.getSheet();
            if (sheet!=null&&sheet.isExternal()) {
               acceptable=false;
            }
            else {
               if (formula.isRef()) {
                  // all refs are acceptable
                  acceptable=true;
               }
               else {
                  if (formula.isArea()) {
                     acceptable=q||!(formula.isActiveIn(owner.arrayMode));
                  }
                  else {
                     if (formula.isCollection()) {
                        acceptable=events&&(q||!formula.isActiveIn(owner.arrayMode));
                     }
                     else {
                        if (formula.isFunc()) {
                           acceptable=!(formula.getFunc().isRestricted());
                        }
                        else {
                           acceptable=false;
                        }
                     }
                  }
               }
            }

            if (!acceptable) {
               throw new ReferenceException(ReferenceException.BAD_INDEX);
            }
         }
         // Reached with a null reference only when i is set, which unlinks the slot and clears its
         // text.
         setRef(ref);
      }

      /**
       * Any failure while parsing unlinks the slot instead of propagating. Non-empty text that did
       * not become a reference is then stored literally. For example, "Sales" that does not parse
       * ends with ref null and formula text "Sales", while null or "" leaves the slot unlinked and
       * empty.
       */
      void applyText(String s,boolean x) throws ReferenceException {
         try {
            applyInput(s,x,false,false,true);
         }
         catch (Exception z) {
            setRef(null);
         }
         if (ref==null&&s!=null&&s.length()>0) {
            setText(s);
         }
      }

      /**
       * Storing text always unlinks the slot, so a later flush keeps the text instead of reloading
       * from a reference.
       */
      void setText(String text) {
         ref=null;
         this.formula.setText(text);
      }

      public CellRef getRef() {
         return ref;
      }

      /**
       * Unlike setRef, this leaves the formula untouched and hands back the old reference so the
       * caller can restore it.
       */
      public CellRef swapRef(CellRef ref) {
         CellRef previous=this.ref;
         this.ref=ref;
         return previous;
      }

      CellSlot() {
         this.formula=getSheetView().createValue();
         // New slots start as ENTRY until updateState sees a special-kind value.
         this.type=ENTRY;
      }
   }

   /**
    * Every slot and both lists are created up front, so the getters never meet a null slot on a
    * sheet built this way.
    */
   CellSheet(SheetContext container) {
      super(container);

      rangeCell=new CellSlot();
      textCell=new CellSlot();
      numericCell=new CellSlot();
      altCell=new CellSlot();

      extraCells=new NestedArray(CellSlot.class);

      rows=new NestedArray(CellRow.class);
   }

   /**
    * Leaves the slots unset. copyFrom fills them from the source after super has copied the shared
    * state.
    */
   protected CellSheet(CellSheet source,CopyInfo copy) {
      super(source,copy);
   }

   @Override
   public CellArray createCopy(CopyInfo copy) {
      return new CellSheet(this,copy);
   }

   @Override
   public void copyFrom(CopyableValue source,CopyInfo copy) {
      // Copies each standalone slot, the extra slots and the row list through CellReferenceUtil,
      // then the orientation. Setting dirtyFlag makes the next compact re-resolve and refresh
      // everything in this copy.
      super.copyFrom(source,copy);

      final CellSheet v=(CellSheet)source;

      rangeCell=CellReferenceUtil.copyValue(v.rangeCell,copy);
      textCell=CellReferenceUtil.copyValue(v.textCell,copy);
      numericCell=CellReferenceUtil.copyValue(v.numericCell,copy);
      altCell=CellReferenceUtil.copyValue(v.altCell,copy);
      extraCells=CellReferenceUtil.copyValue(v.extraCells,copy);
      rows=CellReferenceUtil.copyValue(v.rows,copy);

      vertical=v.vertical;

      dirtyFlag=true;
   }

   /**
    * At most 255 rows are allowed. The list is shrunk after the add, and invalidate runs even when
    * adding fails.
    */
   public void appendRow() throws StateException {
      if (size()>=255) {
         throw new StateException();
      }
      refreshSelf();
      try {
         rows.add(newRow());
         rows.shrink();
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   @Override
   public String getCellText(short x,int row) throws ReferenceException {
      refreshSelf();
      try {
         // getCellSlot throws BAD_INDEX for an unknown kind or an out-of-range index. The text
         // falls back to the slot's own text when unlinked.
         return getCellSlot(x,row).getTextOrDefault(false);
      }
      finally {
         invalidate();
      }
   }

   /**
    * Reads the shared slot, which is slot 2 of row 0. requireEditable throws StateException when x
    * values are plotted.
    */
   public String getFirstText() throws StateException {
      refreshSelf();
      try {
         requireEditable();
         return getPrimarySlot().getFormattedText(false);
      }
      finally {
         invalidate();
      }
   }

   public String getFirstTextLocalized() throws StateException {
      refreshSelf();
      try {
         requireEditable();
         return getPrimarySlot().getFormattedText(true);
      }
      finally {
         invalidate();
      }
   }

   /**
    * getRowAt throws BAD_INDEX for a row outside 0 to size()-1.
    */
   public String getRowText(int row) throws ReferenceException {
      refreshSelf();
      try {
         return getRowAt(row).getText(row,false);
      }
      finally {
         invalidate();
      }
   }

   public String getRowTextLocalized(int row) throws ReferenceException {
      refreshSelf();
      try {
         return getRowAt(row).getText(row,true);
      }
      finally {
         invalidate();
      }
   }

   @Override
   public String getName() {
      refreshSelf();
      try {
         // The title reference's text, or the typed title when textCell is unlinked.
         return textCell.getTextOrDefault(false);
      }
      finally {
         invalidate();
      }
   }

   /**
    * Reads a row's slot 2, which is allowed only when x values are plotted (the reverse of the
    * shared-slot getters).
    */
   public String getSecondaryText(int row) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireNonSpecial();
         return getRowAt(row).getSlot(2).getFormattedText(false);
      }
      finally {
         invalidate();
      }
   }

   public String getSecondaryTextLocalized(int row) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireNonSpecial();
         return getRowAt(row).getSlot(2).getFormattedText(true);
      }
      finally {
         invalidate();
      }
   }

   public String getPrimaryText(int row) throws ReferenceException {
      refreshSelf();
      try {
         // Slot 1 holds the row's values range and has no mode check.
         return getRowAt(row).getSlot(1).getFormattedText(false);
      }
      finally {
         invalidate();
      }
   }

   public String getPrimaryTextLocalized(int row) throws ReferenceException {
      refreshSelf();
      try {
         return getRowAt(row).getSlot(1).getFormattedText(true);
      }
      finally {
         invalidate();
      }
   }

   /**
    * Slot 3 is readable only when plotsSizes holds, otherwise StateException.
    */
   public String getTertiaryText(int row) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireSpecial();
         return this.getRowAt(row).getSlot(3).getFormattedText(false);
      }
      finally {
         invalidate();
      }
   }

   public String getTertiaryTextLocalized(int row) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireSpecial();
         return this.getRowAt(row).getSlot(3).getFormattedText(true);
      }
      finally {
         invalidate();
      }
   }

   @Override
   public short getType() {
      return 0;
   }

   public boolean isVertical() {
      return vertical;
   }

   /**
    * checkRowIndex rejects a bad index first, then deleteRow also removes the matching column of
    * the model sheet.
    */
   public void removeRow(int row) throws ReferenceException,StateException {
      refreshSelf();
      try {
         checkRowIndex(row);

         if (!(size()>=1)) {
            throw new StateException();
         }

         deleteRow(row);
      }
      finally {
         invalidate();
      }
   }

   /**
    * The target slot is looked up first, so a bad kind or index throws before the chart item's
    * format is touched. invalidateCell switches that item off auto formatting before the text is
    * applied.
    */
   @Override
   public void setCellText(short kind,int index,String text) throws ReferenceException {
      refreshSelf();
      try {
         CellSheet.CellSlot cell=getCellSlot(kind,index);
         invalidateCell(kind,index);
         cell.applyText(text,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * Writes the shared slot of row 0 with events and q set, then propagateFirst gives every other
    * row the same shared reference. setFirstValueReplace differs only in parsing raw.
    */
   public void setPrimaryFormula(String s) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireEditable();
         getPrimarySlot().applyInput(s,false,true,true,true);
         propagateFirst();
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   public void setFirstValueReplace(String formula) throws ReferenceException, StateException {
      refreshSelf();
      try {
         requireEditable();
         getPrimarySlot().applyInput(formula,true,true,true,true);
         propagateFirst();
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * setTextChecked with q false parses non-raw, and with w false leaves rangeCell unlinked after
    * the rows are rebuilt. linked becomes the orientation used for the split.
    */
   public void setFirstText(String value,boolean linked) throws ReferenceException {
      refreshSelf();
      try {
         setTextChecked(value,linked,false,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * Same as setFirstText but parsed raw.
    */
   public void setFirstTextLinked(String s,boolean linked) throws ReferenceException {
      refreshSelf();
      try {
         setTextChecked(s,linked,true,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * Sets a row's label slot. Text that is not a reference is kept as a literal label.
    */
   public void setPrimaryText(int row,String value) throws ReferenceException {
      refreshSelf();
      try {
         getRowAt(row).getSlot(0).applyText(value,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   public void setPrimaryTextLinked(int row,String value) throws ReferenceException {
      refreshSelf();
      try {
         getRowAt(row).getSlot(0).applyText(value,true);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   @Override
   public void setFormula(String f) throws ReferenceException {
      refreshSelf();
      try {
         textCell.applyText(f,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * Writes slot 2 of a row with events set and q clear, so an area or collection active in array
    * mode is refused with BAD_INDEX.
    */
   public void setSecondaryText(int row,String s) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireNonSpecial();
         getRowAt(row).getSlot(2).applyInput(s,false,true,false,true);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   public void setSecondaryTextLinked(int row,String s) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireNonSpecial();
         getRowAt(row).getSlot(2).applyInput(s,true,true,false,true);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * With i false, text that does not parse throws BAD_STYLE and the values slot keeps its old
    * reference.
    */
   public void setPrimaryFormulaLinked(int row,String formula) throws ReferenceException {
      refreshSelf();
      try {
         getRowAt(row).getSlot(1).applyInput(formula,false,true,false,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   public void setTertiaryTextLinked(int row,String s) throws ReferenceException {
      refreshSelf();
      try {
         getRowAt(row).getSlot(1).applyInput(s,true,true,false,false);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   /**
    * Slot 3 is writable only when plotsSizes holds. The variant below parses raw.
    */
   public void setTertiaryText(int row,String s) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireSpecial();
         getRowAt(row).getSlot(3).applyInput(s,false,true,false,true);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   public void setTertiaryTextLinkedSpecial(int row,String s) throws ReferenceException,StateException {
      refreshSelf();
      try {
         requireSpecial();
         getRowAt(row).getSlot(3).applyInput(s,true,true,false,true);
         markDirty();
      }
      finally {
         invalidate();
      }
   }

   @Override
   public void commit() throws CellException {
      getBookModel().setFlags(393216);
   }

   /**
    * When the shared slot's formula is active in array mode, fillRow builds the rows in the
    * orientation from preferVertical. Otherwise a single row of columnCount cells is produced.
    */
   @Override
   public void fillInto(NestedArray a) {
      CellSlot values=getPrimarySlot();
      CellValue formula=values.formula;
      int columnCount=getBookModel().getColumnCount();

      if (formula.isActiveIn(owner.arrayMode)) {
         formula.fillRow(a,columnCount,preferVertical(),owner.arrayMode);

         // remove rows whose cells are all empty, keeping at least one row
         for (int b=a.size();b-->0;) {
            // Walks from the last row down, removing rows with no non-empty cell, and stops once
            // one row is left. For example, rows [data, empty, empty] lose indexes 2 and 1, and
            // row 0 stays.
            if (a.size()>1) {
               NestedArray b1=(NestedArray)a.get(b);
               boolean c=true;
               for (int d=columnCount;d-->0;) {
                  Cell c1=(Cell)b1.get(d);
                  if (c1!=null) {
                     if (!c1.isEmpty()) {
                        c=false;
                        break;
                     }
                  }
               }
               if (c) {
                  a.removeAt(b,1);
               }
            }
            else {
               return;
            }
         }
         return;
      }

      // A blank shared formula fills every column with the sheet default for that column.
      // Otherwise each column c gets the formula's value at c.
      boolean blank=formula.isEmpty();
      setArrayOfArrays(a,Cell.class,1);
      NestedArray b=(NestedArray)a.get(0);
      b.resize(columnCount,true);
      for (int c=columnCount;c-->0;) {
         b.set(c,blank
            ?
            this.getDefaultValue(c)
            :
            formula.valueAt(c,owner.arrayMode,false)
         );
      }
   }

   /**
    * Kind 0 reads numericCell, kind 2 yields null, and any other kind reads extra slot index,
    * growing the extra list if needed. No index check is made here.
    */
   public Cell getCellKindValue(short kind,int index) {

      switch (kind) {
         case 0:
            return numericCell.getValue(0);

         case 2:
            return null;
      }

      return getExtra(index).getValue(0);
   }

   public Cell getCellValue(int row,int index,int type) {
      // index is passed as the position within the slot and type+1 as the slot, so type 0 reads
      // the values slot 1.
      return getRow(row).getValueAt(index,type+1);
   }

   public int getCellKind(int row) {
      // Returns the number of values the row's values slot spans.
      return getRow(row).getTypeOf(1);
   }

   public int size() {
      return rows.size();
   }

   public Cell getCellType(int index) {
      return getRow(index).getFirstValue();
   }

   public Cell getTextValue() {
      return textCell.getValue(0);
   }

   /** The value of the title of the axis of the kind and index (as getCellText names them). */
   public Cell getCellValue(short kind,int index) throws ReferenceException {
      return getCellSlot(kind,index).getValue(0);
   }

   @Override
   public boolean isRowEmpty(int index) {
      return getRow(index).isLinked();
   }

   /**
    * Before removal, every label still equal to its stored name is cleared. A later refresh with x
    * set then refills those labels from the names at the rows' new positions instead of keeping
    * stale copies.
    */
   public void deleteRow(int row) {
      final int count=size();
      for (int a=0;a<count;a++) {
         CellRow b=getRow(a);
         if (b.matchesDefault(a)) {
            b.getFormula(0).clearText();
         }
      }
      rows.removeAt(row,1);
      rows.shrink();

      getModelSheet().removeColumn(row);
      markDirty();
   }

   /**
    * Null text unlinks and empties textCell. Any exception from setFormula is ignored.
    */
   public void clearText() {
      try {
         setFormula((String)null);
      }
      catch (Exception z) {
      }
   }


   /**
    * Runs only when dirty. If rangeCell is linked, its region is captured before and after a
    * flush. When the region changed, the rows are rebuilt from the new one, and an empty new
    * region clears all rows. Every slot is then flushed with labels refilled, and the flag is
    * cleared.
    */
   public void compact() {
      if (dirtyFlag) {

         if (hasPrimary()) {
            Region a=new Region();
            Region b=new Region();

            rangeCell.formula.copyTo(a);
            rangeCell.flush();
            rangeCell.formula.copyTo(b);

            if (!a.sameAs(b)) {
               if (!applyFormulas(b.sheet,b,false)) {
                  rows.resize(0,false);
               }
            }
         }

         resetAll(true);
         dirtyFlag=false;
      }
   }

   /**
    * Kind 0 with index 0 gives numericCell and kind 2 with index 0 gives altCell. Through the
    * fall-through, kinds 0, 1 and 2 with an index from 0 up to the section count give an extra
    * slot. For example, kind 0 with index 2 and four sections gives extra slot 2. Any other kind
    * or index throws BAD_INDEX.
    */
   CellSlot getCellSlot(short kind,int index) throws ReferenceException {
      switch (kind) {
         case 0:
            if (index==0) {
               return numericCell;
            }
            // falls through

         case 2:
            if (index==0) {
               return altCell;
            }
            // falls through

         case 1:
            if (index>=0&&index<getModelSheet().getSectionCount()) {
               return getExtra(index);
            }
            else {
               break;
            }
      }
      throw new ReferenceException(ReferenceException.BAD_INDEX);
   }

   void invalidateCell(short kind,int column) {
      // Only an item with a component that is not locked is changed: its text format loses auto
      // and is set to mode 2.
      ChartContext2 a=getModelSheet().getItem(kind,column);
      if (a.hasComponent()) {
         if (!a.component.isLocked()) {
            TextFormat format=a.component.format;
            format.setAuto(false);
            format.setMode(2);
         }
      }
   }

   CellRow getRowAt(int index) throws ReferenceException {
      checkRowIndex(index);
      return getRow(index);
   }

   /** The shared categories exist unless the chart plots x values. */
   void requireEditable() throws StateException {
      if (plotsXValues()) {
         throw new StateException();
      }
   }

   /** Bubble sizes exist in a bubble chart only. */
   void requireSpecial() throws StateException {
      if (!plotsSizes()) {
         throw new StateException();
      }
   }

   /** A series has x values of its own in a scatter or bubble chart only. */
   void requireNonSpecial() throws StateException {
      if (!plotsXValues()) {
         throw new StateException();
      }
   }

   /**
    * Valid rows run from 0 to size()-1, so with no rows every index fails.
    */
   void checkRowIndex(int index) throws ReferenceException {
      if (index<0||index>=size()) {
         throw new ReferenceException(ReferenceException.BAD_INDEX);
      }
   }

   @Override
   void applyStyle(RangeSet a) {
      applyStyleToRange(getCellOwner(),a,true);
      markDirty();
   }

   @Override
   ChartSource getCellSelf() {
      return super.getCellSelf();
   }

   /**
    * Builds a reference through the sheet view from the sheet, its sheet index and the range.
    */
   CellRef refFor(Sheet2 sheet,Range range) {
      return getSheetView().resolve(sheet,sheet.getSheetIndex(),range);
   }

   // mode 0: same size; 1: q lies directly before r along the left edge;
   // 2: q lies directly before r along the top edge
   boolean sameLine(CellValue q,CellValue r,short d) {
      if (q.getSheet()!=r.getSheet()) {
         return false;
      }
      switch (d) {
         case 0:
            return q.sizeFor(owner.arrayMode,false)==
               r.sizeFor(owner.arrayMode,false);

         // Example for mode 1: q at left 3, top 1 and r at left 4, top 1 gives true. With r at
         // left 5 it is false. Any mode other than 0, 1 or 2, or different sheets, gives false.
         case 1:
            return q.getLeft()==r.getLeft()-1&&
               q.getTop()==r.getTop();

         case 2:
            return q.getTop()==r.getTop()-1&&
               q.getLeft()==r.getLeft();
      }
      return false;
   }

   CellRow newRow() {
      return new CellRow();
   }

   /** Puts the row of a series read from a file at the series' place, the list grown to it. */
   void addRow(CellRow row,int index) {
      if (index>=rows.size()) {
         rows.setSize(index+1,true);
      }
      rows.set(index,row);
   }

   /**
    * Removes null rows. a-- re-checks the index that the next row slides into, so [r, null, null,
    * r] loses both nulls.
    */
   @Override
   void compactRows() {
      for (int a=0;a<size();a++) {
         CellRow r=getRow(a);
         if (r==null) {
            rows.removeAt(a--,1);
         }
      }
   }


   /**
    * Raw evaluation uses the owner node's back-end id, otherwise a fixed setting.
    */
   CollationResult getEvaluated(boolean raw) {
      CollationSource sheet=getOwnerNode();
      return new CollationResult(sheet,raw?
         sheet.getBackEndId():
         536870912);
   }

   /**
    * The shared slot lives in row 0, so callers need at least one row; getRow returns null when
    * there is none.
    */
   CellSlot getPrimarySlot() {
      return getFirstRow().getSlot(2);
   }

   CellRow getFirstRow() {
      return getRow(0);
   }

   /**
    * Counts only linked references in a fixed order: rangeCell, textCell, numericCell, altCell,
    * extra slots from last to first, then rows from last to first with slots 3 down to 0. For
    * example, with only textCell and row 0's slot 1 linked, index 0 gives textCell's reference, 1
    * gives the row's, and 2 gives null.
    */
   @Override
   CellRef getRowRange(int index) {
      int a=0;
      if (hasPrimary()) {
         if (a++==index) {
            return rangeCell.ref;
         }
      }
      if (textCell.isSet()) {
         if (a++==index) {
            return textCell.ref;
         }
      }
      if (numericCell.isSet()) {
         if (a++==index) {
            return numericCell.ref;
         }
      }
      if (altCell.isSet()) {
         if (a++==index) {
            return altCell.ref;
         }
      }
      for (int b=extraCells.size();b-->0;) {
         CellRef r=getExtra(b).ref;
         if (r!=null) {
            if (a++==index) {
               return r;
            }
         }
      }
      for (int b=size();b-->0;) {
         CellRow q=getRow(b);
         for (int c=q.size();c-->0;) {
            CellRef r=q.getRef(c);
            if (r!=null) {
               if (a++==index) {
                  return r;
               }
            }
         }
      }
      return null;
   }

   /**
    * Uses the same order and filtering as getRowRange and getOffset, so index i names the same
    * slot in all three. Changing one order means changing all three.
    */
   @Override
   CellSource getColumnRange(int index) {
      int a=0;
      if (hasPrimary()) {
         if (a++==index) {
            return rangeCell;
         }
      }
      if (textCell.isSet()) {
         if (a++==index) {
            return textCell;
         }
      }
      if (numericCell.isSet()) {
         if (a++==index) {
            return numericCell;
         }
      }
      if (altCell.isSet()) {
         if (a++==index) {
            return altCell;
         }
      }
      for (int b=extraCells.size();b-->0;) {
         CellSlot q=getExtra(b);
         if (q.isSet()) {
            if (a++==index) {
               return q;
            }
         }
      }
      for (int b=size();b-->0;) {
         CellRow q=getRow(b);
         for (int c=q.size();c-->0;) {
            CellSlot assoc=q.getSlot(c);
            if (assoc.isSet()) {
               if (a++==index) {
                  return assoc;
               }
            }
         }
      }
      return null;
   }

   /**
    * Counts the references getRowRange can return, so valid indexes run from 0 to this count minus
    * one.
    */
   @Override
   int getOffset() {
      int a=0;
      if (hasPrimary()) {
         a++;
      }
      if (textCell.isSet()) {
         a++;
      }
      if (numericCell.isSet()) {
         a++;
      }
      if (altCell.isSet()) {
         a++;
      }
      for (int b=extraCells.size();b-->0;) {
         CellSlot cell=getExtra(b);
         if (cell.isSet()) {
            a++;
         }
      }
      for (int b=size();b-->0;) {
         CellRow q=getRow(b);
         for (int c=q.size();c-->0;) {
            if (q.getRef(c)!=null) {
               a++;
            }
         }
      }
      return a;
   }

   /**
    * Returns rangeCell's text when it is linked. Otherwise it rebuilds one region from the rows
    * and returns null when they do not line up. For example, values B2:D2 and B3:D3 with labels A2
    * and A3 grow B2:D2 to A2:D2 and then A2:D3, with vertical false.
    */
   String buildText(boolean localized) {
      if (hasPrimary()) {
         return rangeCell.getFormattedText(localized);
      }
      else {
         compact();
         Range b=new Range();
         CellValue r=null;

         Sheet2 sheet=getCellOwner();
         boolean vertical1=vertical;

         for (int c=0;c<size();c++) {
            CellRow d=getRow(c);

            // When x values are plotted, any row with its own slot 2 or slot 3 reference cannot
            // fold into one region.
            if (plotsXValues()) {
               if ((d.getRef(2)!=null)||
                  (d.getRef(3)!=null)) {
                  return null;
               }
            }

            CellValue e=d.getFormula(1);
            if (e.isRef()||e.isArea()) {
               // Row 0 seeds the region. A single cell counts as vertical, and an area counts as
               // vertical when it has no more rows than columns.
               if (c==0) {
                  e.getRange(b);
                  sheet=e.getSheet();
                  vertical1=e.isRef()?true:e.getRowCount()<=e.getColumnCount();

                  // Row 0's shared range must have the same size as its values and sit directly
                  // left of them (the region grows left, vertical) or directly above (it grows up,
                  // horizontal).
                  if (!plotsXValues())
                  if (d.getRef(2)!=null) {
                     CellValue f=d.getFormula(2);

                     if (f.isRef()||f.isArea()) {
                        if (sameLine(f,e,(short)0)) {
                           if (sameLine(f,e,(short)1)) {
                              b.setLeft(b.
                                 getLeft()-1);
                              vertical1=true;
                           }
                           else {
                              if (sameLine(f,e,(short)2)) {
                                 b.setTop(b.
                                    getTop()-1);
                                 vertical1=false;
                              }
                              else {
                                 return null;
                              }
                           }
                        }
                        else {
                           return null;
                        }
                     }
                     else {
                        return null;
                     }
                  }
               }
               else {
                  // Each later row's values must have the same size as the previous row's and sit
                  // one column right (the region grows right) or one row down (it grows down).
                  if (sameLine(r,e,(short)0)) {
                     if (sameLine(r,e,(short)1)) {
                        b.setRight(b.getRight()+1);
                        vertical1=true;
                     }
                     else {
                        if (sameLine(r,e,(short)2)) {
                           b.setBottom(b.
                              getBottom()+1);
                           vertical1=false;
                        }
                        else {
                           return null;
                        }
                     }
                  }
                  else {
                     return null;
                  }
               }

               // An unlinked label must still equal the stored name. A linked label must be one
               // cell directly left (horizontal) or above (vertical), and only row 0's label moves
               // the region edge.
               if (d.getRef(0)==null) {
                  if (!d.matchesDefault(c)) {
                     return null;
                  }
               }
               else {
                  CellValue f=d.getFormula(0);
                  if (f.isRef()) {
                     if (sameLine(f,e,(short)1)) {
                        if (c==0) {
                           b.
                              setLeft(b.
                                 getLeft()-1);
                        }
                        vertical1=false;
                     }
                     else {
                        if (sameLine(f,e,(short)2)) {
                           if (c==0) {
                              b.
                                 setTop(b.
                                    getTop()-1);
                           }
                           vertical1=true;
                        }
                        else {
                           return null;
                        }
                     }
                  }
                  else {
                     return null;
                  }
               }

               r=e;
            }
            else {
               return null;
            }
         }
         // The orientation is stored only when every row fit.
         vertical=vertical1;
         return getSheetText(refFor(sheet,b),localized).toString();
      }
   }

   /** Null past the last row (a series of the chart that has no row of data). */
   CellRow getRow(int index) {
      return index>=0&&index<rows.size()?(CellRow)rows.get(index):null;
   }

   /**
    * Grows the extra list to index+1 with fresh slots, so any index past the end is created on
    * demand.
    */
   CellSlot getExtra(int index) {
      if (index>=extraCells.size()) {
         ensureExtra(index+1);
      }
      return (CellSlot)extraCells.get(index);
   }

   /**
    * Each area, and each sub-range of a collection, votes by shape. Ties, including no votes at
    * all, give true. For example, values of 1×5, 1×5 and 5×1 cells give ascending 2 and descending
    * 1, so the result is true.
    */
   boolean preferVertical() {
      int ascending=0;
      int descending=0;
      for (int a=0;a<size();a++) {
         CellValue formula=getRow(a).getFormula(1);

         if (formula.isArea()) {
            int left=formula.getRowCount();
            int right=formula.getColumnCount();
            if (right>left) {
               ascending++;
            }
            else {
               if (left>right) {
                  descending++;
               }
            }
         }
         else {
            if (formula.isCollection()) {
               Region ranges=formula.getRanges();
               int count=ranges.size();
               for (int b=0;b<count;b++) {
                  Range range=ranges.rangeAt(b);
                  int width=range.getRowCount();
                  int height=range.getColumnCount();
                  if (height>width) {
                     ascending++;
                  }
                  else {
                     if (width>height) {
                        descending++;
                     }
                  }
               }
            }
         }
      }
      return ascending>=descending;
   }

   boolean isCellUsable(com.mirafen.biff.Cell cell) {
      if (cell==null) {
         return false;
      }
      // A label cell: text (or nothing); numbers, booleans and errors are data.
      return !cell.isNumber()&&!cell.isBoolean()&&!cell.isError();
   }

   boolean hasPrimary() {
      return rangeCell.isSet();
   }

   /**
    * A range larger than maxRows in either direction counts as inside without scanning. Otherwise
    * every cell must be a label cell, so a 2×3 range of text gives true and one number in it gives
    * false.
    */
   boolean isRangeInside(Range range,Sheet2 sheet) {
      int width=range.getColumnCount();
      int height=range.getRowCount();

      int maxSize=getBookModel().getMaxRows();
      if (width>maxSize||height>maxSize) {
         return true;
      }
      else {
         for (int a=0;a<width;a++) {
            for (int b=0;b<height;b++) {
               // The column offset a is added to the left edge and the row offset b to the top
               // (Sheet2.getCell takes the row first).
               if (!isCellUsable
                  (sheet.getCell(range.getTop()+b,range.
                  getLeft()+a))) {
                  return false;
               }
            }
         }
         return true;
      }
   }

   CellValue getFormulaOf(CellRef ref) {
      return getSheetView().lookup(ref,getCellOwner(),0,0,false);
   }


   /**
    * Parsing is relative to the sheet range and owner sheet with fixed flags. raw chooses how
    * references are evaluated.
    */
   CellRef parseRef(String input,boolean raw) throws ReferenceException {
      return getSheetView().parse
         (input,getSheetRange(),getCellOwner(),0,0,
         3211264,
         null,getEvaluated(raw));
   }

   /**
    * The parameter rows shadows the field, so this.rows is the sheet's list. An empty region list
    * returns false and leaves the rows as they were. Only the first area builds the shared
    * reference; later areas reuse row 0's.
    */
   boolean applyFormulas(Sheet2 sheet,ItemList rows,boolean isNewFormula) {
      boolean isArray=false;

      int count=rows.size();

      if (count>0) {
         // Only the series rows are rebuilt (Workbook.clear would empty the whole workbook).
         this.rows.resize(0,false);
         for (int a=0;a<count;a++) {
            applyFormula(sheet,rows.get(a),a==0,isNewFormula);
         }
         // Flushes without refilling labels or recomputing types.
         resetAll(false);

         // When x values are not plotted, there is no shared range yet, and several rows have
         // same-sized values, the first row whose values are all label cells is removed. Its
         // values reference becomes every remaining row's shared slot. For example, three
         // equal-width rows with row 0 all text turn row 0 into the header.
         if (!plotsXValues()) {
            if (size()>0&&getFirstRow().getRef(2)==null) {
               int size=size();
               if (size>1) {
                  boolean horizontal=true;
                  for (int a=1;a<size;a++) {
                     if (!sameLine(
                        getRow(a).getFormula(1),
                        getRow(a-1).getFormula(1),
                        (short)0)) {
                        horizontal=false;
                        break;
                     }
                  }
                  if (horizontal) {
                     for (int a=0;a<size;a++) {
                        CellRow row=getRow(a);
                        CellValue formula=row.getFormula(1);
                        Range range=new Range();
                        formula.getRange(range);
                        if (isRangeInside(range,sheet)) {
                           CellRef ref=row.getRef(1);
                           this.rows.removeAt(a,1);
                           for (int b=0,c=size();b<c;b++) {
                              getRow(b).setRef
                                 (2,ref);
                           }
                           break;
                        }
                     }
                  }
               }
            }
         }

         this.rows.shrink();
         isArray=true;
      }
      return isArray;
   }


   /**
    * determine asks this call to choose the orientation. Whole rows or columns are used only when
    * they cover the sheet's used range; otherwise nothing is added. A whole-column range then
    * fixes vertical to false, and the choice is not made again below.
    */
   void applyFormula(Sheet2 sheet,RangeBase area,
      boolean firstRow,boolean determine) {
      Range range=new Range(area);

      boolean fullRow=range.isAllRows();
      boolean fullColumn=range.isAllColumns();
      if (fullRow||fullColumn) {
         Range used=new Range();
         sheet.getUsedRange(used);
         if (!(range.contains(used))) {
            return;
         }
         if (determine) {
            determine=false;
            vertical=!fullColumn;
         }
      }

      Range c=null;
      Range includeColumn=null;
      // With a non-empty top-left cell and several rows and columns, a label column is found when
      // the bottom-left cell is a label, and a header row when the top-right cell is. A single row
      // checks only the top-left cell for a header, and a single column checks it for labels. An
      // empty corner means a header whenever there are several columns and labels whenever there
      // are several rows.
      if (!range.isSingleCell()) {
         boolean leftColumn=false;
         boolean rightColumn=false;
         boolean single=range.getRowCount()>1;
         boolean over=range.getColumnCount()>1;

         com.mirafen.biff.Cell topLeft=
            sheet.getCell(range.getTop(),range.getLeft());

         if (topLeft!=null&&!topLeft.isEmpty()) {
            if (over) {
               if (single) {
                  // Sheet2.getCell takes (row, column): the bottom-left and top-right corners.
                  leftColumn=isCellUsable
                     (sheet.getCell
                        (range.getBottom(),range
                           .getLeft()));
                  rightColumn=isCellUsable
                     (sheet.getCell
                        (range.getTop(),
                           range.getRight
                              ()));
               }
               else {
                  rightColumn=isCellUsable
                     (topLeft);
               }
            }
            else {
               leftColumn=isCellUsable(topLeft);
            }
         }
         else {
            rightColumn=over;
            leftColumn=single;
         }

         // For example, A1:D4 with an empty A1 gives header B1:D1, labels A2:A4, and data B2:D4.
         // With a header only, the data starts one row lower; with labels only, it starts one
         // column right.
         if (rightColumn) {
            if (leftColumn) {
               // Range(top, left, bottom, right): the header row right of the corner, the label
               // column below it.
               c=new Range(range.getTop(),
                  range.getLeft()+1,
                  range.getTop(),
                  range.getRight());
               includeColumn=new Range(
                  range.getTop()+1,
                  range.getLeft(),
                  range.getBottom(),
                  range.getLeft()
               );

               range.setLeft(range.getLeft()+1);
               range.setTop
                  (range.getTop()+1);
            }
            else {
               c=new Range(range.getTop(),
                  range.getLeft(),
                  range.getTop(),
                  range.getRight());
               range.setTop
                  (range.getTop()+1);
            }
         }
         else {
            if (leftColumn) {
               includeColumn=new Range(
                  range.getTop(),
                  range.getLeft(),
                  range.getBottom(),
                  range.getLeft()
               );
               range.setLeft(range.getLeft()+1);
            }
         }
      }

      int columnCount=range.getColumnCount();
      int rowCount=range.getRowCount();

      // The choice uses the trimmed data: B2:D4 has 3 rows and 3 columns, so vertical is true.
      if (determine) {
         vertical=rowCount<=columnCount;
      }

      // In vertical mode the roles swap: the label column becomes the per-row range and the header
      // row becomes the shared range, and one CellRow is made per column; otherwise one CellRow
      // is made per row.
      if (vertical) {

         Range temp=includeColumn;
         includeColumn=c;
         c=temp;
      }
      else {
         // Horizontal mode reuses columnCount as the loop count, which is one row per data row.
         columnCount=rowCount;
      }

      Range half=new Range();
      // For each strip, slot 1 gets the strip, slot 0 gets the single cell at offset a in the
      // label range, and slot 2 gets the shared range. For example, vertically on B2:D4 with
      // header B1:D1 swapped in as labels, a=1 gives values C2:C4 and label C1.
      for (int a=0;a<columnCount;a++) {
         CellRow newRow=newRow();
         rows.add(newRow);
         if (vertical) {
            half.setBounds(
               range.getLeft()+a,
               range.getTop(),
               range.getLeft()+a,
               range.getBottom()
            );
         }
         else {
            half.setBounds(
               range.getLeft(),
               range.getTop()+a,
               range.getRight(),
               range.getTop()+a
            );
         }
         newRow.setRef(1,refFor(sheet,half));
         if (includeColumn!=null) {
            int left=includeColumn.getLeft();
            int top=includeColumn.getTop();
            if (vertical) {
               left+=a;
            }
            else {
               top+=a;
            }
            half.setCell(top,left);
            newRow.setRef(0,refFor(sheet,half));
         }
         if (c!=null) {
            CellRef ref;
            if (firstRow) {
               ref=refFor(sheet,c);
            }
            else {
               ref=getRow(0).getRef(2);
            }
            newRow.setRef(2,ref);
         }
      }
   }

   @Override
   void markDirtyInternal() {
      markDirty();
   }

   /**
    * Flushes every slot except rangeCell, which compact and setTextChecked flush themselves. x
    * tells each row to refill empty labels and recompute the shared slot's type.
    */
   void resetAll(boolean x) {
      textCell.flush();
      numericCell.flush();
      altCell.flush();
      for (int a=0,b=extraCells.size();a<b;a++) {
         getExtra(a).flush();
      }
      resetRows(rows,x);
   }

   void resetRows(NestedArray rows,boolean overRange) {
      for (int a=0,b=rows.size();a<b;a++) {
         ((CellRow)rows.get(a)).refresh(overRange,a);
      }
   }

   /**
    * The text must parse and resolve to a region, otherwise BAD_INDEX. The orientation is set to
    * ex before rows are rebuilt. On success rangeCell keeps the reference only when w is set and
    * is flushed. When no rows could be built, the earlier orientation is put back.
    */
   void setTextChecked(String ref,boolean ex,boolean q,boolean w) throws ReferenceException {
      boolean saved;
      try {
         CellRef r=parseRef(ref,q);

         if (r==null) {
            throw new ReferenceException(ReferenceException.BAD_INDEX);
         }

         CellValue formula=getFormulaOf(r);
         Region e=new Region();
         if (formula.copyTo(e)) {
            saved=vertical;
            vertical=ex;
            if (applyFormulas(e.sheet,e,false)) {
               rangeCell.setRef(w?r:null);
               rangeCell.flush();
               return;
            }
         }
         else {
            throw new ReferenceException(ReferenceException.BAD_INDEX);
         }
      }
      catch (ReferenceException z) {
         throw z;
      }

      vertical=saved;
   }

   /**
    * Past the end, the list grows and q lands at index. An empty index is filled in place. An
    * occupied index sends q to the end instead, so with 3 rows and index 1 taken, q goes to index
    * 3.
    */
   void insertRow(CellRow q,int index) {
      final int count=size();
      if (index>=count) {
         rows.resize(index+1,true);
         rows.set(index,q);
      }
      else {
         if (getRow(index)==null) {
            rows.set(index,q);
         }
         else {
            insertRow(q,count);
         }
      }
   }

   /**
    * Resizes the extra list to count and fills every newly added position with a fresh slot.
    */
   void ensureExtra(int count) {
      int oldCount=extraCells.size();
      if (oldCount!=count) {
         extraCells.resize(count,true);
         for (int a=oldCount;a<count;a++) {
            extraCells.set(a,new CellSlot());
         }
      }
   }

   /**
    * Every row after row 0 takes row 0's shared reference. setRef also clears their typed text, so
    * their next flush reloads from it.
    */
   void propagateFirst() {
      int size=this.size();
      CellRow firstRow=getFirstRow();

      CellRef common=
         firstRow.getRef(2);

      for (int a=1;a<size;a++) {
         getRow(a).getSlot(2).setRef(common);
      }
   }

   /**
    * A null reference yields null instead of formatted text.
    */
   StringSink getSheetText(CellRef formula,boolean localized) {
      return formula!=null?getSheetView().
         formatRef(formula,getSheetRange(),null,0,0,getEvaluated(localized)):null;
   }

   /**
    * Slots still marked ENTRY report "numeric"; any other type reports "text".
    */
   String getCellTypeName(int index,int type) {
      return
         getRow(index).getSlot(type).type==CellSlot.ENTRY?
            "numeric":
            "text";
   }


   /**
    * Only a function formula is turned into a block; references, areas and text give null.
    */
   public ArrayBlock getCellFormula(int a,int b) {
      final CellSlot slot=getRow(a).getSlot(b);

      if (slot.formula.isFunc()) {
         return slot.formula.toBlock();
      }
      return null;
   }

   /**
    * Creates the row if needed and applies the text with every acceptance flag set. A rejected
    * reference is ignored and the slot keeps its previous state.
    */
   public void setTextSafe(int a,int b,String text) {
      try {
         ensureRow(a).getSlot(b).applyInput(text,true,true,true,true);
      }
      catch (ReferenceException v) {
      }
   }

   public void setText(int a,int b,String text) {
      ensureRow(a).getSlot(b).setText(text);
   }

   /**
    * Makes a row for an empty entry and grows the list when a is past its end before storing it.
    */
   private CellRow ensureRow(int a) {
      NestedArray rows=this.rows;
      CellRow row=(CellRow)rows.get(a);
      if (row==null) {
         row=newRow();
         if (a>=rows.size()) {
            rows.resize(a+1,true);
         }
         rows.set(a,row);
      }
      return row;
   }

   /**
    * A null block is ignored. Otherwise the block becomes a reference through the sheet view and
    * is stored in slot b of row a, created if missing.
    */
   public void setCellFormula(int a,int b,ArrayBlock q) throws CellException {

      if (q!=null) {
         ensureRow(a).setRef(b,
            getSheetView().create(q));
      }
   }

   /**
    * True only when the slot's reference spans more than one row and more than one column. With no
    * reference, the freshly made Range is measured.
    */
   public boolean hasNumericRange(int a,int b) {
      Range r=new Range();
      CellRef ref=getRow(a).getSlot(b).ref;
      if (ref!=null) {
         ref.getRange(r);
      }
      return r.getColumnCount()>1&&r.getRowCount()>1;
   }

}
