package com.mirafen.biff;

/**
 * What a save writes: the file format, the write settings (encoding, protection) and the
 * application name, version and file type stamped into a BIFF file.
 */
public class SaveOptions
{
	/**
	 * The kind of document stamped into the BOF record; 0 means the default, a workbook.
	 */
	public static class FileType
	{
		public static final FileType DEFAULT = new FileType((short) 0);
		public static final FileType WORKBOOK = new FileType((short) 2);

		private final short code;

		public FileType(short code)
		{
			this.code = code;
		}

		public short getCode()
		{
			return code;
		}
	}

	/**
	 * Name and version of the application that writes the file (at most 15 characters each)
	 * and the file type.
	 */
	public static class FileInfo
	{
		private final String name;
		private final String version;
		private final FileType type;

		public FileInfo(String name, String version, FileType type)
		{
			this.name = name;
			this.version = version;
			this.type = type != null ? type : FileType.DEFAULT;
		}

		public String getName()
		{
			return name;
		}

		public String getVersion()
		{
			return version;
		}

		public FileType getType()
		{
			return type;
		}
	}

	private final SaveFormat format;
	private final WriteSettings settings;
	private final FileInfo fileInfo;

	public SaveOptions(SaveFormat format)
	{
		this(format, null, null);
	}

	public SaveOptions(SaveFormat format, WriteSettings settings)
	{
		this(format, settings, null);
	}

	public SaveOptions(SaveFormat format, WriteSettings settings, FileInfo fileInfo)
	{
		this.format = format != null ? format : SaveFormat.NATIVE;
		this.settings = settings;
		this.fileInfo = fileInfo != null ? fileInfo : new FileInfo(null, null, FileType.DEFAULT);
	}

	public SaveFormat getFormat()
	{
		return format;
	}

	/**
	 * The write settings for a workbook kept in the given storage: the settings given to these
	 * options, or the default settings when none were given.
	 */
	public WriteSettings getSettings(WorkbookStorage storage)
	{
		return settings != null ? settings : new WriteSettings();
	}

	public FileInfo getFileInfo()
	{
		return fileInfo;
	}
}
