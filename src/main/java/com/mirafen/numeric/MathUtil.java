/*
 * Static numeric helpers: clamping, degree trigonometry, powers of ten, several rounding schemes,
 * hit tests on integer segments and polygons, a singular value decomposition with its
 * back-substitution, and little-endian double packing. The rounding code is layered: powerOfTen
 * feeds scaleByPowerOfTen, which feeds the digit-based rounders. floorRounded and ceilRounded
 * shift x by 0.5·10^-(15 - rounded log10 of |x|) before Math.floor or Math.ceil, and truncate,
 * roundAwayFromZero and roundDecimal build on them. isInsidePolygon counts crossings through
 * pointSideOfSegment or tests edges through isNearSegment. singularValueDecomposition leaves U, w,
 * V and a scratch row in one ArrayBlock, which computeNormalProducts then reads.
 */
package com.mirafen.numeric;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.common.UtilityBase;

public class MathUtil extends UtilityBase
{
    /**
     * Index i holds 10^i for i from 0 to 31, so powerOfTen reads it straight for those exponents.
     */
    public static final double[] POSITIVE_POWERS_OF_TEN =
    {
            1.0D, 10.0D, 100.0D, 1000.0D, 10000.0D, 100000.0D, 1000000.0D, 10000000.0D,
            100000000.0D, 1000000000.0D, 10000000000.0D, 100000000000.0D, 1000000000000.0D, 10000000000000.0D, 100000000000000.0D, 1000000000000000.0D,
            1.0E+16D, 1.0E+17D, 1.0E+18D, 1.0E+19D, 1.0E+20D, 1.0E+21D, 1.0E+22D, 1.0E+23D,
            1.0E+24D, 1.0E+25D, 1.0E+26D, 1.0E+27D, 1.0E+28D, 1.0E+29D, 1.0E+30D, 1.0E+31D,
    };

    /**
     * Index i holds 10^-i; these entries carry binary rounding, since decimal fractions such as
     * 0.1 have no exact double form.
     */
    public static final double[] NEGATIVE_POWERS_OF_TEN =
    {
            1.0D, 0.1D, 0.01D, 0.001D, 0.0001D, 1.0E-05D, 1.0E-06D, 1.0E-07D,
            1.0E-08D, 1.0E-09D, 1.0E-10D, 1.0E-11D, 1.0E-12D, 1.0E-13D, 1.0E-14D, 1.0E-15D,
            1.0E-16D, 1.0E-17D, 1.0E-18D, 1.0E-19D, 1.0E-20D, 1.0E-21D, 1.0E-22D, 1.0E-23D,
            1.0E-24D, 1.0E-25D, 1.0E-26D, 1.0E-27D, 1.0E-28D, 1.0E-29D, 1.0E-30D, 1.0E-31D,
    };

    /**
     * Minimum is tested first, so if minimum exceeds maximum a value below minimum returns minimum
     * and any other value returns maximum.
     */
    public static int clampInt (int minimum, int value, int maximum)
    {
        if (value < minimum)
            return minimum;
        return value > maximum ? maximum : value;
    }

    public static double clampDouble (double minimum, double value, double maximum)
    {
        // Written as !(value >= minimum) so that NaN also returns minimum.
        if ( ! (value >= minimum))
            return minimum;
        return value <= maximum ? value : maximum;
    }

    /**
     * Subtracts the roundDownSignificant15 nudge before Math.ceil, so 3.0000000000000004 gives 3,
     * not 4; a NaN fails the product test and gives ceil(0) = 0.
     */
    public static double ceilRounded (double x)
    {
        double intValue = roundDownSignificant15 (x);
        return Math.ceil (intValue * intValue >= 0 ? intValue : 0);
    }

    /**
     * Both values pass through truncateToPlaces(…, 14) first, so numbers differing only in the
     * digits it drops compare as 0.
     */
    public static int compareRounded (double a, double b)
    {
        return java.lang.Double.compare (truncateToPlaces (a, 14), truncateToPlaces (b, 14));
    }

    /**
     * Degrees become radians first; because of floating rounding, cosDegrees(90) is about 6e-17,
     * not 0.
     */
    public static double cosDegrees (double in)
    {
        return Math.cos (in * 3.141592653589793D / 180);
    }

    public static double absolute (double value)
    {
        // -0.0 passes the >= 0 test and is returned as -0.0.
        return value >= 0 ? value : - value;
    }

    /**
     * For x >= 1 this counts integer digits, e.g. 999 gives 3 and 1000 gives 4; below 1 the
     * truncated log is returned, so 0.5 gives 0 and 0.05 gives -1.
     */
    public static int digitCount (double x)
    {
        int result = (int) Math.log10 (x);
        if (x < 1)
        {
            return result;
        }
        return result + 1;
    }

    /**
     * Adds the roundSignificant15 nudge before Math.floor, so 2.9999999999999996, a rounding
     * neighbour of 3, floors to 3.
     */
    public static double floorRounded (double x)
    {
        double intValue = roundSignificant15 (x);
        return Math.floor (intValue * intValue >= 0 ? intValue : 0);
    }

    public static boolean isNearSegment (int startX, int startY, int endX, int endY,int pointX, int pointY)
    {
        return isNearSegment (startX, startY, endX, endY,pointX, pointY, 3);
    }

    public static boolean isNearSegment (int startX, int startY, int endX, int endY,int pointX, int pointY, int tolerance)
    {
        int minY = startY;
        int maxY = endY;
        if (startY > endY)
        {
            minY = endY;
            maxY = startY;
        }
        int minX = startX;
        int maxX = endX;
        if (startX > endX)
        {
            minX = endX;
            maxX = startX;
        }
        // Bounding box widened by tolerance rejects far points before any division.
        if (pointX < minX - tolerance || pointX > maxX + tolerance)
        {
            return false;
        }
        if (pointY < minY - tolerance || pointY > maxY + tolerance)
        {
            return false;
        }
        // Vertical and horizontal segments are settled here, so the general case below never
        // divides by zero.
        if (startX == endX)
        {
            return Math.abs (pointX - startX) <= tolerance;
        }
        if (startY == endY)
        {
            return Math.abs (pointY - startY) <= tolerance;
        }
        // Raising maxY shifts all three deltas equally, which cancels in every difference below.
        if (pointY > maxY)
        {
            maxY = pointY;
        }
        // The deltas measure y downward from maxY: delta3 - delta1 is startY - pointY and delta2 -
        // delta1 is startY - endY.
        int delta1 = maxY - startY;
        int delta2 = maxY - endY;
        int delta3 = maxY - pointY;
        // Passes if the horizontal gap (segment x at pointY versus pointX) or the vertical gap
        // (segment y at pointX versus pointY) is within tolerance; e.g. (0,0)-(10,10) with point
        // (5,7): segment x at y 7 is 7, gap 2, true at tolerance 3.
        return Math.abs ((double) ((endX - startX) * (delta3 - delta1)) / (delta2 - delta1) + startX - pointX) <= tolerance || Math.abs ((double) ((delta2 - delta1) * (pointX - startX)) / (endX - startX) + delta1 - delta3) <= tolerance;
    }

    public static boolean isInsidePolygon (int[] xPoints, int[] yPoints, int nPoints, int pointX, int pointY, boolean includeEdges)
    {
        return isInsidePolygon (xPoints, yPoints, nPoints, pointX, pointY, includeEdges, 3);
    }

    public static boolean isInsidePolygon (int[] xPoints, int[] yPoints, int nPoints, int pointX, int pointY, boolean includeEdges, int tolerance)
    {
        // Even-odd count of edges crossed by a ray toward smaller x from the point.
        if ( ! includeEdges && nPoints >= 3)
        {
            int n = nPoints;
            // A repeated closing vertex is dropped, so it forms no zero-length edge.
            if (xPoints[n - 1] == xPoints[0] && yPoints[n - 1] == yPoints[0])
            {
                --n;
            }
            int ax = xPoints[n - 1];
            int ay = yPoints[n - 1];
            int count = 0;
            for (int i = 0; i < n; ++i)
            {
                int bx = xPoints[i];
                int by = yPoints[i];
                // Horizontal edges (sign1 == 0) are skipped, since they cannot cross a horizontal
                // ray.
                int sign1 = signum (ay - by);
                if (sign1 != 0)
                {
                    int sign2;
                    int j = i;
                    // Finds the vertical direction of the next non-horizontal edge after b; the
                    // scan ends because vertex a differs in y from b.
                    do
                    {
                        sign2 = signum (by - yPoints[++j % n]);
                    }
                    while (sign2 == 0);

                    // When the path keeps its vertical direction through b, b's row is left out
                    // here and counted once by the next edge; at a peak or valley both edges keep
                    // it, adding two and leaving parity unchanged.
                    int side = pointSideOfSegment (ax, bx, ay, by, pointX, pointY, sign1 == sign2);
                    // Side 2 means the point is on or right of the edge, so the leftward ray
                    // crosses it.
                    if (side == 2)
                    {
                        ++count;
                    }
                }
                ax = bx;
                ay = by;
            }
            return (count & 1) != 0;
        }
        // otherwise only test whether the point lies near one of the edges
        int ax = 0;
        int ay = 0;
        // Only pairs (i-1, i) are tested, so the edge from the last point back to the first counts
        // only when the list repeats the first point; interior points return false.
        for (int i = 0; i < nPoints; ++i)
        {
            int bx = xPoints[i];
            int by = yPoints[i];
            if (i > 0 && isNearSegment (bx, by, ax, ay, pointX, pointY, tolerance))
            {
                return true;
            }
            ax = bx;
            ay = by;
        }
        return false;
    }

    public static int roundedHypot (int x, int y, int z)
    {
        return min (min (x, y), z);
    }

    /**
     * Takes ax, bx, ay, by in that order. Returns 0 if py is outside the edge's y-span, else 2 if
     * px is at or right of the edge at py, else 1; includeEnds true removes b's row from the span.
     * Example: a (0,0), b (10,10), p (3,5): edge x at y 5 is 5, so 1.
     */
    public static short pointSideOfSegment (int ax, int bx, int ay, int by, int px, int py, boolean includeEnds)
    {
        if (ay < by)
        {
            if (py < ay || py > by - (includeEnds ? 1 : 0))
            {
                return 0;
            }
        }
        else if (py > ay || py < by + (includeEnds ? 1 : 0))
        {
            return 0;
        }
        // The crossing x is truncated toward zero by the int cast.
        int ix = (int) (ax + (double) (py - ay) / (by - ay) * (bx - ax));
        return px >= ix ? (short) 2 : (short) 1;
    }

    /**
     * NaN fails both comparisons and gives false.
     */
    public static boolean isFinite (double x)
    {
        return x > java.lang.Double.NEGATIVE_INFINITY && x < java.lang.Double.POSITIVE_INFINITY;
    }

    /**
     * Quotient of natural logarithms, which can differ from Math.log10 in the last bit; 0 gives
     * negative infinity.
     */
    public static double log10 (double x)
    {
        return Math.log (x) / Math.log (10);
    }

    /**
     * Adds 0.5 and truncates toward zero: a log of 2.6 gives 3, 2.4 gives 2, -1.3 gives 0.
     * Infinite logs of 0 and infinity are returned as they are, and roundSignificant and
     * roundDownSignificant test for them.
     */
    public static double log10Rounded (double x)
    {
        double result = log10 (x);
        if (java.lang.Double.isInfinite (result))
        {
            return result;
        }
        return (int) (result + 0.5D);
    }

    /**
     * i & ~31 clears the low five bits: zero means 0..31, read from the positive table; -32 means
     * a small negative i, read from the negative table at -i; anything else uses Math.pow.
     * Example: -3 & ~31 is -32, so the result is NEGATIVE_POWERS_OF_TEN[3] = 0.001.
     */
    public static double powerOfTen (int i)
    {
        if ((i & ~31) != 0)
        {
            if ((i & ~31) == (-32))
            {
                return NEGATIVE_POWERS_OF_TEN[-i];
            }
            return Math.pow (10.0D, i);
        }
        return POSITIVE_POWERS_OF_TEN[i];
    }

    /**
     * Negative exponents divide by the positive power instead of multiplying by a stored fraction,
     * e.g. (5, -2) computes 5 / 100 = 0.05.
     */
    public static double scaleByPowerOfTen (double x, int i)
    {
        if (i > 0)
        {
            return x * powerOfTen (i);
        }
        else if (i < 0)
            return x / powerOfTen (-i);
        else
            return x;
    }

    /**
     * Scales |x| to a long of about 15 significant digits (exponent 14 minus rounded magnitude),
     * drops the n4 digits past the requested places with half-up rounding, then rescales. Example:
     * 123.456 with 2 places: magnitude 2, scale 12, n4 10, long 123456000000000; dividing by 1e9
     * gives 123456, +5 then /10 gives 12346, /100 gives 123.46.
     */
    public static double roundToPlaces (double x, int places)
    {
        if (x == 0)
        {
            return 0;
        }
        // The sign is removed here and restored on the long at the end, so rounding is symmetric
        // about zero.
        int sign = x < 0 ? 1 : 0;
        if (sign != 0)
            x = - x;
        int sign1 = 14 - (int) log10Rounded (x);
        int n4 = sign1 - places;
        // More than 15 digits to drop leaves none of the kept ones, so the result is 0; e.g. 1e-20
        // with 2 places gives n4 31.
        if (n4 > 15)
        {
            return 0;
        }
        long intValue = (long) (scaleByPowerOfTen (x, sign1) + 0.5D);
        // Fewer kept digits than places requested: places becomes sign1 and the long is divided
        // straight back without rounding.
        if (n4 < 0)
        {
            places += n4;
        }
        else
        if (n4 > 0)
        {
            // Dividing by 10^(n4-1) keeps one extra digit; adding 5 and dividing by 10 rounds that
            // digit half up.
            long n9 = intValue / (long) powerOfTen (n4 - 1) + 5;
            intValue = n9 / 10;
        }
        return (sign != 0 ? - intValue : intValue) / powerOfTen (places);
    }

    /**
     * Same scaling as roundToPlaces, but with no +0.5 or +5, so dropped digits are cut off; the
     * magnitude uses log10 truncated toward zero rather than log10Rounded.
     */
    public static double truncateToPlaces (double x, int places)
    {
        if (x == 0)
        {
            return 0;
        }
        int sign = x < 0 ? 1 : 0;
        if (sign != 0)
            x = - x;
        int sign1 = 14 - (int) log10 (x);
        int n4 = sign1 - places;
        if (n4 > 15)
        {
            return 0;
        }
        long intValue = (long) scaleByPowerOfTen (x, sign1);
        if (n4 < 0)
        {
            places += n4;
        }
        else
        if (n4 > 0)
        {
            long n9 = intValue / (long) powerOfTen (n4 - 1);
            intValue = n9 / 10;
        }
        return (sign != 0 ? - intValue : intValue) / powerOfTen (places);
    }

    /**
     * Toward zero with the floating nudge: floorRounded for non-negative x, ceilRounded for
     * negative x.
     */
    public static double truncate (double x)
    {
        if (x >= 0)
            return floorRounded (x);
        else
            return ceilRounded (x);
    }


    /**
     * Away from zero with the nudge: e.g. 2.1 gives 3 and -2.1 gives -3.
     */
    public static double roundAwayFromZero (double x)
    {
        if (x >= 0)
            return ceilRounded (x);
        else
            return floorRounded (x);
    }

    /**
     * Shifts the decimal point by places, rounds to an integer by the chosen rule, and shifts
     * back. Example: 1.2345 with 2 places becomes about 123.45, then 123 or 124, so 1.23 or 1.24;
     * negative places rounds to tens, hundreds and so on.
     */
    public static double roundDecimal (double x, int places, boolean zeroAwayFromZero)
    {
        if (places > 0)
        {
            double factor = MathUtil.powerOfTen (places);
            double intermediate = x * factor;
            double rounded = zeroAwayFromZero ? MathUtil.roundAwayFromZero (intermediate) : MathUtil.truncate (intermediate);
            return rounded / factor;
        }
        else if (places < 0)
        {
            double factor = MathUtil.powerOfTen (-places);
            double intermediate = x / factor;
            double rounded = zeroAwayFromZero ? MathUtil.roundAwayFromZero (intermediate) : MathUtil.truncate (intermediate);
            return rounded * factor;
        }
        return (zeroAwayFromZero ? MathUtil.roundAwayFromZero (x) : MathUtil.truncate (x));
    }

    /**
     * Half up to a multiple of five: 12 gives 10, 13 gives 15; the int cast truncates toward zero,
     * so -12 gives -5.
     */
    public static int roundToNearestFive (double x)
    {
        return ((int) (x / 5 + 0.5D)) * 5;
    }

    public static double sinDegrees (double in)
    {
        return Math.sin (in * 3.141592653589793D / 180);
    }

    public static int signum (int x)
    {
        if (x < 0)
        {
            return -1;
        }
        if (x > 0)
        {
            return 1;
        }
        return 0;
    }

    // Decomposes the m x n matrix in place; w and RV1 are the extra rows, V is stored from row m + 1 on.
    // Returns 0 on success, else the 1-based index of the singular value that did not converge.
    public static int singularValueDecomposition (ArrayBlock arrayBlock)
    {
        double h = 0.0;
        double g = 0.0;
        double s = 0.0;
        double f = 0.0;
        double c = 0.0;
        double x = 0.0;
        double y = 0.0;
        double z = 0.0;
        int casu = 0;
        int l = 0;
        int nm = 0;
        // m and n are read before resize. Rows 0..m-1 are overwritten with U, and RV1 holds the
        // superdiagonal of the bidiagonal form.
        int m = arrayBlock.rowCount ();
        int n = arrayBlock.columnCount ();
        arrayBlock.resize (m + n + 2, n);
        com.mirafen.collation.Cell[][] a = arrayBlock.cells;
        Cell[] w = arrayBlock.slice (m);
        int offset = m + 1;
        Cell[] RV1 = arrayBlock.slice (m + n + 1);
        // anorm keeps the largest |w[i]| + |RV1[i]|, the yardstick used later to judge negligible
        // elements.
        double anorm = g;
        g = 0;
        double scale = g;
        // Householder reduction to bidiagonal form
        for (int i = 0; i < n; i++)
        {
            l = i + 1;
            // RV1[i] gets scale*g from the previous row reflection; at i = 0 both are 0, so RV1[0]
            // starts as 0.
            RV1[i].setValue (scale * g);
            g = s = scale = 0.0;
            if (i < m)
            {
                // Column i is scaled by its absolute sum before squaring, guarding the sum of
                // squares against overflow and underflow.
                for (int k = i; k < m; k++)
                {
                    scale += Math.abs (a[k][i].value);
                }
                if (scale != 0.0)
                {
                    for (int k = i; k < m; k++)
                    {
                        a[k][i].value /= scale;
                        s += a[k][i].value * a[k][i].value;
                    }
                    f = a[i][i].value;
                    g = Math.sqrt (s);
                    // g takes the sign opposite to f, so f - g adds magnitudes instead of
                    // cancelling.
                    if (f >= 0.0)
                    {
                        g = -g;
                    }
                    h = f * g - s;
                    a[i][i].value = f - g;
                    // Applies the column reflection to the remaining columns, with h = f*g - s as
                    // its normaliser.
                    for (int j = l; j < n; j++)
                    {
                        s = 0.0;
                        for (int k = i; k < m; k++)
                        {
                            s += a[k][i].value * a[k][j].value;
                        }
                        f = s / h;
                        for (int k = i; k < m; k++)
                        {
                            a[k][j].value += f * a[k][i].value;
                        }
                    }
                    for (int k = i; k < m; k++)
                    {
                        a[k][i].value = scale * a[k][i].value;
                    }
                }
            }
            w[i].value = scale * g;
            g = s = scale = 0.0;
            // The row reflection zeroes row i right of the superdiagonal; the last column has no
            // such entries.
            if ((i < m) && (i != n - 1))
            {
                for (int k = l; k < n; k++)
                {
                    scale = scale + Math.abs (a[i][k].value);
                }
                if (scale != 0.0)
                {
                    for (int k = l; k < n; k++)
                    {
                        double temp = a[i][k].value /= scale;
                        s = s + temp * temp;
                    }
                    f = a[i][l].value;
                    g = Math.sqrt (s);
                    if (f >= 0.0)
                    {
                        g = -g;
                    }
                    h = f * g - s;
                    a[i][l].value = f - g;
                    for (int k = l; k < n; k++)
                    {
                        // RV1 briefly holds the scaled reflection vector; later iterations
                        // overwrite these slots with superdiagonal values.
                        RV1[k].value = a[i][k].value / h;
                    }
                    for (int j = l; j < m; j++)
                    {
                        s = 0.0;
                        for (int k = l; k < n; k++)
                        {
                            s = s + a[j][k].value * a[i][k].value;
                        }
                        for (int k = l; k < n; k++)
                        {
                            a[j][k].value = a[j][k].value + s * RV1[k].value;
                        }
                    }
                    for (int k = l; k < n; k++)
                    {
                        a[i][k].value = a[i][k].value * scale;
                    }
                }

            }

            anorm = Math.max (anorm, Math.abs (w[i].value) + Math.abs (RV1[i].value));
        }
        // accumulation of right-hand transformations
        for (int i = n - 1; i >= 0; i--)
        {
            // l and g carry over from the iteration for i + 1: l is i + 1 and g is RV1[i + 1].
            if (i != n - 1)
            {
                if (g != 0.0)
                {
                    for (int j = l; j < n; j++)
                    {
                        a[j + offset][i].value = (a[i][j].value / a[i][l].value) / g;
                    }
                    for (int j = l; j < n; j++)
                    {
                        s = 0.0;
                        for (int k = l; k < n; k++)
                        {
                            s = s + a[i][k].value * a[k + offset][j].value;
                        }
                        for (int k = l; k < n; k++)
                        {
                            a[k + offset][j].value = a[k + offset][j].value + s * a[k + offset][i].value;
                        }
                    }

                }
                for (int j = l; j < n; j++)
                {
                    a[i + offset][j].value = 0.0;
                    a[j + offset][i].value = 0.0;
                }
            }
            a[i + offset][i].value = 1.0;
            g = RV1[i].value;
            l = i;
        }
        // accumulation of left-hand transformations
        for (int i = min (m, n) - 1; i >= 0; i--)
        {
            l = i + 1;
            g = w[i].value;
            for (int j = l; j < n; j++)
            {
                a[i][j].value = 0.0;
            }
            if (g != 0.0)
            {
                for (int j = l; j < n; j++)
                {
                    s = 0.0;
                    for (int k = l; k < m; k++)
                    {
                        s = s + a[k][i].value * a[k][j].value;
                    }
                    f = (s / a[i][i].value) / g;
                    for (int k = i; k < m; k++)
                    {
                        a[k][j].value = a[k][j].value + f * a[k][i].value;
                    }
                }
                for (int j = i; j < m; j++)
                {
                    a[j][i].value = a[j][i].value / g;
                }
            }
            else
            {
                for (int j = i; j < m; j++)
                {
                    a[j][i].value = 0.0;
                }
            }
            // Adding 1 to the diagonal completes the identity part of the reflection.
            ++a[i][i].value;
        }
        // diagonalization of the bidiagonal form
        for (int k = n - 1; k >= 0; k--)
        {
            // At most 30 QR sweeps per singular value; reaching its == 30 without a split returns
            // k + 1.
            int itsMax = 30;
            for (int its = 0; its <= itsMax; its++)
            {
                // look for a negligible off-diagonal or diagonal element
                boolean cancel = true;
                int l1;
                // RV1[0] is 0 whenever this scan runs, so the test at l1 = 0 stops the loop before
                // w[-1] could be read.
                for (l1 = k; l1 >= 0; l1--)
                {
                    nm = l1 - 1;
                    // anorm + e == anorm means e lies below anorm's floating precision.
                    if (anorm + Math.abs (RV1[l1].value) == anorm)
                    {
                        cancel = false;
                        break;
                    }
                    if (anorm + Math.abs (w[nm].value) == anorm)
                    {
                        break;
                    }
                }
                // w[nm] is negligible, so Givens rotations on columns nm and i of U zero
                // RV1[l1..k] and split the block.
                if (cancel)
                {
                    c = 0.0;
                    s = 1.0;
                    for (int i = l1; i <= k; i++)
                    {
                        f = s * RV1[i].value;
                        RV1[i].value = c * RV1[i].value;
                        if (anorm + Math.abs (f) == anorm)
                        {
                            break;
                        }
                        g = w[i].value;
                        h = hypot (f, g);
                        w[i].value = h;
                        c = g / h;
                        s = -f / h;
                        for (int j = 0; j < m; j++)
                        {
                            y = a[j][nm].value;
                            z = a[j][i].value;
                            a[j][nm].value = y * c + z * s;
                            a[j][i].value = z * c - y * s;
                        }
                    }
                }
                z = w[k].value;
                if (l1 == k)
                {
                    // converged: make the singular value non-negative
                    if (z >= 0.0)
                    {
                        break;
                    }
                    w[k].value = -z;
                    // Flipping the sign of column k of V keeps U·diag(w)·Vᵀ unchanged.
                    for (int j = 0; j < n; j++)
                    {
                        a[j + offset][k].value *= -1.0;
                    }
                    break;
                }
                // On failure, the values for smaller k are left unprocessed.
                if (its == itsMax)
                {
                    casu = k + 1;
                    return casu;
                }

                // shift from the bottom 2 x 2 minor
                x = w[l1].value;
                y = w[k - 1].value;
                g = RV1[k - 1].value;
                h = RV1[k].value;
                f = 0.5 * ((g + z) / h * ((g - z) / y) + y / h - h / y);
                g = hypot (f, 1.0);
                f = x - (z / x) * z + (h / x) * (y / (f + (f < 0.0 ? -Math.abs (g) : Math.abs (g))) - h);
                c = s = 1.0;
                // One implicit QR sweep from l1 to k, where each step applies a rotation to
                // columns of V and then of U.
                for (int i = l1 + 1; i <= k; i++)
                {
                    int j = i - 1;
                    g = RV1[i].value;
                    y = w[i].value;
                    h = s * g;
                    g = c * g;
                    z = hypot (f, h);
                    RV1[j].value = z;
                    c = f / z;
                    s = h / z;
                    f = x * c + g * s;
                    g = g * c - x * s;
                    h = y * s;
                    y = y * c;
                    for (int jj = 0; jj < n; jj++)
                    {
                        x = a[jj + offset][j].value;
                        z = a[jj + offset][i].value;
                        a[jj + offset][j].value = x * c + z * s;
                        a[jj + offset][i].value = -x * s + z * c;
                    }
                    z = hypot (f, h);
                    w[j].value = z;
                    // When z is 0, c and s keep their previous values.
                    if (z != 0.0)
                    {
                        c = f / z;
                        s = h / z;
                    }
                    f = (c * g) + (s * y);
                    x = -s * g + c * y;
                    for (int jj = 0; jj < m; jj++)
                    {
                        y = a[jj][j].value;
                        z = a[jj][i].value;
                        a[jj][j].value = y * c + z * s;
                        a[jj][i].value = -y * s + z * c;
                    }
                }
                RV1[l1].value = 0.0;
                RV1[k].value = f;
                w[k].value = x;
            }
        }
        return casu;
    }

    /**
     * Factoring out the larger magnitude keeps either square from overflowing: hypot(3, 4) =
     * 4·sqrt(1 + 0.5625) = 5. Both zero returns 0 without dividing.
     */
    public static double hypot (double a, double b)
    {
        double adbs = Math.abs (a);
        double bdbs = Math.abs (b);
        if (adbs > bdbs)
        {
            return adbs * Math.sqrt (1.0 + b / a * (b / a));
        }
        else if (bdbs > 0.0)
        {
            return bdbs * Math.sqrt (1.0 + a / b * (a / b));
        }
        return 0.0;
    }

    /**
     * Solves x = V·diag(1/w)·Uᵀ·b from the layout left by singularValueDecomposition. b is read
     * from chisq's row 2, Uᵀb/w goes to row 1 and x to row 0. nrows comes from chisq's column
     * count and has to equal the m used in v, or offset misses w and V.
     */
    public static void computeNormalProducts (ArrayBlock v, ArrayBlock chisq)
    {
        double s = 0.0;
        int nrows = chisq.columnCount ();
        int ncolumns = v.columnCount ();
        chisq.resize (2, ncolumns);
        com.mirafen.collation.Cell[][] v1 = v.cells;
        Cell[] w = v.slice (nrows);
        int offset = nrows + 1;
        Cell[] b = chisq.slice (2);
        Cell[] x = chisq.slice (0);
        Cell[] tmp = chisq.slice (1);
        for (int j = 0; j < ncolumns; j++)
        {
            s = 0.0;
            // Terms for zero singular values become 0 instead of dividing by zero.
            if (w[j].value != 0.0)
            {
                for (int jj = 0; jj < nrows; jj++)
                {
                    s = s + v1[jj][j].value * b[jj].value;
                }
                s = s / w[j].value;
            }
            tmp[j].setValue (s);
        }
        for (int jj = 0; jj < ncolumns; jj++)
        {
            s = 0.0;
            for (int j = 0; j < ncolumns; j++)
            {
                s = s + v1[jj + offset][j].value * tmp[j].value;
            }
            x[jj].setValue (s);
        }
    }

    public static double roundSignificant15 (double x)
    {
        return roundSignificant (x, 15);
    }

    /**
     * Adds 0.5·10^-k with k = max(n - rounded log10 of |x|, 1); e.g. x near 3 with n 15 adds
     * 5e-16, and x near 1e20 gets k 1 and adds 0.05. Zero and infinite x are returned as they are.
     */
    public static double roundSignificant (double x, int nSignificantDigits)
    {
        double temp = log10Rounded (Math.abs (x));
        if (java.lang.Double.isInfinite (temp))
        {
            return x;
        }
        return x + scaleByPowerOfTen (0.5D, -max (nSignificantDigits - (int) temp, 1));
    }

    public static double roundDownSignificant15 (double x)
    {
        return roundDownSignificant (x, 15);
    }

    /**
     * Subtracts the same 0.5·10^-k that roundSignificant adds; ceilRounded depends on it.
     */
    public static double roundDownSignificant (double x, int nSignificantDigits)
    {
        double temp = log10Rounded (Math.abs (x));
        if (java.lang.Double.isInfinite (temp))
        {
            return x;
        }
        return x - scaleByPowerOfTen (0.5D, -max (nSignificantDigits - (int) temp, 1));
    }

    /**
     * Rounds |x| half up at 10^-k with k = max(n - rounded log10, 1), then restores the sign; e.g.
     * 1234.5678 with n 6 gives k 3 and 1234.568.
     */
    public static double roundHalfUpSignificant (double x, int nSignificantDigits)
    {
        double result = x;
        if (x == 0.0D)
        {
            return result;
        }
        int isNegative = x < 0 ? 1 : 0;
        if (isNegative != 0)
        {
            x = -1 * x;
        }
        int toMult = max (nSignificantDigits - (int) log10Rounded (x), 1);
        result = scaleByPowerOfTen (Math.floor (scaleByPowerOfTen (x, toMult) + 0.5D), -toMult);
        if (isNegative != 0)
        {
            result = result * -1;
        }
        return result;
    }

    /**
     * These aliases call the nudged versions, so floor(2.9999999999999996) is 3, unlike
     * Math.floor.
     */
    public static double floor (double x)
    {
        return floorRounded (x);
    }

    public static double ceil (double x)
    {
        return ceilRounded (x);
    }

    public static double abs (double value)
    {
        return absolute (value);
    }

    public static int clamp (int minimum, int value, int maximum)
    {
        return clampInt (minimum, value, maximum);
    }

    public static int minInt (int a, int b)
    {
        return min (a, b);
    }

    public static int maxInt (int a, int b)
    {
        return max (a, b);
    }

    /**
     * round and roundTo both forward to roundToPlaces with the same arguments.
     */
    public static double round (double x, int places)
    {
        return roundToPlaces (x, places);
    }

    public static double roundTo (double x, int places)
    {
        return roundToPlaces (x, places);
    }

    public static double roundDigits (double x, int places, boolean awayFromZero)
    {
        return roundDecimal (x, places, awayFromZero);
    }

    /**
     * Reads the eight bytes at offset as a double, least significant byte first (the byte order
     * of the file format).
     */
    public static double getDouble (byte[] data, int offset)
    {
        // Bytes are shifted in from offset+7 down to offset, so offset+7 ends as the top byte; &
        // 0xFF stops negative bytes from sign-extending.
        long bits = 0;
        for (int i = 7; i >= 0; i--)
            bits = (bits << 8) | (data[offset + i] & 0xFF);
        return Double.longBitsToDouble (bits);
    }

    public static double toDouble (byte[] data, int offset)
    {
        return getDouble (data, offset);
    }

    /**
     * Writes the double into eight bytes at offset, least significant byte first.
     */
    public static void putDouble (double value, byte[] data, int offset)
    {
        // doubleToLongBits maps every NaN to one canonical pattern; the low byte is written first,
        // then the long is shifted right without sign.
        long bits = Double.doubleToLongBits (value);
        for (int i = 0; i < 8; i++)
        {
            data[offset + i] = (byte) bits;
            bits >>>= 8;
        }
    }
}
