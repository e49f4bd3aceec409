package com.mirafen.collation;

import com.mirafen.CellException;

/**
 * A drawing object could not be made from the data given (a picture that can not be read): an
 * edit of the drawing layer that was refused.
 */
public class DocumentException extends EditException {
	public DocumentException(CellException.ErrorCode code) {
		super(code);
	}
}
