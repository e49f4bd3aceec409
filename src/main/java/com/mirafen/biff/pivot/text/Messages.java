package com.mirafen.biff.pivot.text;

import com.mirafen.collation.CollationSource;
import com.mirafen.resources.pivot.text.PageCache;

/**
 * The pivot caption table as the pivot sheet reads it: the ids are those of PageCache, whose
 * shared instance for the source's country holds the texts.
 */
public final class Messages {
   private final PageCache table;

   private Messages(PageCache table) {
      this.table = table;
   }

   public static Messages of(CollationSource source) {
      return new Messages(PageCache.obtain(source));
   }

   public String getString(int id) {
      return table.getText(id);
   }

   /**
    * The texts of the eleven ids from id on, one for each summary function.
    */
   public String[] getStrings(int id) {
      String[] texts = new String[11];
      for (int i = 0; i < texts.length; i++) {
         texts[i] = table.getText(id + i);
      }
      return texts;
   }
}
