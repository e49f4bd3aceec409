/*
 * Declares a callback interface whose one method receives a length and a first-element value.
 */
package com.mirafen.grid;

public interface CellSizeListener{

	public void setSize(int length,int firstElement);
}
