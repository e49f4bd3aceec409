package com.mirafen.ui;

/**
 * A text field the cell text is edited in: the edit field of the formula bar, the in-cell editor
 * or the row and column cursor editors. Positions are character offsets in the text.
 */
public interface TextHost extends EditorComponent
{
	String getText();

	void setText(String text);

	int getSelectionStart();

	int getSelectionEnd();

	/**
	 * Selects start..end; start greater than end selects end..start.
	 */
	void select(int start, int end);

	void setCaretPosition(int position);

	/**
	 * Replaces the selection (or inserts at the caret) with text and puts the caret after it.
	 */
	void replaceSelection(String text);

	void requestFocus();

	/**
	 * True while the field has the keyboard focus.
	 */
	boolean isFocus();

	void addListener(TextChangeListener listener);

	void removeListener(TextChangeListener listener);
}
