/*
 * Color built from fractional RGB channels. The constructor passes them through GAMMA and then the
 * optional transform, and stores the packed result while keeping the original inputs.
 */
package com.mirafen.color;

public class FractionalRGBColor extends DirectColor
{
    private final double m_red;
    private final double m_green;
    private final double m_blue;
    
    public FractionalRGBColor(final double red, final double green, final double blue) {
        this(red, green, blue, null);
    }
    
    public FractionalRGBColor(final double red, final double green, final double blue, final TransformModel m) {
        // copyWithTransform builds from these raw inputs and the new m, not from the already
        // packed value.
        super(new ColorState().setRgb(red, green, blue).applyOperation(ColorOperation.GAMMA).applyTransform(m).toArgb(), m);
        this.m_red = red;
        this.m_green = green;
        this.m_blue = blue;
    }
    
    @Override
	protected BaseColor copyWithTransform(final TransformModel m) {
        return new FractionalRGBColor(this.m_red, this.m_green, this.m_blue, m);
    }
    
    @Override
	public boolean equals(final Object obj) {
        if (!super.equals(obj)) {
            return false;
        }
        final FractionalRGBColor c = (FractionalRGBColor)obj;
        // Compares the raw inputs as exact doubles, in addition to the packed value.
        return this.m_red == c.m_red && this.m_green == c.m_green && this.m_blue == c.m_blue;
    }
    
    @Override
	public int hashCode() {
        // Each input adds its value times 100, truncated, so 0.256 adds 25; equal inputs always
        // hash alike.
        return super.hashCode() + (int)(this.m_red * 100.0) + (int)(this.m_green * 100.0) + (int)(this.m_blue * 100.0);
    }
    
    @Override
	public String toString() {
        return "FractionalRGBColor(m_red=" + this.m_red + ", m_green=" + this.m_green + ", m_blue=" + this.m_blue + ") : " + super.toString();
    }
}
