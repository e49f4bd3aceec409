package com.mirafen.biff;

/**
 * A rectangle of cells given by its corners: a range or a single cell.
 */
public interface RangeLike
{
}
