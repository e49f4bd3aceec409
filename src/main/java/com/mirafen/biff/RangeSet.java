/*
 * Holds a set of ranges over one or more sheets and evaluates text entries against them through a
 * chosen evaluator view. refreshState rebuilds activeView when needsRebuild is set. With an active
 * edit state, a ChainedView asks that state's sink first and then the DirectView; without one, the
 * kept states are chained or gathered into a CompositeView by kind. DirectView writes through
 * applyFormulaArgs, which checks sheet protection, evaluates on every sheet at the first range's
 * top-left cell, and records an undo entry when history is bound. A nesting lock counter stops
 * afterChange from cancelling the active state, and ensureLoaded from running a pending
 * recalculation, while any lock is held.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.biff.compile.CompiledRange;
import com.mirafen.biff.compile.RangeCompiler;
import com.mirafen.pivot.ExpressionBase;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FormatOptions;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.RangeUpdateException;
import com.mirafen.collation.StringSink;
import com.mirafen.core.ArgumentSink;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.ui.UndoManager;

import java.util.Arrays;

public class RangeSet
extends ChangeRecorder {

   /**
    * Checks that the set is a single cell and forwards to whichever view refreshState picked, with
    * evaluations bracketed by beginUse and endUse.
    */
   protected class ResultView
   extends ViewBase
   implements Evaluator {
   
      @Override
      protected CellArray createCopy(
       CopyInfo info){
         // The copy is created as an inner view of the RangeSet returned by copyFor(info), so it
         // belongs to that set.
         return ((RangeSet)copyFor(info)).new ResultView();
       }
   
       @Override
       protected void copyState(
        CopyableValue from, CopyInfo info){
         super.copyState( from, info);
      }
   
      /**
       * Unlike the evaluate methods, reading text skips beginUse and endUse.
       */
      public String getText() throws CellException {
         checkSingleCell();
         return currentView().getText();
      }
   
      public int resolveName(String s) throws CellException {
         beginUse();
         try {
            // evaluate opens its own beginUse and endUse pair inside this one.
            return evaluate( new StringSink(s));
         }
         finally {
            endUse();
         }
      }
   
      public int evaluate(StringSink op) throws CellException {
         beginUse();
         try {
            checkSingleCell();
            return currentView().evaluate(op);
         }
         finally {
            endUse();
         }
      }
   
      public int evaluateWithContext(
       StringSink op, FormatRuns args)
      throws CellException {
         beginUse();
         try {
            checkSingleCell();
            return currentView().evaluateWithContext(op, args);
         }
         finally {
            endUse();
         }
      }
   }
   
   /**
    * Bypasses edit states: text comes from the first range's top-left cell, and every evaluation
    * becomes an entry applied to all sheets.
    */
   protected class DirectView
   extends ViewBase
   implements Evaluator {
   	@Override
      protected CellArray createCopy(
       CopyInfo info){
   	   return ((RangeSet)copyFor(info)).new DirectView();
      }

   	@Override
      protected void copyState(
       CopyableValue from, CopyInfo info){
   		super.copyState(from, info);
      }
   
   	@Override
      public String getText() {
         // scratch is one buffer per set, reused by getText and resolveName.
         redrawFirst(scratch);
         return scratch.toString();
      }
   
   	@Override
      public int resolveName(String s) throws CellException {
         // A name is resolved by applying it as an entry, undo record included.
         scratch.set(s);
         return applyFormula(scratch);
      }
   
   	@Override
      public int evaluate(StringSink op) throws CellException {
         return applyFormula( op);
      }
   
   	@Override
      public int evaluateWithContext(
       StringSink op, FormatRuns args)
      throws CellException {
         return applyFormulaArgs( op, args);
      }
   
   	protected DirectView() {
   		super();
   	}
   }
   
   /**
    * beginUse and endUse bracket an evaluation, with flushGrid before and syncGrid after.
    */
   protected abstract class ViewBase
   extends AbstractArray {
   
      public void beginUse() {
         flushGrid();
      }
   
      public void endUse() {
         syncGrid();
      }
   
   }
   
   /**
    * Static, so it holds its owner explicitly; resolveName is final and always goes to the owner's
    * direct view.
    */
   public static abstract class OwnedView
   extends AbstractArray
   implements Evaluator {
   
   		protected RangeSet owner;
   
      public final int resolveName(String s) throws CellException {
         return owner.getDirectView().resolveName(s);
      }
   
   	protected OwnedView( RangeSet set){
   		owner = set;
   	}

   }
   /**
    * Fans each evaluation out to every gathered sink and then to the direct view, ORing their
    * status bits.
    */
   class CompositeView
   extends OwnedView
   implements Evaluator {
   
   	/**
   	 * Starts with room for 4 sinks; only the first count slots are used.
   	 */
   	Evaluator views[] = new Evaluator[ 4];
   	int count;
   	
   	@Override
   	public CellArray createCopy( CopyInfo info){
   		return ((RangeSet)copyFor( info)).new CompositeView();
      }
   
   	@Override
   	public void copyState(
    CopyableValue value, CopyInfo info){
         CompositeView cv = (CompositeView)value;
         
         // Grows by doubling until the source's count fits: length 4 and count 9 give 8, then 16.
         if( this.views.length < cv.count){
            int newLength = this.views.length * 2;
            while( newLength < cv.count){
               newLength *= 2;
            }
            this.views = new Evaluator[ newLength];
         }
         
         for( int i = 0; i < cv.count; i++){
            Evaluator v = cv.views[ i];
            
            // Each sink is copied through info; null slots stay null.
            this.views[ i] = v != null ?
             (Evaluator)v.copyFor( info)
                : null;
         }
      
         // Slots past count are cleared, so no sink from an earlier state stays referenced.
         Arrays.fill( this.views,
            cv.count, this.views.length, null);
      
         this.count = cv.count;
   	}
      
   	void clearViews(){
   		count = 0;
   		Arrays.fill( views, null);
   	}
   	
   	void addView( Evaluator view){
         // A full array doubles on demand: the fifth add grows 4 slots to 8.
         if(count == views.length) {
            Evaluator aBiffSink[] = new Evaluator[views.length * 2];
            System.arraycopy(views, 0, aBiffSink, 0, views.length);
            views = aBiffSink;
         }
         views[count++] = view;
   	}
   	
   	/**
   	 * Text always comes from the direct view, never from the gathered sinks.
   	 */
   	public String getText() throws CellException{
      return  getDirectView().getText();
   	}
   	
   	public int evaluate(StringSink op) throws CellException{
      int status = 0;
      for( int i = 0; i < count; i++){
         status |= views[ i].evaluate(op); 
      }
      status |= getDirectView().evaluate( op);
         return status;
   	}
   	
   	public int evaluateWithContext(
    StringSink op, FormatRuns args)
    throws CellException{
      int status = 0;
      
      for( int i = 0; i < count; i++) {
         status |= views[ i].evaluateWithContext( op, args);
      }
      status |= getDirectView().evaluateWithContext(
         op, args);
         return status;
      }
   	   
   	CompositeView(){
   		super( RangeSet.this);
   	}
   }
   /**
    * Asks one source sink first, then the direct view unless resolved is true after the source
    * call; the source must be set before use.
    */
   class ChainedView
   extends OwnedView
   implements Evaluator {
   
   	/**
   	 * Set by refreshState to a state's sink; null after clearSource.
   	 */
   	Evaluator source;
   
   	void clearSource() {
   		source = null;
   	}
   
   	void setSource(Evaluator view){
   		source = view;
   	}
   
      @Override
      public CellArray createCopy( CopyInfo info){
         return ((RangeSet)copyFor( info)).new ChainedView();
   	}
   
   	@Override
   	public void copyState(
    CopyableValue value, CopyInfo info){
         ChainedView cv = (ChainedView)value;
      
         source = cv.source != null ?
            (Evaluator)cv.source.copyFor( info)
            : null;
      }
   	
   	public String getText()
   			throws
    CellException{
         // resolved is a field of the owning set, reset here before each source call.
         resolved = false;
         String result = source.getText();
         if( !resolved) {
            result = getDirectView().getText();
         }
            return result;
      }
   	
   	public int evaluate(StringSink op) 
   		throws CellException {
            int status = 0;
               
            resolved = false;
            status |= source.evaluate(
               op);
            if(!resolved) {
               status |= getDirectView().evaluate(op);
            }
                return status;
      }
   
   	public int evaluateWithContext(
    StringSink op, FormatRuns args) 
         throws
    CellException {
            int status = 0;
            resolved = false;
            
            status |= source.evaluateWithContext(
               op, args);
            if( !resolved) {
               status |= getDirectView().evaluateWithContext( op, args);
            }
                return status;
         }
   
   	ChainedView(){
   		super( RangeSet.this);
   	}
       
   }

   /**
    * Shared text buffer used by DirectView.
    */
   private final transient 
      StringSink scratch = new StringSink();

   /**
    * Reset by ChainedView before each source call and read after it.
    */
   private boolean resolved;
   /**
    * Nesting depth of lock calls; any nonzero depth counts as locked.
    */
   private int lockDepth;

   private DirectView directView;
   private ResultView resultView;

   /**
    * Built by initStates and also registered as the first edit state.
    */
   private ExpressionBase cellMap;

   private final ChainedView chainedView = new ChainedView();

   private final CompositeView compositeView = new CompositeView();

   /**
    * needsRebuild starts true, so the first currentView call builds the view; pendingRecalc asks
    * ensureLoaded to run the active state's recalculate.
    */
   private boolean
      needsRebuild = true,
      pendingRecalc = false;

   private Grid sheet;
   private UndoManager history;

   /**
    * Every edit state of the set, in the order refreshState visits them.
    */
   private final NestedArray stateList = new
       NestedArray(EditState.class);

   /**
    * The evaluator refreshState chose: the direct, chained or composite view.
    */
   private Evaluator activeView;
   /**
    * At most one state is active; while one is set, refreshState clears all the others.
    */
   private EditState activeState;

   public RangeSet(CollationSource fmt) {
      super(fmt);
      initStates();
   }

   public RangeSet(Sheet2 grid) {
      this(grid.workbook.getCollation());
      // Adding the first sheet runs locked, and afterChange does nothing while locked.
      lock();
      addCell(grid);
      unlock();
   }

   protected RangeSet(
    RangeSet op, CopyInfo info) {
      super(op, info);
      // A fresh cellMap is built here; copyState copies the source's cellMap into it.
      initStates();
   }

   @Override
   protected CellArray createCopy(
    CopyInfo info) {
      return new RangeSet(this, info);
   }

   @Override
   protected void copyState(
    CopyableValue value, CopyInfo info) {
     // Locked for the whole copy, so the changes it makes neither cancel the active state nor
     // force a rebuild.
     lock();

     RangeSet rset = (RangeSet)value;
     
     // Views are created here only when the source had them.
     if( rset.directView != null) {
         ((DirectView)getDirectView()).copy(
            rset.directView, info);
      }
     
     if( rset.resultView != null) {
        ((ResultView)getResultView()).copy(
           rset.resultView, info);
      }

     this.cellMap
      .copy(rset.cellMap, info);
      this.chainedView.copy(
         rset.chainedView, info);
      this.compositeView.copy(
         rset.compositeView, info);
     
     this.needsRebuild = rset.needsRebuild;
     this.pendingRecalc = rset.pendingRecalc;

     super.copyState(value, info);

         // The sheet, history, active view and active state are mapped through info rather than
         // taken over from the source.
         this.sheet = (Grid)
               CellReferenceUtil.resolve(
                  (Copyable)rset.sheet, info);
         this.history = (UndoManager)
            CellReferenceUtil.resolve( (Copyable)rset.history, info);

     this.stateList.copyFrom(rset.stateList, info);
     this.activeView =
          CellReferenceUtil.resolve(
           rset.activeView, info);
       this.activeState =
          CellReferenceUtil.resolve(
           rset.activeState, info);
     
     unlock();
   }
   
   @Override
   protected void afterChange() {
     // Any change made while unlocked drops the active state; the flag is set again after
     // cancelActive's own refresh has cleared it, so the next currentView rebuilds once more.
     if( !isLocked()){
         cancelActive();
         needsRebuild = true;
      }
   }
   
   public boolean containsCell( int row, int col) {
      for( int i = 0; i < size(); i++){
         final RangeBase region = get(i);
         if( region.containsCell( row, col)){
            return true;
         }
      }
      return false;
   }

   public boolean hasSheet( 
    Sheet2  gridModel2){
      // Sheets are compared by identity.
      int i = getCellCount();
      while( i-->0) {
        if( getCell( i) == gridModel2) {
           return true;
        }
      }
      
      return false;
   }

   /**
    * Each protected sheet of the set must allow what flags name.
    */
   public void check(short flags) throws CellException {
      for( int i = 0; i < getCellCount(); i++) {
         Sheet2 sheet = getCell( i);
         if( sheet.isLocked()) {
            sheet.requireFlag( flags);
         }
      }
   }

   /** a range covers the whole sheet: the sheet's default style is read and written too */
   public boolean hasDefaultStyle() {
      for( int i = size(); i-- > 0;) {
         if( get( i).isFullRow() && get( i).isFullColumn()) {
            return true;
         }
      }
      return false;
   }

   /** a range covers whole rows (not the whole sheet): the row styles are read and written too */
   public boolean hasRowStyle() {
      for( int i = size(); i-- > 0;) {
         if( get( i).isFullRow() && !get( i).isFullColumn()) {
            return true;
         }
      }
      return false;
   }

   /** a range covers whole columns (not the whole sheet): the column styles too */
   public boolean hasColumnStyle() {
      for( int i = size(); i-- > 0;) {
         if( get( i).isFullColumn() && !get( i).isFullRow()) {
            return true;
         }
      }
      return false;
   }

   public int getMinColumn() {
     // An empty set returns this start value, 16383, while getMaxColumn returns 0.
     int col = 16383;

    for(int i = size();  i-->0 ;){
      final RangeBase rectangle = (RangeBase)get( i);
      if(rectangle.getLeft() < col) {
        col = rectangle.getLeft();
      }
    }

    return col;
   }
   
   public int getMaxColumn() {
     int col = 0;

    for(int i = size();  i-->0 ;){
      final RangeBase rectangle = (RangeBase)get( i);
      if(rectangle.getRight() > col) {
        col = rectangle.getRight();
       }
   }

    return col;
}

   public void redrawFirst(StringSink out){
      // Needs at least one range and one sheet: reads the edit text of the first range's top-left
      // cell from the first sheet.
      final RangeBase bounds =
      (RangeBase)get( 0);
      getCell( 0)
        .getCellEditText(
           bounds.getTop2(),
           bounds.getLeft(), true, out);
   }

   public int getMinRow() {
     // An empty set returns the start value 1048575, while getMaxRow returns 0.
     int row = 1048575;

    for(int i = size();  i-->0 ;){
      final RangeBase rectangle = (RangeBase)get( i);
      if(rectangle.getTop2() < row) {
       row = rectangle.getTop2();
      }
   }

    return row;
   }

   public int getMaxRow() {
     int row = 0;

    for(int i = size();  i-->0 ;){
      final RangeBase rectangle = (RangeBase)get( i);
      if(rectangle.getBottom() > row) {
       row = rectangle.getBottom();
       }
   }

    return row;
}

   public int applyFormula(StringSink op)
   throws CellException {
      // A null args means no font runs are attached to the entry.
      return applyFormulaArgs(op, null);
   }

   public int applyFormulaArgs(
    StringSink op, FormatRuns args)
   throws CellException {
      final UndoableEdit edit;
       // No undo entry is made when bind got no history or a disabled one.
       if(hasHistory()) {
          edit = UndoableEdit.createReplace( sheet,
             "Entry");
       } else {
          edit = null;
       }
       int flags = 0;

      try {
         FormatOptions helper = getGrid().getFormatOptions();
         final RangeBase anchorOp =
          (RangeBase)get( 0);
         // formula entries are anchored to the top left cell
         int anchorRow =
            anchorOp.getTop2();
         int anchorCol = anchorOp.getLeft();

         // Protection is checked on the anchor cell alone, whatever the size of the ranges.
         updateRange(
          anchorRow, anchorCol,
           anchorRow, anchorCol,
            (short) 11);

         // Each font in the caller's args is replaced in place by the workbook's interned one,
         // then op is wrapped so the sheets receive the runs with it.
         if(args != null) {
            for(int i = 0; i < args.size(); i++) {
               args.set(i,
                getCell(0).getBook()
                  .internFont(args.get(i)));
            }

            op = new ArgumentSink(op, args);
         }
         // Every sheet evaluates the same entry at the same anchor, and their result bits are
         // ORed.
         for(int i = 0; i < getCellCount(); i++) {
            flags |= getCell(i)
            .evaluateCell(
               getGridSource(), 
               helper, anchorRow, anchorCol, op);
         }
      }
      catch(SelectionException e) {
         // On failure the undo entry is disposed, not recorded, and the exception is passed on.
         if( edit != null) {
            edit.dispose();
         }
         throw e;
      }
      catch(CellException e) {
         if( edit != null) {
            edit.dispose();
         }
         throw e;
      }

      if( edit != null){
         recordEntry( edit);
      }
       
      return flags;
   }

   public CompiledRange compileFormula()
   throws CellException {
      
      // Needs exactly one sheet and one range.
      if( getCellCount() > 1) {
         throw new SelectionException(
            SelectionException.MULTIPLE_SHEETS);
      }
      if( size() > 1) {
         throw new SelectionException(
            SelectionException.MULTIPLE_RANGES);
      }
      Sheet2 gm = getCell(0);
      
      RangeCompiler cfr =
            gm.getCompiler();
      
      Range range = new Range();
      
      copyOpTo(0, range);
      
      // A single cell stands for the region around it, which must not be blank; a larger range
      // must overlap the bounds the sheet accumulates.
      if(range.isSingleCell()) {
         gm.expandToRegion(range,
                  0);
         if( gm.isBlank( 
               range)) {
            throw new SelectionException(); 
         }
         
      }
      else {
         Range dmr = new Range();
         gm.accumulateBounds(dmr);
         if( !range.intersects(
               dmr)) {
            throw new SelectionException(); 
         }
      }
      // A range of more than 16383 columns is refused.
      if( range.getColumnCount()
         > 16383) {
         throw new SelectionException(); 
         }
      CompiledRange old =
         gm.getCompiled();
      // Any earlier compiled result of the sheet is released before the new one is built.
      if( old != null) {
         old.release();
       }
      cfr.setRange(range);
      return cfr.build();
   }
   
     public void updateRange(
     int firstRow, int firstCol,
      int lastRow, int lastCol, short flags)
     throws CellException, RangeUpdateException {
         
        // With one sheet, bit 0x20 is cleared: flags 0x0020 becomes 0 and no check runs, while
        // with two sheets the bit stays and both sheets are checked.
        if( getCellCount() == 1) {
           flags &= 0xffdf;
        }
        
        // Only the low 12 bits decide whether any sheet is checked.
        if((flags & 0xfff) != 0) {
            for( int i = 0; i < getCellCount(); i++) {
              checkCells(getCell(i),
              firstRow, firstCol, lastRow, lastCol, flags);
            }
        }
     }

   /**
    * A protected sheet must allow what flags name, and may hold no locked cell in the range.
    */
   private static void checkCells(Sheet2 sheet,
    int firstRow, int firstCol, int lastRow, int lastCol, short flags)
   throws CellException {
      if( !sheet.isLocked()) {
         return;
      }
      sheet.requireFlag(flags & 0xfff);
      // Scans every cell, so cost grows with the area: a 100 by 10 range makes 1000 isLocked
      // calls, and the first locked cell stops the scan.
      for( int r = firstRow; r <= lastRow; r++) {
         for( int c = firstCol; c <= lastCol; c++) {
            if( sheet.isLocked(r, c)) {
               throw new CellException((short) 29, "Locked cells cannot be modified.");
            }
         }
      }
   }

   public void updateAll( short flags)
   throws CellException, RangeUpdateException {
      // Each range is checked in turn with the same flags; the first failure stops the rest.
      for(int i = 0; i < size(); i++) {
         final RangeBase range = get( i);
         updateRange( 
          range.getTop2(), range.getLeft(),
           range.getBottom(), range.getRight(),
              flags );
      }
   }

   public final void bind(
    UndoManager history, Grid sheet) {
   	   // A disabled undo manager is stored as null, so hasHistory is false.
   	   this.history = history != null
   	      && history.isEnabled() ? history
   	         :	null;
   	   this.sheet = sheet;
   }

   SheetListener getGridSource() {
      // Null until bind has been called.
      return sheet;
   }

   public final boolean hasHistory() {
      return history != null;
   }

   public final void recordEntry(
    UndoableEdit edit) {
      // A null edit is ignored; a non-null one needs bound history, which applyFormulaArgs checks
      // with hasHistory.
      if(edit != null) {
         history.addEdit(edit);
      }
   }

   public void addState( EditState state) {
      stateList
      .add( (Object) state);
   }

   private void initStates() {
      // The cell map must also be an EditState, or the cast fails.
      EditState state = (EditState) setCellMap(createCellMap());
      addState( state);
   }

   /**
    * Called from the constructors, so an override runs before a subclass's own fields are
    * initialised.
    */
   protected ExpressionBase createCellMap() {
      return
         new ExpressionBase(this);
   }

   protected ExpressionBase setCellMap(
    ExpressionBase newMap){
      cellMap = newMap;
      return newMap;
   }

   public final void refreshState()  {
      if( needsRebuild){
         
         // A rebuild starts from the direct view, with an empty chain and an empty composite.
         activeView = getDirectView();
         getChainedView()
           .clearSource();
         getCompositeView()
           .clearViews();
         
        // With an active state, its sink is chained in front of the direct view whatever its kind,
        // and every other state is cleared.
        if( activeState != null ){
           ChainedView chain = getChainedView();
           chain.setSource(
              activeState.getSink() );
           activeView = chain;

           for( int i = 0; i < stateList.size(); i++){
              EditState state2 =
                 (EditState)stateList.elementAt( i);
              if (state2 != activeState) {
                 state2.clear();
              }
           }
        }
        else {
           // kind 2 chains in front of the direct view, kind 0 takes no part
           for( int i = 0; i < stateList.size();
           i++){
              EditState state =
                 (EditState)stateList.elementAt( i);
              short kind =
                 state.getKind();
              
              // Only the first kind-2 state met while the view is still direct becomes the chain
              // source; any other nonzero kind is appended to the composite, which then becomes
              // the view and empties the chain.
              if(
       (kind == 2
              && activeView == getDirectView())
              ){
                 ChainedView chain = getChainedView();
                 chain.setSource( state.getSink());
                 activeView = chain;
               }
              else
              if( kind != 0){
                 CompositeView composite = 
                    getCompositeView();
                 composite.addView(
                    state.getSink());
                 activeView = composite;
                 getChainedView()
                 .clearSource();
               }
                  
              // Kind 0 states are cleared; all others are marked dirty through activate.
              if( kind == 0){
                 state.clear();
               }
               else {
                 state.activate();
               }
           }
        }
      }
      // Cleared on every call, so a call with nothing to rebuild costs only the flag test.
      needsRebuild= false;
   }

   protected final Evaluator
    currentView() {
      refreshState();
      return activeView;
   }

      public void markPending() {
         pendingRecalc = true;
      }

      public EditState getActiveState(){
         return activeState;
      }

      public void setActiveState(EditState state){
         // Runs locked, so afterChange and ensureLoaded do nothing until it ends.
         lock();
         try {
            EditState previous = activeState;
            // activeState is cleared before the previous state is deactivated, so during
            // deactivate it no longer counts as active; passing the same state again skips
            // deactivate but still rebuilds and marks a recalculation.
            activeState = null;
            if(previous != null && previous != state){
               previous.deactivate();
            }
            activeState = state;
            needsRebuild = true;
            refreshState();
            markPending();
         }
         finally {
            unlock();
         }
      }
      
      public void finishActive(){
         // Does nothing when no state is active.
         if(activeState != null){
            activeState.finish();
         }
      }

      public final void cancelActive(){
         lock();
         try 
         { 
         	cancelInternal();
         } 
         finally 
         { 
         	unlock(); 
         }
      }
      
      void cancelInternal(){
         // Through cancelActive the set is already locked, so ensureLoaded does nothing here, and
         // clearing pendingRecalc below drops any recalculation that was pending.
         ensureLoaded();
         EditState state = activeState;
         activeState = null;
         if(state != null ){
            state.deactivate();
         }
         pendingRecalc = false;
         needsRebuild = true;
         refreshState();
      }
      
      @Override
      protected void ensureLoaded(){
         // Runs the recalculation locked, so the changes it causes don't cancel the active state;
         // if recalculate throws, pendingRecalc stays set and the next call tries again.
         if( pendingRecalc
         && !isLocked()){
            lock();
            try {
               activeState.recalculate();
               pendingRecalc = false;
            }
            finally {
               unlock();
            }
         }
      }

      void lock() {
         // Each lock must be matched by exactly one unlock.
         lockDepth++;
      }
      
      void unlock() {
         lockDepth--;
      }
      
      boolean isLocked() {
         return lockDepth != 0;
      }

   public void beginBatch(){
      lock();
   }
   
   public void endBatch(){
      unlock();
      // afterChange runs only when the outermost batch ends: two beginBatch calls need two
      // endBatch calls.
      if( !isLocked()){
         afterChange();
      }
   }

      protected final ChainedView getChainedView() {
         return chainedView;
      }
    
      protected final CompositeView getCompositeView() {
         return compositeView;
      }

   public Evaluator getDirectView() {
      // Created on first use.
      if(directView == null) {
         directView = new
          DirectView();
      }
   
      return directView;
   }

   public final void checkSingleCell()
    throws SelectionException{
      // Requires exactly one range of one row and one column; the number of sheets is not checked.
      if( size() != 1) {
         throw new SelectionException(
            SelectionException.NOT_SINGLE_CELL);
      }
      RangeBase range = (RangeBase)get(0);
      if( range.getRowCount() == 1
          && range.getColumnCount() == 1) {
      }
      else {
         throw new SelectionException(
            SelectionException.NOT_SINGLE_CELL);
      }
   }

   public Evaluator getResultView() {
      if(resultView == null) {
         // Created on first use, like the direct view.
         resultView = new ResultView();
      }
      return resultView;
   }

   static final boolean assertionsDisabled = 
   !RangeSet.class.desiredAssertionStatus();

}
