/*
 * Color built from a packed 24-bit RGB int.
 */
package com.mirafen.color;

public class RGBColor extends DirectColor
{
    private final int m_rgb;
    
    public RGBColor(final int rgb) {
        this(rgb, null);
    }
    
    public RGBColor(final int rgb, final TransformModel m) {
        // Without a transform, the top byte is forced to 0xFF, so 0x336699 becomes 0xFF336699.
        // With one, setArgb drops the top byte and sets alpha 1 before the transform runs.
        super((m != null) ? new ColorState().setArgb(rgb).applyTransform(m).toArgb() : (rgb | 0xFF000000), m);
        this.m_rgb = rgb;
    }
    
    /**
     * Returns the input as given, unaffected by any transform.
     */
    @Override
	public int getRgb() {
        return this.m_rgb;
    }
    
    @Override
	protected BaseColor copyWithTransform(final TransformModel m) {
        return new RGBColor(this.m_rgb, m);
    }
    
    @Override
	public String toString() {
        return "RGBColor(m_rgb=0x" + ColorUtil.formatRgbHex(this.m_rgb) + ") : " + super.toString();
    }
}
