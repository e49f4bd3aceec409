package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mirafen.View;
import com.mirafen.ViewFrame;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The heading width and height set on the headings page of Options size the row and column
 * headings; left empty (-1) they take their automatic size again.
 */
class OptionsHeadingSizeTest
{
    @Test
    void theHeadingsTakeTheSizeSet() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            int[] auto = headings(f.view);
            setSizes(f.view, "40", "30");
            int[] set = headings(f.view);
            assertEquals(40, set[0], 2);
            assertEquals(30, set[1], 2);
            assertNotEquals(auto[0], set[0], 5);
            setSizes(f.view, "", "");
            assertEquals(-1, (int) ViewFrame.onEdt(f.view::getHeaderWidth));
            int[] again = headings(f.view);
            assertEquals(auto[0], again[0]);
            assertEquals(auto[1], again[1]);
        }
    }

    private static void setSizes(View view, String width, String height) throws Exception
    {
        ViewFrame.onEdt(() -> {
            OptionsDlg dialog = new OptionsDlg(view, 8);
            // the headings page: row and column headings shown, heading width, heading height
            Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText(width);
            Dialogs.find(dialog.getContentPane(), JTextField.class).get(1).setText(height);
            dialog.okButton.doClick();
            return null;
        });
    }

    /** the width of the row headings and the height of the column headings: the pixels before the white cells */
    private static int[] headings(View view) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            view.paint(g);
            g.dispose();
            int x = 0;
            while (x < image.getWidth() && (image.getRGB(x, 150) & 0xFFFFFF) != 0xFFFFFF)
            {
                x++;
            }
            int y = 0;
            while (y < image.getHeight() && (image.getRGB(300, y) & 0xFFFFFF) != 0xFFFFFF)
            {
                y++;
            }
            return new int[] {x, y};
        });
    }
}
