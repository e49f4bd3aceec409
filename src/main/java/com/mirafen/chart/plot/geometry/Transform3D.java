package com.mirafen.chart.plot.geometry;

/**
 * An affine transform of the 3-D plot space, kept as a 3x4 matrix: rows of x, y and z with the
 * translation in the last column.
 */
public class Transform3D
{
    final float[] m = new float[12];

    public Transform3D()
    {
        identity();
    }

    public void identity()
    {
        java.util.Arrays.fill(m, 0);
        m[0] = m[5] = m[10] = 1;
    }

    public void set(Transform3D t)
    {
        System.arraycopy(t.m, 0, m, 0, 12);
    }

    /** Moves everything by x, y, z before the current transform. */
    public void translate(float x, float y, float z)
    {
        m[3] += m[0] * x + m[1] * y + m[2] * z;
        m[7] += m[4] * x + m[5] * y + m[6] * z;
        m[11] += m[8] * x + m[9] * y + m[10] * z;
    }

    /** Moves the result of the transform by x, y, z. */
    public void offset(float x, float y, float z)
    {
        m[3] += x;
        m[7] += y;
        m[11] += z;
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
     * Rotates by the given angle in degrees about the axis 0 (x), 1 (y) or 2 (z), after the
     * current transform.
     */
    public void rotate(int axis, double degrees)
    {
        double a = Math.toRadians(degrees);
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        int i = axis == 0 ? 1 : 0, j = axis == 2 ? 1 : 2;
        for (int col = 0; col < 4; col++)
        {
            float u = m[i * 4 + col], v = m[j * 4 + col];
            m[i * 4 + col] = c * u - s * v;
            m[j * 4 + col] = s * u + c * v;
        }
    }

    public Point3D apply(float x, float y, float z, Point3D out)
    {
        out.x = m[0] * x + m[1] * y + m[2] * z + m[3];
        out.y = m[4] * x + m[5] * y + m[6] * z + m[7];
        out.z = m[8] * x + m[9] * y + m[10] * z + m[11];
        return out;
    }
}
