/*
 * The visibility, enabled, hover, lock and highlight state, cursor and handle of a shape that can
 * be selected, plus reset.
 */
package com.mirafen.drawing;

import com.mirafen.ui.Handle;

public interface SelectableShape {
    public boolean isVisible();

    public boolean isEnabled();

    public java.awt.Cursor getCursor();

    public Handle getHandle();

    public boolean isHovered();

    public boolean isLocked();


    public void setHighlighted(boolean aValue);

    public void reset();

}
