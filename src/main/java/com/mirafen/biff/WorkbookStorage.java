package com.mirafen.biff;

/**
 * The storage side of a workbook: the settings its files are written with unless a save names
 * others.
 */
public class WorkbookStorage
{
	private final Workbook workbook;
	private final WriteSettings settings = new WriteSettings();

	public WorkbookStorage(Workbook workbook)
	{
		this.workbook = workbook;
	}
}
