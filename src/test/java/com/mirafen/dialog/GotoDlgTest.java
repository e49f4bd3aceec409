/*
 * Checks that a range typed into GotoDlg becomes the View's selection, read back as the same range
 * text.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.ViewFrame;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class GotoDlgTest
{
    @Test
    void selectsTheReferenceTyped() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                GotoDlg dialog = new GotoDlg(f.view);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("C5:D6");
                dialog.okButton.doClick();
                return null;
            });
            assertEquals("C5:D6", ViewFrame.onEdt(f.view::getSelection));
        }
    }
}
