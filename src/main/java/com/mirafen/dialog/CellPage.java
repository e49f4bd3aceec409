package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;

/**
 * A page of the Format Cells dialog. It edits the format the dialog copies from the selection
 * (FormatCellsDlg.getCopyFormat) and hands every change back with setCopyFormat, which shows it in
 * the dialog's preview; OK writes the format onto the selection.
 */
abstract class CellPage extends DialogPage
{
    final FormatCellsDlg dialog;

    /** set while read fills the controls, whose events then change nothing */
    private boolean loading;

    CellPage(FormatCellsDlg dialog)
    {
        this.dialog = dialog;
    }

    /** fills the page's controls from format */
    abstract void read(CellFormat format);

    /** the format the page edits, null before the dialog has read the selection */
    CellFormat format()
    {
        return loading ? null : dialog.getCopyFormat();
    }

    /** hands the changed format to the dialog */
    void update(CellFormat format)
    {
        try
        {
            dialog.setCopyFormat(format);
        }
        catch (CellException e)
        {
            dialog.showError(e);
        }
    }

    @Override
    final void load()
    {
        CellFormat format = dialog.getCopyFormat();
        if (format != null)
        {
            loading = true;
            try
            {
                read(format);
            }
            finally
            {
                loading = false;
            }
        }
    }

    /**
     * The dialog's preview shows the sheet that fits the page shown (the border page shows a
     * sample block).
     */
    @Override
    void onSelected()
    {
        try
        {
            dialog.loadSelection(false, false);
        }
        catch (CellException e)
        {
            dialog.showError(e);
        }
    }
}
