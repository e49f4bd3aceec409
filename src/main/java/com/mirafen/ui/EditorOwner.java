package com.mirafen.ui;

/**
 * A component that belongs to a text editor (TextEditor.getOwner): the sheet window hands the
 * keys and focus changes of such a component to the edit that made it.
 */
public interface EditorOwner
{
}
