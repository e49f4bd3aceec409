package com.mirafen.pivot;

import com.mirafen.biff.Range;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.core.CopyableRecord;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;

/**
 * This class represents a conditional rule associated with a range of cells.
 * The rule is made of child filters and has a kind that decides how it is
 * applied to a cell.
 */
public class CellCondition extends CopyableRecord {
  private final boolean            negated;

  private final boolean            single;

  private final short              kind;

  transient int                    index;

  private final Range          range;

  private int                      offset;

  private short                    level;

  private boolean                  hidden;

  private boolean                  enabled;

  private boolean                  dirty;

  private boolean                  startsOpen;

  private boolean                  endsOpen;

  private boolean                  matchAll;

  private boolean                  locked;

  private int                      count    = 0;

  private PivotFilter[] children = new PivotFilter[2];

  private PivotFilter[] snapshot;

  private ConditionHandler         handler;

  private final PivotArea owner;

  private PivotField         target;

  private int                      position;

  private CellCondition(PivotArea owner, boolean single,
      boolean matchAll, short kind) {
    this(owner, single, false, matchAll, kind);
  }

  private CellCondition(PivotArea owner, boolean single,
      boolean negated, boolean matchAll, short kind) {
    super();
    this.owner = owner;
    this.single = single;
    this.negated = negated;
    this.matchAll = matchAll;
    this.kind = kind;
    // Every bound starts at -1 until the setters assign the range.
    range = new Range(-1, -1, -1, -1);
  }

  private CellCondition(PivotArea owner, boolean matchAll, short kind) {
    this(owner, false, matchAll, kind);
  }

  /**
   * Creates an empty cell condition for a range selection.
   */
  public static CellCondition createSpan(PivotArea owner,
      boolean single) {
    CellCondition obj = new CellCondition(owner, single, false,
        (short) 6);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Creates an empty cell condition for a simple cell.
   */
  public static CellCondition createCell(PivotArea owner) {
    CellCondition obj = new CellCondition(owner, false, false,
        (short) 1);
    return obj;
  }

  /**
   * Creates an empty cell condition for a simple hidden cell.
   */
  public static CellCondition createHidden(PivotArea owner) {
    CellCondition obj = new CellCondition(owner, false, true,
        (short) 1);
    obj.setHidden(true);
    return obj;
  }

  /**
   * Creates an empty hidden cell condition for a simple cell.
   */
  public static CellCondition createFlagged(PivotArea owner,
      boolean single, boolean matchAll) {
    CellCondition obj = new CellCondition(owner, single, matchAll,
        (short) 1);
    obj.setHidden(true);
    return obj;
  }

  public static CellCondition createFull(PivotArea area,
      boolean single, boolean negated, boolean matchAll) {
    CellCondition obj = new CellCondition(area, single, negated, matchAll,
        (short) 1);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Creates an empty cell condition for a linked cell.
   */
  public static CellCondition createLinked(PivotArea owner,
      boolean single) {
    CellCondition obj = new CellCondition(owner, single, false, false,
        (short) 2);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Kind 5 is the only kind whose stored target seeds resolveTarget.
   */
  public static CellCondition createTargeted(PivotArea owner, TargetField target) {
    CellCondition obj = new CellCondition(owner, false, false,
        (short) 5);
    obj.target = target;
    obj.setEnabled(true);
    return obj;

  }

  /**
   * Creates an empty cell condition with the given level and offset.
   */
  public static CellCondition createLevel(PivotArea owner, short level,
      int offset) {
    CellCondition obj = new CellCondition(owner, false, false, (short) 16);
    obj.level = level;
    obj.offset = offset;
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Creates an empty cell condition with the given level.
   */
  public static CellCondition createLevelOnly(PivotArea owner, short level) {
    CellCondition obj = new CellCondition(owner, false, false,
        (short) 17);
    obj.level = level;
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Creates an empty cell condition for a selected cell.
   */
  public static CellCondition createSelection(PivotArea owner,
      boolean single) {
    CellCondition obj = new CellCondition(owner, single, false,
        (short) 4);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Creates an empty cell condition for a range selection.
   */
  /**
   * The condition of the data area: locked and hidden as the flags say.
   */
  public static CellCondition createRange(PivotArea owner, boolean locked, boolean hidden) {
    CellCondition c = createRange(owner);
    c.setLocked(locked);
    c.setHidden(hidden);
    return c;
  }

  public static CellCondition createRange(PivotArea owner) {
    // Kind 3 accepts every cell in appliesTo once the enabled check passes; this factory leaves
    // enabled off.
    return new CellCondition(owner, false, (short) 3);
  }

  /**
   * Returns true if the target is filtered or any child filter is active.
   */
  boolean evaluate() {
    boolean result = target != null && target.isFiltered();
    // Scans from the last child down and stops at the first active one; a filtered target answers
    // true without looking at any child.
    for (int i = count; !result && i-- > 0;) {
      result = children[i].isActive();
    }
    return result;
  }

  @Override
  public CellArray cloneFor(CopyInfo info) {
    // The clone receives only the owner copy, single, negated, matchAll and kind; the rest is
    // filled in by copyFrom.
    return new CellCondition((PivotArea) owner.copyArea(info), single,
        negated, matchAll, kind);
  }

  @Override
  public void copyFrom(CopyableValue src, CopyInfo info) {
    CellCondition subject = (CellCondition) src;
    range.assignFrom(subject.range);
    offset = subject.offset;
    level = subject.level;
    hidden = subject.hidden;
    enabled = subject.enabled;
    dirty = subject.dirty;
    startsOpen = subject.startsOpen;
    endsOpen = subject.endsOpen;
    matchAll = subject.matchAll;
    locked = subject.locked;

    count = subject.count;
    // Keeps the source capacity so that inserting at count behaves the same on the copy.
    children = new PivotFilter[subject.children.length];
    position = subject.position;
    for (int i = 0; i < count; i++) {
      // When restoring, the filter objects saved in the source snapshot are reused and refilled in
      // place rather than cloned, so references held elsewhere stay valid.
      if (info.isRestoring()) {
        children[i] = subject.snapshot[i];
        children[i].copy(subject.children[i], info);
      } else {
        children[i] = (PivotFilter) subject.children[i].clone(info);
        if (info.isSaving()) {
          // The snapshot is rebuilt on each pass of the loop; only its final contents, the source
          // children before cloning, are kept for a later restore.
          snapshot = new PivotFilter[count];
          System.arraycopy(subject.children, 0, snapshot, 0, count);
        }
      }
    }
    handler = subject.handler != null ? (ConditionHandler) subject.handler
        .clone(info) : null;
    // The base state is copied after the children and handler, and the target is copied last.
    super.copyFrom(src, info);
    target = subject.target != null ? subject.target
        .copyField(info) : null;
  }

  /**
   * Always returns false.
   */
  public boolean isCompatible(CellCondition obj) {
    return false;
  }

  /**
   * Determines if the cell condition applies to the specified cell.
   * 
   * @param row
   *          the row index.
   * @param col
   *          the column index.
   * @return <code>true</code> if the condition applies to the given cell.
   */
  boolean appliesTo(Worksheet sheet, int row, int col) {
    // Returns false when the enabled flag is set, so only conditions with enabled off are tested
    // further; every factory except createCell, createHidden, createFlagged and createRange sets
    // it.
    if (isEnabled())
      return false;
    switch (getKind()) {
    case 1:
    case 2:
      for (int i = 0; i < getCount(); i++) {
        if (!getChild(i).accepts(sheet, row, col)) {
          return false;
        }
      }
      if (isMatchAll() && target != null) {
        SpillRange spill;
        int index = row;
        // Picks the anchored primary rows with the row index first, then the anchored secondary
        // rows with the column index; an index of -1 skips that side.
        if (index == -1 || !(spill = sheet.primaryRows()).isAnchored()) {
          index = col;
          if (index == -1 || !(spill = sheet.secondaryRows()).isAnchored()) {
            // With neither side anchored, a single cell rule decides by its owner field; with zero
            // or several rules the cell is accepted.
            if (sheet.cellRules().ruleCount() == 1) {
              return target == sheet.cellRules().ruleAt(0).getGroup()
                  .getOwnerField();
            }
            return true;
          }
        }
        // The item at the anchor position of the chosen span gives the field compared against the
        // target.
        CellSpan span = spill.getItem(index);
        PivotItem obj = (PivotItem) span.itemAt(spill.getAnchorPos());
        PivotField cone = obj.getGroup().getOwnerField();
        return target == cone;
      }
      return true;
    case 3:
      return true;
    default:
      return false;
    }
  }

  public PivotField resolveTarget() throws PivotException {
    PivotField target = null;
    switch (kind) {
    case 5:
      target = this.target;
      break;
    default:
      break;
    }
    for (int i = 0; i < getCount(); i++) {
      PivotFilter child = getChild(i);
      // Only filters that are not item filters, or item filters covering a full row, take part in
      // fixing the field.
      if (!child.isItemFilter() || ((PivotItemFilter) child).isFullRow()) {
        if (target == null) {
          target = child.getField();
        } else if (target != child.getField()) {
          // All contributing filters, and the kind 5 target if present, must name one field; a
          // second field is an error.
          throw new PivotException(PivotException.MIXED_FIELDS);
        }
      }
    }
    // Null when the kind is not 5 and no child contributes a field.
    return target;
  }

  public PivotArea getOwner() {
    return owner;
  }

  public PivotField getTarget() {
    return target;
  }

  public short getLevel() {
    return level;
  }

  public int getOffset() {
    return offset;
  }

  public short getKind() {
    return kind;
  }

  boolean isRangeKind() {
    return kind == 1 || kind == 2;
  }

  /**
   * @return the matchAll
   */
  public boolean isMatchAll() {
    return matchAll;
  }

  /**
   * @return the endsOpen
   */
  public boolean isEndsOpen() {
    return endsOpen;
  }

  /**
   * @return the locked
   */
  public boolean isLocked() {
    return locked;
  }

  /**
   * @return the hidden
   */
  public boolean isHidden() {
    return hidden;
  }

  /**
   * @return the enabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * @return the startsOpen
   */
  public boolean isStartsOpen() {
    return startsOpen;
  }

  public void setEndsOpen(boolean endsOpen) {
    this.endsOpen = endsOpen;
  }

  public void setTarget(PivotField target) {
    this.target = target;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setStartsOpen(boolean startsOpen) {
    this.startsOpen = startsOpen;
  }

  /**
   * Toggles the start flag. Without child filters this only happens while
   * the end is open.
   */
  void toggleStart() {
    // With no children, a start toggle needs the end to be open; the toggle of the end mirrors
    // this.
    if (getCount() == 0 && !endsOpen) {
      return;
    }
    startsOpen = !startsOpen;
  }

  /**
   * Toggles the end flag. Without child filters this only happens while the
   * start is open.
   */
  void toggleEnd() {
    if (getCount() == 0 && !startsOpen) {
      return;
    }
    endsOpen = !endsOpen;
  }

  /**
   * Returns a child filter for the given target, searching from the last one.
   * 
   * @return the filter whose target is the one given, or <code>null</code>
   *         if no child met this condition.
   */
  PivotFilter findChildFor(PivotField target) {
    // Searches from the last child, so the most recently added filter for a field wins.
    for (int i = getCount(); i-- > 0;) {
      PivotFilter child = getChild(i);
      if (child.getField() == target) {
        return child;
      }
    }
    return null;
  }

  /**
   * Returns true for level conditions or when any child filter is flagged.
   */
  public boolean isFlagged() {
    // Kind 16, as built by createLevel, counts as flagged regardless of children.
    if (kind == 16) {
      return true;
    }
    for (int i = getCount(); i-- > 0;) {
      PivotFilter filter = getChild(i);
      if (filter.hasFlag()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns whether this condition is negated.
   */
  boolean isNegated() {
    return negated;
  }

  /**
   * Returns whether this condition is single.
   */
  public boolean isSingle() {
    return single;
  }

  public void reset() {
    range.setTop2(-1);
    range.setBottom(-1);
    range.setLeft2(-1);
    range.setRight(-1);
  }

  /**
   * Swaps the rows and the columns of the area, for an axis whose items run across.
   */
  public void transpose() {
    range.transpose();
  }

  /**
   * The first and last level (column of a row label area) the area covers.
   */
  public void setFrom(int level) {
    setStartCol(level);
  }

  public void setTo(int level) {
    setEndCol(level);
  }

  /**
   * The first and last line of a group the area covers.
   */
  public void setSpanFrom(int line) {
    setStartRow(line);
  }

  public void setSpanTo(int line) {
    setEndRow(line);
  }

  public void setFirstRow(int row) {
    setStartRow(row);
  }

  public void setFirstColumn(int col) {
    setStartCol(col);
  }

  public void setLastRow(int row) {
    setEndRow(row);
  }

  public void setLastColumn(int col) {
    setEndCol(col);
  }

  /**
   * The area takes whole rows (of the data area) or whole columns.
   */
  public void setWholeRows(boolean b) {
    setStartsOpen(b);
  }

  public void setWholeColumns(boolean b) {
    setEndsOpen(b);
  }

  /**
   * Returns the start row property.
   */
  public int getStartRow() {
    return range.getTop2();
  }

  /**
   * Returns the end row property.
   */
  public int getEndRow() {
    return range.getBottom();
  }

  /**
   * Returns the start column property.
   */
  public int getStartCol() {
    return range.getLeft();
  }

  /**
   * Returns the end column property.
   */
  public int getEndCol() {
    return range.getRight();
  }

  /**
   * Sets the start row property.
   */
  public void setStartRow(int row) {
    // Each setter writes the Range slot named in its call; the getters read the slots named in
    // theirs.
    range.setTop2(row);
  }

  /**
   * Sets the start column property.
   */
  public void setStartCol(int col) {
    range.setLeft2(col);
  }

  /**
   * Sets the end row property.
   */
  public void setEndRow(int row) {
    range.setBottom(row);
  }

  /**
   * Sets the end column property.
   */
  public void setEndCol(int col) {
    range.setRight(col);
  }

  /**
   * Returns a child filter of this condition.
   */
  public PivotFilter getChild(int index) {
    return children[index];
  }

  /**
   * Returns the number of filters directly controlled by this condition.
   */
  public int getCount() {
    return count;
  }

  /**
   * Inserts a child filter.
   */
  public void insertChild(int index, PivotFilter child) {
    // Writing at an index below count replaces that slot without changing count. Writing at count
    // or beyond raises count by one and doubles the array when it overflows; an index more than
    // one past count can still be out of bounds or leave a null gap.
    if (index >= count && ++count > children.length) {
      growChildren();
    }
    children[index] = child;
  }

  /**
   * Adds a child filter to this condition.
   */
  public void addChild(PivotFilter child) {
    insertChild(count, child);
  }

  /**
   * Doubles the capacity of the children array.
   */
  protected void growChildren() {
    // Doubling from the initial capacity of two gives 2, 4, 8, and so on; growth assumes a nonzero
    // length.
    PivotFilter[] temp = new PivotFilter[children.length * 2];
    System.arraycopy(children, 0, temp, 0, children.length);
    children = temp;
  }

  /**
   * Sets the handler of this condition.
   */
  public void setHandler(ConditionHandler handler) {
    this.handler = handler;
  }

  /**
   * @return the handler
   */
  ConditionHandler getHandler() {
    return handler;
  }

  /**
   * Updates the target of this condition using the index of the cell being
   * bound.
   */
  protected void refresh() {
    if (isMatchAll()) {
      // An index of zero or below clears the target; a positive index requires the owner to be an
      // ActiveCell.
      target = (index <= 0) ? null : ((ActiveCell) owner).fieldAt(index);
      // Children are rebound after the target changes so they see the new value.
      for (int i = count; i-- > 0;) {
        children[i].rebind();
      }
    }
  }

  /**
   * Returns if the two conditions are the same.
   * 
   * @param obj
   *          a CellCondition to be tested.
   * @return <code>true</code> iff the input condition has the same attribute
   *         and leaf values.
   */
  protected boolean isSameAs(CellCondition obj) {
    // Compares every attribute first, so the child search below only runs for conditions with
    // equal counts.
    if (owner != obj.owner || single != obj.single || kind != obj.kind
        || range.compare(obj.range, (CopyInfo) null) != 0
        || target != obj.target || hidden != obj.hidden
        || enabled != obj.enabled || startsOpen != obj.startsOpen
        || endsOpen != obj.endsOpen || matchAll != obj.matchAll
        || locked != obj.locked || position != obj.position
        || count != obj.count) {
      return false;
    }
    int i, j;
    for (i = 0; i < count; i++) {
      // Each child here needs some matching child in the other condition; matches are not paired
      // one to one, so duplicates on one side can match a single child on the other.
      for (j = 0; j < count && !children[i].matches(obj.children[j]); j++)
        ;
      if (j == count) {
        break;
      }
    }
    return i == count;
  }

  /**
   * Gives a conjunction of child rules on a particular (row/column) span.
   * 
   * @param list
   *          the item or cell collection being evaluated.
   * @param index
   *          a valid index within the item list.
   * @return true if every child rule is true on the given cell.
   */
  protected boolean matchesAt(SpillRange spill, CellSpan.ItemList list,
      int index) {
    int i;
    // Stops at the first child that rejects the item; with no children the span always matches.
    for (i = 0; i < count
        && children[i].acceptsAt(spill, list, index); i++)
      ;
    return i == count;
  }

  void setPosition(int position) {
    this.position = position;
  }

  // -----------------------------------------------------------------------------------------------
  // Conditions made by the pivot sheet and its cache
  // -----------------------------------------------------------------------------------------------

  /**
   * A condition on the items of a cache, for the totals of calculated items.
   */
  public static CellCondition create(SheetModel model, boolean single, boolean matchAll) {
    return new CellCondition(model, single, matchAll, (short) 1);
  }

  /**
   * A condition on the items of the sheet's fields.
   */
  public static CellCondition create(Worksheet sheet, boolean single, boolean negated,
      boolean matchAll) {
    return new CellCondition(sheet, single, negated, matchAll, (short) 1);
  }

  /**
   * The whole table without its page fields.
   */
  public static CellCondition createSimple(Worksheet sheet) {
    return new CellCondition(sheet, false, false, (short) 3);
  }

  /**
   * The labels of the table.
   */
  public static CellCondition createSimpleAt(Worksheet sheet, boolean single) {
    CellCondition obj = new CellCondition(sheet, single, false, (short) 3);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * The header area of the table (left of and above the data) and the data.
   */
  public static CellCondition createBased(Worksheet sheet, boolean single) {
    return new CellCondition(sheet, single, false, (short) 4);
  }

  /**
   * The labels of the items the children select.
   */
  public static CellCondition createMerge(Worksheet sheet, boolean single) {
    CellCondition obj = new CellCondition(sheet, single, false, false, (short) 2);
    obj.setEnabled(true);
    return obj;
  }

  /**
   * The whole sheet.
   */
  public static CellCondition forSheet(Worksheet sheet) {
    return createRange(sheet);
  }

  /**
   * The lines of the axes the children select; partial conditions take only the data.
   */
  public static CellCondition forRange(Worksheet sheet, boolean partial) {
    CellCondition obj = createSpan(sheet, false);
    obj.partial = partial;
    return obj;
  }

  /**
   * The header cell of the field.
   */
  /**
   * The condition of a page field's cell.
   */
  public static CellCondition forItem(Worksheet sheet, ChainBase field) {
    return forCell(sheet, field);
  }

  public static CellCondition forCell(Worksheet sheet, ArrayBase.Cell field) {
    CellCondition obj = new CellCondition(sheet, false, false, (short) 5);
    obj.target = field instanceof PivotField ? (PivotField) field : null;
    obj.setEnabled(true);
    return obj;
  }

  /**
   * Conditions on a cache name their items by reference: the cache items themselves.
   */
  public boolean isByReference() {
    return owner instanceof SheetModel;
  }

  /**
   * The cache of a condition on a cache, else the pivot sheet.
   */
  public PivotArea getModel() {
    return owner;
  }

  public boolean isPartial() {
    return partial;
  }

  /**
   * A plain condition selects items without open ends or a field of its own.
   */
  public boolean isPlain() {
    return kind == 1 && !matchAll && !startsOpen && !endsOpen && target == null;
  }

  public void addFilter(PivotItemFilter filter) {
    addChild(filter);
  }

  public void addTerm(ConditionTerm term) {
    addChild(term);
  }

  /**
   * The filter of the field, searched from the last one.
   */
  public PivotFilter findChild(SheetFormula field) {
    return findChildFor(field);
  }

  public CellCondition getCopy(CopyInfo info) {
    return (CellCondition) clone(info);
  }

  /**
   * What the condition formats, when it is the condition of a pivot-area format.
   */
  public Object getView() {
    return view;
  }

  /**
   * The format the rule gives the cells it selects.
   */
  public void setFormat(RuleView format) {
    setView(format);
  }

  public void setView(Object view) {
    this.view = view;
  }

  private boolean partial;

  private Object view;

  static class ConditionArray extends NestedArray {

    private CellCondition[] elements;

    @Override
    public CellArray newInstance(CopyInfo info) {
      return new ConditionArray();
    }

    @Override
    protected void setElements(Object[] elements) {
      super.setElements(elements);
      // Keeps a typed view of the same array so elements can be read without casting.
      this.elements = (CellCondition[]) elements;
    }

    protected CellCondition getElement(int index) {
      return elements[index];
    }

    public ConditionArray() {
      super(CellCondition.class);
    }
  }

  public interface ConditionHandler extends CellArray {
  }
}
