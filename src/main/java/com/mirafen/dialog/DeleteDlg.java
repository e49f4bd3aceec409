/*
 * A dialog offers four options in a titled panel and, on OK, passes the chosen option's code, 1 to
 * 4, to view.editDelete. The second option starts selected. If editDelete throws a CellException,
 * the error is shown and the base OK handling is skipped.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Insets;

public class DeleteDlg extends BaseDialog {

    private javax.swing.JCheckBox firstOption;
    private javax.swing.JCheckBox secondOption;
    private javax.swing.JCheckBox thirdOption;
    private javax.swing.JCheckBox fourthOption;

    public DeleteDlg( View view) {
        super(view,true);
        setTitle(Messages.get((short) 36));
        // The group makes the four check boxes mutually exclusive, so selecting one clears the
        // others.
        javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();

        firstOption = new javax.swing.JCheckBox(Messages.get((short) 38), false);
        secondOption = new javax.swing.JCheckBox(Messages.get((short) 39), true);
        thirdOption = new javax.swing.JCheckBox(Messages.get((short) 40), false);
        fourthOption = new javax.swing.JCheckBox(Messages.get((short) 41), false);

        group.add(firstOption);
        group.add(secondOption);
        group.add(thirdOption);
        group.add(fourthOption);

        // create a panel for the check boxes and a border
        TitledPanel panel = new TitledPanel(
                Messages.get((short) 37));

        // The titled panel is placed in the dialog first, and the four options are then added
        // inside it, one per row from 0 to 3.
        addComponent(this,
                  getContentPane(), panel, 0, 0, 1, 2, 0, 0,
                  0, 0, PADDING[0], 1, 10);
        addComponent(this,
                  panel, firstOption, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this,
                  panel, secondOption, 0, 1, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this,
                  panel, thirdOption, 0, 2, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this,
                  panel, fourthOption, 0, 3, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);

        // add the dialog buttons.
        addComponent(this,
                  getContentPane(), okButton, 2, 0, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2,
                  11);
        addComponent(this,
                  getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0,
                  20, 0, new Insets(5, 10, 0, 0), 2,
                  11);
    }

    protected final void onOk() {
        try {
            // Codes follow the option order, first option 1 through fourth option 4; if none is
            // selected, no delete is requested, but super.onOk still runs.
            if (firstOption.isSelected())
                view.editDelete((short) 1);
            else if (secondOption.isSelected())
                view.editDelete((short) 2);
            else if (thirdOption.isSelected())
                view.editDelete((short) 3);
            else if (fourthOption.isSelected())
                view.editDelete((short) 4);

            // This is reached only after editDelete returns; an exception jumps to the catch block
            // and skips it.
            super.onOk();
        }
        catch (com.mirafen.CellException ce) {
            showError(ce);
        }
    }

}
