/*
 * Opens OptionsDlg, clears its first check box and confirms with OK, then expects the view's
 * getShowTabs to read 0.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class OptionsDlgTest
{
    @Test
    void hidesTheSheetTabs() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                OptionsDlg dialog = new OptionsDlg(f.view, 1);
                // the window page: tabs, edit bar, horizontal and vertical scroll bar, selections
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(0).setSelected(false);
                dialog.okButton.doClick();
                return null;
            });
            // The value is read in a second onEdt call, after OK has applied the dialog; the cast
            // unboxes it so both sides compare as ints.
            assertEquals(0, (int) ViewFrame.onEdt(f.view::getShowTabs));
        }
    }
}
