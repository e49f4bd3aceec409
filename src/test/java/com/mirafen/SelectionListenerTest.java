/*
 * Each test drives a View on the event thread through ViewFrame.onEdt and GridInput, records what
 * the listeners report in a list and compares that list at the end. The selection test sets one
 * range twice and then a single cell by its name. The watcher test selects two cells and presses
 * Delete twice, with the watcher first stopping the edit and then letting it run.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import com.mirafen.biff.SheetListener;

import org.junit.jupiter.api.Test;

/**
 * Selection listeners hear of a new selection once, and not of a selection set again; workbook
 * watchers hear of an edit before and after it and may stop it.
 */
class SelectionListenerTest
{
    @Test
    void listenersHearOfSelectionChanges() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            List<String> heard = new ArrayList<String>();
            ViewFrame.onEdt(() -> {
                // Each event records the selection's text. Rows and columns are zero-based here,
                // so setSelection(2, 1, 3, 2) is heard as "B3:C4".
                view.addSelectionChangedListener(e -> heard.add(e.getView().getSelection()));
                view.setSelection(2, 1, 3, 2);
                // This sets the same range again. The expected list holds "B3:C4" only once, so a
                // selection that does not change must raise no event.
                view.setSelection(2, 1, 3, 2);
                view.setSelection("D7");
                return null;
            });
            assertEquals(List.of("B3:C4", "D7"), heard);
        }
    }

    @Test
    void workbookWatchersHearAndVetoAnEdit() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            List<String> heard = new ArrayList<String>();
            // A one-element array lets the anonymous watcher read a flag that the test thread
            // changes between the two Deletes.
            boolean[] veto = {true};
            ViewFrame.onEdt(() -> {
                view.setEntry(1, 1, "5");
                view.setSelection(1, 1, 1, 2);
                view.getWorkbook().addWatcher(new SheetListener.NullSheetListener()
                {
                    public boolean onBeforeModify(CellModifyEvent.ModifyAction action, int sheet, int row1, int col1,
                        int row2, int col2, int a, int b, int c, int d, int e)
                    {
                        heard.add("before " + action + " " + row1 + "," + col1 + ":" + row2 + "," + col2);
                        // The assertions show what the returned value does: while this returns
                        // true, the Delete leaves "5" in B2 and no "after" is heard.
                        return veto[0];
                    }

                    public void onAfterModify(CellModifyEvent.ModifyAction action, int sheet, int row1, int col1,
                        int row2, int col2, int a, int b, int c, int d, int e)
                    {
                        heard.add("after " + action);
                    }
                });
                return null;
            });
            // This waits for the View to be ready before keys are sent to it.
            GridInput.settle(view);
            GridInput.key(view, KeyEvent.VK_DELETE);
            assertEquals("5", ViewFrame.onEdt(() -> view.getText(1, 1)));
            veto[0] = false;
            GridInput.key(view, KeyEvent.VK_DELETE);
            assertEquals("", ViewFrame.onEdt(() -> view.getText(1, 1)));
            // There is one "before" for each Delete, and one "after" only for the second, which
            // ran. Both report rows 1..1 and columns 1..2, the selected B2:C2.
            assertEquals(List.of("before KEYEVENT_DELETE 1,1:1,2", "before KEYEVENT_DELETE 1,1:1,2",
                "after KEYEVENT_DELETE"), heard);
        }
    }
}
