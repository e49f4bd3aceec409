package com.mirafen.cursors;

import com.mirafen.grid.DragHandler;
import com.mirafen.grid.MouseMode;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

/**
 * A drag out of a sheet component: from the press that started it until the button is released,
 * every mouse event of the application becomes a DragDropEvent for the target, in the target's
 * coordinates; the cursor the target answers with is shown on the component under the pointer.
 */
public class DragDropSupport implements AWTEventListener
{
    private final Object dragged;
    private DragDropTarget target;
    private boolean captured;
    private Component lastComponent;
    private Cursor lastCursor;

    private DragDropSupport(Object dragged, DragDropTarget target) {
        this.dragged = dragged;
        this.target = target;
    }

    /**
     * Starts the drag of mode's drag source, begun by the press trigger, with cursor shown until
     * the target answers; nothing happens without a target or a trigger.
     */
    public static void startDrag(MouseMode mode, Cursor cursor, DragDropTarget target, MouseEvent trigger) {
        if (target == null || trigger == null) {
            return;
        }
        DragHandler handler = mode != null ? mode.getDragHandler() : null;
        DragDropSupport session = new DragDropSupport(handler != null ? handler.getDragSource() : null, target);
        Component source = trigger.getComponent();
        if (source != null && cursor != null) {
            session.showCursor(source, cursor);
        }
        Toolkit.getDefaultToolkit().addAWTEventListener(session,
                AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        session.deliver(DragDropEvent.PRESSED, trigger);
    }

    void capture(DragDropTarget target) {
        this.target = target;
        captured = true;
    }

    public void eventDispatched(AWTEvent event) {
        if (!(event instanceof MouseEvent)) {
            return;
        }
        MouseEvent mouse = (MouseEvent) event;
        switch (mouse.getID()) {
            case MouseEvent.MOUSE_DRAGGED:
                deliver(DragDropEvent.DRAGGED, mouse);
                break;
            case MouseEvent.MOUSE_MOVED:
                deliver(DragDropEvent.MOVED, mouse);
                break;
            case MouseEvent.MOUSE_RELEASED:
                try {
                    deliver(DragDropEvent.RELEASED, mouse);
                } finally {
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
                    if (lastComponent != null) {
                        lastComponent.setCursor(lastCursor);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void deliver(int type, MouseEvent mouse) {
        Point screen = mouse.getLocationOnScreen();
        Point origin = target.getLocationOnScreen();
        DragDropEvent dragEvent = new DragDropEvent(this, type, dragged, target, mouse,
                screen.x - origin.x, screen.y - origin.y, captured);
        Cursor cursor = target.processDragDropEvent(dragEvent);
        Component component = mouse.getComponent();
        if (cursor != null && component != null && type != DragDropEvent.RELEASED) {
            showCursor(component, cursor);
        }
    }

    private void showCursor(Component component, Cursor cursor) {
        if (component != lastComponent) {
            if (lastComponent != null) {
                lastComponent.setCursor(lastCursor);
            }
            lastComponent = component;
            lastCursor = component.isCursorSet() ? component.getCursor() : null;
        }
        component.setCursor(cursor);
    }
}
