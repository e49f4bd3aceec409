/*
 * Evaluates a family of spreadsheet analysis functions, picking the formula by a one-byte opcode:
 * radix conversions, scaling a value between units found in a name table, comparisons, fraction
 * and rounding helpers, double factorial, multinomial, working-day and week counts, cash-flow rate
 * and present value, series sums and parity tests. The no-argument constructor builds and
 * registers one instance per opcode. evaluate reads the first argument from evaluator.getCell()
 * and later arguments by calling getParent again and again, then writes a result or error code
 * into the first argument's CellRange. The radix cases share parseRadixValue, which rewrites the
 * first argument in place, and storeRadixValue, which turns that number into digit text. The date
 * cases use the evaluator's workDate, settlementDate and maturityDate as scratch calendars and
 * mark excluded holiday cells with -1.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.StringSink;

public class AnalysisFunction2
        extends AnalysisFunction {
    /**
     * Chooses the branch that evaluate runs; the constructor assigns values 0 through 34, one per
     * instance.
     */
    byte opcode;

    // Creates one instance for every analysis function handled by this class.
    AnalysisFunction2() {
        // Each entry passes the opcode, a display name, an id, and the minimum and maximum
        // argument counts, in that order. It then calls initialize and register, and sets flagBits
        // on the object after it has been registered.
        AnalysisFunction2 fn = new AnalysisFunction2((byte) 0, "", 1073742082, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 1, "", 1073742083, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 2, "", 1073742084, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        // Opcode 3 requires exactly three arguments: a number and two unit name strings.
        fn = new AnalysisFunction2((byte) 3, "Convert", 1073742086, 3, 3);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 4, "", 1073742087, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 5, "", 1073742088, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 6, "", 1073742089, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 7, "Delta", 1073742090, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 8, "Dollarde", 1073742130, 2, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 9, "Dollarfr", 1073742131, 2, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 10, "FactDouble", 1073742156, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 11, "FVSchedule", 1073742134, 2, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        // Opcodes 12, 17 and 19 accept from 1 to 29 arguments; evaluate hands all of them to an
        // aggregator instead of reading them one by one.
        fn = new AnalysisFunction2((byte) 12, "", 1073742157, 1, 29);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 13, "GEStep", 1073742093, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 14, "", 1073742094, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 15, "", 1073742095, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 16, "", 1073742096, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 17, "", 1073742158, 1, 29);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 18, "MRound", 1073742159, 2, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 19, "Multinomial", 1073742160, 1, 29);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 20, "NetWorkDays", 1073742074, 2, 3);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 21, "", 1073742114, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 22, "", 1073742115, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 23, "", 1073742116, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 24, "Quotient", 1073742161, 2, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        // This is the only entry that sets isRandom and isVolatile, and it sets them before
        // initialize and register. It allows 0 to 2 arguments, but evaluate gives error 7 unless
        // there are exactly two.
        fn = new AnalysisFunction2((byte) 25, "Randbetween", 1073742162, 0, 2);
        fn.isRandom = true;
        fn.isVolatile = true;
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 26, "SeriesSum", 1073742163, 4, 4);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 27, "SqrtPI", 1073742164, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 28, "", 1073742077, 1, 2);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 29, "Workday", 1073742075, 2, 3);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 30, "Xirr", 1073742149, 2, 3);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 31, "", 1073742150, 3, 3);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 32, "IsEven", 1073742154, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 33, "", 1073742155, 1, 1);
        fn.initialize();
        fn.register();
        fn.flagBits = 4128;
        fn = new AnalysisFunction2((byte) 34, "SQL.Request", 1073742165, 4, 5);
        fn.flagBits = 4128;
    }

    /**
     * Passes the name, id, the arguments allowed and a fixed true, 255 and -1 to the superclass;
     * the only state this class adds is the opcode.
     */
    public AnalysisFunction2(byte op, String name, int id, int min, int max) {
        super(name, id, true, 255, min, max, (short) -1);
        this.opcode = op;
    }

    @Override
    public void evaluate(FormulaEvaluator evaluator, int argc) {
        // Set to 1 by opcodes 13 and 8 before they fall through into the code they share with 7
        // and 9, so that shared code can tell which formula to apply.
        int flags = 0;
        // The label lets loops inside a case leave the whole switch with break evaluation as soon
        // as they set an error.
        evaluation:
        switch (this.opcode) {
            case 0:
                // Parses the first argument as a base-2 value in -512..511 and leaves its decimal
                // value in the cell. The boolean result is ignored because parseRadixValue has
                // already set any error code.
                parseRadixValue(evaluator, 2, -512L, 511L);
                break;

            case 1:
                // p is the first argument; getParent steps to the next argument's CellRange, so p2
                // holds the optional places count.
                CellRange p = evaluator.getCell();
                CellRange p2 = p.getParent();
                // The places argument is evaluated before the first argument is parsed. A failure
                // in either sends propagateError over all argc arguments.
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 2, -512L, 511L))) {
                    evaluator.propagateError(argc);
                } else {
                    // -1 tells storeRadixValue to use no fixed width, so it writes only as many
                    // digits as needed.
                    int places = argc == 2 ? (int) p.getParent().value : -1;
                    // An explicit width outside 1..10 gives error 6, because storeRadixValue never
                    // writes more than ten digits.
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 16, places);
                    }
                }
                break;
            // Same as opcode 1: reads base 2 within -512..511, but writes base-8 digits.
            case 2:
                p = evaluator.getCell();
                p2 = p.getParent();
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 2, -512L, 511L))) {
                    evaluator.propagateError(argc);
                } else {
                    int places = argc == 2 ? (int) p.getParent().value : -1;
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 8, places);
                    }
                }
                break;
            case 3:
                p = evaluator.getCell();
                p2 = p.getParent();
                CellRange q = p2.getParent();
                // The first argument must evaluate to a value, and the second and third must
                // evaluate to strings; their text is used as the source and target unit names.
                if (p.evaluateInto(evaluator) && (p2.evaluateString(evaluator) && q.evaluateString(evaluator))) {
                    StringSink us = p2.text;
                    StringSink ws = q.text;
                    int len = us.length();
                    int m = ws.length();
                    // An empty unit name on either side gives error 7 without a table lookup.
                    if ((len != 0) && (m != 0)) {
                        double viewScale1 = 1.0;
                        double viewScale2 = 1.0;
                        short i = findUnitIndex(us);
                        short j = findUnitIndex(ws);
                        char ch;
                        int k;
                        // An unknown unit may carry a one-letter scale prefix.
                        if ((i == -1) && (len > 1)) {
                            ch = us.charAt(0);
                            // When the leading character appears in prefixChars, its position
                            // picks a power of ten from prefixScales; position 5, for example,
                            // gives 1000.0.
                            k = prefixChars.indexOf(0, ch);
                            if (k >= 0) {
                                viewScale1 = prefixScales[k];
                                // The name is shortened by one character and looked up again. A
                                // match whose entry in prefixFlags is the character '0' is treated
                                // as no match.
                                us.truncate(len - 1);
                                i = findUnitIndex(us);
                                if (i >= 0) {
                                    if (prefixFlags.charAt(i) == '0') {
                                        i = -1;
                                    }
                                }
                            }
                        }
                        // Same prefix handling for the target unit; its scale ends up in the
                        // divisor.
                        if ((j == -1) && (m > 1)) {
                            ch = ws.charAt(0);
                            k = prefixChars.indexOf(0, ch);
                            if (k >= 0) {
                                viewScale2 = prefixScales[k];
                                ws.truncate(m - 1);
                                j = findUnitIndex(ws);
                                if (j >= 0) {
                                    if (prefixFlags.charAt(j) == '0') {
                                        j = -1;
                                    }
                                }
                            }
                        }
                        if ((i == -1) || (j == -1) || (j < "".charAt(i) || j > "".charAt(i))) {
                            p.setErrorCode((short) 7);
                        } else {
                            k = j - "".charAt(j);
                            // The value is multiplied by the row i, column k factor, multiplied by
                            // the source prefix scale and divided by the target prefix scale.
                            // temperatureOffsets is added only for rows 0 to 2. Example with i = 0
                            // and k = 1: 100 * 1.8 + 32.0 = 212.
                            p.setResult(p.value * conversionFactors[i][k] * viewScale1 / viewScale2 + (i > 2 ? 0.0 : temperatureOffsets[i][k]));
                        }
                    } else {
                        // Also reached when either unit string is empty.
                        p.setErrorCode((short) 7);
                    }
                } else {
                    // Reached when the number fails to evaluate or either unit argument fails to
                    // produce a string.
                    evaluator.propagateError(argc);
                }
                break;
            case 4:
                p = evaluator.getCell();
                p2 = p.getParent();
                // evalRange evaluates all argc arguments as numbers; on failure the case returns
                // early and changes nothing more here.
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                int places = argc == 2 ? (int) p2.value : -1;
                // -512..511 is exactly what ten base-2 digits hold in complement form (2^10 / 2 =
                // 512), so anything outside cannot be written.
                if ((p.value < -512.0) || (p.value > 511.0) || ((argc == 2) && ((places <= 0) || (places > 10)))) {
                    p.setErrorCode((short) 6);
                } else {
                    storeRadixValue(p, 2, places);
                }
                break;
            case 5:
                p = evaluator.getCell();
                p2 = p.getParent();
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                places = argc == 2 ? (int) p2.value : -1;
                // The limits are ±16^10 / 2 = 549755813888, the range ten hexadecimal digits hold
                // in complement form.
                if ((p.value < -5.49755813888E11) || (p.value > 5.49755813887E11) || ((argc == 2) && ((places <= 0) || (places > 10)))) {
                    p.setErrorCode((short) 6);
                } else {
                    storeRadixValue(p, 16, places);
                }
                break;
            case 6:
                p = evaluator.getCell();
                p2 = p.getParent();
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                places = argc == 2 ? (int) p2.value : -1;
                // The limits are ±8^10 / 2 = 536870912, the range ten octal digits hold in
                // complement form.
                if ((p.value < -5.36870912E8) || (p.value > 5.36870911E8) || ((argc == 2) && ((places <= 0) || (places > 10)))) {
                    p.setErrorCode((short) 6);
                } else {
                    storeRadixValue(p, 8, places);
                }
                break;
            case 13:
                // Opcode 13 runs the opcode 7 code with flags set, which turns the equality test
                // into a greater-or-equal test.
                flags = 1;
            case 7:
                p = evaluator.getCell();
                p2 = p.getParent();
                // resolve runs before any type check so that references are replaced by the value
                // they point to.
                p.resolve(evaluator);
                if ((p.isNumber()) || (p.isEmpty())) {
                    // An empty first argument counts as 0, and a missing second argument defaults
                    // to 0.
                    double n1 = p.isNumber() ? p.value : 0.0;
                    double n2 = 0.0;
                    if (argc == 2) {
                        p2.resolve(evaluator);
                        if (!(p2.isNumber())) {
                            if (!(p2.isError())) {
                                // A second argument that is neither a number nor an error gives
                                // error 7 when empty and error 3 otherwise. If it is an error,
                                // that error is passed on.
                                p.setErrorCode(p2.isEmpty() ? 7 : 3);
                                break;
                            }
                            evaluator.propagateError(2);
                            break;
                        }
                        n2 = p2.value;
                    }
                    // With flags set the result is 1 when n1 >= n2; otherwise it is 1 when n1 ==
                    // n2. Both results are 1.0 or 0.0.
                    p.setResult((flags != 0) ? n1 < n2 ? 0.0 : 1.0 : n1 == n2 ? 1.0 : 0.0);
                    break;
                }
                if (!(p.isError())) {
                    // If the first argument is an error it is left unchanged; otherwise empty
                    // gives 7 and any other non-number gives 3.
                    p.setErrorCode(p.isEmpty() ? 7 : 3);
                }
                break;
            case 8:
                // Opcode 8 shares the opcode 9 code; flags selects the direction of the fraction
                // conversion.
                flags = 1;
            case 9:
                if (!(evaluator.evalRange(2))) {
                    break;
                }
                p = evaluator.getCell();
                double n1 = p.value;
                // n2 is the integer part, truncated toward zero, and n1 keeps only the signed
                // fractional part; for -2.5, n2 = -2 and n1 = -0.5.
                double n2 = n1 >= 0.0 ? Math.floor(n1) : Math.ceil(n1);
                n1 -= n2;
                places = (int) p.getParent().value;
                if (places <= 0) {
                    // A fraction base of 0 gives error 2, and a negative one gives error 6.
                    p.setErrorCode(places >= 0 ? 2 : 6);
                    break;
                }
                // 0.434294481903251 is 1/ln 10, so log is the number of decimal digits in places;
                // for places = 16, floor(1.204) + 1 = 2. places = 1 gives 0.
                int log = places != 1 ? 1 + (int) Math.floor(Math.log(places) * 0.434294481903251) : 0;
                // Example with 1.02 and 16: opcode 8 gives 0.02 * 100 / 16 = 0.125, so the result
                // is 1.125. Opcode 9 maps 1.125 back: 0.125 * 16 / 100 = 0.02, so the result is
                // 1.02.
                n1 = flags != 0 ? n1 * Math.pow(10.0, log) / places : n1 * places / Math.pow(10.0, log);
                p.setResult(n2 + n1);
                break;
            case 10:
                if (!(evaluator.evalRange(1))) {
                    break;
                }
                p = evaluator.getCell();
                // The argument is floored first, and only 0..300 is accepted.
                double state = Math.floor(p.value);
                if ((state > 300.0) || (state < 0.0)) {
                    p.setErrorCode((short) 6);
                } else {
                    double product = 1.0;
                    // Multiplies every second integer down to 2 or 1. For 7 the product is 7 * 5 *
                    // 3 = 105; for 0 or 1 the loop never runs and the result is 1.
                    while (state > 1.0) {
                        product *= state;
                        state -= 2.0;
                    }
                    p.setResult(product);
                }
                break;
            case 11:
                // The ScalarAdjuster is created once and kept on the evaluator, so later
                // evaluations reuse it and overwrite its factor.
                if (evaluator.textAgg == null) {
                    evaluator.textAgg = new ScalarAdjuster();
                }
                p = evaluator.getCell();
                if (p.evaluateInto(evaluator)) {
                    ((ScalarAdjuster) evaluator.textAgg).factor = p.value;
                    int reference = p.extra;
                    evaluator.aggregateCells(evaluator.textAgg, argc - 1, reference + 1, false);
                    // The result is the content of the second argument's CellRange after
                    // aggregation, copied into the first.
                    p.copyFrom(p.getParent());
                }
                break;
            case 12:
                if (evaluator.firstAgg == null) {
                    // Created once per evaluator and cached in firstAgg. Opcode 17 uses a separate
                    // instance built with false and cached in lastAgg.
                    evaluator.firstAgg = new GcdLcmFunction(true);
                }
                int next = evaluator.getCell().extra;
                // All argc arguments are aggregated, starting at the first cell's extra index.
                evaluator.aggregateCells(evaluator.firstAgg, argc, next, false);
                break;
            case 14:
                p = evaluator.getCell();
                p2 = p.getParent();
                // Reads base 16 within -512..511, then writes base-2 digits using the same places
                // rules as opcode 1.
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 16, -512L, 511L))) {
                    evaluator.propagateError(argc);
                } else {
                    places = argc == 2 ? (int) p.getParent().value : -1;
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 2, places);
                    }
                }
                break;
            case 15:
                // Parses a base-16 value within ±2^39 and leaves its decimal value in the cell.
                parseRadixValue(evaluator, 16, -549755813888L, 549755813887L);
                break;
            case 16:
                p = evaluator.getCell();
                p2 = p.getParent();
                // Reads base 16 limited to the octal range ±2^29, then writes base-8 digits.
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 16, -536870912L, 536870911L))) {
                    evaluator.propagateError(argc);
                } else {
                    places = argc == 2 ? (int) p.getParent().value : -1;
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 8, places);
                    }
                }
                break;
            case 17:
                if (evaluator.lastAgg == null) {
                    evaluator.lastAgg = new GcdLcmFunction(false);
                }
                next = evaluator.getCell().extra;
                evaluator.aggregateCells(evaluator.lastAgg, argc, next, false);
                break;
            case 18:
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                p = evaluator.getCell();
                double product = p.value;
                double multiplier = p.getParent().value;
                // A value and a multiple of opposite signs give error 6. A zero multiple leaves
                // mult at 0, so the result is 0.
                if (product * multiplier < 0.0) {
                    p.setErrorCode((short) 6);
                } else {
                    double mult = 0.0;
                    if (multiplier != 0.0) {
                        mult = Math.floor(product / multiplier);
                        // If the remainder is at least about half the multiple, the count is
                        // rounded up. The tolerance makes an exact half round up even with float
                        // error. For 7.5 and 3: floor(2.5) = 2 and (7.5 - 6) / 3 = 0.5, so the
                        // count becomes 3 and the result 9.
                        if ((product - mult * multiplier) / multiplier >= 0.499999999999999) {
                            mult += 1.0;
                        }
                        mult *= multiplier;
                    }
                    p.setResult(mult);
                }
                break;
            case 19:
                if (evaluator.valueSeriesAgg == null) {
                    // Created once per evaluator and cached in valueSeriesAgg.
                    evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
                }
                p = evaluator.getCell();
                next = p.extra;
                ((ValueSeriesAccumulator) evaluator.valueSeriesAgg).bind(evaluator, p, next, argc);
                if (p.isError()) {
                    break;
                }
                int count = p.cells.colCount();
                double s = 0.0;
                double t = 0.0;
                Cell[] row = p.cells.rowAt(0);
                // Walks row 0 from the last column to the first; only the first row of p.cells is
                // read.
                for (count--; count >= 0; count--) {
                    if (!(row[count].matches(evaluator.context.host))) {
                        // A cell that fails matches against the host collation source passes on
                        // its own error code if it is an error, and gives 3 otherwise.
                        p.setErrorCode(row[count].isError() ? (short) (int) row[count].value : (short) 3);
                        break evaluation;
                    }
                    // Values are truncated to whole numbers before use, and negatives give error
                    // 6.
                    long v = (long) row[count].value;
                    if (v < 0L) {
                        p.setErrorCode((short) 6);
                        break evaluation;
                    }
                    s += v;
                    if (v > 0L) {
                        // s collects the sum of the values and t the logFactorial terms; zero
                        // values add nothing to t.
                        t += NormalDistribution.logFactorial(v + 1L);
                    }
                }
                // Exponentiating a difference of logFactorial values keeps large factorials from
                // overflowing before they are divided.
                p.setResult(Math.exp(NormalDistribution.logFactorial(s + 1.0) - t));
                break;
            case 20:
                // Only the two dates are evaluated as numbers here; the optional holiday list is
                // entered separately below.
                if (!(evaluator.evalRange(2))) {
                    break;
                }
                p = evaluator.getCell();
                p2 = p.getParent();
                q = argc != 3 ? null : p2.getParent();
                double begin = Math.floor(p.value);
                double iterator = Math.floor(p2.value);
                double workFactor = 1.0;
                // Reversed dates are swapped so the counting code always runs forward, and
                // workFactor later makes the count negative.
                if (begin > iterator) {
                    workFactor = -1.0;
                    double temp = begin;
                    begin = iterator;
                    iterator = temp;
                }
                // Error 6 is the default when a date check fails. filterDistinctCells can replace
                // it with its own code (3 or 6) when the holiday list is bad.
                short errorCode = 6;
                if ((argc == 3) && (!(q.enterEdit()))) {
                    evaluator.propagateError(argc);
                    break;
                }
                // The calls run left to right and stop at the first failure; the holiday list is
                // filtered only after both dates pass checkDate.
                if ((evaluator.workDate.checkDate(begin, 0)) && (evaluator.settlementDate.checkDate(iterator, 0))
                        && ((q == null) || ((errorCode = filterDistinctCells(evaluator, q, evaluator.maturityDate)) == 0))) {
                    // Whole weeks count as five days each, so a 14-day span gives 10 before the
                    // correction read from the table indexed by the two dates' weekdays.
                    int result = (int) (iterator - begin) / 7 * 5 + (""
                            .charAt((evaluator.workDate.weekday - 1) * 7 + (evaluator.settlementDate.weekday - 1)) - 48);
                    if (q != null) {
                        ArrayBlock array = q.linkedCells;
                        int dr = array.rowCount();
                        int dc = array.colCount();
                        for (int r = 0; r < dr; r++) {
                            row = array.rowAt(r);
                            for (int c = 0; c < dc; c++) {
                                double value = row[c].value;
                                // Each holiday cell whose value falls within the closed span
                                // [begin, iterator] takes one day off the count.
                                if ((value <= iterator) && (value >= begin)) {
                                    result--;
                                }
                            }
                        }
                    }
                    // Multiplies by -1 when the dates were swapped, so the sign follows the
                    // argument order.
                    p.setResult(workFactor * result);
                    break;
                }
                p.setErrorCode(errorCode);
                break;
            case 21:
                p = evaluator.getCell();
                p2 = p.getParent();
                // Reads base 8 within -512..511, then writes base-2 digits.
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 8, -512L, 511L))) {
                    evaluator.propagateError(argc);
                } else {
                    places = argc == 2 ? (int) p.getParent().value : -1;
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 2, places);
                    }
                }
                break;
            case 22:
                // Parses a base-8 value within ±2^29 and leaves its decimal value in the cell.
                parseRadixValue(evaluator, 8, -536870912L, 536870911L);
                break;
            case 23:
                p = evaluator.getCell();
                p2 = p.getParent();
                // Reads base 8 within ±2^29, then writes base-16 digits.
                if (((argc >= 2) && (!(p2.evaluateInto(evaluator)))) || (!parseRadixValue(evaluator, 8, -536870912L, 536870911L))) {
                    evaluator.propagateError(argc);
                } else {
                    places = argc == 2 ? (int) p.getParent().value : -1;
                    if ((argc == 2) && ((places <= 0) || (places > 10))) {
                        p.setErrorCode((short) 6);
                    } else {
                        storeRadixValue(p, 16, places);
                    }
                }
                break;
            case 24:
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                p = evaluator.getCell();
                product = p.value;
                multiplier = p.getParent().value;
                // A zero divisor gives error 2.
                if (multiplier == 0.0) {
                    p.setErrorCode((short) 2);
                } else {
                    double mult = product / multiplier;
                    // The quotient is truncated toward zero, so -7 / 2 = -3.5 gives -3.
                    p.setResult(mult >= 0.0 ? Math.floor(mult) : Math.ceil(mult));
                }
                break;
            case 25:
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                p = evaluator.getCell();
                // Registration allows 0 to 2 arguments, but only the two-argument form produces a
                // value.
                if (argc != 2) {
                    p.setErrorCode((short) 7);
                    break;
                }
                double n1b = p.value;
                double n2b = p.getParent().value;
                if (n2b < n1b) {
                    p.setErrorCode((short) 6);
                } else {
                    // The bounds are pulled inward to whole numbers, and top is raised to bottom
                    // when no whole number lies between them.
                    double n1a = Math.ceil(n1b);
                    double n2a = Math.floor(n2b);
                    if (n2a < n1a) {
                        n2a = n1a;
                    }
                    double n1c = n1a - 1.0;
                    evaluator.nextRandom();
                    // The result is ceil(top + r * 0.999999999999999 * (bottom - 1 - top)), where
                    // r is cursor.value after nextRandom. For bottom 1 and top 6: r = 0 gives 6
                    // and r = 0.5 gives 3. The factor keeps r = 1 from reaching bottom - 1.
                    p.setResult(Math.ceil(n2a + evaluator.cursor.value * 0.999999999999999 * (n1c - n2a)));
                }
                break;
            case 26:
                // Only the input x, the starting power and the step are evaluated as numbers; the
                // coefficient argument is entered as a block.
                if (!(evaluator.evalRange(3))) {
                    break;
                }
                p = evaluator.getCell();
                double end_value = p.value;
                p2 = p.getParent();
                double power = p2.value;
                q = p2.getParent();
                double delta = q.value;
                CellRange coefficients = q.getParent();
                coefficients.enterEdit();
                double sum = 0.0;
                ArrayBlock array = coefficients.linkedCells;
                int term = 0;
                for (int dr = 0; dr < array.rowCount(); dr++) {
                    row = array.rowAt(dr);
                    for (int dc = 0; dc < array.colCount(); dc++) {
                        if (!(row[dc].isNumber())) {
                            // A non-numeric coefficient stops the sum with error 3.
                            p.setErrorCode((short) 3);
                            break evaluation;
                        }
                        // Coefficients are read row by row, and term k uses the power start + k *
                        // step. For x = 2, start 1, step 1 and coefficients 1, 1: 2^1 + 2^2 = 6.
                        sum += row[dc].value * Math.pow(end_value, power + term++ * delta);
                    }
                }
                p.setResult(sum);
                break;
            case 27:
                if (!(evaluator.evalRange(1))) {
                    break;
                }
                p = evaluator.getCell();
                double n1d = p.value;
                if (n1d < 0.0) {
                    p.setErrorCode((short) 6);
                } else {
                    // Negative input gives error 6; an input of 1 gives sqrt(pi), about 1.7725.
                    p.setResult(Math.sqrt(n1d * 3.141592653589793));
                }
                break;
            case 28:
                if (!(evaluator.evalRange(argc))) {
                    break;
                }
                p = evaluator.getCell();
                double days = Math.floor(p.value);
                // The second argument defaults to 1 and must be 1 or 2. The date is floored and
                // must pass checkDate.
                next = argc == 1 ? 1 : (int) p.getParent().value;
                if (((next != 1) && (next != 2)) || (!(evaluator.workDate.checkDate(days, 0)))) {
                    p.setErrorCode((short) 6);
                } else {
                    // The date's weekday is saved before workDate is moved to the first of month
                    // 1. That changes the evaluator's shared workDate.
                    int wd = evaluator.workDate.weekday;
                    evaluator.workDate.month = 1;
                    evaluator.workDate.day = 1;
                    evaluator.workDate.refresh();
                    int nwd = wd;
                    // Counts days since baseSerial, the origin set by refresh: result is whole
                    // weeks plus 1, and dispy is the leftover days.
                    int result = (int) (days - evaluator.workDate.baseSerial) / 7;
                    int dispy = (int) (days - evaluator.workDate.baseSerial) % 7;
                    result++;
                    if ((next == 2) && (wd == 1)) {
                        nwd = 8;
                    }
                    // With mode 2, weekday 1 is moved to 8. If the weekday minus the leftover days
                    // is below 1 (mode 1) or 2 (mode 2), one more week is added. Example: 10 days
                    // since the origin, weekday 2, mode 1 gives result 2 and dispy 3, and 2 - 3 <
                    // 1 raises it to 3.
                    if (nwd - dispy < (next != 1 ? 2 : 1)) {
                        result++;
                    }
                    p.setInt(result);
                }
                break;
            case 29:
                if (!(evaluator.evalRange(2))) {
                    break;
                }
                p = evaluator.getCell();
                p2 = p.getParent();
                q = argc != 3 ? null : p2.getParent();
                days = Math.floor(p.value);
                int limit = (int) p2.value;
                errorCode = 6;
                // enterEdit on the holiday list is called only when a third argument is given; if
                // it fails, the error is passed on.
                if ((argc == 3) && (!(q.enterEdit()))) {
                    evaluator.propagateError(argc);
                    break;
                }
                // settlementDate serves as the scratch calendar for checking holidays here, so the
                // workDate weekday set by the first check is not overwritten.
                if ((evaluator.workDate.checkDate(days, 0)) && ((q == null) || ((errorCode = filterDistinctCells(evaluator, q, evaluator.settlementDate)) == 0))) {
                    // A zero day count returns the floored start date without applying any holiday
                    // or weekday adjustment.
                    if (limit == 0) {
                        p.setResult(days);
                        break;
                    }
                    array = null;
                    int dr = 0;
                    int dc = 0;
                    iterator = 0.0;
                    if (q != null) {
                        array = q.linkedCells;
                        dr = array.rowCount();
                        dc = array.colCount();
                        // The first guess assumes every holiday falls inside the span, so iterator
                        // starts at the size of the list. precision starts one higher so the loop
                        // runs at least once; with no list, one pass is made with iterator 0.
                        iterator = dr * dc;
                    }
                    double precision = iterator + 1.0;
                    double result = days;
                    // Repeats until the number of holidays inside the span no longer changes.
                    while (iterator != precision) {
                        // The working days to move are the requested count plus the holidays found
                        // so far, with the sign following limit.
                        int i = (int) (limit + (limit >= 0 ? iterator : -iterator));

                        // i / 5 * 7 turns whole working weeks into calendar days, so i = 12 gives
                        // 14 before the correction read from the table.
                        int aggregateFactor = i / 5 * 7 + (limit < 0
                                ? -("".charAt((evaluator.workDate.weekday - 1) * 5 - i % 5) - 48 - 2)
                                : "".charAt((evaluator.workDate.weekday - 1) * 5 + i % 5) - 48 - 2);

                        result = days + aggregateFactor;
                        // precision keeps this pass's holiday count; the loop stops once a recount
                        // gives the same number.
                        precision = iterator;
                        if (array != null) {
                            begin = days;
                            double realStep = result;
                            if (realStep < begin) {
                                double tmp = begin;
                                begin = realStep;
                                realStep = tmp;
                            }
                            iterator = 0.0;
                            for (int r = 0; r < dr; r++) {
                                row = array.rowAt(r);
                                for (int c = 0; c < dc; c++) {
                                    double v = row[c].value;
                                    // A holiday counts when it falls after the start and on or
                                    // before the new end. Any other holiday is overwritten with -1
                                    // in the cell itself and is not counted in later passes.
                                    if ((v > begin) && (v <= realStep)) {
                                        iterator += 1.0;
                                    } else if (v != -1.0) {
                                        row[c].value = -1.0;
                                    }
                                }
                            }
                        }
                    }

                    // The final date must also pass checkDate, otherwise the result is error 6.
                    if (evaluator.workDate.checkDate(result, 0)) {
                        p.setResult(result);
                    } else {
                        p.setErrorCode((short) 6);
                    }
                    break;
                }
                p.setErrorCode(errorCode);
                break;
            case 30:
                p = evaluator.getCell();
                p2 = p.getParent();
                q = p2.getParent();
                // The cash values and dates are entered as blocks; the optional third argument is
                // evaluated as a number and defaults to 0.1.
                if ((!(p.enterEdit())) || (!(p2.enterEdit()))
                        || ((argc >= 3) && (!(q.evaluateInto(evaluator))))) {
                    evaluator.propagateError(argc);
                } else {
                    double epsilon = argc >= 3 ? q.value : 0.1;
                    ArrayBlock es = p.linkedCells;
                    ArrayBlock ds = p2.linkedCells;
                    int ec = es.rowCount();
                    int dc = es.colCount();
                    int dr = ds.rowCount();
                    int dc2 = ds.colCount();
                    // Both blocks need the same cell count but may differ in shape; a 1x4 and a
                    // 2x2 block pass this check.
                    if (ec * dc != dr * dc2) {
                        p.setErrorCode((short) 6);
                    } else {
                        int i = 0;
                        iterator = 0.0;
                        int r2 = 0;
                        int r = 0;
                        int c2 = 0;
                        int c = 0;
                        row = es.rowAt(r2);
                        Cell[] row2 = ds.rowAt(r);
                        boolean isFirstCash = false;
                        boolean hasOutlay = false;
                        CollationSource collation = evaluator.context.host;
                        // Two separate row and column cursors walk the blocks in row-major order
                        // at the same pace, and the loop ends when either block is used up.
                        while (true) {
                            if ((!(row[c2].isEmpty())) && (!(row2[c].isEmpty()))) {
                                if ((!(row[c2].matches(collation))) || (!(row2[c].matches(collation)))) {
                                    p.setErrorCode((short) 3);
                                    break evaluation;
                                }
                                double cash = row[c2].value;
                                int dateSerial = (int) row2[c].value;
                                // Every date must be a valid serial, and every date after the
                                // first must be no earlier than the first one.
                                if ((!(CalendarDate.isValidSerial(dateSerial)))
                                        || (((r2 != 0) || (c2 != 0)) && (dateSerial < i))) {
                                    p.setErrorCode((short) 6);
                                    break evaluation;
                                }
                                // The first date is stored in i for the comparison above.
                                if ((r2 == 0) && (c2 == 0)) {
                                    i = dateSerial;
                                }
                                // isFirstCash records that some value is positive and hasOutlay
                                // that some value is negative; at least one of each is needed.
                                if (cash > 0.0) {
                                    isFirstCash = true;
                                } else if (cash < 0.0) {
                                    hasOutlay = true;
                                }
                            } else if (((!(row[c2].isEmpty())) && (!(row[c2].matches(collation))))
                                    || ((!(row2[c].isEmpty())) && ((!(row2[c].matches(collation))) || (!(CalendarDate.isValidSerial(row2[c].value)))))) {
                                p.setErrorCode((short) 3);
                                break evaluation;
                            }
                            c2++;
                            if (c2 >= dc) {
                                c2 = 0;
                                r2++;
                                if (r2 >= ec) {
                                    break;
                                }
                                row = es.rowAt(r2);
                            }
                            c++;
                            if (c >= dc2) {
                                c = 0;
                                r++;
                                if (r >= dr) {
                                    break;
                                }
                                row2 = ds.rowAt(r);
                            }
                        }
                        if ((!(isFirstCash)) || (!(hasOutlay))) {
                            p.setErrorCode((short) 6);
                        } else if (!(evaluator.context.xirr.solve(es, ds, epsilon))) {
                            p.setErrorCode((short) 6);
                        } else {
                            p.setResult(evaluator.context.xirr.rate);
                        }
                    }
                }
                break;
            case 31:
                p = evaluator.getCell();
                p2 = p.getParent();
                q = p2.getParent();
                // The rate is evaluated as a number, and the cash and date arguments are entered
                // as blocks.
                if ((!(evaluator.evalRange(1))) || (!(p2.enterEdit())) || (!(q.enterEdit()))) {
                    evaluator.propagateError(argc);
                } else {
                    double rate = p.value;
                    ArrayBlock es = p2.linkedCells;
                    ArrayBlock ds = q.linkedCells;
                    int ec = es.rowCount();
                    int dc = es.colCount();
                    int dr = ds.rowCount();
                    int dc2 = ds.colCount();
                    if (ec * dc != dr * dc2) {
                        p.setErrorCode((short) 6);
                    } else {
                        int i = 0;
                        iterator = 0.0;
                        int r2 = 0;
                        int r = 0;
                        int c2 = 0;
                        int c = 0;
                        row = es.rowAt(r2);
                        Cell[] row2 = ds.rowAt(r);
                        CollationSource collation = evaluator.context.host;
                        // The walk stops with error 3 at the first pair where either cell fails
                        // matches against the host collation source.
                        while ((row[c2].matches(collation)) && (row2[c].matches(collation))) {
                            double cash = row[c2].value;
                            int dateSerial = (int) row2[c].value;
                            if ((!(CalendarDate.isValidSerial(dateSerial)))
                                    || (((r2 != 0) || (c2 != 0)) && (dateSerial < i))) {
                                p.setErrorCode((short) 6);
                                break evaluation;
                            }
                            if ((r2 == 0) && (c2 == 0)) {
                                i = dateSerial;
                            }
                            // Each value is discounted by (1 + rate) raised to the years since the
                            // first date, using 365-day years. Rate 0.1 with -100 on day 0 and 110
                            // on day 365 gives -100 + 110 / 1.1 = 0.
                            iterator += cash / Math.pow(1.0 + rate, (dateSerial - i) / 365.0);
                            c2++;
                            if (c2 >= dc) {
                                c2 = 0;
                                r2++;
                                if (r2 >= ec) {
                                    // The sum is returned as soon as either block runs out.
                                    p.setResult(iterator);
                                    break evaluation;
                                }
                                row = es.rowAt(r2);
                            }
                            c++;
                            if (c >= dc2) {
                                c = 0;
                                r++;
                                if (r >= dr) {
                                    p.setResult(iterator);
                                    break evaluation;
                                }
                                row2 = ds.rowAt(r);
                            }
                        }
                        p.setErrorCode((short) 3);
                    }
                }
                break;
            case 32:
                if (!(evaluator.evalRange(1))) {
                    break;
                }
                p = evaluator.getCell();
                double x = p.value;
                long lx = 0L;
                // 9.007199254740991E15 is 2^53 - 1. Larger magnitudes leave lx at 0, so they count
                // as even; smaller ones are truncated toward zero, so 3.7 is tested as 3.
                if (Math.abs(x) <= 9.007199254740991E15) {
                    lx = (long) x;
                }
                p.setBoolean((lx & 1L) == 0L);
                break;
            case 33:
                if (!(evaluator.evalRange(1))) {
                    break;
                }
                p = evaluator.getCell();
                x = p.value;
                lx = 0L;
                if (Math.abs(x) <= 9.007199254740991E15) {
                    lx = (long) x;
                }
                // Testing the low bit also works for negatives in two's complement: -3 & 1 is 1,
                // so -3 is odd.
                p.setBoolean((lx & 1L) == 1L);
                break;
            case 34:
                p = evaluator.getCell();
                // Opcode 34 always gives error 7 and reads no arguments.
                p.setErrorCode((short) 7);
                break;
            default:
                break;
        }
    }

    // Holidays that fall on a weekend or repeat an earlier entry are set to -1 so they are not counted.
    private static short filterDistinctCells(FormulaEvaluator evaluator, CellRange r, CalendarDate calendar) {
        // Returns 3 when a cell fails matches against the host collation source, 6 when calendar
        // rejects a date, and 0 otherwise. Cells already rewritten in place before an early return
        // stay rewritten.
        ArrayBlock array = r.linkedCells;
        int dr = array.rowCount();
        int dc = array.colCount();
        for (int row = 0; row < dr; row++) {
            Cell[] rs = array.rowAt(row);
            cells:
            for (int col = 0; col < dc; col++) {
                Cell p = rs[col];
                if (p.typeCode() == 0) {
                    // A cell with type code 0 gets the result -1.0 and is not counted.
                    p.setResult(-1.0);
                } else {
                    if (!(p.matches(evaluator.context.host))) {
                        return 3;
                    }
                    // Values are floored in place before checking, so 100.25 and 100.75 both
                    // become 100 and the second counts as a repeat.
                    p.value = Math.floor(p.value);
                    double value = p.value;
                    // calendar is scratch state: each checkDate call resets the weekday that the
                    // next test reads.
                    if (!(calendar.checkDate(p.value, 0))) {
                        return 6;
                    }
                    if ((calendar.weekday != 1) && (calendar.weekday != 7)) {
                        for (int prow = 0; prow <= row; prow++) {
                            Cell[] prs = array.rowAt(prow);
                            // Only cells before this one in row-major order are compared. Those
                            // have already been floored or set to -1, so a repeat of an earlier
                            // entry is caught even across rows.
                            for (int pcol = 0; (pcol < dc) && ((prow != row) || (pcol < col)); pcol++) {
                                if (prs[pcol].value == value) {
                                    p.value = -1.0;
                                    continue cells;
                                }
                            }
                        }
                        continue;
                    }
                    p.value = -1.0;
                }
            }
        }
        return 0;
    }

    // Reads the argument as a number of up to ten digits in the given radix; ten digits with a high first digit give a negative value.
    private static boolean parseRadixValue(FormulaEvaluator evaluator, int radix, long bounds1, long bounds2) {
        // The first argument's CellRange is rewritten in place: on success it holds the decimal
        // value, on failure an error code. Both branches read at most ten digits, and a tenth
        // digit of at least radix/2 marks a negative value in complement form.
        CellRange p = evaluator.getCell();
        long value = 0L;
        double factor = 1.0;
        boolean hasLeadingBit = false;
        // An empty argument gives error 7 before resolve is called.
        if (p.isEmpty()) {
            p.setErrorCode((short) 7);
            return false;
        }
        p.resolve(evaluator);
        if (p.isNumber()) {
            if (p.value < 0.0) {
                p.setErrorCode((short) 6);
                return false;
            }
            // A number must be a non-negative integer, and its decimal digits are read as digits
            // in the given radix, so 1010 in radix 2 becomes 10.
            value = (long) p.value;
            if (p.value != value) {
                p.setErrorCode((short) 6);
                return false;
            }
            p.value = 0.0;
            // A number counts as negative when it reaches radix/2 * 10^9, that is, when its tenth
            // decimal digit is at least radix/2.
            boolean isSigned = value >= radix / 2 * 1000000000L;
            for (int i = 0; (i < 10) && (value > 0L); i++) {
                long digit = value % 10L;
                if (digit >= radix) {
                    p.setErrorCode((short) 6);
                    return false;
                }
                value /= 10L;
                // For radix 2, the number 1111111110 has all digits but the lowest complemented to
                // 0, while the lowest becomes 1. The tenth digit adds 0, and the final step gives
                // -(1 + 1) = -2.
                if ((i == 9) && (digit >= radix / 2)) {
                    digit -= radix / 2;
                    digit = radix / 2 - 1 - digit;
                    p.value += digit * factor;
                    p.value = -(p.value + 1.0);
                } else if (isSigned) {
                    p.value += (radix - 1 - digit) * factor;
                } else {
                    p.value += digit * factor;
                }
                factor *= radix;
            }
            // Digits left after ten places, or a value outside the caller's bounds, give error 6.
            if ((value > 0L) || (p.value < bounds1) || (p.value > bounds2)) {
                p.setErrorCode((short) 6);
                return false;
            }
        } else if (p.isText()) {
            StringSink str = p.text;
            int len = str.length();
            if ((len > 10) || (len == 0)) {
                p.setErrorCode((short) 6);
                return false;
            }
            char ch = str.chars[0];
            // Uppercase digits are looked up first. If that fails, the search of the lowercase
            // string starts at index 10 so only a to f match, giving 10 to 15.
            value = "0123456789ABCDEF"
                    .indexOf(ch, 0);
            if (value == -1) {
                value = "0123456789abcdef"
                        .indexOf(ch, 10);
            }
            // Only a full ten-character string whose first digit is at least radix/2 is read as
            // negative.
            boolean isSigned = (len == 10) && (value >= radix / 2);
            double v = 0.0;
            // Characters are read right to left, so factor grows from radix^0 as len counts down.
            while (len-- > 0) {
                ch = str.chars[len];
                if ((((value = "0123456789ABCDEF"
                        .indexOf(ch, 0)) == -1)
                        && ((value = "0123456789abcdef"
                        .indexOf(ch, 10)) == -1))
                        || (value >= radix)) {
                    p.setErrorCode((short) 6);
                    return false;
                }
                // The leftmost of ten digits sets the sign. For "FFFFFFFFFF" every lower digit
                // complements to 0, and the lead digit maps to 15 - 8 = 7, then 8 - 1 - 7 = 0, so
                // v = -(0 + 1) = -1.
                if ((len == 0) && (str.length() == 10) && (value >= radix / 2)) {
                    value -= radix / 2;
                    value = radix / 2 - 1 - value;
                    v = -(v + value * factor + 1.0);
                } else if (isSigned) {
                    v += (radix - 1 - value) * factor;
                } else {
                    v += value * factor;
                }
                factor *= radix;
            }
            // The same bounds check as the numeric branch; out-of-range text gives error 6.
            if ((v < bounds1) || (v > bounds2)) {
                p.setErrorCode((short) 6);
                return false;
            }
            p.setResult(v);
        } else {
            if (p.isEmpty()) {
                p.setResult(0.0);
            } else {
                // A value that is neither a number, text, empty nor an error gives error 3. An
                // existing error is left in place and reported as failure.
                if (!(p.isError())) {
                    p.setErrorCode((short) 3);
                    return false;
                }
                if (p.isError()) {
                    return false;
                }
            }
        }

        return true;
    }

    // Writes the value as digits in the given radix; negative values use ten digits in complement form.
    private static void storeRadixValue(CellRange p, int radix, int places) {
        // The value is truncated to a long. A negative n becomes -(n + 1) (so -1 becomes 0 and -2
        // becomes 1), its digits are written complemented, and places is forced to 10.
        long n = (long) p.value;
        boolean isSigned = n < 0L;
        if (isSigned) {
            n = -(n + 1L);
            places = 10;
        }
        // An unset width (-1 or 0) reserves ten characters. Digits are written right to left,
        // ending at the last reserved position.
        int index = places <= 0 ? 10 : places;
        StringSink str = p.beginString(index);
        str.ensureCapacity(index);
        // With a fixed width every position is written, so leading zeros appear. Otherwise writing
        // stops once n is used up, but the index == 10 test makes a zero still print one digit.
        // Radix 2 value 5 with no width writes 1, 0, 1 and stops with index 7.
        while ((index > 0) && ((places > 0) || (n > 0L) || (index == 10))) {
            int digit = (int) (n % radix);
            index--;
            if (isSigned) {
                digit = radix - 1 - digit;

                if (places == 0) {
                    digit += radix;
                }
            }
            str.chars[index] = "0123456789ABCDEF".charAt(digit);
            n /= radix;
        }
        // A value left after every reserved position is filled means it needed more digits than
        // allowed, which gives error 6.
        if (n > 0L) {
            p.setErrorCode((short) 6);
        }
        if ((places == -1) && (index > 0)) {
            // With no fixed width, the length is cut to 10 - index, the number of digits actually
            // written: 3 in the example above.
            str.truncate(10 - index);
        }
    }

    /**
     * Compares the text against unitNames from index 47 down to 0 and returns the first match, so
     * a name listed twice resolves to the higher index. It returns -1 when nothing matches.
     */
    private static short findUnitIndex(StringSink s) {
        short i = 47;
        while ((i >= 0) && (!(s.matchesText(unitNames[i])))) {
            i--;
        }
        return i;
    }
    /**
     * 48 entries, one per row of conversionFactors; the position of a match is the row index used
     * by the unit-scaling case.
     */
    private static final StringSink[] unitNames = {new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink("Pica"),
            new StringSink(""), new StringSink("day"), new StringSink(""), new StringSink(""),
            new StringSink("sec"), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink(""),
            new StringSink(""), new StringSink(""), new StringSink(""), new StringSink("")};
    /**
     * One row per unit name, grouped in blocks of related units. Each row holds one factor per
     * unit in its block, so rows 3 to 7 have five entries and rows 8 to 15 have eight. Each row
     * has a 1.0 at its own position in the block; row 17, for example, has 1.0 in column 1.
     */
    private static final double[][] conversionFactors = {{1.0, 1.8, 1.0}, {0.555555555555556, 1.0, 0.555555555555556}, {1.0, 1.8, 1.0}, {1.0, 6.8521779647661E-5, 0.00220462262184878, 6.02213665167516E23, 0.0352739619495804}, {14593.9, 1.0, 32.1740420809988, 8.78864600808821E27, 514.784673295982}, {453.59237, 0.0310809564270003, 1.0, 2.7315952362972E26, 16.0}, {1.6605402E-24, 1.13783169680483E-28, 3.66086448940929E-27, 1.0, 5.85738318305486E-26}, {28.349523125, 0.00194255977668752, 0.0625, 1.70724702268575E25, 1.0}, {1.0, 6.21371192237334E-4, 5.39956803455724E-4, 39.3700787401575, 3.28083989501312, 1.09361329833771, 1.0E10, 2834.64566929134}, {1609.344, 1.0, 0.868976241900648, 63360.0, 5280.0, 1760.0, 1.609344E13, 4.56192E6}, {1852.0, 1.15077944802354, 1.0, 72913.3858267717, 6076.1154855643, 2025.37182852143, 1.852E13, 5.24976377952756E6}, {0.0254, 1.57828282828282E-5, 1.37149028077754E-5, 1.0, 0.0833333333333333, 0.0277777777777778, 2.54E8, 72.0}, {0.3048, 1.89393939393939E-4, 1.64578833693305E-4, 12.0, 1.0, 0.333333333333333, 3.048E9, 864.0}, {0.9144, 5.68181818181818E-4, 4.93736501079914E-4, 36.0, 3.0, 1.0, 9.144E9, 2592.0}, {1.0E-10, 6.21371192237334E-14, 5.39956803455724E-14, 3.93700787401575E-9, 3.28083989501312E-10, 1.09361329833771E-10, 1.0, 2.83464566929134E-7}, {3.52777777777778E-4, 2.19205948372615E-7, 1.90484761219102E-7, 0.0138888888888888, 0.0011574074074074, 3.85802469135802E-4, 3.52777777777778E6, 1.0}, {1.0, 365.25, 8766.0, 525960.0, 3.15576E7}, {0.0027378507871321, 1.0, 24.0, 1440.0, 86400.0}, {1.14077116130504E-4, 0.0416666666666667, 1.0, 60.0, 3600.0}, {1.90128526884174E-6, 6.94444444444444E-4, 0.0166666666666667, 1.0, 60.0}, {3.16880878140289E-8, 1.15740740740741E-5, 2.77777777777778E-4, 0.0166666666666667, 1.0}, {1.0, 9.86923266716013E-6, 0.0075006168270417}, {101325.0, 1.0, 760.0}, {133.322368421053, 0.00131578947368421, 1.0}, {1.0, 100000.0, 0.224808943099711}, {1.0E-5, 1.0, 2.24808943099711E-6}, {4.4482216152605, 444822.16152605, 1.0}, {1.0, 1.0E7, 0.239005736137667, 0.238845896627496, 6.24150636309403E18, 3.72506121802856E-7, 2.77777777777778E-4, 23.7303604570562, 9.47816987913438E-4}, {1.0E-7, 1.0, 2.39005736137667E-8, 2.38845896627496E-8, 6.24150636309403E11, 3.72506121802856E-14, 2.77777777777778E-11, 2.37303604570562E-6, 9.47816987913438E-11}, {4.184, 4.184E7, 1.0, 0.999331231489443, 2.61144626231854E19, 1.55856561362315E-6, 0.00116222222222222, 99.2878281523233, 0.00396566627742982}, {4.1868, 4.1868E7, 1.00066921606119, 1.0, 2.61319388410021E19, 1.5596086307642E-6, 0.001163, 99.354273161603, 0.00396832016499598}, {1.60217733E-19, 1.60217733E-12, 3.82929572179732E-20, 3.82673480940097E-20, 1.0, 5.96820863638755E-26, 4.45049258333333E-23, 3.80202455570239E-18, 1.51857089102379E-22}, {2.68451964E6, 2.68451964E13, 641615.592734226, 641186.500429923, 1.67554464149109E25, 1.0, 745.6999, 6.37046187112468E7, 2544.43331917927}, {3600.0, 3.6E10, 860.420650095602, 859.845227858985, 2.24694229071385E22, 0.00134102203849028, 1.0, 85429.2976454024, 3.41214115648838}, {0.04214011, 421401.1, 0.0100717280114723, 0.0100649923569313, 2.63017764706482E17, 1.56974489484458E-8, 1.17055861111111E-5, 1.0, 3.99411121305409E-5}, {1055.056, 1.055056E10, 252.164435946463, 251.995796312219, 6.58513873742053E21, 3.93014818844834E-4, 0.293071111111111, 25036.8591823799, 1.0}, {1.0, 745.6999}, {0.00134102203849028, 1.0}, {1.0, 10000.0}, {1.0E-4, 1.0}, {1.0, 0.333333333333333, 0.166666666666666, 0.0208333333333333, 0.0104166666666666, 0.00520833333333333, 0.00130208333333333, 0.00492892166666667}, {3.0, 1.0, 0.5, 0.0625, 0.03125, 0.015625, 0.00390625, 0.014786765}, {6.0, 2.0, 1.0, 0.125, 0.0625, 0.03125, 0.0078125, 0.02957353}, {48.0, 16.0, 8.0, 1.0, 0.5, 0.25, 0.0625, 0.23658824}, {96.0, 32.0, 16.0, 2.0, 1.0, 0.5, 0.125, 0.4731765}, {192.0, 64.0, 32.0, 4.0, 2.0, 1.0, 0.25, 0.9463529}, {768.0, 256.0, 128.0, 16.0, 8.0, 4.0, 1.0, 3.785412}, {202.884133209664, 67.6280444032214, 33.8140222016107, 4.22675277520134, 2.11337629827348, 1.05668826079573, 0.264172037284185, 1.0}};
    /**
     * Added only when the source row is 0, 1 or 2; the diagonal is 0, so scaling a unit to itself
     * adds nothing.
     */
    private static final double[][] temperatureOffsets = {{0.0, 32.0, 273.15}, {-17.7777777777778, 0.0, 255.372222222222}, {-273.15, -459.67, 0.0}};
 private static final StringSink prefixFlags = new StringSink("");
 private static final StringSink prefixChars = new StringSink("");
 /**
  * Sixteen powers of ten running down from 1e18 to 1e-18, picked by the position of the prefix
  * character in prefixChars.
  */
 private static final double[] prefixScales = { 1.0E18, 1.0E15, 1.0E12, 1.0E9, 1000000.0, 1000.0, 100.0, 10.0, 0.1, 0.01, 0.001, 1.0E-6, 1.0E-9, 1.0E-12, 1.0E-15, 1.0E-18 };
}
