/*
 * Declares the four margin keys used by ShapeMargins. Each IdGenerator call returns the next value
 * of one static counter shared by every instance, starting at 0.
 */
package com.mirafen.drawing;

import com.mirafen.util.AttributeSet;

public interface ShapeAttribute extends AttributeSet {

  final ShapeAttribute.IdGenerator LEFT = new ShapeAttribute.IdGenerator();
  final ShapeAttribute.IdGenerator RIGHT = new ShapeAttribute.IdGenerator();
  final ShapeAttribute.IdGenerator TOP = new ShapeAttribute.IdGenerator();
  final ShapeAttribute.IdGenerator BOTTOM = new ShapeAttribute.IdGenerator();

  final class IdGenerator extends AttributeSet.Key {
    private static int nextId = 0;

    @Override
    public int nextIndex() {
      return nextId++;
    }
  }

}
