/*
 * Sets the sheet's default row height, either automatic or a fixed length in centimetres or
 * inches. The combo has no character entry, so its index plus one gives the unit index used with
 * setDisplayValue and getDisplayValue. initUnits fills the dialog from the view, ticking autoCheck
 * and leaving the field empty when the default is automatic. onOk either marks the default
 * automatic or parses, converts and stores a fixed height. Item and document listeners keep the
 * radio choice and the field in step, and the inherited updating flag stops typing from rewriting
 * the field.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class DefRowHeightDlg extends BaseDialog 
{
    private JComboBox unitsCombo;
    private JTextField heightField;

    private JCheckBox customCheck;
    private JCheckBox autoCheck;

    public DefRowHeightDlg(View view)
    {
        super(view, true);

        setTitle(Messages.get((short) 35));

        // The group makes the two boxes exclusive; customCheck starts ticked, and initUnits may
        // switch the choice to autoCheck.
        ButtonGroup radioGroup = new ButtonGroup();
        autoCheck = new JCheckBox
            (Messages.get((short) 28), false);
        customCheck = new JCheckBox
            (Messages.get((short) 29), true);

        radioGroup.add(autoCheck);
        radioGroup.add(customCheck);

        heightField = new JTextField();
        Label unitsLabel = new Label(Messages.get((short) 31));
        unitsCombo = new ChoiceBox(32, 33);
        TitledPanel panel = 
            new TitledPanel(Messages.get((short) 27));

        initUnits();

        addComponent(this, getContentPane(), panel, 0, 0, 2, 2, 
            0, 0, 0, 0, PADDING[0], GridBagConstraints.BOTH,
            GridBagConstraints.CENTER);

        addComponent(this, panel, autoCheck, 0, 0, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.NONE, 
            GridBagConstraints.WEST);

        addComponent(this, panel, customCheck, 0, 1, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.NONE, 
            GridBagConstraints.WEST);

        addComponent(this, panel, heightField, 0, 2, 1, 1, 1, 1, 
            0, 0, PADDING[0], GridBagConstraints.HORIZONTAL, 
            GridBagConstraints.WEST);

        addComponent(this, getContentPane(), unitsLabel, 0, 2, 1, 1, 1, 1, 
            0, 0, PADDING[1], GridBagConstraints.HORIZONTAL, 
            GridBagConstraints.WEST);

        addComponent(this, getContentPane(), unitsCombo, 1, 2, 1, 1, 1, 1, 
            0, 0, PADDING[1], GridBagConstraints.HORIZONTAL, 
            GridBagConstraints.WEST);

        addComponent(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 
            20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, 
            GridBagConstraints.NORTH);

        addComponent(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 
            20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL,
            GridBagConstraints.NORTH);
    }

    // Unit indices: 1 = centimetres, 2 = inches (combo index + 1)
    private void initUnits()
    {
        double value = view.getDefaultRowHeight();

        if (metric)
        {
            // Example: a stored height of 720 shows as 720/1440 = 0.5 in inches, or 0.5 * 2.54 =
            // 1.27 in centimetres when metric is set.
            setDisplayValue((value / 1440) * 2.54, 1);
        }
        else
        {
            setDisplayValue(value / 1440, 2);
        }

        // The combo index is one less than the unit index, so unit 2 selects combo entry 1.
        unitsCombo.setSelectedIndex(getUnitIndex() - 1);

        if (view.isDefaultRowHeightAutomatic())
        {
            autoCheck.setSelected(true);
        }
        else 
        {
            NumberFormat format = NumberFormat.getInstance();
            String valueText = format.format
                (getDisplayValue(getUnitIndex()));

            heightField.setText(valueText);
        }
    }

    protected final void onOk()
    {
        try
        {
            // With autoCheck ticked, only the automatic flag is set, and the field text is neither
            // parsed nor stored.
            if (autoCheck.isSelected())
            {
                view.setDefaultRowHeightAutomatic(true);
            }
            else
            {
                double height = 0.0;
                int units = unitsCombo.getSelectedIndex() + 1;

                try
                {
                    Double value = new Double(heightField.getText());

                    setDisplayValue
                        (value.doubleValue(), units);
                }
                catch (Throwable e)
                {
                    throw new Exception
                        ("You have entered an invalid number format.");
                }

                double value = getDisplayValue(units);

                // Adding 0.5 before the int cast rounds to the nearest stored unit: 1.27 cm gives
                // 1.27/2.54*1440+0.5 = 720.5, stored as 720. The metric flag keeps the chosen unit
                // for the next time the dialog opens.
                if (units == 1)
                {
                    height = (value / 2.54) * 1440 + 0.5;
                    metric = true;
                }
                else if (units == 2)
                {
                    height = value * 1440 + 0.5;
                    metric = false;
                }

                view.setDefaultRowHeight((int) height);
            }

            super.onOk();
        }
        catch (Exception e)
        {
           showError(e);
        }
    }

    private void updateHeightText()
    {
        NumberFormat format = NumberFormat.getInstance();
        String valueText = 
            format.format(getDisplayValue(unitsCombo.getSelectedIndex() + 1));

        heightField.setText(valueText);
    }

    public final void itemStateChanged(ItemEvent event)
    {
        Object source = event.getSource();

        // Changing units reformats the field only in custom mode, so an automatic default keeps an
        // empty field.
        if (source == unitsCombo && !autoCheck.isSelected())
        {
            updateHeightText();
        }
        else if (source == autoCheck && !updating)
        {
            // This branch runs when autoCheck is selected and when it is deselected. The updating
            // guard skips it while insertUpdate ticks customCheck, so typing never clears the
            // field.
            heightField.setText("");
        }
        else if (source == customCheck && !updating)
        {
            // Switching to custom mode refills the field with the held value in the selected unit.
            updateHeightText();
        }
    }

    public final void textValueChanged(TextEvent event)
    {
        if (getFocusOwner() instanceof java.awt.TextField)
        {
            customCheck.setSelected(true);
        }
    }

    /**
     * Gives notification that an attribute or set of attributes changed.
     *
     * @param e <CODE>DocumentEvent</CODE>
     */
    public final void changedUpdate(DocumentEvent e)
    {
        updating = false;
    }

    /**
     * Gives notification that there was an insert into the document.
     *
     * @param e <CODE>DocumentEvent</CODE>
     */
    public final void insertUpdate(DocumentEvent e)
    {
        // updating is raised while customCheck is ticked, so itemStateChanged skips its autoCheck
        // and customCheck branches. Without it, the field would be cleared or rewritten inside
        // this document callback, which Swing rejects while it is notifying listeners.
        updating = true;

        if (getFocusOwner() instanceof JTextField)
        {
            customCheck.setSelected(true);
        }

        updating = false;
    }

    /**
     * Gives notification that a portion of the document has been removed.
     *
     * @param e <CODE>DocumentEvent</CODE>
     */
    public final void removeUpdate(DocumentEvent e)
    {
        updating = false;
    }

}
