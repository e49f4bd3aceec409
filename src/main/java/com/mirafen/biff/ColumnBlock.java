/*
 * Holds a mode value and two point lists, anchors and targets.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;

class ColumnBlock extends AbstractArray {
   int mode;

   Axis anchors = new Axis();

   Axis targets = new Axis();
}
