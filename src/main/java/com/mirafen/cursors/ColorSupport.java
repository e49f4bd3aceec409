package com.mirafen.cursors;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * Whether a component draws the tinted colors of the selection and the headings or only the plain
 * window colors: tints need a screen with more than 256 colors, and they are dropped in a high
 * contrast scheme (a pure black or pure white window color).
 */
public class ColorSupport
{
    private ColorSupport() {
    }

    public static boolean isColorEnabled(Color windowColor) {
        int rgb = windowColor.getRGB() & 0xffffff;
        boolean highContrast = rgb == 0 || (rgb == 0xffffff && isHighContrast());
        if (highContrast) {
            return false;
        }
        if (GraphicsEnvironment.isHeadless()) {
            return true;
        }
        try {
            return Toolkit.getDefaultToolkit().getColorModel().getPixelSize() > 8;
        } catch (Throwable t) {
            return true;
        }
    }

    private static boolean isHighContrast() {
        try {
            return Boolean.TRUE.equals(Toolkit.getDefaultToolkit().getDesktopProperty("win.highContrast.on"));
        } catch (Throwable t) {
            return false;
        }
    }
}
