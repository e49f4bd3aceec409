/*
 * Error type for pivot field problems, built either with no key or with one of three error keys
 * that pair the ErrorKeys class with a code and pass through to ErrorBase.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.collation.ErrorBase;

public class PivotFieldErrors extends ErrorBase
{
	public PivotFieldErrors( )
	{
	}
	
	public PivotFieldErrors( CellException.ErrorKey key )
	{
		super( key );
	}	

	public static final CellException.ErrorKey INVALID_FORMAT =
			new CellException.ErrorKey( ErrorKeys.class, 1 );

	public static final CellException.ErrorKey INVALID_LAYOUT =
			new CellException.ErrorKey( ErrorKeys.class, 1 );
	
	public static final CellException.ErrorKey INVALID_STYLE =
			new CellException.ErrorKey( ErrorKeys.class, 1 );
	
}
