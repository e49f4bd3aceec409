package com.mirafen.cursors;

import com.mirafen.controls.Releasable;

import java.awt.Panel;

/**
 * Holds a reference to a panel that can be released.
 */

public abstract class ComponentHolder
  implements Releasable
{
  public Panel panel;
  
  /**
   * Create a custom control based an underlying panel
   */
  public ComponentHolder(Panel panel){
    this.panel=panel;
  }

  /**
   * Detaches the panel from this holder.
   */
  public void release()
  {
    // Only the reference is dropped. The panel itself is not disposed here, and panel is null
    // afterwards.
    panel=null;
  }
}
