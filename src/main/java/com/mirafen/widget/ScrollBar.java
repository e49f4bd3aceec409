package com.mirafen.widget;

import com.mirafen.ui.EditorComponent;

import java.awt.Dimension;

/**
 * A scroll bar a view part places in its component (cursors.CellScrollBar): the part sizes it from
 * its preferred size and shows or hides it with the view's scroll bar settings.
 */
public interface ScrollBar extends EditorComponent
{
	Dimension getPreferredSize();

	void setVisible(boolean visible);
}
