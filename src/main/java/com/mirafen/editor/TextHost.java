package com.mirafen.editor;

/**
 * A rich text editor a sheet component hosts for the text of a drawing object (cursors.RichTextPane).
 * Its mouse input goes to the sheet only while isMouseEnabled is true; while the text is being
 * edited the editor takes the mouse itself.
 */
public interface TextHost
{
	/** the text component that holds the edited document */
	Object asTextHost();

	boolean isMouseEnabled();
}
