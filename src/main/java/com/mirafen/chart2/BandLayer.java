/*
 * Builds one closed polygon for a band series of chart type 3, where each item is a horizontal
 * step across its category slot between its high and low y positions. refreshLayout writes the
 * upper edge forward and the lower edge backward into the same point array, so walking the points
 * traces the outline once. It also places a label at the centre of each step before handing the
 * shape to addShape.
 */
package com.mirafen.chart2;

import com.mirafen.chart.Bounds;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.GridView;
import com.mirafen.chart.SeriesRange;
import com.mirafen.chart.plot.geometry.Point3D;
import com.mirafen.chart.plot.geometry.Projector;

class BandLayer
   extends ShapeItem
{
   BandLayer(GridView view) {
      super(view);
   }

   // required by super
   @Override
   public boolean accepts(CellBorderInfo block) {
      return block.getChartType() == 3;
   }
   
   @Override
   public void refreshLayout(Projector p)
   {
      AxisLayer xAxis = getXAxis();
      AxisLayer yAxis = getYAxis();
      SeriesRange range = getSeriesRange();
      PolygonShape painter = getShapeFactory().createPolygon();
      
      // Four points per item, matching getPointsPerItem, so 2 items need 8 points.
      painter.setPointCount(getItemCount() * getPointsPerItem(), true);
      Point3D location = painter.getLocation();
      initLocation(location);

      boolean dataFound=false;
      
      // the upper edge is filled forward from the start,
      // the lower edge backward from the end
      boolean reversed = getGroup().isReversed();
      int count = getItemCount() * 2;
      // With 2 items, count is 4 and lref starts at 7: item 0 writes points 0, 1 and 7, 6, and
      // item 1 writes 2, 3 and 5, 4.
      int index=0, lref = count*2 - 1;
      float prev=0, x1, x2, y1, y2, xHalf, yHalf;
      for (int href=0; href<count; href+=2, lref-=2, index++) 
      {
         Bounds bounds = range.get(index);
         double category = bounds.getCategory();
         
         if(reversed) {
            // Each later step starts where the previous one ended, so the steps join without gaps.
            x1 = index==0 ? xAxis.toPosition(0.0) : prev;
            x2 = xAxis.positionOf(category, false);
         }
         else {
            x1 = index==0 ? xAxis.toPosition(category) : prev;
            x2 = xAxis.toPosition(category+1);
         }

         xHalf = 50*(x1+x2)/100;
            
         // keep y1 as the larger of the two values
         double z = bounds.getHigh();
         y1 = yAxis.positionOf(z, false);

         z = bounds.getLow();
         y2 = yAxis.positionOf(z, false);
         if(y2 > y1) {
            float f = y1;
            y1 = y2;
            y2 = f;
         }
         else if(y1 == y2) {
            // Nudges y1 up so an item whose high equals its low still has some height; nextUp
            // covers large values where adding 1e-07 would round away to nothing.
            y1 = Math.max(y1 + 1e-07F, Math.nextUp(y1));
         }
         
         yHalf = 50*(y1 + y2)/100;          
            
         painter.setPoint(href, x1, y1);
         painter.setPoint(href+1, x2, y1);
         painter.setPoint(lref, x1, y2);
         painter.setPoint(lref-1, x2, y2);

         dataFound |= placeLabel(p, location, xHalf, yHalf, index);
         
         prev = x2;         
      }
      
      if(xAxis.reversed) {
         painter.setClockwise(false);
      }
       
      painter.setClosed(true);
      addShape(p, painter, dataFound);
   }
      
   // required by super 
   @Override
   short getPointsPerItem()
   {
      return 4;
   }
}
