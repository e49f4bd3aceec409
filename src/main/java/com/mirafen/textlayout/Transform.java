package com.mirafen.textlayout;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;

/**
 * An affine transform of drawing coordinates (rotation, flips and scaling of drawing objects)
 * that transforms the int points of the drawing layer.
 */
public class Transform
{
	private final AffineTransform transform;

	public Transform()
	{
		transform = new AffineTransform();
	}

	public Transform(AffineTransform transform)
	{
		this.transform = new AffineTransform(transform);
	}

	public AffineTransform toAffineTransform()
	{
		return new AffineTransform(transform);
	}

	public void setToIdentity()
	{
		transform.setToIdentity();
	}

	public void translate(int dx, int dy)
	{
		transform.translate(dx, dy);
	}

	public void translate(long dx, long dy)
	{
		transform.translate(dx, dy);
	}

	public void rotate(double theta)
	{
		transform.rotate(theta);
	}

	/** rotates about the point x, y */
	public void rotate(double theta, int x, int y)
	{
		transform.rotate(theta, x, y);
	}

	public void scale(double sx, double sy)
	{
		transform.scale(sx, sy);
	}

	public void setToRotation(double theta)
	{
		transform.setToRotation(theta);
	}

	public void setToRotationAbout(double theta, long x, long y)
	{
		transform.setToRotation(theta, x, y);
	}

	public void setToTranslation(long x, long y)
	{
		transform.setToTranslation(x, y);
	}

	/** this transform becomes a copy of other */
	public void setTransform(Transform other)
	{
		transform.setTransform(other.transform);
	}

	public void copyFrom(Transform other)
	{
		setTransform(other);
	}

	public void setTo(Transform other)
	{
		setTransform(other);
	}

	/** other is applied first, then this transform */
	public void concatenate(Transform other)
	{
		transform.concatenate(other.transform);
	}

	public void applyFrom(Transform other)
	{
		concatenate(other);
	}

	/** the inverse; the identity when the transform has none */
	public Transform createInverse()
	{
		try
		{
			return new Transform(transform.createInverse());
		}
		catch (NoninvertibleTransformException e)
		{
			return new Transform();
		}
	}

	/** transforms the point in place (rounded) */
	public void transform(Point2 point)
	{
		double[] p = { point.x, point.y };
		transform.transform(p, 0, p, 0, 1);
		point.x = (int) Math.round(p[0]);
		point.y = (int) Math.round(p[1]);
	}

	public void transformCoords(double[] source, int sourceOffset, double[] target, int targetOffset, int count)
	{
		transform.transform(source, sourceOffset, target, targetOffset, count);
	}
}
