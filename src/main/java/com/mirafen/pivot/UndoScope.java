/*
 * Pairs an UndoableEdit captured from the workbook's state with an undo step. complete runs a
 * given step and then marks the scope done. release undoes the edit only when complete has not
 * finished, then disposes it. If the step throws, done stays false, so a later release rolls the
 * state back.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.UndoableEdit;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.OperationException;

public class UndoScope {
	private final UndoStep owner;
	
	private final UndoableEdit scope;

	private boolean done;
	
	private UndoScope(UndoStep step, UndoableEdit scope) {
		this.owner = step;
		this.scope = scope;
	}
	
	protected static UndoScope create(UndoStep step, Workbook book) {
		return new UndoScope(step, UndoableEdit.fromState(book)); 
	}
	
	protected void complete(UndoStep current) 
					throws OperationException, SyncHandle, CellException {
		
		if(current != null) {
			current.run();
		}
		// Reached only when the step returns without throwing; a null step still counts as
		// completed.
		done = true;
	}
	
	protected void completeDefault() 
			throws OperationException, SyncHandle, CellException {
	
		complete(owner);
	}
	
	// Rolls the edit back unless it was completed, then disposes it
	protected void release() {
		if(scope != null) {
			if(!done) {
				scope.undo();
			}
			
			scope.dispose();
		}
	}
	
	public static interface UndoStep {
		public void run()
				throws OperationException, SyncHandle, CellException;	
	}
}
