package com.mirafen.ui;

/**
 * An AWT component that a sheet component hosts for editing (the edit field of the formula bar,
 * the in-cell editor, a popup list). The component's input goes to the controller with the
 * editor component it came from; the sheet component finds it by walking up the parents of the
 * event's source.
 */
public interface EditorComponent
{
	/**
	 * Places the component in the coordinates of its container.
	 */
	void setBounds(int x, int y, int width, int height);

	/**
	 * Called when the component is taken off its container: frees what it holds.
	 */
	void destroy();
}
