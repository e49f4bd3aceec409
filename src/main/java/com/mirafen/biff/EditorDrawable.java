package com.mirafen.biff;

/**
 * Something drawable that reports whether it is visible and which edit style it uses.
 */
public interface EditorDrawable {

	boolean isVisible();

	com.mirafen.ui.TextEditor getStyle();
}
