package com.mirafen.grid;

/**
 * Data put on or taken from the clipboard through a ClipboardService, of one kind.
 */
public abstract class ClipData
{
	public abstract DataKind getKind();
}
