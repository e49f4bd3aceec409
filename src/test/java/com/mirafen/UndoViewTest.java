/*
 * Each test sets cells up on the event thread, makes an edit by real input (GridInput drags and
 * keys) or by a View call, and then checks the cell text after undo and redo. The assertions on
 * undo and redo require both to return true here. The pixel points for the drags come from bounds,
 * which reads cell rectangles from the grid.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.DataValidation;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetListener;
import com.mirafen.textlayout.Rect;

/**
 * The View's undo and redo take back and do again a fill by the fill handle, a range dragged by
 * its border, a Delete on a formula cell, a clear and a typed entry (also on a sheet with a
 * validation rule and a merged area); a watcher hears UNDO on undo.
 */
class UndoViewTest
{
    @Test
    void undoAndRedoTheGridsEdits() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            // The watcher records the action of each finished modification. The list is cleared
            // just before the first undo, so only what undo reports is checked.
            List<CellModifyEvent.ModifyAction> heard = new ArrayList<CellModifyEvent.ModifyAction>();
            ViewFrame.onEdt(() -> {
                view.getWorkbook().addWatcher(new SheetListener.NullSheetListener()
                {
                    @Override
                    public void onAfterModify(CellModifyEvent.ModifyAction action, int a, int b, int c, int d,
                        int e, int f, int g, int h, int i, int j)
                    {
                        // Every other argument is ignored; only the action is kept.
                        heard.add(action);
                    }
                });
                view.setEntry(0, 0, "1");
                view.setEntry(1, 0, "2");
                // C1 holds a formula, so that a later Delete can show that undo restores the
                // formula itself.
                view.setEntry(0, 2, "=A1*10");
                // A1:A2 holds 1 and 2, so the fill continues with a step of 1.
                view.setSelection(0, 0, 1, 0);
                return null;
            });
            // the fill handle drags A1:A2 down to A5
            GridInput.settle(view);
            Rect block = ViewFrame.onEdt(() -> bounds(view, 0, 0, 1, 0));
            int[] a5 = GridInput.cellCenter(view, 4, 0);
            // The press lands one pixel inside the bottom-right corner of the A1:A2 block, where
            // the fill handle sits, and the release lands on A5's centre. The series 1, 2 goes on
            // as 3, 4, 5, so A5 shows "5".
            GridInput.drag(view, block.right - 1, block.bottom - 1, a5[0], a5[1]);
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(4, 0)));
            heard.clear();
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(4, 0)));
            // The test checks only that UNDO is among the heard actions, not that it is the only
            // one.
            assertTrue(heard.contains(CellModifyEvent.ModifyAction.UNDO));
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(4, 0)));

            // A1 dragged by its frame to B1, and back by undo
            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 0, 0);
                return null;
            });
            Rect a1 = ViewFrame.onEdt(() -> bounds(view, 0, 0, 0, 0));
            Rect b1 = ViewFrame.onEdt(() -> bounds(view, 0, 1, 0, 1));
            // The press lands 5 px in from A1's left edge on its bottom pixel row, on the cell's
            // frame and away from the fill handle, and ends at the same offset in B1. This moves
            // the content rather than filling.
            GridInput.drag(view, a1.left + 5, a1.bottom - 1, b1.left + 5, b1.bottom - 1);
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(0, 1)));
            assertTrue(ViewFrame.onEdt(view::undo));
            // Undo of the move must restore the source A1 and empty the target B1.
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 1)));

            // Delete on the formula cell C1 clears it; undo brings the formula back
            ViewFrame.onEdt(() -> {
                view.setSelection(0, 2, 0, 2);
                return null;
            });
            GridInput.key(view, KeyEvent.VK_DELETE);
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 2)));
            assertTrue(ViewFrame.onEdt(view::undo));
            // getEntry gives the stored formula text, not the shown value, so this proves the
            // formula itself came back.
            assertEquals("=A1*10", ViewFrame.onEdt(() -> view.getEntry(0, 2)));
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 2)));

            // the View's clear goes back and is done again
            ViewFrame.onEdt(() -> {
                view.setSelection(0, 0, 4, 0);
                // The test relies only on this clear emptying A5 and on undo bringing back its
                // "5".
                view.editClear((short) 2);
                return null;
            });
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(4, 0)));
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(4, 0)));
            ViewFrame.onEdt(() -> {
                view.setSelection(0, 2, 0, 2);
                return null;
            });

            // a typed entry ("Entry") goes back, though Enter moved the cursor on
            GridInput.type(view, "7");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(0, 2)));
            // The typed entry was made in C1. Undo still empties C1 even though Enter moved the
            // cursor on.
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 2)));
        }
    }

    @Test
    void undoOfARangeDraggedToOtherRowsPutsBothPlacesBack() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "1");
                // A4 holds 4, so the drag below covers an existing value that undo must bring
                // back.
                view.setEntry(3, 0, "4");
                view.setSelection(0, 0, 0, 0);
                return null;
            });
            // A1 dragged by its frame down to A4, over the 4 there
            GridInput.settle(view);
            Rect a1 = ViewFrame.onEdt(() -> bounds(view, 0, 0, 0, 0));
            Rect a4 = ViewFrame.onEdt(() -> bounds(view, 3, 0, 3, 0));
            // This is the same frame drag as before, ending in A4 over its 4.
            GridInput.drag(view, a1.left + 5, a1.bottom - 1, a4.left + 5, a4.bottom - 1);
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(3, 0)));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            // One undo must restore both places: the moved 1 in A1 and the overwritten 4 in A4.
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("4", ViewFrame.onEdt(() -> view.getText(3, 0)));
            // Redo moves the 1 again, emptying A1 and covering A4.
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals("1", ViewFrame.onEdt(() -> view.getText(3, 0)));
        }
    }

    @Test
    void undoOfAnEntryOnASheetWithAValidationRuleAndAMergedAreaPutsTheOldValueBack() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.getWorkbook().getSheet(0);
                DataValidation rule = new DataValidation(sheet);
                rule.setValidationType(DataValidation.TYPE_WHOLE);
                rule.setOperator(DataValidation.OP_BETWEEN);
                rule.setFormula1Text("1");
                rule.setFormula2Text("10");
                // The rule covers only B2 and accepts whole numbers from 1 to 10.
                sheet.setValidation(rule, new RangeBase[] {new Range(1, 1, 1, 1)});
                // Rows 5..6 and columns 0..2 are A6:C7. The last assertion reads this merge back
                // through (6, 1), a cell inside it.
                sheet.mergeCells(5, 0, 6, 2, false);
                view.setEntry(1, 1, "7");
                view.setSelection(1, 1, 1, 1);
                return null;
            });
            // 5 lies inside 1..10, so the entry passes the rule and is committed.
            GridInput.type(view, "5");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("7", ViewFrame.onEdt(() -> view.getText(1, 1)));
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(1, 1)));
            // After the undo and redo of the entry, the sheet still has one rule, the rule still
            // covers B2 and the merge still spans A6:C7.
            assertEquals("1 true A6:C7", ViewFrame.onEdt(() -> {
                Sheet2 sheet = view.getWorkbook().getSheet(0);
                return sheet.validationCount() + " " + (sheet.findValidationFor(new Range(1, 1, 1, 1)) != null) + " "
                    + sheet.getMergedRange(6, 1);
            }));
        }
    }

    @Test
    void undoAndRedoOfAnEntryKeepTheZoom() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                // The scale is set before the edit. Both undo and redo must leave getViewScale at
                // this same 150.
                view.setViewScale(150);
                return null;
            });
            GridInput.type(view, "5");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', 0);
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertTrue(ViewFrame.onEdt(view::undo));
            assertEquals("", ViewFrame.onEdt(() -> view.getText(0, 0)));
            assertEquals(150, ViewFrame.onEdt(view::getViewScale));
            assertTrue(ViewFrame.onEdt(view::redo));
            assertEquals(150, ViewFrame.onEdt(view::getViewScale));
        }
    }

    /**
     * Fills a new Rect with the grid's bounds of the block from (r1, c1) to (r2, c2), in View
     * pixels. Every caller here runs it inside onEdt.
     */
    private static Rect bounds(View view, int r1, int c1, int r2, int c2)
    {
        Rect r = new Rect();
        view.getGrid().cellBounds(r1, c1, r2, c2, r);
        return r;
    }
}
