/*
 * Positions a ChartItem label around a pie centre and builds its leader line. place sets the
 * position for placement codes 2 and 3 along the centre-to-rim segment. The two updateLine
 * variants build either one straight segment or a polyline that bends beside the pie bounds.
 * startMove and endMove turn a drag into an angle offset in degrees and a radial offset in
 * thousandths of r, and endMove stores them through PageSetup.setOffset. The public angle field is
 * written by SliceItem.layout.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.PointList;

/**
 * Helper to manage label placement and movement for
 * a slice item.
 */
public class SliceLabelPlacer
{
  ChartItem target;
  /**
   * Angle relative to pie chart center (x, y) at which label is aligned to
   */
  public double angle;

  public SliceLabelPlacer( ChartItem item )
  {
    target = item;
  }

  public void place( short labelPlacement, int chartx, int charty, int w, int h )
  {
    switch ( labelPlacement )
    {
      case 2:
        // Code 2 centres the label 75% of the way from the centre to the rim point, and code 3
        // centres it halfway. Worked: chartx 100 and w 200 give a centre x of 175. Other codes
        // leave the position unchanged.
        target.left = chartx + ( w - chartx ) * 75 / 100 - target.halfWidth();
        target.top = charty + ( h - charty ) * 75 / 100 - target.halfHeight();
        break;
      case 3:
        target.left = chartx + ( w - chartx ) * 50 / 100 - target.halfWidth();
        target.top = charty + ( h - charty ) * 50 / 100 - target.halfHeight();
        break;
      default:
        break;
    }
  }

  public void updateLine( int chartx, int charty, boolean alignWithinChart )
  {
    if ( !target.hasLeaderLine() )
    {
      return;
    }
    // The line ends at the label's left side when aligned within the chart and at its right side
    // otherwise, at mid height.
    final int startx = alignWithinChart ? target.left : target.right();
    final int starty = target.centerY();
    target.leaderLine.setLine( chartx, charty, startx, starty );
  }

  public void updateLine( int cx, int cy, boolean labelsPositionedAtTop,
          int leftGap, int rightGap, Legend legend, PointList outsideLabelPath )
  {
    if ( !target.hasLeaderLine() )
    {
      return;
    }
    // The dash length equals the label's line height; DASH_ANGLE is the 2-pixel step used for
    // crowding.
    final int DASH_LENGTH = target.metrics.lineHeight;
    final int DASH_ANGLE = 2;
    final int lx = legend.centerX;
    final int ly = legend.centerY;
    final boolean legendAboveMiddle = cy <= ly;
    final boolean align = labelsPositionedAtTop;
    int sx = align ? target.left : target.right();
    int sy = target.centerY();

    // The line is rebuilt from scratch, starting at the rim point.
    target.leaderLine.pointCount = 0;
    target.leaderLine.addPoint( cx, cy );

    int acceleration = 0;
    int ex = cx;
    int ey = cy;
    // make room for neighbouring labels anchored at almost the same height
    for ( ChartItem item = align ? legendAboveMiddle ? target.next
            : target.prev : legendAboveMiddle ? target.prev : target.next;
            Math.abs( item.getEdgeY() - cy ) <= DASH_ANGLE; item = align
            ? legendAboveMiddle ? item.next
            : item.prev : legendAboveMiddle ? item.prev : item.next )
    {
      // Each consecutive neighbour whose edge y is within 2 of cy adds 2, capped so the line stays
      // inside leftGap above the centre or rightGap below it. The neighbour direction depends on
      // align and on which half of the pie the point is in.
      acceleration += DASH_ANGLE;
      if ( legendAboveMiddle && cy - DASH_LENGTH - acceleration < leftGap )
      {
        acceleration = Math.abs( cy - DASH_LENGTH - leftGap );
        break;
      }
      else if ( !legendAboveMiddle && cy + DASH_LENGTH + acceleration > rightGap )
      {
        acceleration = Math.abs( rightGap - cy - DASH_LENGTH );
        break;
      }
    }

    ChartItem item = align ? legendAboveMiddle ? target.next
            : target.prev : legendAboveMiddle ? target.prev : target.next;
    boolean isDashed = false;
    if ( outsideLabelPath == null )
    {
      // The line is a candidate for a direct dash only when the label centre is on the outer side
      // vertically: at or above the rim point in the upper half, at or below it in the lower half.
      isDashed = legendAboveMiddle
              ? cy >= sy
              : cy <= sy;
      acceleration += DASH_LENGTH;
      // On a vertical radius, x stays fixed and ey is still cy here. A dash jumps straight to the
      // label height if both distances are at least DASH_LENGTH; otherwise the line extends by
      // acceleration away from the centre.
      if ( cx == lx )
      {
        ex = cx;
        isDashed = isDashed && ( sx - cx ) * ( sx - cx ) >= DASH_LENGTH
                * DASH_LENGTH && ( ey - sy ) * ( ey - sy ) >= DASH_LENGTH
                * DASH_LENGTH;
        ey = isDashed ? sy : cy
                + ( cy <= ly ? -acceleration : acceleration );
      }
      else if ( cy == ly )
      {
        ey = cy;
        isDashed = isDashed && ( ex - sx ) * ( ex - sx ) >= DASH_LENGTH
                * DASH_LENGTH && ( ey - sy ) * ( ey - sy ) >= DASH_LENGTH
                * DASH_LENGTH;
        ex = isDashed ? sx
                : cx + ( cx <= lx ? -acceleration : acceleration );
      }
      else
      {
        // The earlier branches exclude cx == lx, so the slope is finite; ex is where the radial
        // line meets the label's height.
        double m = (double) ( cy - ly ) / ( cx - lx );
        ey = sy;
        ex = (int) ( 0.5 + cx + ( ey - cy ) / m );

        isDashed = isDashed
                && ( ey - cy ) * ( ey - cy ) + ( ex - cx ) * ( ex - cx ) >= target.metrics.lineHeight * target.metrics.lineHeight
                && ( ey - sy ) * ( ey - sy ) + ( ex - sx ) * ( ex - sx ) >= target.metrics.lineHeight * target.metrics.lineHeight;

        if ( isDashed )
        {
          if ( align && ( ex >= sx ) || !align && ( ex <= sx ) )
          {
            // end the slanted line just beside the pie bounds
            ex = align ? legend.bounds.right() + target.metrics.lineHeight
                    : legend.bounds.left - target.metrics.lineHeight;
            ey = (int) ( 0.5 + m * ( ex - cx ) + cy );
            isDashed = false;
          }
        }
        else
        {
          if ( align )
          {
            // Steps acceleration pixels along the radial direction, right when aligned and left
            // otherwise. Worked: m = 0.75 and acceleration 10 give a divisor of 1.25, so an offset
            // of (8, 6).
            ex = (int) ( 0.5 + acceleration / Math.sqrt( 1 + m * m ) + cx );
            ey = (int) ( 0.5 + m * acceleration
                    / Math.sqrt( 1 + m * m ) + cy );
          }
          else
          {
            ex = (int) ( 0.5 + -acceleration / Math.sqrt( 1 + m
                    * m ) + cx );
            ey = (int) ( 0.5 + m * -acceleration
                    / Math.sqrt( 1 + m * m ) + cy );
          }
        }
      }
    }
    else
    {
      // With a path supplied, its second point is used as the bend.
      ex = outsideLabelPath.xPoints[ 1 ];
      ey = outsideLabelPath.yPoints[ 1 ];
    }

    target.leaderLine.addPoint( ex, ey );

    if ( !isDashed )
    {
      int chartEdgeX = ex;
      // The horizontal run stops one line height outside the pie bounds but never goes back past
      // the bend point.
      int horizontalX = align ? legend.bounds.right() + target.metrics.lineHeight
                : legend.bounds.left - target.metrics.lineHeight;
      if ( align && horizontalX < chartEdgeX || !align
              && horizontalX > chartEdgeX )
      {
        horizontalX = chartEdgeX;
      }

      target.leaderLine.addPoint( horizontalX, ey );
      // The last bend sits DASH_LENGTH outside the label's near edge, at the label's height.
      int lastDashPointX = align ? target.left - DASH_LENGTH
              : target.right() + DASH_LENGTH;
      target.leaderLine.addPoint( lastDashPointX, sy );
    }
    target.leaderLine.addPoint( sx, sy );
  }

  public void moveLine( int mx, int my, int w, int h, int cx, int cy )
  {
    if ( !target.hasLeaderLine() )
    {
      return;
    }
    // Point 1 of the current line is compared with the target; if they are equal, nothing changes.
    final int sx = target.leaderLine.xPoints[ 1 ];
    final int sy = target.leaderLine.yPoints[ 1 ];

    if ( mx == sx && my == sy )
    {
      return;
    }

    final boolean chartStartSelected;
    if ( target.isAutoPlaced() )
    {
      chartStartSelected = false;
    }
    else
    {
      // For a manually placed label, SliceRenderer.isNearStart decides whether the line is kept;
      // auto-placed labels always collapse.
      chartStartSelected = SliceRenderer.isNearStart( mx, my, sx, sy, w, h, cx, cy );
    }

    if ( !chartStartSelected )
    {
      target.leaderLine.setLine( mx, my, mx, my );
    }
  }

  public void startMove( PageSetup pageSetup, int cx, int cy, int r )
  {
    // Reapplies a stored offset, read from the page setup point, as an angle and radius change.
    Point2 point = pageSetup.getPoint();
    moveBy( point.x, point.y, cx, cy, r );
  }

  public void endMove( PageSetup pageSetup, int cx, int cy, int r )
  {
    int dx = 0;
    int dy = 0;

    // How far from the center of pie chart to the label (x1000)
    final int radiusScale = 1000;

    if ( !pageSetup.isCancelled() )
    {
      int tx = target.centerX();
      int ty = target.centerY();
      // dx is the angle change between the label centre and its anchor, rounded half away from
      // zero. dy is the radial change in thousandths of r: a distance 30 larger with r 200 gives
      // 150. A cancelled move stores 0, 0.
      double x = angleBetween( tx, ty, cx, cy ) - anchorAngle( cx, cy );
      dx = x >= 0 ? (int)( x + 0.5 ) : (int)( x - 0.5 );
      double y = radiusScale * ( SliceRenderer.distance( cx, cy, tx, ty ) - anchorDistance( cx, cy ) ) / r;
      dy = y >= 0 ? (int)( y + 0.5 ) :(int)( y - 0.5 );

      moveBy( dx, dy, cx, cy, r );
    }

    pageSetup.setOffset( dx, dy );
  }

  /**
   * Calculates angle between two points relative to the horizontal line.
   * @param p1x point1
   * @param p1y
   * @param p2x point2
   * @param p2y
   * @return angle in degrees
   */
  private static double angleBetween( int p1x, int p1y, int p2x, int p2y )
  {
    // Degrees in -180 to 180, measured in screen coordinates, where y grows downwards.
    double radians = Math.atan2( p1y - p2y, p1x - p2x );
    return radians * 180 / Math.PI;
  }

  private int anchorAngle( int cx, int cy )
  {
    // The angle is truncated to whole degrees, so moves are applied in whole-degree steps.
    return (int) angleBetween( target.anchorX, target.anchorY, cx, cy );
  }

  private int anchorDistance( int cx, int cy )
  {
    return (int) SliceRenderer.distance( cx, cy, target.anchorX, target.anchorY );
  }

  private void moveBy( int dx, int dy, int cx, int cy, int r )
  {
    // How far from the center of pie chart (x, y) that label is placed (radius-relative).
    if ( dx == 0 && dy == 0 )
    {
      return;
    }
    final int radius = r;
    final int radiusScale = 1000;

    int startAngle = anchorAngle( cx, cy );
    int startRadius = anchorDistance( cx, cy );

    int endAngle = startAngle + dx;
    // Worked: startRadius 80, dy 150 and radius 200 give 80 + 30 = 110.
    int endRadius = startRadius + dy * radius / radiusScale;

    // The label is centred on the polar point at endRadius and endAngle around (cx, cy).
    target.left = cx + (int) ( SliceRenderer.offsetX( (double) endRadius, (double) endAngle ) + 0.5 ) - target.halfWidth();
    target.top = cy + (int) ( SliceRenderer.offsetY( endRadius, endAngle ) + 0.5 ) - target.halfHeight();
  }
}
