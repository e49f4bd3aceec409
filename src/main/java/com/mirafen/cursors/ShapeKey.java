package com.mirafen.cursors;

import com.mirafen.drawing.PropertyTable;
import com.mirafen.textlayout.Extent;

/**
 * Used to book-keeping design attributes into a cached system.
 */

public class ShapeKey
{
  short   type;
  PropertyTable attributes;
  Extent  bounds;
  /**
   * Constructs a shape key
   */
  public ShapeKey(){
  }
  /**
   * Constructs a shape key
   */
  public ShapeKey(PropertyTable table,Extent extent){
    this((short)-1,table,extent);
  }
  /**
   * Constructs a shape key
   */
  public ShapeKey(short type,PropertyTable table,Extent extent)
  {
    set(type,table,extent);
  }
  /**
   * Resets the key.
   */
  public void reset()
  {
    // -1 is the type given to keys built without a shape type.
    type=-1;
    attributes=null;
    bounds=null;
  }
  /**
   * sets the key value
   */
  public void set(PropertyTable table,Extent extent){
    this.set((short)-1,table,extent);
  }
  /**
   * sets the key value
   */
  public void set(short type,PropertyTable table,Extent extent){
    this.type=type;
    this.attributes=table; 
    bounds=extent;    
  }
  /**
   * Computes consistent hashcode
   */
  @Override
  public int hashCode()
  {
    // attributes and bounds must be set before hashing. Example: width 10 and height 3 give 40^48,
    // combined with the type and the group 320 checksum.
    return 
    attributes.checksum((short)320)^
    type^(bounds.width()<<2)^(bounds.height()<<4);
  }
  /**
   * Check for equality between two shape keys.
   */
  @Override
  public boolean equals(Object object)
  {
    if(!(object instanceof ShapeKey))
    {
      // Other objects decide for themselves, so a ShapeElement can compare equal to its own key.
      return object==this||(object!=null&&object.equals(this));
    }
    final ShapeKey other=(ShapeKey)object;
    boolean result=
      (type==other.type)&&
      (bounds.width()==other.bounds.width())&&
      (bounds.height()==other.bounds.height())
    ;
    // Attributes are compared only for group 320, the same group the hash uses.
    return
      result&&
         attributes.groupEquals(other.attributes,(short)320)
    ;
  }
}
