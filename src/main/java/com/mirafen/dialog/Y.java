package com.mirafen.dialog;

import javax.swing.JTextField;

/**
 * The caption page of Format Object for check boxes: the text shown beside the box.
 */
class Y extends ObjectPage
{
    private final JTextField caption = field(250, 0, 24);

    Y(FormatObjectDlg dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        String value = shape().getText();
        caption.setText(value != null ? value : "");
    }

    @Override
    boolean write()
    {
        if (!caption.getText().equals(shape().getText()))
        {
            shape().setText(caption.getText());
            changed();
        }
        return true;
    }
}
