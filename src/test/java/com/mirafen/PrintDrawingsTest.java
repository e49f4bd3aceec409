package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.mirafen.drawing.PictureObject;
import com.mirafen.textlayout.Rect;

/**
 * A printed page holds the drawing objects of the sheet where they lie over its cells: a red
 * picture of 50 x 50 pt at 250 pt, 30 pt and the outline of a rectangle at 100 pt, 60 pt from the
 * corner of A1, which is printed at the page's margins (0.75 in, 1 in; 144 pixels an inch).
 */
class PrintDrawingsTest
{
    @Test
    void printsThePictureAndTheShape() throws Exception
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
            GridInput.settle(view);
            VirtualPrinterJob job = new VirtualPrinterJob(144);
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "x");
                view.activeSheet().getCurrentState().addShape((short) 2, new Rect(100, 60, 220, 140));
                GRObject picture = view.activeSheet().addObject((short) 8, 250, 30, 50, 50);
                ((PictureObject) picture.getShapeImpl()).loadBytes(png.toByteArray());
                view.print(job, false);
                return null;
            });
            assertFalse(job.getPages().isEmpty());
            BufferedImage page = job.getPages().get(0);
            int reds = 0;
            int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE;
            for (int y = 0; y < page.getHeight(); y++)
            {
                for (int x = 0; x < page.getWidth(); x++)
                {
                    if ((page.getRGB(x, y) & 0xffffff) == 0xff0000)
                    {
                        reds++;
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                    }
                }
            }
            assertTrue(reds > 80 * 80, "red pixels: " + reds);
            assertEquals(108 + 2 * 250, left, 20);
            assertEquals(144 + 2 * 30, top, 20);
            // the left edge of the rectangle
            int edge = 0;
            for (int y = 144 + 2 * 60 + 10; y < 144 + 2 * 140 - 10; y++)
            {
                for (int x = 108 + 2 * 100 - 20; x < 108 + 2 * 100 + 20; x++)
                {
                    edge += (page.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
                }
            }
            assertTrue(edge > 100, "dark pixels of the rectangle's edge: " + edge);
        }
    }
}
