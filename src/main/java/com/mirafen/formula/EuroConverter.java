/*
 * Converts an amount between the currencies of a fixed table, using the entry at index 0 as a
 * pivot. The amount is divided by the source currency's rate and optionally rounded. It is then
 * multiplied by the target's rate and rounded to that currency's table digits. The evaluate method
 * reaches its three to five arguments as a chain of parent nodes, evaluates each to its expected
 * type, and writes either the number or error 3 back into the first argument's node. The
 * no-argument constructor registers a five-argument instance under the name "Euroconvert" that
 * takes three to five parameters.
 */
package com.mirafen.formula;

public class EuroConverter extends AnalysisFunction {

    byte mode;

    /**
     * Parallel to CONVERSION_RATES and ROUNDING_DIGITS by index. The trailing null ends both
     * lookup loops in evaluate, so a code that matches nothing leaves the index on the sentinel.
     */
    private static final com.mirafen.collation.StringSink[] CURRENCY_CODES = {
        new com.mirafen.collation.StringSink("EUR"),
        new com.mirafen.collation.StringSink("BEF"),
        new com.mirafen.collation.StringSink("LUF"),
        new com.mirafen.collation.StringSink("DEM"),
        new com.mirafen.collation.StringSink("ESP"),
        new com.mirafen.collation.StringSink("FRF"),
        new com.mirafen.collation.StringSink("IEP"),
        new com.mirafen.collation.StringSink("ITL"),
        new com.mirafen.collation.StringSink("NLG"),
        new com.mirafen.collation.StringSink("ATS"),
        new com.mirafen.collation.StringSink("PTE"),
        new com.mirafen.collation.StringSink("FIM"),
        new com.mirafen.collation.StringSink("DKK"),
        new com.mirafen.collation.StringSink("GRD"),
        new com.mirafen.collation.StringSink("SEK"),
        new com.mirafen.collation.StringSink("GBP"),
        null /* <- sentinel */,
    };

    private static final double[] CONVERSION_RATES = {
        1.0d,
        40.3399d,
        40.3399d,
        1.95583d,
        166.386d,
        6.55957d,
        0.787564d,
        1936.27d,
        2.20371d,
        13.7603d,
        200.482d,
        5.94573d,
        0.0d /* invalid */,
        0.0d /* invalid */,
        0.0d /* invalid */,
        0.0d /* invalid */,
    };

    /**
     * Decimal places of the final result for each target index, used unless the fourth argument is
     * true; for example, a result in the index 0 currency is rounded to 2 places.
     */
    private static final int[] ROUNDING_DIGITS = {
        2, 0, 0, 2, 0, 2, 2, 0, 2, 2, 1, 2, 0, 0, 0, 0,
    };

    /**
     * The object built here only serves to register a second instance made by the five-argument
     * constructor; that instance's flag bits are set after register() has run.
     */
    EuroConverter() {
        EuroConverter f;
        (f = new EuroConverter((byte) 0, "Euroconvert",
                1073742166, 3, 5)).register();
        f.flagBits = 12320;
    }

    public EuroConverter(byte mode, String name, int internalClass,
            int minParam, int maxParam) {
        super(name, internalClass, true, 255, minParam,
                maxParam, (short)-1);
        this.mode = mode;
    }

    @Override
    public void evaluate(FormulaEvaluator eval, int count) {
        // Each argument is reached from the previous one through getParent, so the fourth and
        // fifth exist only when count reaches 4 or 5; precision is non-null only when
        // fullPrecision is too.
        CellRange currRes = eval.getCell();
        CellRange currFrom = currRes.getParent();
        CellRange currTo = currFrom.getParent();
        CellRange fullPrecision = count < 4 ? null : currTo.getParent();
        CellRange precision = count != 5 ? null : fullPrecision.getParent();

        // Evaluation short-circuits, so arguments after the first failing one are not evaluated.
        if (!currRes.evaluateInto(eval)
                || !currFrom.evaluateString(eval)
                || !currTo.evaluateString(eval)
                || (count >= 4 && !fullPrecision.evaluateBoolean(eval))
                || (count == 5 && !precision.evaluateInt(eval))) {
            currRes.setError((short) 3);
            return;
        }

        double value = currRes.getNumber();

        com.mirafen.collation.StringSink fromCode = currFrom.text;
        com.mirafen.collation.StringSink toCode = currTo.text;

        boolean displayFull = fullPrecision != null
                ? fullPrecision.isFlagged()
                : false;
        // Without a fifth argument the precision is 15, which skips the intermediate rounding; a
        // given value is rounded and clamped to 3..15, so 2 becomes 3 and 7.6 becomes 8.
        int digits = precision != null
                ? (int)Math.rint(precision.getNumber())
                : 15;
        if (digits < 3)
            digits = 3;
        else if (digits > 15)
            digits = 15;

        int i;
        for (i=0; CURRENCY_CODES[i] != null; ++i) {
            if (CURRENCY_CODES[i].equalsCode(fromCode))
                break;
        }
        int j;
        for (j=0; CURRENCY_CODES[j] != null; ++j) {
            if (CURRENCY_CODES[j].equalsCode(toCode))
                break;
        }

        // Rejects unmatched codes and the zero-rate entries before either rate is used as a
        // divisor or a multiplier.
        if (CURRENCY_CODES[i] == null
                || CURRENCY_CODES[j] == null
                || CONVERSION_RATES[i] == 0.0d
                || CONVERSION_RATES[j] == 0.0d) {
            currRes.setError((short) 3);
            return;
        }

        // Converting to the same currency returns the amount unchanged, without the final
        // rounding.
        if (i == j) {
            currRes.setNumber(value);
            return;
        }

        // Example: 1 DEM to index 0 gives 1 / 1.95583 = 0.51129..., which is multiplied by 1.0 and
        // then rounded to 2 places, giving 0.51.
        if (i != 0)
            value = value / CONVERSION_RATES[i];
        if (digits < 15)
            value = com.mirafen.numeric.MathUtil.roundToPlaces(value, digits);

        value = value * CONVERSION_RATES[j];
        if (!displayFull)
            value = com.mirafen.numeric.MathUtil.roundToPlaces(value, ROUNDING_DIGITS[j]);
        currRes.setNumber(value);
    }
}
