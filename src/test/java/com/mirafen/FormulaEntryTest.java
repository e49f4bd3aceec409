/*
 * Exercises formulas entered into a View's cells and checks the text each cell then shows. Each
 * test opens a ViewFrame in try-with-resources, writes entries through set and reads results
 * through text, both on the event thread via ViewFrame.onEdt. The helper shown puts each formula
 * into the same spare cell, so one test's formulas replace each other. A formula that does not
 * parse is refused with a CellException when set, and a modal box when typed; in both cases the
 * cell keeps its earlier value.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mirafen.biff.SaveFormat;
import com.mirafen.biff.SaveOptions;

/**
 * Formulas typed into the cells of a View: what they show, and what a formula that does not parse
 * leaves.
 */
class FormulaEntryTest
{
    /**
     * onEdt takes a lambda that returns a value, hence the return of null; a CellException thrown
     * by setEntry still reaches the caller, as the first test's assertThrows relies on.
     */
    static void set(View view, int row, int col, String entry) throws Exception
    {
        ViewFrame.onEdt(() -> {
            view.setEntry(row, col, entry);
            return null;
        });
    }

    static String text(View view, int row, int col) throws Exception
    {
        return ViewFrame.onEdt(() -> view.getText(row, col));
    }

    /** the text a formula typed into a free cell shows */
    static String shown(View view, String formula) throws Exception
    {
        set(view, 40, 6, formula);
        // Row 40, column 6 is G41, well clear of the input cells the tests fill (rows 0 to 5,
        // columns 0 to 4), so a formula never lands on its own operands.
        return text(view, 40, 6);
    }

    @Test
    void formulaThatDoesNotParseIsRefusedAndTheCellKeepsItsValue() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "42");
            // Each entry is refused by setEntry, and A1 must still show 42 afterwards.
            for (String bad : new String[] {"=1+*2", "=SUM(", "=Sheet3!A1", "=[nothere.xls]Sheet1!A1"})
            {
                assertThrows(CellException.class, () -> set(f.view, 0, 0, bad), bad);
                assertEquals("42", text(f.view, 0, 0), bad);
            }
            // typed: the edit reports the error in a box
            GridInput.type(f.view, "=A1+");
            // Enter goes through invokeLater to whichever component has focus, so the test thread
            // is free to wait for the error box in GridInput.dialog.
            SwingUtilities.invokeLater(() -> {
                java.awt.Component to = java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
                to.dispatchEvent(new KeyEvent(to, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
            });
            JDialog box = GridInput.dialog();
            assertNotNull(box);
            SwingUtilities.invokeAndWait(box::dispose);
            assertEquals("42", text(f.view, 0, 0));
        }
    }

    @Test
    void lowerCaseFunctionsAndReferences() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "2");
            set(f.view, 1, 0, "3");
            set(f.view, 0, 1, "5");
            // Lower-case names parse, and the entry is kept in upper case; A3 is empty, so 2 + 3 +
            // 0 gives 5.
            assertEquals("5", shown(f.view, "=sum(a1:a3)"));
            assertEquals("=SUM(A1:A3)", ViewFrame.onEdt(() -> f.view.getEntry(40, 6)));
            assertEquals("10", shown(f.view, "=a1*b1"));
        }
    }

    @Test
    void joinedTextOfComputedOperands() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "2");
            set(f.view, 1, 0, "hello world");
            set(f.view, 2, 2, "third");
            // The second test checks that & joins computed values: INDIRECT("C"&3) reads C3
            // ("third"), and LEN of "hello world" is 11.
            assertEquals("n=2", shown(f.view, "=\"n=\"&A1"));
            assertEquals("third", shown(f.view, "=INDIRECT(\"C\"&3)"));
            assertEquals("11 chars", shown(f.view, "=LEN(A2)&\" chars\""));
            // A full recalculation must give the same joined text as the first computation.
            ViewFrame.onEdt(() -> {
                f.view.getWorkbook().recalculate();
                return null;
            });
            assertEquals("11 chars", text(f.view, 40, 6));
        }
    }

    @Test
    void indirectReadsADefinedName() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 1, "7");
            ViewFrame.onEdt(() -> {
                // Rate names B1, which holds 7, so INDIRECT resolves a name as well as a cell
                // address.
                f.view.setDefinedName("Rate", "=Sheet1!$B$1");
                return null;
            });
            assertEquals("7", shown(f.view, "=INDIRECT(\"Rate\")"));
        }
    }

    @Test
    void textComparesWithoutCase() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "Apple");
            set(f.view, 1, 0, "Cherry");
            set(f.view, 0, 1, "1");
            set(f.view, 1, 1, "2");
            assertEquals("TRUE", shown(f.view, "=\"abc\"=\"ABC\""));
            // "cherry" matches "Cherry" in A2, and column 2 of that row is 2; HLOOKUP finds
            // "Apple" in A1 and returns row 2 of A1:A2, "Cherry".
            assertEquals("2", shown(f.view, "=VLOOKUP(\"cherry\",A1:B2,2,FALSE)"));
            assertEquals("Cherry", shown(f.view, "=HLOOKUP(\"apple\",A1:A2,2,FALSE)"));
        }
    }

    @Test
    void weekdayIsNumberAndTypeResults() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "7");
            assertEquals("5", shown(f.view, "=WEEKDAY(DATE(2024,3,15),2)"));
            assertEquals("TRUE", shown(f.view, "=ISNUMBER(A1)"));
            // The TYPE codes checked are 1 for a number, 16 for an error and 4 for a logical
            // value.
            assertEquals("1", shown(f.view, "=TYPE(1)"));
            assertEquals("16", shown(f.view, "=TYPE(1/0)"));
            assertEquals("4", shown(f.view, "=TYPE(TRUE)"));
        }
    }

    @Test
    void singleCellReferencesInOffsetRowColumnAndIndexBounds() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            set(f.view, 0, 0, "1");
            set(f.view, 2, 1, "8");
            // Two rows down and one column right of A1 is B3, which holds 8; a row index past the
            // range's three rows, or an offset above row 1, gives #REF!.
            assertEquals("8", shown(f.view, "=OFFSET(A1,2,1)"));
            assertEquals("7", shown(f.view, "=ROW(B7)"));
            assertEquals("4", shown(f.view, "=COLUMN(D1)"));
            assertEquals("#REF!", shown(f.view, "=INDEX(A1:A3,5)"));
            assertEquals("#REF!", shown(f.view, "=OFFSET(A1,-1,0)"));
        }
    }

    @Test
    void iterationComputesACircularFormulaWithoutTheWarning() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                f.view.getWorkbook().setIterative(true);
                return null;
            });
            set(f.view, 0, 1, "=A1");
            // setEntry runs through invokeLater so that a circular-reference warning box, if one
            // appeared, would not hold up the test thread; the checked CellException is wrapped
            // because a Runnable cannot throw it.
            SwingUtilities.invokeLater(() -> {
                try
                {
                    f.view.setEntry(0, 0, "=B1/2+1");
                }
                catch (CellException e)
                {
                    throw new IllegalStateException(e);
                }
            });
            JDialog box = GridInput.dialog();
            // Any box found is closed before the assertion, so a failure does not leave it open.
            if (box != null)
            {
                SwingUtilities.invokeAndWait(box::dispose);
            }
            assertNull(box);
            // With B1 = A1, the cell converges to x = x/2 + 1, so x = 2; the tolerance allows for
            // stopping before exact convergence.
            assertEquals(2, Double.parseDouble(text(f.view, 0, 0)), 1e-2);
        }
    }

    @Test
    void addInCallsKeepTheirTextInABiff8File(@TempDir File dir) throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            set(view, 0, 0, "45100");
            set(view, 1, 0, "=EDATE(A1,1)");
            set(view, 2, 0, "=EOMONTH(A1,0)");
            // The entries are read before saving so they can be compared after the file is read
            // back in.
            String[] entries = {ViewFrame.onEdt(() -> view.getEntry(1, 0)), ViewFrame.onEdt(() -> view.getEntry(2, 0))};
            String path = new File(dir, "addins.xls").getPath();
            ViewFrame.onEdt(() -> {
                view.getWorkbook().save(view.getWorkbook().getSheet(0), path, new SaveOptions(SaveFormat.NATIVE));
                view.read(path);
                return null;
            });
            assertEquals(entries[0], ViewFrame.onEdt(() -> view.getEntry(1, 0)));
            assertEquals(entries[1], ViewFrame.onEdt(() -> view.getEntry(2, 0)));
            set(view, 0, 0, "45200");
            assertEquals("45231", text(view, 1, 0));
            assertEquals("45230", text(view, 2, 0));
        }
    }

    @Test
    void arraysAreComputedElementByElement() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            set(view, 0, 0, "1");
            set(view, 1, 0, "2");
            set(view, 2, 0, "5");
            // Element by element: 1*4 + 2*5 + 3*6 = 32; with ; as row separator, 1*1 + 2*2 + 5*3 =
            // 20.
            assertEquals("32", shown(view, "=SUM({1,2,3}*{4,5,6})"));
            assertEquals("20", shown(view, "=SUMPRODUCT(A1:A3*{1;2;3})"));

            // {=A1:A2*2} entered with Ctrl+Shift+Enter over E1:E2
            ViewFrame.onEdt(() -> {
                // This selects E1:E2, the two cells the array formula fills.
                view.setSelection(0, 4, 1, 4);
                return null;
            });
            GridInput.type(view, "=A1:A2*2");
            GridInput.key(view, KeyEvent.VK_ENTER, '\n', InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
            // The stored entry is wrapped in braces, and each cell holds its own element: A1*2 = 2
            // and A2*2 = 4.
            assertEquals("{=A1:A2*2}", ViewFrame.onEdt(() -> view.getEntry(1, 4)));
            assertEquals("2", text(view, 0, 4));
            assertEquals("4", text(view, 1, 4));
        }
    }
}
