package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class InsertDlg
    extends K_2
{

    private JCheckBox firstOption;
    private JCheckBox secondOption;
    private JCheckBox thirdOption;
    private JCheckBox fourthOption;

    public InsertDlg(View view)
    {
        super(view, true);
        setTitle(V.I((short)42));
        // The group makes the four boxes mutually exclusive, so at most one insert code is sent.
        ButtonGroup buttongroup = new ButtonGroup();
        firstOption = new JCheckBox(V.I((short)44), false);
        // The second option starts selected, so editInsert code 2 is the default.
        secondOption = new JCheckBox(V.I((short)45), true);
        thirdOption = new JCheckBox(V.I((short)46), false);
        fourthOption = new JCheckBox(V.I((short)47), false);
        buttongroup.add(firstOption);
        buttongroup.add(secondOption);
        buttongroup.add(thirdOption);
        buttongroup.add(fourthOption);
        P pArr = new P(V.I((short)43));
        I(this, getContentPane(), pArr, 0, 0, 1, 2, 0, 0, 0, 0, F[0], 1, 10);
        I(this, pArr, firstOption, 0, 0, 1, 1, 1, 1, 0, 0, F[0], 0, 17);
        I(this, pArr, secondOption, 0, 1, 1, 1, 1, 1, 0, 0, F[0], 0, 17);
        I(this, pArr, thirdOption, 0, 2, 1, 1, 1, 1, 0, 0, F[0], 0, 17);
        I(this, pArr, fourthOption, 0, 3, 1, 1, 1, 1, 0, 0, F[0], 0, 17);
        I(this, getContentPane(), C, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        I(this, getContentPane(), B, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    /**
     * Sends editInsert codes 1 to 4 in box order. If none is selected, nothing is inserted but the
     * dialog still closes through super.I().
     */
    protected final void I()
    {
        try
        {
            if(firstOption.isSelected())
            {
                I.editInsert((short)1);
            } else
            if(secondOption.isSelected())
            {
                I.editInsert((short)2);
            } else
            if(thirdOption.isSelected())
            {
                I.editInsert((short)3);
            } else
            if(fourthOption.isSelected())
            {
                I.editInsert((short)4);
            }
            super.I();
        }
        catch(CellException celexception)
        {
            // On CellException super.I() is skipped and the dialog stays open.
            I(celexception);
        }
    }
}
