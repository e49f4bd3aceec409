package com.mirafen.cursors;

import com.mirafen.collation.ImageBits;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

/**
 * Makes the cursors of a sheet component: from the cursor resources (CursorSet) and from image
 * bits. A cursor the platform can't make is the default cursor.
 */
public class CursorFactory
{
    /** kind of image bits: the colors of the bits are shown as they are */
    public static final int COLOR = 0;

    /** kind of image bits: the bits are a mask, drawn in one color (black for a cursor) */
    public static final int MASK = 1;

    private CursorFactory() {
    }

    /**
     * The cursor of resource id: the resource holds the hot spot in its first two characters and
     * the image after them (see ImageLoader2.loadCursor). An empty resource gives the default
     * cursor.
     */
    public static Cursor fromResources(CursorSet resources, int id) {
        String contents = resources.getString((short) 11, id);
        if (contents == null || contents.length() <= 2 || GraphicsEnvironment.isHeadless()) {
            return Cursor.getDefaultCursor();
        }
        try {
            Cursor cursor = ImageLoader2.loadCursor(resources, id);
            return cursor != null ? cursor : Cursor.getDefaultCursor();
        } catch (Throwable t) {
            return Cursor.getDefaultCursor();
        }
    }

    /**
     * A custom cursor showing image, with its hot spot; kind is COLOR or MASK.
     */
    public static Cursor fromImage(ImageBits image, int kind) {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Dimension best = toolkit.getBestCursorSize(image.width, image.height);
            if (best.width == 0 || best.height == 0) {
                return Cursor.getDefaultCursor();
            }
            BufferedImage canvas = new BufferedImage(best.width, best.height, BufferedImage.TYPE_INT_ARGB);
            canvas.getGraphics().drawImage(createImage(image, kind, Color.black), 0, 0, null);
            return toolkit.createCustomCursor(canvas,
                    new Point(Math.min(image.hotX, best.width - 1), Math.min(image.hotY, best.height - 1)), null);
        } catch (Throwable t) {
            return Cursor.getDefaultCursor();
        }
    }

    /**
     * The image of image bits; with MASK every pixel that is not transparent is drawn in color.
     */
    public static Image createImage(ImageBits image, int kind, Color color) {
        BufferedImage result = new BufferedImage(Math.max(1, image.width), Math.max(1, image.height),
                BufferedImage.TYPE_INT_ARGB);
        int rgb = color.getRGB() & 0xffffff;
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = image.pixels[y * image.width + x];
                if (kind == MASK && (argb >>> 24) != 0) {
                    argb = (argb & 0xff000000) | rgb;
                }
                result.setRGB(x, y, argb);
            }
        }
        return result;
    }
}
