/*
 * Claims chart types 6, 7 and 10 unless the layout is fixed, creates the matching group for each,
 * and paints in a set order: prepare (only when a SizeProvider is given), background, groups,
 * labels, then selection. The ViewScaler it owns tracks interactive scaling. beginScaling starts
 * it and refreshes only if it became active, endScaling stops it, layout commits it after reading
 * the plot bounds, and reset clears it together with the base state. For type 10 holders the
 * selection pass also reaches into each group's SliceGroup, and saveState records every group's
 * legend centre and radius before the base state is saved.
 */
package com.mirafen.chart;

import com.mirafen.textlayout.SizeProvider;
import com.mirafen.graphics.ViewState;

class ChartHolder extends Layout
{
  ViewScaler scaler = new ViewScaler( this );

  ChartHolder( GridView gridView )
  {
    super( gridView );
  }

  @Override
  public boolean supports( short defaultChartType )
  {
    // Any other type, or a fixed layout, is refused, so createGroup should only see 6, 7 or 10; it
    // returns null for anything else.
    return ( defaultChartType == 6 || defaultChartType == 7
            || defaultChartType == 10 ) && !isFixed();
  }

  @Override
  public ChartGroup createGroup( short chartType )
  {
    switch ( chartType )
    {
      case 6:
        return new PieChart( gridView );

      case 10:
        return new PieChartGroup( gridView );

      case 7:
        return new CircularChart( gridView );

      default:
        return null;
    }
  }

  @Override
  public void paint( SizeProvider sz, CellEditState editState )
  {
    // With a null SizeProvider prepare is skipped but every paint pass still runs with null, and
    // paintSelection then takes its null branch.
    final boolean doOnSheetScrolled = sz != null;
    if ( doOnSheetScrolled )
    {
      prepare( sz );
    }
    paintBackground( sz, editState );
    paintGroups( sz, editState );
    paintLabels( sz, editState );
    paintSelection( sz, editState );
  }

  /**
   * The scaler keeps the plot rectangle before the pies are laid out: a single pie is centred in
   * it (see ViewScaler.layoutSeriesInto).
   */
  @Override
  public void layout( SizeProvider sz )
  {
    // The plot bounds are read into this holder before commit so the scaler keeps the current
    // rectangle, and commit comes before super.layout, which lays the groups out.
    view.getPlotBounds( this );
    scaler.commit();
    super.layout( sz );
  }

  @Override
  public void reset()
  {
    super.reset();
    scaler.reset();
  }

  @Override
  public boolean isScaling()
  {
    return this.scaler.isActive();
  }

  @Override
  public void beginScaling( SizeProvider sizeProvider )
  {
    scaler.start();
    // start need not leave the scaler active; only an active scaler triggers the refresh.
    if ( isScaling() )
    {
      refresh( sizeProvider );
    }
  }

  @Override
  public void endScaling( SizeProvider sizeProvider )
  {
    scaler.stop();
  }

  @Override
  void saveState( SizeProvider sz )
  {
    // store centre and radius of each pie

    final int gc = getGroupCount();
    for ( int c = 0; c < gc; c++ )
    {
      Legend legend = getGroup( c ).getPlacement();
      // The PIE_GROUP state is fetched for each group and set to index c, so each pie's centre and
      // radius are stored under its own index.
      ViewState variable =
              getState( StateKeys.PIE_GROUP );
      variable.setIndex( c );
      variable.put( legend.centerX, legend.centerY, "center", true );
      variable.put( legend.radiusX, legend.radiusY, "radius", false );
    }
    super.saveState( sz );
  }

  @Override
  void paintSelection( SizeProvider sz, CellEditState editState )
  {
    super.paintSelection( sz, editState );

    // Only type 10 holders are expected to contain PieChartGroup instances; the casts below rely
    // on this check.
    if ( !isPieGroup() )
    {
      return;
    }

    if ( sz == null )
    {
      if ( editState.isMultiple() )
      {
        paintGroupSelection( editState );
      }
      else
      {
        final int gc = getGroupCount();
        for ( int c = 0; c < gc; c++ )
        {
          // The cast assumes createGroup made every group of a type 10 holder a PieChartGroup.
          PieChartGroup pieChartGroup = (PieChartGroup) getGroup( c );
          SliceGroup sliceGroup = pieChartGroup.getSliceGroup();
          if ( sliceGroup.isSelected() )
          {
            sliceGroup.showSelection( editState );
          }
        }
      }
    }
    else
    {
      // refresh every item of each slice group
      final int pieCount = getGroupCount();
      // With sizes available, every slice-group item is refreshed, selected or not, instead of
      // showing handles.
      for ( int p = 0; p < pieCount; p++ )
      {
        SliceGroup sliceGroup = ( (PieChartGroup) getGroup( p ) ).getSliceGroup();
        for ( int s = 0, sc = sliceGroup.getSliceCount(); s < sc; s++ )
        {
          ChartItem item = sliceGroup.getEntry( s );
          item.refresh( sz );
        }
      }
    }
  }

  // ==============================================
  // private methods
  // ==============================================

  private boolean isPieGroup()
  {
    return getChartType() == 10;
  }
}
