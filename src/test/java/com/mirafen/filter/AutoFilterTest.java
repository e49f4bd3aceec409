/*
 * Fills a view with a heading row and five data rows, sets the sheet's auto filter over them,
 * applies filters through FilterColumn handles and reads back which rows the sheet hides. Each
 * filter is cleared before the next one is set, so every hidden string shows one filter alone.
 */
package com.mirafen.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.FilterColumn;
import com.mirafen.ViewFrame;
import com.mirafen.biff.Sheet2;

import org.junit.jupiter.api.Test;

/**
 * The auto filter of a sheet shown in a View: a value list, custom text criteria with a wildcard,
 * a top-N filter and the blank cells decide which rows stay shown.
 */
class AutoFilterTest
{
    @Test
    void showsTheRowsTheColumnFilterAccepts() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            String[] values = {"Fruit", "apple", "pear", "apricot", "", "plum"};
            String[] amounts = {"Amount", "5", "12", "7", "3", "9"};
            Sheet2 sheet = ViewFrame.onEdt(() -> {
                for (int r = 0; r < values.length; r++)
                {
                    // The empty value is skipped, which leaves A5 blank; the text filter hides
                    // that row and the item list offers the blank last.
                    if (values[r].length() > 0)
                        f.view.setEntry(r, 0, values[r]);
                    f.view.setEntry(r, 1, amounts[r]);
                }
                Sheet2 s = f.view.getWorkbook().getSheet(0);
                // Covers rows 0 to 5 of columns A and B, the heading row included.
                s.getAutoFilter().setRange(0, 0, 5, 1);
                return s;
            });
            FilterColumn fruit = sheet.getAutoFilter().getFilter(0).getHandle();
            FilterColumn amount = sheet.getAutoFilter().getFilter(1).getHandle();

            ViewFrame.onEdt(() -> {
                fruit.setTextFilter(Operator.EQUAL, "ap*", Operator.NONE, null, true);
                return null;
            });
            // Only apple and apricot (rows 1 and 3) match ap*, so pear, the blank and plum are
            // hidden.
            assertEquals("FFTFTT", hidden(sheet));

            ViewFrame.onEdt(() -> {
                fruit.clearFilter();
                amount.setTopFilter(true, 2, false);
                return null;
            });
            // The top two amounts are 12 and 9 in rows 2 and 5, so rows 1, 3 and 4 are hidden.
            assertEquals("FTFTTF", hidden(sheet));

            ViewFrame.onEdt(() -> {
                amount.clearFilter();
                // the items are sorted: apple, apricot, pear, plum, then the blanks
                fruit.setSelectedIndexes(new int[] {2, fruit.getItemCount() - 1});
                return null;
            });
            // Index 2 is pear (row 2) and the last index holds the blanks (row 4); only those two
            // rows stay shown.
            assertEquals("FTFTFT", hidden(sheet));
        }
    }

    @Test
    void numericCriteriaJoinWithAndOrOr() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            String[] amounts = {"Amount", "5", "12", "7", "3", "9"};
            Sheet2 sheet = ViewFrame.onEdt(() -> {
                for (int r = 0; r < amounts.length; r++)
                    f.view.setEntry(r, 0, amounts[r]);
                Sheet2 s = f.view.getWorkbook().getSheet(0);
                s.getAutoFilter().setRange(0, 0, 5, 0);
                return s;
            });
            FilterColumn amount = sheet.getAutoFilter().getFilter(0).getHandle();

            ViewFrame.onEdt(() -> {
                amount.setNumericFilter(Operator.GREATER_THAN, 4, Operator.LESS_THAN, 10, true);
                return null;
            });
            // Greater than 4 and less than 10 keeps 5, 7 and 9, which are in rows 1, 3 and 5.
            assertEquals("FFTFTF", hidden(sheet));

            ViewFrame.onEdt(() -> {
                amount.setNumericFilter(Operator.LESS_THAN, 4, Operator.GREATER_THAN_OR_EQUAL, 12, false);
                return null;
            });
            // With the last argument false the criteria join by or: 3 and 12 pass, in rows 4 and
            // 2.
            assertEquals("FTFTFT", hidden(sheet));
        }
    }

    /** T for each data row 1..5 hidden, F shown, after the heading row (always F) */
    private static String hidden(Sheet2 sheet) throws Exception
    {
        return ViewFrame.onEdt(() -> {
            StringBuilder s = new StringBuilder();
            for (int r = 0; r <= 5; r++)
                s.append(sheet.isRowHidden(r) ? 'T' : 'F');
            return s.toString();
        });
    }
}
