package com.mirafen.color;

/**
 * A color with an optional transform. Subclasses pack their value once; a copy with another
 * transform is made by the subclass from its original inputs.
 */
public abstract class BaseColor
{
    protected final TransformModel m_transform;
    
    protected BaseColor(final TransformModel m) {
        this.m_transform = m;
    }
    
    /**
     * The packed ARGB value of this color after its transform.
     */
    public abstract int getRgba();
    
    /**
     * The packed RGB value, without alpha.
     */
    public int getRgb() {
        return this.getRgba() & 0xFFFFFF;
    }
    
    /**
     * Returns a color built from the same inputs whose transform is this color's transform followed
     * by the given one. A null or empty transform returns this color itself.
     */
    public BaseColor withTransform(final TransformModel m) {
        if (m == null || !m.hasCommands()) {
            return this;
        }
        final TransformModel combined = new TransformModel();
        if (this.m_transform != null) {
            combined.append(this.m_transform);
        }
        return this.copyWithTransform(combined.append(m).freeze());
    }
    
    protected abstract BaseColor copyWithTransform(final TransformModel m);
    
    @Override
	public boolean equals(final Object obj) {
        if (obj == null || this.getClass() != obj.getClass()) {
            return false;
        }
        final TransformModel m = ((BaseColor)obj).m_transform;
        return (this.m_transform == null) ? (m == null) : (m != null && this.m_transform.equals(m));
    }
    
    @Override
	public int hashCode() {
        return (this.m_transform == null) ? 0 : this.m_transform.hashCode();
    }
    
    @Override
	public String toString() {
        return "BaseColor(m_transform=" + this.m_transform + ")";
    }
}
