/*
 * Supplies a name and looks up a name's index; both may throw CellException.
 */
package com.mirafen.biff;

import com.mirafen.CellException;

public interface NameResolver {
   public String getName() throws CellException;

   public int indexOfName(String name) throws CellException;
}
