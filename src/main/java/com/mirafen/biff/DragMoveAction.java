/*
 * Drags a single selected range to a new place by its border, moving its cells or, with the copy
 * modifier held, copying them. hitTest decides whether the pointer on the range's frame begins a
 * drag, and records the source corners and the grab cell. start snapshots the selection for undo
 * and fixes the pane. track turns each pointer position into a row and column offset, clamps it,
 * and moves the selection to preview the drop. finish applies the edit only when the offset is not
 * zero, wrapped in before and after modify events and an undo entry.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.collation.CopyInfo;
import com.mirafen.textlayout.Rect;
import com.mirafen.ui.PointerAction;

/**
 * Moves or copies the selected range by dragging its border.
 */
class DragMoveAction extends PointerAction {
    /**
     * Holds the row and column shift from the grab cell to the cell under the pointer, after
     * clamping; (0, 0) means finish writes nothing.
     */
    Cell2 offset = new Cell2();

    /**
     * Holds the cell under the pointer at the last track; it is seeded from startOffset before
     * each pointToCell call.
     */
    Cell2 lastOffset = new Cell2();

    /**
     * Holds the grab cell found by hitTest; the offset is measured from it.
     */
    Cell2 startOffset = new Cell2();

    /**
     * Holds the active cell when the drag began; it moves with the range as the anchor and is
     * restored on failure.
     */
    Cell2 startCell = new Cell2();

    Cell2 sourceStart = new Cell2();

    Cell2 sourceEnd = new Cell2();

    Range sourceRange = new Range();

    boolean copyMode;

    /**
     * Holds the selection as it was before the drag; finish uses it to build the undo entry.
     */
    SelectionList undoState;

    /**
     * Holds the pane found at start; track measures in this pane even after the pointer leaves it.
     */
    int paneIndex;

    @Override
    public boolean start() {
        copyMode = owner.isCopyModifier();
        Grid sheet = (Grid) owner.getView();
        SelectionList styles = sheet.getActiveStyles();
        // The snapshot must be taken here, before track moves the selection to the drop place.
        undoState = styles.snapshot(sheet.getCurrentProps());
        styles.dragging = true;
        sheet.setActivePane(paneIndex = sheet.findPane(getX(), getY()));
        setCursor((short) 0);
        return true;
    }

    @Override
    public boolean hitTest() {
        Grid sheet = (Grid) owner.getView();
        SelectionList styles = sheet.getActiveStyles();
        EditHost view = (EditHost) owner;
        boolean began = false;
        Rect target = new Rect();
        // A drag begins only with an enabled sheet, a draggable selection, a grid that is not
        // busy, a writable view and exactly one range.
        if (sheet.getCurrentProps().isEnabled() && styles.canDrag() && !Grid.isBusy()
            && !view.isReadOnly() && styles.getRangeCount() == 1) {
            RangeBase range = styles.getRange(0);
            startCell.setFrom(styles.getActiveCell());
            sourceStart.setPosition(range.getTop2(), range.getLeft());
            sourceEnd.setPosition(range.getBottom(), range.getRight());

            sourceRange.assignFrom(range);
            offset.setPosition(0, 0);
            int x0;
            int y0;
            x0 = getX();
            y0 = getY();
            int index = sheet.findPane(x0, y0);
            if (index >= 0
                && (sheet.getPaneWithMode(index, 127).getRangeBounds(
                    sourceRange.getTop2(), sourceRange.getLeft(), sourceRange.getBottom(),
                    sourceRange.getRight(), target, true, true))) {

                // snap the bounds to the pointer when it is within 4 units of an edge
                if (target.left > x0 && target.left - x0 < 4) {
                    target.left = x0;
                } else if (x0 > target.right - 1 && x0 - (target.right - 1) < 4) {
                    // Example: with right at 100 the last pixel is 99; a pointer at 102 is 3 past
                    // it, so right becomes 103 and x0 lands on the edge.
                    target.right = x0 + 1;
                }
                if (target.top > y0 && target.top - y0 < 4) {
                    target.top = y0;
                } else if (y0 > target.bottom - 1 && y0 - (target.bottom - 1) < 4) {
                    target.bottom = y0 + 1;
                }
                // a drag starts only on the border of the range
                if (target.contains(x0, y0) && (x0 == target.left
                    || x0 == target.right - 1
                    || y0 == target.top
                    || y0 == target.bottom - 1)) {
                    startOffset.assign(startCell);
                    SheetPainter pane = sheet.getPaneWithMode(index, 0);
                    // The grab cell is the cell under the pointer, as the drop cell is: a grab on
                    // the frame just outside the range (the cell beside it) moves the range by
                    // the cells the pointer crosses.
                    pane.pointToCell(x0, y0, startOffset, false, false);

                    lastOffset.assign(startOffset);

                    offset.setPosition(0, 0);
                    began = true;
                }
            }
        }
        return began;
    }

    @Override
    public boolean track() {
        Grid sheet = (Grid) owner.getView();
        if (!isClick()) {
            lastOffset.assign(startOffset);
            SheetPainter pane = sheet.getPaneWithMode(paneIndex, 127);
            pane.pointToCell(getX(), getY(), lastOffset, constrainX, constrainY);
            offset.setDifference(lastOffset, startOffset);
            Cell2 test = new Cell2();
            test.setSum(sourceRange.getTop2(), sourceRange.getLeft(), offset);
            int minCol = sheet.getPaneWithMode(paneIndex, 0).xAxis.getFirst();
            int minRow = sheet.getPaneWithMode(paneIndex, 0).yAxis.getFirst();
            // Keeps the new top-left at or after the pane's first column and row: left 5 with
            // offset -8 and first column 0 gives -3, so the offset becomes -5. The cap at 0 stops
            // this clamp from pushing the range the other way when the range already starts before
            // the first column.
            if (test.getCol() < minCol) {
                offset.col += minCol - test.getCol();
                if (offset.col > 0) {
                    offset.col = 0;
                }
            }
            if (test.getRow() < minRow) {
                offset.row += minRow - test.getRow();
                if (offset.row > 0) {
                    offset.row = 0;
                }
            }
            test.setSum(sourceRange.getBottom(), sourceRange.getRight(), offset);
            // Keeps the new bottom-right within column 16383 and row 1048575: right 16380 with
            // offset 5 gives 16385, so the offset drops to 3.
            if (test.getCol() > 16383) {
                offset.col -= test.getCol() - 16383;
            }
            if (test.getRow() > 1048575) {
                offset.row -= test.getRow() - 1048575;
            }

            // The active cell moves with the range, so it keeps its place inside the selection.
            int anchorRow = startCell.getRow() + offset.getRow();
            int anchorCol = startCell.getCol() + offset.getCol();

            sheet.getActiveStyles().select(
                sourceStart.getRow() + offset.getRow(),
                sourceStart.getCol() + offset.getCol(),
                sourceEnd.getRow() + offset.getRow(),
                sourceEnd.getCol() + offset.getCol(), anchorRow, anchorCol, anchorRow, anchorCol);

            sheet.invalidateView();
        }
        return true;
    }

    @Override
    public boolean finish() {
        setCursor((short) 29);
        EditHost g = (EditHost) owner;
        Grid sheet = g.sheetView();
        Workbook book = sheet.getWorkbook();
        Sheet2 activeSheet = sheet.getActiveSheet();
        sheet.clearPanePosition();
        SelectionList styles = sheet.getActiveStyles();
        styles.dragging = false;

        // A zero offset means the drop is where the drag began, and nothing is written.
        if (offset.getRow() != 0 || offset.getCol() != 0) {
            SelectionWriter writer = g.getWriter();
            try {
                // The source and the destination (now the selection's only range) must both be
                // editable; a CellException jumps to the catch below.
                writer.checkEditable(sourceRange, (short) 47);
                writer.checkEditable(styles.getRange(0), (short) 47);

                int sheetIndex = activeSheet.index();

                Range range = sourceRange;
                // copy starts as the source and is shifted to the destination only after the edit.
                // The before event therefore gets the source twice, and the after event gets the
                // destination and then the source.
                Range copy = new Range(sourceRange);
                if (book.fireBeforeModify(copyMode
                    ? CellModifyEvent.ModifyAction.CTRL_DRAG_AND_DROP : CellModifyEvent.ModifyAction.DRAG_AND_DROP,
                    sheetIndex, copy.getTop2(), copy.getLeft(), copy.getBottom(), copy.getRight(), sheetIndex,
                    range.getTop2(), range.getLeft(), range.getBottom(), range.getRight())) {
                    // A true result from the before event stops the drop, and the selection stays
                    // where track left it.
                    return true;
                }

                // The undo entry is added before the edit. The selection has already moved to the
                // destination, so the entry is made over the selection before the drag with the
                // destination added: undo puts back the source rows as well as the destination.
                if (g.isUndoEnabled()) {
                    SelectionList moved = styles.snapshot(sheet.getCurrentProps());
                    styles.copyFrom(undoState, new CopyInfo());
                    styles.addRange(moved.getRange(0));
                    UndoableEdit undo = null;
                    if (copyMode) {
                        undo = UndoableEdit.createFormat(sheet, "Copy Range");
                    } else {
                        undo = UndoableEdit.createFormat(sheet, "Move Range");
                    }
                    styles.copyFrom(moved, new CopyInfo());
                    g.addUndo(undo);
                }

                if (copyMode) {
                    // Copies into the selection's range, which track set to the destination, from
                    // the unchanged sourceRange.
                    writer.copy(styles.getRange(0), sourceRange, (short) 0, false, (short) 7);
                } else {
                    moveRange(writer, sourceRange, offset.getRow(), offset.getCol());
                }
                styles.refresh();

                copy.shift(offset.getRow(), offset.getCol());

                book.fireAfterModify(
                    copyMode
                    ? CellModifyEvent.ModifyAction.CTRL_DRAG_AND_DROP : CellModifyEvent.ModifyAction.DRAG_AND_DROP,
                    sheetIndex,
                    copy.getTop2(), copy.getLeft(), copy.getBottom(), copy.getRight(), sheetIndex,
                    range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
            } catch (CellException e) {
                // restore the previous selection
                styles.select(sourceStart.getRow(), sourceStart.getCol(), sourceEnd.getRow(), sourceEnd.getCol(),
                    startCell.getRow(), startCell.getCol(), startCell.getRow(), startCell.getCol());
                sheet.reportError(e);
            }
            g.endEdit();
            return true;
        } else {
            return true;
        }

    }

    /**
     * Moves the cells of the range by rows and cols on every selected sheet: they are copied to
     * the new place and the part of the old place the new one does not cover is cleared.
     */
    private static void moveRange(SelectionWriter writer, Range source, int rows, int cols) throws CellException {
        // Example: rows 1 to 5 shifted down 2 give rows 3 to 7, so subtract returns rows 1 and 2
        // and those are cleared. The copy must come first, because clearing first would lose cells
        // the copy still reads.
        Range target = new Range(source);
        target.shift(rows, cols);
        writer.copy(target, source, (short) 0, false, (short) 7);
        Range[] rest = source.subtract(target);
        for (int i = 0; i < rest.length; i++) {
            writer.clear(rest[i], false, (short) 0, (short) 7, true);
        }
    }

    @Override
    public boolean isMoveAction() {
        return true;
    }

    DragMoveAction(EditHost host) {
        super(host, (short) 29, true);
    }
}
