package com.mirafen.chart.plot.geometry;

/**
 * The viewing transform of a 3-D plot, built in steps: reset, then begin, the translations and
 * scalings, end and finish. configure sets the view angles (rotation about the vertical axis and
 * elevation). The result maps plot space (x right, y up, z toward
 * the viewer) to view space (x right, y up, z toward the viewer), kept as a 3x4 matrix: rows of
 * x, y and z with the translation in the last column.
 */
public class TransformStack
{
    final float[] m = new float[12];
    private final java.util.ArrayList saved = new java.util.ArrayList();
    private float rotation;
    private float elevation;
    private boolean rightAngles;
    private boolean upright;
    private boolean perspective;
    private boolean building;
    private boolean valid;

    public TransformStack()
    {
        identity();
    }

    /**
     * Sets the view: rotation and elevation in degrees, whether the axes keep right angles
     * (rightAngles), whether the plot stands upright (its categories run across) and whether the
     * depth is drawn in perspective. The layout of the plot space already follows the last
     * three; the transform turns the plot by the two angles.
     */
    public void configure(int rotation, int elevation, boolean rightAngles, boolean upright, boolean perspective)
    {
        this.rotation = rotation;
        this.elevation = elevation;
        this.rightAngles = rightAngles;
        this.upright = upright;
        this.perspective = perspective;
        valid = false;
    }

    public float getRotation()
    {
        return rotation;
    }

    private void identity()
    {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = 1;
    }

    public void reset()
    {
        identity();
        saved.clear();
        valid = false;
    }

    /** Starts a group of steps that pop undoes. */
    public void begin()
    {
        saved.add(m.clone());
        building = true;
    }

    public void end()
    {
        building = false;
    }

    /**
     * Applies the view angles after the steps: the plot turns by the rotation about
     * its vertical axis, so that its right side comes into view, and tilts by the elevation, so
     * that its top comes into view.
     */
    public void finish()
    {
        double r = Math.toRadians(rotation);
        float c = (float) Math.cos(r), s = (float) Math.sin(r);
        // x' = x cos - z sin, z' = z cos + x sin: what lies farther back (z toward the viewer
        // is smaller) moves to the right
        for (int col = 0; col < 4; col++)
        {
            float x = m[col], z = m[8 + col];
            m[col] = c * x - s * z;
            m[8 + col] = c * z + s * x;
        }
        double e = Math.toRadians(elevation);
        c = (float) Math.cos(e);
        s = (float) Math.sin(e);
        // y' = y cos - z sin, z' = z cos + y sin: what lies farther back moves up
        for (int col = 0; col < 4; col++)
        {
            float y = m[4 + col], z = m[8 + col];
            m[4 + col] = c * y - s * z;
            m[8 + col] = c * z + s * y;
        }
        valid = true;
    }

    /** Undoes the steps since the last begin. */
    public void pop()
    {
        if (!saved.isEmpty())
            System.arraycopy((float[]) saved.remove(saved.size() - 1), 0, m, 0, 12);
    }

    /** Moves everything by x, y, z before the current transform. */
    public void translate(float x, float y, float z)
    {
        m[3] += m[0] * x + m[1] * y + m[2] * z;
        m[7] += m[4] * x + m[5] * y + m[6] * z;
        m[11] += m[8] * x + m[9] * y + m[10] * z;
    }

    public void translate(int x, int y, float z)
    {
        translate((float) x, (float) y, z);
    }

    /** Scales before the current transform. */
    public void scale(float sx, float sy, float sz)
    {
        for (int r = 0; r < 3; r++)
        {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    /**
     * Maps the box from start to end onto a box of the given scale around the origin (the
     * largest side of the box becomes scale long).
     */
    public void scaleTo(Point3D start, Point3D end, float scale)
    {
        float sx = end.x - start.x, sy = end.y - start.y, sz = end.z - start.z;
        float f = scale / Math.max(Math.max(Math.abs(sx), Math.abs(sy)), Math.max(Math.abs(sz), 1e-6f));
        scale(f, f, f);
        translate(-(start.x + end.x) / 2, -(start.y + end.y) / 2, -(start.z + end.z) / 2);
    }

    /** Centres the unit box on the origin. */
    public void center()
    {
        translate(-0.5f, -0.5f, -0.5f);
    }

    /**
     * Fits the unit box into the unit sphere, so that it fits the view whichever way it is
     * turned, and turns it to the view angles.
     */
    public void fit()
    {
        float f = (float) (1 / Math.sqrt(3));
        scale(f, f, f);
        finish();
    }

    public boolean isValid()
    {
        return valid && !building;
    }

    /** Maps x, y, z of the plot space into out (view space). */
    public Point3D apply(float x, float y, float z, Point3D out)
    {
        out.x = m[0] * x + m[1] * y + m[2] * z + m[3];
        out.y = m[4] * x + m[5] * y + m[6] * z + m[7];
        out.z = m[8] * x + m[9] * y + m[10] * z + m[11];
        return out;
    }
}
