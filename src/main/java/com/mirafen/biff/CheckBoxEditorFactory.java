/*
 * Drawing view for a check-box shape: it hands out the shape as a CheckBoxEditor and builds its
 * CheckBoxButton helper and the CheckBoxHandler that wraps that helper.
 */
package com.mirafen.biff;

import com.mirafen.grid.PrintSource;
import com.mirafen.grid.ShapeUI;
import com.mirafen.grid.UIHelper;

public class CheckBoxEditorFactory extends ShapeView {
  public CheckBoxEditorFactory(Grid sheet, PrintSource body) {
    super(sheet, body);
  }

  public CheckBoxEditor getCheckBoxCell() {
    // Throws ClassCastException when the view's shape is not a CheckBoxEditor.
    return (CheckBoxEditor)getShape();
  }

  @Override
  ShapeUI createUI(BaseShape shape) {
    // Relies on helper being the CheckBoxButton that createHelper returns.
    return new CheckBoxEditor.CheckBoxHandler( (CheckBoxEditor.CheckBoxButton) helper);
  }

  @Override
  UIHelper createHelper(BaseShape shape) {
    return new CheckBoxEditor.CheckBoxButton(this);
  }
}
