/*
 * An edit state tied to one RangeSet that does its work in doRun only when marked dirty and never
 * re-entrantly. clear, activate and deactivate all set the dirty flag, and execute runs the
 * prepare hook, then doRun, then clears the flag. setActive(true) makes this the owner's active
 * state, while setActive(false) cancels the owner's active state and marks this dirty.
 * requestUpdate only flags the owner for a later recalculation.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public abstract class AbstractEditState
extends AbstractArray
implements EditState {
   /**
    * Guards execute against a nested call made from inside doRun.
    */
   private boolean inProgress = false;
   private boolean dirty = false;
   private RangeSet owner;
   
	protected AbstractEditState(
		 RangeSet owner){
		super();
      this.owner = owner;
	}
	
   @Override
   public void clear() {
      super.clear();
   	dirty = true;
   }

   @Override
   protected void copyState(
    CopyableValue from, CopyInfo info){
      this.dirty = ((AbstractEditState)from).dirty;
		super.copyState( from, info);
   }

   public final RangeSet getOwner(){
      return this.owner;
   }

   public final void activate() {
      dirty = true;
   }

   public final void requestUpdate(){
      owner.markPending();
   }

   public final boolean isActive(){
      return this.owner.getActiveState() == this;
   }
   
   protected abstract void doRun();

   protected final void setActive( boolean active) {
      if( active != isActive()) {
        if( active) {
            owner.setActiveState(
               this);
        }
        else {
            owner.cancelActive();
            activate();
        }
      }
     }

   public final void deactivate() {
      activate();
   }

   public final void execute() {
      prepare();
      if( !dirty || inProgress)
         return;
      inProgress = true;
      
      doRun();
      dirty = false;
      inProgress = false;
   }

   protected void prepare() {
   }
   
}
