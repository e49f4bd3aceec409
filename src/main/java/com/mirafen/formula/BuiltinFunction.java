/*
 * Evaluates a family of spreadsheet functions, each instance bound to an external function number
 * and to a small opcode that picks its case. The no-argument constructor creates one instance per
 * function number and sets its flag bits. evaluate runs the fixed-argument cases and evaluateArgs
 * the variable-argument ones; each switches on opcode independently, and most cases overwrite an
 * argument's CellRange with the result rather than returning one. Aggregation flows collectRange →
 * collectSheetRange → collectCell → accumulateStat → storeStat, sharing running totals held on the
 * FormulaEvaluator, which collectRange resets before each pass. toRoman reads four parallel lookup
 * tables.
 */
package com.mirafen.formula;

import com.mirafen.biff.Cell;
import com.mirafen.biff.CellStyle2;
import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Range;
import com.mirafen.biff.Workbook;
import com.mirafen.pivot.Worksheet;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.pivot.CellValue;
import com.mirafen.util.CharConverter;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringSink;

/**
 * Built-in functions selected by an internal opcode.
 */
class BuiltinFunction extends AnalysisFunction
{
    /**
     * Selects the case run by evaluate, evaluateArgs and doStringOp; the constructor stores it
     * from its byte argument, so function number 351, for example, gets 6.
     */
    byte opcode;    

    // Property names accepted by the cell information function.
    private static final StringSink cellPropertyNames[] =
    {
        new StringSink("across"),
        new StringSink("address"),
        new StringSink("backgroundcolor"),
        new StringSink("bold"),
        new StringSink("bottomborder"),
        new StringSink("bottombordercolor"),
        new StringSink("col"),      // Column number.
        new StringSink("color"),
        new StringSink("contents"),
        new StringSink("coord"),
        new StringSink("datatype"),
        new StringSink("filedate"),
        new StringSink("filename"),
        new StringSink("fontface"),
        new StringSink("fontsize"),
        new StringSink("format"),
        new StringSink("formulatype"),
        new StringSink("halign"),
        new StringSink("height"),
        new StringSink("italic"),
        new StringSink("leftborder"),
        new StringSink("leftbordercolor"),
        new StringSink("orientation"),
        new StringSink("parentheses"),
        new StringSink("pattern"),
        new StringSink("patterncolor"),
        new StringSink("prefix"),
        new StringSink("protect"),
        new StringSink("rightborder"),
        new StringSink("rightbordercolor"),
        new StringSink("rotation"),
        new StringSink("row"),      // The row number.
        new StringSink("sheet"),
        new StringSink("sheetname"),
        new StringSink("textcolor"),
        new StringSink("topborder"),
        new StringSink("topbordercolor"),
        new StringSink("type"),
        new StringSink("underLine"),
        new StringSink("valign"),
        new StringSink("width"),
        new StringSink("wrap"),
    };

    // Property names accepted by the environment information function.
    private static final StringSink documentPropertyNames[] =
    {
        new StringSink("author"),
        new StringSink("creation-date"),
        new StringSink("editing-time"),
        new StringSink("dbreturncode"),
        new StringSink("dbdrivermessage"),
        new StringSink("dbrecordcount"),
        new StringSink("directory"),
        new StringSink("last-revision-by"),
        new StringSink("last-revision-date"),
        new StringSink("macro-step"),
        new StringSink("macro-trace"),
        new StringSink("memavail"),
        new StringSink("memused"),
        new StringSink("mode"),
        new StringSink("numfile"),
        new StringSink("origin"),
        new StringSink("osreturncode"),
        new StringSink("osversion"),
        new StringSink("recalc"),
        new StringSink("release"),
        new StringSink("setup-user-name"),
        new StringSink("screen-height"),
        new StringSink("screen-width"),
        new StringSink("selection"),
        new StringSink("selection-part"),
        new StringSink("selection-type"),
        new StringSink("system"),
        new StringSink("totmem"),
        new StringSink("windir"),
        new StringSink("worksheet-number"),
        new StringSink("worksheet-size"),
    };

    /**
     * Each unit's position is the index the DATEDIF case in evaluate switches on, 0 for Y through
     * 5 for YD; a unit that matches none leaves the index at the array length, 6, which that
     * switch turns into error 6.
     */
    private static final StringSink dateUnitNames[] =
    {
        new StringSink("Y"),  // Year difference between start and end date
        new StringSink("M"),  // months difference between start and end date
        new StringSink("D"),  // Days difference between start and end date
        new StringSink("MD"), // Dfference in days between start and end date
                         // ignoring months and years
        new StringSink("YM"), // Difference in months between start and end date
                         // ignoring years.
        new StringSink("YD"), // Difference in days between start and end date
                         // ignoring years.
    };

    // Label prefix for each horizontal alignment.
    private static final String patternChars[] = 
    {
        "'",
        "'",
        "^",
        "\"", "\\", "'", "^"
    };

    /**
     * Values of the letters I, V, X, L, C, D and M in that order, so index i here pairs with
     * "IVXLCDM".charAt(i) in toRoman; the order must stay ascending because toRoman walks it from
     * the top down.
     */
    private static final short romanValues[] =
    {
        1, 5, 10, 50, 100, 500, 1000
    };

    /**
     * Row j lists the subtractive values allowed at level j, ascending and ended by a 0 entry that
     * stops toRoman's scan; toRoman tries rows from the requested level down to row 0, so row 1
     * adds 45 ("VL") that row 0 lacks.
     */
    private static final short romanSubtractValues[][] =
    {
        {   4,   9,  40,  90, 400,  900,  0}, // Subtractor values.
        {  45,  95, 450, 950,   0},
        {  49,  99, 490, 990,   0},
        { 495, 995,   0},
        { 499, 999,   0},
    };

    /**
     * Upper bound of k for using the subtractive value at the same row and column: toRoman emits a
     * symbol only when value ≤ k ≤ limit, so 4 applies only to exactly 4 and 900 to 900 through
     * 999. Each row must have as many entries as the non-zero values in the same row of
     * romanSubtractValues.
     */
    private static final short romanSubtractLimits[][] =
    {
        {   4,   9,   49,   99,  499,  999},
        {  49,  99,  499,  999},
        {  49,  99,  499,  999},
        { 499, 999},
        { 499, 999},
    };

    /**
     * Symbols for the same row and column of the two tables above, appended when that entry is
     * chosen; row 0 column 5 gives "CM" for 900.
     */
    private static final String romanSubtractSymbols[][] =
    {
                             // Symbols for the above Values.
        {"IV", "IX", "XL", "XC", "CD", "CM"},
        {"VL", "VC", "LD", "LM"},
        {"IL", "IC", "XD", "XM"},
        {"VD", "VM"},
        {"ID", "IM"},
    };

    /**
     * Codes accepted by the aggregate case of evaluateArgs: 1 to 11 skip hidden rows only on
     * filtered sheets, and 101 to 111 are treated as 1 to 11 with hidden rows always skipped.
     */
    private static int rangeAStart = 1, rangeAEnd = 11;
    private static int rangeBStart  = 101, rangeBEnd   = 111;

    /**
     * Creates one instance per supported function number, pairing it with the opcode that picks
     * its case and setting its flag bits; the local variable is overwritten each time, so nothing
     * here keeps the entries. Several numbers share an opcode, such as 337 and 344 with 0.
     */
    BuiltinFunction()
    {
        AnalysisFunction entry;

        // Registers the opcodes handled by this class.
        entry = new BuiltinFunction((short)337, (byte)0);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)342, (byte)1);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)343, (byte)2);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)75, (byte)3);
        entry.flagBits = 4128;

        // Entries 358 and 359 differ from the rest by taking flag value 4144 and also setting
        // extraBits to 16.
        entry = new BuiltinFunction((short)358, (byte)10);
        entry.flagBits = 4144;
        entry.extraBits = 16; 

        entry = new BuiltinFunction((short)125, (byte)5);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)347, (byte)4);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)244, (byte)5);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)344, (byte)0);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)354, (byte)1);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)359, (byte)2);
        entry.flagBits = 4144;
        entry.extraBits = 16; 

        entry = new BuiltinFunction((short)228, (byte)3);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)267, (byte)4);
        entry.flagBits = 4128;

        // DATEDIF(date1, date2, format)
        entry = new BuiltinFunction((short)351, (byte)6);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)205, (byte)6);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)206, (byte)7);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)207, (byte)7);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)208, (byte)8);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)209, (byte)9);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)210, (byte)8);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)211, (byte)9);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)214, (byte)10);
        entry.flagBits = 4128;

        entry = new BuiltinFunction((short)215, (byte)11);
        entry.flagBits = 4128;
    }

    /**
     * Hands the function number to the AnalysisFunction constructor and keeps the opcode for the
     * switches below.
     */
    BuiltinFunction(short anOpcode, byte anExtra)
    {
        super(anOpcode);
        this.opcode = anExtra;
    }

                    // Functions with a fixed number of arguments.
    @Override
    public void evaluate(FormulaEvaluator ev, CellRange arr[], int base)
    {
        // Cases work on the argument CellRanges in place; cases 1 to 6 read from arr at base,
        // cases 7 and 8 pop their operands from the evaluator, and 9 to 11 act on the top text
        // operand through doStringOp.
        switch (opcode)
        {
            case 0 :
            {
                // This opcode is handled entirely by the evaluator's powerOperand, with no
                // argument read here.
                ev.powerOperand();
                break;
            }

            case 1 :
            {
                CellRange arg = arr[base];
                // Converts only when evaluateInto succeeds; on failure the argument keeps whatever
                // evaluateInto left in it, and that becomes the result.
                if (arg.evaluateInto(ev))
                {
                     // Multiplies by π/180, so 180 becomes about 3.14159.
                     arg.value = degreesToRadians(arg.value);
                }
                break;
            }

            case 2 :
            {
                CellRange arg = arr[base];
                if (arg.evaluateInto(ev))
                {  
                    // Multiplies by 180/π, so 3.14159 becomes about 180.
                    arg.value = radiansToDegrees(arg.value);
                }
                break;
            }

            case 3:
            {
                CellRange arg = arr[base];
                // The result is the number of entries fillSelection placed in the evaluator's
                // shared scratchCell, for example 3 when it holds three.
                if (arg.fillSelection(ev.scratchCell))
                {
                    if (ev.scratchCell.size() > 0)
                    {
                        arg.setInteger(ev.scratchCell.size());
                    }
                    else
                    {
                        // An empty collection gives error 1 rather than a count of 0.
                        arg.setError((short)1);
                    }
                }
                else
                {
                    // An argument that cannot be filled keeps its own error if it has one; only a
                    // non-error value is replaced by error 3.
                    if (!arg.isError())
                    {
                        arg.setError((short)3);
                    }
                }
                break;
            }

            case 4 :
            {
               CellRange arg = arr[base];
               // If prepareCalc fails the argument is left as it is and becomes the result.
               if (!arg.prepareCalc())
               {
                  break;
               }
                                                             
                  // Total cell count minus the count returned by
                  // the invoked function.
               double key = arg.getColCount() * arg.getRowCount();
               // The area is measured into key before aggregateCells overwrites arg with the count
               // from the context's non-blank function over the single argument at base; 3 by 4
               // cells with 5 counted gives 12 − 5 = 7.
               ev.aggregateCells(ev.context.nonBlankFunction, 1, base, true);
               // A non-numeric outcome of the aggregation, such as an error, passes through
               // unchanged.
               if (arg.isNumber())
               {
                  arg.value = key - arg.value;
               }
               break;
            }

            case 5:
            {  
                CellRange arg = arr[base];
                // The property name must evaluate to text; anything else gives error 3.
                if (!arg.evaluateString(ev))
                {
                    arg.setError((short)3);
                    break;
                }
                
                // Starts at the table length, 31, so an unknown name reaches case 31 and error 3,
                // while known names with no case here fall to the default and give error 7;
                // "author", index 0, is one of those.
                int indx = documentPropertyNames.length;
                StringSink str = arg.text;
                for (int i=0; i<documentPropertyNames.length; i++)
                {
                    if (documentPropertyNames[i].matches(str))
                    {
                        indx = i;
                        break;
                    }
                }
                
                switch (indx)
                {
                    case 6:
                    {  
                        // "directory" returns the JVM's user.dir system property.
                        loadSystemProperty(arg, "user.dir");
                        break;
                    }

                    case 17:
                    {  
                        // "osversion" returns the os.version system property.
                        loadSystemProperty(arg, "os.version");
                        break;
                    }

                    case 16:
                    {  
                        // "osreturncode" always gives 0.
                        arg.setNumber(0.0);
                        break;
                    }
                    case 19:
                    {  
                        // "release" returns a fixed text.
                        arg.setText("2.2.8");
                        break;
                    }

                    case 18:
                    {
                        // "recalc" depends only on whether the evaluator's sheet reports itself
                        // embedded.
                        arg.setText(ev.sheet.isEmbedded() ? 
                              "Automatic" : "Manual");
                        break;                        
                    }

                    case 26:
                    {  
                        // "system" returns the os.name system property.
                        loadSystemProperty(arg, "os.name");
                        break;
                    }

                    case 31:
                    {  
                        arg.setError((short)3);
                        break;
                    }

                    default:
                    {
                        arg.setError((short)7);
                        break;
                    }
                }
                break;
            }

            case 6:
            {
                // The two dates at base and base+1 must pass checkPair and the unit at base+2 must
                // evaluate to text; any failure is reported through propagateError(3) instead of a
                // value in arg.
                if (!ev.checkPair(base) || !arr[base+2].evaluateString(ev))
                {
                    ev.propagateError(3);
                }
                else
                {
                    CellRange arg = arr[base];
                    // Date serials are truncated to whole days, so 45000.75 becomes 45000.
                    int startDate = (int)arg.value;
                    int endDate = (int)arr[base+1].value;
                    StringSink str = arr[base+2].text;
                    // The evaluator's settlementDate and maturityDate objects are reused as
                    // scratch and are overwritten by setSerial below.
                    CalendarDate sd = ev.settlementDate;
                    CalendarDate ed = ev.maturityDate;

                    // A serial that setSerial rejects, or an end before the start, gives error 6;
                    // equal dates pass and give 0 for every valid unit.
                    if (!sd.setSerial(startDate, 0)
                        || !ed.setSerial(endDate, 0)
                        || endDate < startDate)
                    {
                        arg.setError((short)6);
                        break;
                    }

                    // Defaults to 6, the case for an unrecognised unit.
                    int indx = dateUnitNames.length;
                    for (int i=0; i<dateUnitNames.length; i++)
                    {
                        if (dateUnitNames[i].matches(str))
                        {
                            indx = i;
                            break;
                        }
                    }

                    switch (indx)
                    {
                        case 0 : // Y
                        {
                            // Whole years, less one when the end's month and day come before the
                            // start's: 2020-03-15 to 2023-03-14 gives 3 − 1 = 2.
                            arg.setInteger(ed.year - sd.year
                                - (ed.month < sd.month
                                || ed.month == sd.month && ed.day < sd.day ? 1 : 0));
                            break;
                        }

                        case 1 : // M
                        {
                            // Whole months, less one when the end's day is before the start's:
                            // 2020-01-31 to 2020-03-30 gives 2 − 1 = 1.
                            arg.setInteger(12 * (ed.year-sd.year) + ed.month - sd.month
                                - (ed.day < sd.day ? 1 : 0));
                            break;
                        }

                        case 2 : // D
                        {
                            // Plain serial difference, taken after times of day were dropped.
                            arg.setInteger(endDate - startDate);
                            break;
                        }

                        case 3 : // MD
                        {

                            short sd2 = (short) sd.day;
                            short ed2 = (short) ed.day;
                            // When the end's day is not earlier, days are subtracted directly, so
                            // day 10 to day 25 gives 15; otherwise the month before the end's
                            // month is borrowed: start 2021-01-25, end 2021-03-05 gives 5 + 28 −
                            // 25 = 8.
                            if (sd2 <= ed2)
                            {
                                arg.setInteger(ed2 - sd2);
                            }        
                            else
                            {
                                int m = ed.month;              // Get month of end date.
                                m--;
                                // January's previous month wraps to 12, still looked up with the
                                // end date's year, which does not change the result because
                                // December always has 31 days.
                                if (m == 0)
                                {
                                    m = 12;
                                }
                                 // Add the length of the month before
                                 // the end date's month.
                                arg.setInteger(ed2 +
                                            CalendarDate.daysInMonth(m, ed.year) - sd2);
                            }
                            
                            break;
                        }

                        case 4 : // YM
                        {
                            // Adds 12 whenever the end month is not after the start month: start
                            // 2020-11-20, end 2022-02-10 gives 2 − 11 + 12 − 1 = 2.
                            int a = ed.month - sd.month
                                + (ed.month > sd.month ? 0 : 12)
                                - (ed.day < sd.day ? 1 : 0);
                            // The same month with an equal or later end day yields 12, a whole
                            // number of years, which is reported as 0; May 10 to May 15 of a later
                            // year is one such case.
                            if (a == 12)
                            {
                                a = 0;
                            }
                            arg.setInteger(a);
                            break;
                        }

                        case 5 : // YD
                        {
                            // Positions within each year; when the end position is not earlier,
                            // the plain difference is taken after the leap-day adjustments below.
                            int sdc = sd.dayOfYear();
                            int edc = ed.dayOfYear();
                            if (edc >= sdc)
                            {
                                    // Adjust for the leap day when only
                                    // one of the two years is a leap year.
                                if (CalendarDate.isLeapYear(sd.year)
                                    && !CalendarDate.isLeapYear(ed.year)
                                    && ed.month > 2)
                                {
                                    --sdc;
                                }                                
                                // This check and the one before need opposite leap states for the
                                // two years, so at most one of the two positions is lowered.
                                if (!CalendarDate.isLeapYear(sd.year)
                                    && CalendarDate.isLeapYear(ed.year)
                                    && ed.month >= 3)
                                {
                                    --edc;
                                }

                                arg.setInteger(edc - sdc);
                            }
                            else
                            {
                                // An end earlier in the year wraps past the start year's end by
                                // adding that year's length: start day 354 of 2021, end day 5
                                // gives 5 + 365 − 354 = 16.
                                int c = 365;
                                if (CalendarDate.isLeapYear(sd.year))
                                {
                                    c = 366;
                                }
                                arg.setInteger(edc + c - sdc);
                            }
                            break;
                        }

                        case 6 :  // invalid string.
                        {
                            arg.setError((short)6);
                            break;
                        }
                    }
                }
                break;
            }

            case 7:
            {
                // Operands are taken in pop order: the fourth popped holds the source text and
                // receives the result, the third the start, the second the count and the first the
                // new text.
                CellRange arg = ev.popCellNext();
                CellRange arg2 = ev.popCellNext();
                CellRange arg3 = ev.popCellNext();
                CellRange arg4 = ev.popCellNext();
                if (arg4.evaluateString(ev) && arg3.evaluateInto(ev)
                    && arg2.evaluateInto(ev) && arg.evaluateString(ev))
                {
                    // The start is 1-based; 0 gives error 3, and start 1 addresses index 0 in the
                    // replace call.
                    int start = (int)arg3.value;
                    int count = (int)arg2.value;
                    if (start == 0)
                    {
                        arg4.setError((short)3);
                        break;
                    }
                    arg4.text.replace(start - 1, count, arg.text);
                    break;
                }
                // If any of the four operands fails to evaluate, propagateError(4) reports it
                // instead of a value.
                ev.propagateError(4);
                break;
            }

            case 8:
            {
                // Three popped operands: the third is the source text that receives the result,
                // the second the 1-based start and the first the count of characters to keep.
                CellRange arg = ev.popCellNext();
                CellRange arg2 = ev.popCellNext();
                CellRange arg3 = ev.popCellNext();
                if (arg3.evaluateString(ev) && arg2.evaluateInto(ev)
                    && arg.evaluateInto(ev))
                {
                    int start = (int)arg2.value - 1;
                    int count = (int)arg.value;
                    // A start below 1 is negative here and gives error 3.
                    if (start < 0)
                    {
                        arg3.setError((short)3);
                        break;
                    }
                    arg3.text.keepRange(start, count);
                    break;
                }
                // A failed evaluation of any operand is reported through propagateError(3).
                ev.propagateError(3);
                break;
            }

            case 9:
            case 10:
            case 11 :
            {
                // The length and the two character conversions share doStringOp, which works on
                // the evaluator's top text operand instead of arr.
                doStringOp(ev);
                break;
            }
        }
    }

    private static final void loadSystemProperty(CellRange arg, String propName)
    {  
        try
        {
            // Reads the named JVM property; a SecurityException or any other Throwable from the
            // lookup becomes error 10 rather than escaping the evaluation.
            arg.setText(System.getProperty(propName));
        }
        catch (Throwable t)
        {
            arg.setError((short)10);
        }
    }

    private void doStringOp(FormulaEvaluator ev)
    {

                // Single arg..
        CellRange arg;
        // peekText yields null when no text operand is available, and then nothing is changed.
        if ((arg = ev.peekText()) != null)
        {
            switch (opcode)
            {
                case 9 :
                {
                    // Replaces the text by its character count.
                    arg.setInteger(arg.text.length());
                    break;
                }

                case 10 :
                {
                    // Copies every character the converter yields in mode 1 into a new sink until
                    // it returns '\0', then stores that as the result; a '\0' produced mid-string
                    // ends the copy there.
                    StringSink outP = new StringSink();
                    StringSink input = new StringSink(arg.toText());
                    char c;
                    CharConverter lined =
                        new CharConverter(input, (short)1);
                    while ((c = lined.next()) != '\0')
                    {
                        outP.append(c);
                    }
                    arg.setText(outP);
                    // The converter is cleared only after its output has been copied.
                    lined.clear();
                    break;
                }

                case 11 :
                {
                    StringSink outP = new StringSink();
                    CharConverter lined =
                        new CharConverter(new StringSink(arg.toText()), (short)2); 
                    char c;
                    while ((c = lined.next()) != '\0')
                    {
                        outP.append(c);
                    }
                    arg.setText(outP);
                    lined.clear();
                    break;
                }
            }
        }
    }

              // Functions that have a variable number of arguments
              // or need to evaluate some arguments first.
    @Override
    public void evaluateArgs(FormulaEvaluator ev, CellRange arr[],
        int base, int n)
    {
        CellRange arg,arg2,arg3,arg4; // General purpose variables.
        // base2 is the slot of the first of n arguments counted back from cursor.extra, so extra
        // 10 and n 3 give slots 8, 9 and 10; cases 6 to 9 read from it, while the others read from
        // base.
        int base2 = ev.cursor.extra-(n-1); 

// The label lets the array case leave the whole switch from inside nested loops.
loop:
        switch (opcode)
        {
            case 0 :
            {
                // The first argument is the aggregate code; the values follow it in the parent
                // chain.
                arg = arr[base];
                if (!arg.evaluateInto(ev))
                {
                    break;
                }

                boolean skipHidden = false;
                int code = (int)arg.value;
                // 109, for example, falls in the second range and becomes 109 − 100 = 9 with
                // hidden rows skipped; 0 or 12 gives error 3.
                if (code >= rangeAStart && code <= rangeAEnd)
                {
                    skipHidden = false;
                }
                else if (code >= rangeBStart && code <= rangeBEnd)
                {
                    // These codes also skip hidden rows.
                    skipHidden = true;
                    code -= (rangeBStart-1);
                }
                else
                {
                    arg.setErrorCode(3);
                    break;
                }
                        // The values follow the code in the chain.
                arg2 = arg.getParent();
                n--;          // Skip code.
                // collectRange writes its result into arg2, the first value, which is then copied
                // into the code's slot so the first argument carries the result.
                collectRange(ev, code, skipHidden, n, arg2);
                arg.copyFrom(arg2);
                break;
            }

            case 1 :
            {
                arg = arr[base];
                // The number must evaluate as an integer; on failure the argument keeps that
                // failure as the result.
                if (!arg.evaluateInt(ev))
                {
                    break;
                }

                int k = (int)arg.value;
                // Level 0, the default, uses only row 0 of the subtractive tables; a second
                // argument can raise it to at most 4, allowing the wider forms.
                int maxLevels = 0;
                if (n == 2)
                {
                    CellRange arr0 = arr[base+1];
                    // An empty second argument whose value is 0 selects level 4; an empty one with
                    // another value keeps level 0.
                    if (arr0.isEmpty2())
                    {
                        if (arr0.value == 0)
                        {
                            maxLevels = 4;
                        }
                    }
                    else if (arr0.evaluateInto(ev))
                    {
                        maxLevels = (int)arr0.value;
                        // Numeric levels outside 0 to 4 give error 3, as does a second argument
                        // that is neither empty nor evaluates to a number.
                        if (maxLevels < 0 || maxLevels > 4)
                        {
                            arg.setError((short)3);
                            break;
                        }
                    }
                    else
                    {
                        arg.setError((short)3);
                        break;
                    }
                }

                // Only 0 to 3999 are converted; 0 yields empty text because toRoman's loop never
                // runs.
                if (k < 0 || k > 3999)
                {
                    arg.setError((short)3);
                    break;
                }
                // Resets arg to a string result before toRoman appends into arg.text.
                arg.beginString(15);

                toRoman(k, maxLevels, arg.text);
                break;
            }

            case 2 :
            {

                arg = arr[base];
                // The first argument must be text; an existing error is set again from its own
                // code, and any other failure gives error 3.
                if (!arg.evaluateString(ev))
                {
                    if (arg.isError())
                    {
                        arg.setError(arg.getErrorCode());
                    }
                    else
                    {
                        arg.setError((short)3);
                    }
                }
                else if (n == 2 && !ev.skipEvaluation)
                {
                    // With a second argument, and unless the evaluator is skipping evaluation, the
                    // result comes from it: its error passes to arg, empty text or text that
                    // evaluates to a number yields that number, and other text becomes the result.
                    // With one argument the first argument's text is returned unchanged.
                    arg2 = arr[base+1];
                    if (!arg2.evaluateString(ev))
                    {
                        if (arg2.isError())
                        {
                            arg.setError(arg2.getErrorCode());
                        }
                        else
                        {
                            arg.setError((short)3);
                        }
                    }
                    else if (arg2.text.isEqual("")
                             || arg2.evaluateInto(ev))
                    {
                        arg.setNumber(arg2.value);
                    }
                    else
                    {
                        arg.setText(arg2.text);
                    }
                }
                break;
            }

            case 3 :
            {
               // The first argument's array is the accumulator and is overwritten in place with
               // the running products.
               CellRange ans = arr[base];

                      // Prepare..
               for (int i=0; i<n; i++)
               {
                  // Every argument must commit to an array first; one failure gives error 3 and
                  // leaves the switch.
                  if (!arr[base+i].commit())
                  {
                     ans.setError((short)3);
                     break loop;
                  }
               }

               ArrayBlock a1 = ans.cells;
               int rows = a1.getRowCount();
               int cols = a1.getColCount();
               // Each further array must have exactly the first one's dimensions, or the result is
               // error 3.
               for (int i=1; i<n; i++)
               {
                  ArrayBlock a2 = arr[base+i].cells;
                  if (a2.getRowCount()!=rows || a2.getColCount()!=cols)
                  {
                     ans.setError((short)3);
                     break loop;
                  }

                  for (int j=0; j<rows; j++)
                  {
                     com.mirafen.collation.Cell c1[] = a1.getRow(j);
                     com.mirafen.collation.Cell c2[] = a2.getRow(j);

                     for (int k=0; k<cols; k++)
                     {
                        // On the first pass a non-number in either array makes the product 0;
                        // later passes check only the new array, since the accumulator holds
                        // numbers by then. {1,2} and {3,4} become {3,8}, summing to 11.
                        if (i==1&&!c1[k].isNumber()
                           || !c2[k].isNumber())
                        {  
                           c1[k].setNumber(0.0);
                        }
                        else
                        {
                           c1[k].value *= c2[k].value;
                        }

                     }
                  }
               }

                  // Sum the products.
               double sum = 0.0;
               // With a single argument no products are formed, so its numbers are summed directly
               // and the first error cell found becomes the result.
               for (int j=0; j<rows; j++)
               {
                  com.mirafen.collation.Cell cell[] = a1.getRow(j);
                  for (int k=0; k<cols; k++)
                  {
                     if (cell[k].isNumber())
                     {
                        sum += cell[k].value;
                     }
                     else if (cell[k].isError())
                     {
                        ans.setError(cell[k].getError());
                        break loop;
                     }
                  }
               }
               ans.setNumber(sum);
               break;
            }

            case 4 :
            {
               // This opcode always yields error 7.
               arr[base].setError((short)7);
               break;
            }

            case 5 : // Returns a property of a single cell.
            {
                // The property name comes first; the optional second argument is the cell to
                // inspect.
                arg = arr[base];
                arg2 = arr[base+1];
                // If the name does not evaluate to text, arg keeps that failure as its result.
                if (!arg.evaluateString(ev))
                {
                    break;
                }

                if (n == 2)
                {
                    // A reference that cannot be prepared passes its own state on as the result.
                    if (!arg2.prepareCalc())
                    {
                        arg.copyFrom(arg2);
                        break;
                    }
                }
                else
                {
                    // Without a reference the cell is the current item's position when there is
                    // one, otherwise the evaluator's current row and column.
                    if (ev.currentItem != null)
                    {
                        arg2.setCell(ev.book,
                                     ev.currentItem.row,
                                     ev.currentItem.column);
                    }
                    else
                    {
                        arg2.setCell(ev.book, ev.curRow, ev.curCol);
                    }
                }

                // Starts at the table length, 42, the case for an unknown name; "row", for
                // example, matches index 31.
                int indx = cellPropertyNames.length;
                StringSink str = arg.text;
                for (int i=0; i<cellPropertyNames.length; i++)
                {
                    if (cellPropertyNames[i].matches(str))
                    {
                        indx = i;
                        break;
                    }
                }

                int row = arg2.getStartRow();
                int col = arg2.getStartCol();
                Sheet2 sheet = arg2.resolveSheet();
                // A reference whose sheet cannot be resolved gives error 4.
                if (sheet == null)
                {
                    arg.setError((short)4);
                    break;
                }
                Workbook workbook = sheet.workbook;

                Cell cell = sheet.getCell(row, col);
                // A cell that does not exist takes the style returned by
                // workbook.getCellsAnchor(), so style-based properties still answer for empty
                // positions.
                CellStyle2 cs = cell == null ?
                    workbook.getCellsAnchor(): cell.style;

                switch (indx)
                {
                    case 6: // col
                    {
                        // Rows and columns are 0-based internally, so column 0 reports 1.
                        arg.setInteger(col+1);
                        break;
                    }
                    case 8: // contents
                    {   
                        // fillCellInfo writes the cell's contents straight into arg.
                        sheet.fillCellInfo(row, col, arg);
                        break;
                    }
                    case 1: // address
                    {
                        // The text is cleared first because appendRange appends; only the start
                        // cell of the reference is written.
                        arg.text.clear();
                        CellReferenceUtil.appendRange(arg2.getStartRow(), arg2.getStartCol(),
                            true, true, arg.text);                        
                        break;
                    }
                    case 15: // format
                    {
                        arg.setError((short)7);
                        break;
                    }
                    case 23: // parentheses
                    {
                        Cell cell2 = sheet.getCell(row, col);
                        CellStyle2 csa = cell2 == null ?
                            workbook.getCellsAnchor() : cell2.style;                       
                        arg.setInteger(csa.numberFormat.hasParentheses() ? 1 : 0);
                        break;
                    }
                    case 27: // protect
                    {
                        Cell cell2 = sheet.getCell(row, col);
                        CellStyle2 csa = cell2 == null ?
                            workbook.getCellsAnchor() : cell2.style;                       
                        arg.setInteger(csa.isLocked() ? 1 : 0); 
                        break;
                    }
                    case 31: // row
                    {
                        arg.setInteger(row+1);
                        break;
                    }
                    case 26: // prefix
                    {
                        if (cell != null && cell.isText())
                        {
                            // Only text cells get a prefix, indexed by the style's alignment, so
                            // getAlignment must stay within 0 to 6, the bounds of patternChars;
                            // other cells get empty text.
                            arg.setText(patternChars[cs.getAlignment()]);
                        }
                        else
                        {
                            arg.setText("");
                        }
                        break;
                    }
                    case 7: // color
                    {
                        Cell cell2 = sheet.getCell(row, col);
                        CellStyle2 csa = cell2 == null ?
                            workbook.getCellsAnchor() : cell2.style;
                        arg.setInteger(csa.numberFormat.hasColor() ? 1 : 0);
                        break;
                    }
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 25:
                    case 28:
                    case 29:
                    case 30:
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                    case 36:
                    case 38:
                    case 39:
                    case 41:
                    {
                        // Names in the table with no handling here give error 7, distinct from
                        // error 3 for a name not in the table.
                        arg.setError((short)7);
                        break;
                    }
                    case 37: // type: returns a single character.
                    {
                        String s = null;

                        // "b" for a missing or empty cell, "v" for a formula or any non-text
                        // value, and "l" only for a plain text cell.
                        if (cell == null || cell.isEmpty())
                        {
                            s = "b";
                        }
                        else if (cell.isFormula() || !cell.isText())
                        {
                            s = "v";    // value.
                        }
                        else
                        {
                            s = "l";    // label.
                        }
                        arg.setText(s);
                        break;
                    }

                    case 42: // Unknown property name.
                    {
                        arg.setError((short)3);
                        break;
                    }

                    case 40: // width
                    {
                        int width;

                        // The stored width is divided by 256 unless the workbook reports isJ2,
                        // with integer division, so 2560 and 2600 both give 10.
                        width = sheet.getColumnWidth(col);
                
                        if (!sheet.workbook.isJ2())
                        {
                            width /= 256;
                        }
                        arg.setInteger(width);
                        break;
                    }
                }
                
                break;
            }

            case 6 :
            {
                // Arguments are the text to find, the text to search and an optional 1-based start
                // that defaults to 1.
                arg = arr[base2];

                int indx = 1;                         // default.
                if (n == 3)                           //  index.
                {
                   // A start that cannot be read as an integer makes clearErrors(3, base2) set the
                   // outcome over all three slots.
                   if (!arr[base2+2].evaluateIntOr(ev, 1))
                   {
                      ev.clearErrors(3, base2);
                      break;
                   }
                   indx = (int)arr[base2+2].value;
                }

                // Both texts must be text; otherwise the case ends with whatever checkAllText left
                // in the slots.
                if (!ev.checkAllText(2, base2))
                {
                   break;
                }

                StringSink s = arg.text;
                StringSink matrixText = arr[base2+1].text;
                int rctr = -1;
                // The start becomes 0-based and must fall inside the searched text, so start 1
                // scans from index 0 and a start past the length gives error 3; an index of 1
                // found by indexOf is reported as 2.
                if (--indx >= 0 && indx < matrixText.length())
                {
                    rctr = matrixText.indexOf(indx, s);
                }

               if (rctr >= 0)
               {
                  arg.setInteger(rctr + 1);
               }
               else
               {
                  arg.setError((short)3);
               }
               break;
            }

            case 7 :
            {
               arg = arr[base2];
               arg2 = arr[base2+1];
               arg3 = arr[base2+2];

               int indx = 1;                         // default.
               if (n == 3)                           //  index.
               {     
                  if (!arg3.evaluateIntOr(ev, 1))
                  {
                     ev.clearErrors(3, base2);
                     break;
                  }
                  indx = (int)arg3.value;
               }

               if (!ev.checkAllText(2, base2))
                  break;

               int rctr = -1;
               if (--indx >= 0 && indx < arg2.text.length())
               {
                  // Same start handling as the previous case, but the match goes through
                  // StringSink.search with the FallbackFont instance for the host, passing fixed
                  // flag values.
                  rctr = arg2.text.search(
                     FallbackFont.getInstance(ev.context.host),
                     indx, arg.text,
                     0, true, true, null);
               }

               if (rctr >= 0)
               {
                  arg.setInteger(rctr + 1);
               }
               else
               {
                  arg.setError((short)3);
               }
               break;
            }

            case 8 :
            {
               arg = arr[base2];
               // Text comes first and an optional count second; with one argument the count is 1,
               // and a failure in either clears the errors over all n slots.
               if (!arg.evaluateString(ev)
                  || n != 1 && !arr[base2+1].evaluateCount(ev, 1))
               {  
                  ev.clearErrors(n, base2);
                  break;
               }

               int width = n < 2 ? 1 : (int)arr[base2+1].value;
               // keepLeft trims the text to its first width characters.
               arg.text.keepLeft(width);
               break;
            }

            case 9 :
            {
               arg = arr[base2];
               if (!arg.evaluateString(ev) || n != 1 && !arr[base2+1].evaluateCount(ev, 1))
               {
                  ev.clearErrors(n, base2);
                  break;
               }

               int width = n < 2 ? 1 : (int)arr[base2+1].value;
               // keepRight trims the text to its last width characters, with the same argument
               // rules as the previous case.
               arg.text.keepRight(width);
               break;
            }

            case 10 :
            {
               arg = arr[base];
               // Two arguments with a reference first form the short lookup: arg is the data area
               // and arg2 the field name.
               if (n == 2 && arg.isReferenceToken())
               {
                  arg2 = arr[base+1];
                  if (arg.prepareCalc() && arg2.evaluateString(ev))
                  {
                        // Find destination sheet from current item.
                     Sheet2 destSheet =
                        ev.currentItem.book;
                     // The reference's bounds go into the evaluator's rangeBoundsA and the sheet
                     // of ev.currentItem is searched for a Worksheet at those bounds, so
                     // currentItem must be set here.
                     arg.fillRange(ev.rangeBoundsA);
                     Worksheet chart =
                        destSheet.findDrawingAt(ev.rangeBoundsA);
                     // A missing Worksheet or a non-text name gives error 4; a lookup that finds
                     // nothing also gives error 4, an empty value gives 0, and any other value is
                     // copied into arg.
                     if (chart != null && arg2.isText())
                     {
                        CellValue cell = chart.lookup(arg2.text, arg);
                        if (cell == null)
                        {
                           arg.setError((short)4);
                        }
                        else if (cell.isEmpty())
                        {
                           arg.setNumber(0.0);
                        }
                        else
                        {
                           arg.setValue(cell);
                        }
                        break;
                     }
                     arg.setError((short)4);
                     return;
                  }
                  // If either argument fails, clearErrors marks the n slots from base2.
                  ev.clearErrors(n, base2);
                  break;
               }

               // The name and value slot arrays are allocated once with 30 entries and kept on the
               // evaluator for reuse, which covers the at most 14 pairs accepted below.
               if (ev.rowsArr == null)
               {
                  ev.rowsArr = new StringSink[30];
               }
               if (ev.blankArr == null)
               {
                  ev.blankArr = new CellRange[30];
               }

               arg2 = arr[base+1];
               if (arg.evaluateString(ev) && arg2.prepareCalc())
               {

                     // Find destination sheet from current item.
                  Sheet2 destSheet =
                     ev.currentItem.book;
                  arg2.fillRange(ev.rangeBoundsA);
                  Worksheet chart =
                     destSheet.findDrawingAt(ev.rangeBoundsA);
                  // The remaining arguments form name and value pairs, so n = 6 gives 2 pairs; n
                  // must be even and the pairs at most 14, otherwise error 4.
                  int blanks = (n-2) / 2;
                  StringSink text = arg.text;
                  if (chart != null && blanks <= 14
                     && (n & 1) == 0)
                  {
                        // Name and value pairs follow the first two arguments.
                     for (int i=0; i<blanks; i++)
                     {
                        // For pair i the name sits at base+2+2i and the value at base+3+2i, so
                        // pair 0 uses slots base+2 and base+3.
                        int legend = base+3+i*2;
                        arg3 = arr[legend-1];
                        arg4 = arr[legend];
                        if (!arg3.evaluateString(ev))
                        {
                           arg.setError((short)4);
                           return;
                        }
                        arg4.resolve(ev);
                        // The arrays keep references to the argument texts and ranges, not copies;
                        // entries past blanks may hold leftovers from an earlier call, and
                        // lookupFields is passed the count blanks.
                        ev.rowsArr[i] = arg3.text;
                        ev.blankArr[i] = arg4;
                     }
         
                     // Same outcome rules as the two-argument form: not found gives error 4, empty
                     // gives 0, anything else is copied.
                     CellValue cell =
                        chart.lookupFields(blanks, text, ev.rowsArr, ev.blankArr);
                     if (cell == null)
                     {
                        arg.setError((short)4);
                     }
                     else if (cell.isEmpty())
                     {
                        arg.setNumber(0.0);
                     }
                     else
                     {
                        arg.setValue(cell);
                     }
                  }
                  else
                  {
                     arg.setError((short)4);
                  }
               }
               else
               {
                  // A data field name that is not text or a reference that cannot be prepared
                  // clears errors over n slots from base2.
                  ev.clearErrors(n, base2);
               }
               break;          
            }
        }
    }

    private static final double radiansToDegrees(double a)
    {
        // The constant is 180 divided by π.
        return a * 57.295779513082323076;
    }

    private static final double degreesToRadians(double d)
    {
        // The constant is π divided by 180.
        return d * 0.017453292519943295769;
    }
    
    /**
     * Greedy conversion from the largest letter down: at each letter that fits, it first tries
     * subtractive forms from row levels down to row 0, then appends the letter as often as it
     * still fits, writing into dest and returning it. At level 0, 1994 gives M, CM, XC, IV, that
     * is "MCMXCIV".
     */
    private StringSink toRoman(int k, int levels, StringSink dest)
    {
        int indx = romanValues.length-1;
        while (k > 0)
        {
            int a = romanValues[indx];
            if (k < a)
            {
                --indx;
            }
            else
            {
                // Within a row the first entry with value ≤ k ≤ limit is emitted; the scan stops
                // at a 0 or a value above k, and once k falls below the current letter no lower
                // row is tried.
                for (int j=levels; j>=0; j--)
                {
                    int i = 0;
                    for ( ; i<romanSubtractValues[j].length; i++)
                    {
                        if (romanSubtractValues[j][i] <= 0
                            || romanSubtractValues[j][i] > k)
                        {
                            break;
                        }
                        if (k >= romanSubtractValues[j][i]
                            && k <= romanSubtractLimits[j][i])
                        {
                            dest.appendString(romanSubtractSymbols[j][i]);
                            k -= romanSubtractValues[j][i];
                            break;
                        }
                    }

                    if (k < a)
                    {
                        break;
                    }
                }
        
                // Appends the plain letter while it still fits, so 3000 gives "MMM".
                for ( ; k>=a; k-=a)
                {
                    dest.append("IVXLCDM".charAt(indx));
                }
                --indx;
            }
        }
        return dest;
    }

    /**
     * Skips subtotal cells and, when hidden rows are to be skipped or the sheet is filtered, cells
     * in hidden rows; every other cell's value goes to accumulateStat.
     */
    private void collectCell(FormulaEvaluator ev, int metric, boolean skipHidden,
        Sheet2 destSheet, int rowIndex, Cell cell)
    {
        boolean fill = skipHidden || destSheet.isFiltered();
        if (!cell.isSubtotal()
                // Hidden rows are skipped when requested.
            && (!fill || !destSheet.getRowInfo(rowIndex).isHidden()))
        {
            // Codes above 11 are reduced by 100, so 109 is treated as 9.
            if (metric > rangeAEnd)
            {
                metric -= 100;
            }
            accumulateStat(ev, metric, CellRange.valueOf(cell));
        }
    }
        
    private void collectRange(FormulaEvaluator ev, int metric, boolean skipHidden, int n, CellRange source)
    {
        // range stays on the first value to receive the result or the first error, while source
        // walks the parent chain one argument per step.
        CellRange range = source;
        // valueCount counts values, valueSum sums them, sumOfSquares sums their squares and product
        // multiplies them. minValue and maxValue track the minimum and maximum. These live on the
        // shared evaluator, so they must be reset for every call.
        ev.valueCount = 0;
        ev.valueSum = 0.0;
        ev.sumOfSquares = 0.0;
        ev.product = 1.0;
        ev.minValue = Double.MAX_VALUE;
        ev.maxValue = -Double.MAX_VALUE;

        // Handles n arguments; each may be a single cell, an area, a multi-range selection, an
        // invalid reference, an array, an error or a plain value.
        while (n-- > 0)
        {
            if (source.isSingleCell())
            {
                // A cell reference without a sheet gives error 4 and stops the whole aggregation.
                if (source.sheet == null)
                {
                    range.setErrorCode(4);
                    return;
                }
                                              
                Cell cell = source.sheet.getCell(
                    source.getStartRow(), source.getStartCol());
                // A missing cell is ignored; an error cell ends the aggregation with that error.
                if (cell != null)
                {
                    if (cell.isError())
                    {
                        range.setError(cell.getError());
                        return;
                    }
                    collectCell(ev, metric, skipHidden, source.resolveSheet(),
                        cell.getRow(), cell);
                }
            }
            else if (source.isArea())
            {
                // collectSheetRange has already set the error in range when it returns false.
                if (!collectSheetRange(ev, metric, skipHidden, 
                    source.sheet, source.getStartRow(), source.getStartCol(),
                    source.getEndRow(), source.getEndCol(), range))
                {
                    return;
                }
            }
            else if (source.isSelection())
            {
                // Each range of the selection is read from the selection's sheet; the first
                // failing range stops everything.
                for (int i = 0; i < source.selection.size(); i++)
                {
                    com.mirafen.biff.RangeBase rng = source.selection.get(i);

                    if (!collectSheetRange(ev, metric, skipHidden, 
                        source.selection.sheet, 
                        rng.getTop2(), rng.getLeft(), 
                        rng.getBottom(), rng.getRight(), range))
                    {
                        return;
                    }
                }
            }
            else
            {
                // An invalid reference gives error 3.
                if (source.isInvalidRef())
                {
                    range.setErrorCode(3);
                    return;
                }
                else if (source.isArray())
                {
                    // Every element of an array argument is passed to accumulateStat, which
                    // decides by metric whether non-numbers count; an error element is copied to
                    // the result and stops the loop.
                    ArrayBlock a = source.getActiveCells();
                    int rowCount = a.getRowCount();
                    int colCount = a.getColCount();
    
                    for (int j = 0; j < rowCount; j++)
                    {
                        com.mirafen.collation.Cell row[] = a.getRow(j);
                        for (int k = 0; k < colCount; k++)
                        {
                            com.mirafen.collation.Cell cell = row[k];
                            if (cell.isError())
                            {
                                range.setFrom(cell);
                                return;
                            }
                            else
                            {
                                accumulateStat(ev, metric, cell);
                            }
                        }
                    }
                }
                else if (source.isError())
                {
                    range.copyFrom(source);
                    return;
                }
                else if (source.isNumber()
                    || metric == 3)
                {
                    accumulateStat(ev, metric, source);
                }
            }
            source = source.getParent();
        }                                
        // Reached only when no error stopped the loop; turns the totals into the result for the
        // metric.
        storeStat(ev, metric, range);
    }

    /**
     * Visits only existing rows and cells within the area, clamping the bottom row to the sheet's
     * last index and the right column to each row's last column, so a very tall reference costs
     * only as many rows as the sheet has. Returns false after writing error 4 for a missing sheet,
     * or the first error cell's error, into ans.
     */
    private boolean collectSheetRange(FormulaEvaluator ev, int metric, boolean skipHidden, 
        Sheet2 sheet, int r1, int c1, int r2, int c2, CellRange ans)
    {
        if (sheet == null)
        {
            ans.setErrorCode(4);
            return false;
        }
        if (r2 > sheet.getLastIndex())
        {
            r2 = sheet.getLastIndex();
        }

        for (int r = r1; r <= r2; r++)
        {
            CellRow cellRow = sheet.getRowObject(r);
            if (cellRow == null)
            {
                continue;
            }

            int cRight = c2;
            if (cRight > cellRow.getLastColumn())
            {
                cRight = cellRow.getLastColumn();
            }

            for (int c = c1; c <= cRight; c++)
            {
                Cell cell = cellRow.getCell(c);
                // Missing and empty cells are skipped before the error test, so they never count
                // for any metric.
                if (cell == null || cell.isEmpty())
                {
                    continue;
                }
                if (cell.isError())
                {
                    ans.setError(cell.getError());
                    return false;
                }
                collectCell(ev, metric, skipHidden, sheet, r, cell);
            }
        }
        return true;
    }

    private void accumulateStat(FormulaEvaluator ev, int metric, com.mirafen.collation.Cell cell)
    {
        double k;
        // Numbers always count. Non-numbers count only for metric 3, or for metrics 6 and 9 when
        // the workbook's includeLogicalValues is set; among those, an isEmpty2 cell counts as 1 if
        // its value is non-zero and 0 otherwise, and anything else as 0.
        if (cell.isNumber())
        {
            k = cell.value;
        }
        else
        {
            if (metric != 3
                && (!ev.book.includeLogicalValues 
                    || (metric != 9 && metric != 6)))
            {
            
                return;
            }
            if (cell.isEmpty2())
            {
                k = cell.value == 0.0 ? 0.0 : 1.0;
            }
            else
            {
                k = 0.0;
            }
        }
        
        // Updates all six totals together so any metric can be read from them; values 2 and 3 give
        // count 2, sum 5, squares 13, product 6, min 2, max 3.
        ev.valueCount++;
        ev.valueSum += k;
        ev.sumOfSquares += k * k;
        ev.product *= k;
        if (k < ev.minValue)
        {
            ev.minValue = k;
        }
        if (k > ev.maxValue)
        {
            ev.maxValue = k;
        }
    }

    private void storeStat(FormulaEvaluator ev, int metric, CellRange ans)
    {
        // Reads the totals collectRange left on the evaluator; metrics outside 1 to 11 leave ans
        // untouched.
        switch (metric)
        {
            case 1 :
            {
                // The average needs at least one value, else error 2.
                if (ev.valueCount <= 0)
                {
                    ans.setError((short)2);
                }
                else
                {
                    ans.setNumber(ev.valueSum / ev.valueCount);
                }
                break;
            }
            case 3 :
            case 2 :
            {
                // Metrics 2 and 3 both report the count; they differ only in which values
                // accumulateStat let in.
                ans.setNumber(ev.valueCount);
                break;
            }
            case 4 :
            {
                // Max, min and product give 0, not an error, when nothing was counted, since the
                // totals still hold their start values.
                ans.setNumber(ev.valueCount > 0
                    ? ev.maxValue : 0.0);
                break;
            }
            case 5 :
            {
                ans.setNumber(ev.valueCount > 0
                    ? ev.minValue : 0.0);
                break;
            }
            case 6 :
            {
                ans.setNumber(ev.valueCount > 0
                    ? ev.product : 0.0);
                break;
            }
            
            case 7 :
            {
                if (ev.valueCount < 2)
                {
                    ans.setError((short)2);
                    break;
                }
                // Sample standard deviation from the running totals, √((nΣx² − (Σx)²)/(n(n−1)));
                // for 2 and 3 that is (26 − 25)/2 = 0.5, root about 0.707.
                ans.setNumber(Math.sqrt((ev.valueCount * ev.sumOfSquares
                    - (ev.valueSum * ev.valueSum))
                    / (ev.valueCount * (ev.valueCount - 1L))));
                break;
            }
            
            case 8 :
            {
                if (ev.valueCount < 1)
                {
                    ans.setError((short)2);
                    break;
                }
                // The population form divides by n² instead: (26 − 25)/4 = 0.25, root 0.5.
                ans.setNumber(Math.sqrt((ev.valueCount * ev.sumOfSquares
                    - (ev.valueSum * ev.valueSum))
                    / (ev.valueCount * ev.valueCount)));
                break;
            }
            
            case 9 :
            {
                // The sum is reported even when nothing was counted, giving 0.
                ans.setNumber(ev.valueSum);
                break;
            }
            
            case 10 :
            {
                if (ev.valueCount < 2)
                {
                    ans.setError((short)2);
                    break;
                }
                // Sample variance, the same formula without the root: 0.5 for 2 and 3.
                ans.setNumber((ev.valueCount * ev.sumOfSquares
                    - (ev.valueSum * ev.valueSum))
                    / (ev.valueCount * (ev.valueCount - 1L)));
                break;
            }
            
            case 11 :
            {
                if (ev.valueCount < 1)
                {
                    ans.setError((short)2);
                    break;
                }
                // Population variance: 0.25 for 2 and 3.
                ans.setNumber((ev.valueCount * ev.sumOfSquares
                    - (ev.valueSum * ev.valueSum))
                    / (ev.valueCount * ev.valueCount));
                break;
            }            
        }
    }    
}
