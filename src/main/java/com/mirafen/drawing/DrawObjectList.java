package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.EditException;
import com.mirafen.collation.IndexException;
import com.mirafen.collation.NestedArray;

/**
 * Stores an array of drawing objects and applies operations to all of them.
 */
public class DrawObjectList extends NestedArray {
  /**
   * List of actual shapes.
   */
  FormattedCell[] items;

  /**
   * Sheet that holds the shapes.
   */
  Sheet sheet;

  /**
   * @see CellArray#newInstance
   */
  @Override
  public com.mirafen.collation.CellArray newInstance(CopyInfo copyInfo) {
    // The copy wraps a copied sheet and starts empty; the shapes are not carried over here.
    return new DrawObjectList((Sheet) sheet.copy(copyInfo));
  }

  /**
   * Initialize from Selection Set. The primary shape is added last.
   */
  void load(SelectionSet selection) {
    clear();
    FormattedCell primary = selection.getPrimary();

    // Every non-primary shape goes in first, in selection order, so the primary always ends up at
    // the last index.
    for (int i = 0; i < selection.size(); i++) {
      FormattedCell shape = selection.getAt(i);
      if (shape != primary) {
        add((Object) shape);
      }
    }

    // A null primary is skipped, leaving only the other selected shapes.
    if (primary != null)
      add((Object) primary);
  }

  @Override
  protected void setItems(Object[] items) {
    super.setItems(items);
    // Keeps a typed view of the backing array in step with the base class whenever it is replaced.
    this.items = (FormattedCell[]) items;
  }

  /**
   * Returns true if any of the shapes reports an error.
   */
  public boolean hasHit() {
    for (int i = 0; i < size(); i++) {
      try {
        if (getItem(i).isError())
          return true;
      } catch (IndexException e) {
        // An out-of-range index ends the scan with false rather than raising.
        return false;
      }
    }
    return false;
  }

  /**
   * Removes the listed shapes from the sheet and inserts a new container
   * holding them at the position of the last removed shape.
   */
  public ShapeContainer removeMatching(ShapeMoveListener listener)
      throws EditException, CellException {
    sheet.getEnv().flush();
    int index = sheet.getRecordCount();
    ShapeContainer newPositions = new ShapeContainer(sheet);

    // The index is decremented after each removal so the record that slides into slot i is still
    // examined.
    for (int i = 0; i < sheet.getRecordCount(); i++) {
      FormattedCell shape = sheet.getRecord(i);
      if (shape != null && contains(shape)) {
        // After the loop this holds the slot of the last matching record; with no match it stays
        // at the record count, so the container is appended at the end.
        index = i;
        sheet.getCells().children.remove(i--, 1);
        newPositions.transferChild(shape, listener);
      }
    }
    // The container is inserted only after all removals, so the index refers to the shortened
    // record list.
    sheet.insertRecord(newPositions, index);

    sheet.syncWorkbook();
    return newPositions;
  }

  /**
   * Returns the shape at the given index.
   */
  public FormattedCell getItem(int index) throws IndexException {
    if (index < 0 || index >= size()) {
      throw new IndexException();
    }
    return items[index];
  }

  /**
   * Construct from a sheet.
   */
  public DrawObjectList(Sheet sheet) {
    super(FormattedCell.class);
    this.sheet = sheet;
  }

  /**
   * Commits every shape to the sheet.
   */
  public void refreshAll() throws EditException, CellException {
    for (int i = 0; i < size(); i++)
      getItem(i).commitSheet();
  }

  /**
   * Applies the move listener to every shape, last to first.
   */
  public void applyToAll(ShapeMoveListener listener)
      throws EditException, CellException {

    // Walks the raw array rather than size(), so unused trailing slots are skipped by the null
    // check.
    for (int i = items.length; i-- > 0;)
    {
      if (items[i] != null)
        items[i].applyMove(listener);
    }
  }

  /**
   * Construct from a selection.
   */
  public DrawObjectList(SelectionSet selections) {
    super(FormattedCell.class);
    sheet = selections.sheet;
    load(selections);
  }

  /**
   * Commits the row of every shape, last to first.
   */
  public void releaseAll() throws EditException, CellException {
    // Goes from last to first, so the primary shape, loaded last, is committed first.
    for (int i = size(); i-- > 0;)
      getItem(i).commitRow();
  }
}
