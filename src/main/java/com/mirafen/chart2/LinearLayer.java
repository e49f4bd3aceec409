/*
 * Lays bar series out along the depth (z) axis of a 3-D chart for axis type 3. Each index maps
 * linearly into one of data.getCount() equal slots between the z values of the start and end
 * points. positionAt does the scaling, and toPosition, centerPosition and midpoint switch between
 * a slot's edge and its centre when centered is set.
 */
package com.mirafen.chart2;

import com.mirafen.chart.AxisLayout;
import com.mirafen.chart.LinearAxisLayout;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.BarStyle;

class LinearLayer
   extends BarSet
{
   LinearLayer(BarGroup group) {
      super(group);
   }
   
   // required by super
   @Override
   public boolean accepts(short type) {
      return type == 3;
   }
   
   // required by super
   @Override
   public AxisLayout createLayout() {
      return new LinearAxisLayout(this);
   }

   @Override
   public short getPlacement() {
      short placement = super.getPlacement();
      return placement==0 ? placement : 1;
   }

   @Override
   public boolean isShown() {
      // Shown only on a chart worksheet, and there only when not hidden.
      if(group.getWorksheet().isChart()) {
         return !hidden;
      }
      return false;
   }

   // required by super
   @Override
   public boolean isVisible() {
      return visible && active;
   }
   
   // required by super
   @Override
   public boolean isContinuous() {
      return true;
   }

   // required by super
   @Override
   void setCoordinate(Point3D point, float offset) {
      point.z = offset;
   }

   // required by super
   @Override
   void adjustScale(boolean useCatAxisMin) {
      if(useCatAxisMin && !isAutoRange()) {
      }
   }

   @Override
   void layoutAxis(Projector p) 
   {
   }

   // required by super
   /**
    * Returns the corner of the item's shape used as its anchor point.
    */
   @Override
   Point3D anchorOf(BarStyle model, boolean first)
   {
      return first ? model.pointAt(1) : model.pointAt(3);
   }
   
   // required by super
   @Override
   float getStart() {
      return getStartPoint().z;
   }

   // required by super
   @Override
   float getEnd() {
      return getEndPoint().z;
   }
   
   float scaleOffset(double v) {
      // Multiplies the length of one slot by v: a length of 100 over 4 slots puts v = 1 at 25.
      double value = (v*getLength()) / data.getCount();
      return (float) value;
   }   

   // required by super
   @Override
   float sizeAt(double v) {
      // Gives the width of one slot; abs keeps it positive when positions run down from the end.
      return Math.abs(positionAt(v+1) - positionAt(v));
   }

   // required by super
   @Override
   float positionAt(double v)
   {
      float scaledValue = scaleOffset(v);
      // When reversed, the offset is measured from the start, otherwise back from the end: with
      // start 0, end 100 and an offset of 25, this gives 25 or 75.
      return reversed ? getStart()+scaledValue : getEnd()-scaledValue;
   }

   // required by super
   @Override
   float getOrigin() {
      return 0;
   }

   // required by super
   @Override
   float toPosition(double value, boolean end)
   {
      return centered ? midpoint(value, 1) : positionAt(value);
   }

   @Override
   float positionAt(int index, int offset)
   {
      // An offset of 1 goes through toPosition; other offsets average the positions of index and
      // index+offset.
      return offset==1 ? toPosition((double) index, true) : midpoint(index, offset);
   }

   // required by super
   @Override
   float positionOf(int index, boolean top)
   {
      return positionAt(index);
   }

   // required by super
   @Override
   float centerPosition(double value)
   {
      if(centered) {
         int index = (int) value;
         // Only exact half-index values take a slot midpoint: 2.5 averages the positions of 2 and
         // 3.
         if(index+0.5 == value) {
            return midpoint(index, 1);
         }
      }
      return positionAt(value);
   }

   private float midpoint(double value, int offset)
   {
      float sum = positionAt(value) + positionAt(value+offset);
      return sum/2;
   }
}
