package com.mirafen.chart;

import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;

/**
 * The geometry of pie slices and of the labels around them. Angles are in degrees, clockwise
 * from three o'clock (screen y grows downwards): a point at angle a on a circle of radius r
 * lies offsetX(r, a), offsetY(r, a) from the centre.
 */
public final class SliceRenderer
{
    /** The arc of a slice is drawn with one point every few degrees. */
    private static final double STEP = 5;

    private SliceRenderer()
    {
    }

    public static double offsetX(double radius, double angle)
    {
        return radius * Math.cos(Math.toRadians(angle));
    }

    public static double offsetX(int radius, double angle)
    {
        return offsetX((double) radius, angle);
    }

    public static double offsetY(double radius, double angle)
    {
        return radius * Math.sin(Math.toRadians(angle));
    }

    public static double offsetY(int radius, double angle)
    {
        return offsetY((double) radius, angle);
    }

    public static double offsetY(int radius, int angle)
    {
        return offsetY((double) radius, (double) angle);
    }

    /** offsetX for the 3-D pies, which lay the pie out in the x-z plane. */
    public static double xOffset(float radius, double angle)
    {
        return offsetX((double) radius, angle);
    }

    /** offsetY for the 3-D pies: the z offset of the point. */
    public static double yOffset(float radius, double angle)
    {
        return offsetY((double) radius, angle);
    }

    public static double distance(int x1, int y1, int x2, int y2)
    {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    /** The angle at which point 1 is seen from point 2, in [0, 360). */
    public static double angle(int x1, int y1, int x2, int y2)
    {
        double a = Math.toDegrees(Math.atan2(y1 - y2, x1 - x2));
        return a < 0 ? a + 360 : a;
    }

    private static double normalize(double angle)
    {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    /** Whether the angle points into the upper half of the pie (towards the viewer's top). */
    public static boolean isInUpperHalf(double angle)
    {
        return normalize(angle) > 180;
    }

    /**
     * Whether a label at this angle sits on the right side of the pie, where the labels of a
     * run are ordered downwards; labels angles are kept in [-90, 270).
     */
    public static boolean isSmall(double angle)
    {
        double a = normalize(angle);
        return a < 90 || a >= 270;
    }

    /**
     * Builds the outline of a slice cut from the ellipse in rect: the centre (point 0, only with
     * the sides), then the arc from start over sweep degrees; point 1 and the last point are the
     * outer ends of the slice's edges.
     */
    public static void buildShape(PieSlice slice, ClipRect rect, double start, double sweep, boolean includeSides)
    {
        slice.reset();
        double cx = rect.left + rect.width / 2.0;
        double cy = rect.top + rect.height / 2.0;
        double rx = rect.width / 2.0;
        double ry = rect.height / 2.0;
        if (includeSides)
            slice.addPoint((int) Math.round(cx), (int) Math.round(cy));
        int steps = Math.max(1, (int) Math.ceil(Math.abs(sweep) / STEP));
        for (int i = 0; i <= steps; i++)
        {
            double a = Math.toRadians(start + sweep * i / steps);
            slice.addPoint((int) Math.round(cx + rx * Math.cos(a)), (int) Math.round(cy + ry * Math.sin(a)));
        }
        slice.startAngle = start;
        slice.sweepAngle = sweep;
        slice.endAngle = start + sweep;
        slice.bounds.set(slice.computeBounds());
    }

    /**
     * Places a label centred two thirds of the way from the centre to the edge of the pie along
     * the angle (the default place; best-fit labels are moved from there).
     */
    public static void placeLabel(ChartItem label, int cx, int cy, int edgeX, int edgeY, int radius, double angle)
    {
        ClipRect box = label;
        int r = radius * 2 / 3;
        box.left = (int) (cx + offsetX(r, angle) + 0.5) - box.width / 2;
        box.top = (int) (cy + offsetY(r, angle) + 0.5) - box.height / 2;
    }

    /**
     * Places a label of a 3-D pie outside the edge point of its slice, on the side the angle
     * points to, kept a fifteenth of the plot's half width away from the edge.
     */
    public static void computeBounds(ChartItem label, int originX, int originY, int endX, int endY, float radius,
                                     double angle, int halfHeight, int halfWidth)
    {
        ClipRect box = label;
        double dx = endX - originX;
        double dy = endY - originY;
        double length = Math.hypot(dx, dy);
        if (length == 0)
        {
            dx = offsetX(1.0, angle);
            dy = offsetY(1.0, angle);
            length = 1;
        }
        int gap = halfWidth / 15;
        double cx = endX + dx / length * (box.width / 2.0 + gap);
        double cy = endY + dy / length * (box.height / 2.0 + gap);
        box.left = (int) Math.round(cx - box.width / 2.0);
        box.top = (int) Math.round(cy - box.height / 2.0);
    }

    /**
     * Whether the slice end of a leader line (sx, sy) stays apart from a label moved to mx, my
     * with size w x h: the label box does not cover it and the label is not nearer the centre
     * (cx, cy) of the pie than the slice end.
     */
    public static boolean isNearStart(int mx, int my, int sx, int sy, int w, int h, int cx, int cy)
    {
        boolean covered = sx >= mx && sx < mx + w && sy >= my && sy < my + h;
        return !covered && distance(cx, cy, mx + w / 2, my + h / 2) >= distance(cx, cy, sx, sy);
    }

    /**
     * An outer tangent of the circles around (x1, y1) with radius r1 and (x2, y2) with radius r2:
     * p1 receives its point on the first circle, p2 on the second. side picks one of the two
     * tangents. Circles inside each other have none: the points are left as they are.
     */
    public static void tangent(int x1, int y1, int x2, int y2, int r1, int r2, boolean side, Point2 p1, Point2 p2)
    {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double d = Math.hypot(dx, dy);
        if (d == 0 || d <= Math.abs(r1 - r2))
            return;
        double theta = Math.atan2(dy, dx);
        double phi = Math.acos((r1 - r2) / d);
        double a = side ? theta + phi : theta - phi;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        p1.x = (int) Math.round(x1 + r1 * cos);
        p1.y = (int) Math.round(y1 + r1 * sin);
        p2.x = (int) Math.round(x2 + r2 * cos);
        p2.y = (int) Math.round(y2 + r2 * sin);
    }
}
