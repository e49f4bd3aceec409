package com.mirafen.resources.pivot.text;

/**
 * Loads the localized variant of a resource table: the class named after the base table with the
 * country code appended (PageCache_49 for code 49), or the base table itself when no such class
 * exists.
 */
public final class LocalizedLoader {
   private LocalizedLoader() {
   }

   public static Object load(Class<?> base, int countryCode) throws ReflectiveOperationException {
      Class<?> type;
      try {
         type = Class.forName(base.getName() + "_" + countryCode, true, base.getClassLoader());
      }
      catch (ClassNotFoundException e) {
         type = base;
      }
      if (!base.isAssignableFrom(type)) {
         type = base;
      }
      return type.getDeclaredConstructor().newInstance();
   }
}
