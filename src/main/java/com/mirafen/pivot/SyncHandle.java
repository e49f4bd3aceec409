package com.mirafen.pivot;

import com.mirafen.CellException;

/**
 * Failure of a pivot operation. It carries the error key whose message id, under the key's
 * message class, describes the failure.
 */
public class SyncHandle extends com.mirafen.collation.CollationException {
	private static final long serialVersionUID = 1L;

	public SyncHandle(CellException.ErrorKey key) {
		super(key);
	}
}
