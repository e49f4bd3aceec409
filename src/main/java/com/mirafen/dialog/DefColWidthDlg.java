/*
 * Edits the sheet's default column width rather than the width of selected columns. initUnits
 * reads view.getDefaultColWidth and shows it in characters, centimetres or inches, using the
 * view's units code and the inherited metric flag. Changing the combo reformats the held value for
 * the new unit. onOk parses the field, converts it back to the stored integer scale, saves the
 * unit choice and calls view.setDefaultColWidth. ColWidthDlg opens this dialog from its default
 * button and checks isCancelled afterwards.
 */
package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.text.NumberFormat;

import javax.swing.JComboBox;
import javax.swing.JTextField;

public class DefColWidthDlg extends BaseDialog 
{
    private JTextField valueField;
    private JComboBox unitsCombo;

    public DefColWidthDlg(View view)
    {
        super(view, true);

        setTitle(Messages.get((short) 20));

        valueField = new JTextField();
        Label unitsLabel = 
            new Label(Messages.get((short) 15));
        unitsCombo = new ChoiceBox(16, 18);
        TitledPanel panel = new 
            TitledPanel(Messages.get((short) 13));

        initUnits();

        addComponent(this, getContentPane(), panel, 0, 0, 2, 2, 
            0, 0, 0, 0, PADDING[0], GridBagConstraints.BOTH, 
            GridBagConstraints.CENTER);

        addComponent(this, panel, valueField, 0, 0, 1, 1, 1, 1, 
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

    // Unit indices: 0 = characters, 1 = centimetres, 2 = inches
    private void initUnits()
    {
        short units = view.getColWidthUnits();
        double value = view.getDefaultColWidth();
        unitsCombo.getSelectedIndex();

        // Code 0 shows characters (stored value / 256); any other code uses metric to choose
        // centimetres (value / 1440 * 2.54) or inches (value / 1440). Example: a default of 2880
        // with code 1 and metric false shows as 2.
        if (units == 0)
        {
            setDisplayValue(value / 256, 0);
        }
        else
        {
            if (metric)
            {
                setDisplayValue((value / 1440) * 2.54, 1);
            }
            else
            {
                setDisplayValue(value / 1440, 2);
            }
        }

        unitsCombo.setSelectedIndex(getUnitIndex());

        NumberFormat format = NumberFormat.getInstance();
        String valueText = format.format(getDisplayValue(getUnitIndex()));

        valueField.setText(valueText);
    }

    protected final void onOk()
    {
        try
        {
            double width = 0.0;
            int units = unitsCombo.getSelectedIndex();

            // An unparseable or empty entry is rethrown as a generic Exception, caught below and
            // shown by showError, so the dialog stays open.
            try
            {
                Double value = new Double(valueField.getText());

                setDisplayValue
                    (value.doubleValue(), unitsCombo.getSelectedIndex());
            }
            catch (Throwable e)
            {
                throw new Exception
                    ("You have entered an invalid number format.");
            }

            double value = getDisplayValue(units);

            // Adding 0.5 before the int cast rounds to the nearest stored unit, so 1 inch gives
            // 1440.5 and is stored as 1440. Code 1 is saved for both length units, and metric
            // records which one was chosen.
            if (units == 0)
            {
                width = value * 256 + 0.5;
                view.setColWidthUnits((short) 0);
            }
            else
            {
                if (units == 1)
                {
                    width = (value / 2.54) * 1440 + 0.5;
                    metric = true;
                }
                else if (units == 2)
                {
                    width = value * 1440 + 0.5;
                    metric = false;
                }

                view.setColWidthUnits((short) 1);
            }

            view.setDefaultColWidth((int) width);

            super.onOk();
        }
        catch (Exception e)
        {
           showError(e);
        }
    }

    /**
     * Every item event, whatever its source, rewrites the field with getDisplayValue for the
     * selected index, which discards text typed since the last parse.
     */
    public final void itemStateChanged(ItemEvent event)
    {
        NumberFormat format = NumberFormat.getInstance();
        String valueText = format.format(getDisplayValue
            (unitsCombo.getSelectedIndex()));
        valueField.setText(valueText);
    }
}
