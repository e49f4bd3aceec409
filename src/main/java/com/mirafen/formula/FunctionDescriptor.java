package com.mirafen.formula;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.TextBuffer;

/**
 * What the function wizard and the formula writer know of a built-in function's parameters: one
 * entry per parameter position with its operand class (the function table's argument class) and
 * its display name. The names are the product's own hidden strings and stay empty here.
 */
public class FunctionDescriptor
{
    /** The function table entry described. */
    public final AnalysisFunction function;

    public final ParameterDescriptor[] parameters;

    /** Display name of each parameter, in the order of {@link #parameters}. */
    public final TextBuffer[] names;

    FunctionDescriptor(AnalysisFunction function)
    {
        this.function = function;
        int count = function.isVarArgs() ? Math.max(function.minArgs, 1) : Math.max(function.maxArgs, 0);
        if (count > 255)
            count = 255;
        parameters = new ParameterDescriptor[count];
        names = new TextBuffer[count];
        for (int i = 0; i < count; i++)
        {
            parameters[i] = new ParameterDescriptor(i, function.argClass(i + 1), i >= function.minArgs);
            names[i] = new TextBuffer("");
        }
    }

    /**
     * The descriptor of the function with the BIFF code, or null when the table has none.
     */
    public static FunctionDescriptor lookup(CollationSource host, int code)
    {
        AnalysisFunction function = AnalysisFunction.forCode(code);
        return function == null ? null : new FunctionDescriptor(function);
    }
}
