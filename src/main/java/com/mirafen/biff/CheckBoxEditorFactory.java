package com.mirafen.biff;

import com.mirafen.grid.InputHandler;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.ViewPart;

/**
 * Factory whose shape must be a CheckBoxEditor and whose view is the CheckBoxButton built by
 * createEditor.
 */
public class CheckBoxEditorFactory extends CellEditorFactory {
  public CheckBoxEditorFactory(SheetView sheet, PrintSource body) {
    super(sheet, body);
  }

  public CheckBoxEditor getCheckBoxCell() {
    return (CheckBoxEditor)getShape();
  }

  @Override
  InputHandler createHandler(ShapeObject shape) {
    // Relies on view being the CheckBoxButton that createEditor returns.
    return new CheckBoxEditor.CheckBoxHandler( (CheckBoxEditor.CheckBoxButton) view);
  }

  @Override
  ViewPart createEditor(ShapeObject shape) {
    return new CheckBoxEditor.CheckBoxButton(this);
  }
}
