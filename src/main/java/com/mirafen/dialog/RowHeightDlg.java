package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.View;

import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;

public class RowHeightDlg extends BaseDialog
{
    private JCheckBox automaticBox, valueBox, defaultBox;

    private JTextField heightField;

    private JButton defaultButton;

    private JComboBox unitCombo;

    public RowHeightDlg(View pView) throws CellException
    {
        // call super class's constructor.
        super(pView, true);

        setTitle(Messages.get((short)26));

        ButtonGroup radioGroup = new ButtonGroup();

        // create the buttons and attach events to it.
        automaticBox = new JCheckBox(Messages.get((short)28), false);

        valueBox = new JCheckBox(Messages.get((short)29), true);

        radioGroup.add(automaticBox);
        radioGroup.add(valueBox);

        heightField = new JTextField();

        defaultBox = new JCheckBox(Messages.get((short)30));

        defaultButton = new JButton(Messages.get((short)34));

        Label unitLabel = new Label(Messages.get((short)31));

        unitCombo = new ChoiceBox(32, 33);

        TitledPanel rowHeightPanel = new TitledPanel(Messages.get((short)27));

        // initialise the row height values.
        initValues();

        // add the panel.
        addComponent(this, getContentPane(), rowHeightPanel, 0, 0, 2, 3, 0, 0, 0, 0, PADDING[0], 1, 10);

        // add the panel components.
        addComponent(this, rowHeightPanel, automaticBox, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, rowHeightPanel, valueBox, 0, 1, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);
        addComponent(this, rowHeightPanel, heightField, 0, 2, 1, 1, 1, 1, 0, 0, PADDING[0], 2, 17);
        addComponent(this, rowHeightPanel, defaultBox, 0, 3, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 17);

        // add the units label and unit combo.
        addComponent(this, getContentPane(), unitLabel, 0, 3, 1, 1, 1, 1, 0, 0, PADDING[1], 2, 17);

        addComponent(this, getContentPane(), unitCombo, 1, 3, 1, 1, 1, 1, 0, 0, PADDING[1], 2, 17);

        // add the buttons to the dialog.
        addComponent(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addComponent(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
        addComponent(this, getContentPane(), defaultButton, 2, 2, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), 2, 11);
    }

    /**
     * Query the spreadsheet interface for the selected row height to set the
     * height, units and default checkbox.
     */

    private void initValues() throws CellException
    {
        // get the height of the selected row.
        int rowIndex = view.getSelStartRow();

        double rowHeight = view.getRowHeight(rowIndex);

        // Heights are in 1440ths of an inch; 1440 gives 1 inch or 2.54 cm. metric picks centimetres
        // (unit 1) over inches (unit 2).
        if (metric)
            setDisplayValue((rowHeight / 1440) * 2.54, 1);
        else
            setDisplayValue((rowHeight / 1440), 2);

        // Combo entries are in unit order, so index is unit minus one.
        unitCombo.setSelectedIndex(getUnitIndex() - 1);

        if (view.isRowHeightAutomatic(rowIndex))
        {
            automaticBox.setSelected(true);

            // set the default row height checkbox.
            defaultBox.setSelected(view.isDefaultRowHeightAutomatic());
        }
        else
        {
            // check that the row height is the default row height.
            if (rowHeight == view.getDefaultRowHeight())
                defaultBox.setSelected(true);

            // The field is filled only for a non-automatic height; an automatic row leaves it
            // empty.
            String formattedDouble = NumberFormat.getInstance().format(getDisplayValue(getUnitIndex()));

            heightField.setText(formattedDouble);
        }
    }

    protected final void onOk()
    {
        try
        {
            double value = 0.0; // value converted to the integral
            // value required by the spreadsheet
            // interface.

            // get the row height for the selected unit.
            int activeUnit = unitCombo.getSelectedIndex() + 1;

            if (!automaticBox.isSelected())
            {
                try
                {   
                    // Any parse failure, including an empty field, becomes one generic message
                    // reported below; the dialog stays open.
                    setDisplayValue(new Double(heightField.getText()).doubleValue(), activeUnit);
                }
                catch (Throwable f)
                {
                    throw new Exception("You have entered an invalid number format.");
                }
            }

            // get the row height in the selected unit.
            double unitValue = getDisplayValue(activeUnit);

            // unit 1 is centimetres.
            if (activeUnit == 1)
            {
                // convert to 1440'ths of an inch.
                value = (unitValue / 2.54) * 1440 + 0.5;

                // next time will be in cm.
                metric = true;
            }
            else if (activeUnit == 2)
            {
                // convert to 1440'ths of an inch.
                value = (unitValue * 1440) + 0.5;

                // next time will be in inches.
                metric = false;
            }

            // set the height of the selected rows.
            view.getLock();

            try
            {
                int selCount = view.getSelectionCount();

                for (int i = 0; i < selCount; i ++)
                {
                    // get the next selected range.
                    RangeRef extentRef = view.getSelection(i);

                    // apply the height to the rows of the range.
                    view.setRowHeight(extentRef.getRow1(), extentRef.getRow2(),
                            (int)value, false, automaticBox.isSelected());
                }
            }
            finally
            {
                view.releaseLock();
            }

            // The dialog closes only when every step succeeds; any exception goes to the report
            // below and the dialog stays open.
            super.onOk();
        }
        catch (Exception e)
        {
            showError(e);
        }
    }

    private void showDefaultDialog()
    {
        DefRowHeightDlg defaultDialog = new DefRowHeightDlg(view);

        defaultDialog.show();

        // now if required set the row values.
        if (!defaultDialog.isCancelled() && defaultBox.isSelected())
        {
            applyDefaultHeight();
        }
    }

    private void applyDefaultHeight()
    {
        double rowHeight = view.getDefaultRowHeight();

        // set the active unit.
        if (metric)
            setDisplayValue((rowHeight / 1440) * 2.54, 1);
        else
            setDisplayValue((rowHeight / 1440), 2);

        unitCombo.setSelectedIndex(getUnitIndex() - 1);

        // set the automatic mode.
        if (view.isDefaultRowHeightAutomatic())
        {
            automaticBox.setSelected(true);

            // An automatic default shows an empty field, matching how automatic rows are shown
            // when the dialog opens.
            heightField.setText("");
        }
        else
        {
            valueBox.setSelected(true);

            String formattedDouble = NumberFormat.getInstance().format(getDisplayValue(getUnitIndex()));

            heightField.setText(formattedDouble);
        }
    }

    private void updateFieldFromUnit()
    {
        String formattedDouble = NumberFormat.getInstance().format(getDisplayValue(unitCombo.getSelectedIndex() + 1));

        heightField.setText(formattedDouble);
    }

    public final void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == defaultButton)
            showDefaultDialog();
        else
            super.actionPerformed(e);
    }

    public final void keyPressed(KeyEvent e)
    {
        if ((e.getKeyCode() == KeyEvent.VK_ENTER) && (e.getSource() == defaultButton))
            showDefaultDialog();
        else
            super.keyPressed(e);
    }

    public final void itemStateChanged(ItemEvent e)
    {
        Object source = e.getSource();

        // automatically translate from one unit to another.
        if ((source == unitCombo) && !automaticBox.isSelected())
        {
            // Reformats the stored height in the newly chosen unit; skipped while automatic, since
            // the field is then empty.
            String formattedDouble = NumberFormat.getInstance().format(getDisplayValue(unitCombo.getSelectedIndex() + 1));

            heightField.setText(formattedDouble);

            return;
        }

        // set the values to those of default if selected.
        if ((source == defaultBox) && defaultBox.isSelected())
        {
            applyDefaultHeight();

            return;
        }

        // if auto height is set then set the row height as auto.
        if ((source == automaticBox) && !updating)
        {
            heightField.setText("");

            return;
        }

        // also if a row height has been set.
        if ((source == valueBox) && !updating)
        {
            updateFieldFromUnit();

            return;
        }
    }

    public final void textValueChanged(TextEvent e)
    {
        // editing the height field selects an explicit, non-default height.
        if (getFocusOwner() instanceof JTextField)
        {
            defaultBox.setSelected(false);
            valueBox.setSelected(true);
        }
    }

    public final void changedUpdate(DocumentEvent e)
    {
        updating = false;
    }

    public final void insertUpdate(DocumentEvent e)
    {
        // updating marks this block as typing-driven, so the valueBox and defaultBox changes below are
        // ignored by itemStateChanged; it is cleared afterwards.
        updating = true;

        // editing the height field selects an explicit, non-default height.
        if (getFocusOwner() instanceof JTextField)
        {
            defaultBox.setSelected(false);
            valueBox.setSelected(true);
        }

        updating = false;
    }

    public final void removeUpdate(DocumentEvent e)
    {
        updating = false;
    }
}
