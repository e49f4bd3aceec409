/*
 * Checks drawing objects through the View's drawing layer. Shapes are added to the active sheet's
 * current state, and their pixel bounds are read from the drawing layer's pane layout for the
 * shape's anchor. Those bounds are compared with what the View paints into an image, with the
 * screen read through a Robot, or with findObjectAt. Sizes in points are converted to pixels with
 * the screen resolution divided by 72.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.Rect;

/**
 * Drawing objects as the View's drawing layer shows them: the width of their lines, the
 * place of an object added before the View first paints, the screen showing an object its sheet's
 * call added, a text box beside the buttons of an auto filter.
 */
class DrawingLayerTest
{
    /**
     * Paints the View into an off-screen image of its own size; callers settle the View first.
     */
    private static BufferedImage paint(View view) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            BufferedImage painted = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            view.paint(painted.getGraphics());
            return painted;
        });
    }

    /**
     * Returns the shape's rectangle in View pixels, as the drawing layer places it.
     */
    private static Rect bounds(View view, FormattedCell shape) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            Rect r = new Rect();
            view.getGrid().drawingLayer().getPaneLayout(3).getAnchorBounds(shape.getAnchor(), r);
            return r;
        });
    }

    @Test
    void linesAreAsWideAsTheirStyleHolds() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            // Pixels per point: screen dots per inch over 72 points per inch, so at 96 dpi a point
            // is about 1.33 pixels.
            double px = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0;
            for (int points : new int[] { 3, 4 })
            {
                FormattedCell shape = ViewFrame.onEdt(() -> {
                    // The rectangle spans 100 to 220 by 60 to 140, which the next test checks as
                    // points from A1's top-left corner.
                    FormattedCell s = view.activeSheet().getCurrentState().addShape((short) 2, new Rect(100, 60, 220, 140));
                    // the width of the line in EMU (12700 a point)
                    s.setValue((short) 459, points * 12700);
                    return s;
                });
                GridInput.settle(view);
                BufferedImage image = paint(view);
                Rect r = bounds(view, shape);
                // The row through the shape's middle is scanned over 20 pixels across its left
                // edge, counting black pixels.
                int y = (r.top + r.bottom) / 2, black = 0;
                for (int x = r.left - 10; x < r.left + 10; x++)
                    black += (image.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
                // (the wider line of the second covers the first)
                assertEquals(points * px, black, 1, points + " pt");
            }
        }
    }

    @Test
    void objectAddedBeforeTheFirstPaintLiesAtItsPoints() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            // the View is shown, not yet painted
            FormattedCell shape = ViewFrame.onEdt(
                () -> view.activeSheet().getCurrentState().addShape((short) 2, new Rect(100, 60, 220, 140)));
            GridInput.settle(view);
            double px = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0;
            Rect a1 = ViewFrame.onEdt(() -> {
                Rect r = new Rect();
                view.getGrid().cellBounds(0, 0, 0, 0, r);
                return r;
            });
            Rect r = bounds(view, shape);
            // The left and top lie at 100 and 60 points from A1's corner, and the size is 120 by
            // 80 points, each within 3 pixels.
            assertEquals(a1.left + 100 * px, r.left, 3);
            assertEquals(a1.top + 60 * px, r.top, 3);
            assertEquals(120 * px, r.getWidth(), 3);
            assertEquals(80 * px, r.getHeight(), 3);
        }
    }

    @Test
    void textBoxOnASheetWithAnAutoFilter() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "Fruit");
                view.setEntry(1, 0, "apple");
                // The auto filter covers A1:A2, the header and one value, which gives A1 a filter
                // button.
                view.getWorkbook().getSheet(0).getAutoFilter().setRange(0, 0, 1, 0);
                return null;
            });
            GridInput.settle(view);
            FormattedCell box = ViewFrame.onEdt(() -> view.activeSheet().addObject((short) 6, 100, 60, 120, 80).getShapeImpl());
            GridInput.settle(view);
            Rect r = bounds(view, box);
            int x = (r.left + r.right) / 2, y = (r.top + r.bottom) / 2;
            // The hit test at the box's centre must return the text box itself.
            assertEquals(box, ViewFrame.onEdt(() -> view.getGrid().drawingLayer().findObjectAt(x, y).getShape()));
        }
    }

    @Test
    void objectAddedThroughTheSheetIsShownOnScreen() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            FormattedCell shape = ViewFrame.onEdt(
                () -> view.activeSheet().getCurrentState().addShape((short) 2, new Rect(100, 60, 220, 140)));
            // no paint asked for here: what the screen shows once the View has painted itself
            java.awt.Robot robot = new java.awt.Robot();
            int black = 0;
            // The screen is polled up to 60 times, 50 ms apart, about 3 seconds in all, until
            // black is found.
            for (int i = 0; i < 60 && black == 0; i++)
            {
                Thread.sleep(50);
                Rect r = ViewFrame.onEdt(() -> {
                    Rect b = new Rect();
                    // laid out once the View has painted
                    if (view.getGrid().drawingLayer().getPaneLayout(3) != null)
                        view.getGrid().drawingLayer().getPaneLayout(3).getAnchorBounds(shape.getAnchor(), b);
                    return b;
                });
                java.awt.Point at = ViewFrame.onEdt(view::getLocationOnScreen);
                // While the layout is not ready the rectangle stays empty; the height guard skips
                // the scan until it is more than 10 pixels tall.
                for (int y = r.top + 5; r.getHeight() > 10 && y < r.bottom - 5; y++)
                    black += (robot.getPixelColor(at.x + r.left, at.y + y).getRGB() & 0xffffff) == 0 ? 1 : 0;
            }
            assertTrue(black > 20, "the left edge of the rectangle on screen");
        }
    }
}
