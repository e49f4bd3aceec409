package com.mirafen.cursors;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;

/**
 * Makes a picture ready to paint: the toolkit loads images in the background, so the image is
 * waited for until it is complete. An image that fails to load becomes null.
 */
public class ImageFilter
{
    private static final Component tracker = new Panel();

    public ImageFilter() {
    }

    public Image filter(Image image) {
        if (image == null) {
            return null;
        }
        MediaTracker media = new MediaTracker(tracker);
        media.addImage(image, 0);
        try {
            media.waitForID(0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return image;
        }
        return media.isErrorID(0) ? null : image;
    }
}
