/*
 * Holds four protection booleans on top of FlaggedRecord's defined bits and moves two of them,
 * locked and hidden, between itself and a FormattedCell. saveTo reads a cell and marks both values
 * defined, loadFrom writes the defined values back to a cell, and syncWith drops a defined mark
 * when a cell disagrees. All three do nothing while the owning sheet reports isLocked.
 */
package com.mirafen.biff;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.Keyed;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FlaggedRecord;
import com.mirafen.core.FormatOwner;
import com.mirafen.drawing.FormattedCell;

public class ProtectionFormat extends FlaggedRecord implements Counter {
   private boolean printing;
   private boolean locked;
   private boolean hidden;
   private boolean readOnly;

   protected ProtectionFormat(ProtectionFormat source, CopyInfo copyInfo) {
      super(source, copyInfo);
   }

   /**
    * readOnly is fixed here and carried over by copy; it makes setPrinting throw.
    */
   public ProtectionFormat(FormatOwner owner, boolean readOnly) {
      super(owner);
      this.readOnly = readOnly;
   }

   @Override
   public void initDefaults() {
      super.initDefaults();
   }

   public Copyable newInstance(CopyInfo copyInfo) {
      return new ProtectionFormat(this, copyInfo);
   }

   public boolean isPrintable() {
      return this.printing;
   }

   public boolean isPreview() {
      return this.locked;
   }

   /**
    * Unlike setCancelled, this refuses the change when readOnly is set, leaving printing and its
    * defined bit untouched.
    */
   public void setPrinting(boolean printing) throws BadArgumentException {
      if (this.readOnly) {
         throw new BadArgumentException();
      } else {
         this.printing = printing;
         this.setDefined(first, true);
      }
   }

   public void setCancelled(boolean locked) {
      this.locked = locked;
      this.setDefined(second, true);
   }

   public String toString() {
      return super.toString();
   }

   @Override
   public void checkKind(Keyed.IdSource kind) throws BadArgumentException {
      if (!(kind instanceof Generator)) {
         throw new BadArgumentException();
      }
   }

   /**
    * The owner must be a DocumentView. Its book is the sheet whose isLocked gates loadFrom, saveTo
    * and syncWith.
    */
   Sheet2 getSheet() {
      return this.getSheetData().book;
   }

   DocumentView getSheetData() {
      return (DocumentView)this.owner;
   }

   boolean isSheetLocked() {
      return this.getSheet().isLocked();
   }

   public void loadFrom(FormattedCell cell) {
      if (!this.isSheetLocked()) {
         if (this.isDefined(second)) {
            cell.setLocked(this.locked);
         }

         // hidden lives in the cell's extra protection, so it is written only to cells that have
         // one.
         if (this.isDefined(third) && cell.hasExtraProtection()) {
            cell.extraProtection.hidden = this.hidden;
         }
      }

   }

   public void saveTo(FormattedCell cell) {
      if (!this.isSheetLocked()) {
         this.setDefined(second, true);
         this.locked = cell.isLocked();
         if (cell.hasExtraProtection()) {
            this.setDefined(third, true);
            this.hidden = cell.extraProtection.hidden;
         }
      }

   }

   public void syncWith(FormattedCell cell) {
      if (!this.isSheetLocked()) {
         if (this.isDefined(second)) {
            // A defined mark survives only while the cell agrees, and once cleared this method
            // never sets it again. So a saveTo on one cell followed by syncWith over further cells
            // leaves defined just the values those cells share.
            this.setDefined(second, this.locked == cell.isLocked());
         }

         if (cell.hasExtraProtection() && this.isDefined(third)) {
            this.setDefined(third, this.hidden == cell.extraProtection.hidden);
         }
      }

   }

   public void copy(CopyableValue value, CopyInfo copyInfo) {
      ProtectionFormat other = (ProtectionFormat)value;
      this.printing = other.printing;
      this.locked = other.locked;
      this.hidden = other.hidden;
      this.readOnly = other.readOnly;
      super.copy(value, copyInfo);
   }

   /**
    * Returns 0 or 1, not an ordering: the inherited result comes first, then 1 if any of the four
    * booleans differ.
    */
   public int compare(CopyableValue value, CopyInfo copyInfo) {
      int result = super.compare(value, copyInfo);
      if (result != 0) {
         return result;
      } else {
         ProtectionFormat other = (ProtectionFormat)value;
         return this.locked == other.locked && this.printing == other.printing && this.hidden == other.hidden && this.readOnly == other.readOnly ? 0 : 1;
      }
   }
}
