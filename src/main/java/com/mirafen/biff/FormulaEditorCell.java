package com.mirafen.biff;

import com.mirafen.chart.CellEditState;
import com.mirafen.chart.Config;
import com.mirafen.chart.RangeOverlap;
import com.mirafen.chart.RendererFactory;
import com.mirafen.chart.SelectionListener;
import com.mirafen.chart.SpreadsheetView;
import com.mirafen.chart.ViewListener;
import com.mirafen.drawing.DrawObjectView;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.GroupNode;
import com.mirafen.drawing.SelectionSet;
import com.mirafen.drawing.SheetModel;
import com.mirafen.drawing.Workbook2;
import com.mirafen.grid.ShapeUI;
import com.mirafen.grid.UIHelper;
import com.mirafen.grid.PrintSource;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.render.SizeValue;

/**
 * View for a SheetContext shape that edits through a SpreadsheetView body and connects the chart
 * engine's selection listeners to the active controller.
 */
public class FormulaEditorCell extends com.mirafen.biff.ShapeView implements RendererFactory {
  com.mirafen.drawing.SheetView formulaEditor;

  /** The key lookup answers with the cells format of the chart (its RangeOverlap). */
  public static final Object formatKey = new Object();

  public FormulaEditorCell(Grid features,
                       PrintSource body) {
    super(features, body);
  }

  @Override
  public void onChange() {
    try {
      // Any Throwable from reverting the edit state is swallowed, so onChange never propagates a
      // failure.
      CellEditState cellState = getCellBody();
      cellState.revert(true);
      cellState.noop();
    }
    catch (Throwable ex) {}
  }

  @Override
  public boolean isSpecial() {
    return getSheet().isAttached() || getCellBody().hasKind();
  }

  public Config buildHandles() {
    final SheetContext container = getSheet();
    return container.engine;
  }

  public RangeOverlap getCellsFormat() {
    RangeOverlap overlap = getSheet().getOverlap();
    SpreadsheetView body = getSheetBody();
    if (body != null) {
      overlap.attach(body);
    }
    return overlap;
  }

  public SheetContext getSheet() {
    return (SheetContext) getShape();
  }

  /**
   * Attached sheets always report 0. While the body has a pending paint, the point is shifted into
   * body-local coordinates: for example, bounds.x 100 and localX 130 give 30.
   */
  @Override
  public short handleAt(int localX, int localY) {
    SheetContext content = getSheet();
    if (content.isAttached()) {
      return 0;
    }
    else {
      if (getSheetBody().hasPendingPaint())
        return getCellBody().hitTest(localX - getBounds().left,
                                         localY - getBounds().top,
                                         true);
      else
        return super.handleAt(localX, localY);
    }
  }

  @Override
  public boolean isEditable() {
    return isSpecial();
  }

  @Override
  public void attach(FormattedCell prevActive, boolean wasSingleSelected, DrawObjectView drawView,
                GroupNode selectionRoot) {
    super.attach(prevActive, wasSingleSelected, drawView, selectionRoot);
    // Listeners are added only after super.attach. detach removes the same listener
    // before calling super, keeping the two calls paired.
    // a sheet window without a controller of its drawing layer (the View's) has no selection listener
    com.mirafen.grid.HandlerChain controller = getDrawView().sheet.controller;
    SelectionListener listener = controller != null ? controller.getSelectionListener() : null;
    if (listener != null) {
      buildHandles().addSelectionListener(listener);
    }
  }

  @Override
  public void detach() {
    // a sheet window without a controller of its drawing layer (the View's) has no selection listener
    com.mirafen.grid.HandlerChain controller = getDrawView().sheet.controller;
    SelectionListener listener = controller != null ? controller.getSelectionListener() : null;
    if (listener != null) {
      buildHandles().removeSelectionListener(listener);
    }
    super.detach();
  }

  @Override
  public void onDetach() {
    int type = getDrawView().sheet.getZoom();
    getSheetBody().setActive(type);
    if (formulaEditor != null)
      formulaEditor.finishPanes();
  }

  @Override
  ShapeUI createUI(BaseShape shape) {
    final ViewListener listener =
        new ViewListener(getSheetBody());
    getSheetBody().setListener(listener);
    return listener;
  }

  @Override
  UIHelper createHelper(BaseShape shape) {
    // The shape's grid source must be a Config. SheetContext satisfies this by returning its
    // engine.
    final Config chart = (Config) ((ShapeObject) shape).getGridSource();
    SpreadsheetView paneBody = new SpreadsheetView(chart,
        source);
    paneBody.setListener(this);
    paneBody.setActive(getDrawView().sheet.getZoom());
    // Paint is flushed immediately only when this shape is the sole selected object.
    if (isSingleSelected()) {
      paneBody.flushPaint();
    }
    // Attaching goes through getCellsFormat, which attaches the current view body again if one
    // already exists.
    getCellsFormat().attach(paneBody);
    return paneBody;
  }

  /** The chart of the object as the drawing layer paints it: the chart window painted at the size of the object. */
  private final com.mirafen.drawing.Graphic chart = new com.mirafen.drawing.Graphic() {
    public void paint(java.awt.Graphics2D g, int x, int y, int width, int height) {
      java.awt.Graphics2D area = (java.awt.Graphics2D) g.create(x, y, width, height);
      SizeProvider provider = com.mirafen.cursors.GraphicsHelper.getInstance().acquireRenderer(
          getSheetBody().getComponent(), area, source, false, buildHandles().getCollation());
      try {
        getSheetBody().applyBounds(provider, width, height);
      }
      finally {
        com.mirafen.cursors.GraphicsHelper.getInstance().recycleRenderer(provider);
        area.dispose();
      }
    }

    public int getWidth() {
      return getRect().getWidth();
    }

    public int getHeight() {
      return getRect().getHeight();
    }
  };

  public com.mirafen.drawing.Graphic getChart() {
    return chart;
  }

  private CellEditState getCellBody() {
    return getSheetBody().getViewState();
  }

  private SpreadsheetView getSheetBody() {
    return (SpreadsheetView) helper;
  }

  @Override
  public Object lookup(Object key) {
    // The key is matched by identity, not equals.
    return key == formatKey ? getCellsFormat() : null;
  }

  private boolean isSingleSelected() {
    SelectionSet visibleSelection = getDrawView().sheet.getSelection();
    return (visibleSelection.size() == 1 &&
            visibleSelection.getAt(0) == getShape());
  }

  public com.mirafen.biff.ShapeView createView(FormattedCell c, PrintSource modelView) {
    switch (((ShapeObject)c).tool) {
      // Only shapeType 32767 gets the extended view. All other types use a plain ShapeView.
      case 32767:
        return new FormulaEditorCell(sheetView, modelView);
      default:
        return new com.mirafen.biff.ShapeView(sheetView, modelView);
    }
  }

  /** The chart paints while the sheet it lies on can. */
  public boolean canPaint() {
    return source == null || source.canPaint();
  }

  /** The items of the chart window are handled by its input handler (made by createUI). */
  public com.mirafen.view.ItemHandler findHandler(com.mirafen.view.CellItem item, PrintSource column) {
    return ui instanceof com.mirafen.view.ItemHandler ? (com.mirafen.view.ItemHandler) ui : null;
  }

  /** The view of the drawing objects on the chart. */
  public com.mirafen.drawing.SheetView createView(Workbook2 workbook, SpreadsheetView window) {
    return new com.mirafen.drawing.SheetView(workbook, new SheetModel(window.getWindowHost()));
  }

  /**
   * Created only on the first call. Later calls return the same pane and ignore book and target.
   * The listener of the window the target is shown in must be a ViewListener.
   */
  public com.mirafen.drawing.SheetView getOrCreateEditor(Workbook2 book, SheetModel target) {
    if (formulaEditor == null) {
      formulaEditor = new com.mirafen.drawing.SheetView(book, target);
      ViewListener listener = (ViewListener)getSheetBody().getListener();
      formulaEditor.controller = listener.bind(formulaEditor);
    }
    return formulaEditor;
  }

  /**
   * The cell must be a LabeledCellEditor, or the cast throws.
   */
  public void measureCell(SizeProvider target, FormattedCell cell, SizeValue prefSize) {
    LabeledCellEditor labeledEditor = (LabeledCellEditor)cell;
    labeledEditor.measureLabel(target, prefSize);
  }

  /**
   * Any failure of the layout update is reported only as false.
   */
  public boolean rebuildRotated() {
    try {
      getSheetBody().onRecalc();
      return true;
    }
    catch (Throwable th) {
      return false;
    }
  }

  public boolean supportsTextEdit() {
    return true;
  }
}
