/*
 * Lets the user set the width of every selected column in characters, centimetres or inches.
 * initUnits reads the width of the selection's start column and shows it in the unit given by the
 * view's units code and the inherited metric flag. itemStateChanged redisplays the held value when
 * the unit changes, and loads the default width when defaultCheck is ticked. onOk parses the
 * field, converts it back to the stored integer scale, records the unit choice and writes the
 * width to each selection range under the view lock. defaultButton opens a nested DefColWidthDlg
 * that can change the default width.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.View;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public class ColWidthDlg extends BaseDialog {
    private JTextField valueField;
    private JCheckBox defaultCheck;
    private JButton defaultButton;
    private JComboBox unitsCombo;

    /**
     * initUnits runs before the layout calls, and a CellException it raises from the view
     * propagates out of the constructor.
     */
    public ColWidthDlg(View view) throws CellException {
        super(view, true);

        setTitle(Messages.get((short) 12));

        valueField = new JTextField();
        defaultCheck = new JCheckBox(Messages.get((short) 14));
        defaultButton = new JButton(Messages.get((short) 19));
        Label unitsLabel = new Label(Messages.get((short) 15));
        unitsCombo = new ChoiceBox(16, 18);
        TitledPanel panel = new TitledPanel(Messages.get((short) 13));
        initUnits();

        addComponent(this, getContentPane(), panel, 0, 0, 2, 3, 0, 0, 0, 0, PADDING[0], GridBagConstraints.BOTH, GridBagConstraints.CENTER);
        addComponent(this, panel, valueField, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(this, panel, defaultCheck, 0, 1, 1, 1, 1, 1, 0, 0, PADDING[0], GridBagConstraints.NONE, GridBagConstraints.WEST);
        addComponent(this, getContentPane(), unitsLabel, 0, 3, 1, 1, 1, 1, 0, 0, PADDING[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(this, getContentPane(), unitsCombo, 1, 3, 1, 1, 1, 1, 0, 0, PADDING[1], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
        addComponent(this, getContentPane(), okButton, 2, 0, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        addComponent(this, getContentPane(), cancelButton, 2, 1, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
        addComponent(this, getContentPane(), defaultButton, 2, 2, 1, 1, 0, 0, 20, 0, new Insets(5, 10, 0, 0), GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTH);
    }

    // Unit indices: 0 = characters, 1 = centimetres, 2 = inches
    private void initUnits() throws CellException {
        // A units code of 0 means characters at 256 stored units each. Any other code means a
        // length at 1440 stored units per inch, and metric then picks centimetres over inches.
        // Example: a stored width of 2048 with code 0 shows as 8.
        short units = view.getColWidthUnits();
        int col = view.getSelStartCol();
        double value = view.getColWidth(col);

        if (units == 0) {
            setDisplayValue(value / 256, 0);
        } else {
            if (metric) {
                setDisplayValue((value / 1440) * 2.54, 1);
            } else {
                setDisplayValue(value / 1440, 2);
            }
        }

        unitsCombo.setSelectedIndex(getUnitIndex());

        NumberFormat format = NumberFormat.getInstance();
        String valueText = format.format(getDisplayValue(getUnitIndex()));

        valueField.setText(valueText);

        // The comparison is exact, so defaultCheck starts ticked only when the start column's
        // width equals the default width.
        defaultCheck.setSelected(value == view.getDefaultColWidth());
    }

    protected final void onOk() {
        try {
            double width = 0.0;
            int units = unitsCombo.getSelectedIndex();

            // Any parse failure, including an empty field, becomes one generic message that
            // showError displays while the dialog stays open.
            try {
                Double value = new Double(valueField.getText());
                setDisplayValue(value.doubleValue(), unitsCombo.getSelectedIndex());
            } catch (Throwable e) {
                throw new Exception("You have entered an invalid number format.");
            }

            double value = getDisplayValue(units);

            // Each branch adds 0.5 before the later int cast, which rounds non-negative values to
            // the nearest stored unit. Examples: 8 characters gives 8*256+0.5 = 2048.5, cast to
            // 2048; 2.54 centimetres gives 2.54/2.54*1440+0.5 = 1440.5, cast to 1440.
            if (units == 0) {
                width = value * 256 + 0.5;
                view.setColWidthUnits((short) units);
            } else {
                if (units == 1) {
                    width = value / 2.54 * 1440 + 0.5;
                    metric = true;
                } else if (units == 2) {
                    width = value * 1440 + 0.5;
                    metric = false;
                }

                // Both length units store code 1, so only the metric flag set above tells
                // centimetres from inches the next time a width dialog opens.
                view.setColWidthUnits((short) 1);
            }

            // The lock is held across all ranges and released in finally, so a CellException from
            // setColWidth still frees it before showError runs.
            view.getLock();

            try {
                int selCount = view.getSelectionCount();

                // Each selection range sets its whole column span, col1 through col2, to the same
                // width.
                for (int i = 0; i < selCount; i++) {
                    RangeRef range = view.getSelection(i);
                    view.setColWidth(range.getCol1(), range.getCol2(), (int) width, false);
                }
            } finally {
                view.releaseLock();
            }

            super.onOk();
        } catch (Exception e) {
            showError(e);
        }
    }

    private void showDefaultDialog() {
        DefColWidthDlg dlg = new DefColWidthDlg(view);
        dlg.show();

        // The field is reloaded only when the nested dialog was not cancelled and defaultCheck is
        // ticked; otherwise the width the user typed is kept.
        if (!dlg.isCancelled()) {
            if (defaultCheck.isSelected()) {
                applyDefaultWidth();
            }
        }
    }

    private void applyDefaultWidth() {
        short units = view.getColWidthUnits();
        double width = view.getDefaultColWidth();

        if (units == 0) {
            setDisplayValue(width / 256, 0);
        } else {
            if (metric) {
                setDisplayValue((width / 1440) * 2.54, 1);
            } else {
                setDisplayValue(width / 1440, 2);
            }
        }

        unitsCombo.setSelectedIndex(getUnitIndex());

        NumberFormat format = NumberFormat.getInstance();
        String valueText = format.format(getDisplayValue(getUnitIndex()));

        valueField.setText(valueText);
    }

    public final void actionPerformed(ActionEvent event) {
        if (event.getSource() == defaultButton) {
            showDefaultDialog();
        } else {
            super.actionPerformed(event);
        }
    }

    /**
     * Enter on defaultButton opens the nested dialog and returns, so the key never reaches
     * super.keyPressed; other keys and sources are passed on.
     */
    public final void keyPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            if (event.getSource() == defaultButton) {
                showDefaultDialog();

                return;
            }
        }

        super.keyPressed(event);
    }

    public final void itemStateChanged(ItemEvent event) {
        Object source = event.getSource();

        // Changing units reformats getDisplayValue for the new index instead of parsing the field,
        // so unsaved edits to the text are replaced.
        if (source == unitsCombo) {
            NumberFormat format = NumberFormat.getInstance();
            String valueText = format.format(getDisplayValue(unitsCombo.getSelectedIndex()));
            valueField.setText(valueText);
        } else if (source == defaultCheck) {
            // Unticking defaultCheck leaves the field unchanged.
            if (defaultCheck.isSelected()) {
                applyDefaultWidth();
            }
        }
    }

    public final void textValueChanged(TextEvent event) {
        if (getFocusOwner() instanceof java.awt.TextField) {
            defaultCheck.setSelected(false);
        }
    }
}
