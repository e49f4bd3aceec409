/*
 * Plane geometry on integer coordinates: axis projections, the angle and distance between points,
 * and the endpoints of a line of given width. Trigonometry is in degrees through MathUtil.
 */
package com.mirafen.numeric;

import com.mirafen.collation.AbstractArray;
import com.mirafen.textlayout.Point2;

public class GeometryUtil extends AbstractArray
{
    public GeometryUtil ()
    {
    }

    public static double projectX (double length, double angle)
    {
        return length * com.mirafen.numeric.MathUtil.cosDegrees (angle);
    }

    /**
     * Direction from the second point to the first, from -180 to 180 degrees; e.g. (0,1) from
     * (0,0) gives 90.
     */
    public static double angleDegrees (int x1, int y1, int x2, int y2)
    {
        return Math.atan2 (y1 - y2, x1 - x2) * 180 / 3.141592653589793D;
    }

    public static double distance (int x, int y)
    {
        // The squares are computed in double before sqrt, so they do not overflow the int range.
        return Math.sqrt ((double) x * x + (double) y * y);
    }

    public static double projectY (double length, double angle)
    {
        return length * com.mirafen.numeric.MathUtil.sinDegrees (angle);
    }

    /**
     * Puts e1 and e2 half the width either side of (x, y), perpendicular to angle; angle 0 and
     * width 10 give (x, y+5) and (x, y-5). Casts truncate toward zero.
     */
    public static void setWidthEndpoints (int x, int y, double width, double angle, Point2 e1, Point2 e2)
    {
        width = width / 2;
        double dx = width * com.mirafen.numeric.MathUtil.sinDegrees (angle);
        double dy = width * com.mirafen.numeric.MathUtil.cosDegrees (angle);
        e1.setLocation (((int) (x - dx)), ((int) (y + dy)));
        e2.setLocation (((int) (x + dx)), ((int) (y - dy)));
    }

    public static double distanceBetween (int x1, int y1, int x2, int y2)
    {
        return distance (x1 - x2 , y1 - y2);
    }

}
