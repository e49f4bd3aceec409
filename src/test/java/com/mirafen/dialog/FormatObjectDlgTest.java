/*
 * Adds a checkbox control to the first sheet, selects it, and checks that clearing the first box
 * of FormatObjectDlg unlocks the control's shape.
 */
package com.mirafen.dialog;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mirafen.GRObject;
import com.mirafen.ViewFrame;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

class FormatObjectDlgTest
{
    @Test
    void unlocksTheSelectedControl() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            GRObject control = ViewFrame.onEdt(() -> {
                GRObject object = f.view.getWorkbook().getSheet(0).addObject(GRObject.TYPE_CHECKBOX, 20, 20, 80, 20);
                // The dialog acts on the current selection, so the object must be added to it
                // first.
                f.view.currentSelection.addObject(object);
                FormatObjectDlg dialog = new FormatObjectDlg(f.view, 8);
                // the protection page: locked, visible
                Dialogs.find(dialog.getContentPane(), JCheckBox.class).get(0).setSelected(false);
                dialog.okButton.doClick();
                return object;
            });
            // The locked flag is read from the shape the control holds.
            assertFalse(ViewFrame.onEdt(() -> control.getShapeImpl().isLocked()));
        }
    }
}
