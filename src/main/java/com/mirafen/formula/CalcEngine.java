/*
 * Formula engine for a set of open workbooks. It compiles formula text into token chains using
 * pooled parsers and compilers, evaluates them, and renders them back as text. It also keeps the
 * shared tables of link slots (sheetList), sheet-span references (cellList) and selection hooks,
 * and interns formulas in cellIndex. Most entry points call endEvents first, so a pending index
 * rebuild and dirty buffer flushes finish before the work starts. Edits set flags, and
 * notifyChange hands the engine, as a Runnable, to the host's Scheduler once; run then refreshes
 * books and calls recalcSheets, whose recalcAll rebuilds each book and sweeps unused table
 * entries. Structural changes go through runPass, where adjustToken or fixToken rewrite each
 * reference, copying a shared formula on its first change and re-interning it.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.Cell;
import com.mirafen.biff.Drawing;
import com.mirafen.biff.CellIterator2;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.CellValue;
import com.mirafen.biff.CellVisitor;
import com.mirafen.biff.SheetLoader;
import com.mirafen.biff.ChangeStamp;
import com.mirafen.biff.ConditionalRuleSet;
import com.mirafen.biff.ConditionalRule;
import com.mirafen.biff.DataValidation;
import com.mirafen.biff.EditorErrorCodes;
import com.mirafen.biff.FillOperation;
import com.mirafen.biff.ItemList;
import com.mirafen.biff.Listenable;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.RangeSet;
import com.mirafen.biff.Formula;
import com.mirafen.biff.ReferenceException;
import com.mirafen.biff.ReferenceValue;
import com.mirafen.biff.Selection;
import com.mirafen.biff.Sheet;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetEvents;
import com.mirafen.biff.ValueSlot;
import com.mirafen.biff.Workbook;
import com.mirafen.biff.CellFormat;
import com.mirafen.biff.XmlPartFactory;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CharRangeTable;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ParseContext;
import com.mirafen.core.Scheduler;
import com.mirafen.core.SlotList;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextBuffer;
import com.mirafen.drawing.FormattedCell;

import java.util.ArrayList;

public class CalcEngine extends EngineBase implements SheetEvents, Runnable {
   /**
    * Result handed to a visitor when evaluation cannot produce a value (evaluateCell's failure
    * path, applyFormula with a non-formula target). The static block builds it once with error
    * code 3.
    */
   private static com.mirafen.collation.Cell errorCell;
   public CollationSource host;
   /**
    * Set by copyFrom when its CopyInfo reports a copy; the constructor starts it false.
    */
   boolean copied;
   /**
    * Set by refreshCalc and invalidateName and cleared at the end of recalcAll; recalcSheets does
    * nothing while it is false.
    */
   boolean recalcPending;
   /**
    * Set by findLink when a slot or dependent is added, and by markDirtyAll; beginEvents runs
    * rebuildIndexes while it is set, and rebuildIndexes clears it as its last step.
    */
   boolean rebuildPending;
   /**
    * Dirty flags for the three watcher/factory list pairs. Each flush method acts only while its
    * flag is set and suspended is false, then clears the flag, so a flush skipped while suspended
    * happens on a later endEvents.
    */
   boolean formatsDirty;
   boolean valuesDirty;
   boolean stylesDirty;
   boolean suspended;
   private static final Listenable.Listener noopListener = new Listenable.Listener() {
      public void onChanged(Listenable listenable) {
      }
   };
   /**
    * When non-null, isRecalcing reports true. recalcAll then defers to refreshCalc, recalcSheets,
    * refreshCell and handleCellChange do nothing, and notifyName reports each name to it once.
    */
   Listenable.Listener listener;
   /**
    * The constructor starts all three as null; acquireParser gives secondaryFactory and
    * tertiaryFactory to every parser acquired while isRecalcing is true.
    */
   XmlPartFactory primaryFactory;
   XmlPartFactory secondaryFactory;
   XmlPartFactory tertiaryFactory;
   /**
    * Returned by createBuilder. New cells are made as FormulaCell2 with no formula, and only cells
    * reporting isValid are accepted.
    */
   private final Cell.Callbacks cellCallbacks = new Cell.Callbacks() {
      @Override
      protected Cell create(Sheet2 sheet, CellStyle2 style, int row, int col) {
         return CalcEngine.this.createCell(sheet, style, row, col, null);
      }

      @Override
      protected boolean accept(Cell cell) {
         return cell.isValid();
      }
   };
   CellRangeRecord nullRange;
   /**
    * True from the moment notifyChange schedules the engine until run ends, so repeated change
    * notifications schedule it only once.
    */
   private boolean scheduled;
   /**
    * pendingStop and restartFlag are read and written under synchronized(this). run sets both when
    * interrupted, notifyChange clears pendingStop, and run reads them to decide whether to
    * reschedule itself.
    */
   private boolean pendingStop;
   private boolean restartFlag;
   /**
    * Created lazily by getIterator and dropped by recalcAll. The passes reposition it with setBook
    * and setSheet and call flush and clear after each sheet.
    */
   CellIterator2 iterator;
   Sheet cells;
   boolean ready;
   /**
    * Mark-and-sweep tables created by initTypes. sheetList holds Hyperlink slots, cellList
    * RangeRef2 sheet spans, nameList DefinedName entries and hookList ExternalRef selections.
    * watcherA, watcherB and watcherC hold ValueBuffer entries, each paired with one factory list
    * in a flush method.
    */
   SlotList sheetList;
   SlotList cellList;
   SlotList factoryList;
   SlotList watcherA;
   SlotList watcherB;
   SlotList watcherC;
   SlotList factoryListB;
   SlotList factoryListC;
   SlotList nameList;
   SlotList hookList;
   /**
    * Interns remapped formulas through adjustFormula, so equal token chains share one instance;
    * recalcAll resets it before the books are rebuilt and rebuilds it after the sweeps.
    */
   NodeTable cellIndex;
   ProductAccumulator rowBuffer;
   LogicalAggregate andFn;
   LogicalAggregate orFn;
   FlagCell flagHolder;
   IfError ifErrorFn;
   AverageAccumulator2 averageFn;
   RunningEstimate estimateFn;
   MaxAccumulator2 maxFn;
   MinAccumulator minFn;
   GeometricSumFunction geoFn;
   ProductAccumulator2 productFn;
   SeriesAccumulator seriesFn;
   /**
    * The four deviation helpers differ only in the two boolean flags init passes to their
    * constructor.
    */
   DeviationFunction stdevFn;
   DeviationFunction stdevpFn;
   DeviationFunction varFn;
   DeviationFunction varpFn;
   SumSquaresFunction sumSqFn;
   CountMatching countFunction;
   CountNonBlank countaFunction;
   CountText nonBlankFunction;
   XirrSolver xirr;
   /**
    * Source block of the current range change: a book plus inclusive sheet, row and column bounds.
    * setRangeState fills every field; remapSheets sets only the book.
    */
   Workbook sourceBook;
   int sourceFirstSheet;
   int sourceFirstRow;
   int sourceFirstCol;
   int sourceLastSheet;
   int sourceLastRow;
   int sourceLastCol;
   /**
    * Target block of the current range change, with the same layout as the source block.
    * adjustToken compares references against it for overwrites and edge trimming.
    */
   Workbook targetBook;
   int targetFirstSheet;
   int targetFirstRow;
   int targetFirstCol;
   int targetLastSheet;
   int targetLastRow;
   int targetLastCol;
   /**
    * For remapSheets: selected is indexed by a sheet's position in the source book, and a non-null
    * entry is the moved sheet, whose getIndex gives its position in the target. touched is indexed
    * by target position and flags the sheets that received one.
    */
   Sheet2[] selected;
   boolean[] touched;
   /**
    * Decoded from setRangeState's flags argument; shiftMode, deleteMode and neither steer
    * adjustToken's edge rules.
    */
   boolean neighbourFlag;
   boolean preserveEdge;
   boolean flagC;
   boolean deleteMode;
   boolean shiftMode;
   boolean neither;
   com.mirafen.biff.DefinedName scope;
   /**
    * Position of the formula being remapped. mapRow and mapCol add it to relative token offsets,
    * and adjustToken subtracts it again when writing them back.
    */
   int curRow;
   int curCol;
   /**
    * Offsets from the source block's top-left to the target's, computed in setRangeState;
    * adjustToken adds them to coordinates that move.
    */
   int rowShift;
   int colShift;
   /**
    * Set by runPass before it handles a book's names and a sheet's conditional formats, and at the
    * end of accessSheetPass. While it is true, adjustToken marks relative coordinates as not
    * shiftable.
    */
   boolean fresh;
   /**
    * True from setRangeState until the pass's begin hook or accessSheetPass clears it;
    * adjustToken's deleteMode and shiftMode edge tests read it.
    */
   boolean firstPass;
   /**
    * True until updateSheetIndex copies curFormula. A formula shared by several holders is
    * therefore copied once, before its first change, and the original is never edited in place.
    */
   boolean needsCopy;
   boolean inFocus;
   /**
    * Token and formula being rewritten. updateSheetIndex swaps both to the copy, so callers reread
    * curToken after it runs.
    */
   Token curToken;
   /**
    * Cleared and set by adjustToken. When it is true, the token is replaced by an error literal
    * instead of being rewritten.
    */
   boolean overflow;
   FormulaCell curFormula;
   /**
    * Free lists of reusable parsers, evaluators, writers and compilers, linked through each
    * object's own next or parent field. recalcAll drops all but the compiler pool.
    */
   private FormulaParser parserPool;
   FormulaEvaluator evalPool;
   FormulaWriter writerPool;
   /**
    * One shared array of 128 sinks, built on first use by acquireWriter and handed to every writer
    * created afterwards.
    */
   StringSink[] stringPool;
   protected ExprCompiler compilerPool;

   static {
      errorCell = new com.mirafen.collation.Cell();
      errorCell.setError((short)3);
   }

   /**
    * Only the listener, the factories and nullRange are set here; the tables and function helpers
    * wait for init.
    */
   public CalcEngine() {
      this.copied = false;
      this.suspended = false;
      this.listener = null;
      this.primaryFactory = null;
      this.secondaryFactory = null;
      this.tertiaryFactory = null;
      this.nullRange = new CellRangeRecord(0, 0, 0, 0, false, false, false, false, (short)37, 0);
   }

   /**
    * Creates the ten slot lists, each typed by its element class. init calls it, and copyFrom and
    * every table lookup use the lists directly, so they fail if this has not run.
    */
   public void initTypes() {
      this.sheetList = new SlotList(Hyperlink.class);
      this.cellList = new SlotList(RangeRef2.class);
      this.factoryList = new SlotList(XmlPartFactory.class);
      this.watcherA = new SlotList(ValueBuffer.class);
      this.watcherB = new SlotList(ValueBuffer.class);
      this.watcherC = new SlotList(ValueBuffer.class);
      this.factoryListB = new SlotList(XmlPartFactory.class);
      this.factoryListC = new SlotList(XmlPartFactory.class);
      this.nameList = new SlotList(DefinedName.class);
      this.hookList = new SlotList(ExternalRef.class);
   }

   /**
    * Binds the engine to its set of open workbooks (sheet) and its host, then creates one instance
    * of each aggregate helper, the slot tables and the formula index. It must run before any other
    * method.
    */
   public void init(Sheet sheet, CollationSource source) {
      this.cells = sheet;
      this.host = source;
      this.rowBuffer = new ProductAccumulator();
      this.andFn = new LogicalAggregate(true);
      this.orFn = new LogicalAggregate(false);
      this.flagHolder = new FlagCell();
      this.ifErrorFn = new IfError();
      this.averageFn = new AverageAccumulator2();
      this.estimateFn = new RunningEstimate();
      this.maxFn = new MaxAccumulator2();
      this.minFn = new MinAccumulator();
      this.geoFn = new GeometricSumFunction();
      this.productFn = new ProductAccumulator2();
      this.seriesFn = new SeriesAccumulator();
      this.stdevFn = new DeviationFunction(true, false);
      this.stdevpFn = new DeviationFunction(false, false);
      this.varFn = new DeviationFunction(true, true);
      this.varpFn = new DeviationFunction(false, true);
      this.sumSqFn = new SumSquaresFunction();
      this.countFunction = new CountMatching();
      this.countaFunction = new CountNonBlank();
      this.nonBlankFunction = new CountText();
      this.xirr = new XirrSolver();
      this.initTypes();
      this.cellIndex = new NodeTable();
   }

   static final boolean alwaysTrue() {
      return true;
   }

   /**
    * Walks the driver's source books from last to first. It refreshes the first one found that
    * needs a full recalculation, is embedded, or any book at all when skipEmbedded is false, then
    * returns. One call therefore refreshes at most one source.
    */
   public void refreshCell(Workbook book, boolean force, boolean skipEmbedded) throws InterruptedException {
      this.endEvents();
      ChangeStamp stamp = book.changeStamp;
      // Only a driver with more than one source, and only when no listener has taken over
      // recalculation.
      if (stamp.sources.length > 1 && this.listener == null) {
         Workbook[] dependents = stamp.sources;
         int index = dependents.length;
         Workbook dependent;
         do {
            if (index-- <= 0) {
               return;
            }

            dependent = dependents[index];
         } while (!dependent.needsFullRecalc && skipEmbedded && !dependent.isEmbedded());

         this.refreshBook(dependent, force, dependent.needsFullRecalc);
      }
   }

   /**
    * The only pending work checked here is the index rebuild; the buffer flushes wait for
    * endEvents.
    */
   public void beginEvents() {
      if (this.rebuildPending) {
         this.rebuildIndexes();
      }

   }

   public void flushFormats() {
      if (this.formatsDirty && !this.suspended) {
         this.flushSelections(this.watcherA, this.factoryList);
         this.formatsDirty = false;
      }

   }

   public void flushValues() {
      if (this.valuesDirty && !this.suspended) {
         this.flushSelections(this.watcherB, this.factoryListB);
         this.valuesDirty = false;
      }

   }

   public void flushStyles() {
      if (this.stylesDirty && !this.suspended) {
         this.flushSelections(this.watcherC, this.factoryListC);
         this.stylesDirty = false;
      }

   }

   /**
    * Rebuilds the indexes first, then flushes the format, value and style buffers in that order.
    * Each step returns at once when its flag is clear, so calling this often is cheap.
    */
   public void endEvents() {
      this.beginEvents();
      this.flushFormats();
      this.flushValues();
      this.flushStyles();
   }

   public void handleCellChange(Workbook book) {
      // Schedules a run only for a book whose driver has several sources and when no listener is
      // set; otherwise the change is not acted on here.
      if (book.changeStamp.sources.length > 1 && this.listener == null) {
         this.notifyChange();
      }

   }

   public CellValue getValue(Formula reference, Sheet2 sheet, int row, int col, boolean copy) {
      return this.getValue(reference, sheet, row, col, copy, false);
   }

   /**
    * Pending rebuilds and flushes are applied before the book's RecalcDriver computes the value;
    * the cast requires the book's change stamp to be a RecalcDriver.
    */
   public CellValue getValue(Formula reference, Sheet2 sheet, int row, int col, boolean copy, boolean doLock) {
      this.endEvents();
      return ((RecalcDriver)sheet.workbook.changeStamp).evaluateCell(reference, sheet, row, col, copy, doLock);
   }

   public CellValue evaluate(String formula, Sheet2 sheet, int row, int col, boolean copy, ParseContext error) throws ReferenceException {
      // Mode 1048576 is passed to the parser. Empty text makes compileText return null, which is
      // reported the same way as a parse that yields nothing: a ReferenceException with BAD_STYLE.
      Formula compiled = this.compileText(formula, sheet.getWorkbook(), sheet, row, col, 1048576, null, error);
      if (compiled == null) {
         throw new ReferenceException(ReferenceException.BAD_STYLE);
      } else {
         return this.getValue(compiled, sheet, row, col, copy);
      }
   }

   /**
    * Runs the formula's tokens on a pooled evaluator and hands the resolved result to the visitor.
    * Any exception hands errorCell instead. Both paths return null, so callers read the value only
    * through the visitor.
    */
   public CellValue evaluateCell(Formula reference, Sheet2 sheet, CellVisitor visitor) {
      FormulaEvaluator evaluator = this.acquireWalker((RecalcDriver)sheet.workbook.changeStamp);
      // cursor starts at the evaluator's root cell and is put back there after the result is
      // delivered, so the pooled evaluator is ready for reuse.
      evaluator.cursor = evaluator.rootCell;

      try {
         evaluator.listener = visitor;
         evaluator.curRow = 0;
         evaluator.curCol = 0;
         evaluator.book = sheet;
         evaluator.sheet = sheet.workbook;
         evaluator.currentOp = ((FormulaCell)reference).head;

         // each token advances evaluator.currentOp
         while (evaluator.currentOp != null) {
            evaluator.currentOp.execute(evaluator);
         }

         evaluator.cursor.resolve(evaluator);
         visitor.accept(evaluator.cursor);
         evaluator.cursor = evaluator.rootCell;
      } catch (Exception e) {
         visitor.accept(errorCell);
         return null;
      } finally {
         evaluator.listener = null;
         if (evaluator != null) {
            this.releaseWalker(evaluator);
         }
      }

      return null;
   }

   /**
    * Records the source and target blocks of a move, copy, insert or delete, then runs a pass that
    * remaps every formula against them. Names are included, since this pass's selects returns
    * true, and so are conditional formats through accessSheetPass. Selection hooks are notified
    * last.
    */
   public void setRangeState(final Workbook sourceBook, final int sourceFirstSheet, final int sourceFirstRow, final int sourceFirstCol, final int sourceLastSheet, final int sourceLastRow, final int sourceLastCol, final Workbook targetBook, final int targetFirstSheet, final int targetFirstRow, final int targetFirstCol, final int targetLastSheet, final int targetLastRow, final int targetLastCol, final int flags) {
      this.sourceBook = sourceBook;
      this.sourceFirstSheet = sourceFirstSheet;
      this.sourceFirstRow = sourceFirstRow;
      this.sourceFirstCol = sourceFirstCol;
      this.sourceLastSheet = sourceLastSheet;
      this.sourceLastRow = sourceLastRow;
      this.sourceLastCol = sourceLastCol;
      this.targetBook = targetBook;
      this.targetFirstSheet = targetFirstSheet;
      this.targetFirstRow = targetFirstRow;
      this.targetFirstCol = targetFirstCol;
      this.targetLastSheet = targetLastSheet;
      this.targetLastRow = targetLastRow;
      this.targetLastCol = targetLastCol;
      // flags bit 128 sets neighbourFlag, bit 1 preserveEdge and bit 4 flagC. shiftMode needs bit
      // 16 with bit 64 clear, and deleteMode needs bit 32 with bit 64 clear. For example, flags 16
      // gives shiftMode, flags 80 gives neither mode, and flags 48 gives both.
      this.neighbourFlag = (flags & 128) != 0;
      this.preserveEdge = (flags & 1) != 0;
      this.flagC = (flags & 4) != 0;
      this.shiftMode = (flags & 80) == 16;
      this.deleteMode = (flags & 96) == 32;
      this.neither = !(this.shiftMode | this.deleteMode);
      // Rows 10..20 moved to 15..25 give rowShift 5 and, with unchanged columns, colShift 0.
      this.rowShift = targetFirstRow - sourceFirstRow;
      this.colShift = targetFirstCol - sourceFirstCol;
      this.fresh = false;
      this.firstPass = true;
      this.runPass(new Pass() {
         @Override
         boolean matches(FormulaCell2 cell) {
            return true;
         }

         @Override
         void visit(CellIterator2 iterator, FormulaCell2 cell) {
            // Stores the position both on the cell and in curRow and curCol; mapRow, mapCol and
            // runPass's inFocus test read the latter.
            cell.setPosition(CalcEngine.this.curRow = iterator.row(), CalcEngine.this.curCol = iterator.col());
         }

         @Override
         FormulaCell remap(Sheet2 sheet, FormulaCell formula) {
            return CalcEngine.this.remapFormula(sheet, formula);
         }

         @Override
         boolean allowsBook(Workbook book) {
            return true;
         }

         @Override
         void begin() {
            CalcEngine.this.curCol = 0;
            CalcEngine.this.curRow = 0;
            CalcEngine.this.inFocus = false;
            CalcEngine.this.firstPass = false;
         }

         @Override
         boolean selects(Workbook book) {
            return true;
         }

         @Override
         void finish() {
            CalcEngine.this.curToken = null;
            CalcEngine.this.curFormula = null;
         }

         @Override
         boolean acceptsSheet(Sheet2 sheet) {
            return true;
         }

         @Override
         void prepareSheet(Sheet2 sheet) {
         }

         @Override
         void apply(Workbook book, Sheet2 sheet) {
            CalcEngine.this.accessSheetPass(book, sheet);
         }

         @Override
         void end() {
            // Each ExternalRef selection gets the full range change, last entry first.
            int n = CalcEngine.this.hookList.size();

            while (n-- > 0) {
               ((ExternalRef)CalcEngine.this.hookList.get(n)).adjustForRangeChange(CalcEngine.this, sourceBook, sourceFirstSheet, sourceFirstRow, sourceFirstCol, sourceLastSheet, sourceLastRow, sourceLastCol, targetBook, targetFirstSheet, targetFirstRow, targetFirstCol, targetLastSheet, targetLastRow, targetLastCol, flags);
            }

         }
      });
   }

   /**
    * Rewrites the sheet's conditional-format formulas in place through resolveFormula (sheet
    * remapping), unlike accessSheetPass, which works on clones per range.
    */
   private void remapSheetFormats(Sheet2 sheet) {
      this.iterator.setBook(sheet.workbook);
      this.iterator.setSheet(sheet);
      // Formats and their rules are walked from last to first; a rule whose formula comes back as
      // a different instance gets that instance stored.
      int n = sheet.getConditionalFormatCount();

      while (n-- > 0) {
         ConditionalRuleSet format = sheet.getConditionalFormat(n);
         int r = format.ruleCount();

         while (r-- > 0) {
            ConditionalRule condition = format.getRule(r);
            FormulaCell first = (FormulaCell)condition.first.formula;
            if (first != null) {
               FormulaCell updated = this.resolveFormula(first);
               if (updated != first) {
                  condition.first.formula = updated;
               }
            }

            FormulaCell second = (FormulaCell)condition.second.formula;
            if (second != null) {
               FormulaCell updated = this.resolveFormula(second);
               if (updated != second) {
                  condition.second.formula = updated;
               }
            }
         }
      }

      this.iterator.flush();
      this.iterator.clear();
   }

   /**
    * For each conditional format, each of its ranges is processed from last to first. The range's
    * top-left becomes the current position, the format's rules are cloned, and the clone's
    * formulas are remapped relative to that position.
    */
   private void accessSheetPass(Workbook book, Sheet2 sheet) {
      this.fresh = false;
      this.iterator.setBook(book);
      this.iterator.setSheet(sheet);
      int n = sheet.getConditionalFormatCount();

      while (n-- > 0) {
         ConditionalRuleSet format = sheet.getConditionalFormat(n);
         ConditionalRule.ConditionalRuleArray conditions = format.getRules();
         ConditionalRule.ConditionalRuleArray previous = null;
         int r = format.countRanges();

         while (r-- > 0) {
            RangeBase range = format.getRange(r);
            this.curRow = range.getTop2();
            this.curCol = range.getLeft();
            // inFocus is true only when the range's top-left lies inside the target block, on a
            // target sheet of the target book; mapRow and mapCol then subtract the shift.
            this.inFocus = book == this.targetBook && sheet.getIndex() >= this.targetFirstSheet && sheet.getIndex() <= this.targetLastSheet && this.inRowRange(this.curRow, this.curCol);
            ConditionalRule.ConditionalRuleArray adjusted = this.adjustRules(conditions, sheet);
            // previous is updated only for ranges that stay, so each range is compared with the
            // last range kept in the format. With ranges A and B, B is processed first; if A's
            // adjusted rules differ from B's, A moves to a new format of its own.
            if (previous != null && !previous.equals(adjusted)) {
               // ranges whose rules now differ are split into their own format
               format.removeRange(range);
               ConditionalRuleSet split = ConditionalRuleSet.create(sheet);
               split.assignRange(range);
               split.setRules(adjusted);
               sheet.addConditionalFormat(split);
               continue;
            }

            format.setRules(adjusted);
            previous = adjusted;
         }
      }

      this.iterator.flush();
      this.iterator.clear();
      // Position state is reset, and fresh is set for the sheet's remaining work, so relative
      // coordinates are not shifted until runPass clears it.
      this.curCol = 0;
      this.curRow = 0;
      this.inFocus = false;
      this.firstPass = false;
      this.fresh = true;
   }

   /**
    * Works on a clone made under an acquired CopyInfo, so the format's own rules stay unchanged
    * until the caller stores the result; each rule's two formulas go through remapFormula.
    */
   private ConditionalRule.ConditionalRuleArray adjustRules(ConditionalRule.ConditionalRuleArray conditions, Sheet2 sheet) {
      CopyInfo copy = new CopyInfo();
      copy.acquire();
      ConditionalRule.ConditionalRuleArray adjusted = (ConditionalRule.ConditionalRuleArray)conditions.clone(copy);
      int n = adjusted.size();

      while (n-- > 0) {
         ConditionalRule condition = adjusted.getItem(n);
         FormulaCell first = (FormulaCell)condition.first.formula;
         if (first != null) {
            FormulaCell updated = this.remapFormula(sheet, first);
            if (updated != first) {
               condition.first.formula = updated;
            }
         }

         FormulaCell second = (FormulaCell)condition.second.formula;
         if (second != null) {
            FormulaCell updated = this.remapFormula(sheet, second);
            if (updated != second) {
               condition.second.formula = updated;
            }
         }
      }

      copy.release();
      return adjusted;
   }

   /**
    * Runs setRangeState with all bounds, shifts and flags at zero. With scope set, remapFormula
    * only re-resolves name tokens that point at this name; scope is cleared afterwards so later
    * passes remap normally.
    */
   public void applyScope(com.mirafen.biff.DefinedName scope) {
      this.scope = scope;
      Workbook book = scope.getWorkbook();
      this.setRangeState(book, 0, 0, 0, 0, 0, 0, book, 0, 0, 0, 0, 0, 0, 0);
      this.scope = null;
   }

   /**
    * Passes every token through fixToken, which rebinds references to moved sheets. If a copy was
    * made on the way, the copy is interned and returned; otherwise the same instance comes back.
    * The formula must have at least one token.
    */
   FormulaCell resolveFormula(FormulaCell formula) {
      this.curFormula = formula;
      this.needsCopy = true;
      this.curToken = formula.head;

      do {
         this.fixToken(this.curToken);
      } while ((this.curToken = this.curToken.next) != null);

      return formula != this.curFormula ? this.adjustFormula(this.curFormula) : formula;
   }

   /**
    * Follows sheets moved from book to target. Formulas on the touched target sheets get their
    * sheet spans rebound, and the styles and conditional formats of those sheets are updated. Book
    * names are not visited, since this pass's selects returns false.
    */
   public void remapSheets(Workbook book, Workbook target, Sheet2[] sheets) {
      this.sourceBook = book;
      this.targetBook = target;
      this.selected = sheets;
      // Sized to the target book's sheet count, so each moved sheet's index must fall inside it.
      this.touched = new boolean[this.targetBook.getSheetCount()];

      for (int i = 0; i < sheets.length; ++i) {
         if (sheets[i] != null) {
            this.touched[sheets[i].getIndex()] = true;
         }
      }

      this.runPass(new Pass() {
         @Override
         boolean matches(FormulaCell2 cell) {
            // Only formula cells on a touched sheet of the target book are remapped.
            return this.acceptsSheet(cell.book);
         }

         @Override
         void visit(CellIterator2 iterator, FormulaCell2 cell) {
         }

         @Override
         FormulaCell remap(Sheet2 sheet, FormulaCell formula) {
            return CalcEngine.this.resolveFormula(formula);
         }

         @Override
         boolean allowsBook(Workbook book) {
            return book == CalcEngine.this.targetBook;
         }

         @Override
         void begin() {
         }

         @Override
         boolean selects(Workbook book) {
            return false;
         }

         @Override
         void finish() {
         }

         @Override
         boolean acceptsSheet(Sheet2 sheet) {
            return sheet.workbook == CalcEngine.this.targetBook && CalcEngine.this.touched[sheet.getIndex()];
         }

         @Override
         void prepareSheet(Sheet2 sheet) {
            // Before the conditional formats, the sheet's styles are walked by a RecalcTask, which
            // rewrites formulas held in style references.
            CalcEngine.this.new RecalcTask(sheet).prepare();
         }

         @Override
         void apply(Workbook book, Sheet2 sheet) {
            CalcEngine.this.remapSheetFormats(sheet);
         }

         @Override
         void end() {
         }
      });
   }

   /**
    * Renumbers the sheet spans of references into book after a reorder, using map from old to new
    * sheet index. The high bit of an entry is masked off before use. Every table entry is marked
    * dirty afterwards.
    */
   public void remapIndexes(Workbook book, int[] map) {
      int n = this.cellList.size();

      while (n-- > 0) {
         RangeRef2 ref = this.cellAt(n);
         if (ref.store.sheet == book && ref.startCol >= 0) {
            assert ref.endCol >= ref.startCol;

            // the high bit marks entries that must be searched forward
            int first = map[ref.startCol] & 0x7fffffff;
            int last = map[ref.endCol] & 0x7fffffff;
            // When the mapped ends cross, the span is narrowed by walking the old indexes until
            // the ends no longer cross. Example with span 1..2, map[1] = 5 and map[2] = 3: map[1]
            // is not negative, so last is walked backward from index 2, giving 3 and then 5, and
            // the result is 5..5.
            if (first > last) {
               if (map[ref.startCol] < 0) {
                  int k = ref.startCol;

                  do {
                     assert k <= ref.endCol;

                     first = map[k++] & 0x7fffffff;
                  } while (first > last);
               } else {
                  int k = ref.endCol;

                  do {
                     assert k >= ref.startCol;

                     last = map[k--] & 0x7fffffff;
                  } while (first > last);
               }
            }

            assert first <= last;

            ref.startCol = (short)first;
            ref.endCol = (short)last;
         }
      }

      this.markDirtyAll();
   }

   /**
    * After sheets start..end of a book are removed (delta below zero), each reference into that
    * book that overlaps the removed block at one edge is trimmed. A reference lying wholly inside
    * the block becomes -1..-1. Other deltas change nothing, but every entry is still marked dirty.
    */
   public void setRangeIndex(Workbook book, int start, int end, int delta) {
      int n = this.cellList.size();

      while (n-- > 0) {
         RangeRef2 ref = this.cellAt(n);
         if (ref.store.sheet == book && delta < 0) {
            int first = ref.startCol;
            int last = ref.endCol;
            // With sheets 4..7 removed: span 2..5 becomes 2..3, span 5..9 becomes 8..9, span 5..6
            // becomes -1..-1, and span 2..9 spans both edges and is left alone.
            if (last >= start && first <= end && (first >= start || last <= end)) {
               if (first < start) {
                  last = start - 1;
               } else if (last > end) {
                  first = end + 1;
               } else {
                  last = -1;
                  first = -1;
               }

               ref.startCol = (short)first;
               ref.endCol = (short)last;
            }
         }
      }

      this.markDirtyAll();
   }

   // ---------------------------------------------------------------------------------------
   // SheetEvents: how the workbooks, sheets and file readers reach the engine.
   // ---------------------------------------------------------------------------------------

   /**
    * The engine's parse context for what a caller hands in: a ParseContext as it is, the flags
    * of a TextContext or CollationResult made into one, null as null.
    */
   ParseContext contextOf(Object context) {
      if (context == null) {
         // No conventions given: the engine's own (those of its host).
         return this.host.localResult();
      } else if (context instanceof ParseContext) {
         return (ParseContext)context;
      } else if (context instanceof com.mirafen.collation.TextContext) {
         return this.host.derive(((com.mirafen.collation.TextContext)context).flags);
      } else if (context instanceof com.mirafen.collation.CollationResult) {
         return this.host.derive(((com.mirafen.collation.CollationResult)context).getFlags());
      } else if (context instanceof com.mirafen.collation.FormatOptions) {
         return this.host.derive(((com.mirafen.collation.FormatOptions)context).flags);
      }
      // Any other type yields null, unlike a null argument, which yields the host's own local
      // conventions.
      return null;
   }

   public boolean isRecalculating() {
      return this.isRecalcing();
   }

   public ChangeStamp createStamp(Workbook book) {
      return this.wrapTracker(book);
   }

   public CellFormat createListener(Workbook book) {
      return this.getWalker(book);
   }

   public CellFormat createRangeListener(Workbook book, RangeSet sheets) {
      return this.getWalker(book, sheets);
   }

   public SheetLoader createLoader(Workbook book, short version, boolean embedded) {
      return this.getListenerOf(book, version, embedded);
   }

   public Cell createFormulaCell(Sheet2 sheet, CellStyle2 style, int row, int col, com.mirafen.biff.FormulaSource formula) {
      return this.createCell(sheet, style, row, col, formula);
   }

   /**
    * Value holders and note holders are both new CellRange objects bound to the host.
    */
   public CellValue createValue() {
      return this.newValueHolder();
   }

   public CellValue createNote() {
      return this.newValueHolder();
   }

   /**
    * The formula standing for an array constant.
    */
   public com.mirafen.biff.CellRef create(com.mirafen.collation.ArrayBlock values) {
      try {
         // A compile error becomes a null result rather than an exception.
         return (FormulaCell)this.compileNode(values);
      } catch (CellException e) {
         return null;
      }
   }

   /**
    * The formula standing for a range of a sheet (a 3-D reference when the sheet is given).
    */
   public com.mirafen.biff.CellRef resolve(Sheet2 sheet, int sheetIndex, Range range) {
      if (sheet == null) {
         // Without a sheet, the reference is not bound to any sheet span; with one, it goes
         // through a one-sheet span on the sheet's own book.
         return (FormulaCell)this.compileRange(range);
      }
      return (FormulaCell)this.compileRangeOn(sheet, sheet.workbook, range);
   }

   public CellValue lookup(com.mirafen.biff.CellRef ref, Sheet2 sheet, int row, int col, boolean copy) {
      return this.getValue((Formula)ref, sheet, row, col, copy);
   }

   public CellValue evaluate(Formula formula, Sheet2 sheet, int row, int col, boolean copy) {
      return this.getValue(formula, sheet, row, col, copy);
   }

   /**
    * Compiles formula text typed at a cell; null when the text is empty or does not parse.
    */
   public com.mirafen.biff.CellRef parse(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base, com.mirafen.collation.CollationResult result) {
      try {
         // Both empty text and a parse failure give null. base is ignored, and the result's
         // conventions come from contextOf.
         return (FormulaCell)this.compileText(text, book, sheet, row, col, flags, null, this.contextOf(result));
      } catch (ReferenceException e) {
         return null;
      }
   }

   /**
    * Compiles text that names a reference (a cell, a range, a name); the result evaluates to the
    * range it stands for, relative to the given cell.
    */
   public com.mirafen.biff.Expression parse(String text, final Sheet2 sheet, final int row, final int col, boolean array, com.mirafen.collation.TextContext context) throws CellException {
      // array selects parser mode -12288 instead of 0. The formula is compiled once here and then
      // applied on each evaluateRef call.
      final FormulaCell formula = (FormulaCell)this.compileText(text, sheet.workbook, sheet, row, col, array ? -12288 : 0, null, this.contextOf(context));
      return new com.mirafen.biff.Expression() {
         public boolean evaluateRef(com.mirafen.biff.RefResult result) {
            Range range = new Range(row, col, row, col);
            // The range starts as the single cell (row, col), and applyTo widens or moves it to
            // what the formula names. A null formula (from empty text) or a failed apply reports
            // false.
            if (formula == null || !formula.applyTo(range)) {
               return false;
            }
            Sheet2 target = formula.getRange();
            // A formula that names no sheet resolves on the sheet it was compiled for.
            result.target = target != null ? target : sheet;
            result.row1 = range.getTop2();
            result.col1 = range.getLeft();
            result.row2 = range.getBottom();
            result.col2 = range.getRight();
            return true;
         }
      };
   }

   public Formula compile(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base, com.mirafen.collation.TextContext context) throws CellException {
      return this.compileText(text, book, sheet, row, col, flags, null, this.contextOf(context));
   }

   /**
    * The text of a formula as typed at the given cell.
    */
   public StringSink formatRef(com.mirafen.biff.CellRef ref, Workbook book, Sheet2 sheet, int row, int col, com.mirafen.collation.CollationResult result) {
      // The formula is rendered as text through a pooled writer at the given position, with
      // conventions taken from result.
      return this.evaluateToArray((Formula)ref, book, sheet, row, col, this.contextOf(result));
   }

   /**
    * Evaluates a calculated field's formula for a pivot table; the parser receives the value.
    */
   public void applyFormula(com.mirafen.pivot.Cell target, Sheet2 canvas, com.mirafen.pivot.SheetFormulaParser parser) {
      if (target instanceof Formula) {
         // A calculated field's formula runs on the canvas sheet, and its value reaches the parser
         // as a visitor.
         this.evaluateCell((Formula)target, canvas, parser);
      } else {
         ((CellVisitor)parser).accept(errorCell);
      }
   }

   public com.mirafen.biff.RefSource rangeRef(Range range) {
      return (FormulaCell)this.compileRange(range);
   }

   public com.mirafen.biff.RefSource sheetRangeRef(Sheet2 sheet, Workbook book, Range range) {
      return (FormulaCell)this.compileRangeOn(sheet, book, range);
   }

   public com.mirafen.biff.RefSource nameRef(com.mirafen.biff.DefinedName name) {
      return (FormulaCell)this.compileScope(name);
   }

   public com.mirafen.biff.RefSource externalNameRef(Workbook book, Workbook external, com.mirafen.biff.DefinedName name) {
      return (FormulaCell)this.compileLink(book, external, name);
   }

   /**
    * A name changed its formula: every formula may read it, so all are recalculated.
    */
   public void invalidateName(com.mirafen.biff.DefinedName name) {
      this.recalcPending = true;
      this.markDirtyAll();
   }

   public void beginInsert() {
      this.beginEvents();
   }

   public void beginRemove() {
      this.beginEvents();
   }

   public void sheetsChanged(Workbook book, int first, int last, int count) {
      // The count is the delta setRangeIndex reads; only a negative count changes references.
      this.setRangeIndex(book, first, last, count);
   }

   public void sheetsMoved(Workbook source, Workbook target, Sheet2[] sheets) {
      this.remapSheets(source, target, sheets);
   }

   public void sheetsReordered(Workbook book, int[] order) {
      this.remapIndexes(book, order);
   }

   public StringSink decompile(Formula formula, Workbook book, Sheet2 sheet, int row, int col, com.mirafen.collation.FormatOptions options) {
      return this.evaluateToArray(formula, book, sheet, row, col, this.contextOf(options));
   }

   public StringSink formatFormula(Formula formula, Workbook book, Sheet2 sheet, int row, int col, com.mirafen.collation.FormatOptions options) {
      return this.evaluateToArray(formula, book, sheet, row, col, this.contextOf(options));
   }

   public StringSink render(Formula formula, Workbook book, Sheet2 sheet, int row, int col, com.mirafen.collation.FormatOptions options) {
      return this.evaluateToArray(formula, book, sheet, row, col, this.contextOf(options));
   }

   public Formula parseFormula(String text, Workbook book, Sheet2 sheet, int row, int col, int flags, Sheet2 base, com.mirafen.collation.FormatOptions options) throws CellException {
      return this.compileText(text, book, sheet, row, col, flags, null, this.contextOf(options));
   }

   /**
    * Compiles the formula text at the parser's position as typed into the cell; text that does not
    * parse is refused with the parser's error. The sheet indexes it names go into indexes.
    */
   public com.mirafen.biff.CellRef parseReference(StringParser parser, Workbook book, Sheet2 sheet, int row, int col, int flags, short[] indexes, com.mirafen.collation.FormatOptions options) throws ReferenceException {
      return (FormulaCell)this.compileParsed(parser, book, sheet, row, col, flags, indexes, this.contextOf(options));
   }

   /**
    * Text that did not parse as a formula stays text: the engine makes no reference of it.
    */
   public com.mirafen.biff.CellRef resolveReference(com.mirafen.collation.Cell text) {
      return null;
   }

   public CellValue evaluateReference(Formula formula, Sheet2 sheet, int row, int col, boolean copy, boolean lock) {
      return this.getValue(formula, sheet, row, col, copy, lock);
   }

   public Cell.CellFactory getCellFactory() {
      return this.createBuilder();
   }

   public void invalidate() {
      this.invalidateAll();
   }

   public void onRangeMoved(Workbook srcBook, int srcSheet1, int srcSheet2, int srcTop, int srcLeft, int srcBottom, int srcRight, Workbook dstBook, int dstSheet1, int dstSheet2, int dstTop, int dstLeft, int dstBottom, int dstRight, int options) {
      this.setRangeState(srcBook, srcSheet1, srcTop, srcLeft, srcSheet2, srcBottom, srcRight, dstBook, dstSheet1, dstTop, dstLeft, dstSheet2, dstBottom, dstRight, options);
   }

   /**
    * A cell was changed by an edit: a formula cell is evaluated now, and under automatic
    * calculation what depends on it is recalculated: by the host's listener when an application
    * set one, else by the engine now.
    */
   public void recalcRange(Sheet2 sheet, int row, int col) {
      Workbook book = sheet.workbook;
      // The driver's formula lists are built again on its next run, so a formula entered or
      // removed by the edit is in them (or out of them).
      ((RecalcDriver)book.changeStamp).state = 0;
      if (sheet.getCell(row, col) instanceof FormulaCell2)
         this.recalcCell(sheet, row, col);
      if (book.sheetHost.listener != null || !book.isAutoCalc()) {
         book.requestRecalc(true);
      } else {
         try {
            this.refreshBook(book, false, true);
         } catch (InterruptedException e) {
            // Restores the interrupt flag so the calling thread still sees the interruption.
            Thread.currentThread().interrupt();
         }
      }
   }

   /**
    * Marks the formula (kept by cellIndex) and what its tokens refer to: the sheet span and link
    * of a reference, the name of a name reference, so a sweep or the link numbering of a write
    * keeps them.
    */
   public void markUsed(Formula formula) {
      if (!(formula instanceof FormulaCell)) {
         return;
      }

      FormulaCell cell = (FormulaCell)formula;
      cell.markUsed();

      for (Token token = cell.head; token != null; token = token.next) {
         RangeRef2 ref = token.getRangeRef();
         if (ref != null) {
            ref.markUsed();
            if (ref.store != null) {
               ref.store.markUsed();
            }
         }

         // an add-in or external name call: its link, the link's book and the external name
         if (token instanceof CellRefNode) {
            CellRefNode node = (CellRefNode)token;
            node.ref.markUsed();
            node.ref.store.markUsed();
            if (node.plugin != null) {
               node.plugin.markUsed();
            }
         }

         if (token instanceof DefinedNameRef) {
            DefinedName name = ((DefinedNameRef)token).defName;
            name.markUsed();
            if (name.textName != null) {
               name.textName.markUsed();
            }

            if (name.sheetArea != null) {
               name.sheetArea.markUsed();
            }
         }
      }
   }

   CellIterator2 getReader() {
      return this.getIterator();
   }

   /**
    * Whether a character may start a sheet name written without quotes.
    */
   final boolean isQuotedFirst(com.mirafen.collation.FallbackFont font, char c) {
      // Letters, underscore and backslash only; digits and dots may follow but cannot start an
      // unquoted name.
      return Character.isLetter(c) || c == '_' || c == '\\';
   }

   /**
    * Whether a character may follow in a sheet name written without quotes.
    */
   final boolean isQuotedRest(com.mirafen.collation.FallbackFont font, char c) {
      return Character.isLetterOrDigit(c) || c == '_' || c == '.';
   }

   // Names the formula parser uses for the compiler pool and the link tables.

   /**
    * The hooks reference tokens call from attach while a pass remaps formulas (copy, move,
    * insert, delete): each adjusts the token to the pass.
    */
   void recordToken(Token token) {
      // Reference tokens call back here from attach during remapFormula; all three hooks share
      // adjustToken.
      this.adjustToken(token);
   }

   void handleCellRef(CellRef2 token) {
      this.adjustToken(token);
   }

   void handleSheetCellRef(SheetCellRef token) {
      this.adjustToken(token);
   }

   Hyperlink findOrCreate(Workbook book, boolean strictAlias, String name, Workbook dependent) {
      return this.findLink(book, strictAlias, name, dependent);
   }

   RangeRef2 rangeFor(Hyperlink slot, int firstSheet, int lastSheet) {
      return this.makeCellLink(slot, firstSheet, lastSheet);
   }

   RangeRef2 createRange(Hyperlink slot, int firstSheet, int lastSheet) {
      return this.makeCellLink(slot, firstSheet, lastSheet);
   }

   ExprCompiler acquireGraphics() {
      return this.acquireCompiler();
   }

   void releaseGraphics(ExprCompiler compiler) {
      this.releaseCompiler(compiler);
   }

   Hyperlink findLinkByName(String name) {
      return this.findSlotByName(name);
   }

   Hyperlink findLink(Workbook book) {
      return this.findSheetSlot(book);
   }

   Hyperlink createLink(Workbook book, boolean strictAlias, String name, Workbook dependent) {
      return this.findLink(book, strictAlias, name, dependent);
   }

   /**
    * The link at the position ("[1]Sheet1!A1" names link 1), or null when there is none.
    */
   Hyperlink getSheetAtIndex(int index) {
      return index >= 0 && index < this.sheetCount() ? this.sheetSlotAt(index) : null;
   }

   RangeRef2 createRangeRef(Workbook book, int firstSheet, int lastSheet, Workbook owner) {
      return this.makeCell(book, firstSheet, lastSheet, owner);
   }

   RangeRef2 createLinkRef(Hyperlink slot, int firstSheet, int lastSheet) {
      return this.makeCellLink(slot, firstSheet, lastSheet);
   }

   /**
    * The formula of a reference to the range on the sheet (the parser's result when it asked for
    * a reference).
    */
   Formula buildFormula(Sheet2 sheet, Workbook book, Range range) {
      return sheet == null ? this.compileRange(range) : this.compileRangeOn(sheet, book, range);
   }

   Formula buildRegionFormula(Sheet2 sheet, Workbook book, com.mirafen.biff.Region region) {
      return this.compileRanges(sheet, book, region);
   }

   /**
    * Every call returns the same callbacks object, held in cellCallbacks.
    */
   public Cell.Callbacks createBuilder() {
      return this.cellCallbacks;
   }

   /**
    * The cast means any non-null formula must be a FormulaCell; the shared callbacks pass null.
    */
   public Cell createCell(Sheet2 sheet, CellStyle2 style, int row, int col, Formula formula) {
      FormulaCell2 cell = new FormulaCell2(sheet, style, row, col);
      cell.formula = (FormulaCell)formula;
      return cell;
   }

   /**
    * Returns the name of the first parameter whose type matches, reading names in step with
    * parameters, so both arrays of the descriptor must be parallel. null comes back when the
    * function code is unknown or no parameter matches.
    */
   public String lookupName(int code, short type) {
      FunctionDescriptor descriptor = FunctionDescriptor.lookup(this.host, code);
      if (descriptor != null) {
         ParameterDescriptor[] parameters = descriptor.parameters;
         TextBuffer[] names = descriptor.names;

         for (int i = 0; i < parameters.length; ++i) {
            if (parameters[i] != null && parameters[i].type == type) {
               return names[i].toString();
            }
         }
      }

      return null;
   }

   /**
    * getCollection and getListenerOf build the same kind of codec from the same arguments.
    */
   public Drawing getCollection(Workbook book, short charCode, boolean copy) {
      return new FormulaCodec(this, book, charCode, copy);
   }

   /**
    * Each call makes a new driver. rebuildIndexes also installs drivers, and many methods cast a
    * book's change stamp to RecalcDriver.
    */
   public ChangeStamp wrapTracker(Workbook book) {
      return new RecalcDriver(book);
   }

   public CellValue newValueHolder() {
      return new CellRange(null, this.host);
   }

   public SheetLoader getListenerOf(Workbook book, short charCode, boolean copy) {
      return new FormulaCodec(this, book, charCode, copy);
   }

   /**
    * Zeroing lastGen before invalidating the stamp; clearBook then schedules a run.
    */
   public void resetBook(Workbook book) {
      ((RecalcDriver)book.changeStamp).lastGen = 0;
      this.clearBook(book);
   }

   public void clearBook(Workbook book) {
      book.changeStamp.invalidate();
      this.notifyChange();
   }

   /**
    * Defers rebuildIndexes to the next beginEvents and schedules a run to reach it.
    */
   public void markDirtyAll() {
      this.rebuildPending = true;
      this.notifyChange();
   }

   public void markFormatsDirty() {
      this.formatsDirty = true;
      this.notifyChange();
   }

   public void markValuesDirty() {
      this.valuesDirty = true;
      this.notifyChange();
   }

   public void markStylesDirty() {
      this.stylesDirty = true;
   }

   /**
    * The driver reset is done on every call, but scheduling happens only when no recalculation was
    * pending yet.
    */
   public void refreshCalc() {
      // Each workbook's driver builds its lists again on its next run, so a changed name or
      // formula is taken into them.
      for (int i = 0; i < this.cells.count(); ++i) {
         if (this.cells.getBook(i).changeStamp instanceof RecalcDriver) {
            ((RecalcDriver)this.cells.getBook(i).changeStamp).state = 0;
         }
      }

      if (!this.recalcPending) {
         this.recalcPending = true;
         this.notifyChange();
      }

   }

   /**
    * Schedules the engine at most once until run clears scheduled. When the host has no Scheduler,
    * nothing is scheduled and false is returned, so later calls try again.
    */
   private boolean notifyChange() {
      if (!this.scheduled) {
         Scheduler scheduler = Scheduler.of(this.host);
         if (scheduler != null) {
            this.scheduled = true;
            synchronized (this) {
               // Clearing pendingStop tells a run waiting to retry that a new run is already
               // scheduled.
               this.pendingStop = false;
            }

            scheduler.schedule(this);
         }
      }

      return this.scheduled;
   }

   /**
    * reindex is true only when the engine has no open books.
    */
   public void recalcSheets(boolean checkProgress) throws InterruptedException {
      if (this.recalcPending && this.listener == null) {
         this.endEvents();
         this.recalcAll(checkProgress, this.cells.count() == 0);
      }

   }

   /**
    * Under the host lock, it brings state up to date, refreshes one source of each open book, then
    * recalculates. An interruption sets pendingStop and restartFlag, and only the first
    * interruption in a row retries. A retry waits (a yield before the recalculation started, one
    * second after), then reschedules the engine only if no notifyChange has cleared pendingStop
    * meanwhile.
    */
   public void run() {
      boolean recalcStarted = false;
      boolean retry = false;

      try {
         this.host.lock();
         this.endEvents();

         for (int i = 0; i < this.cells.count(); ++i) {
            Workbook book = this.cells.getBook(i);
            if (!book.closed) {
               this.refreshCell(book, true, true);
            }
         }

         recalcStarted = true;
         this.recalcSheets(true);
      } catch (InterruptedException e) {
         synchronized (this) {
            // retry is true only when restartFlag was clear, so a second interruption while the
            // first retry is still waiting does not start another.
            retry = !this.restartFlag;
            this.pendingStop = true;
            this.restartFlag = true;
         }

         this.scheduled = false;
      } finally {
         this.scheduled = false;
         this.host.unlock();
      }

      if (!retry) {
         return;
      }

      // A one-second pause is used once the recalculation had started; an interruption during the
      // sleep is ignored.
      if (!recalcStarted) {
         Thread.yield();
      } else {
         try {
            Thread.sleep(1000L);
         } catch (Throwable e) {
         }
      }

      // If notifyChange cleared pendingStop during the wait, a new run is already queued; the flag
      // is reset and this run ends.
      synchronized (this) {
         if (!this.pendingStop) {
            this.restartFlag = false;
            return;
         }
      }

      // pendingStop is checked again under the host lock, so a run scheduled between the two
      // checks is not doubled; restartFlag is cleared on both branches.
      this.host.lock();

      try {
         synchronized (this) {
            this.restartFlag = false;
            if (!this.pendingStop) {
               return;
            }
         }

         this.notifyChange();
      } finally {
         this.host.unlock();
      }
   }

   /**
    * Compiles an array constant into a one-token formula using a pooled compiler.
    */
   public Formula compileNode(com.mirafen.collation.ArrayBlock buffer) throws CellException {
      ExprCompiler compiler = this.acquireCompiler();
      compiler.setup(false);
      compiler.emitRef(buffer, true, (short)64, 0);
      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * Compiles a single cell value as a constant formula of one operand.
    */
   public Formula compileValue(com.mirafen.collation.Cell value) {
      ExprCompiler compiler = this.acquireCompiler();
      compiler.begin(false, false);
      compiler.emitOp(value, 0);
      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * A single-cell range compiles to one cell token, and any larger range to one area token, using
    * the range's row and column bounds.
    */
   public Formula compileRange(Range range) {
      ExprCompiler compiler = this.acquireCompiler();
      compiler.begin(false, false);
      if (range.isSingleCell()) {
         compiler.emitBranch(range.getRow1(), range.getCol1(), false, false, (short)36, 0);
      } else {
         compiler.emitSwitch(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, false, false, false, (short)37, 0);
      }

      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * The sheet span is created or reused through makeCell on the sheet's own book, with book as
    * the owner, then used by a cell or area token as in compileRange.
    */
   public Formula compileRangeOn(Sheet2 sheet, Workbook book, Range range) {
      ExprCompiler compiler = this.acquireCompiler();
      RangeRef2 ref = this.makeCell(sheet.workbook, sheet.getIndex(), sheet.getIndex(), book);
      compiler.begin(false, false);
      if (range.isSingleCell()) {
         compiler.emitCall(ref, range.getRow1(), range.getCol1(), false, false, (short)58, 0);
      } else {
         compiler.emitCallEx(ref, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false, false, false, false, (short)59, 0);
      }

      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * Compiles a formula of one name token for the given defined name.
    */
   public Formula compileScope(com.mirafen.biff.DefinedName scope) {
      ExprCompiler compiler = this.acquireCompiler();
      compiler.begin(false, false);
      compiler.appendNode(new FunctionNode(scope, (short)67, 0), 1);
      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * The span uses sheet indexes -2..-2, a pair rebuildIndexes leaves untouched. For a name of
    * another book, the external name is looked up in that link's store; ref stays null when target
    * is book itself.
    */
   public Formula compileLink(Workbook book, Workbook target, com.mirafen.biff.DefinedName scope) {
      RangeRef2 slot = this.makeCell(target, -2, -2, book);
      PluginRef ref = null;
      // A name of another book is reached through that book's external names.
      if (book != target) {
         ref = slot.store.findReference(scope.getName(), this.host, -1);
      }

      ExprCompiler compiler = this.acquireCompiler();
      compiler.begin(false, false);
      compiler.appendNode(new CellRefNode(slot, scope, ref, (short)89, 0), 1);
      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * Pushes one reference per range and, from the second range on, the operator with code 16 after
    * it, in postfix order. Three ranges A, B and C compile to A B op C op. An empty list gives a
    * formula with no tokens.
    */
   public Formula compileRanges(Sheet2 sheet, Workbook book, ItemList ranges) {
      ExprCompiler compiler = this.acquireCompiler();
      RangeRef2 ref = this.makeCell(sheet.workbook, sheet.getIndex(), sheet.getIndex(), book);
      compiler.begin(false, false);

      for (int i = 0; i < ranges.size(); ++i) {
         RangeBase range = ranges.get(i);
         if (range.isSingleCell()) {
            compiler.emitCall(ref, range.getTop2(), range.getLeft(), false, false, (short)58, 0);
         } else {
            compiler.emitCallEx(ref, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), false, false, false, false, (short)59, 0);
         }

         if (i > 0) {
            compiler.emitFunc(Operator.findByCode((short)16), 0);
         }
      }

      Formula result = compiler.finish();
      this.releaseCompiler(compiler);
      return result;
   }

   /**
    * Null or empty text returns null without touching the host. Otherwise the parser text is
    * opened from the host and closed again even when parsing throws.
    */
   public Formula compileText(String formulaText, Workbook book, Sheet2 sheet, int row, int col, int mode, short[] errorCodes, ParseContext error) throws ReferenceException {
      if (formulaText != null && formulaText.length() != 0) {
         StringParser source = this.host.openText(formulaText.toString());
         try {
            return this.compileParsed(source, book, sheet, row, col, mode, errorCodes, error);
         } finally {
            this.host.closeText(source);
         }
      } else {
         return null;
      }
   }

   /**
    * Pending events run first, then a pooled parser positioned at (row, col) is used and returned
    * to the pool after a normal parse.
    */
   public Formula compileParsed(StringParser source, Workbook book, Sheet2 sheet, int row, int col, int mode, short[] errorCodes, ParseContext error) throws ReferenceException {
      this.endEvents();
      FormulaParser parser = this.acquireParser(book, sheet, row, col);
      FormulaCell result = parser.parseFormula(source, mode, errorCodes, error);
      this.releaseParser(parser);
      return result;
   }

   public Formula compileScoped(StringParser source, Sheet2 scope, Workbook book, Sheet2 sheet, int row, int col, int mode, short[] errorCodes, ParseContext error) throws ReferenceException {
      this.endEvents();
      FormulaParser parser = this.acquireParser(book, sheet, row, col);
      // The scope sheet goes into the parser's format field; otherwise this is the same as
      // compileParsed.
      parser.format = scope;
      FormulaCell result = parser.parseFormula(source, mode, errorCodes, error);
      this.releaseParser(parser);
      return result;
   }

   /**
    * Unlike compileText, there is no empty-text check; the text always goes to the parser.
    */
   public Formula compileNameRef(CellArray formulaText, Workbook book, Sheet2 sheet, int row, int col, int mode, short[] errorCodes, ParseContext error) throws ReferenceException {
      StringParser source = this.host.openText(formulaText.toString());
      try {
         return this.compileParsed(source, book, sheet, row, col, mode, errorCodes, error);
      } finally {
         this.host.closeText(source);
      }
   }

   /**
    * Only beginEvents runs here, not the flushes. The parser is bound to the visitor as its table
    * reference and uses mode 8192.
    */
   public Formula compileArray(CellArray formulaText, Workbook book, CellVisitor visitor, short[] errorCodes, ParseContext error) throws ReferenceException {
      this.beginEvents();
      StringParser source = this.host.openText(formulaText.toString());
      try {
         return this.acquireParser(book, visitor).parseFormula(source, 8192, errorCodes, error);
      } finally {
         this.host.closeText(source);
      }
   }

   /**
    * The book's change stamp must be a RecalcDriver; force and full are passed to it unchanged.
    */
   public void refreshBook(Workbook book, boolean force, boolean full) throws InterruptedException {
      this.endEvents();
      ((RecalcDriver)book.changeStamp).recalc(force, full);
   }

   public void recalcCell(Sheet2 sheet, int row, int col) {
      this.endEvents();
      ((RecalcDriver)sheet.workbook.changeStamp).evaluateAt(sheet, row, col);
   }

   public StringSink evaluateToArray(Formula formula, Workbook book, Sheet2 sheet, int row, int col, ParseContext error) {
      return this.evaluateToArray(formula, book, sheet, row, col, error, 0);
   }

   /**
    * The result is the formula's text as seen from (row, col), rendered by a pooled writer with
    * mode selecting the rendering variant.
    */
   public StringSink evaluateToArray(Formula formula, Workbook book, Sheet2 sheet, int row, int col, ParseContext error, int mode) {
      return this.acquireWriter(book, sheet, (FormulaCell)formula, row, col).render(-1, error, mode, null);
   }

   /**
    * The visitor is set as the writer's sink only for this render and cleared afterwards, so the
    * pooled writer does not keep it.
    */
   public StringSink evaluateArray(Formula formula, Workbook book, CellVisitor visitor, ParseContext error) {
      FormulaWriter writer = this.acquireWriter(book, null, (FormulaCell)formula, 0, 0);
      writer.setSink(visitor);
      StringSink result = writer.render(-1, error, 0, null);
      writer.setSink(null);
      return result;
   }

   /**
    * The engine cannot be cloned on its own; it is copied only through copyHeader and copyFrom.
    */
   @Override
   protected final CellArray createCopy(CopyInfo copy) {
      throw new UnsupportedOperationException();
   }

   @Override
   protected void copyHeader(CopyInfo context, CopyInfo copy, boolean dataOnly) {
      super.copyHeader(context, copy, dataOnly);
      // Registers this engine in the copy under copyKey, after the superclass header.
      copy.register(this.copyKey, this);
   }

   /**
    * The link, reference, watcher, name and hook tables are copied from the other engine, while
    * the three factory lists are merged into this engine's own.
    */
   @Override
   protected void copyFrom(CopyableValue source, CopyInfo copy) {
      CalcEngine other = (CalcEngine)source;
      if (copy.isCopy()) {
         this.copied = true;
      }

      this.sheetList.copy(other.sheetList, copy);
      this.cellList.copy(other.cellList, copy);
      this.factoryList.mergeFrom(other.factoryList, copy);
      this.watcherA.copy(other.watcherA, copy);
      this.watcherB.copy(other.watcherB, copy);
      this.watcherC.copy(other.watcherC, copy);
      this.factoryListB.mergeFrom(other.factoryListB, copy);
      this.factoryListC.mergeFrom(other.factoryListC, copy);
      this.nameList.copy(other.nameList, copy);
      this.hookList.copy(other.hookList, copy);
   }

   /**
    * Turns a relative row offset into an absolute row. The offset is added to curRow, the row
    * shift is taken back off inside the target block, and the result is masked to 20 bits so
    * negative offsets wrap. Example: offset 3, curRow 5, inFocus with rowShift 2 gives 6.
    */
   int mapRow(int row) {
      return (this.inFocus ? row + this.curRow - this.rowShift : row + this.curRow) & 0xfffff;
   }

   /**
    * As mapRow, with a 14-bit mask. Example: offset 0x3FFE (minus 2) with curCol 10 gives (10 +
    * 16382) & 0x3FFF = 8.
    */
   int mapCol(int col) {
      return (this.inFocus ? col + this.curCol - this.colShift : col + this.curCol) & 0x3fff;
   }

   /**
    * Rewrites one formula for the current range change. References adjust themselves through
    * attach and adjustToken. While a scope is set, only name tokens are re-resolved. A changed
    * formula comes back as an interned copy, and an unchanged one as the same instance.
    */
   FormulaCell remapFormula(Sheet2 sheet, FormulaCell formula) {
      this.curFormula = formula;
      this.needsCopy = true;
      this.curToken = formula.head;
      if (this.scope == null) {
         // With flagC set, a leading token of opcode 1 is skipped and not adjusted.
         if (this.curToken.opcode == 1 && this.flagC) {
            this.curToken = this.curToken.next;
         }

         do {
            this.curToken.attach(this);
         } while ((this.curToken = this.curToken.next) != null);
      } else {
         do {
            // Only tokens of opcode 35, which are FunctionNode instances, are looked at while a
            // scope is set.
            if (this.curToken.getOpcodeValue() == 35) {
               com.mirafen.biff.DefinedName current = ((FunctionNode)this.curToken).name;
               com.mirafen.biff.DefinedName resolved = this.resolveScope(sheet, current);
               if (resolved != current) {
                  ((FunctionNode)this.curToken).name = resolved;
               }
            }
         } while ((this.curToken = this.curToken.next) != null);
      }

      return formula != this.curFormula ? this.adjustFormula(this.curFormula) : formula;
   }

   /**
    * Only the name equal to the scope is resolved against the sheet. A different result forces the
    * copy before the cast-back stores it on curToken.
    */
   private com.mirafen.biff.DefinedName resolveScope(Sheet2 sheet, com.mirafen.biff.DefinedName ref) {
      if (ref == this.scope) {
         ref = ref.resolve(sheet);
         if (ref != this.scope && this.needsCopy) {
            this.updateSheetIndex(false);
         }
      }

      return ref;
   }

   // copies a shared formula before its first change; optionally inserts an error token at the current one
   void updateSheetIndex(boolean insertError) {
      if (this.needsCopy) {
         FormulaCell copy = this.curFormula.copyFor(this.cells.cloneContext());
         Token original = this.curFormula.head;
         Token copied = copy.head;

         // The original and the copy are walked in step until curToken is reached, so the edit
         // continues on the token at the same position in the copy.
         for (; original != this.curToken; original = original.next) {
            copied = copied.next;
         }

         this.curToken = copied;
         this.curFormula = copy;
         this.needsCopy = false;
      }

      if (insertError) {
         Literal error = new Literal((short)28, this.curToken.getArgument());
         error.valueType = 4;
         error.number = 4.0;
         this.curFormula.head = ExprCompiler.replaceIn(this.curFormula.head, this.curToken, error);
         this.curToken = error;
      }

   }

   /**
    * A reference into the source book whose first and last sheets were both moved is rebound to a
    * span on the same sheets' new target indexes. The formula is copied first if it is still
    * shared.
    */
   void fixToken(Token token) {
      RangeRef2 ref = token.getRangeRef();
      if (ref != null && this.isBoundCell(ref)) {
         int first = this.selected[ref.startCol].getIndex();
         int last = this.selected[ref.endCol].getIndex();
         RangeRef2 mapped = this.makeCell(this.targetBook, first, last, this.targetBook);
         if (mapped != ref) {
            if (this.needsCopy) {
               this.updateSheetIndex(false);
               token = this.curToken;
            }

            token.bind(mapped);
         }
      }

   }

   /**
    * Recomputes one reference token for the current range change. Coordinates are made absolute,
    * parts inside the source block are shifted, and an unchanged reference wholly inside the
    * target block is replaced by an error token. Edges that reach into the target block are
    * trimmed when preserveEdge is set. Anything that changed is written back as relative offsets.
    */
   void adjustToken(Token token) {
      RangeRef2 sheetRef = token.getRangeRef();
      RangeRef2 newSheetRef = sheetRef;
      Workbook book;
      int firstSheet;
      int lastSheet;
      if (sheetRef != null) {
         book = sheetRef.store.sheet;
         // A reversed span is put in order; a negative last index (such as -1 or -2) is left as it
         // is.
         if ((firstSheet = sheetRef.startCol) > (lastSheet = sheetRef.endCol) && lastSheet >= 0) {
            int swap = firstSheet;
            firstSheet = lastSheet;
            lastSheet = swap;
         }
      } else {
         // A token without a sheet span refers to the sheet the iterator is on.
         book = this.iterator.book();
         firstSheet = lastSheet = this.iterator.sheetIndex();
      }

      boolean inSource = book == this.sourceBook && firstSheet >= this.sourceFirstSheet && lastSheet <= this.sourceLastSheet;
      boolean inTarget = book == this.targetBook && firstSheet >= this.targetFirstSheet && lastSheet <= this.targetLastSheet;
      // While fresh is set (book names and sheet-level work), relative coordinates are not
      // shifted, and the reversed-end swaps below skip them.
      boolean canShift = !this.fresh;
      // A reference outside both blocks keeps its values unless its holder lies in the target
      // block, where mapping can change its relative offsets.
      if (!inSource && !inTarget && !this.inFocus) {
         return;
      }

      // A move within the same sheets allows the partial edge shifts below; a move to other sheets
      // shifts only a fully covered reference.
      boolean sameSheets = this.sourceBook == this.targetBook && this.sourceFirstSheet == this.targetFirstSheet && this.sourceLastSheet == this.targetLastSheet;
      int row1 = token.getFirstRow();
      int oldRow1 = row1;
      boolean row1Shiftable = true;
      boolean row1Relative = token.isRowRelative();
      if (row1Relative) {
         row1Shiftable = canShift;
         row1 = this.mapRow(row1);
      }

      int col1 = token.getFirstColumn();
      int oldCol1 = col1;
      boolean col1Shiftable = true;
      boolean col1Relative = token.isColumnRelative();
      if (col1Relative) {
         col1Shiftable = canShift;
         col1 = this.mapCol(col1);
      }

      int row2 = token.getLastRow();
      int oldRow2 = row2;
      boolean row2Shiftable = true;
      boolean row2Relative = token.isLastRowRelative();
      if (row2Relative) {
         row2Shiftable = canShift;
         row2 = this.mapRow(row2);
      }

      // Ends that mapping has reversed are swapped back, but only when both are relative or both
      // absolute and both may shift.
      if (row1 > row2 && row1Relative == row2Relative && row1Shiftable && row2Shiftable) {
         int swap = row1;
         row1 = row2;
         row2 = swap;
      }

      int col2 = token.getLastColumn();
      int oldCol2 = col2;
      boolean col2Shiftable = true;
      boolean col2Relative = token.isLastColumnRelative();
      if (col2Relative) {
         col2Shiftable = canShift;
         col2 = this.mapCol(col2);
      }

      if (col1 > col2 && col1Relative == col2Relative && col1Shiftable && col2Shiftable) {
         int swap = col1;
         col1 = col2;
         col2 = swap;
      }

      // A reference spanning every column or every row is remembered here and restored after
      // shifting, so it keeps covering the whole line.
      boolean allCols = col1 == 0 && col2 == 16383;
      boolean allRows = row1 == 0 && row2 == 1048575;
      // A source block spanning every row makes both row ends count as inside without comparing
      // them.
      boolean rowsInside = this.sourceFirstRow == 0 && this.sourceLastRow == 1048575;
      boolean row1Inside = rowsInside;
      boolean row2Inside = rowsInside;
      if (!rowsInside && row1Shiftable && row2Shiftable) {
         row1Inside = row1 >= this.sourceFirstRow && row1 <= this.sourceLastRow;
         row2Inside = row2 >= this.sourceFirstRow && row2 <= this.sourceLastRow;
         // For area operands under shiftMode or deleteMode with a row shift, two edge cases apply.
         // In deleteMode, an area whose end is the row just above the source block also counts
         // that end as inside. Otherwise, an area starting exactly on the source's first row has
         // its start counted as outside. Each case has exceptions tied to firstPass and the
         // holder's position.
         if (!this.neither && this.rowShift != 0 && token.isAreaOperand()) {
            if (this.deleteMode) {
               if (row2 == this.sourceFirstRow - 1 && (!this.firstPass || !inSource || row2 > row1 || row1 != this.curRow || !inTarget || this.curCol < this.sourceFirstCol || this.curCol > this.sourceLastCol)) {
                  row2Inside = true;
               }
            } else if (row1 == this.sourceFirstRow && (!this.firstPass || !inTarget || row2 > row1 || row1 != this.curRow - this.rowShift || !inTarget || this.curCol < this.sourceFirstCol || this.curCol > this.sourceLastCol)) {
               row1Inside = false;
            }
         }

         rowsInside = row1Inside && row2Inside;
      }

      boolean anyRowInside = row1Inside || row2Inside;
      // Columns follow the same rules as rows, using colShift and the source's column bounds.
      boolean colsInside = this.sourceFirstCol == 0 && this.sourceLastCol == 16383;
      boolean col1Inside = colsInside;
      boolean col2Inside = colsInside;
      if (!colsInside && col1Shiftable && col2Shiftable) {
         col1Inside = col1 >= this.sourceFirstCol && col1 <= this.sourceLastCol;
         col2Inside = col2 >= this.sourceFirstCol && col2 <= this.sourceLastCol;
         if (!this.neither && this.colShift != 0 && token.isAreaOperand()) {
            if (this.deleteMode) {
               if (col2 == this.sourceFirstCol - 1 && (!this.firstPass || !inSource || col2 > col1 || col1 != this.curCol || !inTarget || this.curRow < this.sourceFirstRow || this.curRow > this.sourceLastRow)) {
                  col2Inside = true;
               }
            } else if (col1 == this.sourceFirstCol && (!this.firstPass || !inTarget || col2 > col1 || col1 != this.curCol - this.colShift || !inTarget || this.curRow < this.sourceFirstRow || this.curRow > this.sourceLastRow)) {
               col1Inside = false;
            }
         }

         colsInside = col1Inside && col2Inside;
      }

      boolean anyColInside = col1Inside || col2Inside;
      this.overflow = false;
      int origRow1 = row1;
      int origCol1 = col1;
      int origRow2 = row2;
      int origCol2 = col2;
      // Shifting happens only for references into the source block. Leaving the labelled block
      // skips it when a multi-sheet reference would move to other sheets.
      shift:
      if (inSource) {
         if (rowsInside && colsInside) {
            if (!sameSheets && sheetRef != null) {
               // Only a single-sheet reference moving to a single target sheet is rebound, and
               // then to the target's first sheet.
               if (firstSheet != lastSheet || this.targetFirstSheet != this.targetLastSheet) {
                  break shift;
               }

               newSheetRef = this.makeCell(this.targetBook, this.targetFirstSheet, this.targetFirstSheet, this.iterator.book());
            }

            // Each shiftable end moves by the shift; an end that leaves 0..1048575 for rows or
            // 0..16383 for columns sets overflow. Example: rowShift -5 moves row 3 to -2, so the
            // token becomes an error.
            if (row1Shiftable && ((row1 += this.rowShift) < 0 || row1 > 1048575) || row2Shiftable && ((row2 += this.rowShift) < 0 || row2 > 1048575) || col1Shiftable && ((col1 += this.colShift) < 0 || col1 > 16383) || col2Shiftable && ((col2 += this.colShift) < 0 || col2 > 16383)) {
               this.overflow = true;
            }
         } else if (rowsInside && anyColInside && this.rowShift == 0 && !allCols && sameSheets) {
            if (col1Inside) {
               if (col1Shiftable && col1 + this.colShift <= col2) {
                  col1 += this.colShift;
               }
            } else if (col2Shiftable && col2 + this.colShift >= col1) {
               col2 += this.colShift;
            }
         } else if (colsInside && anyRowInside && this.colShift == 0 && !allRows && sameSheets) {
            if (row1Inside) {
               if (row1Shiftable && row1 + this.rowShift <= row2) {
                  row1 += this.rowShift;
               }
            } else if (row2Shiftable && row2 + this.rowShift >= row1) {
               row2 += this.rowShift;
            }
         }
      }

      // Applies to an unshifted reference into the target sheets whose ends were all shiftable, or
      // whose fixed ends span the whole target extent.
      if (inTarget && row1 == origRow1 && row2 == origRow2 && col1 == origCol1 && col2 == origCol2 && (row1Shiftable && row2Shiftable || this.targetFirstRow == 0 && this.targetLastRow == 1048575) && (col1Shiftable && col2Shiftable || this.targetFirstCol == 0 && this.targetLastCol == 16383)) {
         if (row1 >= this.targetFirstRow && row2 <= this.targetLastRow) {
            if (col1 >= this.targetFirstCol && col2 <= this.targetLastCol) {
               // Wholly inside the target block, so the reference is overwritten by the move and
               // becomes an error.
               this.overflow = true;
            } else if (this.preserveEdge) {
               if (col1 < this.targetFirstCol) {
                  if (col2 >= this.targetFirstCol && col2 <= this.targetLastCol) {
                     col2 = this.targetFirstCol - 1;
                  }
               } else if (col2 > this.targetLastCol && col1 <= this.targetLastCol) {
                  col1 = this.targetLastCol + 1;
               }
            }
         } else if (col1 >= this.targetFirstCol && col2 <= this.targetLastCol && this.preserveEdge) {
            // The same trimming for rows, when the reference's columns lie within the target
            // columns.
            if (row1 < this.targetFirstRow) {
               if (row2 >= this.targetFirstRow && row2 <= this.targetLastRow) {
                  row2 = this.targetFirstRow - 1;
               }
            } else if (row2 > this.targetLastRow && row1 <= this.targetLastRow) {
               row1 = this.targetLastRow + 1;
            }
         }
      }

      // curToken is null when adjustToken is reached outside a remap, and then no error token is
      // inserted.
      if (this.overflow && this.curToken != null) {
         this.updateSheetIndex(true);
      } else {
         if (allCols) {
            col1 = 0;
            col2 = 16383;
         }

         if (allRows) {
            row1 = 0;
            row2 = 1048575;
         }

         // Relative ends are stored as offsets from the holder's position again; the masks below
         // wrap negative offsets into their field widths.
         if (row1Relative) {
            row1 -= this.curRow;
         }

         if (col1Relative) {
            col1 -= this.curCol;
         }

         if (row2Relative) {
            row2 -= this.curRow;
         }

         if (col2Relative) {
            col2 -= this.curCol;
         }

         int newRow1 = row1 & 0xfffff;
         int newCol1 = col1 & 0x3fff;
         int newRow2 = row2 & 0xfffff;
         int newCol2 = col2 & 0x3fff;
         // The token is written only when a value or the sheet span changed, and the shared
         // formula is copied first so only the copy is edited.
         if (newRow1 != oldRow1 || newCol1 != oldCol1 || newRow2 != oldRow2 || newCol2 != oldCol2 || newSheetRef != sheetRef) {
            if (this.needsCopy) {
               this.updateSheetIndex(false);
               token = this.curToken;
            }

            token.setFirstRow(newRow1);
            token.setFirstColumn(newCol1);
            token.setLastRow(newRow2);
            token.setLastColumn(newCol2);
            if (newSheetRef != sheetRef) {
               token.bind(newSheetRef);
            }
         }
      }

   }

   /**
    * Both indexes must be non-negative and have a moved sheet in selected; each must be smaller
    * than selected's length.
    */
   boolean isBoundCell(int first, int last) {
      return first >= 0 && last >= 0 && this.selected[first] != null && this.selected[last] != null;
   }

   /**
    * Only references into the source book can be bound to moved sheets.
    */
   boolean isBoundCell(RangeRef2 ref) {
      return ref.store.sheet == this.sourceBook && this.isBoundCell((int)ref.startCol, (int)ref.endCol);
   }

   /**
    * Despite the name, it checks both the row and the column against the target block.
    */
   boolean inRowRange(int row, int col) {
      return row >= this.targetFirstRow && row <= this.targetLastRow && col >= this.targetFirstCol && col <= this.targetLastCol;
   }

   /**
    * Brings the link tables in line with the open books. It drops dependents that are no longer
    * open, replaces drivers that do not have exactly one source, attaches open dependents to their
    * owner's driver, and clamps sheet spans of changed books. Finally it rebinds the selection
    * hooks, schedules a run and clears rebuildPending.
    */
   void rebuildIndexes() {
      int n = this.sheetList.size();

      while (n-- > 0) {
         Hyperlink slot = this.sheetSlotAt(n);

         // Dependents are walked from the end so removing one does not skip the next.
         for (int i = slot.dependentCount(); i-- > 0;) {
            Workbook dependent = slot.dependentAt(i);
            if (!this.cells.contains(dependent)) {
               slot.removeDependent(dependent);
            }
         }

         slot.update(this.host);
      }

      // Each book whose driver does not have exactly one source gets a fresh RecalcDriver before
      // dependents are attached below.
      for (int i = 0; i < this.cells.count(); ++i) {
         Workbook book = this.cells.getBook(i);
         if (book.changeStamp.sources.length != 1) {
            book.changeStamp = new RecalcDriver(book);
         }
      }

      n = this.sheetList.size();

      while (n-- > 0) {
         Hyperlink slot = this.sheetSlotAt(n);
         Workbook owner = slot.sheet;
         if (owner != null && !owner.closed) {
            int d = slot.dependentCount();

            while (d-- > 0) {
               Workbook dependent = slot.dependentAt(d);
               if (!dependent.closed && !owner.changeStamp.hasSource(dependent)) {
                  ((RecalcDriver)owner.changeStamp).attach(dependent);
               }
            }
         }
      }

      // Spans of references into a missing book, or into an open and dirty one, are clamped to the
      // link's sheet count. With three sheets, 1..5 becomes 1..2, 4..1 becomes 2..1 and is swapped
      // to 1..2, and -1..0 becomes -1..-1. The pair -2..-2 is kept.
      for (int i = 0; i < this.cellCount(); ++i) {
         RangeRef2 ref = this.cellAt(i);
         int first = ref.startCol;
         int last = ref.endCol;
         Hyperlink slot = ref.store;
         Workbook book = slot.sheet;
         if (book == null || book.isDirty() && !book.closed) {
            int count = slot.sheetCount();
            if (first >= count) {
               first = count - 1;
            }

            if (last >= count) {
               last = count - 1;
            }

            if (first >= 0 && last >= 0) {
               if (first > last) {
                  int swap = first;
                  first = last;
                  last = swap;
               }
            } else if (first != -2 || last != -2) {
               last = -1;
               first = -1;
            }

            ref.startCol = (short)first;
            ref.endCol = (short)last;
         }
      }

      n = this.hookList.size();

      while (n-- > 0) {
         ((ExternalRef)this.hookList.get(n)).rebind(this);
      }

      this.notifyChange();
      this.rebuildPending = false;
   }

   /**
    * Any failure during the full recalculation is dropped, so callers never see an exception from
    * this method.
    */
   public void invalidateAll() {
      try {
         this.endEvents();
         this.recalcAll(false, false);
      } catch (Throwable e) {
      }

   }

   /**
    * Rebuilds every open book and removes table entries that no rebuild marked. It returns true
    * when the formula index, link table or reference table changed size. With a listener set, it
    * only requests a recalculation and returns false.
    */
   public boolean recalcAll(boolean checkProgress, boolean reindex) throws InterruptedException {
      if (this.listener != null) {
         this.refreshCalc();
         return false;
      }

      // The pools and per-pass state are dropped, so later calls create fresh iterators, parsers,
      // evaluators and writers.
      this.iterator = null;
      this.targetBook = null;
      this.sourceBook = null;
      this.curToken = null;
      this.curFormula = null;
      this.parserPool = null;
      this.evalPool = null;
      this.writerPool = null;
      this.stringPool = null;
      boolean indexChanged = false;
      int oldNodeCount = this.cellIndex.size();
      int oldSlotCount = this.sheetList.size();
      int oldCellCount = this.cellList.size();
      // mark-and-sweep: rebuilding each book marks every entry still in use
      this.cellIndex.reset();
      this.sheetList.beginMark();
      this.cellList.beginMark();
      this.watcherA.beginMark();
      this.watcherB.beginMark();
      this.watcherC.beginMark();
      this.nameList.beginMark();
      this.hookList.beginMark();

      // With checkProgress, the host may raise InterruptedException between books, ending the
      // recalculation before the sweeps.
      for (int i = 0; i < this.cells.count(); ++i) {
         if (checkProgress) {
            this.host.checkInterrupt();
         }

         this.cells.getBook(i).rebuild(true, false, null, true, true, checkProgress, (short)0);
      }

      if (checkProgress) {
         this.host.checkInterrupt();
      }

      // The reference table is swept before the link stores of the surviving references are
      // marked, so a link that only a live reference uses survives the link sweep.
      this.hookList.sweep(0);
      this.nameList.sweep(0);
      this.watcherC.sweep(0);
      this.watcherB.sweep(0);
      this.watcherA.sweep(0);
      this.cellList.sweep(0);
      int r = this.cellCount();

      while (r-- > 0) {
         this.cellAt(r).store.markUsed();
      }

      this.sheetList.sweep(0);
      this.cellIndex.rebuild();
      if (oldNodeCount != this.cellIndex.size() || oldSlotCount != this.sheetList.size() || oldCellCount != this.cellList.size()) {
         indexChanged = true;
      }

      // Each factory list's size is compared before and after its sweep, and a change marks the
      // matching buffers dirty so the next flush rebuilds their slots.
      int oldFactoryCount = this.factoryList.size();
      int oldFactoryCountB = this.factoryListB.size();
      int oldFactoryCountC = this.factoryListC.size();

      try {
         this.factoryList.beginMark();
         this.factoryListB.beginMark();
         this.factoryListC.beginMark();
         this.factoryList.sweep(0);
         this.factoryListB.sweep(0);
         this.factoryListC.sweep(0);
      } finally {
         this.factoryList.endMark();
         this.factoryListB.endMark();
         this.factoryListC.endMark();
         if (oldFactoryCount != this.factoryList.size()) {
            this.markFormatsDirty();
         }

         if (oldFactoryCountB != this.factoryListB.size()) {
            this.markValuesDirty();
         }

         if (oldFactoryCountC != this.factoryListC.size()) {
            this.markStylesDirty();
         }

      }

      this.host.afterRecalc();
      this.recalcPending = false;
      return indexChanged;
   }

   CellIterator2 getIterator() {
      if (this.iterator == null) {
         this.iterator = new CellIterator2(this.cells);
      }

      return this.iterator;
   }

   /**
    * Takes a parser from the pool or makes one, then positions it at the given cell. During a
    * recalculation driven by a listener, it also hands over the secondary and tertiary factories.
    */
   FormulaParser acquireParser(Workbook book, Sheet2 sheet, int row, int col) {
      FormulaParser parser = this.parserPool;
      if (parser != null) {
         this.parserPool = parser.next;
         parser.next = null;
      } else {
         parser = new FormulaParser(this);
      }

      parser.initialize(book, sheet, null, row, col);
      if (this.isRecalcing()) {
         parser.secondBound = this.secondaryFactory;
         parser.thirdBound = this.tertiaryFactory;
         parser.hasThirdBound = true;
         parser.hasSecondBound = true;
      }

      return parser;
   }

   /**
    * Variant for table formulas: no sheet or position, with the visitor as the parser's table
    * reference.
    */
   FormulaParser acquireParser(Workbook book, CellVisitor visitor) {
      FormulaParser parser = this.parserPool;
      if (parser != null) {
         this.parserPool = parser.next;
         parser.next = null;
      } else {
         parser = new FormulaParser(this);
      }

      parser.initialize(book, null, null, 0, 0);
      parser.tableRef = visitor;
      return parser;
   }

   void releaseParser(FormulaParser parser) {
      parser.next = this.parserPool;
      this.parserPool = parser;
   }

   FormulaEvaluator acquireEvaluator(RecalcDriver owner) {
      return this.acquireWalker(owner);
   }

   void releaseEvaluator(FormulaEvaluator evaluator) {
      this.releaseWalker(evaluator);
   }

   /**
    * Evaluators are pooled through their parent field; the owner driver is stored as chainState on
    * every acquire.
    */
   FormulaEvaluator acquireWalker(RecalcDriver owner) {
      FormulaEvaluator evaluator = this.evalPool;
      if (evaluator != null) {
         this.evalPool = evaluator.parent;
         evaluator.parent = null;
      } else {
         evaluator = new FormulaEvaluator(this);
      }

      evaluator.chainState = owner;
      return evaluator;
   }

   /**
    * The evaluator is reset before it goes back to the pool, so no state from one evaluation
    * reaches the next.
    */
   void releaseWalker(FormulaEvaluator evaluator) {
      evaluator.reset();
      evaluator.parent = this.evalPool;
      this.evalPool = evaluator;
   }

   /**
    * The first call builds the shared sink pool; new writers get that same array, and each acquire
    * positions the writer on the formula at (row, col).
    */
   FormulaWriter acquireWriter(Workbook book, Sheet2 sheet, FormulaCell formula, int row, int col) {
      if (this.stringPool == null) {
         int size = 128;
         StringSink[] pool = new StringSink[size];

         for (int i = 0; i < size; ++i) {
            pool[i] = new StringSink();
         }

         this.stringPool = pool;
      }

      FormulaWriter writer = this.writerPool;
      if (writer != null) {
         this.writerPool = writer.next;
         writer.next = null;
      } else {
         writer = new FormulaWriter(this, this.stringPool);
      }

      writer.initialize(book, sheet, formula, row, col);
      return writer;
   }

   final RangeRef2 cellAt(int index) {
      return (RangeRef2)this.cellList.get(index);
   }

   final int cellCount() {
      return this.cellList.size();
   }

   /**
    * The link slot for book is found or created with owner as a dependent, then the span on it is
    * found or created.
    */
   RangeRef2 makeCell(Workbook book, int firstSheet, int lastSheet, Workbook owner) {
      return this.makeCellLink(this.findLink(book, false, null, owner), firstSheet, lastSheet);
   }

   /**
    * Spans are unique per (slot, first, last). A match is reused and its slot index refreshed;
    * otherwise a new span is appended with its index set to the list size.
    */
   RangeRef2 makeCellLink(Hyperlink slot, int firstSheet, int lastSheet) {
      for (int i = 0; i < this.cellList.size(); ++i) {
         RangeRef2 ref = this.cellAt(i);
         if (ref.store == slot && ref.startCol == firstSheet && ref.endCol == lastSheet) {
            ref.assignSlot(i);
            return ref;
         }
      }

      RangeRef2 ref = new RangeRef2(slot, firstSheet, lastSheet);
      ref.assignSlot(this.cellList.size());
      this.cellList.add((Object)ref);
      return ref;
   }

   /**
    * Same search as makeCellLink, but it neither creates an entry nor updates slot indexes.
    */
   RangeRef2 findCell(Hyperlink slot, int firstSheet, int lastSheet) {
      for (int i = 0; i < this.cellList.size(); ++i) {
         RangeRef2 ref = this.cellAt(i);
         if (ref.store == slot && ref.startCol == firstSheet && ref.endCol == lastSheet) {
            return ref;
         }
      }

      return null;
   }

   public final int sheetCount() {
      return this.sheetList.size();
   }

   public final Hyperlink sheetSlotAt(int index) {
      return (Hyperlink)this.sheetList.get(index);
   }

   /**
    * A matching slot is reused, and a dependent it did not have yet requests an index rebuild. A
    * new slot is named after the book, or after name when book is null, and always requests a
    * rebuild.
    */
   public Hyperlink findLink(Workbook book, boolean strictAlias, String name, Workbook dependent) {
      for (int i = 0; i < this.sheetList.size(); ++i) {
         Hyperlink existing = this.sheetSlotAt(i);
         if (existing.matches(book, strictAlias, name)) {
            existing.assignSlot(i);
            if (existing.addDependent(dependent)) {
               this.rebuildPending = true;
            }

            return existing;
         }
      }

      Hyperlink slot = new Hyperlink(this);
      slot.sheet = book;
      slot.valid = strictAlias;
      slot.setName(book == null ? name : book.getName());
      slot.assignSlot(this.sheetList.size());
      slot.addDependent(dependent);
      this.sheetList.add((Object)slot);
      this.rebuildPending = true;
      return slot;
   }

   /**
    * Unlike findLink, it never creates a slot or adds a dependent.
    */
   Hyperlink findSheetSlot(Workbook book) {
      for (int i = 0; i < this.sheetList.size(); ++i) {
         Hyperlink slot = this.sheetSlotAt(i);
         if (slot.matches(book, false, null)) {
            return slot;
         }
      }

      return null;
   }

   /**
    * Refreshes every buffer from last to first, then schedules a run.
    */
   protected void flushSelections(SlotList buffers, SlotList factories) {
      int n = buffers.size();

      while (n-- > 0) {
         this.refreshSelection((ValueBuffer)buffers.get(n), factories);
      }

      this.notifyChange();
   }

   /**
    * One slot is created per factory from the buffer's source. The array is replaced only when it
    * is missing or shorter than the factory count; with three factories and a five-entry array,
    * entries 0..2 are rewritten and 3..4 keep their values.
    */
   protected void refreshSelection(ValueBuffer buffer, SlotList factories) {
      int n = factories.size();
      if (buffer.slots == null || buffer.slots.length < n) {
         buffer.slots = new ValueSlot[n];
      }

      while (n-- > 0) {
         buffer.slots[n] = ((XmlPartFactory)factories.get(n)).create(buffer.source);
      }

   }

   public boolean isRecalcing() {
      return this.listener != null;
   }

   /**
    * Each name is reported at most once, tracked by its notified flag; with no listener set,
    * nothing is reported or marked.
    */
   public void notifyName(DefinedName name) {
      if (!name.notified && this.listener != null) {
         this.listener.onChanged(name);
         name.notified = true;
      }

   }

   /**
    * Equal formulas come back as the instance already in cellIndex, so remapped copies are shared.
    */
   FormulaCell adjustFormula(FormulaCell formula) {
      return this.cellIndex.intern(formula);
   }

   /**
    * An empty pool gets one new compiler first, so acquiring never fails; releasing pushes it back
    * on the pool's head.
    */
   public ExprCompiler acquireCompiler() {
      if (this.compilerPool == null) {
         this.compilerPool = new ExprCompiler(this);
      }

      ExprCompiler compiler = this.compilerPool;
      this.compilerPool = compiler.next;
      compiler.next = null;
      return compiler;
   }

   public void releaseCompiler(ExprCompiler compiler) {
      compiler.next = this.compilerPool;
      this.compilerPool = compiler;
   }

   /**
    * A new ExternalRef is put into hookList, and whatever put returns is handed back.
    */
   public Selection getSelection(Sheet2 sheet, Formula reference, boolean allSheets, boolean allBooks) throws BadArgumentException, EditorErrorCodes {
      return (ExternalRef)this.hookList.put(new ExternalRef(this, sheet, (com.mirafen.biff.RefSource)reference, allSheets, allBooks));
   }

   /**
    * The selection is built from the range's corners, and its names are set from book and title.
    */
   public Selection getSelection(Workbook book, String title, Range range) {
      ExternalRef selection = (ExternalRef)this.hookList.put(new ExternalRef(this, range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), false));
      selection.assignNames(this, book, null, null, title);
      return selection;
   }

   /**
    * Change trackers for a whole book, or for the given ranges of a book.
    */
   public CellFormat getWalker(Workbook book) {
      return new PlainChangeTracker(book);
   }

   public CellFormat getWalker(Workbook book, RangeSet ranges) {
      return new FilteredChangeTracker(book, ranges);
   }

   /**
    * Besides the table's start characters, underscore (95), backslash (92) and the codes -4 and -3
    * may start a name.
    */
   public final boolean isSpecialChar(CharRangeTable table, short c) {
      return table.isStartChar(c) || c == 95 || c == 92 || c == -4 || c == -3;
   }

   /**
    * Besides the table's part and other characters, underscore, dot, backslash, question mark and
    * the codes -4 and -3 may follow in a name.
    */
   public final boolean isNameChar(CharRangeTable table, short c) {
      return table.isPartChar(c) || c == 95 || c == 46 || c == 92 || c == 63 || c == -4 || c == -3 || table.isOtherChar(c);
   }

   public StringSink createSink() {
      return new StringSink();
   }

   /**
    * Drives a Pass in two phases. First it walks every formula cell, remapping matches and storing
    * the result on the cell or on every cell of an array formula. Then, for each open book the
    * pass allows, it handles names (when selected) and, per accepted sheet from last to first,
    * conditional formats, drawing objects, validations and the range formula.
    */
   private void runPass(Pass pass) {
      CellIterator2 iterator = this.getIterator();
      if (iterator.first()) {
         do {
            FormulaCell2 cell = (FormulaCell2)iterator.current();
            if (pass.matches(cell)) {
               pass.visit(iterator, cell);
               FormulaCell formula = cell.formula;
               // An array formula is handled once, at its top-left cell. A cell whose neighbour
               // above or to the left holds the same formula instance is skipped.
               boolean arrayFormula = formula.isArrayFormula();
               if (arrayFormula) {
                  // only the top-left cell of an array formula is processed
                  int row = iterator.row();
                  int col = iterator.col();
                  if (row > 0) {
                     Cell above = iterator.grid().cellAt(row - 1, col);
                     if (above != null && above.getFormula() == formula) {
                        continue;
                     }
                  }

                  if (col > 0) {
                     Cell left = iterator.grid().cellAt(row, col - 1);
                     if (left != null && left.getFormula() == formula) {
                        continue;
                     }
                  }
               }

               this.inFocus = iterator.book() == this.targetBook && iterator.sheetIndex() >= this.targetFirstSheet && iterator.sheetIndex() <= this.targetLastSheet && this.inRowRange(this.curRow, this.curCol);
               FormulaCell updated = pass.remap(cell.book, formula);
               if (updated != formula) {
                  // Changed cells take the book's current change version, so later readers see the
                  // new formula.
                  int version = iterator.book().changeStamp.version;
                  if (arrayFormula) {
                     FormulaCell area = updated;

                     for (int row = area.getFirstRow(); row <= area.getLastRow(); ++row) {
                        for (int col = area.getFirstCol(); col <= area.getLastCol(); ++col) {
                           FormulaCell2 member = (FormulaCell2)iterator.grid().cellAt(row, col);
                           member.formula = updated;
                           member.setVersion(version);
                        }
                     }
                  } else {
                     cell.formula = updated;
                     cell.setVersion(version);
                  }
               }
            }
         } while (iterator.next());
      }

      Sheet books = this.cells;
      int savedRow = this.curRow;
      int savedCol = this.curCol;
      int savedRowShift = this.rowShift;
      int savedColShift = this.colShift;
      boolean savedFocus = this.inFocus;

      for (int i = 0; i < books.count(); ++i) {
         Workbook book = books.getBook(i);
         if (!book.closed && pass.allowsBook(book)) {
            // begin runs once per allowed book and resets the position state before that book's
            // names and sheets.
            pass.begin();
            this.fresh = true;
            // Book names are remapped with no sheet, while fresh is set.
            if (pass.selects(book)) {
               int n = book.getNameTableSize();

               while (n-- > 0) {
                  com.mirafen.biff.DefinedName name = book.getNameAt(n);
                  FormulaCell formula = (FormulaCell)name.value;
                  if (formula != null) {
                     FormulaCell updated = pass.remap(null, formula);
                     if (updated != formula) {
                        name.value = updated;
                     }
                  }
               }
            }

            pass.finish();
            int sheetIndex = book.getSheetCount();

            while (sheetIndex-- > 0) {
               Sheet2 sheet = book.getSheet(sheetIndex);
               if (!pass.acceptsSheet(sheet)) {
                  continue;
               }

               // fresh is set while prepareSheet and apply run, and cleared before the drawing
               // objects, validations and range formula, whose relative parts can shift.
               this.fresh = true;
               if (!pass.selects(book)) {
                  pass.prepareSheet(sheet);
               }

               pass.apply(book, sheet);
               this.fresh = false;

               // Drawing objects that hold a formula (linked cells, macros) hold it as a CellSource.
               for (int j = 0; j < sheet.getObjectList().size(); ++j) {
                  Object object = sheet.getObjectList().get(j);
                  if (object instanceof com.mirafen.biff.CellSource) {
                     com.mirafen.biff.CellSource holder = (com.mirafen.biff.CellSource)object;
                     FormulaCell formula = (FormulaCell)holder.getTarget();
                     if (formula != null) {
                        FormulaCell updated = pass.remap(sheet, formula);
                        if (updated != formula) {
                           holder.setTarget(updated);
                        }
                     }
                  }
               }

               this.iterator.setBook(sheet.workbook);
               this.iterator.setSheet(sheet);
               // Restores the shifts saved before the book loop before the validations are
               // remapped.
               this.rowShift = savedRowShift;
               this.colShift = savedColShift;
               int validationCount = sheet.getValidationCount();

               for (int j = 0; j < validationCount; ++j) {
                  DataValidation validation = sheet.getValidation(j);
                  if (validation != null) {
                     FormulaCell formula1 = (FormulaCell)validation.formula1;
                     if (formula1 != null) {
                        FormulaCell updated = pass.remap(sheet, formula1);
                        if (updated != formula1) {
                           validation.formula1 = updated;
                        }
                     }

                     FormulaCell formula2 = (FormulaCell)validation.formula2;
                     if (formula2 != null) {
                        FormulaCell updated = pass.remap(sheet, formula2);
                        if (updated != formula2) {
                           validation.formula2 = updated;
                        }
                     }
                  }
               }

               FormulaCell rangeFormula = (FormulaCell)sheet.getRangeFormula();
               if (rangeFormula != null) {
                  FormulaCell updated = pass.remap(sheet, rangeFormula);
                  if (updated != rangeFormula) {
                     // A failure to store the updated range formula is ignored, and the sheet
                     // keeps its old one.
                     try {
                        sheet.setProperty(13, updated);
                     } catch (Exception e) {
                     }
                  }
               }

               this.iterator.flush();
               this.iterator.clear();
            }
         }
      }

      // finish runs once more and end runs last, after all books are done.
      pass.finish();
      pass.end();
   }

   public Hyperlink newSheetSlot() {
      return new Hyperlink(this);
   }

   /**
    * If the entry at the index returned by add is not the candidate, an equal slot was already
    * listed. That slot gains the dependent, and the candidate's entries take the indexes of the
    * same texts in it. Every table entry is marked dirty either way.
    */
   public Hyperlink registerSlot(Hyperlink slot, Workbook dependent) {
      Hyperlink candidate = slot;
      int index = this.sheetList.add(candidate);
      candidate.assignSlot(index);
      Hyperlink existing = this.sheetSlotAt(index);
      existing.addDependent(dependent);
      if (existing != candidate) {
         for (int i = 0; i < candidate.sheetCount(); ++i) {
            LinkText entry = candidate.entryAt(i);
            entry.assignSlot(existing.indexOf(entry.text));
         }
      }

      this.markDirtyAll();
      return existing;
   }

   /**
    * Name matching goes through Workbook.namesEqual on host parsers, and both parsers are closed
    * on every path.
    */
   public Hyperlink findSlotByName(String name) {
      StringParser key = this.host.openText(name);

      for (int i = 0; i < this.sheetList.size(); ++i) {
         Hyperlink slot = this.sheetSlotAt(i);
         StringParser other = this.host.openText(slot.getName());
         if (Workbook.namesEqual(key, other, false)) {
            this.host.closeText(other);
            this.host.closeText(key);
            return slot;
         }

         this.host.closeText(other);
      }

      this.host.closeText(key);
      return null;
   }

   public Hyperlink getSlot(int index) {
      return this.sheetSlotAt(index);
   }

   /**
    * Lists slots that are not marked valid and do not match book or its name.
    */
   public ArrayList externalSlots(Workbook book) {
      ArrayList list = new ArrayList<>();

      for (int i = 0; i < this.sheetCount(); ++i) {
         Hyperlink slot = this.sheetSlotAt(i);
         if (!slot.valid && !slot.matches(book, false, book.getName())) {
            list.add(slot);
         }
      }

      return list;
   }

   /**
    * Puts the book's slot first in the table, creating a new one when none exists, and marks it
    * used so the next sweep keeps it.
    */
   public void moveToFront(Workbook book) {
      int index = -1;
      int count = this.sheetList.size();

      for (int i = 0; i < count; ++i) {
         if (book == this.sheetSlotAt(i).getBook()) {
            index = i;
            break;
         }
      }

      if (index == -1) {
         Hyperlink slot = new Hyperlink(this);
         slot.sheet = book;
         slot.markUsed();
         this.sheetList.insert(slot, 0);
      } else {
         Hyperlink slot = (Hyperlink)this.sheetList.get(index);
         this.sheetList.remove(slot);
         this.sheetList.insert(slot, 0);
         slot.markUsed();
      }

   }

   /**
    * Hooks runPass calls in order: matches, visit and remap for each formula cell; then, per book,
    * allowsBook, begin, selects, remap for names, and finish; per sheet, acceptsSheet,
    * prepareSheet, apply and remap; finally finish and end.
    */
   private abstract class Pass {
      abstract boolean matches(FormulaCell2 cell);

      abstract void visit(CellIterator2 iterator, FormulaCell2 cell);

      abstract FormulaCell remap(Sheet2 sheet, FormulaCell formula);

      abstract boolean allowsBook(Workbook book);

      abstract void begin();

      abstract boolean selects(Workbook book);

      abstract void finish();

      abstract boolean acceptsSheet(Sheet2 sheet);

      abstract void prepareSheet(Sheet2 sheet);

      abstract void apply(Workbook book, Sheet2 sheet);

      abstract void end();
   }

   /**
    * Walks every cell of a sheet's whole grid and rewrites the formulas held in style references
    * for remapSheets, storing copies in the book's fonts table.
    */
   class RecalcTask extends FillOperation {
      /**
       * Starts a mark on the book's fonts table before processing, so entries added by finishCell
       * are marked.
       */
      void prepare() {
         this.book.fonts.beginMark();
         this.process(false);
      }

      @Override
      public void adjustCell(CellStyle2 style) {
         // The constructor's settings are expected to route every cell through finishCell instead.
         throw new AssertionError("This wasn't supposed to happen");
      }

      /**
       * A reference value that needs a copy is cloned, and the clone's formula is remapped for the
       * moved sheets. The clone is added to the fonts table and its index is stored on the
       * original. The style then points at the table entry at that index.
       */
      @Override
      public void finishCell(CellStyle2 style) {
         ReferenceValue value = style.getStyleRef();
         if (value != null) {
            if (value.needsCopy()) {
               ReferenceValue copy = (ReferenceValue)value.clone(this.book.getCalcSettings());
               FormulaCell formula = (FormulaCell)value.reference;
               if (formula != null) {
                  FormulaCell updated = CalcEngine.this.resolveFormula(formula);
                  if (updated != formula) {
                     copy.reference = updated;
                  }
               }

               value.assignSlot(this.book.fonts.add(copy));
            }

            // a value that was never put into a workbook's table (slot -1) stays the style's own
            if (value.getSlot() >= 0) {
               style.setStyle(this.book.getFontAt(value.getSlot()));
            }
         }

      }

      RecalcTask(Sheet2 sheet) {
         // Covers rows 0..1048575 and columns 0..16383, keeping styles and without a full loop.
         super(sheet, new Range(0, 0, 1048575, 16383));
         this.keepStyle = true;
         this.fullLoop = false;
      }
   }
}
