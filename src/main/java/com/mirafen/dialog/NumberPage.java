/*
 * Edits the number format code of the dialog's copied cell format through a text field and a list
 * of built-in codes. Choosing from the list copies the code into the field. The field commits on
 * Enter, on losing focus and in apply, and every path goes through setCode, which passes the code
 * to update only when it is new.
 */
package com.mirafen.dialog;

import com.mirafen.CellFormat;
import com.mirafen.collation.NumberFormat;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * The Number page of Format Cells: the number format code, typed or picked from the built-in
 * formats.
 */
class NumberPage extends CellPage
{
    private final DefaultListModel<String> codes = new DefaultListModel<>();

    private final JList<String> codeList = new JList<>(codes);

    private final JTextField codeField = new JTextField(20);

    NumberPage(FormatCellsDlg dialog)
    {
        super(dialog);
        // Asks for built-in ids 0 to 49 and skips null, empty and repeated codes, so each code
        // appears once.
        for (int i = 0; i < 50; i++)
        {
            String code = NumberFormat.builtInCode(i);
            if (code != null && code.length() > 0 && !codes.contains(code))
            {
                codes.addElement(code);
            }
        }
        codeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        codeList.setVisibleRowCount(8);

        place(new JLabel(Messages.get((short) 140)), 0, 0, 1);
        place(codeField, 1, 0, 1);
        place(new JLabel(Messages.get((short) 141)), 0, 1, 2);
        place(new JScrollPane(codeList), 0, 2, 2);

        codeList.addListSelectionListener(event -> {
            String code = codeList.getSelectedValue();
            // Ignores events sent while the selection is still changing, and any code the field
            // already shows.
            if (!event.getValueIsAdjusting() && code != null && !code.equals(codeField.getText()))
            {
                codeField.setText(code);
                setCode(code);
            }
        });
        codeField.addActionListener(event -> setCode(codeField.getText()));
        codeField.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent event)
            {
                setCode(codeField.getText());
            }
        });
    }

    private void setCode(String code)
    {
        CellFormat format = format();
        // Enter followed by focus loss commits the same code twice; this comparison makes the
        // second call do nothing. An empty field never clears the code.
        if (format != null && code.length() > 0 && !code.equals(format.getNumberFormat()))
        {
            format.setNumberFormat(code);
            update(format);
        }
    }

    @Override
    void read(CellFormat format)
    {
        String code = format.getNumberFormat();
        codeField.setText(code != null ? code : "");
        // A code that is not among the built-ins clears the list selection and appears only in the
        // field.
        if (code != null && codes.contains(code))
        {
            codeList.setSelectedValue(code, true);
        }
        else
        {
            codeList.clearSelection();
        }
    }

    /**
     * The code typed last is taken even when the field still has the focus.
     */
    @Override
    boolean apply()
    {
        setCode(codeField.getText());
        return true;
    }
}
