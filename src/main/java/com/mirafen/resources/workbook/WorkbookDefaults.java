/*
 * Supplies one shared text record per country code for four workbook-level default names, and
 * getText(id, arg) fills in a placeholder. Instances are looked up in the collation source, then
 * in a locked class-wide pool, and are created and pooled on a miss.
 */
package com.mirafen.resources.workbook;

import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.Cache;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Record;

public class WorkbookDefaults extends Record implements Record.Listener {

   @Override
   public String getText(int country) {
      int i = findIndex(country, 1073741824);
      return i >= 0 ? values[i] : null;
   }

   /**
    * The text of id with arg put in for its place holder (%1), e.g. a default chart or series
    * name and its number; null when there is no such text.
    */
   public String getText(int id, String arg) {
      String text = getText(id);
      // Every %1 is replaced: with text "Chart %1" and arg "2" the result is "Chart 2", and a null
      // arg removes the placeholder.
      return text == null ? null : text.replace("%1", arg != null ? arg : "");
   }

   public static WorkbookDefaults obtain(CollationSource w) {
      return obtainFor(w, w != null ? w.getCountryCode() : 0);
   }

   public static WorkbookDefaults obtainFor(CollationSource w, int country) {

      // Zero is replaced by FormulaCodec.backendCount() before any lookup, so both values map to
      // one pooled instance.
      if (country == 0) {
         country = FormulaCodec.backendCount();
      }
      WorkbookDefaults r = null;
      if (w != null) {
         r = (WorkbookDefaults)w.findRecord(cacheId, 0, country);
      }
      if (r == null) {
         synchronized (pool) {
            CollationBase temp = pool.find(0, country);
            // A new instance is created directly, with no resource loading. It is stamped with the
            // country and pooled while the lock is still held.
            if (temp == null) {
               try {
                  r = new WorkbookDefaults();
               }
               catch (Throwable e) {
                  r = new WorkbookDefaults();
               }
               r.backEndId = country;
               pool.add(r);
            }
            else {
               r = (WorkbookDefaults)temp;
            }
         }
         // Adding the record to the source makes the next lookup through this source succeed at
         // findRecord without locking the pool.
         if (w != null) {
            w.addRecord(r);
         }
      }
      return r;
   }

   public WorkbookDefaults() {
      super(cacheId);
   }

   /**
    * Positions here line up with values, which holds one text per key.
    */
   protected static final String[] keys = {"rscDefaultWorkbookName", "rscDefaultSheetName", "rscDefaultChartName", "rscChartName"};

   protected static final String[] emptyKeys = new String[0];

   private static final String[] values = {"", "", "", ""};

   /**
    * Taken once at class initialization; it identifies this record type in the source's record
    * lookup and in the Record constructor.
    */
   private static int cacheId = nextId();

   private static Cache pool = new Cache(4);
}
