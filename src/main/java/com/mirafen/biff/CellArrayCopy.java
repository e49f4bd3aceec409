/*
 * Copyable cell array built on CopyableArray over an ArraySource. newInstance clones this object
 * through the copy constructor with the given copy context, and copy defers entirely to the
 * superclass.
 */
package com.mirafen.biff;

import com.mirafen.textlayout.ArraySource;
import com.mirafen.textlayout.CopyableArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class CellArrayCopy extends CopyableArray implements CellArrayKind {

	// wholesale copy constructor
	protected CellArrayCopy(CellArrayCopy other, CopyInfo copyContext) {
		super(other, copyContext);
	}

	public CellArrayCopy(ArraySource array) {
		super(array);
	}

	@Override
	public CellArray newInstance(CopyInfo context) {
		return new CellArrayCopy(this, context);
	}

	@Override
	public void copy(CopyableValue source, CopyInfo copyContext) {
		super.copy(source, copyContext);
	}	
}
