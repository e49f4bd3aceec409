package com.mirafen.dialog;

import javax.swing.JTextField;

/**
 * The text page of Format Object for list, drop-down, label and option controls: the text the
 * control shows.
 */
class ControlTextPage extends ObjectPage
{
    private final JTextField text = field(214, 0, 24);

    ControlTextPage(FormatObjectDlg dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        String value = shape().getText();
        text.setText(value != null ? value : "");
    }

    @Override
    boolean write()
    {
        if (!text.getText().equals(shape().getText()))
        {
            shape().setText(text.getText());
            changed();
        }
        return true;
    }
}
