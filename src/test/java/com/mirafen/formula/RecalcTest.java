/*
 * Checks that edits recalculate dependent formulas in automatic mode, wait for recalculate in
 * manual mode, still reach other formulas when one formula fails, and settle a self-referencing
 * formula under iterative calculation. Each test starts from a fresh initialized workbook and its
 * first sheet.
 */
package com.mirafen.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Recalculation after an edit: automatic, manual and iterative calculation.
 */
class RecalcTest
{
    Workbook book;
    Sheet2 sheet;

    @BeforeEach
    void newBook()
    {
        book = new Workbook();
        book.initialize();
        sheet = book.getSheet(0);
    }

    /**
     * Enters text into a zero-based row and column as typing would, so text starting with "="
     * becomes a formula; (0,0) is A1.
     */
    void type(int row, int col, String text) throws Exception
    {
        sheet.evaluateCell(null, book.getFormatOptions(), row, col, new StringSink(text));
    }

    @Test
    void automaticCalculationFollowsAnEdit() throws Exception
    {
        type(0, 0, "2");
        type(1, 0, "=A1*3");
        type(2, 0, "=A2+1");
        // A1=2 gives A2=2*3=6 and A3=6+1=7.
        assertEquals(7, sheet.getNumber(2, 0), 0);
        type(0, 0, "5");
        assertEquals(15, sheet.getNumber(1, 0), 0);
        assertEquals(16, sheet.getNumber(2, 0), 0);
        // Setting the number directly also recalculates the chain: A2=3, A3=4.
        sheet.setNumber(0, 0, 1);
        assertEquals(4, sheet.getNumber(2, 0), 0);
    }

    @Test
    void manualCalculationWaitsForRecalculate() throws Exception
    {
        type(0, 0, "2");
        type(1, 0, "=A1*3");
        book.setAutoRecalc(false);
        type(0, 0, "5");
        // Auto recalculation is off, so A2 keeps 2*3=6 after A1 becomes 5 until recalculate runs.
        assertEquals(6, sheet.getNumber(1, 0), 0);
        book.recalculate();
        assertEquals(15, sheet.getNumber(1, 0), 0);
    }

    @Test
    void aFormulaThatFailsDoesNotMarkAnother() throws Exception
    {
        type(0, 0, "2");
        type(1, 0, "=A1*3");
        // E1 is empty and this formula fails, yet the edit of A1 below must still update A2.
        type(2, 0, "=CODE(E1)");
        type(0, 0, "5");
        assertEquals(15, sheet.getNumber(1, 0), 0);
    }

    @Test
    void iterativeCalculationConverges() throws Exception
    {
        book.setIterative(true);
        type(0, 1, "10");
        type(0, 0, "=B1+A1/2");
        // With B1=10, A1 = 10 + A1/2 settles at 20, since 20 = 10 + 20/2; the delta allows
        // iteration to stop short of the exact value.
        assertEquals(20, sheet.getNumber(0, 0), 0.01);
    }
}
