/*
 * Shows and sets the workbook's recalculation options. load copies its automatic-calculation and
 * iteration flags into two check boxes, and write copies them back and always reports success. A
 * separate button recalculates the workbook at once, outside the OK/Apply cycle.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.biff.Workbook;

import javax.swing.JButton;
import javax.swing.JCheckBox;

/**
 * The calculation page of Options: automatic or manual recalculation, iterative calculation of
 * circular references, and a button that recalculates now.
 */
class CalculationPage extends ViewPage
{
    private final JCheckBox automatic = check(6, 0);

    private final JCheckBox iteration = check(8, 1);

    private final JButton recalc = new JButton(Messages.get((short) 11));

    CalculationPage(BaseDialog dialog)
    {
        super(dialog);
        place(recalc, 0, 2, 1);
        // Runs at once with the workbook's stored settings, not the unsaved boxes. If it throws a
        // CellException, the dialog shows the error and the view is not repainted.
        recalc.addActionListener(event -> {
            try
            {
                view().getWorkbook().recalculate();
                view().repaint();
            }
            catch (CellException e)
            {
                dialog.showError(e);
            }
        });
    }

    @Override
    void load()
    {
        Workbook book = view().getWorkbook();
        automatic.setSelected(book.isAutoCalc());
        iteration.setSelected(book.isIterative());
    }

    @Override
    boolean write()
    {
        Workbook book = view().getWorkbook();
        book.setAutoRecalc(automatic.isSelected());
        book.setIterative(iteration.isSelected());
        return true;
    }
}
