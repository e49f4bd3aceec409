package com.mirafen.drawing;

import com.mirafen.graphics.Handle;
import com.mirafen.graphics.ShapeCursor;

public interface SelectableShape {
    public boolean isVisible();

    public boolean isEnabled();

    public ShapeCursor getCursor();

    public Handle getHandle();

    public boolean isHovered();

    public boolean isLocked();


    public void setHighlighted(boolean aValue);

    public void reset();

}
