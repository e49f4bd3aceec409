/*
 * Moves the view's selection to a reference typed by the user. The field starts with the current
 * selection text. On OK the text goes to view.setSelection, the active cell is scrolled into view
 * and the dialog closes. On a CellException the error is shown, the dialog stays open and focus
 * returns to the field.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.Label;

import javax.swing.JTextField;

public class GotoDlg
    extends BaseDialog
{

    private JTextField referenceField;

    public GotoDlg(View view)
    {
        super(view, true);
        setTitle(Messages.get((short)3));
        Label label = new Label(Messages.get((short)4));
        // Prefilled with view.getSelection(), 12 columns wide.
        referenceField = new JTextField(view.getSelection(), 12);
        addComponent(this, getContentPane(), label, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 2, 17);
        addComponent(this, getContentPane(), referenceField, 1, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 2, 17);
        addComponent(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 0, 0, PADDING[2], 2, 10);
        addComponent(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    protected final void onOk()
    {
        try
        {
            view.setSelection(referenceField.getText());
            // Runs only after setSelection succeeds, so a bad reference never scrolls or closes.
            view.showActiveCell();
            super.onOk();
        }
        catch(CellException celexception)
        {
            showError(celexception);
            // Focus goes back to the field so the reference can be corrected at once.
            referenceField.requestFocus();
        }
    }
}
