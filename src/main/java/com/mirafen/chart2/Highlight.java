package com.mirafen.chart2;

/**
 * The ribbon layout a bar group keeps for its 3-D line charts (see BarGroup.getHighlight); it is
 * released when the group shows no lines any more.
 */
class Highlight extends BarLayout {
  /** Drops the points. */
  void release() {
    reset(0, false);
    finish(false);
  }
}
