package com.mirafen.print;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Handle;

/**
 * Base of the print settings of a sheet (its header and footer). It keeps the locale the
 * settings were given their defaults in; a subclass tells its owner of changes through touch.
 */
public abstract class PageSettings extends AbstractArray
{
	/**
	 * The locale the default texts were taken in, or null before initDefaults.
	 */
	protected Handle context;

	public PageSettings()
	{
	}

	/**
	 * Gives the settings their defaults for the locale of context.
	 */
	public void initDefaults(Handle context)
	{
		this.context = context;
	}

	/**
	 * Tells the owner that the settings changed.
	 */
	public abstract void touch();

	@Override
	public void copy(CopyableValue v, CopyInfo info)
	{
		context = ((PageSettings) v).context;
		super.copy(v, info);
	}
}
