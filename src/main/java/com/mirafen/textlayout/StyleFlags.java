package com.mirafen.textlayout;

import com.mirafen.collation.AttributeException;
import com.mirafen.collation.AttributeGroup;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.FlaggedRecord;
import com.mirafen.core.FormatOwner;

/**
 * The style flags of a format state: flag options, each defined once set or while all cells read
 * agree on it.
 */
public abstract class StyleFlags extends FlaggedRecord
{
	protected StyleFlags(FormatOwner owner)
	{
		super(owner);
	}

	protected StyleFlags(StyleFlags source, CopyInfo info)
	{
		super(source, info);
	}

	/** whether the key names an option of this holder */
	public abstract boolean hasKey(AttributeGroup.Key key);

	/** the value of the style flag */
	public abstract boolean isFlagSet();

	/** sets the style flag and defines it */
	public abstract void setFlag(boolean flag);

	/**
	 * Sets the options from a mask of option bits; a bit that names no option is refused.
	 */
	public abstract void setMask(short mask) throws AttributeException;
}
