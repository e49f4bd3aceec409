package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

/**
 * Base of a sheet window's view state: how the state is copied (an empty copy made by
 * copyForContext, then filled by copyState), and what a view gives its sheet when it is set up
 * (its flags, and initialize, which puts the panes on their first cells).
 */
abstract class BaseView extends AbstractArray
{
  BaseView()
  {
  }

  protected BaseView(BaseView source, CopyInfo info)
  {
    super(source, info);
  }

  @Override
  protected final CellArray createCopy(CopyInfo info)
  {
    return copyForContext(info);
  }

  /** an empty view of the same kind for the copy described by info */
  protected abstract CellArray copyForContext(CopyInfo info);

  @Override
  protected void copyState(CopyableValue value, CopyInfo info)
  {
    super.copyState(value, info);
  }

  /** the selection flags the view was made with */
  abstract int getBaseFlags();

  /** puts the view on its first cells once its sheet is set up */
  abstract void initialize();
}
