package com.mirafen.cursors;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.TransformBase;

import java.awt.geom.AffineTransform;

/*
 * A transform backed by an AffineTransform.
 */
public class TransformMatrix extends TransformBase implements Cloneable {
  /*
   * Construct the identity matrix
   */
  public TransformMatrix() {
    // A new AffineTransform is already the identity; the explicit reset keeps that stated.
    transform = new AffineTransform();
    transform.setToIdentity();
  }
  /**
   * Stores the given transform itself, so later changes through either reference affect both.
   */
  TransformMatrix(AffineTransform transform) {
    this.transform = transform;
  }
  /**
   * constructs a brand new matrix leaving the current object instance alone.
   */
  @Override
  public CellArray newInstance(CopyInfo info) {
    // info is ignored; the result is always a fresh identity matrix, not a copy of this one.
    return new TransformMatrix();
  }
  /**
   * copies the transform of the source into this matrix.
   * 
   * @param source
   *          The matrix that retains the original data
   * @param options
   *          The copy options.
   */
  @Override
  public void copy(CopyableValue source, CopyInfo options) {
    // source must be a TransformMatrix. Its matrix values are copied, not shared.
    setTransform((TransformMatrix) source);
  }
  /**
   * Concatenates this transformation with the specified transformation.
   */
  @Override
  public void concatenate(TransformBase modifier) {
    // The modifier is applied to points first and this transform afterwards.
    transform.concatenate(((TransformMatrix) modifier).transform);
  }
  /**
   * Sets this transformation to the contents of the specified
   * matrix.
   * 
   * @param matrix
   *          The matrix used to set this transformation.
   */
  @Override
  public void setTransform(TransformBase matrix) {
    transform.setTransform(((TransformMatrix) matrix).transform);
  }
  /**
   * Retrieves the inverse matrix for this matrix. The internal transform is not
   * altered. A new TransformMatrix is returned that is the inverse.
   * 
   * @return The inverse of this matrix or null if the matrix is not invertible.
   */
  @Override
  public TransformBase invert() {
    try {
      // createInverse throws when the determinant is zero, for example after scale(0,1). That case
      // returns null.
      AffineTransform matrix = transform.createInverse();
      return new TransformMatrix(matrix);
    } catch (Exception exception) {
      return null;
    }
  }
  /**
   * Returns true if this transformation is exactly equal to the transformation
   * of the specified matrix object.
   */
  @Override
  public boolean equals(CopyableValue matrix) {
    // The doubles are compared exactly, with no tolerance, so tiny rounding differences make
    // matrices unequal.
    return transform.equals(((TransformMatrix) matrix).transform);
  }
  /**
   * Concatenates this transformation with a rotation transformation by the
   * angle theta in radians.
   */
  @Override
  public void rotate(double theta) {
    transform.rotate(theta);
  }
  /**
   * Concatenates the specified transformation with this transformation.
   */
  @Override
  public void preConcatenate(TransformBase modifier) {
    // The modifier is applied after this transform, the reverse order of concatenate.
    transform.preConcatenate(((TransformMatrix) modifier).transform);
  }
  /**
   * Concatenates this transformation with a scaling transformation.
   * 
   * @param scaleX
   *          The factor by which coordinates are scaled along the x axis
   *          direction.
   * @param scaleY
   *          The factor by which coordinates are scaled along the y axis
   *          direction.
   */
  @Override
  public void scale(double scaleX, double scaleY) {
    transform.scale(scaleX, scaleY);
  }
  /**
   * Sets the matrix to the identity matrix (no transformation).
   */
  @Override
  public void identity() {
    transform.setToIdentity();
  }
  /**
   * Sets this transform to a rotation transformation by the angle theta
   * about the origin.
   */
  @Override
  public void setRotation(double theta) {
    transform.setToRotation(theta);
  }
  /**
   * Sets this transform to a rotation transformation about the given point.
   */
  @Override
  public void setRotationAbout(double theta, long thisX, long thisY) {
    // The long coordinates are widened to double for the rotation centre.
    transform.setToRotation(theta, thisX, thisY);
  }
  @Override
  public void setTranslation(long thisX, long thisY) {
    transform.setToTranslation(thisX, thisY);
  }
  /**
   * Transforms multiple points from source to target points.
   */
  @Override
  public void transformPoints(double[] source, int sourceIndex,
    double[] target, int targetIndex, int count) {
    // Each point takes two doubles, so count points read 2*count values starting at sourceIndex.
    transform.transform(source, sourceIndex, target, targetIndex, count);
  }
  /**
   * Transforms a single point in place.
   */
  @Override
  public void transformPoint(Point2 point) {
    // Uses the shared scratch array, so calls on one instance must not overlap.
    this.point[0] = point.x;
    this.point[1] = point.y;
    transform.transform(this.point, 0, this.point, 0, 1);
    // The int casts truncate toward zero: 2.7 becomes 2 and -2.7 becomes -2.
    point.x = (int) this.point[0];
    point.y = (int) this.point[1];
  }
  /**
   * A temporary resting location for numbers during translations
   */
  double[] point = new double[2];
  /**
   * Concatenates this transformation with a translation transformation. This is
   * equivalent to calling concatenate(T), where T is an AffineTransform
   * represented by the following matrix:
   * 
   * <pre>
   *  [ 1 0 tx ]
   *  [ 0 1 ty ]
   *  [ 0 0 1 ]
   * </pre>
   */
  @Override
  public void translate(long dx, long dy) {
    // The translation is in the current coordinates. After scale(2,2), translate(1,0) moves points
    // by 2.
    transform.translate(dx, dy);
  }
  /**
   * The underlying transformation.
   */
  AffineTransform transform;
}
