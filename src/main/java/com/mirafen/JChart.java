package com.mirafen;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

public class JChart extends ChartComponent implements ChartContracts.PainterHost, KeyListener, ChartBean
{
  
  static Class pointClass;
  public static final long serialVersionUID = 1L;

  public JChart()
  {
    this(null);
  }

  public JChart(com.mirafen.chart.ChartBeanSettings settings) {
    // A null argument gets a new settings object, on which setDefaults() is called before the chart is built
    // from it.
    if (settings == null) {
      settings = new com.mirafen.chart.ChartBeanSettings();
      settings.setDefaults();
    }

    shownChart = chart = new com.mirafen.chart.ChartBeanHost(settings, this);
    painter = new ChartBeanPainter(this);
    view = new com.mirafen.chart.ChartBeanView(chart);
    shownChart.setView(view);
    ChartViewLink.link(chart, view);

    this.addKeyListener(this);
    this.setOpaque(false);

    // The dialog factory is optional; without it no popup menu or dialog is shown
    try {
      // The dialog factory is loaded by name, so the chart runs without it. If any step fails, the
      // later fields stay null and invokeOnFactory does nothing.
      Class uiFacClass = Class.forName("com.mirafen.dialog.chart.UIFactory");
      uiFactory = (CopySupport.Copyable) uiFacClass.getConstructor(new Class[] {
          getClass()}).newInstance(new Object[] {this});
      popupMenuMethod = uiFacClass.getMethod("showPopupMenu", new Class[] {
          pointClass == null ? (pointClass = classLiteral("java.awt.Point"))
          : pointClass});
      selectionDialogMethod = uiFacClass.getMethod("showSelectionDialog", null);
      args = new Object[1];
    }
    catch (Throwable t) {
    }
  }

  public JChart(ChartBeanSource.Model model, ChartBeanSource.Formats defaultFormats) {
    // A null model falls through to default settings, but defaultFormats must not be null.
    this( (com.mirafen.chart.ChartBeanSettings) model);
    getFormats().colorTable = defaultFormats.colorTable;
  }

  /**
   * Calls m on the factory and swallows any error it throws. A null arg calls the no-argument
   * method. Otherwise the one shared args array carries the value.
   */
  private void invokeOnFactory(Method m, Object arg) {
    try {
      if (m != null) {
        if (arg != null) {
          args[0] = arg;
        }
        m.invoke(uiFactory, arg != null ? args : null);
      }
    }
    catch (Throwable t) {}
  }

  /** The chart shown by this component */
  private transient com.mirafen.chart.ChartBeanHost chart;

  /** The view of the chart */
  private transient com.mirafen.chart.ChartBeanView view;
 
  /** The dialog factory, loaded by reflection */
  private transient CopySupport.Copyable uiFactory;

  /** Used to store the parameter being passed to the factory methods */
  private transient Object[] args;

  /** Stores the showPopupMenu UIFactory method */
  private transient Method popupMenuMethod;

  /** Stores the showSelectionDialog UIFactory method */
  private transient Method selectionDialogMethod;

  /** The class which implements the painting of the chart */
  private transient ChartBeanPainter painter;

  public final void destroy() {

    // Unregisters the key listener before the factory is released and the superclass is destroyed.
    this.removeKeyListener(this);

    if (uiFactory != null) {
      uiFactory.release();
      uiFactory = null;
      args = null;
      popupMenuMethod = selectionDialogMethod = null;
    }
    super.destroy();
  }

  /**
   * Returns this component as the chart view.
   *
   * @return ChartContracts.Display
   */
  public final ChartContracts.Display getDisplay() {
    return this;
  }

  /**
   * F2 shows the popup menu, F3 the selection dialog, unless the chart is
   * locked.
   *
   * @param e KeyEvent
   */
  public final void keyPressed(KeyEvent e) {

    switch (e.getKeyCode()) {
      case KeyEvent.VK_F2: {
        if (!chart.getDocument().isLocked() && chart.isEditable()) {
          Dimension sz = this.getSize();
          // Opens the menu a quarter of the way into the component; a 400x200 chart gets (100,
          // 50). Multiplying first keeps integer division from dropping to 0 on small sizes.
          invokeOnFactory(popupMenuMethod,new Point(sz.width * 25 / 100,
              sz.height * 25 / 100));
          e.consume();
        }
        break;
      }

      case KeyEvent.VK_F3: {
        if (!chart.getDocument().isLocked() && chart.isEditable()) {
          invokeOnFactory(selectionDialogMethod, null);
          e.consume();
        }
        break;
      }

    }
  }

  /**
   * Unused
   *
   * @param e KeyEvent
   */
  public final void keyReleased(KeyEvent e) {
    //No code necessary
  }

  /**
   * Unused
   *
   * @param e KeyEvent
   */
  public final void keyTyped(KeyEvent e) {
    //No code necessary
  }

  public final void paint(Graphics g) {
      painter.paint(g);
  }

  protected final void processMouseEvent(MouseEvent e) {

    // The superclass runs first, so normal mouse handling happens before any menu or dialog opens.
    super.processMouseEvent(e);

    if (e.isPopupTrigger()) {
      if (!chart.getDocument().isLocked() && chart.isEditable()) {
        chart.view().refreshSelection();
        invokeOnFactory(popupMenuMethod, e.getPoint());
      }
    }
    else {
      // Only a click event with a count of exactly 2 opens the dialog, so a third click does not
      // reopen it.
      if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
        if (!chart.getDocument().isLocked() && chart.isEditable()) {
          chart.view().refreshSelection();
          invokeOnFactory(selectionDialogMethod, null);
        }
      }
    }
  }

  public final void relayout() {
      painter.relayout();
  }

  public final void setBoundsWithClip(int x, int y, int width, int height,
                                      int clipLeft, int clipTop,
                                      int clipWidth, int clipHeight) {
      painter.setBoundsWithClip(x, y, width, height, clipLeft, clipTop, clipWidth, clipHeight);
  }

  public final void updateChart(int toDo) {
    chart.update(toDo);
  }

  /**
   * Runs the inherited paint, bypassing the override that hands painting to the painter.
   */
  public final void paintPlain(Graphics g) {
    super.paint(g);
  }

  /**
   * Runs the inherited mouse handling without the popup and dialog logic of the override.
   */
  public final void processMouseEventPlain(MouseEvent e) {
    super.processMouseEvent(e);
  }

  /**
   * Turns a missing class into an unchecked error. In the constructor this is caught with the
   * rest.
   */
  static final Class classLiteral(final String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
