/*
 * Builds a paste-special dialog with three option checkboxes and a select-all checkbox inside a
 * titled panel. On OK, the checked options are combined into a bit mask and passed to the view's
 * paste-special call. A cell error is reported, and then the dialog closes. actionPerformed keeps
 * select-all in step with the three options and passes other events to the base dialog.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

public class PasteSpecialDlg extends BaseDialog
{
    private JCheckBox option1, option2, option3, selectAll;

    public PasteSpecialDlg(View pView)
    {
        // call super class's constructor.
        super(pView, true);

        setTitle(Messages.get((short)48));

        option1 = new JCheckBox(Messages.get((short)51));
        option2 = new JCheckBox(Messages.get((short)52));
        option3 = new JCheckBox(Messages.get((short)53));
        selectAll = new JCheckBox(Messages.get((short)50));

        TitledPanel subjectPanel = new TitledPanel(Messages.get((short)49));

        // add the header panel.
        addComponent(this, getContentPane(), subjectPanel, 0, 0, 1, 2, 0, 0, 0, 0, PADDING[0], 1, 10);

        // now add the individual choice items.
        int ipos = 0;

        addComponent(this, subjectPanel, option1, 0, ipos++, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, subjectPanel, option2, 0, ipos++, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, subjectPanel, option3, 0, ipos++, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, subjectPanel, selectAll, 0, ipos++, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);

        // the buttons.
        ipos = 0;

        addComponent(this, getContentPane(), okButton, 1, ipos++, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addComponent(this, getContentPane(), cancelButton, 1, ipos++, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    protected final void onOk()
    {
        try
        {
            short option = 0;

            // Each option owns one bit: option1 is 1, option2 is 2 and option3 is 4, so all three
            // checked gives 7.
            option |= (short)(option1.isSelected() ? 1 : 0);

            option |= (short)(option2.isSelected() ? 2 : 0);

            option |= (short)(option3.isSelected() ? 4 : 0);

            // Select-all contributes 7, which sets all three bits. For example, only option2 plus
            // select-all gives 2 | 7 = 7.
            short selection = (short)(selectAll.isSelected() ? 7 : 0);

            view.editPasteSpecial(((short)(option | selection)));
        }
        catch (CellException f)
        {
            // report the exception.
            showError(f);
        }

        // Reached after a reported error as well, so the dialog closes either way.
        super.onOk();
    }

    /**
     * Item events are ignored, because checkbox syncing is done in actionPerformed.
     */
    public final void itemStateChanged(ItemEvent e)
    {}

    public final void actionPerformed(ActionEvent e)
    {
        // Toggling select-all copies its new state onto all three options, and the return keeps
        // the event from the base handler.
        if (e.getSource() == selectAll)
        {
            boolean selectAllState = selectAll.isSelected();

            option1.setSelected(selectAllState);
            option2.setSelected(selectAllState);
            option3.setSelected(selectAllState);

            return;
        }

        if ((e.getSource() == option1) || (e.getSource() == option2) || (e.getSource() == option3))
        {
            // set state based on sub choices.
            boolean optionState = option1.isSelected() && option2.isSelected() && option3.isSelected();

            // Select-all ends up checked only when all three options are, so clearing any one of
            // them clears it.
            selectAll.setSelected(optionState);

            return;
        }

        super.actionPerformed(e);
    }

}
