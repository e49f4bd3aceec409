/*
 * Caches the values that the workbook's recalc engine looks up for a cell reference (rangeRef),
 * and recomputes them lazily. Each method that reads or writes the cached values first calls
 * refreshIfDirty, which runs recompute only while dirty2 is set. clear, copy, setRangeRef and
 * setTarget set that flag. recompute assigns the engine's lookup of rangeRef into sheetData, or
 * empties sheetData when there is no reference. sheetRef supplies both the sheet model and,
 * through its workbook, the engine.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.StringSink;

public class CachedFormula extends EditorCellState implements CellSource {
   short state;

   private final SheetReference sheetRef;
   private final CellValue sheetData;

	protected CachedFormula(
     CachedFormula that, CopyInfo info){
		super( that, info);
		
     // The source's sheet reference is mapped through info, and a new note is created from the
     // engine for this copy.
     this.sheetRef = (SheetReference)CellReferenceUtil.resolve(
        (Copyable)that.sheetRef, info);
        sheetData = getEngineSheet().createNote();
	}

	CachedFormula(SheetReference sour){
		super();
      sheetRef = sour;
		sheetData = getEngineSheet().createNote();
		clear();
	}

   @Override
   public void clear(){
      super.clear();
      if( sheetData != null) {
         sheetData.reset();
      }
      state = 1;
      markDirty();
   }

	@Override
	public CellArray newInstance(CopyInfo info){
		return new CachedFormula( this, info);
	}

   @Override
   public void copy( CopyableValue value, CopyInfo info){
      CachedFormula f = (CachedFormula)value;
      this.state = f.state;
      super.copy( f, info);
      // The source's cached values are copied, yet the copy is still marked dirty, so its first
      // read recomputes them from its own reference.
      sheetData.copyFrom(
         f.sheetData);
      markDirty();
   }

   // set when the cached values have to be recomputed on next access
   boolean dirty2;

   void refreshIfDirty(){
      if( dirty2){
         recompute();
         // Cleared only after recompute returns, so a recompute that throws leaves the flag set
         // and the next access tries again.
         dirty2 = false;
      }
   }

   SheetEvents getEngineSheet() {
      return sheetRef.getSheet()
        .workbook.getRecalcEngine();
   }

   public int getValue(){
      refreshIfDirty();
      return sheetData.getValue();
   }

   Cell getCellRef(int valueIndex){
      // Whether the lookup is local comes from the sheet reference.
      return getCellRefFlagged( valueIndex, sheetRef.isLocal());
   }
   
   Cell getCellRefFlagged(
    int valueIndex, boolean local){
      refreshIfDirty();
      return sheetData.getCell(
         valueIndex, local, true);
   }

   public int getValueCount(){
      refreshIfDirty();
      return sheetData.getCount( sheetRef.isLocal(), true);
   }
   
   public void setNumber(double value) throws CellException{
      refreshIfDirty();
      sheetData.writeNumber( value);
   }

   public void setCellValue(int valueIndex, int flags,
      StringSink sink) throws CellException{
         refreshIfDirty();
         
      // Unlike setNumber, the text goes to the sheet model's cell at valueIndex, not into
      // sheetData.
      getSheetModel().locateCell(
         valueIndex, flags,
         false, true, false).setText(sink);
   }

   public int getFlags(){
      refreshIfDirty();
      return sheetData.getFlags();
   }

   public void markDirty(){
      dirty2 = true;
   }
	
	void recompute(){
      // With a reference, the engine's lookup on this sheet model replaces the cached values;
      // without one, an already empty cache is left alone and a filled one is reset.
      if( hasRangeRef()){
         sheetData.assign(
            getEngineSheet().lookup(
               rangeRef, getSheetModel(), 0, 0,
               false));
      }
      else if( !sheetData.isEmpty()){
         sheetData.reset();
      }
	}

   @Override
   public void setRangeRef(CellRef position){
      // Changing the reference empties the cache at once and schedules a recompute for the next
      // read.
      super.setRangeRef(position);
      sheetData.reset();
      markDirty();
   }

   @Override
   public CellRef getRangeRef(){
      return rangeRef;
   }

   public Sheet2 getSheetModel(){
      return sheetRef.getSheet();
   }

   /**
    * Swaps the reference and returns the old one without marking the cache dirty, so a caller that
    * needs fresh values must call markDirty.
    */
   public CellRef replaceOwner(
    CellRef owner){
      CellRef old = this.rangeRef;
      this.rangeRef = owner;
      return old;
   }
   

   /** The reference the values are read from, as a tracked target when it is one. */
   public SourceTarget getTarget() {
      return rangeRef instanceof SourceTarget ? (SourceTarget) rangeRef : null;
   }

   /** The values are read from the formula's reference from now on. */
   public void setTarget(com.mirafen.formula.FormulaCell formula) {
      // The formula must also be a CellRef, or the cast throws ClassCastException.
      replaceOwner((CellRef) formula);
      dirty2 = true;
   }
}
