/*
 * Relays AWT events from registered components to one SheetComponent handler, and answers cursor
 * requests by asking that same handler. register and unregister attach and detach this single
 * object as component, key, focus, mouse, motion, wheel, text and drag-drop listener, first
 * unwrapping a scroll pane to its view. Each listener method passes its event straight on; only
 * the wheel callback filters and converts. setHandler must be called before events arrive, since
 * every callback dereferences handler.
 */
package com.mirafen.cursors;

import com.mirafen.editor.TextHost;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.lang.reflect.Method;

import javax.swing.JScrollPane;

public class EventForwarder implements Forwarder, AdjustmentListener, ComponentListener, FocusListener, KeyListener, MouseListener, MouseMotionListener,
      MouseWheelListener, TextListener
{

   /**
    * Replaces the single target of all later callbacks and cursor queries.
    */
   public void setHandler(SheetComponent sheet) {
      this.handler = sheet;
   }

   /**
    * A JScrollPane is swapped for the component shown in its viewport, so listeners land on the
    * scrolled content. Any other object is cast to Component, and a non-Component throws
    * ClassCastException.
    */
   private Component unwrap(Object component) {
      return (component instanceof JScrollPane) ? ((JScrollPane)component).getViewport().getView() : (Component)component;
   }

   /**
    * Undoes register in the same order, on the same unwrapped component.
    */
   public void unregister(Component component) {

      component = unwrap(component);
      component.removeComponentListener(this);
      component.removeKeyListener(this);
      component.removeFocusListener(this);

      // Mouse and motion listeners are involved only when acceptsMouse allows it, the same test
      // register uses.
      if (acceptsMouse(component)) {
         component.removeMouseListener(this);
         component.removeMouseMotionListener(this);
      }

      if (component instanceof TextComponent) {
         ((TextComponent)component).removeTextListener(this);
      }

      if (component instanceof DragDropTarget)
         ((DragDropTarget)component).removeDragDropListener(this);

      // The wheel listener is removed by reflection. If the method is missing or the call fails,
      // the exception is swallowed and nothing else changes.
      if (acceptsMouse(component)) {
         try {
            Method meth = component.getClass().getMethod("removeMouseWheelListener", new Class[] {MouseWheelListener.class});
            meth.invoke(component, new Object[] {this});
         }
         catch (Exception e) {}
      }
   }

   /**
    * True for anything that is not a TextHost; a TextHost counts only while isMouseEnabled reports
    * true. The argument is unwrapped here too, so a scroll pane is judged by its view.
    */
   protected boolean acceptsMouse(Object component) {
      component = unwrap(component);
      return !(component instanceof TextHost) || ((TextHost)component).isMouseEnabled();
   }

   /**
    * Each call attaches this forwarder again, and AWT keeps duplicate listeners, so registering
    * one component twice forwards each of its events twice.
    */
   public void register(Component component) {

      component = unwrap(component);
      component.addComponentListener(this);
      component.addKeyListener(this);
      component.addFocusListener(this);

      if (acceptsMouse(component)) {
         component.addMouseListener(this);
         component.addMouseMotionListener(this);
      }

      if (component instanceof TextComponent) {
         ((TextComponent)component).addTextListener(this);
      }

      if (component instanceof DragDropTarget)
         ((DragDropTarget)component).addDragDropListener(this);

      // addMouseWheelListener is looked up on the runtime class and invoked with this. Any failure
      // leaves the component without a wheel listener and is not reported.
      if (acceptsMouse(component)) {
         try {
            Method meth = component.getClass().getMethod("addMouseWheelListener", new Class[] {MouseWheelListener.class});
            meth.invoke(component, new Object[] {this});
         }
         catch (Exception e) {}
      }
   }

   /**
    * Only unit scrolls are forwarded; block scrolls are dropped. The unit count is negated, so a
    * getUnitsToScroll of 3 (wheel turned toward the user) becomes repaintRegion(-3).
    */
   @Override
   public void mouseWheelMoved(MouseWheelEvent event) {
      int scrollType = event.getScrollType();
      if (scrollType == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
         handler.repaintRegion(-event.getUnitsToScroll());
      }
   }

   public void keyPressed(KeyEvent p1) {
      handler.onKeyPressed(p1);
   }

   public void keyReleased(KeyEvent p1) {
      handler.onKeyReleased(p1);
   }

   /**
    * The four cursor methods pass the source through to the handler and return its cursor
    * unchanged, so a null from the handler reaches the caller.
    */
   public Cursor textCursor(CursorSource source) {
      return handler.getTextCursor(source);
   }

   public Cursor arrowCursor(CursorSource source) {
      return handler.getArrowCursor(source);
   }

   public Cursor resizeCursor(CursorSource source) {
      return handler.getResizeCursor(source);
   }

   public Cursor moveCursor(CursorSource source) {
      return handler.getMoveCursor(source);
   }

   public void keyTyped(KeyEvent p1) {
      handler.onKeyTyped(p1);
   }

   public void mouseEntered(MouseEvent p1) {
      handler.mouseEntered(p1);
   }

   public void mouseClicked(MouseEvent p1) {
      handler.mouseClicked(p1);
   }

   public void mouseReleased(MouseEvent p1) {
      handler.mouseReleased(p1);
   }

   public void mouseMoved(MouseEvent p1) {
      handler.mouseMoved(p1);
   }

   public void mouseDragged(MouseEvent p1) {
      handler.mouseDragged(p1);
   }

   public void mousePressed(MouseEvent p1) {
      handler.mousePressed(p1);
   }

   public void adjustmentValueChanged(AdjustmentEvent p1) {
      handler.onAdjustmentChanged(p1);
   }

   public void componentMoved(ComponentEvent p1) {
      handler.onComponentMoved(p1);
   }

   public void componentHidden(ComponentEvent p1) {
      handler.onComponentHidden(p1);
   }

   public void componentResized(ComponentEvent p1) {
      handler.onComponentResized(p1);
   }

   public void componentShown(ComponentEvent p1) {
      handler.onComponentShown(p1);
   }

   public void focusGained(FocusEvent p1) {
      handler.onFocusGained(p1);
   }

   public void focusLost(FocusEvent p1) {
      handler.onFocusLost(p1);
   }

   public void mouseExited(MouseEvent p1) {
      handler.mouseExited(p1);
   }

   public void textValueChanged(TextEvent p1) {
      handler.onTextChanged(p1);
   }

   /**
    * Set only through setHandler and null until then.
    */
   SheetComponent handler;

}
