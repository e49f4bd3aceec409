/*
 * Drives recalculation for one or more workbooks that share this driver. prepare walks every cell
 * and defined name, marks what changed since the last completed run, and sorts formula cells into
 * three priority buckets. recalc then hands the buckets in turn to the evaluator (passes 0, 1, 2)
 * and repeats pass 2 with a bumped version while repeatPass is set. evaluateCell and evaluateAt
 * run a single formula outside that loop. While a call is running, the busy flag makes every entry
 * point return at once; engine and evaluator are obtained per call and cleared in its finally
 * block, except that an interrupted recalc keeps its evaluator and resume point.
 */
package com.mirafen.formula;

import com.mirafen.biff.Cell;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.CellValue;
import com.mirafen.biff.ChangeStamp;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Expression;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.CollationSource;

public class RecalcDriver extends ChangeStamp {
    /**
     * Below 2 makes prepare rebuild the buckets; prepare sets it to 2 when done.
     */
    short state;
    /**
     * Indexes buckets. Only prepare resets it, and only when state is below 2 (frozen lowers it to
     * 1), so a call that skips the rebuild continues from the pass the previous call left.
     */
    short pass;
    Bucket bucket0, bucket1, bucket2;
    CalcEngine engine;
    boolean busy;
    /**
     * Version reached by the last completed recalc. recalc returns early while it still equals
     * version, and prepare uses it as the change threshold.
     */
    int lastGen;
    FormulaEvaluator evaluator;
    /**
     * Formula cell where the next runLoop starts; null means the head of buckets[pass]. An
     * interrupted recalc stores the evaluator's pendingHead here so it can resume.
     */
    FormulaCell2 current;
    /**
     * Counts runs of pass 2; it restarts at 1 on a fresh run.
     */
    int subIter;

    Bucket[] buckets = new Bucket[3];
   
    /**
     * When set at the end of pass 2, the version is bumped and pass 2 runs again.
     */
    boolean repeatPass;
   
    boolean trackProgress;
    int nowGeneration, todayGeneration;
    double nowSerial, todaySerial;
    CalendarDate dateScratch;
    /**
     * Shared range with error code 5, given to every defined name whose target is missing; prepare
     * creates it lazily.
     */
    static CellRange sharedError;
   
    /**
     * Doubly linked list of formula cells of one priority. Traversal starts at head and follows
     * prev toward tail; add appends at the tail, so cells are visited in the order they were
     * added.
     */
    static class Bucket {
        void add(FormulaCell2 cell) {
            cell.setLevel(priority);
            if(tail == null){
                head = tail = cell;
                cell.prev = cell.next = null;
            } else {
                // The old tail's prev points to the new cell, and the new cell's next points back,
                // so prev stays the forward direction from head.
                tail.prev = cell;
                cell.next = tail;
                cell.prev = null;
                tail = cell;
            }
        }
        void remove(FormulaCell2 cell) {
            // The head has no next neighbour, so head moves to prev; the tail has no prev
            // neighbour, so tail moves to next.
            if(head != cell) cell.next.prev = cell.prev;
            else head = cell.prev;
            if(tail != cell) cell.prev.next = cell.next;
            else tail = cell.next;
            cell.next = cell.prev = null;
        }
        /**
         * Places toAdd just before cell in traversal order, between cell and its old next; when
         * cell is the head, toAdd becomes the new head. The tail never changes, because toAdd
         * never follows cell.
         */
        void insert(FormulaCell2 cell, FormulaCell2 toAdd) {
            toAdd.setPriority(priority);
            FormulaCell2 next = cell.next;
            cell.next = toAdd;
            toAdd.prev = cell;
            toAdd.next = next;
            if(next != null) next.prev = toAdd;
            else head = toAdd;
        }
        FormulaCell2 head, tail;
        short priority;
        /**
         * Only head and tail are dropped; the cells' own links are overwritten when add relinks
         * them.
         */
        void clear() {
            head = tail = null;
        }
        Bucket(short priority) { this.priority = priority; }
    }

    public RecalcDriver(Workbook source) { 
        super(source); 
        // Bucket i has priority i, and buckets aliases the three named fields so recalc can index
        // them by pass.
        buckets[0] = bucket0 = new Bucket((short)0);
        buckets[1] = bucket1 = new Bucket((short)1);
        buckets[2] = bucket2 = new Bucket((short)2);
        this.dateScratch = new CalendarDate(); 
        lastGen = 0;
        // A workbook that already had a change stamp is flagged for a full recalc at the next
        // prepare.
        if(source.changeStamp != null) {
            source.needsFullRecalc = true;
        }
    }

    /**
     * Takes over every workbook of the driver on source. Each workbook, old and new, is flagged
     * for a full recalc. state 0 and lastGen 0 make the next prepare rebuild all buckets.
     * source.changeStamp must be a RecalcDriver.
     */
    public void attach(Workbook source) {
        RecalcDriver builder = (RecalcDriver) source.changeStamp;
        int l1 = sources.length, l2 = builder.sources.length;
        Workbook[] wbs = new Workbook[l1 + l2];
        System.arraycopy(sources, 0, wbs, 0, sources.length);
        for(int i = 0; i < l1; i++) wbs[i].needsFullRecalc = true;
        for(int i = 0; i < l2; i++) {
            Workbook next = builder.sources[i];
            wbs[sources.length + i] = next;
            // Each taken-over workbook now reports to this driver.
            next.changeStamp = this;
            next.needsFullRecalc = true;
        }
        this.sources = wbs;
        this.state = 0;
        this.lastGen = 0;
        markChanged();
    }

    public void prepare() throws InterruptedException {
		// Once version reaches Short.MAX_VALUE a rebuild is forced, and the rebuild sets version
		// back to 2.
		if(version >= Short.MAX_VALUE) state = 0;

		if(state < 2) {
            // Drops the evaluator and resume point left by an interrupted recalc, because the
            // buckets they point into are rebuilt below.
            if(evaluator != null) {
                engine.releaseEvaluator(evaluator);
                evaluator = null;
            }
            current = null;
            // Zeroing lastGen keeps the next recalc from returning early; mgen keeps the old value
            // as the change threshold.
            int mgen = lastGen;
            lastGen = 0;
            
            CollationSource counter = trackProgress ? engine.host : null;
            pass = 0;
            
            // Make sure that all buckets are cleared for the current document
            bucket0.clear();
            bucket1.clear();
            bucket2.clear();
            
            for(int i = 0; i < sources.length; i++) {
                Workbook wb = sources[i];
                boolean force = wb.needsFullRecalc;
                // A forced workbook uses threshold -1, so any change gen of 0 or more counts as
                // changed; otherwise only changes after mgen count.
                int wgen = (force) ? -1 : mgen;
                
                // Loop through all cells
                int sheetCount = wb.sheetCount();
                for(int si = 0; si < sheetCount; si++) {
                    Sheet2 sheet = wb.getSheetForce(si);

                    int rowCount = sheet.getRowStoreCount();
                    for(int cr = 0; cr < rowCount; cr++) {
                        if(counter != null) counter.tick();
                        CellRow row = sheet.getRowAt(cr);
                        if (row == null) continue;
                        int cellCount = row.count();
                        Cell[] cells = row.cells;
                        
                        for(int j = 0; j < cellCount; j++) {
                        	Cell cell = cells[j];
                        	if(cell == null) continue;
                            // Non-formula cells (the else branch) get flag 1 only when the
                            // workbook is not forced and the cell changed after the threshold.
                            if(cell.isFormula()) {
                                FormulaCell2 formula = (FormulaCell2) cell;
                                FormulaCell src = formula.formula;
                                // A formula is dirty when it changed after the threshold or its
                                // formula has flag 2; dirty cells get flag 65535 and clean ones 0.
                                boolean dirty = formula.getChangeGen() > wgen || src.hasFlag2();
                                formula.setGen(0);
                                formula.setFlag(dirty ? 65535 : 0);
                                formula.clearDirty();
                                // Add the cell to the corresponding bucket
                                if(src.hasNoBasicFlags()) {
                                    if(!dirty) formula.setGen(65535);
                                    bucket0.add(formula);
                                } else if(!src.hasFlag1()) bucket1.add(formula);
                                else bucket2.add(formula);
                            } else cell.setFlag(!force && cell.getChangeGen() > wgen ? 1 : 0);
                        }
                    }
                }
                
                int size = wb.getNameTableSize();
                for(int j = 0; j < size; j++) {
                    DefinedName name = wb.getNameAt(j);
                    FormulaCell cell = (FormulaCell)name.getTarget();
                    // A name with no target gets target flag 65535; otherwise its flag is 65535
                    // when its row changed after the threshold or its target has flag 2.
                    name.setTargetFlag(cell == null ? 65535 : 0);
                    name.setFlag(cell != null && (name.getRowGen() > wgen ||
                        cell.hasFlag2()) ? 65535 : 0);
                    
                    // Set values for formula-based and constant-based names appropriately
                    if(cell == null) {
                        // Only a name that switches to the shared error is marked changed; one
                        // that already held it keeps the flag set above.
                        if(sharedError == null) {
                            sharedError = new CellRange(null, null);
                            sharedError.setErrorCode((short) 5);
                        }
                        // If this name's target isn't what it used to be, we have to recalc
                        if(name.result != sharedError) {
                            name.result = sharedError;
                            name.setFlag(65535);
                        }
                        continue;
                    }
                    // When none of the mask bits are set, the name keeps a reusable CellRange
                    // result, and a missing or error result is replaced; otherwise its result is
                    // dropped.
                    if((cell.flags & 0x1b3) == 0) {
                        if(name.result == null || (name.result.isError()))
                            name.result = new CellRange(null, null);
                    } else name.result = null;
                }
                // The full-recalc flag is consumed only after the workbook's cells and names were
                // processed.
                wb.needsFullRecalc = false;
            }
            todayGeneration = nowGeneration = -1;
            // savedVersion becomes 0 when it was at most mgen, and 1 otherwise. version restarts
            // at 2, and state 2 stops later calls from rebuilding until state is lowered again.
            savedVersion = (savedVersion <= mgen) ? 0 : 1;
            this.version = 2;
            this.state = 2;
        }
    }

    /**
     * Evaluates one formula at a sheet position, rebuilding the buckets first if needed, and
     * returns the range under the evaluator's root cursor; returns null while another call is
     * running. Any throwable becomes error code 8 in the returned range (a new range if none was
     * obtained), and on failure the evaluator is dropped instead of being given back to the
     * engine.
     */
    public CellValue evaluateCell(com.mirafen.biff.Formula ref, Sheet2 sheet, int row, int col, boolean isFn, boolean bigTime) {
        CellValue ans = null;
        if(busy) return ans;
        busy = true;
        CellRange data = null;
        boolean succeeded = false;
        try {
            engine = (CalcEngine) sources[0].getRecalcEngine();

            trackProgress = false;
            prepare();
            if(evaluator == null) evaluator = engine.acquireEvaluator(this);
            // bigTime applies to this call only; the finally block resets skipEvaluation.
            evaluator.skipEvaluation = bigTime;
            evaluator.cursor = evaluator.rootCell;
            data = evaluator.cursor.parent;
            evaluator.generation = version;
            evaluator.defaultPriority = version;
            evaluator.evaluateFormula((FormulaCell) ref, sheet, row, col);
            if(isFn) data.resolve(evaluator);
            succeeded = true;
        } catch(Throwable ex) {
            if(data == null) data = new CellRange(null, null);
            data.setErrorCode((short) 8);
        } finally {
            if(evaluator != null) {
        		evaluator.skipEvaluation = false;
        		if(succeeded) engine.releaseEvaluator(evaluator);
        		evaluator = null;
            }
        	engine = null;
            busy = false;
        }
        return data;
    }
    /**
     * Evaluates the formula cell at one position without calling prepare; a throwable sets error
     * code 8 on that cell. Like evaluateCell, it does nothing while busy and gives the evaluator
     * back only after success.
     */
    public void evaluateAt(Sheet2 sheet, int row, int col) {
        if(busy) return;
        busy = true;
        FormulaCell2 form = (FormulaCell2) sheet.getCell(row, col);
        boolean succeeded = false;
        try {
            engine = (CalcEngine) sources[0].getRecalcEngine();
            if(evaluator == null) evaluator = engine.acquireEvaluator(this);
            evaluator.generation = version;
            evaluator.defaultPriority = version;
            evaluator.evaluateSingle(form);
            succeeded = true;
        } catch(Throwable ex) {
            form.setErrorCode((short) 8);
        } finally {
            if(evaluator != null) {
                if(succeeded) engine.releaseEvaluator(evaluator);
                evaluator = null;
            }
            engine = null;
            busy = false;
        }
    }

    public void recalc(boolean trackProgress, boolean uiInitialized) throws InterruptedException {
        // If the calculation has converged during the last call, don't bother recalculating
        if(lastGen == version && state >= 2) return;

        boolean interrupted = false;
        boolean completed = false;
        boolean succeeded = false;
    	if(busy) return;
    	
    	try {
        	busy = true;
        	engine = (CalcEngine) sources[0].getRecalcEngine();
            // Pending events of each workbook are fired, last workbook first, before prepare; a
            // failure in one does not stop the others.
            for(int i = sources.length; i-- > 0; ) {
                try {
                	sources[i].fireEvents();
                } catch(Throwable ex) { }
            }

            this.trackProgress = trackProgress;
            prepare();
            
            // A frozen driver that had reached pass 2 restarts from the head of pass 1, and frozen
            // is then cleared.
            if(frozen) {
                if(pass > 1) {
                    pass = 1;
                    current = null;
                }
                frozen = false;
            }

            if(evaluator == null) evaluator = engine.acquireEvaluator(this);
            // No resume point means a fresh run, so the iteration count and the repeat request
            // start over.
            if(current == null) { subIter = 1; repeatPass = false; }

            evaluator.debugging = trackProgress;
            
            while(true) {
                evaluator.generation = version;
                // Cycle through buckets according to priority
                if(current == null) current = buckets[pass].head;

                evaluator.maxLevel = pass;
                // On versions 2 or lower, passes 0 and 1 use priority 1; pass 2 and later versions
                // use the version itself, e.g. version 5 gives priority 5 in every pass.
                evaluator.defaultPriority = (version <= 2 && pass != 2) ? 1 : version;
                evaluator.pendingHead = current;
                evaluator.runLoop();
                current = null;
                
                // After passes 0 and 1 the next pass starts at its bucket head; clearPriorities
                // does work only after pass 0.
                if(pass < 2) {
                    clearPriorities();
                    pass++;
                    continue;
                }
                
                if(!repeatPass) {
                    succeeded = true;
                    completed = true;
                    break; 
                }
                
                repeatPass = false;
                subIter++;
                // Push the version along and keep evaluating pass2 cells
                version++;
                // Each repeat stamps every unlocked bucket-2 cell with the new version before pass
                // 2 runs again.
                for(FormulaCell2 c2 = bucket2.head; c2 != null; c2 = c2.prev) {
                    if(!c2.isLocked()) c2.setGen(version);
                }
            }
    	} catch(InterruptedException ex) {
            interrupted = true;
            throw ex;
        } catch(Throwable ex) {
            // Any other failure marks the item being evaluated with error code 8 and still counts
            // as completed, so lastGen is saved; the evaluator is then dropped, not given back.
            if(current != null) {
                evaluator.currentItem.setErrorCode((short) 8);
                current = null;
            }
            completed = true;
        } finally {
            if(interrupted) {
                // Remember where we were if you interrupt me:
                current = (evaluator == null) ? null : evaluator.pendingHead;
            } else {
                if(evaluator != null) {
                    if(succeeded) engine.releaseEvaluator(evaluator);
                    evaluator = null;
                }
                // If we made it without interrupting, save our gen
                if(completed) lastGen = version;
            }
            // Every workbook is told whether the run was interrupted; failures here are swallowed
            // so busy is always cleared.
            for(int i = sources.length; i-- > 0; ) {
            	Workbook source = sources[i];
                try {
                    source.recalcAll(interrupted, uiInitialized);
                    if(uiInitialized) source.markModified(false);
                } catch(Throwable ex2) { }
            }
            // changed stays set only after an interruption.
            changed = interrupted;
    		engine = null;
            busy = false;
        }
    }

    /**
     * Runs between passes, and only the end of pass 0 has work: every bucket-0 cell is stamped
     * with gen 65535.
     */
    private void clearPriorities() {
        switch(pass) {
            case 0:
                for(FormulaCell2 cell = bucket0.head; cell != null; cell = cell.prev)
                    cell.setGen(65535);
                break;
        }
    }
}
