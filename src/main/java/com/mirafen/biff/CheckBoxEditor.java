/*
 * Puts a check box on a sheet as a drawing object linked to one cell. A JCheckBox subclass paints
 * the box clipped to the cell's rectangle, a button helper sizes and paints it, and a press action
 * flips the linked cell. The editor owns one control: the button attaches it when constructed and
 * detaches it in destroy. Data flows one way from the sheet: toggle writes the negated value to
 * the stored row and column, and the next paint calls loadChecked to copy the cell's boolean back
 * into the control.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.ClientAnchor;
import com.mirafen.drawing.ShapeAnchor;
import com.mirafen.drawing.IndexedViewport;
import com.mirafen.drawing.record.RenderOffsetTracker;
import com.mirafen.grid.InputHandler;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.render.SizeValue;
import com.mirafen.textlayout.Rect;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JCheckBox;

public class CheckBoxEditor extends CellEditor {
  /**
   * Rectangle of the linked cell in the control's parent coordinates; null until setCellBounds
   * first runs, and while null the control paints unclipped.
   */
  private transient Rectangle bounds;
  /**
   * row and col are set only by loadChecked, so toggle writes to the cell the last paint loaded,
   * or to row 0, column 0 before any paint.
   */
  int row;
  int col;

  public class CheckBoxControl extends JCheckBox {
    @Override
    public void paint(Graphics g) {
      if (bounds == null) {
        super.paint(g);
        return;
      }

      // A zero or negative width or height paints nothing at all.
      if (bounds.width > 0 && bounds.height > 0) {
        Shape prevClip = null;

        Rectangle btnBounds = getBounds();
        if (!btnBounds.intersects(bounds)) {
          // Completely clipped out
          return;
        }
        // Clips only when the cell cuts the button. The clip is shifted into button-local
        // coordinates: a button at (10,10,20,20) in a cell at (0,0,25,25) clips to
        // (-10,-10,25,25), leaving the local area x<15, y<15 visible.
        if (!btnBounds.intersection(bounds).equals(btnBounds)) {
          prevClip = g.getClip();
          g.clipRect(bounds.x - btnBounds.x,
                      bounds.y - btnBounds.y, bounds.width,
                     bounds.height);
        }

        super.paint(g);

        // Restores the caller's clip so later painting on the same Graphics is not cut to this
        // cell.
        if (prevClip != null) {
          g.setClip(prevClip);
        }
      }
    }

    /**
     * Writes the outer editor's bounds field and reuses one Rectangle after the first call.
     */
    public void setCellBounds(int x, int y, int w, int h) {
      if (bounds == null){
        bounds = new Rectangle();
      }
      bounds.setBounds(x, y, w, h);
    }
  }

  public static class CheckBoxButton extends DropDownButton {
    private StringSink sink = new StringSink();
    private SizeValue scratchValue = new SizeValue();

    public CheckBoxButton(ShapeView f) {
      super(f);
      CheckBoxControl act = getFactory().getCheckBoxCell().restoreSource();
      attachControl(act, true);
    }

    /** the box covers the whole rectangle of its view */
    @Override
    protected int getOffsetFor(int layer) {
      return -1;
    }

    @Override
    public boolean isInside(int x, int y) {
      final int w = getFrame().getWidth();
      final int h = getFrame().getHeight();
      return x >= 0 && y >= 0 && x < w && y < h;
    }

    @Override
    public void paint(SizeProvider dd, int x, int y, int w, int h) {
      CheckBoxEditorFactory factory = getFactory();
      CheckBoxControl act = factory.getCheckBoxCell()
          .restoreSource();

      Rect drawFrame = factory.getDrawView().getBounds();

      // The control's state is reloaded from the sheet on every paint, so a toggle shows only
      // after the next repaint.
      prepare();

      // the box shows the value of its linked cell (a toggle writes only the cell)
      CheckBoxEditor cell = factory.getCheckBoxCell();
      cell.loadChecked((short) 0, cell.row, cell.col);

      act.setCellBounds(drawFrame.left,
                        drawFrame.top,
                        drawFrame.getWidth(),
                        drawFrame.getHeight());

      // Insets the control by one pixel on each side: factory bounds at (5,5) sized 20x14 give the
      // control (6,6,18,12).
      Rect arrowBounds = factory.getBounds();
      act.setBounds(arrowBounds.left + 1, arrowBounds.top + 1,
                     arrowBounds.getWidth() - 2,
                     arrowBounds.getHeight() - 2);

      RenderOffsetTracker po = (RenderOffsetTracker)
          ((CheckBoxButton) getFactory().getHelper()).getRenderTracker();
    }

    private CheckBoxEditorFactory getFactory() {
      return (CheckBoxEditorFactory) factory;
    }

    @Override
    public void destroy() {
      // Returns early when the factory or its editor is gone, so destroy can run on a partly built
      // button.
      CheckBoxEditorFactory factory = getFactory();
      if (factory == null)
        return;
      CheckBoxEditor cell = factory.getCheckBoxCell();
      if (cell == null)
        return;
      CheckBoxControl act = cell.restoreSource();
      detachControl(act, true);
    }
  }

  public static class CheckBoxAction extends DropDownAction {
    @Override
    public boolean onPress() {
      CheckBoxButton btn = (CheckBoxButton) getTarget();
      // Ends any cell edit in the sheet view before the toggle writes the cell.
      btn.factory.sheetView.stopEditing();
      PrintSource clientV = ( (RenderOffsetTracker)btn.getRenderTracker()).getPrintSource();

      // Reads the handler before the toggle; objectChanged is sent only when that handler is an
      // EditHost.
      final InputHandler handler = clientV.getInputHandler();
      final CheckBoxEditor cell =
          btn.getFactory().getCheckBoxCell();
      // Writes only the sheet cell, not the control; the control follows on the next paint.
      cell.toggle();

      clientV.activate();

      if (handler instanceof EditHost) {
        ((EditHost)handler).objectChanged(new GRObject(cell));
      }
      btn.finish(getTarget());

      return true;
    }

    @Override
    public boolean canDrag() {
      return super.canDrag();
    }

    @Override
    public boolean canDrop() {
      return super.canDrop();
    }

    @Override
    public boolean onRelease() {
      return super.onRelease();
    }

    CheckBoxAction(CheckBoxHandler h3) {
      super(h3);
    }
  }

  public static class CheckBoxHandler extends DropDownHandler {
    @Override
    public DropDownAction createAction() {
      return new CheckBoxAction(this);
    }

    public CheckBoxHandler(CheckBoxButton n2) {
      super(n2);
    }
  }

  CheckBoxControl control = new CheckBoxControl();

  public CheckBoxEditor(Sheet2 workspace, CellShapeAnchor r,
                        ClientAnchor pane) {
    this(workspace, r, pane, false);
  }

  public CheckBoxEditor(Sheet2 workspace, ShapeAnchor u,
             ClientAnchor pane, boolean isFormula) {
    // Passes the fixed kind 11 to the base constructor; the IndexedViewport constructor below sets
    // neither this kind nor the grid mode.
    super(workspace, u, pane, (short) 11,
          isFormula);
    getGridSource().setMode((byte)2);
  }

  public CheckBoxEditor(Sheet2 workspace,
                        IndexedViewport pos) {
    super(workspace, pos);
  }

  @Override
  public int getColumnCount() throws CellException {
    // Reports 1 while the control is checked and 0 otherwise.
    return control.isSelected() ? 1 : 0;
  }

  public CheckBoxControl restoreSource() {
    return control;
  }

  public void setCaption(String caption) {
    control.setLabel(caption);
  }

  public void toggle() {
    // Negates the control's last loaded state, not a fresh read of the cell. A CellException from
    // the write is swallowed, so toggle returns normally either way.
    boolean v = !control.isSelected();
    try {
      sheet.setBoolean(row, col, v);
    }
    catch (CellException ignor) {
    }
  }

  public void setChecked(boolean v) {
    control.setSelected(v);
  }

  public void loadChecked(short kind, int u, int c) {
    // Stores the position before reading, so a later toggle targets this cell even when the read
    // fails; on a CellException the control keeps its previous state.
    this.row = u;
    this.col = c;
    try {
      boolean v = sheet.getBoolean(u, c);
      control.setSelected(v);
    }
    catch (CellException ignor) {
    }
  }
}
