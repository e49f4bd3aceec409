/*
 * Base for colors whose final packed value the subclass constructor computes once and stores here;
 * equality, hashing and text add that value to BaseColor's.
 */
package com.mirafen.color;

public abstract class DirectColor extends BaseColor
{
    /**
     * The shown subclasses pass ColorState.toArgb output or rgb | 0xFF000000, so alpha sits in the
     * top byte.
     */
    protected final int m_rgba;
    
    protected DirectColor(final int rgba, final TransformModel m) {
        super(m);
        this.m_rgba = (rgba & 0xFFFFFFFF);
    }
    
    @Override
	public int getRgba() {
        return this.m_rgba;
    }

    @Override
	public boolean equals(final Object obj) {
        return super.equals(obj) && this.m_rgba == ((DirectColor)obj).m_rgba;
    }
    
    @Override
	public int hashCode() {
        return super.hashCode() ^ this.m_rgba;
    }
    
    @Override
	public String toString() {
        return "DirectColor(m_rgba=0x" + ColorUtil.formatRgbaHex(this.m_rgba) + ") : " + super.toString();
    }
}
