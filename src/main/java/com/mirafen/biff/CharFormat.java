package com.mirafen.biff;

/**
 * The document properties of a workbook as the last load or save left them: the file format
 * code (name, e.g. 3 text, 15 Unicode text), the code page the text was read with (start, 1200
 * or 1201 for UTF-16), whether the file came without a name (hidden) and whether it is read-only
 * (locked).
 */
public class CharFormat
{
	public short name;
	public int start;
	public boolean hidden;
	public boolean locked;

	final Workbook workbook;

	public CharFormat(Workbook workbook)
	{
		this.workbook = workbook;
	}

	/**
	 * A copy of the properties; without copyValues only the owner is taken over.
	 */
	public CharFormat(CharFormat source, boolean copyValues)
	{
		this.workbook = source.workbook;
		if (copyValues)
		{
			this.name = source.name;
			this.start = source.start;
			this.hidden = source.hidden;
			this.locked = source.locked;
		}
	}

	/**
	 * The file format code the workbook was read or written in.
	 */
	public int getKind()
	{
		return name;
	}
}
