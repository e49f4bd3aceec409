package com.mirafen.pivot;

import com.mirafen.collation.Cache;
import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Record;
import com.mirafen.resources.pivot.text.LocalizedLoader;

/**
 * Message table of the pivot errors and default pivot names. The ids are 0x40000000 plus the key
 * index; the values are kept empty.
 */
public class ErrorKeys extends Record
      implements Record.Listener {

   @Override
   public String getText(int id) {
      int index = findIndex(id, 1073741824);
      return index >= 0 ? values[index] : null;
   }

   public String getString(int id) {
      return getText(id);
   }

   public static ErrorKeys of(CollationSource w) {
      return ofCountry(w, w != null ? w.getCountryCode() : 0);
   }

   // Returns the shared instance for the country code, loading and caching it on first use.
   public static ErrorKeys ofCountry(CollationSource w, int countryCode) {
      if (countryCode == 0) {
         countryCode = FormulaCodec.backendCount();
      }
      ErrorKeys r = null;
      if (w != null) {
         r = (ErrorKeys)w.findRecord(cacheId, 0, countryCode);
      }
      if (r == null) {
         synchronized (pool) {
            CollationBase temp = pool.find(0, countryCode);
            if (temp == null) {
               try {
                  r = (ErrorKeys)LocalizedLoader.load(ErrorKeys.class, countryCode);
               }
               catch (Throwable e) {
                  r = new ErrorKeys();
               }
               r.backEndId = countryCode;
               pool.add(r);
            }
            else {
               r = (ErrorKeys)temp;
            }
         }
         if (w != null) {
            w.addRecord(r);
         }
      }
      return r;
   }

   public ErrorKeys() {
      super(cacheId);
   }

   /**
    * One key a message id from 0x40000000 to 0x4000003F; the keys and values stay empty.
    */
   protected static final String[] keys = new String[64];
   protected static final String[] emptyKeys = new String[0];
   private static final String[] values = new String[keys.length];
   static {
      java.util.Arrays.fill(keys, "");
      java.util.Arrays.fill(values, "");
   }
   private static int cacheId = nextId();
   private static Cache pool = new Cache(4);
}
