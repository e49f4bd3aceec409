/*
 * Supplies the standard normal cumulative distribution and the logarithm of the gamma function for
 * the statistical functions. The factorial table is filled once, when the class loads.
 * logFactorial reads that table for whole arguments and uses a Lanczos series otherwise. cdf rests
 * on erfc, which picks one of three rational approximations depending on the size of its argument.
 */
package com.mirafen.formula;

/**
 * The standard normal distribution and the factorial helpers the statistical functions share
 * (FACT, MULTINOMIAL, ZTEST).
 */
public class NormalDistribution
{
    /** n! for n = 0 to 170 (170! is the largest that fits in a double). */
    public static final double[] factorials = new double[171];

    static
    {
        // Each entry is the previous one times its index, so factorials[5] = 120.
        factorials[0] = 1.0;
        for (int i = 1; i < factorials.length; i++)
            factorials[i] = factorials[i - 1] * i;
    }

    private static final double[] LANCZOS = {
        0.99999999999980993, 676.5203681218851, -1259.1392167224028, 771.32342877765313,
        -176.61502916214059, 12.507343278686905, -0.13857109526572012, 9.9843695780195716e-6,
        1.5056327351493116e-7
    };

    /**
     * The natural logarithm of the gamma function: logFactorial(n + 1) = ln(n!).
     */
    public static double logFactorial(double x)
    {
        // The gamma function has poles at zero and at the negative integers, so logFactorial(0)
        // and logFactorial(-2) both return positive infinity.
        if (x <= 0 && x == Math.floor(x))
            return Double.POSITIVE_INFINITY;
        // Non-integer arguments below 0.5 are mapped onto 1 - x, which is above 0.5; for example,
        // 0.25 is computed through 0.75.
        if (x < 0.5)
            // reflection: Γ(x)Γ(1-x) = π / sin(πx)
            return Math.log(Math.PI / Math.abs(Math.sin(Math.PI * x))) - logFactorial(1 - x);
        // Whole arguments from 1 to 171 come straight from the table: logFactorial(5) =
        // ln(factorials[4]) = ln 24.
        if (x == Math.floor(x) && x <= factorials.length)
            return Math.log(factorials[(int) x - 1]);
        // After the shift, the series evaluates ln Γ(x + 1), with t = x + 7.5.
        x -= 1;
        double a = LANCZOS[0];
        double t = x + 7.5;
        for (int i = 1; i < 9; i++)
            a += LANCZOS[i] / (x + i);
        return 0.5 * Math.log(2 * Math.PI) + (x + 0.5) * Math.log(t) - t + Math.log(a);
    }

    /**
     * Φ(z), the probability that a standard normal value is at most z.
     */
    public static double cdf(double z)
    {
        if (Double.isNaN(z))
            return z;
        // Negative z uses erfc of a positive argument, which keeps the small lower tail precise
        // instead of subtracting from 1; cdf(0) = 1 - 0.5 * erfc(0) = 0.5.
        return z < 0 ? 0.5 * erfc(-z / Math.sqrt(2)) : 1 - 0.5 * erfc(z / Math.sqrt(2));
    }

    /**
     * The complementary error function for x ≥ 0 (W. J. Cody's rational approximations, relative
     * error below 1e-15).
     */
    static double erfc(double x)
    {
        // Negative inputs rely on erfc(-x) = 2 - erfc(x).
        if (x < 0)
            return 2 - erfc(-x);
        // Below 0.5, the code approximates erf as x * P(x²) / Q(x²); at x = 0 this gives 1.
        if (x < 0.5)
        {
            double[] a = { 3.16112374387056560e00, 1.13864154151050156e02, 3.77485237685302021e02,
                3.20937758913846947e03, 1.85777706184603153e-1 };
            double[] b = { 2.36012909523441209e01, 2.44024637934444173e02, 1.28261652607737228e03,
                2.84423683343917062e03 };
            double y = x * x;
            double num = a[4] * y, den = y;
            for (int i = 0; i < 3; i++)
            {
                num = (num + a[i]) * y;
                den = (den + b[i]) * y;
            }
            return 1 - x * (num + a[3]) / (den + b[3]);
        }
        double result;
        // From 0.5 to 4, the rational function yields erfc(x) * e^(x²), and the factor e^(-x²) is
        // applied at the end.
        if (x <= 4)
        {
            double[] c = { 5.64188496988670089e-1, 8.88314979438837594e00, 6.61191906371416295e01,
                2.98635138197400131e02, 8.81952221241769090e02, 1.71204761263407058e03,
                2.05107837782607147e03, 1.23033935479799725e03, 2.15311535474403846e-8 };
            double[] d = { 1.57449261107098347e01, 1.17693950891312499e02, 5.37181101862009858e02,
                1.62138957456669019e03, 3.29079923573345963e03, 4.36261909014324716e03,
                3.43936767414372164e03, 1.23033935480374942e03 };
            double num = c[8] * x, den = x;
            for (int i = 0; i < 7; i++)
            {
                num = (num + c[i]) * x;
                den = (den + d[i]) * x;
            }
            result = (num + c[7]) / (den + d[7]);
        }
        else
        {
            // Beyond 27, the result is returned as 0.
            if (x > 27)
                return 0;
            double[] p = { 3.05326634961232344e-1, 3.60344899949804439e-1, 1.25781726111229246e-1,
                1.60837851487422766e-2, 6.58749161529837803e-4, 1.63153871373020978e-2 };
            double[] q = { 2.56852019228982242e00, 1.87295284992346725e00, 5.27905102951428412e-1,
                6.05183413124413191e-2, 2.33520497626869185e-3 };
            double y = 1 / (x * x);
            double num = p[5] * y, den = y;
            for (int i = 0; i < 4; i++)
            {
                num = (num + p[i]) * y;
                den = (den + q[i]) * y;
            }
            result = y * (num + p[4]) / (den + q[4]);
            // Above 4, the expansion in 1/x² is turned into erfc(x) * e^(x²) here.
            result = (1 / Math.sqrt(Math.PI) - result) / x;
        }
        // Since x² = xsq² + (x - xsq)(x + xsq), computing e^(-x²) as two exponentials with xsq
        // rounded to sixteenths reduces rounding error.
        double xsq = Math.floor(x * 16) / 16;
        double del = (x - xsq) * (x + xsq);
        return Math.exp(-xsq * xsq) * Math.exp(-del) * result;
    }
}
