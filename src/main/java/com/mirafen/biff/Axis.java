/*
 * A list of Span points: addPoint wraps a row and column in a new Span and appends it, and
 * getPoint reads one back by index.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.NestedArray;

class Axis extends NestedArray{

	Axis() {
		super(Span.class);
	}
	
   void addPoint( int row, int col) throws CellException{
	  Span span = new Span( row, col);
      add((Object)span);
	}
	
	Span getPoint( int index){
		return (Span)elements[index];
	}
}
