/*
 * Shows three mutually exclusive check boxes in a titled panel next to OK and Cancel, and on OK
 * turns the ticked box into a short clear code passed to view.editClear. clearAll starts ticked,
 * and onOk tests the boxes in order, so clearAll wins, then clearValues, and any other state falls
 * to clearFormats.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class ClearDlg extends BaseDialog 
{
    private JCheckBox clearFormats;
    private JCheckBox clearValues;
    private JCheckBox clearAll;

    public ClearDlg(View view)
    {
        super(view, true);

        setTitle(Messages.get((short) 297));

        TitledPanel radioPanel = 
            new TitledPanel(Messages.get((short) 301));

        // Grouping the check boxes makes them act as radio buttons: ticking one unticks the
        // others, so at most one is selected.
        ButtonGroup radioGroup = new ButtonGroup();
        clearAll = new JCheckBox(Messages.get((short) 298), true);

        clearValues = new 
            JCheckBox(Messages.get((short) 299), false);
        clearFormats = new 
            JCheckBox(Messages.get((short) 300), false);

        radioGroup.add(clearAll);
        radioGroup.add(clearValues);
        radioGroup.add(clearFormats);

        addComponent(this, getContentPane(), radioPanel, 0, 0, 1, 2, 
            0, 0, 0, 0, PADDING[0], GridBagConstraints.BOTH,
            GridBagConstraints.CENTER);

        addComponent(this, radioPanel, clearAll, 0, 0, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.NONE, 
            GridBagConstraints.WEST);

        addComponent(this, radioPanel, clearValues, 0, 1, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.NONE, 
            GridBagConstraints.WEST);

        addComponent(this, radioPanel, clearFormats, 0, 2, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.NONE, 
            GridBagConstraints.WEST);

        addComponent(this, getContentPane(), okButton, 1, 0, 1, 1, 0, 0, 
            20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH);

        addComponent(this, getContentPane(), cancelButton, 1, 1, 1, 1, 0, 0, 
            20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH);
    }

    protected final void onOk()
    {
        try
        {
            short type;

            // Codes: clearAll gives 2, clearValues gives 1, and the final else gives 3, which also
            // covers a state where no box is ticked.
            if (clearAll.isSelected())
            {
                type = 2;
            }
            else if (clearValues.isSelected())
            {
                type = 1;
            }
            else
            {
                type = 3;
            }

            // A CellException here is shown to the user and super.onOk() is skipped, so the dialog
            // stays open.
            view.editClear(type);

            super.onOk();
        }
        catch (CellException e)
        {
            showError(e);
        }
    }
}
