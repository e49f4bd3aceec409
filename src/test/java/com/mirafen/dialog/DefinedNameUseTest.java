/*
 * Defines two names, deletes one through DefinedNameDlg, then uses the other in GotoDlg, each step
 * on the event thread.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import com.mirafen.View;
import com.mirafen.ViewFrame;

/**
 * A name deleted in DefinedNameDlg is gone from the View's names and the dialog's list, and
 * GotoDlg selects the cells a defined name refers to.
 */
class DefinedNameUseTest
{
    @Test
    void deletedNamesGoAndNamesAreGoneTo() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setDefinedName("Prices", "Sheet1!$C$2:$C$4");
                view.setDefinedName("Rate", "Sheet1!$B$1");
                DefinedNameDlg dialog = new DefinedNameDlg(view);
                JList<?> list = Dialogs.find(dialog.getContentPane(), JList.class).get(0);
                // The list holds Prices then Rate, so index 1 selects Rate, the name the
                // assertions below expect gone.
                list.setSelectedIndex(1);
                for (JButton button : Dialogs.find(dialog.getContentPane(), JButton.class))
                {
                    // Clicks each enabled button other than OK and Cancel; isEnabled is checked as
                    // the loop reaches each button, so one disabled by an earlier click is
                    // skipped.
                    if (button.isEnabled() && button != dialog.okButton && button != dialog.cancelButton)
                    {
                        button.doClick();
                    }
                }
                return null;
            });
            assertEquals(1, ViewFrame.onEdt(view::getDefinedNameCount));
            assertEquals("Prices", ViewFrame.onEdt(() -> view.getDefinedName(1)));
            assertNull(ViewFrame.onEdt(() -> view.getDefinedName("Rate")));
            // A fresh dialog reads the View's names again, so its list shows only the one left.
            assertEquals(1, ViewFrame.onEdt(() -> Dialogs.find(new DefinedNameDlg(view).getContentPane(), JList.class)
                .get(0).getModel().getSize()));

            ViewFrame.onEdt(() -> {
                GotoDlg dialog = new GotoDlg(view);
                Dialogs.find(dialog.getContentPane(), JTextField.class).get(0).setText("Prices");
                dialog.okButton.doClick();
                return null;
            });
            // The selection is given as a plain range, without the sheet or the dollar signs of
            // the definition.
            assertEquals("C2:C4", ViewFrame.onEdt(view::getSelection));
        }
    }
}
