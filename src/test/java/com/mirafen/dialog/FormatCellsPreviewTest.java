package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.View;
import com.mirafen.ViewFrame;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The preview of Format Cells, as the shown dialog puts it on the screen, shows the sample cell
 * with its text, and follows the format chosen on the number page.
 */
class FormatCellsPreviewTest
{
    @Test
    void thePreviewShowsTheSampleCellAsFormatted() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            FormatCellsDlg dialog = ViewFrame.onEdt(() -> {
                f.view.setEntry(0, 0, "10");
                f.view.setSelection(0, 0, 0, 0);
                return new FormatCellsDlg(f.view, 1);
            });
            SwingUtilities.invokeLater(() -> dialog.setVisible(true));
            try
            {
                int plain = darkPixels(dialog, 0);
                assertTrue(plain > 10, "text pixels in the preview: " + plain);
                // the number page: "0.00" is the third format of its list
                ViewFrame.onEdt(() -> {
                    Dialogs.find(dialog.getContentPane(), JList.class).get(0).setSelectedIndex(2);
                    return null;
                });
                int decimals = darkPixels(dialog, plain + 10);
                assertTrue(decimals > plain + 10, "text pixels with two decimals: " + decimals + ", before " + plain);
            }
            finally
            {
                ViewFrame.onEdt(() -> {
                    dialog.dispose();
                    return null;
                });
            }
        }
    }

    /** the dark pixels of the preview on the screen, once there are more than least (up to 3 s) */
    private static int darkPixels(FormatCellsDlg dialog, int least) throws Exception
    {
        Robot robot = new Robot();
        int n = 0;
        for (int i = 0; i < 60 && n <= least; i++)
        {
            Thread.sleep(50);
            Rectangle r = ViewFrame.onEdt(() -> {
                View preview = Dialogs.find(dialog.getContentPane(), View.class).get(0);
                return preview.isShowing() ? new Rectangle(preview.getLocationOnScreen(), preview.getSize()) : null;
            });
            if (r == null)
            {
                continue;
            }
            BufferedImage shot = robot.createScreenCapture(r);
            n = 0;
            for (int y = 0; y < shot.getHeight(); y++)
            {
                for (int x = 0; x < shot.getWidth(); x++)
                {
                    int rgb = shot.getRGB(x, y);
                    if (((rgb >> 16 & 255) + (rgb >> 8 & 255) + (rgb & 255)) / 3 < 100)
                    {
                        n++;
                    }
                }
            }
        }
        return n;
    }
}
