/*
 * A pie slice's data label. The width and height fields are not a size: layout fills them with the
 * point on the pie rim at the slice angle, and that point serves as the edge coordinate, the
 * placement target and the leader line's start. The angle lives in a SliceLabelPlacer, which
 * places the label for placement codes, builds leader lines and turns drags into offsets. layout
 * must run before layoutIn or updateLeaderLine, since it sets the rim point and the angle they
 * reuse. The fixed flag blocks placeOutside and changes how alignTo treats the leader line.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.PointList;

import com.mirafen.graphics.Rect;
import com.mirafen.textlayout.SizeProvider;

public class SliceItem extends ChartItem
{  
  private SliceLabelPlacer labelPlacer = new SliceLabelPlacer( this );
  // outer end point of the slice edge the label is attached to
  int width, height;
  boolean fixed = false;

  public SliceItem( GridView gridView, ChartContext context )
  {
    super( gridView, context );
  }

  @Override
  public double getAngle()
  {
    return labelPlacer.angle;
  }
        
  public int getLabelHeight( SizeProvider sizeProvider )
  {
    int value = 0;
    if ( measuresLabels() )
    {
      metrics.measure( sizeProvider, getText() );
      int height = sizeProvider.getMeasuredHeight();
      // Heights below ascent plus descent are replaced by lineHeight. The result is 0 unless the
      // chart is type 10 with data labels.
      value = height < ( metrics.ascent + metrics.descent ) ? metrics.lineHeight : height;
    }
    return value;
  }

  @Override
  public int getEdgeX()
  {
    return this.width;
  }

  @Override
  public int getEdgeY()
  {
    return this.height;
  }

  @Override
  public void startMove( PageSetup pageSetup )
  {
    Rect rect = getPieBounds();
    // The pie's full width is passed as r, the scale that drag radius offsets are measured
    // against.
    labelPlacer.startMove( pageSetup, rect.centerX(), rect.centerY(), rect.boxWidth );
  }
  @Override
  public void endMove( PageSetup pageSetup )
  {
    Rect rect = getPieBounds();
    labelPlacer.endMove( pageSetup, rect.centerX(), rect.centerY(), rect.boxWidth );
  }

  @Override
  public void placeOutside( Rect rect, boolean ignorePageSetup )
  {
    if ( fixed )
    {
      return;
    }
    // Worked: pie bounds 300 wide give 150 + 300/15 = 170 as the label radius.
    int radius = rect.halfWidth() + rect.boxWidth / 15;
    left = (int) ( rect.centerX() + SliceRenderer.offsetX( radius, labelPlacer.angle ) + 0.5 );
    top = (int) ( rect.centerY() + SliceRenderer.offsetY( radius, labelPlacer.angle ) + 0.5 ) - halfHeight();
    if ( !ignorePageSetup )
    {
      // Unless the page setup is ignored, the label shifts left by its own width, so its right
      // edge sits at the computed point.
      left -= boxWidth;
    }
    updatePosition( false );
  }

  @Override
  public void layoutIn( Rect rect )
  {
    // Reuses the rim point and angle from the last layout call; only the label position is
    // recomputed.
    int radius = rect.halfWidth();
    int x = rect.centerX();
    int y = rect.centerY();
    SliceRenderer.placeLabel( this, x, y, this.width, this.height, radius, labelPlacer.angle );

    if ( isAutoPlaced() )
    {
      labelPlacer.place( getLabelPlacement(), x, y, this.width, this.height );
      updatePosition( false );
    }
    else
    {
      resetPosition();
    }

    alignTo( this.width, this.height );
  }

  public void layout( SizeProvider sz, Rect rect, double angle )
  {
    // Hidden items keep their previous rim point and angle.
    if ( !isShown() )
    {
      return;
    }
    int radius = rect.halfWidth();
    int x = rect.centerX();
    int y = rect.centerY();
    
    width = (int) ( x + SliceRenderer.offsetX( radius, angle ) + 0.5 );
    height = (int) ( y + SliceRenderer.offsetY( radius, angle ) + 0.5 );
    SliceRenderer.placeLabel( this, x, y, this.width, this.height, radius, angle );

    // The anchor is taken from the placeLabel position before auto placement, so later drags
    // measure angle and distance from it.
    anchorX = centerX();
    anchorY = centerY();
    if ( isAutoPlaced() )
    {
      labelPlacer.place( getLabelPlacement(), x, y, this.width, this.height );
      updatePosition( false );
    }
    else
    {
      resetPosition();
    }

    alignTo( this.width, this.height );
    // The angle is stored in -90 to 270: for example, 300 becomes -60.
    labelPlacer.angle = angle < 270 ? angle : angle - 360;
  }

  @Override
  public boolean isPieLabel()
  {
    return true;
  }

  void placeOnPath( SizeProvider sizeProvider, PointList path )
  {
    if ( isShown() )
    {
      measure( sizeProvider );
      // Worked: with 20 path points, indices 15 and 5 are used, and the label is centred on their
      // midpoint.
      int w = path.xPoints[ path.pointCount * 75 / 100 ];
      int h = path.yPoints[ path.pointCount * 75 / 100 ];
      int x = path.xPoints[ path.pointCount * 25 / 100 ];
      int y = path.yPoints[ path.pointCount * 25 / 100 ];
      w = (w + x) * 50 / 100;
      h = (h + y) * 50 / 100;
      left = w - halfWidth();
      top = h - halfHeight();
      anchorX = centerX();
      anchorY = centerY();

      if ( isAutoPlaced() )
      {
        updatePosition( false );
      }
      else
      {
        resetPosition();
      }
      alignTo( w, h );
    }
  }

  @Override
  public void updateLeaderLine( boolean alignWithinChart )
  {
    labelPlacer.updateLine( width, height, alignWithinChart );
  }

  @Override
  public void updateLeaderLine( boolean labelsPositionedAtTop, int leftGap, int rightGap, PointList outsideLabelPath )
  {
    // Assumes the owning group is a PieChart.
    Legend legend = ( (PieChart) this.context.group ).legend;
    labelPlacer.updateLine( width, height, labelsPositionedAtTop, leftGap, rightGap, legend, outsideLabelPath );
  }

  @Override
  public void alignTo( int cx, int cy )
  {
    super.alignTo( cx, cy );

    // A fixed label's leader line collapses to (cx, cy) only when the label centre is left of cx
    // or it is auto-placed; otherwise the line is left as it was.
    if ( fixed )
    {
      if ( hasLeaderLine() )
      {
        if ( centerX() < cx || isAutoPlaced() )
        {
          this.leaderLine.setLine( cx, cy, cx, cy );
        }
      }
    }
    else
    {
      Rect rect = getPieBounds();
      labelPlacer.moveLine( cx, cy, this.width, this.height, rect.centerX(), rect.centerY() );
    }
   
  }

  // =======================================
  // private methods
  // =======================================

  private Rect getPieBounds()
  {
    return ( (PieChart) getGroup() ).legend.bounds;
  }

  private boolean measuresLabels()
  {
    return getGroup().chart.getChartType() == 10 && getGroup().chart.hasDataLabels();
  }

  /** The width of the label's text box. */
  int getLabelExtent( SizeProvider sizeProvider )
  {
    measure( sizeProvider );
    // super.width is the ChartItem field, which this class's own width field shadows.
    return super.width;
  }
}
