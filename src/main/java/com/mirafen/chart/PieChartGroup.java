/*
 * A type 10 pie paired with a second plot, the SliceGroup, which this group creates and to which
 * it forwards plot area, prepare, format, layout, drawing and selection. Context, shape and entry
 * indices span both plots: an index below getSliceCount() addresses this pie's slices, and a
 * higher index addresses the slice group after that count is subtracted. Layout runs in order:
 * this pie, then the slice group, then the two border lines joining this pie's last slice to the
 * second plot. Those lines exist only while the group's line format is visible, and countVisible
 * and copyVisibleTo must agree on the shown items of both plots.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.PointList;
import com.mirafen.graphics.Rect;

import com.mirafen.textlayout.SizeProvider;
import com.mirafen.collation.ObjectArray;

class PieChartGroup extends PieChart
{
  private SliceGroup sliceGroup;
  private BorderLine borderLine;

  PieChartGroup( GridView gridView )
  {
    super( gridView );    
    sliceGroup = new SliceGroup( gridView, this );
  }

  @Override
  public void setPlotArea( Rect targetRectangle )
  {
    super.setPlotArea( targetRectangle );
    sliceGroup.setPlotArea( targetRectangle );
  }

  @Override
  public boolean accepts( CellBorderInfo borderInfo )
  {
    return borderInfo.getChartType() == 10;
  }

  @Override
  public void hitTestEntry( CellEditState editState, ChartItem newSelectedItem )
  {   
    boolean hit = false;
    final Object object = editState.getSelection();
    // A group selection, or a selection that is the view of either chart, is a hit at once;
    // otherwise the slice point views of this pie and then of the slice group are checked.
    if ( editState.isGroupSelection() || object == chart.getView() || object == sliceGroup.chart.getView() )
    {
      hit = true;
    }

    if ( !hit )
    {
      for ( int slice = 0; slice < getSliceCount(); slice++ )
      {
        if ( object == getPoint( slice ).getView() )
        {
          hit = true;
          break;
        }
      }
    }

    if ( !hit )
    {
      for ( int slice = 0; slice < sliceGroup.getSliceCount(); slice++ )
      {
        if ( object == sliceGroup.getPoint( slice ).getView() )
        {
          hit = true;
          break;
        }
      }
    }

    if ( hit )
    {
      editState.setResult( newSelectedItem );   
    }
    else
    {
      // With no hit, the drawer layout takes over the hit test for this group.
      getDrawer().hitTest( editState, this );
    }
  }


  @Override
  public void hitTestItem( CellEditState editState, ChartContext newSelectedContext )
  {    
    boolean hit = false;
    // A null context leaves hit false, so the chart itself is selected.
    if ( newSelectedContext != null )
    {
      final Object object = editState.getSelection();
      // Compares the charts and points themselves, not their views as hitTestEntry does.
      if ( editState.isGroupSelection() || object == chart
              || object == sliceGroup.chart )
      {
        hit = true;
      }

      if ( !hit )
      {
        for ( int slice = 0; slice < getSliceCount(); slice++ )
        {
          if ( object == getPoint( slice ) )
          {
            hit = true;
            break;
          }
        }
      }

      if ( !hit )
      {
        for ( int slice = 0; slice < sliceGroup.getSliceCount(); slice++ )
        {
          if ( object == sliceGroup.getPoint( slice ) )
          {
            hit = true;
            break;
          }
        }
      }
    }

    if ( hit )
    {
      editState.setResult( newSelectedContext );
    }
    else
    {
      editState.setResult( this );   // select the chart.
    }
  }

  public SliceGroup getSliceGroup()
  {
    return sliceGroup;
  }

  @Override
  public void prepare( SizeProvider sizeProvider )
  {
    super.prepare( sizeProvider );
    sliceGroup.prepare( sizeProvider );
  }

  @Override
  public ChartContext getContext( int index )
  {
    return contextAt( index );
  }

  @Override
  public PointList getShape( int point )
  {
    // Example: with 4 slices here, point 5 maps to slice 1 of the slice group.
    if ( point >= getSliceCount() )
    {
      return sliceGroup.getSlice( point - getSliceCount() );
    }
    else
    {
      return getSlice( point );
    }
  }

  @Override
  public int getShapeCount()
  {
    return getContextCount();
  }

  @Override
  public int getContextCount()
  {
    return getSliceCount() + sliceGroup.getSliceCount();
  }

  public ChartContext contextAt( int slice )
  {
    // Uses the same split as getShape, so contexts, shapes and entries share one index space of
    // getContextCount() items.
    return slice < getSliceCount() ?
            getSliceContext( slice ) : sliceGroup.getSliceContext( slice - getSliceCount() );
  }

  @Override
  public ChartItem getEntry( int slice )
  {
    ChartContext context = contextAt( slice );
    // An index with no context yields a null entry.
    return context != null ? context.item : null;
  }

  public void attach( CellBorderInfo sheet, boolean includeSlice )
  {
    // The pie itself always attaches with true; only the slice group depends on includeSlice, and
    // it attaches with false.
    super.attach( sheet, true );
    keepPoints( false );
    if ( includeSlice )
    {
      sliceGroup.attach( sheet, false );
    }
  }

  @Override
  public int getStartAngle()
  {
    final ChartSeries series = getLastSeries();
    // Worked: last series total 25 and totalWeight 120 give 75 degrees, which returns 37 because
    // the cast to int comes before the halving. A hidden series gives 0, and a totalWeight of zero
    // or less gives 360, so 180.
    double angle = series.isHidden() ? 0 :
            legend.totalWeight > 0 ? 360 * ( series.getTotal() / legend.totalWeight ) : 360;
    return (int) angle / 2;
  }

  @Override
  int countVisible()
  {
    // Must count exactly what copyVisibleTo writes, since that sizes the list from this count.
    int z = 0;
    // Counts downwards, which does not affect the total; each shown item of either plot adds one.
    for ( int slice = getSliceCount(); slice-- > 0; )
    {
      ChartItem item = getEntry( slice );
      if ( item.isShown() )
      {
        z++;
      }
    }
    for ( int slice = sliceGroup.getSliceCount(); slice-- > 0; )
    {
      ChartItem item = sliceGroup.getEntry( slice );
      if ( item.isShown() )
      {
        z++;
      }
    }

    return z;
  }

  @Override
  public void applyFormat( CellBorderInfo borderInfo )
  {
    super.applyFormat( borderInfo );
    // The slice group is formatted with false, after this pie.
    sliceGroup.applyFormat( borderInfo, false );

    // Each applyFormat syncs the border line with the line format: it is created once when visible
    // and absent, reformatted on every call, and disposed and cleared when hidden.
    LayoutState layoutState = getGroupFormat().getLineFormat();

    if ( layoutState.isVisible() )
    {
      if ( !hasBorderLine() )
      {
        borderLine = new BorderLine( sheet,
                1073741840, (short) 15, true, false );
      }
      borderLine.setFormat( layoutState );
      // Two lines: index 0 and index 1, both filled by updateBorderLine.
      borderLine.setLineCount( 2 );
    }
    else
    {
      if ( hasBorderLine() )
      {
        borderLine.dispose();
        borderLine = null;
      }
    }
  }

  /** Draws the first pie, then the second plot beside it. */
  @Override
  public void onDraw( SizeProvider graphics )
  {
    super.onDraw( graphics );
    sliceGroup.onDraw( graphics );
  }

  /** The layout passes lay groups out through onUpdate: both pies and the lines between them. */
  @Override
  public void onUpdate( SizeProvider sizeProvider )
  {
    layout( sizeProvider );
  }

  @Override
  public void layout( SizeProvider sizeProvider )
  {
    Layout r = getDrawer();
    // Nothing is laid out until the drawer has a positive box, so the previous geometry is kept
    // until then.
    if ( r.boxWidth > 0 && r.boxHeight > 0 )
    {
      // updateBorderLine reads slice geometry from both plots, so it must run after both layouts.
      layoutPie( sizeProvider );    
      sliceGroup.layout( sizeProvider );
      updateBorderLine();
    }
  }

  @Override
  void collectSelection( CellEditState editState )
  {
    super.collectSelection( editState );
    sliceGroup.collectSelection( editState );
  }

  @Override
  void showSelection( CellEditState editState )
  {
    super.showSelection( editState );
    sliceGroup.showSelection( editState );
  }

  @Override
  void paintOverlay( SizeProvider sizeProvider, CellEditState editState )
  {
    // paint the border lines while this group is selected
    if ( isSelected() && hasBorderLine() )
    {
      // begin and end bracket the border-line paint.
      begin( sizeProvider );
      this.borderLine.paint( sizeProvider, editState );
      end( sizeProvider );
    }
  }

  @Override
  void copyVisibleTo( ChartBuffer buffer )
  {
    // The list is sized from countVisible first, then filled in the same order and with the same
    // isShown test, so offset ends exactly at that size.
    ObjectArray model = buffer.getItems();

    // size the list for the shown items of both pies
    model.setSize( countVisible(), true );

    // add the shown items of the pie, then those of the slice group
    int offset = 0;
    for ( int slice = 0; slice < getSliceCount(); slice++ )
    {
      ChartItem item = getEntry( slice );
      if ( item.isShown() )
      {
        model.set( offset++, item );
      }
    }

    for ( int slice = 0; slice < sliceGroup.getSliceCount(); slice++ )
    {
      ChartItem item = sliceGroup.getEntry( slice );
      if ( item.isShown() )
      {
        model.set( offset++, item );
      }
    }
  }

  // ==========================================
  // private methods
  // ==========================================

  private Legend getSliceLegend()
  {
    return sliceGroup.legend;
  }

  private ChartSeries getLastSeries()
  {
    return chart.getOrCreateSeries( chart.getSeriesCount() - 1 );
  }

  /** Bar of pie: the second plot is a stacked bar, the series lines end at its corners. */
  private boolean isHorizontal()
  {
    return getGroupFormat().barOfPie;
  }

  private boolean hasBorderLine()
  {
    return borderLine != null;
  }

  private void layoutPie( SizeProvider sizeProvider )
  {
    legend.measure( sizeProvider );
    getViewState().layoutSeriesInto( legend, sizeProvider );
    Rect rect = legend.bounds;

    // Worked: a 300 by 200 box with a second-pie size of 150 gives setHeight true and minVal
    // 100*200/150 = 133; the square is 133 by 133 and its top moves down by 33. A size of 100 or
    // less keeps the shorter side.
    int resizeRatio = getGroupFormat().getSecondPieSize();
    boolean setHeight = rect.boxHeight < rect.boxWidth;
    int minVal = setHeight ? rect.boxHeight : rect.boxWidth;
    if ( resizeRatio > 100 )
    {
      minVal = 100 * minVal / resizeRatio;
    }
    // make the plot area a square centred on the old one
    if ( setHeight )
    {
      rect.setBounds( rect.left, rect.top - ( minVal - rect.boxHeight ) / 2, minVal, minVal );
    }
    else
    {
      rect.setBounds( rect.left - ( minVal - rect.boxWidth ) / 2, rect.top, minVal, minVal );
    }

    layoutSlices( sizeProvider, true );

    // The last slice of this pie, the one joined to the second plot, is drawn again with a final
    // argument of 0 only when the slice group has a positive total weight.
    if ( getSliceLegend().totalWeight > 0 )
    {
      this.drawSlice( sizeProvider, getSliceItem( getSliceCount() - 1 ), getSlice( getSliceCount() - 1 ), 0 );
    }
  }

  private void updateBorderLine()
  {
    if ( !hasBorderLine() )
    {
      return;
    }

    // chartspace is this pie's plot area, while legend below is the slice group's legend.
    Rect chartspace = this.legend.bounds;
    PieSlice slice = getSlice( getSliceCount() - 1 );
    Legend legend = getSliceLegend();

    // Lines are computed only when the slice group has weight and the last slice's bounds cross
    // the left or right edge of the second plot; otherwise both lines collapse to this pie's
    // centre.
    if ( getSliceLegend().totalWeight > 0 && ( slice.getBounds().left < legend.bounds.left
            || slice.getBounds().right() > legend.bounds.right() ) )
    {
      // Four points are taken from the sheet here and released together below, so every exit from
      // this branch must keep that pairing.
      Point2 p1 = sheet.obtainPoint();
      Point2 p2 = sheet.obtainPoint();
      Point2 p3 = sheet.obtainPoint();
      Point2 p4 = sheet.obtainPoint();
      int p1x = slice.xPoints[ 1 ];
      int p2x = slice.xPoints[ slice.pointCount - 1 ];
      int p1y = slice.yPoints[ 1 ];
      int p2y = slice.yPoints[ slice.pointCount - 1 ];
      boolean leftOfChart = slice.getBounds().left < legend.bounds.left;

      p1.x = p1x;
      p2.x = p2x;
      p1.y = p1y;
      p2.y = p2y;
      // Bar of pie: p3 goes to the top of the second plot and p4 to its bottom, on the left edge
      // when the slice lies left of the plot and on the right edge otherwise. Pie of pie: both go
      // to the plot's centre x, with p3 at centre y and p4 at the bottom.
      p3.x = p4.x = isHorizontal() ? leftOfChart
              ? legend.bounds.left : legend.bounds.right() : legend.bounds.centerX();
      p3.y = isHorizontal() ? legend.bounds.top : legend.bounds.centerY();
      p4.y = legend.bounds.bottom();

      SliceGroup sliceGroup = getSliceGroup();
      int gap = sliceGroup.getGroupFormat().getGapWidth();

      int left = slice.xPoints[ 0 ];
      int top = slice.yPoints[ 0 ];
      // Worked: halfWidth 100 and gap 100 give 100 - 100*100/200 = 50; a gap of 0 or less keeps
      // 100.
      int right = gap <= 0 ? chartspace.halfWidth()
              : chartspace.halfWidth() - gap * chartspace.halfWidth() / (gap + 100);

      if ( isHorizontal() )
      {
        // When point 0 of the slice lies horizontally inside the second plot, no tangent is taken
        // and both lines become zero length.
        if ( slice.xPoints[ 0 ] >= legend.bounds.left
                && slice.xPoints[ 0 ] <= legend.bounds.right() )
        {
          // collapse both lines to the centre of the pie
          p3.x = p4.x = p2.x = p1.x = chartspace.centerX();
          p3.y = p4.y = p2.y = p1.y = chartspace.centerY();
        }
        else
        {
          // tangent writes its results into its last two points: p1 and p3 for one side, then p2
          // and p4 for the other, with leftOfChart flipped.
          SliceRenderer.tangent( left, top, p3.x, p3.y, right,
                  0, leftOfChart, p1, p3 );
          SliceRenderer.tangent( left, top, p4.x, p4.y, right,
                  0, !leftOfChart, p2, p4 );
          // If either start point lands outside the slice bounds, both starts revert to the slice
          // edge points while the computed ends are kept.
          if ( !slice.getBounds().contains( p1.x, p1.y )
                  || !slice.getBounds().contains( p2.x, p2.y ) )
          {
            // fall back to the edge points of the slice
            p1.x = p1x;
            p2.x = p2x;
            p1.y = p1y;
            p2.y = p2y;
          }
        }
      }
      else
      {
        int legendLeft = legend.bounds.centerX();
        int legendTop = legend.bounds.centerY();
        // The same gap formula as right, applied to the second plot's half width.
        int gapInPixels = gap <= 0 ? legend.bounds.halfWidth()
                : legend.bounds.halfWidth() - gap * legend.bounds.halfWidth() / (gap + 100);
        // When the slice reaches past the right edge of the second plot, the tangents start
        // directly from the slice edge points.
        if ( slice.getBounds().right() > legend.bounds.right() )
        {
          SliceRenderer.tangent( p1x, p1y, legendLeft, legendTop, 0, gapInPixels, leftOfChart, p1, p3 );
          SliceRenderer.tangent( p2x, p2y, legendLeft, legendTop, 0, gapInPixels, !leftOfChart, p2, p4 );
        }
        else
        {
          SliceRenderer.tangent( left, top, legendLeft, legendTop, right,
                  gapInPixels, leftOfChart, p1, p3 );
          SliceRenderer.tangent( left, top, legendLeft, legendTop, right,
                  gapInPixels, !leftOfChart, p2, p4 );

          if ( !slice.getBounds().contains( p1.x, p1.y )
                  || !slice.getBounds().contains( p2.x, p2.y ) )
          {
            // start the lines at the edge points of the slice instead
            p1.x = p1x;
            p2.x = p2x;
            p1.y = p1y;
            p2.y = p2y;

            SliceRenderer.tangent( p1x, p1y, legendLeft, legendTop, 0, gapInPixels, leftOfChart, p1, p3 );
            SliceRenderer.tangent( p2x, p2y, legendLeft, legendTop, 0, gapInPixels, !leftOfChart, p2, p4 );
          }
        }

        if ( getGroupFormat().isLinked() )
        {
          // end the lines at the slices of the slice group that the angles fall into
          double p1xy = SliceRenderer.angle( p3.x, p3.y, legendLeft, legendTop ) + 360;
          double p2xy = SliceRenderer.angle( p4.x, p4.y, legendLeft, legendTop );
          double start = sliceGroup.getStartAngle();
          SeriesRange total = sliceGroup.getValues( false );
          for ( int i = 0; i < sliceGroup.getSliceCount(); i++ )
          {
            // The legend here is the slice group's. Worked: a value of 30 against totalWeight 120
            // spans 90 degrees.
            double range = 360 * ( total.get( i ).getValue() / legend.totalWeight );
            double a1 = start;
            double a2 = start + range;
            // Wrap handling: start 400 with range 30 gives 40 to 70, and start 350 with range 30
            // gives -10 to 20.
            if ( a1 >= 360 )
            {
              a1 %= 360;
              a2 %= 360;
            }
            if ( a2 >= 360 )
            {
              a1 -= 360;
              a2 %= 360;
            }
            boolean pie1Extended = false;
            // A line end is retargeted to a slice only when there is a gap or that slice is
            // exploded.
            if ( gap > 0 || sliceGroup.getPoint( i ).getExplosion() > 0 )
            {
              if ( p1xy >= a1 && p1xy <= a2 )
              {
                PieSlice topSliceOfSliceGroup =
                        sliceGroup.getSlice( i );
                SliceRenderer.tangent( p1.x, p1.y, topSliceOfSliceGroup.xPoints[ 0 ],
                        topSliceOfSliceGroup.yPoints[ 0 ], 0, gapInPixels, leftOfChart, p1, p3 );
                pie1Extended = true;
                if ( !topSliceOfSliceGroup.getBounds().contains( p3.x, p3.y ) )
                {
                  if ( leftOfChart )
                  {
                    p3.x = topSliceOfSliceGroup.xPoints[ 1 ];
                    p3.y = topSliceOfSliceGroup.yPoints[ 1 ];
                  }
                  else
                  {
                    p3.x = topSliceOfSliceGroup.xPoints[ topSliceOfSliceGroup.pointCount - 1 ];
                    p3.y = topSliceOfSliceGroup.yPoints[ topSliceOfSliceGroup.pointCount - 1 ];
                  }
                }
              }
              if ( p2xy >= a1 && p2xy <= a2 )
              {
                PieSlice slice2 = sliceGroup.getSlice( i );
                SliceRenderer.tangent( p2.x, p2.y,
                        slice2.xPoints[ 0 ], slice2.yPoints[ 0 ],
                        0, gapInPixels, !leftOfChart, p2, p4 );
                if ( !slice2.getBounds().contains( p4.x, p4.y ) )
                {
                  if ( leftOfChart && !pie1Extended )
                  {
                    p4.x = slice2.xPoints[ slice2.pointCount - 1 ];
                    p4.y = slice2.yPoints[ slice2.pointCount - 1 ];
                  }
                  else
                  {
                    p4.x = slice2.xPoints[ 1 ];
                    p4.y = slice2.yPoints[ 1 ];
                  }
                }
              }
            }

            // start advances for every slice, matched or not, so later ranges stay correct.
            start += range;
          }
        }
      }
      borderLine.setLine( 0, p1.x, p1.y, p3.x, p3.y );
      borderLine.setLine( 1, p2.x, p2.y, p4.x, p4.y );

      sheet.releasePoints( 4 );

    }
    else
    {
      // Both lines shrink to zero length at the centre of this pie's plot, so nothing visible is
      // drawn.
      int x = chartspace.centerX();
      int y = chartspace.centerY();
      borderLine.setLine( 0, x, y, x, y );
      borderLine.setLine( 1, x, y, x, y );
    }
  }

  @Override
  public Label createItemLabel( Frame frame, ChartContext chartContext )
  {
    return super.createItemLabel( frame, chartContext );
  }

  @Override
  public void attach( CellBorderInfo sheet )
  {
    // The one-argument attach always includes the slice group.
    attach( sheet, true );
  }

  @Override
  public void attach( CellBorderInfo sheet, int row )
  {
    super.attach( sheet, row );
  }

  @Override
  public boolean isValid()
  {
    return super.isValid();
  }
}
