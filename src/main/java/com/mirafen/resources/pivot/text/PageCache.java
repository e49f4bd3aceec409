/*
 * Supplies one shared text record per country code, held in the parallel keys and values arrays.
 * obtainFor first asks the collation source for a record it already holds, then checks a
 * class-wide pool guarded by its own lock, and only then loads a new instance. The result is added
 * to the source so later lookups stop at the first step.
 */
package com.mirafen.resources.pivot.text;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Cache;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Record;

public class PageCache extends Record
      implements Record.Listener {

   /**
    * findIndex resolves id to a position in values; a negative result means the id is unknown, and
    * null is returned.
    */
   @Override
   public String getText(int id) {
      int index = findIndex(id, 1073741824);
      return index >= 0 ? values[index] : null;
   }

   /**
    * A null source is looked up with code 0, which obtainFor replaces with
    * FormulaCodec.backendCount().
    */
   public static PageCache obtain(CollationSource w) {
      return obtainFor(w, w != null ? w.getCountryCode() : 0);
   }

   // Returns the shared instance for the country code, loading and caching it on first use.
   public static PageCache obtainFor(CollationSource w, int countryCode) {
      // Zero never reaches the pool, because it is swapped for FormulaCodec.backendCount() first,
      // so 0 and that value share one instance.
      if (countryCode == 0) {
         countryCode = FormulaCodec.backendCount();
      }
      PageCache r = null;
      if (w != null) {
         r = (PageCache)w.findRecord(cacheId, 0, countryCode);
      }
      if (r == null) {
         // Lookup and insertion happen under one lock on pool, so concurrent callers for the same
         // code get the same instance.
         synchronized (pool) {
            CollationBase temp = pool.find(0, countryCode);
            if (temp == null) {
               try {
                  r = (PageCache)LocalizedLoader.load(PageCache.class, countryCode);
               }
               catch (Throwable e) {
                  // Any load failure falls back to a plain instance, which is still pooled, so
                  // loading is not retried for that code.
                  r = new PageCache();
               }
               r.backEndId = countryCode;
               pool.add(r);
            }
            else {
               r = (PageCache)temp;
            }
         }
         // Registering the record lets the next call with this source return from findRecord
         // without touching the pool.
         if (w != null) {
            w.addRecord(r);
         }
      }
      return r;
   }

   public PageCache() {
      super(cacheId);
   }

   /**
    * Indexed in step with values, so a key and its text share one position.
    */
   protected static final String[] keys = {"rscDefaultField", "rscDefaultFormula", "rscMemberBlank", "",
         "rscEmptyAreaGT", "rscMultiDataGT", "", "", "rscMultiDataST", "rscCalculatedField",
         "rscCalculatedItem", "rscSolveOrder", "rscField", "", "rscFormula", "", "",
         "", "", "", "", "", "", "", "rscDataString",
         "rscSubtotalAreaTitles", "rscSummarySumTitle", "rscSummaryCountTitle", "rscSummaryAverageTitle",
         "rscSummaryMaxTitle", "rscSummaryMinTitle", "rscSummaryProductTitle", "rscSummaryCountATitle",
         "rscSummaryStdDevTitle", "rscSummaryStdDevpTitle", "rscSummaryVarTitle", "rscSummaryVarpTitle",
         "rscOlapMinutesMask", "rscOlapHoursMask", "rscOlapDaysMask", "rscOlapMonthsMask", "rscOlapQuartersMask",
         "rscOlapYearsMask", "rscOlapGroupMask"};
   protected static final String[] emptyKeys = new String[0];
   private static final String[] values = {"", "", "",
         "", "", "", "",
         "", "", "",
         "", "", "", "",
         "", "", "",
         "",
         "",
         "", "",
         "", "", "", "",
         "", "",
         "", "", "", "",
         "", "", "", "",
         "", "", "", "",
         "", "", "", "",
         ""};
   /**
    * Assigned once at class initialization. It serves both as the record id passed to the Record
    * constructor and as the key for findRecord.
    */
   private static int cacheId = nextId();
   private static Cache pool = new Cache(4);
}
