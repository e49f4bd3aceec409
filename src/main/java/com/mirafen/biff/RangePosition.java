/*
 * Plain holder for a range's minimum and maximum per axis and its start cell.
 */
package com.mirafen.biff;

class RangePosition
{
  int minY, minX, maxY, maxX;

  int startY, startX;
}
