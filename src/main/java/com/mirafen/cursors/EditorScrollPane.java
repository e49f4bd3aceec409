/*
 * Hosts a RichTextPane as the view of a borderless scroll pane that shows no bars, so the pane
 * only frames the editor. Registering focus and key listeners, requesting focus and reading focus
 * state all pass through to the editor. setBoundsWithClip stores a clip rectangle that paint uses
 * to hide any part of the pane lying outside it.
 */
package com.mirafen.cursors;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

import com.mirafen.grid.CellSizeListener;
import com.mirafen.grid.PrintSource;
import com.mirafen.ui.EditorComponent;
import com.mirafen.textlayout.ClipRect;

public class EditorScrollPane extends JScrollPane implements EditorComponent
{
  private RichTextPane editor;
  private transient Rectangle clipRect = new Rectangle();

  public EditorScrollPane(PrintSource printsource, CellSizeListener cellsizelistener, int i)
  {
    editor = new RichTextPane(printsource, cellsizelistener, i);
    setViewportView(editor);
    setBorder(BorderFactory.createEmptyBorder());
    // The pane never shows bars.
    setVerticalScrollBarPolicy(VERTICAL_SCROLLBAR_NEVER);
    setHorizontalScrollBarPolicy(HORIZONTAL_SCROLLBAR_NEVER);
  }

  public RichTextPane getEditor()
  {
    return editor;
  }

  /**
   * Listeners are registered on the editor, not on the pane. The null check covers calls that
   * arrive before the constructor has created the editor; such listeners are dropped.
   */
  public void addFocusListener(FocusListener focuslistener)
  {
    if (editor != null) editor.addFocusListener(focuslistener);
  }

  public void removeFocusListener(FocusListener focuslistener)
  {
    if (editor != null) editor.removeFocusListener(focuslistener);
  }

  public void addKeyListener(KeyListener keylistener)
  {
    if (editor != null) editor.addKeyListener(keylistener);
  }

  public void removeKeyListener(KeyListener keylistener)
  {
    if (editor != null) editor.removeKeyListener(keylistener);
  }

  public void requestFocus()
  {
    super.requestFocus();
    editor.requestFocus();
  }

  public void destroy()
  {
  }

  public boolean isFocus()
  {
    return editor.isFocus();
  }

  public void getBounds(ClipRect clipr)
  {
    Rectangle rectangle = super.getBounds();
    clipr.set(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
  }

  public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, 
int k1, int l1)
  {
    // The last four arguments are the clip, given in the same coordinates as the bounds. It is
    // stored before setBounds so that any repaint setBounds triggers already sees it.
    clipRect.setBounds(i1, j1, k1, l1);
    setBounds(i, j, k, l);
  }

  public void paint(Graphics g)
  {
    Shape shape = null;
    // A zero width or height means no clipping. Otherwise the clip is moved into local
    // coordinates: bounds at x=100 with the clip at x=120 give a local left edge of 20.
    if (clipRect.width != 0 && clipRect.height != 0)
    {
      Rectangle rectangle = getBounds();
      if (!clipRect.contains(rectangle))
      {
        shape = g.getClip();
        int i = clipRect.x - rectangle.x;
        int j = clipRect.y - rectangle.y;
        g.setClip(i, j, rectangle.width - i, rectangle.height - j);
      }
    }
    super.paint(g);
    if (shape != null) g.setClip(shape);
  }
}
