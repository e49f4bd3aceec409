package com.mirafen.chart;

import com.mirafen.drawing.SheetModel;
import com.mirafen.drawing.SheetView;
import com.mirafen.drawing.Workbook2;
import com.mirafen.grid.HandlerChain;
import com.mirafen.grid.InputHandler;
import com.mirafen.grid.PrintSource;
import com.mirafen.ui.EditorComponent;
import com.mirafen.view.CellItem;
import com.mirafen.view.ItemHandler;

/**
 * The input handler of a chart window: a press selects the part of the chart under the mouse,
 * a double click opens nothing but selects the whole group. It also answers for the window what
 * the window asks of the object that shows it (RendererFactory).
 */
public class ViewListener extends InputHandler implements RendererFactory, ItemHandler
{
    private final SpreadsheetView window;

    public ViewListener(SpreadsheetView window)
    {
        this.window = window;
    }

    /** Puts this handler in front of the handlers of the drawing view of the chart. */
    public HandlerChain bind(SheetView pane)
    {
        return new HandlerChain(this, pane)
        {
        };
    }

    /** Selects what lies under the point; false when nothing of the chart is there. */
    private boolean select(int x, int y, boolean group)
    {
        CellEditState state = window.getViewState();
        state.startHitTest(x, y);
        boolean hit = state.hitTest(window.getLayout());
        state.finish();
        if (!hit)
            return false;
        Object result = state.getResult();
        if (group && result instanceof ChartContext)
            result = ((ChartContext) result).group;
        else if (group && result instanceof ChartItem)
            result = ((ChartItem) result).getGroup();
        state.select(result);
        window.notifySelection();
        state.syncView();
        return true;
    }

    @Override
    public boolean mousePressed(EditorComponent component, int x, int y)
    {
        return select(x, y, false);
    }

    @Override
    public boolean mouseDoubleClicked(EditorComponent component, int x, int y)
    {
        return select(x, y, true);
    }

    // ---------------------------------------------------------------- RendererFactory

    public boolean canPaint()
    {
        PrintSource source = window.getSource();
        return source == null || source.canPaint();
    }

    /** The items of a chart window are handled by the window's input handler. */
    public ItemHandler findHandler(CellItem item, PrintSource source)
    {
        return this;
    }

    public SheetView createView(Workbook2 workbook, SpreadsheetView view)
    {
        return new SheetView(workbook, new SheetModel(view.getWindowHost()));
    }
}
