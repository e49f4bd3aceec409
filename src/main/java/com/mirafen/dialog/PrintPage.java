/*
 * Shows and edits how the active sheet prints, using the page setup of the sheet the view
 * currently has active. load copies that setup into the check boxes and text fields, and write
 * copies them back. write checks the scale before changing anything, so an invalid scale leaves
 * the setup untouched and keeps the dialog open.
 */
package com.mirafen.dialog;

import com.mirafen.biff.PageSetup;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * The print page of Format Sheet: how the active sheet prints (grid lines, headings, landscape,
 * centered on the page, the scale in percent) and its header and footer.
 */
class PrintPage extends ViewPage
{
    private final JCheckBox gridLines = check(120, 0);

    private final JCheckBox headings = check(121, 1);

    private final JCheckBox landscape = check(122, 2);

    private final JCheckBox centerHorizontally = check(123, 3);

    private final JCheckBox centerVertically = check(124, 4);

    private final JTextField scale = field(125, 5, 5);

    private final JTextField header = field(126, 6, 24);

    private final JTextField footer = field(127, 7, 24);

    PrintPage(BaseDialog dialog)
    {
        super(dialog);
    }

    /**
     * The setup is looked up again on every call, so load and write both act on whichever sheet is
     * active at that moment.
     */
    private PageSetup setup()
    {
        return view().getWorkbook().getSheet(view().getSheet()).pageSetup;
    }

    @Override
    void load()
    {
        PageSetup setup = setup();
        gridLines.setSelected(setup.isPrintGridlines());
        // One box stands for both headings: rows on with columns off loads unchecked, and writing
        // then sets both to the box's state.
        headings.setSelected(setup.isPrintRowHeadings() && setup.isPrintColumnHeadings());
        landscape.setSelected(setup.landscape);
        centerHorizontally.setSelected(setup.centerHorizontally);
        centerVertically.setSelected(setup.centerVertically);
        scale.setText(Integer.toString(setup.scale));
        // A missing header or footer shows as an empty field.
        header.setText(setup.headerText != null ? setup.headerText : "");
        footer.setText(setup.footerText != null ? setup.footerText : "");
    }

    @Override
    boolean write()
    {
        // Validated first: "5" or "abc" makes number show its message, focus the field and return
        // null, so nothing below runs.
        Integer percent = number(scale, 10, 400);
        if (percent == null)
        {
            return false;
        }
        PageSetup setup = setup();
        setup.printGridlines = gridLines.isSelected();
        setup.printRowHeadings = headings.isSelected();
        setup.printColumnHeadings = headings.isSelected();
        setup.landscape = landscape.isSelected();
        setup.centerHorizontally = centerHorizontally.isSelected();
        setup.centerVertically = centerVertically.isSelected();
        // Any value that passed the 10 to 400 check fits in a short.
        setup.scale = (short) percent.intValue();
        // the orientation and scale are printer settings: they are set now
        setup.noPrinterSettings = false;
        setup.setHeader(header.getText());
        setup.setFooter(footer.getText());
        view().getWorkbook().markModified(false);
        return true;
    }
}
