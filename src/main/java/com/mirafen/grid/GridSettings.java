package com.mirafen.grid;

import java.awt.Font;

/**
 * Settings all sheet components of a process share (PrintSource.getSettings): the font the text
 * editors of the components use.
 */
public class GridSettings
{
	private Font editorFont = new Font(Font.DIALOG, Font.PLAIN, 12);

	public GridSettings()
	{
	}

	public Font getEditorFont()
	{
		return editorFont;
	}
}
