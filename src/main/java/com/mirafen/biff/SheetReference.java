package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * The sheet a cached formula is evaluated on, and whether its references are local to that
 * sheet (without a sheet name) or may point into other sheets.
 */
public class SheetReference extends AbstractArray {
   private Sheet2 sheet;
   private boolean local;

   public SheetReference(Sheet2 sheet, boolean local) {
      this.sheet = sheet;
      this.local = local;
   }

   protected SheetReference(SheetReference source, CopyInfo info) {
      super(source, info);
   }

   @Override
   protected void copyFrom(CopyableValue value, CopyInfo info) {
      SheetReference other = (SheetReference) value;
      local = other.local;
      sheet = other.sheet;
      super.copyFrom(value, info);
   }

   public Sheet2 getSheet() {
      return sheet;
   }

   public boolean isLocal() {
      return local;
   }
}
