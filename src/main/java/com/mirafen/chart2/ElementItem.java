package com.mirafen.chart2;

import com.mirafen.chart.Bounds2;
import com.mirafen.chart.CellEditState;
import com.mirafen.chart.ChartElement;
import com.mirafen.chart.Frame;
import com.mirafen.chart.GridView;
import com.mirafen.chart.Label;
import com.mirafen.chart.plot.geometry.BoxShape;
import com.mirafen.chart.plot.geometry.Projector;
import com.mirafen.chart.plot.geometry.ShapeStyle;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.textlayout.ShapeCollector;

/**
 * Adapts the ChartElement interface for use on graphic objects rendered
 * by the bar chart.
 */
class ElementItem
   extends BoxShape
   implements ChartElement
{
   private GridView view; 
   private Bounds2 bounds;
   private short kind;
   
   ElementItem(GridView view, short kind) {
      this.view = view;
      this.kind = kind;
   }

   // required by CopyableValue
   @Override
   public CellArray newInstance(CopyInfo x) {
      // Copying is not supported; both copy methods always throw.
      throw new UnsupportedOperationException();
   }

   // required by CopyableValue
   @Override
   public void copy(CopyableValue src, CopyInfo x) {
      throw new UnsupportedOperationException();
   }
  
   public void paint(Projector p, CellEditState cellEditState) 
   {
      // Outside the painting pass: while tracking, the edit is offered to this element. Otherwise
      // the element becomes pending when the origin cell falls inside it.
      if(!p.isPainting()) {
         if (cellEditState.isTracking()) {
            cellEditState.tryApply(this);
         }
         else if(contains(cellEditState.originRow, cellEditState.originCol)) {
            cellEditState.setPending(this);
         }
      }
      else {
         super.drawShape(p);
      }
   }

   @Override
   public void drawHighlight(Projector p) {
      // Highlight is drawn only in the painting pass, never during hit testing.
      if(p.isPainting()) {
         super.drawHighlight(p);
      }
   }
   
   void attach(Bounds2 bounds) {
      // Sets the fill and border from the given bounds; call before painting. The bounds are also
      // returned by getTag, which gives null until attach runs.
      this.bounds = bounds;
      ShapeStyle state = getStyle();      
      int thick = isSpecialKind() ? 23 : 1;
      com.mirafen.chart.RowFormat area = bounds.getRowFormat();
      // an automatic wall or floor takes the document colour of its index (white walls, a grey floor)
      state.setFill(area.isAuto()
         ? new com.mirafen.textlayout.FillFormat(area.isVisible(), true, bounds.config.getColorTable().getColor(thick))
         : area.getFill((byte) thick));
      state.setBorder(bounds.getColumnFormat());
   }
   
   private boolean isSpecialKind() {
      return kind == 20;
   }
   
   // required by ChartElement
   public Label createPainter(Frame host) {
      return null;
   }

   // required by ChartElement
   public void setIndices(int[] indices) {
   }

   // required by ChartElement
   public void applyTo(ShapeCollector cellEdit) {
      CellEditState.addOutline(cellEdit, getShapeFormat());
   }

   // required by ChartElement
   public Object getTag() {
      return bounds;
   }

   // required by ChartElement
   public String getTitle() {
      // The title message is chosen by kind, in the same way as the fill index in attach.
      return view.getMessage(isSpecialKind() ? 1073741862 : 1073741863);
   }

   // required by ChartElement
   public short getType() {
      return kind;
   }

   // required by ChartElement
   public boolean isReadOnly() {
      return false;
   }

   // required by ChartElement
   public boolean isEnabled() {
      return true;
   }   
}
