/*
 * Color built from hue in degrees, saturation and luminance. The constructor sets HSL, applies the
 * optional transform and packs the state, with RGB derived from HSL on the first RGB access.
 */
package com.mirafen.color;

public class HSLColor extends DirectColor
{
    private final double m_hue;
    private final double m_saturation;
    private final double m_luminance;
    
    public HSLColor(final double hue, final double saturation, final double luminance) {
        this(hue, saturation, luminance, null);
    }
    
    public HSLColor(final double hue, final double saturation, final double luminance, final TransformModel m) {
        // setHsl fixes alpha at 1 before the transform runs. The raw inputs are kept so
        // copyWithTransform rebuilds from them rather than from the packed value.
        super(new ColorState().setHsl(hue, saturation, luminance).applyTransform(m).toArgb(), m);
        this.m_hue = hue;
        this.m_saturation = saturation;
        this.m_luminance = luminance;
    }
    
    @Override
	protected BaseColor copyWithTransform(final TransformModel m) {
        return new HSLColor(this.m_hue, this.m_saturation, this.m_luminance, m);
    }
    
    @Override
	public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        final HSLColor c = (HSLColor)obj;
        // Compares the raw inputs as exact doubles, in addition to the packed value.
        return this.m_hue == c.m_hue && this.m_saturation == c.m_saturation && this.m_luminance == c.m_luminance;
    }
    
    @Override
	public int hashCode() {
        // Each input adds its value times 100, truncated, so hue 30.5 adds 3050.
        return super.hashCode() + (int)(this.m_hue * 100.0) + (int)(this.m_saturation * 100.0) + (int)(this.m_luminance * 100.0);
    }
    
    @Override
	public String toString() {
        return "HSLColor(m_hue=" + this.m_hue + ", m_saturation=" + this.m_saturation + ", m_luminance=" + this.m_luminance + ") : " + super.toString();
    }
}
