package com.mirafen.cursors;

import java.awt.event.MouseEvent;

/**
 * A step of a drag that started in a sheet component (DragDropSupport): the button was released
 * (type 1) or pressed (2), or the pointer was dragged (3) or moved (4), at x, y in the target's
 * coordinates.
 */
public class DragDropEvent
{
    public static final int RELEASED = 1;
    public static final int PRESSED = 2;
    public static final int DRAGGED = 3;
    public static final int MOVED = 4;

    private final int type;
    private final Object source;
    private final DragDropTarget target;
    private final MouseEvent mouseEvent;
    private final int x;
    private final int y;
    private final boolean keepsFocus;
    private final DragDropSupport session;

    DragDropEvent(DragDropSupport session, int type, Object source, DragDropTarget target,
                  MouseEvent mouseEvent, int x, int y, boolean keepsFocus) {
        this.session = session;
        this.type = type;
        this.source = source;
        this.target = target;
        this.mouseEvent = mouseEvent;
        this.x = x;
        this.y = y;
        this.keepsFocus = keepsFocus;
    }

    public int getType() {
        return type;
    }

    /** what is dragged (the handle of the drag's mouse mode), null for nothing */
    public Object getSource() {
        return source;
    }

    public DragDropTarget getTarget() {
        return target;
    }

    /** the mouse event the step was made from */
    public MouseEvent getMouseEvent() {
        return mouseEvent;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /** true when the target should not take the focus when the drag ends on it */
    public boolean keepsFocus() {
        return keepsFocus;
    }

    /** keeps the rest of the drag on this event's target, wherever the pointer goes */
    public void capture() {
        session.capture(target);
    }
}
