package com.mirafen.formula;

/**
 * Sample standard deviation that counts text and logical values: the square root of the sample
 * variance, so 1, 2, 3 give 1.
 */
class StdevAFunction extends VarianceSampleAccumulator
{
    @Override
    void writeResult(CellRange result)
    {
        super.writeResult(result);
        if (result.isNumber())
            result.setResult(Math.sqrt(result.value));
    }
}
