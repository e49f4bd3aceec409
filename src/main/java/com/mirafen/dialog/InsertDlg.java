/*
 * Asks which of four insert choices to run on the view and passes the choice to view.editInsert.
 * The four check boxes share a ButtonGroup, so they behave like radio buttons, and the second
 * starts selected. onOk tests them in order and sends the matching code.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class InsertDlg
    extends BaseDialog
{

    private JCheckBox firstOption;
    private JCheckBox secondOption;
    private JCheckBox thirdOption;
    private JCheckBox fourthOption;

    public InsertDlg(View view)
    {
        super(view, true);
        setTitle(Messages.get((short)42));
        // The group allows at most one of the four boxes to be selected at a time.
        ButtonGroup buttongroup = new ButtonGroup();
        firstOption = new JCheckBox(Messages.get((short)44), false);
        // The second choice is preselected, so OK right away sends editInsert code 2.
        secondOption = new JCheckBox(Messages.get((short)45), true);
        thirdOption = new JCheckBox(Messages.get((short)46), false);
        fourthOption = new JCheckBox(Messages.get((short)47), false);
        buttongroup.add(firstOption);
        buttongroup.add(secondOption);
        buttongroup.add(thirdOption);
        buttongroup.add(fourthOption);
        TitledPanel pArr = new TitledPanel(Messages.get((short)43));
        addComponent(this, getContentPane(), pArr, 0, 0, 1, 2, 0, 0, 0, 0, PADDING[0], 1, 10);
        addComponent(this, pArr, firstOption, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, pArr, secondOption, 0, 1, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, pArr, thirdOption, 0, 2, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, pArr, fourthOption, 0, 3, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addComponent(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    /**
     * Sends editInsert codes 1 to 4 in box order. If none is selected, nothing is inserted but the
     * dialog still closes through super.onOk().
     */
    protected final void onOk()
    {
        try
        {
            if(firstOption.isSelected())
            {
                view.editInsert((short)1);
            } else
            if(secondOption.isSelected())
            {
                view.editInsert((short)2);
            } else
            if(thirdOption.isSelected())
            {
                view.editInsert((short)3);
            } else
            if(fourthOption.isSelected())
            {
                view.editInsert((short)4);
            }
            // Reached after a successful insert, or when no box is selected.
            super.onOk();
        }
        catch(CellException celexception)
        {
            // On CellException super.onOk() is skipped and the dialog stays open.
            showError(celexception);
        }
    }
}
