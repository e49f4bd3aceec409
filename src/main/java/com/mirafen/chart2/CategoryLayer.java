package com.mirafen.chart2;

import com.mirafen.chart.AxisLayout;
import com.mirafen.chart.FitPageTask;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.BarStyle;
import com.mirafen.numeric.MathUtil;

class CategoryLayer
   extends BarSet
{
   CategoryLayer(BarGroup group) {
      super(group);
   }

   // required by super
   @Override
   public boolean accepts(short type) {
      return type == 1;
   }

   // required by super
   @Override
   public AxisLayout createLayout() {
      return new FitPageTask(this);
   }

   @Override
   public short getPlacement() {
      short placement = super.getPlacement();
      // Placement 0 is kept; any other placement is forced to 3.
      return placement==0 ? placement : 3;
   }
   
   // required by super
   @Override
   public boolean isVisible() {
      return visible;
   }
   
   // required by super
   @Override
   public boolean isContinuous() {
      return chart.isTimeScale();
   }
   
   // required by super
   @Override
   void setCoordinate(Point3D point, float offset) {
      // A vertical axis sets y; otherwise it sets x.
      if(vertical) {
         point.y = offset;
      }
      else {
         point.x = offset;
      }
   }
   
   // required by super
   @Override
   void adjustScale(boolean useCatAxisMin)
   {
      if(useCatAxisMin && isAutoRange() && !isFixed()) {
         // Only auto-ranged, unfixed axes update this. Start and cross both follow whether the
         // minimum is below zero.
         negativeStart = negativeCross = getMinimum()<0;
      }
   }

   @Override
   void layoutAxis(Projector p) 
   {
   }

   // required by super
   /**
    * Returns the corner of the item's shape used as its anchor point,
    * depending on the axis orientation.
    */
   @Override
   Point3D anchorOf(BarStyle model, boolean first)
   {
      return (first || !vertical) ? model.pointAt(3) : model.pointAt(1);
   }

   // required by super
   @Override
   float sizeAt(double high) {
      // Positions here come from values, so no per-category width is given.
      return 0;
   }
   
   // required by super
   @Override
   float getStart() {
      Point3D start = getStartPoint();
      return vertical ? start.y : start.x; 
   }

   // required by super
   @Override
   float getEnd() {
      Point3D end = getEndPoint();
      return vertical ? end.y : end.x; 
   }

   // required by super
   @Override
   float positionAt(double v)
   {
      // The value is truncated to an index first: 2.7 and 2 give the same position.
      return positionOf((int)v, true);
   }
   
   // required by super
   @Override
   float getOrigin() {
      // The origin sits at the data's crossing value.
      return toPosition(data.getCrossing(), true);
   }
   
   // required by super
   @Override
   float toPosition(double v, boolean y)
   {
      boolean clamp = true;
      // clamp is always true, so the position is always passed to clampDouble with the start and
      // end as limits.
      float offset = (float)(data.normalize(v, clamp)*getLength());
      float first = getStart(), last = getEnd();
      float position = reversed ? last-offset : first+offset;
      if(clamp) {
         position = (float) MathUtil.clampDouble(first, position, last);
      }
      return position;
   }

   @Override
   float positionAt(int seriesIndex, int offset)
   {
      return positionOf(seriesIndex, true);
   }

   // required by super
   @Override
   float positionOf(int seriesIndex, boolean top)
   {
      // With top set, the value comes from the first series' point at that index; otherwise it
      // comes from the values list.
      return toPosition( top ? data.getPoint(0, seriesIndex).getValue() : 
         data.getValues().get(seriesIndex), true);
   }

   // required by super
   @Override
   float centerPosition(double value)
   {
      return toPosition(value, true);
   }
}
