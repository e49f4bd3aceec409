package com.mirafen.biff;

/**
 * Per-axis flags queried by {@link LayoutMetrics}.
 */
interface VisibilityState
{
  boolean isRowHiddenState(int index);

  boolean isColumnHiddenState(int index);

  boolean isAnyHidden();
}
