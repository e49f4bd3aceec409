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
}
