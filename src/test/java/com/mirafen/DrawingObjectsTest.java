package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PictureObject;
import com.mirafen.textlayout.Rect;

/**
 * Drawing objects on a sheet in a View: a rectangle and a picture are painted where they were
 * placed, a shape is moved and resized with the mouse, a selected shape shows
 * its handles, a turned shape is drawn and hit at its angle, and a double click on a text box
 * edits its text in place.
 */
class DrawingObjectsTest
{
    /** adds a rectangle at 100 pt, 60 pt of 120 x 80 pt to the shown sheet */
    private static FormattedCell addRectangle(View view) throws Exception
    {
        GridInput.settle(view);
        FormattedCell shape = ViewFrame.onEdt(
            () -> view.activeSheet().getCurrentState().addShape((short) 2, new Rect(100, 60, 220, 140)));
        GridInput.settle(view);
        return shape;
    }

    /** where the window shows the object, in pixels of the View */
    private static Rect bounds(View view, FormattedCell shape) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            Rect r = new Rect();
            view.getGrid().drawingLayer().getPaneLayout(3).getAnchorBounds(shape.getAnchor(), r);
            return r;
        });
    }

    @Test
    void shapeAndPictureArePaintedWhereTheyLie() throws Exception
    {
        BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++)
        {
            red.setRGB(i % 4, i / 4, 0xff0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            FormattedCell shape = addRectangle(view);
            ViewFrame.onEdt(() -> {
                GRObject picture = view.activeSheet().addObject((short) 8, 250, 30, 50, 50);
                ((PictureObject) picture.getShapeImpl()).loadBytes(png.toByteArray());
                return null;
            });
            GridInput.settle(view);
            BufferedImage image = paint(view);
            // the rectangle lies at its points from the top left corner of A1, at the screen's resolution
            double px = Toolkit.getDefaultToolkit().getScreenResolution() / 72.0;
            Rect a1 = ViewFrame.onEdt(() -> {
                Rect r = new Rect();
                view.getGrid().cellBounds(0, 0, 0, 0, r);
                return r;
            });
            Rect r = bounds(view, shape);
            assertEquals(a1.left + 100 * px, r.left, 3);
            assertEquals(a1.top + 60 * px, r.top, 3);
            assertEquals(120 * px, r.getWidth(), 3);
            int outline = 0, grid = 0;
            for (int y = r.top + 5; y < r.bottom - 5; y++)
            {
                outline += (image.getRGB(r.left, y) & 0xffffff) == 0 ? 1 : 0;
                for (int x = r.left + 5; x < r.right - 5; x++)
                {
                    grid += (image.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
                }
            }
            assertTrue(outline > r.getHeight() / 2, "the left edge of the rectangle is drawn");
            assertEquals(0, grid, "the rectangle is filled white over the grid lines");
            int x = a1.left + (int) (275 * px), y = a1.top + (int) (55 * px);
            assertEquals(0xff0000, image.getRGB(x, y) & 0xffffff, "the picture's pixels");

            // scrolled by a column, the objects move with the cells
            ViewFrame.onEdt(() -> {
                view.setLeftCol(1);
                return null;
            });
            GridInput.settle(view);
            image = paint(view);
            assertEquals(0xff0000, image.getRGB(x - a1.getWidth(), y) & 0xffffff);
            assertEquals(0xffffff, image.getRGB(x, y) & 0xffffff);
        }
    }

    private static BufferedImage paint(View view) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            BufferedImage painted = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            view.paint(painted.getGraphics());
            return painted;
        });
    }

    @Test
    void shapeIsMovedResizedAndDeleted() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            FormattedCell shape = addRectangle(view);
            Rect r = bounds(view, shape);
            int x = (r.left + r.right) / 2, y = (r.top + r.bottom) / 2;
            GridInput.click(view, x, y);
            assertTrue(shape.isSelected());

            GridInput.drag(view, x, y, x + 40, y + 30);
            Rect moved = bounds(view, shape);
            assertEquals(r.left + 40, moved.left, 1);
            assertEquals(r.top + 30, moved.top, 1);
            assertEquals(r.getWidth(), moved.getWidth(), 1);

            // the handles of a selected shape lie on its frame, 4 pixels outside it
            GridInput.drag(view, moved.right + 4, moved.bottom + 4, moved.right + 34, moved.bottom + 24);
            Rect sized = bounds(view, shape);
            assertEquals(moved.left, sized.left, 2);
            assertEquals(moved.top, sized.top, 2);
            assertEquals(moved.right + 30, sized.right, 2);
            assertEquals(moved.bottom + 20, sized.bottom, 2);

            // a click on a cell leaves the shape; a row inserted there moves it down with its cells
            int[] a2 = GridInput.cellCenter(view, 1, 0);
            int row = GridInput.cellCenter(view, 2, 0)[1] - a2[1];
            GridInput.click(view, a2[0], a2[1]);
            assertFalse(shape.isSelected());
            ViewFrame.onEdt(() -> {
                view.editInsert((short) 3);
                return null;
            });
            GridInput.settle(view);
            Rect down = bounds(view, shape);
            assertEquals(sized.top + row, down.top, 1);
            assertEquals(sized.getHeight(), down.getHeight(), 1);

            // selected again, the Delete key removes it
            int cx = (down.left + down.right) / 2, cy = (down.top + down.bottom) / 2;
            GridInput.click(view, cx, cy);
            GridInput.key(view, KeyEvent.VK_DELETE);
            assertEquals(0, (int) ViewFrame.onEdt(() -> view.activeSheet().getCurrentState().getRecordCount()));
            assertNull(ViewFrame.onEdt(() -> view.getGrid().drawingLayer().findObjectAt(cx, cy)), "nor is it shown");
        }
    }

    @Test
    void selectedShapeShowsItsHandlesOnScreenOnly() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            FormattedCell shape = addRectangle(view);
            Rect r = bounds(view, shape);
            BufferedImage page = print(view);
            GridInput.click(view, (r.left + r.right) / 2, (r.top + r.bottom) / 2);
            BufferedImage image = paint(view);
            // at the corners and the middles of the sides of its frame, 4 pixels outside it: light
            // inside, a dark frame 3 pixels from the middle
            int[] xs = {r.left - 4, r.left + r.getWidth() / 2, r.right + 4};
            int[] ys = {r.top - 4, r.top + r.getHeight() / 2, r.bottom + 4};
            for (int i = 0; i < 9; i++)
            {
                int x = xs[i % 3], y = ys[i / 3];
                if (i != 4)
                {
                    assertEquals(0xffffff, image.getRGB(x, y) & 0xffffff, "handle " + i);
                    assertEquals(0, image.getRGB(x, y - 3) & 0xffffff, "handle " + i);
                }
            }
            // a printed page shows none
            BufferedImage printed = print(view);
            for (int y = 0; y < page.getHeight(); y++)
            {
                for (int x = 0; x < page.getWidth(); x++)
                {
                    assertEquals(page.getRGB(x, y), printed.getRGB(x, y));
                }
            }
        }
    }

    private static BufferedImage print(View view) throws Exception
    {
        VirtualPrinterJob job = new VirtualPrinterJob(144);
        ViewFrame.onEdt(() -> {
            view.print(job, false);
            return null;
        });
        return job.getPages().get(0);
    }

    @Test
    void rotatedShapeIsDrawnAndHitAtItsAngle() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            // an oval 200 pt wide and 40 pt high, turned upright
            FormattedCell oval = ViewFrame.onEdt(
                () -> view.activeSheet().getCurrentState().addShape((short) 3, new Rect(60, 150, 260, 190)));
            GridInput.settle(view);
            Rect r = bounds(view, oval);
            ViewFrame.onEdt(() -> {
                oval.setRotationDegrees(90);
                return null;
            });
            GridInput.settle(view);
            int cx = (r.left + r.right) / 2, cy = (r.top + r.bottom) / 2, top = cy - r.getWidth() / 2;
            assertNotNull(ViewFrame.onEdt(() -> view.getGrid().drawingLayer().findObjectAt(cx, top + 10)));
            assertNull(ViewFrame.onEdt(() -> view.getGrid().drawingLayer().findObjectAt(r.right - 10, cy)));
            // its outline crosses its middle column half its width above its centre
            BufferedImage image = paint(view);
            int y = top - 15;
            while (y < cy && (image.getRGB(cx, y) & 0xffffff) != 0)
            {
                y++;
            }
            assertEquals(top, y, 3);
        }
    }

    @Test
    void doubleClickEditsTheTextOfATextBox() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            GridInput.settle(view);
            FormattedCell box = ViewFrame.onEdt(() -> view.activeSheet().addObject((short) 6, 100, 60, 120, 80).getShapeImpl());
            GridInput.settle(view);
            Rect r = bounds(view, box);
            int x = (r.left + r.right) / 2, y = (r.top + r.bottom) / 2;
            GridInput.click(view, x, y);
            GridInput.mouse(view, MouseEvent.MOUSE_PRESSED, x, y, 0, 2);
            GridInput.mouse(view, MouseEvent.MOUSE_RELEASED, x, y, 0, 2);
            GridInput.type(view, "Hi");
            // a click on the sheet beside the box ends the edit
            GridInput.click(view, r.right + 20, r.bottom + 40);
            assertEquals("Hi", ViewFrame.onEdt(() -> box.text.getText()));
        }
    }
}
