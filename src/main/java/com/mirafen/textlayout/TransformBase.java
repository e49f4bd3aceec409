package com.mirafen.textlayout;

import com.mirafen.collation.AbstractArray;

/**
 * An affine transform of the drawing layer as the platform gives it (cursors.TransformMatrix over
 * java.awt.geom.AffineTransform): the operations the views combine, invert and apply to points.
 */
public abstract class TransformBase extends AbstractArray
{
	public TransformBase()
	{
	}

	/** this = this * modifier */
	public abstract void concatenate(TransformBase modifier);

	/** this = modifier * this */
	public abstract void preConcatenate(TransformBase modifier);

	public abstract void setTransform(TransformBase matrix);

	/** the inverse transform, null when there is none */
	public abstract TransformBase invert();

	public abstract void identity();

	public abstract void rotate(double theta);

	public abstract void scale(double scaleX, double scaleY);

	public abstract void translate(long dx, long dy);

	public abstract void setRotation(double theta);

	public abstract void setRotationAbout(double theta, long x, long y);

	public abstract void setTranslation(long x, long y);

	/** transforms count points (x, y pairs) of source from sourceIndex into target */
	public abstract void transformPoints(double[] source, int sourceIndex, double[] target, int targetIndex, int count);

	public abstract void transformPoint(Point2 point);
}
