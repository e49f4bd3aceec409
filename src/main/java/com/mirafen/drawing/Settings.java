package com.mirafen.drawing;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.ValueFactory;

/**
 * The settings of the drawing layers of one collation source: the copy context formats of the
 * objects are copied in, and the register of the pictures kept apart from the drawing records.
 */
public class Settings
{
	private static final ValueFactory settings = new ValueFactory()
	{
		@Override
		protected Object create(CollationSource source)
		{
			return new Settings(source);
		}
	};

	private final CollationSource source;
	private final CopyInfo copyInfo = new CopyInfo(CopyInfo.SAME_SOURCE);

	private Settings(CollationSource source)
	{
		this.source = source;
	}

	public static Settings forSource(CollationSource source)
	{
		return (Settings) settings.get(source);
	}

	/**
	 * The copy context of formats copied within the source.
	 */
	public CopyInfo getCopyInfo()
	{
		return copyInfo;
	}

	/**
	 * Registers a picture kept apart from the drawing records.
	 */
	public void add(BinaryResource resource)
	{
		RecordRegistry.forSource(source).add(resource);
	}
}
