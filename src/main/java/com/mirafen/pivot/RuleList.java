/*
 * Keeps an ordered list of cell conditions in which a new rule replaces every earlier compatible
 * one, and searches it for the rule that applies at a cell. findFrom and findAfter scan from the
 * newest rule back, so later rules take precedence. Copying builds an empty list with newInstance
 * and fills it from the source's rules in copyFrom.
 */
package com.mirafen.pivot;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableArray;
import com.mirafen.collation.CopyableValue;

public class RuleList extends CopyableArray {
   private final CellCondition.ConditionArray rules = new CellCondition.ConditionArray();

   protected RuleList() {
   }

   protected void addRule(CellCondition m) {
      // Scans from the end so that removing a match never shifts the indices still to visit; rules
      // [a, b, c] with a and c compatible become [b, m].
      int i = this.rules.size();

      while(i-- > 0) {
         CellCondition b = this.rules.getElement(i);
         if (m.isCompatible(b)) {
            this.rules.removeRange(i, 1);
         }
      }

      // The new rule goes last, so the backward searches find it first.
      this.rules.add((Object)m);
   }

   @Override
   public void clear() {
      // Both the base array and the rule list are emptied.
      super.clear();
      this.rules.clear();
   }

   /**
    * Drops every rule whose evaluate returns true, scanning backwards for the same index reason as
    * addRule.
    */
   void removeDone() {
      int i = this.size();

      while(i-- > 0) {
         if (this.ruleAt(i).evaluate()) {
            this.rules.removeRange(i, 1);
         }
      }

   }

   int size() {
      return this.rules.size();
   }

   CellCondition ruleAt(int i) {
      return this.rules.getElement(i);
   }

   @Override
   public CellArray newInstance(CopyInfo info) {
      // The copy starts empty; copyFrom fills in its rules.
      return new RuleList();
   }

   @Override
   protected void copyFrom(CopyableValue other, CopyInfo info) {
      RuleList list = (RuleList)other;
      this.rules.copy(list.rules, info);
   }

   protected void finishAll() {
      int i = this.size();

      // Every rule is refreshed, last to first.
      while(i-- > 0) {
         this.rules.getElement(i).refresh();
      }

   }

   /**
    * The number of rules.
    */
   public int getCount() {
      return this.size();
   }

   public CellCondition get(int i) {
      return this.ruleAt(i);
   }

   /**
    * Adds a pivot-area format rule.
    */
   public void add(CellCondition rule) {
      // Compatible rules already present are removed first.
      this.addRule(rule);
   }

   /**
    * A finder of the rules that apply at the cells of the sheet.
    */
   RuleFinder createFinder(Worksheet owner) {
      return new RuleFinder(owner);
   }

   /**
    * Fixes conditions made on a cache (by field and item index) to the fields and items of a
    * pivot sheet.
    */
   public static final class Binder {
      private final Worksheet sheet;

      public Binder(Worksheet sheet) {
         this.sheet = sheet;
      }

      public Worksheet getSheet() {
         return this.sheet;
      }

      /**
       * The condition itself with its filters bound to the sheet's fields again.
       */
      public CellCondition bind(CellCondition condition) {
         // The condition is changed in place and the same instance is returned.
         condition.refresh();
         return condition;
      }
   }

   final class RuleFinder extends AbstractArray {
      private Worksheet owner;

      /**
       * Returns the newest rule that applies to the owner at this column and row, or null, which
       * includes an empty list.
       */
      CellCondition findFrom(int col, int row) {
         int i = RuleList.this.size();

         while(i-- > 0) {
            CellCondition rule = RuleList.this.ruleAt(i);
            if (rule.appliesTo(this.owner, col, row)) {
               return rule;
            }
         }

         return null;
      }

      /**
       * Returns the newest rule that is the same as a, which may be a itself, or null.
       */
      CellCondition findAfter(CellCondition a) {
         for(int i = RuleList.this.size() - 1; i >= 0; --i) {
            CellCondition b = RuleList.this.ruleAt(i);
            if (b.isSameAs(a)) {
               return b;
            }
         }

         return null;
      }

      /**
       * Tests from the oldest rule onward and stops at the first match; an empty list gives false.
       */
      boolean matchAny(SpillRange spill, CellSpan.ItemList list, int x) {
         int i = 0;

         while(i < RuleList.this.size() && !RuleList.this.ruleAt(i).matchesAt(spill, list, x)) {
            ++i;
         }

         return i != RuleList.this.size();
      }

      RuleFinder(Worksheet owner) {
         this.owner = owner;
      }
   }
}
