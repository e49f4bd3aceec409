/*
 * A row and column pair kept as an element of a point list such as Axis.
 */
package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;

class Span extends AbstractArray{
   int row, col;

   Span(int row, int col){
      this.row = row;
      this.col = col;
   }
}
