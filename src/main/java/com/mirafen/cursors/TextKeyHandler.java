package com.mirafen.cursors;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import javax.swing.SwingUtilities;

/**
 * Hands the Tab key to a sheet component. The AWT takes Tab and Shift+Tab for moving the focus
 * before any key listener sees them; in a sheet component they move the active cell, so while the
 * focus is in the component's container the keys go to the component (onKeyPressed, onKeyTyped,
 * onKeyReleased) instead, unless the container is a View that does not allow Tab.
 */
public class TextKeyHandler implements KeyEventDispatcher
{
    private final SheetComponent sheet;

    private boolean installed;

    public TextKeyHandler(SheetComponent sheet) {
        this.sheet = sheet;
        try {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
            installed = true;
        } catch (Throwable t) {
            installed = false;
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() != KeyEvent.VK_TAB && event.getKeyChar() != '\t') {
            return false;
        }
        Component container = sheet.getContainer();
        Component source = event.getComponent();
        if (container == null || source == null
                || (source != container && !SwingUtilities.isDescendingFrom(source, container))) {
            return false;
        }
        if (container instanceof com.mirafen.View && !((com.mirafen.View) container).isAllowTabs()) {
            // the View does not let Tab move the selection: the key goes nowhere
            event.consume();
            return true;
        }
        switch (event.getID()) {
            case KeyEvent.KEY_PRESSED:
                sheet.onKeyPressed(event);
                break;
            case KeyEvent.KEY_TYPED:
                sheet.onKeyTyped(event);
                break;
            case KeyEvent.KEY_RELEASED:
                sheet.onKeyReleased(event);
                break;
            default:
                return false;
        }
        return true;
    }

    public void dispose() {
        if (installed) {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
            installed = false;
        }
    }
}
