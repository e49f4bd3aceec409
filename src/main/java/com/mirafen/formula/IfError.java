/*
 * Implements IFERROR: the first argument's value is kept unless it is an error, in which case the
 * second argument's number, text or boolean replaces it.
 */
package com.mirafen.formula;

public class IfError extends AnalysisFunction
{

    /**
     * Creates and registers a separate two-parameter IFERROR instance and sets its flag bits after
     * registration.
     */
    IfError()
    {
        IfError function = new IfError((byte) 0, "IFERROR", 1073742167, 2, 2);
        function.register();

        function.flagBits = 12320;
    }

    public IfError(byte handleError, String name, int elementId, int returnType, int numParams)
    {
        super(name, elementId, true, 480, returnType, numParams, (short) -1);
        variant = handleError;
    }

    public void evaluate(FormulaEvaluator formulaEvaluator, int numParams)
    {
        CellRange operand = formulaEvaluator.getCell();
        CellRange result = operand.getParent();

        // Both operands are resolved before the error test, which needs the first operand's
        // resolved kind.
        operand.resolve(operand.context);
        result.resolve(result.context);

        // Fall back to the second argument when the first one is an error
        CellRange prevScalar = operand;
        if (operand.isError()) prevScalar = result;
        // Other kinds in the chosen cell, such as an error fallback, leave the operand unchanged.
        if (prevScalar.isNumber()) operand.setNumber(prevScalar.value); 
        else if (prevScalar.isText()) operand.setText(prevScalar.text);
        else if (prevScalar.isBool()) operand.setBoolean(prevScalar.asBoolean());
    }

    byte variant;
}
