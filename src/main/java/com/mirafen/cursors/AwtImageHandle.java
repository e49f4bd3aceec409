package com.mirafen.cursors;

import com.mirafen.textlayout.ImageHandle;

import java.awt.Image;

/**
 * An AWT image handed out as an ImageHandle.
 */
public class AwtImageHandle extends ImageHandle
{
    private final Image image;

    public AwtImageHandle(Image image) {
        this.image = image;
    }

    @Override
    public Image getImage() {
        return image;
    }
}
