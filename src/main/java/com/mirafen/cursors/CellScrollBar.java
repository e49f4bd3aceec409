package com.mirafen.cursors;

import com.mirafen.controls.ScrollTarget;
import com.mirafen.range.RangeState;
import com.mirafen.grid.GridController;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.widget.ScrollBar;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JScrollBar;

/**
 * Implements a scroll bar for the normal viewing context.
 */

public class CellScrollBar extends JScrollBar
  implements ScrollTarget,ScrollBar,AdjustmentListener
{
  transient GridController owner;
  /*
   * The value of the last scroll.
   */
  transient int lastValue=-1;
  /**
   * Model that can commit an adjustment to the owner when the value stops adjusting.
   */
  private class RangeModel extends DefaultBoundedRangeModel
  {
    private boolean adjusting=false;
    @Override
    public void setValueIsAdjusting(boolean value)
    {
      // The superclass call comes first, so the model is out of the adjusting state before the
      // owner commits.
      super.setValueIsAdjusting(value);
      if(adjusting&&!value)
      {
        // need to make the scroll happen
        // after the value is set.
        owner.beginUpdate();
        try
        {
          owner.commitAdjustment(CellScrollBar.this);
        }
        finally
        {
          owner.endUpdate();
        }
      }
      adjusting=value;
    }
    /**
     * Copies value, extent, minimum and maximum from the model being replaced, so the scroll bar
     * keeps its position.
     */
    RangeModel(BoundedRangeModel source)
    {
      super(source.getValue(),source.getExtent(),source.getMinimum(),source
        .getMaximum());
    }
  }
  /*
   * Forwards a change of the scroll bar value to the owner as a scroll of the
   * matching type.
   */
  public void adjustmentValueChanged(AdjustmentEvent event)
  {
    // Repeated events with an unchanged value are dropped. lastValue starts at -1, so the first
    // event passes unless the value is -1.
    if(lastValue==getValue())
    {
      // does not scroll the same value
    }
    else
    {
      lastValue=getValue();
      int adjustType;
      // Increments map to even codes and decrements to odd codes (unit 0 and 1, block 2 and 3).
      // Unknown types are treated like TRACK (4).
      switch(event.getAdjustmentType())
      {
        case AdjustmentEvent.UNIT_INCREMENT:
          adjustType=0;
          break;
        case AdjustmentEvent.UNIT_DECREMENT:
          adjustType=1;
          break;
        case AdjustmentEvent.BLOCK_DECREMENT:
          adjustType=3;
          break;
        case AdjustmentEvent.BLOCK_INCREMENT:
          adjustType=2;
          break;
        case AdjustmentEvent.TRACK:
          adjustType=4;
          break;
        case AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED:
          adjustType=5;
          break;
        default:
          adjustType=4;
          break;
      }
      // The finally block makes endUpdate run even if dispatchScroll throws, so begin and end
      // calls stay paired.
      owner.beginUpdate();
      try
      {
        owner.dispatchScroll(
          this,
          adjustType);
      }
      finally
      {
        owner.endUpdate();
      }
    }
  }
  /**
   * Constructs a scroll bar without an owner
   */
  public CellScrollBar()
  {
    // No owner is set and no adjustment listener is added, so value changes are not forwarded.
    setModel(new RangeModel(getModel()));
  }
  /**
   * Constructs a scroll target for a particular control. The owner performs
   * the scrolling when the scroll bar is adjusted.
   */
  public CellScrollBar(GridController owner,boolean vertical)
  {
    super(vertical?JScrollBar.VERTICAL:JScrollBar.HORIZONTAL);
    setModel(new RangeModel(getModel()));
    this.owner=owner;
    addAdjustmentListener(this);
  }
  /**
   * Moves the control.
   */
  public void setBoundsWithClip(
    int x,
    int y,
    int cx,
    int cy,
    int clipX1,
    int clipY1,
    int clipX2,
    int clipY2)
  {
    // The clip arguments are ignored; only the bounds are applied.
    setBounds(x,y,cx,cy);
  }
  /**
   * Retrieves the bounds of the control.
   */
  public void getBounds(ClipRect clipRect)
  {
    Rectangle bounds=getBounds();
    clipRect.setRect(bounds.x,bounds.y,bounds.width,bounds.height);
  }
  /*
   * Retrieves the raw scrolling range for this scroll bar
   */
  @Override
  public int getMaximum()
  {
    return super.getMaximum();
  }
  @Override
  public int getMinimum()
  {
    return super.getMinimum();
  }
  @Override
  public int getVisibleAmount()
  {
    return super.getVisibleAmount();
  }
  @Override
  public void setValues(int value,int visibleAmount,int minimum,int maximum)
  {
    super.setValues(value,visibleAmount,minimum,maximum);
  }
  /**
   * Associates this scroll target with a scroll state.
   */
  public void bindModel(RangeState range)
  {
    // The range's model (a ProxyRangeModel) replaces the RangeModel
    // set by the constructor.
    setModel(range.getModel());
  }
  public void destroy(){
  }
  public boolean isFocus(){
    return false;
  }
}
