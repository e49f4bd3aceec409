package com.mirafen.chart.plot.geometry;

/**
 * The viewing transform of a 3-D plot, built in steps: reset, then begin, the translations and
 * scalings, end and finish. configure sets the view angles (rotation about the vertical axis and
 * elevation) and whether the plot is flipped.
 */
public class TransformStack extends Transform3D
{
    private final java.util.ArrayList saved = new java.util.ArrayList();
    private float rotation;
    private float elevation;
    private boolean flipX;
    private boolean flipY;
    private boolean perspective;
    private boolean building;
    private boolean valid;

    /**
     * Sets the view: rotation and elevation in degrees, flips of the x and y directions and
     * whether the depth is drawn in perspective.
     */
    public void configure(int rotation, int elevation, boolean flipX, boolean flipY, boolean perspective)
    {
        this.rotation = rotation;
        this.elevation = elevation;
        this.flipX = flipX;
        this.flipY = flipY;
        this.perspective = perspective;
        valid = false;
    }

    public float getRotation()
    {
        return rotation;
    }

    public float getElevation()
    {
        return elevation;
    }

    public boolean isPerspective()
    {
        return perspective;
    }

    public void reset()
    {
        identity();
        saved.clear();
        valid = false;
    }

    /** Starts a group of steps that end undoes. */
    public void begin()
    {
        Transform3D copy = new Transform3D();
        copy.set(this);
        saved.add(copy);
        building = true;
    }

    public void end()
    {
        building = false;
    }

    /** Applies the view angles and flips after the steps. */
    public void finish()
    {
        rotate(1, rotation);
        rotate(0, -elevation);
        if (flipX)
            scale(-1, 1, 1);
        if (flipY)
            scale(1, -1, 1);
        valid = true;
    }

    /** Undoes the steps since the last begin. */
    public void pop()
    {
        if (!saved.isEmpty())
            set((Transform3D) saved.remove(saved.size() - 1));
    }

    public void translate(int x, int y, float z)
    {
        translate((float) x, (float) y, z);
    }

    /**
     * Maps the box from start to end onto a box of the given scale around the origin.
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

    /** Fits the view into the unit box. */
    public void fit()
    {
        float f = (float) (1 / Math.sqrt(3));
        scale(f, f, f);
    }

    public boolean isValid()
    {
        return valid && !building;
    }
}
