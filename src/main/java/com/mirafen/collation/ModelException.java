package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * A change of the model (a sheet and its drawing objects) that was refused or failed. The drawing
 * layer's methods that make objects declare DocumentException and flush the model before, so a
 * refused change of the model is one of those.
 */
public class ModelException extends DocumentException {
	public ModelException(CellException.ErrorCode code) {
		super(code);
	}
}
