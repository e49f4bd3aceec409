/*
 * Controls editing in one spreadsheet grid window. It routes key presses, typed characters and
 * mouse events to one of three places: the drawing layer's handler, the inherited grid handling,
 * or its own cell-edit logic, and it picks the pointer tool for each press. A cell edit starts in
 * startEdit, which checks protection, loads the cell's text and formatting into the shared
 * EditorState, records the selection in an EditSnapshot and opens the in-cell popup. While the
 * edit is open, key moves and clicks can insert range references into a formula. It ends in
 * tryCommit and finishEdit, which put the recorded selection back and let commitInput write the
 * text through the SelectionWriter inside an undo step. Registered RuleListeners can veto starting
 * or committing an edit. Sheet-level actions check workbook protection and record their own undo
 * step.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.biff.pivot.PivotDataRef;
import com.mirafen.pivot.SheetContext;
import com.mirafen.biff.region.MergeAction;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CompletionList;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.FormulaValue;
import com.mirafen.collation.ProtectionException;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.cursors.CursorEditor;
import com.mirafen.drawing.CellEditHandler;
import com.mirafen.drawing.DrawingHost;
import com.mirafen.grid.GridController;
import com.mirafen.grid.PrintSource;
import com.mirafen.ui.PointerAction;
import com.mirafen.biff.UndoableEdit;
import com.mirafen.textlayout.RichText;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.LayoutBox;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.PopupEditor;
import com.mirafen.ui.PopupListener;
import com.mirafen.ui.TextChangeListener;
import com.mirafen.ui.TextHost;
import com.mirafen.ui.tabs.TabIcon;

import java.awt.Toolkit;

public class EditHost
  extends GridController
  implements DrawingHost,
    PopupListener,
    TextChangeListener {
  /**
   * Stays null until the first call to writer(), so always read it through that method.
   * getSelectionWriter, getColumnWriter and getWriter all hand out this same instance.
   */
  transient SelectionWriter writer;
  /**
   * The window this controller serves, set once in the constructor. Views, selections, painters
   * and the workbook are all reached through it.
   */
  final transient Grid sheet;
  /**
   * The pointer tools are built in the constructor, each bound to this controller. pickTool asks
   * their isHit in a fixed order, and the first hit becomes the tool for the press.
   */
  transient PointerAction rowHeightTool;
  transient PointerAction cursorTool;
  transient PointerAction fillHandleTool;
  transient PointerAction dragMoveTool;
  transient PointerAction cellSelectTool;
  transient PointerAction cellPickTool;
  transient PointerAction selectTool;
  transient PointerAction rowSelectTool;
  transient PointerAction mergeTool;
  /**
   * Scratch box that sheet.cellBounds fills in layoutPopup and adjustEditorBounds. Both then inset
   * and grow it, so its contents only mean something right after one of those calls.
   */
  transient LayoutBox layoutBox;
  /**
   * The source range recorded by createPendingRange. pasteFormats takes it and sets the field to
   * null before any check, so a failed paste still uses it up. Escape and clearPending also drop
   * it.
   */
  transient Range pendingRange;
  /**
   * The active cell as captureState saw it. restoreState subtracts it from the new active cell to
   * find how far the cursor moved.
   */
  transient Cell2 anchorCell;
  /**
   * Set by invalidate and invalidateAll. refreshIfNeeded clears it after calling flushPending, so
   * the formula bar is resynchronised once per batch of changes.
   */
  transient boolean needsRefresh;

  /**
   * Created lazily by editorState(). startEdit, commitInput, the popup helpers and reference
   * insertion all share this one edit state.
   */
  transient EditorState editorState;
  /**
   * startEdit sets it to editorState, and finishEdit sets it back to null only after commitInput
   * succeeds. While it is non-null, a second startEdit call opens nothing.
   */
  transient EditorState activeEditor; // if not null, this is the current editor
  /**
   * captureState fills these three fields and restoreState reads them. restoreNeeded is true only
   * when the view auto-completes and a text host had input at capture time.
   */
  transient boolean savedFlag;
  transient boolean savedModified;
  transient boolean restoreNeeded;

  // counts cancelled edits, used to detect a cancel during a nested call
  transient int editCount;
  // guards against reentrancy while the locked cell warning is shown
  transient boolean inLockWarning;

  /**
   * The text host that currently takes input. It can be the popup, the primary host or a cursor
   * editor. isEditing() is exactly the test that this field is non-null.
   */
  private TextHost currentEditor;

  /**
   * isCursorEditing and mousePressed compare these editors by identity. clearCursorEditors empties
   * them only when both are present.
   */
  private CursorEditor rowCursorEditor;
  private CursorEditor colCursorEditor;

  /**
   * The selection, sheet flags and sheet index that startCursorEdit records when a cursor editor
   * takes input.
   */
  private EditSnapshot snapshot;

  /**
   * These three function names are looked up by fixed index from AnalysisFunction the first time
   * insertReference builds a reference into a pivot table, and then kept. The pivot form is
   * written only when all three are known.
   */
  private transient String pivotFunctionName;
  private transient String dateFunctionName;
  private transient String timeFunctionName;

  /**
   * The body of a sheet-level action. runSheetAction runs it only when the workbook is not
   * protected, and records the undo step only if the body returns normally.
   */
  private interface Action {
    void run() throws CellException;
  }

  /**
   * The view state at the start of an edit: the cell selection, the per-sheet selection flags and
   * the active sheet index. finishEdit puts these back before committing, so the entry goes to the
   * cell where typing began. It is an inner class because its constructor reads the enclosing
   * window's view model.
   */
  class EditSnapshot {
    private boolean busy; // used to avoid reentrancy
    private SelectionList selection;
    private boolean[] selectionFlags;
    private int activeIndex;

    @Override
    public String toString() {
      return super.toString();
    }

    /**
     * Private, so instances come only from newSnapshot and this class. The selection list is tied
     * to the view model that is current when the snapshot is made.
     */
    private EditSnapshot() {
      selection = new SelectionList(viewModel());
    }
  }

  // pane cycling order used by F6 and Shift+F6
  static final transient int[] CYCLE_FWD = { 2, 0, 3, 1 };
  /**
   * The two tables undo each other. Starting at pane 0, CYCLE_FWD visits 2, 3, 1 and then 0 again,
   * while CYCLE_BACK visits 1, 3, 2 and then 0. So one forward step followed by one back step
   * returns to the same pane.
   */
  static final transient int[] CYCLE_BACK = { 1, 3, 0, 2 };

  /**
   * The last bounds given to the popup. adjustEditorBounds returns false at once when asked for
   * the same rectangle again, and stores each grown result here.
   */
  private ClipRect clipRect = new ClipRect();
  /**
   * The part of the scroll amount smaller than one step, carried from one scrollBy call to the
   * next. Its sign gives the direction that is still pending.
   */
  private int scrollRemainder = 0;
  private int scrollStep = 0;
  /**
   * pickTool resets this on every call and sets it only when the drag-move tool is chosen.
   */
  private boolean popupFlag = false;

  /**
   * listeners holds listenerCount live entries at its front. The array starts with two slots and
   * doubles when full.
   */
  private int listenerCount;
  private RuleListener[] listeners = new RuleListener[2];
  /**
   * Scratch buffer shared by syncFormulaText and the merged-cell case of insertReference. Each use
   * clears or overwrites it first.
   */
  StringSink sink = new StringSink();
  /**
   * Popup visibility, popup layout and text-object events are passed on to this dispatcher, which
   * is created with this controller.
   */
  private EditorDispatcher dispatcher = new EditorDispatcher(this);
  /**
   * Created lazily by sheetContext(). The constructor calls that method, so the context exists
   * once construction ends.
   */
  private SheetContext pivotContext;

  /**
   * sheet must be assigned before sheetContext() runs, because that call reads sheetView() to
   * reach the pivot layer. invalidate() marks the formula bar for resynchronisation on the first
   * refreshIfNeeded.
   */
  public EditHost(Grid sxSheetView) {
    super(sxSheetView);
    sheet = sxSheetView;
    cellSelectTool = new CellSelectTool(this);
    cellPickTool = new CellPickTool(this);
    selectTool = new SelectTool(this, false);
    cursorTool = new ColumnResizeTool(this);
    fillHandleTool = new FillHandleTool(this);
    dragMoveTool = new DragMoveAction(this);
    rowHeightTool = new RowHeightTool(this);
    rowSelectTool = new RowSelectTool(this);
    mergeTool = new MergeAction(this);
    layoutBox = new LayoutBox();
    anchorCell = new Cell2();
    invalidate();
    sheetContext();
  }

  /**
   * Copying this controller is not supported. Both copy hooks throw UnsupportedOperationException.
   */
  @Override
  protected CellArray createCopy(CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void copyState(CopyableValue value, CopyInfo copyInfo) {
    throw new UnsupportedOperationException();
  }

  /**
   * The array grows only when full. With two slots in use, a third add allocates four slots and
   * copies the two entries. The same listener can be added twice, and it is then called twice per
   * event.
   */
  public void addListener(RuleListener listener) {
    if (listenerCount == listeners.length) {
      RuleListener[] tmp = new RuleListener[listeners.length * 2];
      System.arraycopy(listeners, 0, tmp, 0, listenerCount);
      listeners = tmp;
    }
    listeners[listenerCount++] = listener;
  }

  /**
   * editCount is bumped before the edit is closed without validation. Callers such as the Tab and
   * Enter handling save editCount before a nested call and compare it afterwards, so a changed
   * count tells them the edit was dropped and the cursor must not move.
   */
  public void refreshEdit() {
    editCount++;
    tryCommit(false, false);
  }

  public void clearPending() {
    pendingRange = null;
  }

  /**
   * The low three bits of ddlAction choose what is cleared. Zero asks the user first and, on
   * answer 4, calls itself again with 7. Any bit above the low three throws. Before and after
   * events fire for each selected range, using the range's full bounds.
   */
  public void applyCellCommand(short ddlAction, short transfer) throws
      CellException {
    SelectionList sel = viewModel().selection();

    // With an empty selection, nothing is cleared and no prompt appears. The recursive call with 7
    // passes the bit checks below.
    if ( (ddlAction & 7) == 0) { // clear
      if (sel.count() != 0) {
        if (sheet.showMessage("Are you sure you want to clear the selected cell(s)?",
                       "Clear", (short) 12) == 4) {
          applyCellCommand( (short) 7, transfer);
        }
        return;
      }
      return;
    }

    // For example, 8 or 9 sets a bit above the low three and is rejected with a bad-argument
    // error.
    if ( (ddlAction & ~7) != 0) {
      throw new ReferenceException(BadArgumentException.BAD_ARGUMENT);
    }

    // Only a ddlAction of exactly 1 adds the 0x4000 bit to the writer's transfer mode.
    if (ddlAction == 1) {
      transfer |= 0x4000;
    }

    writer().setMode(transfer);

    Workbook book = workbook();
    for (int i = 0; i < sel.count(); i++) {
      RangeBase range = sel.range(i);
      // A true result from the before-modify event skips the range completely: no clearing and no
      // after event for it.
      if (book.fireBeforeModify(CellModifyEvent.ModifyAction.KEYEVENT_DELETE, sheet.activeSheet().index(),
                 range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol(),
                 -1, -1, -1, -1, -1)) {
        continue;
      }

      // if there are merged cells inside a range, it is best
      // to deal with cells individually
      RangeBase[] ranges = writer().splitMerged(range, sheet.activeSheet());
      // A null result from splitMerged means the range is cleared in one call. Otherwise each
      // piece is cleared on its own, but the after event below still reports the whole range once.
      if (ranges == null) {
        writer().clear(range, false, (short) 0, ddlAction, true);
      } else {
        for (int j = 0; j < ranges.length; j++) {
          writer().clear(ranges[j], false, (short) 0, ddlAction, true);
        }
      }
      book.fireAfterModify(CellModifyEvent.ModifyAction.KEYEVENT_DELETE, sheet.activeSheet().index(),
                    range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol(),
                    -1, -1, -1, -1, -1);

    }
  }

  /**
   * Does nothing when no edit is open. For the shared edit state it restores the recorded sheet
   * and selection, then commits. If commitInput refuses, the edit stays open with its text so the
   * user can correct it. Any other edit state only has its text host detached.
   */
  private void finishEdit(boolean validate, boolean updateActiveCell) {
    if (activeEditor != null) {
      assert currentEditor == activeEditor.textHost();
      sheet.updateView();

      if (activeEditor == editorState()) {
        EditSnapshot commitState = editorState.snapshot();

        // The sheet is switched back only when the active sheet or the sheet flags differ from the
        // snapshot. The busy flag keeps a nested call, started by setActiveSheet, from switching
        // again.
        if ( (activeSheet() != null) &&
            ( (activeSheet().index() != commitState.activeIndex) ||
             !equals(selection().flags(), commitState.selectionFlags)) &&
            ! (commitState.busy)) {

          // restore the sheet selection that existed when editing started
          selection().setFlags(commitState.selectionFlags);

          // mark the state busy in case of reentrancy
          commitState.busy = true;
          sheet.setActiveSheet(book().sheet(commitState.activeIndex));
          commitState.busy = false;
        }

        // Copying the snapshot back puts the active cell, which commitInput reads, where the edit
        // started, even after clicks on other cells picked references.
        viewModel().selection().copyFrom(commitState.selection, new CopyInfo());

        // attempt to commit the changes
        if (commitInput(validate, updateActiveCell)) {
          // Only a successful commit reaches this block. It drops every link to the edit: the
          // view's editor, the static pick source, the text host and the popup. Focus then returns
          // to the grid.
          activeEditor = null;
          // pickSource is static and shared by every window. It is cleared only while it still
          // points at this window, so another window's pick state is left alone.
          if (pickSource == sheet) {
            pickSource = null;
          }
          sheet.setActiveEditor( (EditorDrawable) null);
          editorState.setActive(false);
          editorState.setTextHost( (TextHost) null);
          currentEditor = null;
          hideEditor();
          sheet.requestFocus();
          invalidateAll();
        }
      }
      else {
        // When activeEditor is not the shared edit state, nothing is written. Only the text host
        // is detached, and activeEditor keeps its value.
        setCurrentEditor( (TextHost) null);
        currentEditor = null;
      }
    }
  }

  /**
   * Returns true when no text host has input afterwards, either because the edit closed or because
   * none was open. With validate false, commitInput writes nothing and returns true, so for
   * example tryCommit(false, false) simply discards what was typed.
   */
  public boolean tryCommit(boolean validate, boolean updateActiveCell) {
    if (activeEditor != null) {
      setPopupVisible(validate);
      finishEdit(validate, updateActiveCell);
    }
    return currentEditor == null;
  }

  @Override
  public boolean onFocusGained(EditorComponent component) {
    boolean handled = true;
    if (!super.onFocusGained(component)) {
      if (component instanceof TextHost) {
        if (!isEditing()) {
          sheet.requestFocus();
        }
        else {
          dropEditor( (TextHost) component);
        }
      }
      else {
        refocusEditor();
      }
    }
    return handled;
  }

  public SelectionWriter writer() {
    if (writer == null) {
      return (writer = new SelectionWriter(this));
    }
    return writer;
  }

  public Workbook workbook() {
    return sheet.workbook();
  }

  public SelectionModel selection() {
    return sheet.selectionModel();
  }

  /**
   * Each call builds a new object. drawingHandlerAt and selectedDrawingHandler cache the handler
   * themselves.
   */
  public CommentPane commentInner() {
    return new CommentPane(sheetView());
  }

  public CellEditHandler cellEditHandler() {
    return new CellEditHandler(this, sheetView().drawingLayer());
  }

  /** the handler of the drawing layer the pointer went to last, null for none */
  private transient CellEditHandler drawingHandler;

  /** true while the drawing layer's handler has the event (it hands what it leaves back here) */
  private transient boolean inDrawingHandler;

  /**
   * The handler of the drawing layer of the window when a press lands on one of its objects
   * (a shape, a picture, a control's button), else null.
   */
  private CellEditHandler drawingHandlerAt(EditorComponent component, int x, int y) {
    // Returns null in four cases: while a handler call is already running, when the window has no
    // drawing layer, for text hosts, and when no object lies at the point. The first test keeps an
    // event that the handler hands back from going into the handler again.
    com.mirafen.drawing.SheetView layer = sheetView().drawingLayer();
    if (inDrawingHandler || layer == null || component instanceof TextHost || layer.findObjectAt(x, y) == null) {
      return null;
    }
    // The cached handler is reused unless the window's drawing layer has been replaced since it
    // was built.
    if (drawingHandler == null || drawingHandler.getView() != layer) {
      drawingHandler = cellEditHandler();
    }
    return drawingHandler;
  }

  /**
   * The handler of the drawing layer while objects on it are selected and no text of one is
   * edited in place, else null.
   */
  private CellEditHandler selectedDrawingHandler() {
    // Returns null while the popup is busy (isPanelLocked) and when nothing on the layer is
    // selected, so key events then go to the cell logic.
    com.mirafen.drawing.SheetView layer = sheetView().drawingLayer();
    if (layer == null || isPanelLocked() || layer.getSelection() == null || layer.getSelection().size() == 0) {
      return null;
    }
    if (drawingHandler == null || drawingHandler.getView() != layer) {
      drawingHandler = cellEditHandler();
    }
    return drawingHandler;
  }

  /** a double click on a drawing object goes to the drawing layer, as its presses do */
  @Override
  public boolean mouseDoubleClicked(EditorComponent component, int x, int y) {
    // The flag is set around the call and cleared in finally, so an exception from the handler
    // cannot leave later events locked out of the drawing layer.
    CellEditHandler handler = drawingHandlerAt(component, x, y);
    if (handler != null) {
      inDrawingHandler = true;
      try {
        return handler.mouseDoubleClicked(component, x, y);
      }
      finally {
        inDrawingHandler = false;
      }
    }
    return super.mouseDoubleClicked(component, x, y);
  }

  @Override
  public boolean mouseReleased(EditorComponent component, int x, int y) {
    // A release goes to the handler while it is tracking a drag, even away from any object, so a
    // drag begun on an object also ends there.
    CellEditHandler handler = drawingHandler;
    if (!inDrawingHandler && handler != null && (handler.getTracker() != null || drawingHandlerAt(component, x, y) != null)) {
      inDrawingHandler = true;
      try {
        return handler.mouseReleased(component, x, y);
      }
      finally {
        inDrawingHandler = false;
      }
    }
    return super.mouseReleased(component, x, y);
  }

  @Override
  public boolean mouseMoved(EditorComponent component, int x, int y) {
    // Moves go to the drawing layer only while its handler is tracking a drag. Otherwise the
    // inherited handling gets them.
    CellEditHandler handler = drawingHandler;
    if (!inDrawingHandler && handler != null && handler.getTracker() != null) {
      inDrawingHandler = true;
      try {
        return handler.mouseMoved(component, x, y);
      }
      finally {
        inDrawingHandler = false;
      }
    }
    return super.mouseMoved(component, x, y);
  }

  public SheetContext sheetContext() {
    if (pivotContext == null) {
      pivotContext = new SheetContext(this, sheetView().pivotLayer());
    }
    return pivotContext;
  }

  public Sheet2 sheetModel() {
    return sheet.activeSheet();
  }

  public SheetView viewModel() {
    return sheet.viewModel();
  }

  /**
   * Finds the one contiguous block of selected sheets and writes its first index to result[0] and
   * its last to result[1], so result needs at least two slots. With five sheets and sheets 1 to 3
   * selected, the result is [1, 3]. With only sheets 1 and 3 selected, it raises error 35, as it
   * also does when no sheet is selected.
   */
  public void locateSelection(int[] result) throws CellException {
    int first = 0;
    int n = book().sheetCount();
    SelectionModel selection = selection();
    while (!selection.isSelected(first)) {
      if (++first == n) {
        throwSXException( (short) 35);
      }
    }
    int last;
    // The loop body is empty because the header does all the work. last stops at the final sheet
    // of the first run of selected sheets.
    for (last = first; (last + 1 < n) && selection.isSelected(last + 1);
         last++) {
      // extend over the contiguous selected sheets
    }
    for (int i = last + 1; i < n; i++) {
      if (selection.isSelected(i)) {
        throwSXException( (short) 35);
      }
    }
    result[0] = first;
    result[1] = last;
  }

  public Grid sheetView() {
    return sheet;
  }

  /**
   * Only marks the window. The formula bar and cursor editors are brought up to date later, by
   * refreshIfNeeded.
   */
  public void invalidate() {
    needsRefresh = true;
  }

  public void invalidateAll() {
    needsRefresh = true;
    sheet.repaintAll();
  }

  // Checks whether the worksheet grid is being edited.
  public boolean isEditing() {
    // Also true while a cursor editor has input, not only during a cell edit.
    return currentEditor != null;
  }

  // Checks whether one of the cursor editors is being edited.
  public boolean isCursorEditing() {
    return isEditing() &&
        (currentEditor == rowCursorEditor || currentEditor == colCursorEditor);
  }

  public boolean hasPendingRange() {
    return pendingRange != null;
  }

  /**
   * True as soon as any selected sheet is protected. pickTool offers the fill-handle and drag-move
   * tools only when this is false.
   */
  public boolean anySelectionHasContent() {
    for (int i = 0; i < book().sheetCount(); i++) {
      if (selection().isSelected(i) && book().sheet(i).isProtected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True only when every selected sheet allows the trait. It is also true when no sheet is
   * selected, because the loop then finds nothing to reject.
   */
  public boolean allSelectionsHave(int styleTrait) {
    for (int i = 0; i < book().sheetCount(); i++) {
      if (selection().isSelected(i) && !book().sheet(i).allows(styleTrait)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean keyPressed(EditorComponent component, int action) {
    boolean handled = super.keyPressed(component, action);
    if (handled) {
      return handled;
    }
    // while objects of the drawing layer are selected, the layer has the keys first (Delete removes them)
    CellEditHandler drawing = selectedDrawingHandler();
    if (drawing != null && drawing.keyPressed(component, action)) {
      return true;
    }

    if (isPanelLocked()) {
      return false;
    }

    // The painter is fetched once, before the switch. The page-move cases read its row axis before
    // and after moving to see whether the view scrolled.
    SheetPainter painter = sheet.painter(sheet.activePane(), 127);
    boolean altDown = isAltDown();

    if (sheet.handleKey(altDown, action)) {
      return true;
    }

    if (! (altDown)) {
      Sheet2 sheetModel = activeSheet();
      boolean selectionSpansLocked = viewModel().selection().spansLocked();
      final boolean hasSelection = viewModel().selection().count() > 0;
      boolean allowKeys = viewModel().allowsKeys();
      boolean allowSelectionChanges = viewModel().allowsSelection();
      boolean controlDown = isControlDown();
      // The WithSelection flags are false whenever the selection is empty, so Ctrl and Shift then
      // act as if they were released. noModifiers uses the raw flags instead.
      final boolean controlWithSelection = hasSelection && controlDown;
      boolean shiftDown = isShiftDown();
      final boolean shiftWithSelection = hasSelection && shiftDown;
      boolean scrollLock = isScrollLock();
      // Ctrl+Shift commits an array formula
      boolean arrayEntry = shiftWithSelection & controlWithSelection;
      boolean noModifiers = !altDown && !controlDown && !shiftDown;

      try {
        switch (action) {
          // The save, commit, advance, restore order matters. The cursor moves only if the commit
          // closed the edit and editCount did not change, which rules out a nested refreshEdit
          // that dropped it. restoreState afterwards may restart an edit at the new cell. When the
          // view disallows this key, handled goes back to false so it can be used elsewhere.
          case 9:
            if (!controlDown) {
              handled = true;
              int undoCount = editCount;
              if (!arrayEntry) {
                captureState();
              }
              if (viewModel().allowsTab()) {
                if (tryCommit(true, arrayEntry) && !arrayEntry && hasSelection && allowKeys
                    && editCount == undoCount) {
                  applySelectionFlags(true, shiftWithSelection);
                }
              }
              else {
                handled = false;
              }
              if (!arrayEntry) {
                restoreState();
              }
            }
            break;

          // A pending writer operation is committed first, and nothing else happens. Otherwise the
          // steps match the case above, with a different advance direction. isCursorEditing is
          // read before the commit, because the commit clears currentEditor, and a committed
          // cursor edit does not move the cell cursor.
          case 10: {
            handled = true;
            if (writer().isPending()) {
              writer().commit(true);
              break;
            }
            int undoCount = editCount;
            if (!arrayEntry) {
              captureState();
            }
            boolean cursorEditing = isCursorEditing();
            if (tryCommit(true, arrayEntry) && !arrayEntry && hasSelection && allowKeys
                && editCount == undoCount && !cursorEditing) {
              applySelectionFlags(false, shiftWithSelection);
            }
            if (!arrayEntry) {
              restoreState();
            }
            break;
          }

          // Steps back one level per press: first an active writer operation is cancelled.
          // Otherwise the pending format range is dropped and any open edit is closed without
          // writing.
          case 27:
            if (noModifiers) {
              handled = true;
              if (writer().isActive()) {
                writer().cancel();
                break;
              }
              clearPending();
              if (currentEditor != null) {
                tryCommit(false, false);
              }
            }
            break;

          // If no edit is open, one is started, unless locked cells or the view forbid it. The
          // loop then prompts with the editor's text and selection, writes the answer back, and
          // repeats until the commit succeeds, so a rejected entry is offered again. Cancelling
          // the prompt drops the edit through refreshEdit. Nothing happens when the view disallows
          // selection changes.
          case 113:
            if (noModifiers) {
              handled = true;
              if (!isEditing() && (!hasSelection && !selectionSpansLocked && hasLockedCells()
                  || !startEdit(false, true, false, 0, null)) || !allowSelectionChanges) {
                break;
              }
              do {
                String text = canvas().prompt("Cell Text", editorState.textHost().getText(), 6, 50,
                    editorState.textHost().getSelectionStart(), editorState.textHost().getSelectionEnd());
                if (text == null) {
                  refreshEdit();
                  break;
                }
                editorState.textHost().setText(text);
              } while (!tryCommit(true, false));
            }
            break;

          case 114:
            // Counts as handled only when the selection reports that it changed.
            if (noModifiers && selection().cycle()) {
              handled = true;
            }
            break;

          case 115:
            if (noModifiers) {
              handled = true;
              // Acts only while the open edit accepts references, and turns the reference at or
              // before the caret into its next form.
              if (activeEditor != null && activeEditor.acceptsReference()) {
                insertRangeRef();
              }
            }
            break;

          case 117:
            // With frozen panes, the active pane stays put. Otherwise the table is followed until
            // a visible pane is found or the walk comes back to the start. From pane 0 going
            // forward with pane 2 hidden, the walk passes 2 and lands on 3.
            if (!controlWithSelection) {
              handled = true;
              if (!viewModel().hasFrozenPanes()) {
                int start = sheet.activePane();
                int index = start;
                do {
                  index = shiftWithSelection ? CYCLE_BACK[index] : CYCLE_FWD[index];
                }
                while (index != start && !sheet.isPaneVisible(index));
                if (index != start) {
                  sheet.activatePane(index, true);
                }
              }
            }
            break;

          // Neither action is taken here. handled stays as the inherited handling left it, false
          // at this point.
          case 118:
          case 123:
            break;

          // Recalculation runs only once the edit is closed. With Ctrl and Shift both held,
          // recalcAll runs before the ordinary recalculate.
          case 120:
            handled = true;
            if (tryCommit(true, false)) {
              if (isControlDown() && isShiftDown()) {
                book().recalcAll(true, true);
              }
              book().recalculate();
            }
            break;

          // Applies only when no text host has input and no modifier is held. The selection is
          // scrolled into view and cleared by the clear command with fixed modes, inside a "Clear
          // Range" undo step when undo is enabled.
          case 127:
            if ( (currentEditor == null) && noModifiers) {
              handled = true;
              if (viewModel().allowsDelete() && hasSelection) {
                sheet.scrollToSelection();
                SheetUndoEdit undoEdit = null;
                if (isUndoEnabled()) {
                  undoEdit = SheetUndoEdit.begin(sheet, "Clear Range");
                }
                applyCellCommand( (short) 6, (short) 15);
                if (undoEdit != null) {
                  commitEdit(undoEdit);
                }
              }
            }
            break;

          default: {
            // A new Cell2 is built so that moveToEdge can move this copy without touching the
            // selection. With Shift held over a selection, movement starts from the extend corner
            // instead of the active cell.
            final Cell2 active = new Cell2(shiftWithSelection
                                           ? viewModel().selection().extendCorner()
                                           : viewModel().selection().activeCell());

            // Navigation runs only when the view allows keys, no cursor editor has input, and
            // either no edit is open or the edit is in enter mode. In that mode a key move ends
            // the edit or picks a reference, through moveToCell.
            if (allowKeys &&
                !isCursorEditing() && (activeEditor == null || activeEditor.enterMode)) {
              switch (action) {

                case 33:
                case 34: {
                  if (!controlWithSelection) {
                    // The selection moves by a page first. Unless scroll lock is on, the cursor
                    // then goes to the row now at the top. If the view did not scroll, it goes to
                    // the first row instead (page up) or the last row (page down).
                    AxisLayout rows = painter.rowAxis;
                    boolean up = action == 33;
                    int old = rows.first();

                    moveSelectionBy(!controlWithSelection, up ? 3 : 2, 0, true);

                    if (!scrollLock) {
                      int nextRow = rows.first();
                      if (old == nextRow) {
                        nextRow = up ? rows.first() : rows.last();
                      }
                      if (controlWithSelection) {
                        moveToCell(active.getRow(), nextRow, shiftWithSelection, false, false);
                        break;
                      }
                      moveToCell(nextRow, active.getCol(), shiftWithSelection, false, false);
                    }
                    break;
                  }

                  // Ctrl+PgUp / Ctrl+PgDn switch to the neighbouring visible sheet
                  int target = activeSheet().index();
                  // Searches for the nearest sheet with visibility 0 in the key's direction. With
                  // sheets 0 to 3, sheet 1 active and sheet 2 hidden, the forward search skips 2
                  // and activates 3. If no such sheet exists, target stays the same and the call
                  // beeps.
                  int index = target;
                  // The labelled block lets the forward search stop at the end of the sheet list
                  // without changing target.
                  search: {
                    if (action != 33) {
                      do {
                        index++;
                        if (index >= book().sheetCount()) {
                          break search;
                        }
                      } while (book().sheet(index).visibility() != 0);
                      target = index;
                    }
                    else {
                      while (--index >= 0) {
                        if (book().sheet(index).visibility() == 0) {
                          target = index;
                          break;
                        }
                      }
                    }
                  }
                  if (target != activeSheet().index()) {
                    sheet.setActiveSheet(book().sheet(target));
                    break;
                  }
                  beep();
                  break;
                }

                // Ctrl moves to the bottom-right cell of the used range. Without Ctrl the cursor
                // moves to the row's last filled column, or to column 0 when lastColumn returns a
                // negative value for an empty row.
                case 35: { // End
                  if (controlDown) {
                    RangeRef range = sheetModel.usedRange();
                    moveToCell(range.getRow2(), range.getCol2(), shiftWithSelection, false, true);
                    break;
                  }
                  int lastCol = sheetModel.lastColumn(active.getRow());
                  moveToCell(active.getRow(), lastCol >= 0 ? lastCol : 0, shiftWithSelection,
                             false, true);
                  break;
                }

                // The column becomes the frozen column when panes are frozen, and 0 otherwise. The
                // row changes to the frozen row (or 0) only with Ctrl held over a selection.
                case 36: { // Home
                  SheetView sheet3Model = viewModel();
                  moveToCell(
                      controlWithSelection ? (sheet3Model.hasFrozenPanes() ? sheet3Model.frozenRow()
                                                         : 0) : active.getRow(),
                      sheet3Model.hasFrozenPanes() ? sheet3Model.frozenCol() : 0,
                      shiftWithSelection, false, false);
                  break;
                }

                // The four arrow cases share one pattern. A view that forbids arrow keys leaves
                // the key unhandled. Scroll lock scrolls without moving the cursor. Ctrl moves the
                // cursor copy to the data edge and goes there. Any other press steps one cell, by
                // (0,-1) here, then (-1,0), (0,1) and (1,0) below.
                case 37:
                  handled = true;
                  if (!viewModel().allowsArrowKeys()) {
                    handled = false;
                    break;
                  }
                  if (scrollLock) {
                    moveSelectionBy(false, 1, 0, true);
                    break;
                  }
                  if (controlWithSelection) {
                    sheetModel.moveToEdge( (short) 0, active);
                    moveToCell(active.getRow(), active.getCol(), shiftWithSelection, false, false);
                    break;
                  }
                  stepCursor(0, -1, shiftWithSelection);
                  break;

                case 38:
                  if (!viewModel().allowsArrowKeys()) {
                    handled = false;
                    break;
                  }
                  if (scrollLock) {
                    moveSelectionBy(true, 1, 0, true);
                    break;
                  }
                  if (controlWithSelection) {
                    sheetModel.moveToEdge( (short) 2, active);
                    moveToCell(active.getRow(), active.getCol(), shiftWithSelection, false, false);
                    break;
                  }
                  stepCursor( -1, 0, shiftWithSelection);
                  break;

                case 39:
                  if (!viewModel().allowsArrowKeys()) {
                    handled = false;
                    break;
                  }
                  if (scrollLock) {
                    moveSelectionBy(false, 0, 0, true);
                    break;
                  }
                  if (controlWithSelection) {
                    sheetModel.moveToEdge( (short) 1, active);
                    moveToCell(active.getRow(), active.getCol(), shiftWithSelection, false, false);
                    break;
                  }
                  stepCursor(0, 1, shiftWithSelection);
                  break;

                case 40:
                  if (!viewModel().allowsArrowKeys()) {
                    handled = false;
                    break;
                  }
                  if (scrollLock) {
                    moveSelectionBy(true, 0, 0, true);
                    break;
                  }
                  if (controlWithSelection) {
                    sheetModel.moveToEdge( (short) 3, active);
                    moveToCell(active.getRow(), active.getCol(), shiftWithSelection, false, false);
                    break;
                  }
                  stepCursor(1, 0, shiftWithSelection);
                  break;

                default:
                  break;
              }
            }
            break;
          }
        }
      }
      catch (CellException t) {
        sheet.reportError(t);
      }
    }
    else if (action == 10) {
      handled = true;
      if (isEditing()) {
        currentEditor.replaceSelection("\n");
      }
    }
    return handled;
  }

  @Override
  public boolean keyTyped(EditorComponent component, char keyChar) {
    if (super.keyTyped(component, keyChar)) {
      return true;
    }
    CellEditHandler drawing = selectedDrawingHandler();
    if (drawing != null && drawing.keyTyped(component, keyChar)) {
      return true;
    }

    // Typed characters are ignored while the popup is busy or the window suppresses input.
    if (!isPanelLocked() && !sheet.inputSuppressed) {
      FallbackFont table = workbook().getCollation().getCharTable();

      if (isEditing() && currentEditor == editorState.textHost()) {
        // a typed % right before an existing trailing % just steps over it
        if (editorState.textHost().isFocus() && editorState.percentEntry && keyChar == '%') {
          // The caret must sit just before the last character, with nothing selected. For text
          // "12%" with the caret at 2, a typed % moves the caret to 3 instead of producing "12%%".
          final int start = editorState.textHost().getSelectionStart();
          final String text = editorState.textHost().getText();
          if (start >= 0 && start == editorState.textHost().getSelectionEnd() &&
              start == text.length() - 1 && text.charAt(start) == '%') {
            editorState.textHost().setCaretPosition(start + 1);
            return true;
          }
        }

        // When the canvas forwards keys, any character from space upward goes straight into the
        // edited text.
        if (canvas().forwardsKeys() && keyChar >= ' ') {
          editorState.textHost().replaceSelection(String.valueOf(keyChar));
          return true;
        }
      }
      else if (!isEditing() &&
          (isControlDown() == isAltDown() || StringParser.isPrintable(keyChar) &&
           !table.isSpecial(table.classify(keyChar)))
          &&
          (keyChar == '\b' || StringParser.isPrintable(keyChar))) {
        // Reached when no edit is open and the character may start one: Ctrl and Alt are both up
        // or both down, or it is a printable character outside the special classes, and it is
        // printable or a backspace. A space is first offered to sheet.handleKey, and if taken, no
        // edit starts.
        if (keyChar == ' ' && sheet.handleKey(true, 40)) {
          return true;
        }

        // A backspace starts the edit with empty text. Any other character starts it with that
        // character.
        String text = keyChar != '\b' ? new Character(keyChar).toString() : "";
        // The caret goes after the typed text. On a cell whose number format has category 5,
        // typing 7 makes startEdit load "7%", and the caret stays at 1, before the added %.
        if (startEdit(true, true, true, keyChar, text) && editorState().textHost() != null) {
          editorState.textHost().setCaretPosition(text.length());
          return true;
        }
      }
      return false;
    }

    return false;
  }

  /**
   * True while the window has a popup that is not idle. isLocked returns the same value.
   */
  public boolean isPanelLocked() {
    return sheet.activePopup() != null && ! (sheet.activePopup().isIdle());
  }

  @Override
  public boolean mousePressed(EditorComponent component, int eventId, int sourceId) {
    // a press off the text box being edited in place ends its edit
    if (isPanelLocked() && !dispatchEvent(component)) {
      setPopupVisible(false);
    }
    // a press on a drawing object goes to the drawing layer, which hands what it does not take
    // back here
    CellEditHandler handler = drawingHandlerAt(component, eventId, sourceId);
    if (handler != null) {
      inDrawingHandler = true;
      try {
        return handler.mousePressed(component, eventId, sourceId);
      }
      finally {
        inDrawingHandler = false;
      }
    }
    if (super.mousePressed(component, eventId, sourceId)) {
      return true;
    }

    // A press on a cursor editor moves input there only after the open edit commits with
    // validation. A press on any other text host ends a cursor edit first and then starts a cell
    // edit, if no cell edit is open.
    if (component instanceof TextHost) {
      if (component == rowCursorEditor) {
        if (currentEditor != rowCursorEditor && tryCommit(true, false)) {
          startCursorEdit(rowCursorEditor);
        }
      }
      else if (component == colCursorEditor) {
        if (currentEditor != colCursorEditor && tryCommit(true, false)) {
          startCursorEdit(colCursorEditor);
        }
      }
      else {
        if (activeEditor == null) {
          if (isCursorEditing()) {
            tryCommit(true, false);
          }
          if (!isEditing()) {
            startEdit(false, false, false, 0, null);
          }
        }
      }
    }

    return true;
  }

  // Picks the tool that handles the mouse at its current position.
  @Override
  protected boolean pickTool(PointerAction[] tool) {
    popupFlag = false;
    boolean success = rowSelectTool.isHit();

    if (success) {
      tool[0] = rowSelectTool;
    }
    else if (! (success = super.pickTool(tool))) {
      int x = canvas().getMouseX();
      int y = canvas().getMouseY();

      // Cell tools are offered only in an editable window, or when the view's edit mode is 1, and
      // only while the pointer is inside a pane's cell area.
      if (sheet.isEditable() || sheet.viewModel().editMode() == 1) {
        int sheetIndex = sheet.paneAt(x, y);
        if (sheetIndex >= 0 && painterAt(sheetIndex, 127).viewRect.contains(x, y)) {
          Grid currentView = (Grid) view();
          // dragSheetView is another window on the same workbook that started the open formula
          // edit, found through the static pickSource. Clicks here can then pick references for
          // that window's formula.
          Grid dragSheetView = pickSource != null && pickSource != sheet && pickSource.workbook() == book() ? pickSource : null;
          EditHost dragController = dragSheetView != null ?
              dragSheetView.editHost() : null;

          if (viewModel().allowsKeys()) {
            success = true;
            // A busy sheet gets no tool from the list, but the select-tool fallback below is still
            // tried.
            if (sheet.isBusy()) {
              success = false;
            }
            else if (sheet.toolsEnabled) {
              boolean objectEditing = viewModel().allowsObjectEditing();
              // The first hit wins. Each trait test must pass on every selected sheet. The fill
              // handle and drag move are offered only when no selected sheet is protected.
              if (objectEditing && allSelectionsHave(1073741824) && cellPickTool.isHit()) {
                tool[0] = cellPickTool;
              }
              else if (objectEditing && allSelectionsHave(8) && cursorTool.isHit()) {
                tool[0] = cursorTool;
              }
              else if (objectEditing && allSelectionsHave(16) && rowHeightTool.isHit()) {
                tool[0] = rowHeightTool;
              }
              else if (!anySelectionHasContent() && fillHandleTool.isHit()) {
                tool[0] = fillHandleTool;
              }
              else if (!anySelectionHasContent() && dragMoveTool.isHit()) {
                tool[0] = dragMoveTool;
                popupFlag = true;
              }
              else if (mergeTool.isHit()) {
                tool[0] = mergeTool;
              }
              else if (cellSelectTool.isHit()) {
                tool[0] = cellSelectTool;
              }
              else {
                success = false;
              }
            }
            else if (dragController != null && dragSheetView.isEditable()
                && dragController.activeEditor == dragController.editorState()
                && dragController.activeEditor.acceptsReference() && cellSelectTool.isHit()) {
              // a reference is being picked for a formula edited in another sheet view
              tool[0] = cellSelectTool;
            }
            else {
              success = false;
            }
          }

          // The fallback is reached whenever nothing above chose a tool, including when the view
          // disallows keys.
          if (!success) {
            success = true;
            if (selectTool.isHit()) {
              tool[0] = selectTool;
            }
            else {
              success = false;
            }
          }
        }
      }
    }

    return success;
  }

  /**
   * Compacts the array in place, keeps the order, and removes every copy of the listener. Removing
   * a from [a, b, a] leaves [b] with a count of 1. Slots past the count are not cleared.
   */
  public void removeListener(RuleListener listener) {
    int kept = 0;
    for (int i = 0; i < listenerCount; i++) {
      if (listeners[i] != listener) {
        listeners[kept++] = listeners[i];
      }
    }
    listenerCount = kept;
  }

  private void dropEditor(TextHost host) {
    if (!isCursorEditing()) {
      setCurrentEditor(host);
    }
  }

  /**
   * currentEditor changes only when attach accepts the host. It then takes whatever text host the
   * edit state reports, which can differ from tcomp.
   */
  public void setCurrentEditor(TextHost tcomp) {
    if (editorState().attach(tcomp)) {
      currentEditor = editorState().textHost();
      refocusEditor();
    }
  }

  /**
   * Returns true when an edit is open afterwards. That includes one opened earlier, since nothing
   * is done while activeEditor is set. text null with focusGrid false loads the cell's formula
   * text. startCellOutput becomes enterMode. weak prefers the popup over the primary host. key is
   * the typed character.
   */
  boolean startEdit(boolean focusGrid, boolean weak, boolean startCellOutput, int key, String text) {

    // Any writer operation still in progress is cancelled before an edit can begin.
    writer().cancel();

    // Text passed in without a typed key is selected in full once the edit opens, for example the
    // value restoreState passes.
    boolean selectAll = !focusGrid && text != null;

    if (activeEditor == null) {
      if (isCellLocked() || (sheet.selection().spansLocked() && hasLockedCells())) {
        // inLockWarning keeps a nested call, made while the warning is showing, from raising the
        // warning a second time.
        if (!inLockWarning) {
          inLockWarning = true;
          if (viewModel().warnsLocked()) {
            sheet.reportError(new CellException( (short) 29,
                                                "Locked cells cannot be modified."));
          }
          inLockWarning = false;
        }
        return false;
      }

      // the cell under the selection must be one the user may select (SelectionList.isActive:
      // isEditable is true where the protection keeps the cells from being selected)
      if (sheet.isBusy() || ! (sheet.selection().isActive())) {
        return false;
      }

      TextHost editor = null;

      // enterMode is set even when no editor ends up opening.
      editorState().enterMode = startCellOutput;
      // Text and formatting are loaded only when a primary host exists or the view edits in the
      // cell. Otherwise no editor is chosen, and the call beeps and returns false.
      if (editorState.primaryHost != null || viewModel().usesInCellEditor()) {
        sheet.prepareEdit();

        editorState.setLocale(activeSheet().book().locale());

        // The braces around an array formula are removed, so "{=A1:A3*2}" is edited as "=A1:A3*2".
        // A CellException leaves text null.
        if (text == null && !focusGrid) {
          try {
            text = sheet.activeCell().formulaText();
            if (activeSheet().isArrayFormula(sheet.activeRow(), sheet.activeCol())) {
              text = text.substring(1, text.length() - 1);
            }
          }
          catch (CellException ex) {
          }
        }

        Cell record = activeSheet().cellAt(sheet.activeRow(), sheet.activeCol());
        // A cell with no record uses the sheet's default style at its position, so cell is never
        // null below.
        CellStyle2 cell = record == null ?
            activeSheet().getDefaultStyle(sheet.activeRow(), sheet.activeCol(), 1) :
            record.getStyle();
        byte valueType = 1;

        // The scan runs from the last character backwards, and any character whose class is
        // neither a digit nor '-' cancels the %. "12" becomes "12%", while "1a" stays as typed. An
        // empty text, as after a backspace, becomes "%", and a null text becomes "%" as well.
        if (focusGrid && cell.numberFormat != null && cell.numberFormat.category == 5) {
          boolean needsPct = true;

          if (text != null) {
            FallbackFont localeInfo = workbook().getCollation().getCharTable();

            // add a % only if the typed text is a plain number
            int c = text.length();
            while (needsPct) {
              if ( (c--) <= 0) {
                break;
              }
              short b = localeInfo.classify(text.charAt(c));
              if (! (localeInfo.isDigit(b) || b == '-')) {
                needsPct = false;
              }
            }
            if (needsPct) {
              text += "%";
            }
          }
          else {
            text = "%";
          }
        }

        if (text != null) {
          editorState.loadText(text);

          if (cell != null) {
            editorState.setFont(cell.getFont());
            // At the start of typing, only the cell's first font run is applied. A full edit gets
            // a new FormatRuns filled from all of the cell's runs.
            if (record != null && RichText.getRuns(record.text) != null) {
              if (focusGrid) {
                editorState.applyRun(RichText.getRuns(record.text).run(0));
              }
              else {
                FormatRuns newRun = new FormatRuns();
                newRun.copyFrom(RichText.getRuns(record.text));
                editorState.setRuns(newRun);
              }
            }
            editorState.setWrap(cell.wrapText);

            // Case 0 chooses by content: a number record aligns with 3, and anything else,
            // including no record or text, aligns with 1. Cases 1 to 3 map to themselves, 4 and 6
            // map to 2, and 5 maps to 3. Unknown values leave the editor's alignment unchanged.
            switch (cell.getHorizontalAlign()) {
              case 0:
                if (record == null) {
                  editorState.setHorizontalAlignment(1);
                  break;
                }
                if (record.isNumber()) {
                  editorState.setHorizontalAlignment(3);
                  break;
                }
                if (record.isText()) {
                  editorState.setHorizontalAlignment(1);
                  break;
                }
                editorState.setHorizontalAlignment(1);
                break;
              case 1:
                editorState.setHorizontalAlignment(1);
                break;
              case 2:
                editorState.setHorizontalAlignment(2);
                break;
              case 3:
                editorState.setHorizontalAlignment(3);
                break;
              case 4:
                editorState.setHorizontalAlignment(2);
                break;
              case 5:
                editorState.setHorizontalAlignment(3);
                break;
              case 6:
                editorState.setHorizontalAlignment(2);
                break;
              default:
                break;
            }

            // Vertical alignments 1 and 2 pass through. Every other value becomes 0.
            switch (cell.verticalAlignment) {
              case 1:
                editorState.setVerticalAlignment(1);
                break;
              case 2:
                editorState.setVerticalAlignment(2);
                break;
              default:
                editorState.setVerticalAlignment(0);
                break;
            }

            // valueType stays 1 unless the cell's number format has a nonzero index, and it goes
            // to openPopup.
            if (cell.numberFormat != null && cell.numberFormat.getIndex() != 0) {
              valueType = (byte) cell.numberFormat.getType();
            }
          }
        }

        // Editing opens when the view allows formula entry, or when the cell is not a formula and
        // the typed character is not '=' (61).
        if (viewModel().allowsFormulaEntry() || (record == null || !record.isFormula()) && key != 61) {
          int undoCount = editCount;
          // A listener claiming the text, or a nested refreshEdit that changes editCount, stops
          // the edit before any popup is opened.
          if (offerText(editorState.text()) || undoCount != editCount) {
            return false;
          }

          openPopup(valueType);

          // The primary host is used unless it is missing, or weak is set and a popup exists. In
          // those two cases the popup is used.
          if ( (editor = editorState.primaryHost) == null ||
              (weak && editorState.popup() != null)) {
            editor = editorState.popup();
          }
        }
      }

      if (editor != null) {

        // The snapshot is filled before activeEditor is set. finishEdit later restores exactly
        // this state.
        editorState.snapshot().selection.copyFrom(viewModel().selection(),
                        new CopyInfo());
        editorState.snapshot().selectionFlags = selection().flags();
        editorState.snapshot().activeIndex = activeSheet().index();

        sheet.setActiveEditor(activeEditor = editorState);
        // Marks this window as the pick source, so other windows on the same workbook can feed
        // references into this formula.
        pickSource = sheet;
        editorState.setActive(true);
        // refStart -1 means no reference has been inserted yet in this edit, so the
        // replace-last-reference check cannot match.
        editorState.refStart = -1;

        layoutPopup();
        setCurrentEditor(editor);
        if (selectAll) {
          editorState.select(0, editorState.text().length());
        }

        // Read back from activeEditor, so currentEditor follows the text host the edit state
        // settled on, even if attach refused editor.
        currentEditor = activeEditor.textHost();
        editor.requestFocus();
      }
      else {
        // No editor could be chosen, so activeEditor stays null and the method returns false.
        beep();
      }
      sheet.updateView();
    }

    return activeEditor != null;
  }

  public static void beep() {
    Toolkit.getDefaultToolkit().beep();
  }

  /**
   * Disabled cursor editors are ignored. This records the same snapshot fields as startEdit but
   * leaves activeEditor null, so isCursorEditing becomes true while no cell edit is open.
   */
  private void startCursorEdit(CursorEditor editor) {
    if (editor.isEnabled()) {
      writer().cancel();
      snapshot.selection.copyFrom(viewModel().selection(),
                      new CopyInfo());
      snapshot.selectionFlags = selection().flags();
      snapshot.activeIndex = activeSheet().index();
      currentEditor = editor;
      editor.requestFocus();
      sheet.updateView();
    }
  }

  /**
   * Needs exactly one selected range, otherwise it raises error 14. A copy of that range is kept
   * for pasteFormats.
   */
  public void createPendingRange() throws CellException {
    // Pick ranges only if a single selection exists.
    SelectionList sel = viewModel().selection();
    if (sel.count() != 1) {
      throwSXException( (short) 14);
    }
    pendingRange = new Range(sel.range(0));
    sheet.repaintSelection();
  }

  @Override
  public void textHostChanged(TextHost editor) {
  }

  public void notifyObjectAdded(GRObject object) {
    for (int i = 0; i < listenerCount; i++) {
      listeners[i].onObjectAdded(object);
    }
  }

  /**
   * The first listener that returns true stops the loop, and startEdit then refuses to open the
   * edit.
   */
  public boolean offerText(StringSink sink) {
    for (int i = 0; i < listenerCount; i++) {
      if (listeners[i].onDragEnter(sink, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The first listener that returns true stops the loop, and commitInput then keeps the edit open
   * without writing.
   */
  boolean acceptText(StringSink sink) {
    for (int i = 0; i < listenerCount; i++) {
      if (listeners[i].onDragLeave(sink, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Listeners are called from the most recently added back to the first, and the first one that
   * returns true stops the rest.
   */
  void notifyNameChange(String name, int flags) {
    for (int i = listenerCount - 1; i >= 0; --i) {
      if (listeners[i].onNameChange(name, flags)) {
        return;
      }
    }
  }

  void refreshListeners() {
    for (int i = 0; i < listenerCount; i++) {
      listeners[i].onRefresh();
    }
  }

  void showStatus(String string) {
    view().showStatus(string);
  }

  // Copies srcSink into dstSink, doubling every double quote.
  private void copyQuoted(StringParser parser, StringSink dstSink,
                          StringSink srcSink) {
    dstSink.clear();
    parser.load(srcSink);
    int i = 0;
    while (parser.remaining() > 0) {
      if (parser.nextChar() == '\"') {
        dstSink.appendChar(srcSink.charAt(i));
      }
      dstSink.appendChar(srcSink.charAt(i++));
    }
  }

  // Inserts a reference to the current selection into the formula being edited.
  boolean insertReference() {
    boolean failedToMatchEditor = false;
    // A busy snapshot means finishEdit is switching sheets back, so no reference is inserted
    // during that switch.
    if ( (activeEditor != null) &&
        !activeEditor.snapshot().busy) {
      if (activeEditor.acceptsReference()) {

        String ref = null;
        SelectionList sel = viewModel().selection();
        int count = sel.count();

        if (count == 1) {
          final RangeBase base = sel.range(0);
          Sheet2 activeSheet = sel.getCellCount() == 0 ? activeSheet() : sel.getCell(0);
          final int row1 = base.firstRow();
          final int row2 = base.lastRow();
          final int col1 = base.firstCol();
          final int col2 = base.lastCol();
          com.mirafen.pivot.Worksheet pivot = null;
          // The pivot form is tried only for a single-cell selection on a sheet that has pivot
          // tables.
          if (activeSheet.pivotCount() > 0 && row1 == row2 && col1 == col2) {
            pivot = activeSheet.pivotAt(base);
          }

          if (pivot != null) {
            // a cell inside a pivot table is referenced through GETPIVOTDATA
            CollationSource formatSource = workbook().getCollation();
            if (pivotFunctionName == null) {
              pivotFunctionName = com.mirafen.formula.AnalysisFunction.nameAt(358);
            }
            if (dateFunctionName == null) {
              dateFunctionName = com.mirafen.formula.AnalysisFunction.nameAt(65);
            }
            if (timeFunctionName == null) {
              timeFunctionName = com.mirafen.formula.AnalysisFunction.nameAt(66);
            }
            PivotDataRef info = pivot.dataRef();
            info.locate(row1, col2);

            StringSink formulaBuf = info.dataField();
            int cnt = info.fieldCount();

            StringParser p = formatSource.acquireParser();

            if ( (formulaBuf != null) && pivotFunctionName != null && dateFunctionName != null
                && timeFunctionName != null) {

              String specialRef = null;

              // The pivot form is built only when the items are ordered and there are at most 14
              // fields. Otherwise the error value with code 4 is inserted as the reference.
              if (!info.isUnordered() && cnt <= 14) {
                // The result has the shape name("Sales", <anchor>,"Region","East"): the data
                // field, the table's anchor cell, then one field name and item value pair for each
                // field.
                specialRef = pivotFunctionName + '(';

                StringSink sink = new StringSink();

                Range hotAreaR = pivot.anchorRange();

                // The anchor is written without a sheet name when the editor's window shows this
                // sheet. Otherwise the sheet name is added, and a "[book]" prefix is added in
                // front when the editor belongs to another workbook.
                if (activeEditor.ownerView().activeSheet() == activeSheet()) {
                  CellReferenceUtil.appendArea(
                      hotAreaR.firstRow(), hotAreaR.firstCol(), hotAreaR.firstRow(),
                      hotAreaR.firstCol(), true, true, true,
                      true, false, sink);
                }
                else {
                  CellReferenceUtil.appendSheetArea(activeSheet(),
                      hotAreaR.firstRow(), hotAreaR.firstCol(),
                      hotAreaR.firstRow(), hotAreaR.firstCol(),
                      true, true, true, true,
                      false, sink);
                  if (activeEditor.ownerView().workbook() != book()) {
                    sink.insertChar(']', 0);
                    sink.insertText(book().getName(), 0);
                    sink.insertChar('[', 0);
                  }
                }

                StringSink sink2 = new StringSink();

                copyQuoted(p, sink2, formulaBuf);
                specialRef = specialRef + '"' + sink2.toString() + "\", " +
                    sink.toString();
                for (int ii = 0; ii < cnt; ii++) {

                  // sink is reused here because its anchor text has already been appended to
                  // specialRef.
                  copyQuoted(p, sink, info.fieldName(ii));

                  specialRef = specialRef + ",\"" + sink.toString() + "\",";

                  FormulaValue cell = info.itemValue(ii);

                  if (cell != null && !cell.isEmpty()) {

                    if (cell.isString()) {
                      sink2.clear();
                      sink.clear();
                      cell.appendText(sink, formatSource);
                      copyQuoted(p, sink2, sink);
                      specialRef = specialRef + "\"" + sink2.toString() + '"';
                    }
                    else if (!cell.isBoolean() && !cell.isError() && (!cell.isNumber()
                        || info.isDateField(ii))) {
                      // dates and times are written as DATE(...) and TIME(...) calls
                      CalendarDate di = new CalendarDate(cell.value);
                      di.split(0);
                      if (cell.value >= 1.0) {
                        String prefix = specialRef + dateFunctionName + '(';
                        sink.clear();
                        formatSource.appendNumber(
                            di.year, sink, formatSource.settings().numberStyle);
                        sink.appendChar(',');
                        formatSource.appendNumber(
                            di.month, sink, formatSource.settings().numberStyle);
                        sink.appendChar(',');
                        formatSource.appendNumber(
                            di.day, sink, formatSource.settings().numberStyle);
                        specialRef = prefix + sink.toString() + ')';
                        if (cell.value - Math.floor(cell.value) > 0.0) {
                          specialRef = specialRef + '+';
                        }
                      }
                      if (cell.value - Math.floor(cell.value) >
                          0.0) {
                        String prefix = specialRef + timeFunctionName + '(';
                        sink.clear();
                        formatSource.appendNumber(
                            di.hour, sink, formatSource.settings().numberStyle);
                        sink.appendChar(',');
                        formatSource.appendNumber(
                            di.minute, sink, formatSource.settings().numberStyle);
                        sink.appendChar(',');
                        formatSource.appendNumber(
                            di.second, sink, formatSource.settings().numberStyle);
                        specialRef = prefix + sink.toString() + ')';
                      }
                    }
                    else {
                      // Other numbers, booleans and errors are written in their formatted text
                      // form.
                      sink.clear();
                      cell.appendFormatted(sink, formatSource,
                          formatSource.settings());
                      specialRef = specialRef + sink;
                    }
                  }
                }

                ref = specialRef + ')';
              }
              else {
                ref = FormulaValue.error( (short) 4,
                    formatSource,
                    formatSource.errorContext()).toString();
              }
            }

            // The parser is returned to the source whether or not the pivot text was built.
            formatSource.releaseParser(p);

          }
        }

        if (ref == null) {
          String tableReference = null;
          if (count > 0) {
            RangeBase range2 = sel.range(0);
            range2.firstRow();
            range2.firstCol();
          }
          if (tableReference == null && count == 1) {
            // a merged cell is referenced by its top left cell
            RangeBase range2 = sel.range(0);
            int r2 = range2.firstRow();
            int c2 = range2.firstCol();
            Cell cell = activeSheet().cellAt(r2, c2);
            // The merged cell's top-left reference is used only when the selection covers exactly
            // the merged area.
            if (cell != null &&
                cell.style.merged &&
                activeSheet().mergeAt(r2, c2).sameBounds(new Range(range2))) {
              sink.clear();
              CellReferenceUtil.appendCell(r2, c2, false, false, sink);
              ref = sink.toString();
            }
          }
          if (ref == null) {
            ref = sel.toReference(
                workbook().getCollation().settings(), tableReference).
                toString();
          }
        }

        // count2 counts all text inserted at the caret, prefixes included, so refStart can be set
        // from it. For a sheet "Data" and ref "A1", the inserted "Data!A1" gives 2 + 4 + 1 = 7.
        int count2 = ref.length();
        int selStart = activeEditor.textHost().getSelectionStart();
        int selEnd = activeEditor.textHost().getSelectionEnd();
        // The caret is pushed past position 0, so a reference never lands in front of the
        // formula's first character. A caret at 0 becomes a selection from 1 to 1.
        if (selStart < 1) {
          if (selEnd < 1) {
            selEnd = 1;
          }
          selStart = 1;
          activeEditor.textHost().select(1, selEnd);
        }

        // replace the reference inserted last if the caret is still behind it
        if (selStart == selEnd && selStart == activeEditor.refEnd) {
          activeEditor.textHost().select(activeEditor.refStart, activeEditor.refEnd);
        }

        boolean needSheetRef = false;
        String sheetName = null;
        // For another workbook, "[book]" is inserted, and the brackets add 2 to the count.
        if (activeEditor.ownerView().workbook() != book()) {
          needSheetRef = true;
          sheetName = book().getName();
          // book name plus [ ]
          count2 += sheetName.length() + 2;
          activeEditor.textHost().replaceSelection("[" + sheetName +
              "]");
        }

        // A sheet prefix is added when the book differs, when the active sheet differs from where
        // the edit began, or when the sheet flags differ. A run of sheets gives "First:Last!". If
        // locateSelection fails, no prefix is written.
        if (needSheetRef ||
            (activeSheet().index() != editorState().snapshot().activeIndex) ||
            !equals(selection().flags(), editorState.snapshot().selectionFlags)) {
          int[] range = new int[2];
          try {
            locateSelection(range);
            String name = book().sheet(range[0]).name();
            // The extra 1 counts the '!' for the first name, and the ':' before the second name.
            count2 += name.length() + 1;
            activeEditor.textHost().replaceSelection(name);
            if (range[1] != range[0]) {
              name = book().sheet(range[1]).name();
              count2 += name.length() + 1;
              activeEditor.textHost().replaceSelection(":" + name);
            }
            activeEditor.textHost().replaceSelection("!");
          }
          catch (CellException t) {
          }
        }

        activeEditor.textHost().replaceSelection(ref);
        activeEditor.textChanged();

        // refStart and refEnd bracket the inserted text. The next insertion, with the caret still
        // at refEnd, replaces it, and insertRangeRef cycles it.
        int tmp = activeEditor.textHost().getSelectionEnd();
        activeEditor.refStart = tmp - count2;
        activeEditor.refEnd = tmp;
        return true;
      }
      // The selection is cloned before the commit, because finishEdit copies the edit's start
      // selection back. Setting the clone afterwards keeps the cell the user moved to. Pane 0 is
      // used when panes are frozen.
      SelectionList sel = viewModel().selection().cloneFor(viewModel());
      if (tryCommit(true, false)) {
        viewModel().setSelection(viewModel().hasFrozenPanes() ? 0 : viewModel().pane(), sel);
      }
    }

    if (isCursorEditing()) {
      // The selection, the sheet flags and the sheet index are saved and restored around the
      // commit, so ending a cursor edit does not move the user's selection.
      SelectionList sel = viewModel().selection().cloneFor(viewModel());
      boolean[] selFlags = selection().flags();
      int index = activeSheet().index();
      failedToMatchEditor = !tryCommit(true, false);
      if (!failedToMatchEditor) {
        selection().setFlags(selFlags);
        sheet.setActiveSheet(book().sheet(index));
        viewModel().setSelection(viewModel().pane(), sel);
      }
    }
    else {
      setPopupVisible(true);
    }
    return failedToMatchEditor;
  }

  // Applies the formats of the pending range to the current selection.
  void pasteFormats(boolean clear) throws CellException {
    // The pending range is used up before any check, so an error below still drops it. The target
    // must be a single range that does not overlap the source.
    if (pendingRange != null) {

      Range range1 = pendingRange;
      pendingRange = null;
      SelectionList sel = viewModel().selection();

      if (sel.count() != 1) {
        throw new CellEditException(CellEditException.ERROR_19);
      }

      Range range2 = new Range(sel.range(0));
      if (range2.overlaps(range1)) {
        showStatus(
            "Unable to copy formats in overlapping ranges.");
        throw new BadArgumentException();
      }

      SelectionWriter writer = writer();
      // For example, 2 selected sheets times a 10 by 6 target gives 120 cells. With clear set, the
      // merged areas in the target on each sheet are counted, and the user is asked only when the
      // cells minus the merges still exceed 100. Answer 2 cancels.
      int numCells = sheet.selectedSheetCount() * range2.getRowCount() * range2.getColumnCount();

      // The target and action are set on the writer before counting, because its reset and next
      // walk the selected sheets for that target.
      writer.setTarget(range2.firstRow(), range2.firstCol(),
              range2.lastRow(), range2.lastCol(),
              (short) 45);
      writer.setAction(4);

      if (numCells >= 100 && clear) {
        int merges = 0;

        writer.reset();
        while (writer.hasNext()) {
          writer.next();
          Sheet2 model = writer.sheet;
          MergeIterator iter = new MergeIterator(model, range2);
          if (iter.first()) {
            do {
              merges++;
            } while (iter.next());
          }
        }

        if (numCells - merges > 100 && sheet.showMessage("Copying formats will create " +
                               (numCells - merges) + " new cells.", "Format Painter",
                               (short) 3) == 2) {
          return;
        }
      }

      SheetUndoEdit undoable = null;

      if (isUndoEnabled()) {
        undoable = SheetUndoEdit.begin(sheet, "Format Cells");
      }

      // The formats are copied inside a "Format Cells" undo step when undo is enabled.
      writer.copy(range2, range1, (short) 0, false, (short) 4);
      if (undoable != null) {
        commitEdit(undoable);
      }
    }
  }

  TextHost activeTextHost() {
    return editorState().primaryHost;
  }

  /**
   * The old host stops reporting to this controller, and the new one starts. The open edit is then
   * closed without writing before primaryHost is replaced.
   */
  void switchEditor(TextHost newEditor) {
    TextHost oldEditor = activeTextHost();
    if (oldEditor != newEditor) {
      if (oldEditor != null) {
        oldEditor.removeListener(this);
      }
      if (newEditor == null) {
        canvas().removeListener(oldEditor);
      }
      else {
        canvas().addListener(newEditor);
        newEditor.addListener(this);
      }
      tryCommit(false, false);
      editorState.primaryHost = newEditor;
    }
  }

  EditorState editorState() {
    if (editorState == null) {
      editorState = new EditorState(this);
    }
    return editorState;
  }

  /**
   * Must be called before a cursor move that restoreState follows. It records enterMode, whether
   * the edit was modified, whether auto-completion applies (only during an edit), and the active
   * cell.
   */
  void captureState() {
    savedFlag = editorState().enterMode;
    savedModified = editorState().isModified();
    restoreNeeded = viewModel().autoCompletes() && isEditing();
    anchorCell.assign(viewModel().selection().activeCell());
  }

  // Restarts the edit with an auto-complete entry when the cursor moved by one cell.
  void restoreState() throws CellException {
    if (restoreNeeded) {
      final Cell2 activeCell = new Cell2(viewModel().selection().activeCell());

      // After the subtraction, activeCell holds the move. From (5,2) to (6,2) it is (1,0). Only
      // (1,0) or (0,1), one row down or one column right, leads to the completion lookup.
      activeCell.subtract(anchorCell);

      if ( ( (activeCell.getRow() == 1) &&
            (activeCell.getCol() == 0)) ||
          (
              (activeCell.getCol() == 1) &&
              (activeCell.getRow() == 0))) {
        CompletionList[] tgn = new CompletionList[1];
        int[] pt = new int[1];

        if (findCompletion(activeSheet(),
                                             anchorCell.getRow(), anchorCell.getCol(), tgn, pt,
                                             null,
                                             activeCell.getRow() == 0 ? 0 : anchorCell.getRow(),
                                             activeCell.getCol() == 0 ? 0 : anchorCell.getCol())) {
          String value = tgn[0].entry(pt[0]);
          startEdit(false, !savedModified,
                          savedFlag, 0, value);
        }
      }
    }
  }

  /**
   * Runs only when no text host has input. The primary host then shows the active cell's formula,
   * and the cursor editors are emptied.
   */
  void flushPending() {
    if (currentEditor == null) {
      syncFormulaText();
      clearCursorEditors();
    }
  }

  private void syncFormulaText() {
    if (editorState != null &&
        editorState.primaryHost != null) {
      assert activeEditor == null;
      try {
        sink.setText(sheet.activeCell().formulaText());
        // Text is replaced only when it differs, so a host already showing the formula keeps its
        // caret. A replaced text gets its caret at the end. A CellException leaves the host
        // unchanged.
        if (! (sink.toString().equals(editorState.primaryHost.getText()))) {
          editorState.primaryHost.setText(sink.toString());
          editorState.primaryHost.select(sink.length(), sink.length());
        }
      }
      catch (CellException ex) {
      }
    }
  }

  private void clearCursorEditors() {
    if (rowCursorEditor != null &&
        colCursorEditor != null) {
      rowCursorEditor.setText("");
      colCursorEditor.setText("");
    }
  }

  void refreshIfNeeded() {
    if (needsRefresh) {
      flushPending();
      needsRefresh = false;
    }
  }

  void applySelectionFlags(
      boolean modelEdit, boolean doCoords) {
    // The active cell advances within the selection first. The sheet then gets the selection's
    // bounding box as its range and scrolls to it.
    viewModel().selection().advance(modelEdit, doCoords);
    SelectionList sel = viewModel().selection();
    sheet.setSelectionRange(new Range(sel.topRow(),
                                           sel.leftCol(), sel.bottomRow(), sel.rightCol()));
    sheet.scrollToSelection();
  }

  // Switches the reference before the caret between relative and absolute forms.
  private void insertRangeRef() {
    int selStart = activeEditor.textHost().getSelectionStart();
    int selEnd = activeEditor.textHost().getSelectionEnd();
    // With the caret just after the last inserted reference, that reference becomes the text being
    // cycled.
    if (selStart == selEnd && selStart == activeEditor.refEnd) {
      activeEditor.textHost().select(selStart = activeEditor.refStart, selEnd = activeEditor.refEnd);
    }

    StringParser rw = new StringParser(canvas().getSource());
    rw.resetRange(activeEditor.text().chars, selStart, selEnd);

    // skip a sheet prefix
    int n = rw.end;
    // The scan starts one before the end of the selected text. The first '!' found moves the start
    // past it, so the sheet prefix is kept as it was.
    while (true) {
      n--;
      if (n <= rw.start) {
        break;
      }
      if (rw.chars[n] == '!') {
        rw.start = n + 1;
        break;
      }
    }

    RangeParser selection = new RangeParser();
    // The whole selected text must parse as one cell or range, otherwise the call beeps.
    if (selection.parseRange(rw, true) && rw.isFinished()) {
      StringSink sink = new StringSink();
      int ii = 0;
      boolean rowAbsolute = false;
      boolean colAbsolute = false;

      while (true) {
        rowAbsolute = false;
        colAbsolute = false;
        int r = selection.rows[ii];
        int c = selection.cols[ii];

        // Flag 1 passes false, false to formatCellRef, 2 passes false, true, 3 passes true, false,
        // and any other flag passes true, true.
        switch (selection.flags[ii]) {
          case 1:
            colAbsolute = true;
            rowAbsolute = true;
            break;
          case 2:
            rowAbsolute = true;
            break;
          case 3:
            colAbsolute = true;
            break;
          default:
            break;
        }
        // the parser's names are crossed (rows holds the column); the cases name the parts that
        // stay relative in the next step of the cycle
        sink.append(book().formatCellRef(c, r, !rowAbsolute, !colAbsolute));
        ii++;
        // One part is written for a single cell and two for a range, joined with ':'. The new text
        // then replaces the selection and becomes the last inserted reference.
        if (ii == (selection.hasRange ? 2 : 1)) {
          activeEditor.textHost().replaceSelection(sink.toString());
          activeEditor.textChanged();

          int tmp = activeEditor.textHost().getSelectionEnd();
          activeEditor.refStart = tmp - sink.length();
          activeEditor.refEnd = tmp;
          return;
        }
        sink.appendChar(':');
      }
    }
    beep();
  }

  /**
   * modelCoords extends the selection from its extend corner through moveCursor. Otherwise a
   * single cell is selected. relative first snaps the target to a selectable row and column.
   * Targets above or left of the view scroll it back. During an edit, the move then goes to
   * selectionMovedInEdit.
   */
  void moveToCell(int argRow, int argCol, boolean modelCoords, boolean go, boolean relative) {
    int row = argRow;
    int col = argCol;
    SheetView source = viewModel();

    int pane = source.paneAt(row, col);

    Cell2 anchorCell = modelCoords ? source.selection().extendCorner() : source.selection().activeCell();

    final SheetPainter painter = painterAt(pane, 35);

    if (relative) {
      row = painter.rowAxis.findSelectable(anchorCell.getRow(), row);
      col = painter.colAxis.findSelectable(anchorCell.getCol(), col);
    }
    if (row < sheet.firstVisibleRow()) {
      sheet.scrollToRow(row);
    }
    if (col < sheet.firstVisibleCol()) {
      sheet.scrollToCol(col);
    }

    int dx = painter.rowAxis.findSelectable(anchorCell.getRow(), row);
    int dy = painter.colAxis.findSelectable(anchorCell.getCol(), col);

    if (modelCoords) {
      moveCursor(dx, dy, go);
    }
    else if (!sheet.selectRange(dx, dy, dx, dy, dx, dy, dx, dy, go)) {
      applySelectionFlags(dy != anchorCell.col, dx < anchorCell.row || dy < anchorCell.col);
    }
    // a cell edit the key moved from (enter mode) takes the new cell into its formula or ends
    if (activeEditor != null) {
      selectionMovedInEdit();
    }
  }

  /**
   * The selection moved while a cell is edited (a click, a drag, a key in enter mode): a formula
   * whose caret waits for an operand takes it as a reference, any other edit is entered and the
   * new selection kept (both through insertReference, which enters what takes no reference).
   */
  void selectionMovedInEdit() {
    if (activeEditor.acceptsReference() && !activeEditor.waitsForOperand()) {
      // The clone is taken before tryCommit, because finishEdit restores the edit's start
      // selection. Setting the clone afterwards keeps where the user moved, using pane 0 when
      // panes are frozen.
      SelectionList sel = viewModel().selection().cloneFor(viewModel());
      if (tryCommit(true, false)) {
        viewModel().setSelection(viewModel().hasFrozenPanes() ? 0 : viewModel().pane(), sel);
      }
    }
    else {
      insertReference();
    }
  }

  void moveCursor(int row, int col, boolean relative) {
    // A relative move passes pane -1, so setSelectionCell changes the active cell without
    // scrolling.
    setSelectionCell(row, col,
                     relative ? -1 :
                     sheet.activePane());
  }

  void setSelectionCell(int row, int col, int pane) {
    final SelectionList cursor = viewModel().selection();
    // Nothing happens when the cell is unchanged. Only the coordinate that changed is scrolled to,
    // and the anchor's value is kept for the other. Moving from (3,4) to (3,9) scrolls to (anchor
    // row, 9).
    boolean rowChanged = cursor.activeRow() != row;
    boolean colChanged = cursor.activeCol() != col;

    if (rowChanged | colChanged) {
      cursor.setActive(row, col);
      if (pane >= 0) {
        sheet.scrollIntoView(pane,
                                         rowChanged ? row : cursor.anchorRow(),
                                         colChanged ? col : cursor.anchorCol());
      }
      sheet.updateView();
    }
  }

  void stepCursor(int rowDelta, int colDelta, boolean relative) throws
      CellException {

    // captureState before the move and restoreState after it bracket the step, so an
    // auto-completion restart can see the one-cell move.
    captureState();

    Cell2 anchor = relative ? viewModel().selection().extendCorner() :
        viewModel().selection().activeCell();
    int row = anchor.getRow() + rowDelta;
    int column = anchor.getCol() + colDelta;

    // step over the whole merged area the cursor is in
    Sheet2 model = sheetModel();
    final Range frame = model.mergeAt(anchor.getRow(), anchor.getCol());
    if (frame != null) {
      // Steps are repeated while the next cell lies in the same merged area, compared by identity.
      // In a merge B2:D2 with the cursor at (1,1), a step of (0,1) passes (1,2) and (1,3) and
      // stops at (1,4). The loop also stops outside rows 0 to 1048575 and columns 0 to 16383.
      while (model.mergeAt(row, column) == frame) {
        row += rowDelta;
        column += colDelta;
        if (row < 0 || row > 1048575 || column < 0 ||
            column > 16383) {
          break;
        }
      }
    }

    moveToCell(row, column, relative, false, false);

    restoreState();
  }

  /**
   * A sheet-level test: true when any selected sheet is protected, whatever the cells' own lock
   * flags. isCellLocked checks the active cell itself.
   */
  public boolean hasLockedCells() {
    for (int i = 0; i < book().sheetCount(); ++i) {
      if (selection().isSelected(i) && book().sheet(i).isProtected()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the active cell's effective format is locked on any selected sheet that is
   * protected.
   */
  public boolean isCellLocked() {
    int row = sheet.activeRow();
    int col = sheet.activeCol();
    for (int i = 0; i < book().sheetCount(); ++i) {
      if (selection().isSelected(i)) {
        Sheet2 model = book().sheet(i);
        if (model.isProtected() && model.effectiveFormat(model.cellAt(row, col), row, col, 0).isLocked()) {
          return true;
        }
      }
    }
    return false;
  }

  void moveSelectionBy(boolean modelEdit, int rows, int cols, boolean extend) {
    sheet.moveSelection(modelEdit, false, rows, cols, extend);
  }

  // Scrolls by whole steps and keeps the remainder for the next call.
  @Override
  public void scrollBy(int amount, int visibility, int increment) {
    // Whole steps are scrolled and the rest is carried over. With visibility 100 and increment 10,
    // a step is 10. An amount of 25 scrolls 2 steps and leaves 5. A later -20 gives -15, which
    // scrolls 1 step back and leaves -5.
    int units = 0;
    scrollRemainder += amount;
    scrollStep = visibility / increment;
    int toolID = sheet.toolState();
    if (scrollRemainder <= -scrollStep) {
      scrollRemainder = -scrollRemainder;
      while (scrollRemainder >= scrollStep) {
        scrollRemainder -= scrollStep;
        ++units;
      }
      scrollRemainder = -scrollRemainder;
      sheet.scrollBy(true, (toolID & 1) == 0, 0, 0, true, units);
    }
    else if (scrollRemainder >= scrollStep) {
      while (scrollRemainder >= scrollStep) {
        scrollRemainder -= scrollStep;
        ++units;
      }
      sheet.scrollBy(true, (toolID & 1) == 0, 1, 0, true, units);
    }
  }

  void openPopup(int valueType) {
    // A popup is created only for in-cell editing and only when none exists. Any Throwable during
    // creation leaves the edit without a popup, and startEdit then uses the primary host.
    if (viewModel().usesInCellEditor() &&
        editorState().popup() == null) {
      try {
        PopupEditor editText = editorState.createPopup(
            sheet.decorations, valueType);
        editText.setFont(viewModel().editorFont());
        editText.setListener((PopupListener) this);
        sheet.addComponent(editText.component(), true, 3);
        editText.setVisible(true);
      }
      catch (Throwable t) {
      }
    }
  }

  // Places the in-cell editor over the edited cell or merged area.
  void layoutPopup() {
    // The box covers the edited cell, or its whole merged area. When that cell has no visible
    // bounds, or another sheet is active, the popup moves off screen. Otherwise the box is inset
    // by 2 and grown to the popup's preferred size, and drawing is clipped to the pane's cell area
    // plus 2 on each side.
    if (editorState != null) {
      final PopupEditor editText = editorState.popup();
      if (editText != null) {
        editText.setFont(viewModel().editorFont());
        editText.setListener((PopupListener) this);

        Cell2 selRange = editorState.snapshot().selection.activeCell();
        int row1 = selRange.getRow();
        int row2 = row1;
        int col1 = selRange.getCol();
        int col2 = col1;
        final Range range = sheetModel().mergeAt(row1, col1);
        if (range != null) {
          row1 = range.firstRow();
          col1 = range.firstCol();
          row2 = range.lastRow();
          col2 = range.lastCol();
        }

        // cellBounds must return 1 for a visible cell. On another sheet the test uses 0 and takes
        // the off-screen branch.
        if ( (activeSheet().index() == editorState.snapshot().activeIndex
            ? sheet.cellBounds(row1, col1, row2, col2, layoutBox)
            : 0) != 1) {
          layoutBox.setBounds( -1000, -1000, 0, 0);
        }
        else {
          layoutBox.inset(2, 2);
          int h = editText.getPreferredSize().height;
          if (layoutBox.height() < h) {
            layoutBox.bottom = layoutBox.top + h;
          }
          int w = editText.getPreferredSize().width;
          if (layoutBox.width() < w) {
            layoutBox.right = layoutBox.left + w;
          }

          editText.setEditBounds(layoutBox.left, layoutBox.top,
              layoutBox.right,
              layoutBox.bottom);
          SheetPainter painter = sheet.painter(
              sheet.activePane(), 35);
          int leftX = painter.colAxis.start + 1;
          int topY = painter.rowAxis.start + 1;
          int rightX = painter.colAxis.end + 1;
          int bottomY = painter.rowAxis.end + 1;
          if (rightX > painter.colAxis.viewEnd) {
            rightX = painter.colAxis.viewEnd;
          }
          if (bottomY > painter.rowAxis.viewEnd) {
            bottomY = painter.rowAxis.viewEnd;
          }
          editText.setClip(leftX - 2, topY - 2, rightX + 2, bottomY + 2);
        }

        // clipRect records the final bounds, which adjustEditorBounds compares against.
        editText.setBounds(clipRect.left = layoutBox.left,
                           clipRect.top = layoutBox.top,
                           clipRect.width = layoutBox.width(),
                           clipRect.height = layoutBox.height());
        sheet.updateView();
      }
    }
  }

  void hideEditor() {
    if (editorState != null) {
      final PopupEditor editText = editorState.popup();
      if (editText != null) {
        final boolean wasFocused = editText.isFocus();
        sheet.removeComponent(editText.component(), true);
        editorState.closePopup();
        if (wasFocused) {
          sheet.requestFocus();
        }
      }
    }
  }

  /**
   * result carries the validate flag. An unchanged text writes nothing and returns true. A changed
   * text is checked, offered to listeners and written: non-empty text over the first selected
   * range for an array entry, or into the active cell otherwise, and empty text clears the cell.
   * Returning false keeps the edit open with its editor attached.
   */
  private boolean commitInput(boolean result,
                              boolean updateActiveCell) {

    TextHost editor = null;
    boolean doAlternative = false;
    UndoableEdit undoable = null;

    try {
      editor = editorState().textHost();

      final int coordX = sheet.activeRow();
      final int coordY = sheet.activeCol();

      // When no host is attached but the shared edit is open, the primary host is used if the edit
      // was modified, and the popup otherwise.
      if (editor == null &&
          activeEditor == editorState) {
        editor = editorState.isModified() &&
            editorState.primaryHost != null ?
            editorState.primaryHost :
            editorState.popup();
      }

      if (editor == null) {
        result = false;
      }

      if (editor != null && result) {
        // The cell's current formula, with array braces removed, is loaded so that isChanged can
        // compare against it. A change in array state alone also counts as a change.
        String formula = sheet.activeCell().formulaText();
        if (activeSheet().isArrayFormula(coordX, coordY)) {
          formula = formula.substring(1, formula.length() - 1);
        }
        editorState.loadText(formula);

        if (editorState.isChanged() || (updateActiveCell !=
                                activeSheet().isArrayFormula(coordX, coordY))) {
          doAlternative = true;
          activeEditor.textChanged();

          // A formula edit is refused when the view disallows formula entry: the call beeps,
          // leaves enter mode and keeps the editor. A plain value is never written as an array
          // entry.
          if (activeEditor.acceptsReference()) {
            if (!viewModel().allowsFormulaEntry()) {
              beep();
              editorState.enterMode = false;
              setCurrentEditor(editor);
              return false;
            }
          }
          else {
            updateActiveCell = false;
          }
        }
      }

      // The host is detached before writing. Every refusal below attaches it again, so the edit
      // stays usable.
      setCurrentEditor( (TextHost) null);
      final StringSink editText = editorState.text();

      if (doAlternative) {
        undoable = null;
        final boolean editCancelled = acceptText(editText);

        // A listener called by acceptText may have closed the edit itself. In that case nothing is
        // written.
        if (activeEditor == null) {
          return false;
        }
        if (editCancelled) {
          setCurrentEditor(editor);
          return false;
        }

        SelectionWriter writer = writer();
        if (editText.length() != 0) {
          FormatRuns runs = null;
          if (editorState.popup() != null) {
            runs = editorState.formatRuns();
          }
          // An array entry writes the text over the whole first selected range inside an "Entry"
          // undo step. The first font run is then applied as the cell's style if it differs.
          if (updateActiveCell) {
            if (isUndoEnabled()) {
              undoable = SheetUndoEdit.begin(sheet, "Entry");
            }
            CellStyle2 format = null;
            if (runs != null && runs.size() > 0) {
              format = styleOf(coordX, coordY, runs.run(0));
            }
            RangeBase range = sheet.selection().range(0);
            writer.setText(sheet.viewModel(), range.firstRow(), range.firstCol(),
                            range.lastRow(), range.lastCol(),
                            editText.toString());

            if (format != null) {
              Cell record = activeSheet().cellAt(coordX, coordY);
              if (record != null && !record.style.equals(format)) {
                record.setStyle(format);
              }
            }
          }
          else {
            FormatRuns format = null;
            if (runs != null && runs.size() > 0) {
              format = new FormatRuns();
              format.copyFrom(runs);
            }
            // Bit 0x10 of the result makes the stored text plain, dropping its font runs.
            if ( (sheet.activeCell().setContent(editText, format) & 0x10) != 0) {
              clearRuns(activeSheet().cellAt(coordX, coordY));
            }
          }
        }
        else {
          // Empty text clears the active cell inside an "Entry" undo step.
          if (isUndoEnabled()) {
            undoable = SheetUndoEdit.begin(sheet, "Entry");
          }
          writer.clearRange(coordX, coordY, coordX,
                            coordY, false,
                            (short) 11,
                            (short) 6,
                            false);
        }
        if (undoable != null) {
          commitEdit(undoable);
          undoable = null;
        }
        return true;
      }
      refreshListeners();
      return true;
    }
    catch (CellException t) {
      // On error, the edit stays open: enterMode is cleared, the editor is attached again and gets
      // the focus. For error 111, answer 2 to the message drops the edit through refreshEdit. An
      // undo step already begun is disposed.
      editorState.enterMode = false;
      setCurrentEditor(editor);
      if (t.getError() == 111) {
        if (sheet.showMessage(t.getMessage(),
                              t.getDescription(),
                              (short) 3) == 2) {
          refreshEdit();
        }
      }
      else {
        sheet.reportError(t);
      }

      editor.requestFocus();

      if (undoable != null) {
        undoable.dispose();
      }
    }
    catch (OutOfMemoryError t) {
      sheet.reportError(new CellException( (short) 3));
    }
    return false;
  }

  void refocusEditor() {
    // Focus goes back to the input host only when the window is editable, has the focus and a host
    // has input.
    if (sheet.isEditable() && sheet.isFocus() &&
        isEditing()) {
      currentEditor.requestFocus();
    }
  }

  Workbook book() {
    return sheet.workbook();
  }

  Sheet2 activeSheet() {
    return sheet.activeSheet();
  }

  SheetPainter painterAt(int pane, int toolId) {
    return sheet.painter(pane, toolId);
  }

  SheetPainter rowPainter(int toolId) {
    return painterAt(sheet.activePane(), toolId);
  }

  SheetPainter defaultPainter() {
    return rowPainter(0);
  }

  // Grows the cell area under the in-cell editor until it covers the requested bounds.
  public boolean adjustEditorBounds(ClipRect edit) {
    // Returns false for a repeated request or when there is no popup. Otherwise the covered cells
    // grow by one column or row per side per pass until they enclose edit or reach
    // viewModel().limit(). edit then receives the grown box, cut at the view's right edge.
    // beginUpdate and endUpdate bracket the work even on early returns.
    sheet.beginUpdate();
    try {
      if (edit.sameAs(clipRect)) {
        return false;
      }

      sheet.updateView();
      if (editorState == null) {
        return false;
      }
      if (editorState.popup() == null) {
        return false;
      }

      final Cell2 selRange = editorState.snapshot().selection.activeCell();
      int row1 = selRange.getRow();
      int row2 = selRange.getRow();
      int col1 = selRange.getCol();
      int col2 = selRange.getCol();
      final Range range = sheetModel().mergeAt(row1, col1);
      if (range != null) {
        row1 = range.firstRow();
        col1 = range.firstCol();
        row2 = range.lastRow();
        col2 = range.lastCol();
      }

      boolean tryAgain = true;
      final int maxCol = viewModel().limit();
      final int maxRow = viewModel().limit();
      // Growing continues only while the edited cells have visible bounds on the edit's own sheet.
      // Otherwise edit gets the box as last computed.
      while (tryAgain && (activeSheet().index() ==
          editorState.snapshot().activeIndex
          ? sheet.cellBounds(row1, col1, row2, col2, layoutBox)
          : 0) == 1) {
        layoutBox.inset(2, 2);
        if (layoutBox.height() < edit.height) {
          layoutBox.bottom = layoutBox.top + edit.height;
        }

        tryAgain = false;
        if (edit.left < layoutBox.left &&
            col1 > 0) {
          tryAgain = true;
          --col1;
        }
        if (edit.top < layoutBox.top &&
            row1 > 0) {
          tryAgain = true;
          --row1;
        }
        if (edit.left + edit.width > layoutBox.right &&
            col2 < maxCol) {
          tryAgain = true;
          ++col2;
        }
        if (edit.top + edit.height > layoutBox.bottom &&
            row2 < maxRow) {
          tryAgain = true;
          ++row2;
        }
      }

      edit.left = layoutBox.left;
      edit.top = layoutBox.top;
      edit.width = layoutBox.right - layoutBox.left;
      edit.height = layoutBox.bottom - layoutBox.top;

      if (edit.rightEdge() > defaultPainter().viewRect.right) {
        edit.width = defaultPainter().viewRect.right - edit.left;
      }

      clipRect.set(edit);

      return true;
    }
    finally {
      sheet.endUpdate();
    }
  }

  public void onEditorMoved(TextHost control, int col1,
                                int col2, int row1) {
    // The selection is repainted only when the active popup's editor is dirty and the window is
    // not in an update.
    if (!sheet.updating && sheet.activePopup() != null) {
      PopupEditor moved = sheet.activePopup().editor();
      if (moved != null && moved.isDirty()) {
        sheet.repaintSelection();
      }
    }
  }

  @Override
  protected void renameSheet(int index) {
    // A failed rename reports the error and prompts again. Cancelling the prompt returns. A
    // protected workbook reports the protection error without prompting.
    if (!book().isProtected()) {
      while (true) {
        StringSink current = new StringSink();
        sheet.sheetNames().appendName(index, current);
        String name = sheet.dialogs().prompt("Sheet Name", current.toString(), 1, 40, -1, -1);
        if (name == null) {
          return;
        }
        try {
          SheetUndoEdit undoable = isUndoEnabled() ?
              SheetUndoEdit.beginRename(sheet,
                  "Rename Sheet", true) : null;
          sheet.renameSheet(index, name);
          commitEdit(undoable);
          return;
        }
        catch (CellException t) {
          sheet.reportError(t);
        }
      }
    }
    sheet.reportError(new ProtectionException(ProtectionException.WORKBOOK_PROTECTED));
  }

  /**
   * The undo step is recorded only after the action returns normally. Any Throwable, not only
   * CellException, is reported through reportThrowable.
   */
  private void runSheetAction(String label, Action action) {
    if (book().isProtected()) {
      sheet.reportError(new ProtectionException(ProtectionException.WORKBOOK_PROTECTED));
    }
    else {
      try {
        SheetUndoEdit edit = isUndoEnabled() ?
            SheetUndoEdit.beginStructural(sheet, label) : null;
        action.run();
        commitEdit(edit);
      }
      catch (Throwable t) {
        sheet.reportThrowable(t);
      }
    }
  }

  @Override
  protected void moveSheet(final int offset) {
    // The selected sheets are moved by offset inside a "Move Sheet" undo step.
    runSheetAction("Move Sheet", new Action() {
      public void run() throws CellException {
        workbook().moveSheets(offset,
            sheetView().selectionModel());
      }
    });
  }

  @Override
  protected void copySheet(final int offset) {
    runSheetAction("Copy Sheet", new Action() {
      public void run() throws CellException {
        workbook().clearRange(offset,
            sheetView().selectionModel());
      }
    });
  }

  @Override
  protected void insertSheet() {
    // The new sheet is appended after the last one, made active, and its tab scrolled into view.
    runSheetAction("Insert Sheet", new Action() {
      public void run() throws CellException {
        workbook().insertSheets(workbook().sheetCount(), 1);
        sheetView().setActiveSheet(workbook().sheet(workbook().sheetCount() - 1));
        sheetView().scrollTabsTo(workbook().sheetCount());
      }
    });
  }

  @Override
  protected String insertSheetLabel() {
    return "Insert Worksheet";
  }

  @Override
  protected TabIcon tabIcon() {
    return TabIcons.SHEET;
  }

  /**
   * These methods pass popup visibility, popup layout and text-object events on to the dispatcher.
   */
  public void setPopupVisible(boolean visible) {
    dispatcher.setVisible(visible);
  }

  public PopupEditor getPopup() {
    return dispatcher.popup();
  }

  public boolean handleText(TextObject textObject) {
    return dispatcher.handle(textObject);
  }

  public boolean dispatchEvent(EditorComponent c) {
    return dispatcher.dispatch(c);
  }

  public void setLayout(LayoutBox rect) {
    dispatcher.setLayout(rect);
  }

  public void handleTextWithLayout(TextObject textObject, LayoutBox rect) {
    dispatcher.handleWithLayout(textObject, rect);
  }

  /**
   * Inner-class instances need this controller, because the snapshot's selection is tied to its
   * view model.
   */
  EditSnapshot newSnapshot() {
    return new EditSnapshot();
  }
  // ------------------------------------------------------------------ what the tools, the editors and the controls ask

  /** the window whose formula edit takes references picked in another window, null for none */
  static Grid pickSource;

  EditorDispatcher getDispatcher() {
    return dispatcher;
  }

  /** the window the controller works for */
  public Grid getView() {
    // getView, getActiveView and getModel all return the same window.
    return sheet;
  }

  public Grid getActiveView() {
    return sheet;
  }

  /** the window (its model, for the tools that read it so) */
  public Grid getModel() {
    return sheet;
  }

  /** the writer of changes over the selected sheets */
  public SelectionWriter getSelectionWriter() {
    return writer();
  }

  public SelectionWriter getColumnWriter() {
    return writer();
  }

  public SelectionWriter getWriter() {
    return writer();
  }

  /** records a complete undo step */
  public void addEdit(UndoableEdit edit) {
    // addEdit and addUndo both record the edit as one complete undo step through commitEdit.
    commitEdit(edit);
  }

  public void addUndo(UndoableEdit edit) {
    commitEdit(edit);
  }

  /** ends the edit in progress, keeping what was typed */
  public void endEdit() {
    tryCommit(true, false);
  }

  /** true when the cells may not be changed (the window is read only or the sheet protected) */
  public boolean isReadOnly() {
    return !sheet.isEditable() || activeSheet().isProtected();
  }

  /** true while a cell edit is open */
  public boolean isLocked() {
    // Returns isPanelLocked: true while the window's popup exists and is not idle.
    return isPanelLocked();
  }

  /** true when the column widths may not be changed */
  public boolean isResizeLocked() {
    // True only on a protected sheet that disallows trait 8. isColumnFormatLocked below checks the
    // trait without regard to protection.
    return activeSheet().isProtected() && !activeSheet().allows(8);
  }

  @Override
  public boolean isProtected() {
    return activeSheet().isProtected();
  }

  @Override
  public boolean isColumnFormatLocked() {
    return !activeSheet().allows(8);
  }

  /** true when the selection may be dragged to another place */
  public boolean isDragEnabled() {
    return viewModel().isDraggable() || viewModel().allowsKeys();
  }

  /** true when a resize shows a line while dragging and applies at the release */
  public boolean isOutlineDrag() {
    PrintSource host = getHost();
    // A window with no host shows no drag feedback.
    return host != null && host.showsDragFeedback();
  }

  /** a click on a header switches row and column tracking of a drag */
  public void setTracking(boolean tracking) {
  }

  /** the text host the cell is edited in, null outside an edit */
  public TextHost getActiveEditor() {
    return currentEditor;
  }

  /** makes the window the active one, taking the focus */
  public void setActive(boolean active) throws CellException {
    // Deactivation commits with validation, and the edit stays open if the commit is refused.
    if (active) {
      sheet.requestFocus();
    }
    else {
      tryCommit(true, false);
    }
  }

  public Sheet2 getActiveSheet() {
    return activeSheet();
  }

  /** brings the cell into view of the active pane */
  public void showCell(int row, int col, boolean go) {
    sheet.showCell(row, col, go);
  }

  /**
   * Lays the window out again; recalc and the flags choose what is redone.
   */
  public void refreshGrid(boolean recalc, boolean layout, boolean scroll, int flags, Object source) {
    // Only the layout flag changes what happens: a full repaint, or a view refresh otherwise.
    if (layout) {
      sheet.repaintAll();
    }
    else {
      sheet.refreshView();
    }
  }

  public void refreshLayout() {
    sheet.invalidateLayout();
    sheet.refreshView();
  }

  /** the fill handle was dragged to row, col in the pane: the selection shows the fill target */
  public void setFillTarget(int row, int col, int pane) {
    // The fill range never shrinks below the source. For a source of rows 1 to 2 and columns 1 to
    // 2, dragging to row 5, column 1 gives rows 1 to 5 and columns 1 to 2. The active cell is
    // kept. An empty selection is left alone.
    SelectionList sel = viewModel().selection();
    if (sel.count() == 0) {
      return;
    }
    RangeBase source = sel.range(0);
    int top = source.getFirstRow();
    int left = source.getFirstCol();
    sel.setFullRange(top, left, Math.max(row, source.getLastRow()), Math.max(col, source.getLastCol()),
        sel.activeRow(), sel.activeCol(), sel.activeRow(), sel.activeCol());
    sheet.scrollIntoView(pane, row, col);
  }

  /** the comment panel's and the formula bar's edit field joins the window's editors */
  public void addEditorComponent(com.mirafen.cursors.EditField field) {
    // switchEditor closes any open edit without writing before the field becomes the primary host.
    switchEditor(field);
  }

  /** the component the window paints on */
  public PrintSource getComponent() {
    return getHost();
  }

  // DrawingHost

  public void select(GRObject object) {
    // The open edit is committed before listeners hear of the selected object.
    tryCommit(true, false);
    notifyObjectAdded(object);
    sheet.refreshView();
  }

  public void showObject(GRObject object) {
    sheet.refreshView();
  }

  public void objectChanged(GRObject object) {
    workbook().fireObjectChanged(object);
    sheet.refreshView();
  }

  // TextChangeListener

  private int changeDepth;
  /**
   * True while the deferred completion sets the text, so the change event it causes does not start
   * another completion.
   */
  private boolean completing;

  public void beginChange() {
    changeDepth++;
  }

  public void endChange() {
    changeDepth--;
  }

  /**
   * The text of an edit field changed: the edit state takes it, and a text typed at the end of
   * the in-cell editor is completed from the entries of its column when the window completes
   * entries.
   */
  public void textChanged(TextHost source, int change, int offset, int length) {
    // Only changes to the open edit's host count. Completion needs an insert (change 2) that ends
    // at the end of the text and text not starting with =, + or -. It is applied later, on the
    // Swing event thread, and only if the text has not changed meanwhile. Typing "Ap" over a
    // column holding "Apple" gives "Apple" with "ple" selected, so further typing replaces it.
    if (activeEditor == null || source != activeEditor.textHost()) {
      return;
    }
    if (change == 1 || change == 2 || change == 3) {
      activeEditor.textChanged();
    }
    if (change == 2 && !completing && viewModel().autoCompletes()) {
      final TextHost host = source;
      final String typed = host.getText();
      if (typed.length() > 0 && offset + length == typed.length() && "=+-".indexOf(typed.charAt(0)) < 0) {
        final CompletionList[] list = new CompletionList[1];
        final int[] index = new int[1];
        if (findCompletion(activeSheet(), sheet.activeRow(), sheet.activeCol(), list, index, typed, 0, 0)) {
          final String entry = list[0].entry(index[0]);
          if (entry.length() > typed.length()) {
            javax.swing.SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                if (host.getText().equals(typed)) {
                  completing = true;
                  try {
                    host.setText(typed + entry.substring(typed.length()));
                    host.select(typed.length(), entry.length());
                  }
                  finally {
                    completing = false;
                  }
                }
              }
            });
          }
        }
      }
    }
  }

  /**
   * Finds how the text of the cell at row, col can be completed: list[0] gets the texts of the
   * cells above and below it in its column (up to the first empty cell each way) and index[0]
   * the first of them that starts with prefix. False when there is none or no prefix.
   */
  boolean findCompletion(Sheet2 model, int row, int col, CompletionList[] list, int[] index, String prefix,
      int fromRow, int fromCol) {
    // Without a prefix there is nothing to match, so false is returned.
    if (prefix == null || prefix.length() == 0) {
      return false;
    }
    CompletionList entries = new CompletionList();
    // Cells above are collected nearest first, then cells below. Each walk stops at the first
    // empty cell. Non-text cells are skipped without stopping the walk, and the walk down ends at
    // row 1048575 at the latest.
    for (int r = row - 1; r >= 0; r--) {
      Cell c = model.getCell(r, col);
      if (c == null || c.isEmpty()) {
        break;
      }
      if (c.isText()) {
        entries.add(c.getText());
      }
    }
    for (int r = row + 1; r <= 1048575; r++) {
      Cell c = model.getCell(r, col);
      if (c == null || c.isEmpty()) {
        break;
      }
      if (c.isText()) {
        entries.add(c.getText());
      }
    }
    int found = entries.find(prefix);
    if (found < 0) {
      return false;
    }
    list[0] = entries;
    index[0] = found;
    return true;
  }

  /** the style of the cell with the given font, interned in the workbook */
  private CellStyle2 styleOf(int row, int col, com.mirafen.textlayout.CellFormat font) {
    // The cell's style, or the default style at that position, is copied and its font replaced.
    // The font and the style are both interned in the workbook, so equal styles share one
    // instance.
    Cell record = activeSheet().cellAt(row, col);
    CellStyle2 base = record != null ? record.getStyle() : activeSheet().getDefaultStyle(row, col, 1);
    CellStyle2 style = new CellStyle2();
    style.copy(base, new CopyInfo());
    style.setFont(book().internFont(font));
    return book().internStyle(style);
  }

  /** makes the text of the cell plain text (no font runs) */
  private static void clearRuns(Cell cell) {
    // A null cell, or one whose text is already plain, is left as it is.
    if (cell != null && cell.text instanceof com.mirafen.textlayout.RichString) {
      cell.setText(cell.text.toString());
    }
  }
}
