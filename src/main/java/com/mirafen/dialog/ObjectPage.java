package com.mirafen.dialog;

import com.mirafen.GRObject;
import com.mirafen.drawing.FormattedCell;

/**
 * A page of the Format Object dialog: it shows properties of the selected drawing object
 * (FormatObjectDlg.getSelectedObject()) and writes them back when OK or Apply is pressed.
 */
abstract class ObjectPage extends ViewPage
{
    final FormatObjectDlg objectDialog;

    ObjectPage(FormatObjectDlg dialog)
    {
        super(dialog);
        objectDialog = dialog;
    }

    GRObject object()
    {
        return objectDialog.getSelectedObject();
    }

    FormattedCell shape()
    {
        return object().getShapeImpl();
    }

    /** the view shows the changed object */
    void changed()
    {
        view().getWorkbook().markModified(false);
        view().repaint();
    }
}
