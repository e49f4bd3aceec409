/*
 * Hands out record keys that no record of its sheet uses yet, by probing the sheet with a counter
 * that only grows. A copy maps the sheet through CopyInfo and starts its counter again at 0.
 */
package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableBase;


public class IndexAllocator extends CopyableBase {
   private int index = 0;
   private final Sheet table;

   IndexAllocator(Sheet table) {
      this.table = table;
   }

   protected IndexAllocator(IndexAllocator source, CopyInfo info) {
      super(source, info);
      this.table = (Sheet)CellRefUtil.copyValue((CellArray)source.table, info);
   }

   protected IndexAllocator copyWith(CopyInfo info) {
      return new IndexAllocator(this, info);
   }

   int nextFreeIndex() {
      // Example: with keys 1 and 2 taken and index 0, the loop probes 1, 2 and 3 and returns 3.
      // The next call starts probing at 4.
      while(this.table.findRecordByKeySafe(++this.index) != null) {
      }

      return this.index;
   }

   int findFreeIndex(int candidate) {
      return this.table.findRecordByKeySafe(candidate) == null ? candidate : this.nextFreeIndex();
   }

   @Override
   protected CellArray createCopy(CopyInfo info) {
      return this.copyWith(info);
   }
}
