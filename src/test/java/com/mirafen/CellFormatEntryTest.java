/*
 * Checks number formats, bold and entry parsing through the View's cell format calls. Each format
 * change follows the same steps: select the cells, read the current CellFormat, change one
 * property, and write it back with setCellFormat. The tests then check the shown text against the
 * stored entry, and check the bold of a cell in the last row of a multi-row selection. Typed and
 * CSV-read dates and percents are compared by their displayed text. Two fraction formats are
 * checked on a negative value and on a fixed denominator.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * Formats set through the View keep the cells' formulas and reach every selected row; a value
 * typed or read as a date or a percent shows in the format it was written in; a
 * fraction format keeps the sign and a fixed denominator.
 */
class CellFormatEntryTest
{
    @Test
    void formatKeepsFormulasAndReachesEveryRow() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(1, 1, "10");
                view.setEntry(2, 1, "20");
                // D5 sums B2 and B3, 10 + 20, so under #,##0.00 it shows 30.00 while its entry
                // stays the formula.
                view.setEntry(4, 3, "=SUM(B2:B3)");
                view.setSelection(4, 3, 4, 3);
                CellFormat format = view.getCellFormat();
                format.setNumberFormat("#,##0.00");
                view.setCellFormat(format);
                // Rows 12 to 14 and columns 1 to 2 are B13:C15, and the later check reads C15, the
                // bottom-right corner, to prove the last row got bold too.
                view.setSelection(12, 1, 14, 2);
                format = view.getCellFormat();
                format.setBold(true);
                view.setCellFormat(format);
                return null;
            });
            assertEquals("30.00", ViewFrame.onEdt(() -> view.getText(4, 3)));
            assertEquals("=SUM(B2:B3)", ViewFrame.onEdt(() -> view.getEntry(4, 3)));
            assertTrue(ViewFrame.onEdt(() -> {
                view.setSelection(14, 2, 14, 2);
                return view.getCellFormat().isBold();
            }));
        }
    }

    @Test
    void datesAndPercentsShowAsWritten() throws Exception
    {
        File csv = File.createTempFile("dates", ".csv");
        csv.deleteOnExit();
        // Two rows of an ISO date and a percent; after reading, the second row's date in A2 and
        // percent in B2 are checked.
        Files.writeString(csv.toPath(), "2024-03-15,25%\n2024-03-16,50%\n");
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "3/15/2024");
                view.setEntry(1, 0, "25%");
                return null;
            });
            // The typed four-digit year shows with two digits, in month/day order as written.
            assertEquals("3/15/24", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("25%", ViewFrame.onEdt(() -> view.getText(1, 0)));
            ViewFrame.onEdt(() -> {
                view.read(csv.getPath());
                return null;
            });
            assertEquals("3/16/24", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertEquals("50%", ViewFrame.onEdt(() -> view.getText(1, 1)));
        }
    }

    @Test
    void fractionsKeepTheirSignAndTheirDenominator() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "-1.5");
                view.setEntry(1, 0, "1.25");
                view.setSelection(0, 0, 0, 0);
                CellFormat format = view.getCellFormat();
                format.setNumberFormat("# ?/?");
                view.setCellFormat(format);
                view.setSelection(1, 0, 1, 0);
                format = view.getCellFormat();
                format.setNumberFormat("# ?/100");
                view.setCellFormat(format);
                return null;
            });
            // -1.5 under # ?/? keeps its minus on the whole part, giving -1 1/2; 1.25 under #
            // ?/100 stays 25/100 rather than being reduced to 1/4.
            assertEquals("-1 1/2", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("1 25/100", ViewFrame.onEdt(() -> view.getText(1, 0)));
        }
    }
}
