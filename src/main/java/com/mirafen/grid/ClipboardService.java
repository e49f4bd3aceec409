package com.mirafen.grid;

import com.mirafen.collation.ClipboardException;

/**
 * The clipboard as the views use it (cursors.ClipboardAccess over the AWT clipboard).
 */
public interface ClipboardService
{
	boolean hasFormat(DataKind kind);

	/** empties the clipboard */
	void clear();

	/** the data of the kind on the clipboard; throws when there is none */
	ClipData getContent(DataKind kind) throws ClipboardException;

	void setContent(ClipData content);
}
