package com.mirafen.textlayout;

/**
 * Where a 3-D chart is rendered: the lights its faces are shaded with (a direction and an
 * intensity per light).
 */
public class RenderTarget
{
    private final float[][] lights = new float[4][];

    /** Sets light i: direction x, y, z and intensity. */
    public void setLight(int i, float x, float y, float z, float intensity)
    {
        lights[i] = new float[] {x, y, z, intensity};
    }

    /** Gives the direction of the first light to the provider for the 3-D drawing that follows. */
    public void apply(SizeProvider provider)
    {
        for (float[] l : lights)
        {
            if (l != null)
            {
                provider.setVector(l[0], l[1], l[2]);
                return;
            }
        }
    }

    /** How bright a face with the given normal is lit, 0 to 1. */
    public float shade(float nx, float ny, float nz)
    {
        float sum = 0.35f;
        for (float[] l : lights)
        {
            if (l == null)
                continue;
            float len = (float) Math.sqrt(l[0] * l[0] + l[1] * l[1] + l[2] * l[2]);
            if (len > 0)
                sum += Math.max(0, (nx * l[0] + ny * l[1] + nz * l[2]) / len) * l[3] * 0.65f;
        }
        return Math.min(1, sum);
    }
}
