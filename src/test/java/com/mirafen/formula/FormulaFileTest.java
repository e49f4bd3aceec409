/*
 * Types formulas into workbooks and saves the first sheet in the native format. The bytes load
 * into a new Workbook built on the same collation, and the tests compare rendered formula text and
 * computed values before and after. Two tests also scan the saved bytes with callAfter for the
 * function index that follows a given integer token.
 */
package com.mirafen.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.Test;

/**
 * Formulas of a saved workbook load back from their BIFF tokens and compute again.
 */
class FormulaFileTest
{
    static void type(Workbook book, int sheet, int row, int col, String text) throws Exception
    {
        book.getSheet(sheet).evaluateCell(null, book.getFormatOptions(), row, col, new StringSink(text));
    }

    /** the formula text of a cell of the first sheet */
    static String text(Workbook book, int row, int col)
    {
        Sheet2 sheet = book.getSheet(0);
        return ((CalcEngine) book.getRecalcEngine()).render(sheet.getCell(row, col).getFormula(), book, sheet, row, col,
            book.getFormatOptions()).toString();
    }

    /**
     * The loaded workbook uses the original's collation, the same object the second workbook in
     * the link test is made with.
     */
    static Workbook saveAndLoad(Workbook book) throws Exception
    {
        byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));
        Workbook loaded = new Workbook(book.getCollation());
        loaded.load(bytes);
        return loaded;
    }

    @Test
    void formulasWithSheetRangesNamesAndArraysLoadBack() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        book.addSheets(1, 1);
        type(book, 0, 0, 0, "1");
        type(book, 0, 0, 1, "100");
        type(book, 1, 0, 0, "5");
        type(book, 1, 1, 0, "7");
        book.setName("Total", "=Sheet1!$B$1", null, 0, 0);
        type(book, 0, 2, 0, "=SUM(Sheet2!A1:A2)+Total");
        type(book, 0, 3, 0, "=SUM(Sheet1:Sheet2!A1)");
        type(book, 0, 4, 0, "=SUM({1,2;3,4})*A1");
        // The texts are rendered before saving, so the loop after loading compares against what
        // the unsaved formulas gave.
        String[] texts = {text(book, 2, 0), text(book, 3, 0), text(book, 4, 0)};

        Workbook loaded = saveAndLoad(book);
        for (int i = 0; i < texts.length; i++)
            assertEquals(texts[i], text(loaded, 2 + i, 0));
        type(loaded, 1, 0, 0, "50");
        type(loaded, 0, 0, 1, "200");
        type(loaded, 0, 0, 0, "2");
        Sheet2 sheet = loaded.getSheet(0);
        // Sheet2 A1 and A2 now hold 50 and 7, and Total names Sheet1 B1, now 200, so the sum is
        // 257; the next two lines check 2 + 50 = 52 and 10 * 2 = 20.
        assertEquals(257, sheet.getNumber(2, 0), 0);
        assertEquals(52, sheet.getNumber(3, 0), 0);
        assertEquals(20, sheet.getNumber(4, 0), 0);
    }

    @Test
    void referenceToAnotherWorkbookLoadsBack() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        Workbook other = new Workbook(book.getCollation());
        other.initialize();
        other.setActiveName("Other");
        type(other, 0, 0, 0, "21");
        type(book, 0, 0, 0, "=[Other]Sheet1!A1*2");
        assertEquals(42, book.getSheet(0).getNumber(0, 0), 0);

        Workbook loaded = saveAndLoad(book);
        assertEquals("[Other]Sheet1!A1*2", text(loaded, 0, 0));
        type(other, 0, 0, 0, "30");
        loaded.recalculate();
        // After other's A1 changes to 30 and the loaded book recalculates, the link reads 30 * 2 =
        // 60.
        assertEquals(60, loaded.getSheet(0).getNumber(0, 0), 0);
    }

    @Test
    void unknownAddInCallIsWrittenByItsName() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        type(book, 0, 0, 0, "=NOSUCHADDIN(1,2)");
        assertEquals("NOSUCHADDIN(1,2)", text(book, 0, 0));
        // The unknown name is kept as written, but the cell holds an error.
        assertTrue(book.getSheet(0).getCell(0, 0).isError());
    }

    @Test
    void normsdistIsWrittenAsFunction294() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        type(book, 0, 0, 0, "=NORMSDIST(1)");
        byte[] bytes = book.saveToBytes(book.getSheet(0), new SaveOptions(SaveFormat.NATIVE));
        // the number 1 (tInt) and the call of function 294 (tFunc of any class, 0x0126)
        assertEquals(294, callAfter(bytes, 1));

        Workbook loaded = new Workbook(book.getCollation());
        loaded.load(bytes);
        assertEquals("NORMSDIST(1)", text(loaded, 0, 0));
        assertEquals(0.841344746, loaded.getSheet(0).getNumber(0, 0), 1e-9);
    }

    @Test
    void ztestComputesAndIsWrittenAsFunction324() throws Exception
    {
        Workbook book = new Workbook();
        book.initialize();
        double[] values = {3, 6, 7, 8, 6, 5, 4, 2, 1, 9};
        for (int row = 0; row < values.length; row++)
            type(book, 0, row, 0, String.valueOf(values[row]));
        type(book, 0, 0, 1, "=ZTEST(A1:A10,4)");
        type(book, 0, 1, 1, "=ZTEST(A1,4)");
        type(book, 0, 2, 1, "=ZTEST(A1:A10,\"x\")");
        Sheet2 sheet = book.getSheet(0);
        // The ten values have mean 5.1 and sample deviation about 2.601, so z = 1.1 / (2.601 /
        // sqrt 10), about 1.337; one minus the normal distribution at z is about 0.0906.
        assertEquals(0.090574197, sheet.getNumber(0, 1), 1e-9);
        // A single value has no sample deviation and gives code 2 (#DIV/0!), while the text x
        // gives code 3 (#VALUE!).
        assertEquals(2, sheet.getCell(1, 1).getErrorCode());
        assertEquals(3, sheet.getCell(2, 1).getErrorCode());

        byte[] bytes = book.saveToBytes(sheet, new SaveOptions(SaveFormat.NATIVE));
        // the number 4 (tInt) and the call of function 324 (tFuncVar of any class, 0x0144)
        assertEquals(324, callAfter(bytes, 4));
        Workbook loaded = new Workbook(book.getCollation());
        loaded.load(bytes);
        assertEquals("ZTEST(A1:A10,4)", text(loaded, 0, 1));
        assertEquals(0.090574197, loaded.getSheet(0).getNumber(0, 1), 1e-9);
    }

    /** the function a tFunc or a tFuncVar calls right after a tInt of n, -1 for none */
    private static int callAfter(byte[] bytes, int n)
    {
        for (int i = 0; i + 7 <= bytes.length; i++)
        {
            // 0x1E opens a tInt whose two-byte value, low byte first, must equal n. The high byte
            // must be 0, and a byte compares as signed, so only n from 0 to 127 can match.
            if (bytes[i] == 0x1E && bytes[i + 1] == n && bytes[i + 2] == 0)
            {
                // Masking with 0x9F drops the two class bits, so a tFunc of any class reads as 1
                // and its index follows in two bytes; for 294 those bytes are 0x26 then 0x01.
                if ((bytes[i + 3] & 0x9F) == 0x01)
                    return (bytes[i + 4] & 255) | (bytes[i + 5] & 255) << 8;
                // A tFuncVar has an argument-count byte first, so its index starts one byte later,
                // and the top bit of its high byte is masked off.
                if ((bytes[i + 3] & 0x9F) == 0x02)
                    return (bytes[i + 5] & 255) | (bytes[i + 6] & 127) << 8;
            }
        }
        return -1;
    }
}
