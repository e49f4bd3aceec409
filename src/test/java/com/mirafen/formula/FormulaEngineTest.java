/*
 * Runs formulas through a new workbook's CalcEngine. Each test types entries into the first sheet
 * with type, recalculates the whole book and reads the result from the cell as a number, a text or
 * an error code. eval, text and error all write their formula into row 50 of column A, so each
 * call overwrites the one before and the inputs must sit elsewhere. Other tests check the formula
 * text rendered back, that circular references finish, and rounding done on decimal digits.
 */
package com.mirafen.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;

import com.mirafen.biff.Cell;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Formulas typed into the cells of a workbook, computed by the workbook's CalcEngine.
 */
class FormulaEngineTest
{
    Workbook book;
    Sheet2 sheet;
    CalcEngine engine;

    /**
     * Each test gets a new initialized workbook with its own first sheet and engine; the cast
     * holds only if getRecalcEngine returns a CalcEngine.
     */
    @BeforeEach
    void newBook()
    {
        book = new Workbook();
        book.initialize();
        sheet = book.getSheet(0);
        engine = (CalcEngine) book.getRecalcEngine();
    }

    /** Types the text into the cell, as the entry of an edit does (numbers and formulas are parsed). */
    void type(int row, int col, String text) throws Exception
    {
        sheet.evaluateCell(null, book.getFormatOptions(), row, col, new StringSink(text));
    }

    void recalc() throws Exception
    {
        engine.refreshBook(book, true, true);
    }

    /** The number a formula typed into a free cell computes. */
    double eval(String formula) throws Exception
    {
        type(50, 0, formula);
        recalc();
        Cell cell = sheet.getCell(50, 0);
        assertNotNull(cell);
        // An error cell fails the test at once, with its error code in the message, instead of
        // returning a number.
        assertTrue(!cell.isError(), formula + " gave error " + cell.getErrorCode());
        return sheet.getNumber(50, 0);
    }

    String text(String formula) throws Exception
    {
        type(50, 0, formula);
        recalc();
        return sheet.getText(50, 0);
    }

    /** The error code (1 #NULL! .. 7 #N/A) a formula gives. */
    short error(String formula) throws Exception
    {
        type(50, 0, formula);
        recalc();
        Cell cell = sheet.getCell(50, 0);
        assertTrue(cell.isError(), formula + " gave no error");
        return cell.getErrorCode();
    }

    @Test
    void formulaTextIsWrittenBack() throws Exception
    {
        type(2, 0, "=SUM(A1:B2)*2");
        Cell cell = sheet.getCell(2, 0);
        // render may give the text with or without a leading =, so the = is stripped before the
        // comparison.
        String written = engine.render(cell.getFormula(), book, sheet, 2, 0, book.getFormatOptions()).toString();
        assertEquals("SUM(A1:B2)*2", written.startsWith("=") ? written.substring(1) : written);
    }

    @Test
    void circularReferencesEnd() throws Exception
    {
        // The two cells refer to each other; the test passes if recalc returns within ten seconds,
        // whatever values it leaves, and JUnit aborts the run if it does not.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            type(0, 0, "=B1+1");
            type(0, 1, "=A1+1");
            recalc();
        });
    }

    @Test
    void mathFunctions() throws Exception
    {
        type(0, 0, "1");
        type(1, 0, "2");
        type(2, 0, "3");
        assertEquals(6, eval("=SUM(A1:A3)"), 1e-12);
        assertEquals(3.14, eval("=ROUND(3.14159,2)"), 1e-12);
        assertEquals(1, eval("=MOD(7,3)"), 1e-12);
        assertEquals(8, eval("=POWER(2,3)"), 1e-12);
        assertEquals(120, eval("=FACT(5)"), 1e-12);
        // 1 + 4 + 9 is 14, and 14 less 8 gives 6.
        assertEquals(6, eval("=SUMPRODUCT(A1:A3,A1:A3)-8"), 1e-12);
        // TRUNC cuts toward zero, so -3.75 becomes -3.7, not -3.8.
        assertEquals(-3.7, eval("=TRUNC(-3.75,1)"), 1e-12);
    }

    @Test
    void roundingWorksOnTheDecimalDigits() throws Exception
    {
        // half away from zero on the decimal digits, not on the binary value of 2.675
        assertEquals(2.68, eval("=ROUND(2.675,2)"), 0);
        assertEquals(-2.68, eval("=ROUND(-2.675,2)"), 0);
        assertEquals(3.15, eval("=ROUNDUP(3.141,2)"), 1e-12);
        assertEquals(3.14, eval("=ROUNDDOWN(3.149,2)"), 1e-12);
        // A negative digit count works left of the point: 1234 rounded down to hundreds is 1200.
        assertEquals(1200, eval("=ROUNDDOWN(1234,-2)"), 0);
    }

    @Test
    void fixedRoundsOnTheDecimalDigits() throws Exception
    {
        // as ROUND does: 2.675 is shown as 2.68, not by the binary value just below it
        assertEquals("2.68", text("=FIXED(2.675,2)"));
    }

    @Test
    void textFunctions() throws Exception
    {
        assertEquals("abcdef", text("=CONCATENATE(\"abc\",\"def\")"));
        assertEquals("ab", text("=LEFT(\"abc\",2)"));
        assertEquals("ABC", text("=UPPER(\"abc\")"));
        assertEquals(3, eval("=LEN(\"abc\")"), 0);
        assertEquals("xyxyxy", text("=REPT(\"xy\",3)"));
        assertEquals(2, eval("=FIND(\"b\",\"abc\")"), 0);
    }

    @Test
    void logicalFunctions() throws Exception
    {
        assertEquals(1, eval("=IF(2>1,1,0)"), 0);
        assertEquals(0, eval("=IF(AND(TRUE,FALSE),1,0)"), 0);
        assertEquals(1, eval("=IF(NOT(FALSE),1,0)"), 0);
        assertEquals(5, eval("=IFERROR(1/0,5)"), 0);
    }

    @Test
    void isLogicalTellsABoolean() throws Exception
    {
        assertEquals("TRUE", text("=ISLOGICAL(FALSE)"));
        assertEquals("FALSE", text("=ISLOGICAL(1)"));
    }

    @Test
    void lookupFunctions() throws Exception
    {
        type(0, 0, "1");
        type(1, 0, "2");
        type(2, 0, "3");
        type(0, 1, "10");
        type(1, 1, "20");
        type(2, 1, "30");
        assertEquals(20, eval("=VLOOKUP(2,A1:B3,2,FALSE)"), 0);
        assertEquals(30, eval("=INDEX(B1:B3,3)"), 0);
        assertEquals(2, eval("=MATCH(20,B1:B3,0)"), 0);
        assertEquals(3, eval("=CHOOSE(3,1,2,3)"), 0);
    }

    @Test
    void wildcardLookupLetsAStarMatchNothing() throws Exception
    {
        type(0, 0, "ab");
        type(1, 0, "axb");
        // ab in A1 matches a*b with the star taking no characters, so MATCH returns position 1
        // before it reaches axb.
        assertEquals(1, eval("=MATCH(\"a*b\",A1:A2,0)"), 0);
    }

    @Test
    void dateFunctions() throws Exception
    {
        assertEquals(36526, eval("=DATE(2000,1,1)"), 0);
        assertEquals(2000, eval("=YEAR(36526)"), 0);
        // 2020 is a leap year, so DATE keeps 29 February instead of rolling it into March.
        assertEquals(2, eval("=MONTH(DATE(2020,2,29))"), 0);
        assertEquals(29, eval("=DAY(DATE(2020,2,29))"), 0);
    }

    @Test
    void financialFunctions() throws Exception
    {
        // 1000 repaid over two periods at 10% means 100 / (1 - 1.1^-2), about 576.19, returned as
        // a negative payment.
        assertEquals(-576.190476, eval("=PMT(0.1,2,1000)"), 1e-6);
        // Two payments of 100 at period ends grow to 100 * 1.1 + 100 = 210.
        assertEquals(210, eval("=FV(0.1,2,-100)"), 1e-9);
        assertEquals(100 / 1.1 + 200 / 1.21, eval("=NPV(0.1,100,200)"), 1e-9);
        // XIRR solves by Newton's iteration: 1000 out on 2000-01-01, 1100 back a year (366 days) later
        type(0, 0, "-1000");
        type(1, 0, "1100");
        type(0, 1, "36526");
        type(1, 1, "36892");
        // 1100 back for 1000 after 366/365 of a year gives the rate 1.1^(365/366) - 1.
        assertEquals(Math.pow(1.1, 365.0 / 366) - 1, eval("=XIRR(A1:A2,B1:B2)"), 1e-7);
    }

    @Test
    void decliningBalanceOverTheWholeLifeLeavesTheSalvage() throws Exception
    {
        // Over all 5 periods the whole cost less the salvage, 10000 - 100, is depreciated.
        assertEquals(9900, eval("=VDB(10000,100,5,0,5)"), 1e-9);
    }

    @Test
    void statisticalFunctions() throws Exception
    {
        type(0, 0, "1");
        type(1, 0, "2");
        type(2, 0, "3");
        assertEquals(2, eval("=AVERAGE(A1:A3)"), 1e-12);
        // The mean is 2 and the squared deviations add to 1 + 0 + 1 = 2; divided by n - 1 = 2 that
        // gives 1, whose root is 1.
        assertEquals(1, eval("=STDEV(A1:A3)"), 1e-12);
        assertEquals(3, eval("=MAX(A1:A3)"), 0);
        assertEquals(3, eval("=COUNT(A1:A3)"), 0);
        assertEquals(2, eval("=COUNTIF(A1:A3,\">1\")"), 0);
        assertEquals(0.5, eval("=NORMSDIST(0)"), 1e-9);
        // the functions of the add-in convention take their ranges as ranges
        assertEquals(5, eval("=SUMIFS(A1:A3,A1:A3,\">1\")"), 0);
        // Only 2 and 3 pass >1, so SUMIFS above gives 5 and COUNTIFS counts the same two cells.
        assertEquals(2, eval("=COUNTIFS(A1:A3,\">1\")"), 0);
    }

    @Test
    void conditionalCountCoversEveryColumnOfTheRange() throws Exception
    {
        type(0, 0, "1");
        type(0, 1, "2");
        type(0, 2, "3");
        // 2 in B1 and 3 in C1 pass, so both columns after the first must be read.
        assertEquals(2, eval("=COUNTIF(A1:C1,\">1\")"), 0);
        // N takes the first cell of a range
        assertEquals(1, eval("=N(A1:C1)"), 0);
    }

    @Test
    void conditionalCountTakesNumberAndArrayCriteria() throws Exception
    {
        type(0, 0, "1");
        type(1, 0, "2");
        type(2, 0, "2");
        assertEquals(2, eval("=COUNTIF(A1:A3,2)"), 0);
        // The array criterion gives one count for each item, 1 for the value 1 and 2 for the value
        // 2, and SUM adds them to 3.
        assertEquals(3, eval("=SUM(COUNTIF(A1:A3,{1,2}))"), 0);
    }

    @Test
    void subtotalMaximumOfNegativeValues() throws Exception
    {
        type(0, 0, "-1");
        type(1, 0, "-2");
        type(2, 0, "-3");
        // The largest of three negative values is -1, so a result of 0 would fail.
        assertEquals(-1, eval("=SUBTOTAL(4,A1:A3)"), 0);
    }

    @Test
    void conditionalAveragesGiveOneAverageForEachCriterion() throws Exception
    {
        type(0, 0, "a");
        type(1, 0, "b");
        type(2, 0, "a");
        type(3, 0, "b");
        type(0, 1, "1");
        type(1, 1, "10");
        type(2, 1, "3");
        type(3, 1, "30");
        // averages 2 for "a" and 20 for "b"
        assertEquals(22, eval("=SUM(AVERAGEIF(A1:A4,{\"a\",\"b\"},B1:B4))"), 1e-12);
        assertEquals(22, eval("=SUM(AVERAGEIFS(B1:B4,A1:A4,{\"a\",\"b\"}))"), 1e-12);
    }

    @Test
    void geometricMeanOfLargeValues() throws Exception
    {
        // The product of the three values, 1e600, lies beyond the range of a double, yet the mean
        // must still come out near 1e200; a tolerance of 1e188 is a relative 1e-12.
        assertEquals(1e200, eval("=GEOMEAN(1E200,1E200,1E200)"), 1e188);
    }

    @Test
    void databaseFunctions() throws Exception
    {
        type(0, 0, "Name");
        type(0, 1, "Amount");
        type(1, 0, "a");
        type(1, 1, "10");
        type(2, 0, "b");
        type(2, 1, "20");
        type(3, 0, "a");
        type(3, 1, "30");
        type(5, 0, "Name");
        type(6, 0, "a");
        // The rows with Name a hold 10 and 30, so their sum is 40 and their count is 2.
        assertEquals(40, eval("=DSUM(A1:B4,\"Amount\",A6:A7)"), 0);
        assertEquals(2, eval("=DCOUNT(A1:B4,\"Amount\",A6:A7)"), 0);
    }

    @Test
    void engineeringFunctions() throws Exception
    {
        assertEquals(1, eval("=DELTA(3,3)"), 0);
        // GESTEP gives 1 only when the number is at least the step, and 2 is below 3.
        assertEquals(0, eval("=GESTEP(2,3)"), 0);
    }

    @Test
    void errorValues() throws Exception
    {
        assertEquals(2, error("=1/0"));                 // #DIV/0!
        assertEquals(3, error("=1+\"x\""));             // #VALUE!
        assertEquals(6, error("=SQRT(-1)"));            // #NUM!
        assertEquals(7, error("=MATCH(5,{1,2,3},0)"));  // #N/A
        assertEquals(5, error("=NOSUCHNAME+1"));        // #NAME?
    }
}
