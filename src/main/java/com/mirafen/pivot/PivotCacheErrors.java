/*
 * Defines error keys for pivot cache failures and an error type built from one of them; each key
 * pairs the ErrorKeys class with its own code, and the constructor hands the chosen key to
 * SyncHandle.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;

public class PivotCacheErrors extends SyncHandle {
  public static final CellException.ErrorKey UNSUPPORTED_CACHE           
    = new CellException.ErrorKey(ErrorKeys.class, 0x40000008);
  public static final CellException.ErrorKey INVALID_RECORD           
    = new CellException.ErrorKey(ErrorKeys.class, 0x40000007);
  public static final CellException.ErrorKey INVALID_ITEM           
    = new CellException.ErrorKey(ErrorKeys.class, 0x40000009);
      /**
     * Constructor.
     *
     * @param key error key
     */
    public PivotCacheErrors(CellException.ErrorKey key) {
        super(key);
    }
}
