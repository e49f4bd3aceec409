/*
 * Contract for the states a RangeSet keeps: each reports a kind and an evaluator sink, and can be
 * cleared, activated, deactivated, recalculated and finished.
 */
package com.mirafen.biff;

import com.mirafen.collation.Copyable;

public interface EditState
extends Copyable{
   short getKind();
   void clear();
   Evaluator getSink();
   void activate();
   void deactivate();
   void recalculate();
   void finish();
}
