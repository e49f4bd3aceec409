package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.Label;

import javax.swing.JTextField;

public class GotoDlg
    extends K_2
{

    private JTextField referenceField;

    public GotoDlg(View view)
    {
        super(view, true);
        setTitle(V.I((short)3));
        Label label = new Label(V.I((short)4));
        // Prefilled with the current selection, at a width of 12 columns.
        referenceField = new JTextField(I.getSelection(), 12);
        I(this, getContentPane(), label, 0, 0, 1, 1, 1, 1, 0, 0, F[0], 2, 17);
        I(this, getContentPane(), referenceField, 1, 0, 1, 1, 1, 1, 0, 0, F[0], 2, 17);
        I(this, getContentPane(), C, 2, 0, 1, 1, 0, 0, 0, 0, F[2], 2, 10);
        I(this, getContentPane(), B, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    /**
     * If the reference is rejected, the dialog stays open and focus returns to the field so it can
     * be corrected.
     */
    protected final void I()
    {
        try
        {
            I.setSelection(referenceField.getText());
            // Runs only after setSelection succeeds, so it scrolls to the new active cell.
            I.showActiveCell();
            super.I();
        }
        catch(CellException celexception)
        {
            I(celexception);
            referenceField.requestFocus();
        }
    }
}
