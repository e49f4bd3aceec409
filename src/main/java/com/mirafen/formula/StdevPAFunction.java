package com.mirafen.formula;

/**
 * Population standard deviation that counts text and logical values: the square root of the
 * population variance, so 1, 2, 3 give about 0.816.
 */
class StdevPAFunction extends VariancePopulationAccumulator
{
    @Override
    void writeResult(CellRange result)
    {
        super.writeResult(result);
        if (result.isNumber())
            result.setResult(Math.sqrt(result.value));
    }
}
