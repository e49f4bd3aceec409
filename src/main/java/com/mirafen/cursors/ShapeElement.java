package com.mirafen.cursors;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PropertyTable;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.Extent;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;

/**
 * A ShapeGeometry which tracks some information about the shape. 
 */
public class ShapeElement extends ShapeGeometry
{
  /**
   * Defines the key for this shape.
   */
  ShapeKey key;
  /**
   * Stores the shape that is used to perform rendering.
   */
  Shape shape;
  /**
   * Constructs the shape element
   * @param cell the cell holding the shape
   * @param frame the size of the shape
   */
  public ShapeElement(FormattedCell cell,Extent frame)
  {
    // The style is filled before the key is built, because the key holds this table and hashes its
    // group 320 attributes.
    style.loadAttributes(cell,(short)320);
    // Only style 1 gives the key cell.state as its type. Otherwise the key type is -1 and the
    // shape is a rectangle.
    if(cell.style==1)
    {
      key=new ShapeKey(cell.state,style,new Extent(frame));
      switch(cell.state)
      {
        // rectangular shapes
        case 0:
        case 3:{
          // Shapes start at the origin with the frame's size; setRect later places them.
          shape=new Rectangle(frame.width(),frame.height());
          break;
        }
        // ellipse
        case 1:{
          shape=new Ellipse2D.Double(0,0,frame.width(),frame.height());
          break;
        }
        // line
        case 2:{
          shape=new Line2D.Double(0,0,frame.width(),frame.height());
          break;
        }
      }
    }
    else
    {
      key=new ShapeKey(style,new Extent(frame));
      shape=new Rectangle(frame.width(),frame.height());
    }    
  }
  /**
   * Finds a hit relative to the shape extent
   * @return true if this item was hit
   */
  private double[]coords=new double[6];
  /**
   * With toBounds false, a hit means the point is near the outline rather than inside it.
   */
  @Override
  public boolean hitTest(int px,int py,boolean toBounds)
  {
    if(toBounds)
    {
      /*
       * Do a simple containment check.
       */
      return shape.contains(px,py);
    }
    /*
     * Go segment by segment along the flattened outline to
     * determine if the point is near a segment.
     */
    PathIterator linear=shape.getPathIterator(null,1);
    int x=0,y=0;
    while(!linear.isDone())
    {
      int event=linear.currentSegment(coords);
      int tx=(int)coords[0],ty=(int)coords[1];
      // MOVETO only sets the start point of a new subpath; segments are tested only on LINETO and
      // CLOSE.
      if((event==PathIterator.SEG_LINETO)||(event==PathIterator.SEG_CLOSE))
      {
        if(MathUtil.isNearSegment(x,y,tx,ty,px,py))
        {
          return true;
        }
      }
      x=tx;
      y=ty;      
      linear.next();
    }
    return false;
  }
  /**
   * Computes consistent hashcode
   */
  @Override
  public int hashCode()
  {
    // Uses the key's hash so that an element and its key hash alike.
    return key.hashCode();
  }
  /**
   * A shape element can determine equality by whether it can compare equal to the key used
   * to cache the element or whether another key consistent with another element
   */
  @Override
  public boolean equals(Object object)
  {
    // Accepting a bare ShapeKey lets a cache of elements be probed with a key. ShapeKey.equals
    // defers back here, so the test works in both directions.
    if(object instanceof ShapeKey)
    {
      return key.equals(object);
    }
    if(object instanceof ShapeElement)
    {
      return key.equals(((ShapeElement)object).key);
    }
    return false;
  }
  /**
   * Sets the rectangle for this shape.
   */
  @Override
  public void setRect(int x1, int y1, int x2, int y2)
  {
    // The casts rely on key.type matching the shape class chosen in the constructor. Type -1
    // is a rectangle.
    switch(key.type)
    {
      case -1:
      case 0:
      case 3:{
        ((Rectangle)shape).setBounds(x1,y1,x2-x1,y2-y1);
        break;
      }
      case 1:{
        ((Ellipse2D.Double)shape).setFrame(x1,y1,x2-x1,y2-y1);
        break;
      }
      case 2:{
        ((Line2D.Double)shape).setLine(x1,y1,x2,y2);
        break;
      }
    }
  }
  /**
   * The shape placed with its origin at left, top.
   */
  @Override
  public Shape getShape(int left,int top)
  {
    return AffineTransform.getTranslateInstance(left,top).createTransformedShape(shape);
  }
  PropertyTable style=new PropertyTable();
}
