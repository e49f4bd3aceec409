/*
 * Moves spreadsheet content between a View and a clipboard, for both cell ranges and drawing
 * objects, and routes everything to the in-place editor's own clipboard while a cell is being
 * edited. A copy fills the copyBuffer and document of one process-wide hidden View, sharedView,
 * and then puts a ClipboardData on the clipboard. That ClipboardData carries only the plain text,
 * and its private flavor at index 0 tells a later paste to read the real content back from
 * sharedView. ownerCount tracks outstanding clipboard ownership so the buffer is cleared only when
 * no copy still needs it. The static lock guards the shared statics, and sharedView's own lock
 * guards its document.
 */
package com.mirafen;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardData extends StringSelection implements Transferable, ClipboardOwner {

    static Class flavorClass;
    /**
     * Built once when the class loads; flavorClass is still null at that point, so loadClass
     * supplies the representation class and the second string is the flavor's presentable name.
     */
    private static DataFlavor flavor = new DataFlavor(flavorClass == null ? (flavorClass = loadClass(I.I.I(17974))) : flavorClass, I.I.I(17999));
    private static Clipboard systemClipboard;
    private static Object lock = new Object();
    /**
     * Cached by getTransferDataFlavors and shared by every instance.
     */
    private static java.awt.datatransfer.DataFlavor[] flavors;
    /**
     * Created on the first non-editing copy and never replaced. It holds the latest copied cells
     * or objects for editPaste and isCanEditPasteSpecial.
     */
    private static View sharedView;
    /**
     * Stays at 1 after a successful copy and reaches 0 only through lostOwnership, which then
     * clears the copy buffer.
     */
    private static int ownerCount;

    /**
     * Requires that the selection is either exactly one cell range with no objects or no range
     * with at least one object; anything else throws. The check is skipped while editing.
     */
    private static void validateSelection(View i_view) throws CellException {
        if (!i_view.isEditing()) {
            GRObject i_selection;
            ViewSelection cells;

            cells = i_view.currentSelection;
            i_selection = cells.firstObject();
            // For example, two ranges fail the first test. Zero ranges with no object makes both
            // sides true, and one range plus an object makes both false, so both of those throw.
            if ((cells.getRangeCount() > 1) || ((cells.getRangeCount() == 0) == (i_selection == null))) {
                throw new CellException((short) 14);
            }
        }
    }

    /**
     * Copies the current selection into sharedView and publishes a new ClipboardData. Objects are
     * stored relative to their top-left origin, while cells keep their source range for editPaste.
     */
    public static void editCopy(View i_view) throws CellException
    {
        synchronized (lock) {
            GRObject selection;

            if (i_view.isEditing()) {
                i_view.editing.clipboard.copy(getClipboard());
                i_view.editing.refresh();
            } else {
                ViewSelection cells;
                View copyView;
                int left = 0, top = 0;
                String tableToCopy = "";

                cells = i_view.currentSelection;

                i_view.checkRecalc();

                // Cleared here, so editCut must set it again after calling this method.
                View.m_cutSheet = null;
                validateSelection(i_view);
                if (getClipboard() == null) {
                    throw new CellException((short) 27);
                }
                if (sharedView == null) {
                    sharedView = new View();
                    // the clipboard keeps the values as copied: its formulas, away from their
                    // neighbours, are not computed again there
                    sharedView.getWorkbook().setAutoRecalc(false);
                }
                copyView = sharedView;
                try {
                copyView.getLock();
                try {
                    // Raised before the buffer is replaced. If setContents makes the previous
                    // ClipboardData's lostOwnership run, its decrement cannot reach 0 and clear
                    // the new copy. Trace: 1 becomes 2, then lostOwnership gives 1, then the
                    // second increment gives 2, then the finally gives 1.
                    ownerCount++;

                    copyView.copyBuffer.clear();

                    copyView.copyBuffer.activateFirstSheet();
                    ViewDocument copyViewDoc = copyView.document;
                    boolean success = false;

                    selection = cells.firstObject();
                    if (selection != null) {
                        do {
                            int r1, c1;

                            selection = copyView.document.copyObject(selection, i_view.copyContext, true, 0, 0);

                            // Tracks the smallest row and column over all copied objects. For
                            // example, anchors at (3,5) and (7,2) give top 3 and left 2, and after
                            // the shift below they sit at (0,3) and (4,0).
                            c1 = anchorOf(selection).getLeftColumn();
                            r1 = anchorOf(selection).getTopRow();

                            if (!success) {
                                top = r1;
                                left = c1;
                                success = true;
                            } else {
                                top = Math.min(top, r1);
                                left = Math.min(left, c1);
                            }
                        } while ((selection = cells.nextObject()) != null);
                        ObjectIterator        itor;

                        // move the copied objects so the top-left one starts at the origin
                        itor = new ObjectIterator(copyViewDoc.objects);
                        itor.first();
                        do {
                            selection = itor.object;
                            anchorOf(selection).shift(-top, -left);
                        } while (itor.next());
                    } else {
                        CellBlock r;

                        // Cell copy: the shared view's selection takes the source range so that a
                        // paste can read it back as copiedCells.getRange(0).
                        copyViewDoc.window.selection.select(cells);

                        // Exactly one range is present here, which validateSelection guarantees.
                        r = cells.getRange(0);
                        ViewDocument viewDoc;

                        viewDoc = i_view.document;
                        copyViewDoc.copyCells(r, viewDoc, r, null, false, false, (short) 7);
                        // The same range as text becomes the plain-text flavor; an object copy
                        // leaves it empty.
                        tableToCopy = viewDoc.getText(r.row1, r.col1, r.row2, r.col2, false);
                    }


                    ClipboardData ourClipboardData = new ClipboardData(tableToCopy);

                    getClipboard().setContents(ourClipboardData, ourClipboardData);
                    // kept until the clipboard reports lost ownership
                    ownerCount++;
                } finally {
                    // Cancels the first increment: a failed copy returns the count unchanged, and
                    // a successful one leaves it one higher.
                    ownerCount--;
                    copyView.releaseLock();
                }

                } catch (CellException e) {
                    // A failed copy leaves no partial content behind for a later paste.
                    copyView.copyBuffer.clear();
                    throw e;
                }
            }
        }

    }

    /**
     * Copies first and then clears the source cells. m_cutSheet is assigned afterwards because
     * editCopy resets it.
     */
    public static void editCut(View i_view) throws CellException
    {
        synchronized (lock) {
            if (i_view.isEditing()) {
                i_view.editing.clipboard.cut(getClipboard());
                i_view.editing.refresh();
            } else {
                validateSelection(i_view);
                editCopy(i_view);

                i_view.clearCells((short) 3, false);
                View.m_cutSheet = i_view.document;
            }
        }
    }

    /**
     * Resolves the clipboard lazily under the lock and reuses it on later calls.
     */
    public static Clipboard getClipboard() {
        synchronized (lock) {
            if (systemClipboard == null) {
                try {
                    // Any Throwable here, such as the toolkit refusing access, is swallowed so the
                    // fallback below takes over.
                    systemClipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                } catch (Throwable e) {
                }

                // fall back to a private clipboard when the system one is unavailable
                if (systemClipboard == null) {
                    systemClipboard = new Clipboard(I.I.I(18015));
                }
            }

            return systemClipboard;
        }

    }

    public ClipboardData(String i_plainText) {
        super(i_plainText);
    }

    /**
     * The private flavor returns this object itself, so a paste can tell the content came from
     * this code; other flavors fall through to the string selection.
     */
    public Object getTransferData(DataFlavor flavor) throws IOException, UnsupportedFlavorException {
        if (flavor.equals(getTransferDataFlavors()[0])) {
            return this;
        }

        return super.getTransferData(flavor);
    }

    /**
     * Puts the private flavor first and then the flavors StringSelection offers, shifted one place
     * right; getTransferData relies on index 0.
     */
    public DataFlavor[] getTransferDataFlavors() {
        synchronized (lock) {
            if (flavors == null) {
                java.awt.datatransfer.DataFlavor[] oldFlavors;

                oldFlavors = super.getTransferDataFlavors();
                flavors = new DataFlavor[oldFlavors.length + 1];

                System.arraycopy(oldFlavors, 0, flavors, 1, oldFlavors.length);
                flavors[0] = flavor;
            }

            return flavors;
        }

    }

    /**
     * With no contents this returns false. While editing, only text matters. Content with the
     * private flavor defers to isCanEditPasteSpecial, and plain text needs exactly one selected
     * range.
     */
    public static boolean isCanEditPaste(View i_view) {
        Transferable     contents;
        boolean isEnabled = false;

        contents = ClipboardData.getClipboard().getContents(i_view);

        if (contents != null) {

            isEnabled = contents.isDataFlavorSupported(DataFlavor.stringFlavor);
            if(i_view.isEditing())
                return isEnabled;

            if (contents.isDataFlavorSupported(flavor)) {
                isEnabled = isCanEditPasteSpecial(i_view);
            } else if (isEnabled) {
                isEnabled = (i_view.currentSelection.getRangeCount() == 1);       // 1 single cell
            }
        }
        return isEnabled;
    }

    /**
     * True only for content with the private flavor, outside editing, when sharedView holds
     * objects or the target selection is one range. Any Throwable along the way yields false.
     */
    public static boolean isCanEditPasteSpecial(View i_view) {

        try {
            Transferable     contents;
            ClipboardData copiedData;

            contents = ClipboardData.getClipboard().getContents(i_view);

            if (contents != null) {
                if(contents.isDataFlavorSupported(ClipboardData.flavor)) {
                    copiedData = (ClipboardData) contents.getTransferData(ClipboardData.flavor);
                    sharedView.getLock();
                try {
                    if(i_view.isEditing())
                        return false;
                    return (sharedView.document.objects.first != null) || (i_view.currentSelection.getRangeCount() == 1); // 1 single cell
                } finally {
                                sharedView.releaseLock();
                        }
                }
            }
        } catch (Throwable t) {
        }

        return false;
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        DataFlavor[] flavors;

        flavors = getTransferDataFlavors();
        for (int i = 0; i < flavors.length; i++) {
            if (flavors[i].equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs when another owner replaces this content. The buffer is cleared only when the count
     * drops to 0, so the decrement from a newer copy's own setContents leaves that copy intact.
     */
    public void lostOwnership(Clipboard clip, Transferable contents) {
        synchronized (lock) {
            sharedView.getLock();
            try {
                if ((--ownerCount) == 0) {
                    sharedView.copyBuffer.clear();
                }
            } finally {
                sharedView.releaseLock();
            }
        }
    }

    /**
     * Editing pastes go straight to the editor and skip the lock. Otherwise a command of 7 is
     * checked with isCanEditPaste and any other with isCanEditPasteSpecial. Content then comes
     * from sharedView when the private flavor is present, and is otherwise parsed as text at the
     * active cell.
     */
    public static void editPaste(short command, View i_view) throws CellException
    {
        java.awt.datatransfer.Transferable contents;
        contents = null;

        try {
            if (i_view.isEditing()) {
                i_view.editing.clipboard.paste(getClipboard());
                i_view.editing.refresh();
                return;
            }

            synchronized (lock) {

                if ((command != 7) ? !isCanEditPasteSpecial(i_view) : !isCanEditPaste(i_view)) {
                    throw new CellException((short) 15);
                } else {

                    contents = getClipboard().getContents(i_view);

                    if (contents == null) {
                        throw new CellException((short) 15);
                    }

                    ViewSelection cells;

                    cells = i_view.currentSelection;

                    if (contents.isDataFlavorSupported(flavor)) {
                        ClipboardData    copiedData;
                        ViewDocument       copiedDataDoc;
                        ObjectIterator    itor;
                        ViewSelection copiedCells;

                        copiedData = (ClipboardData) contents.getTransferData(flavor);

                        copiedDataDoc = sharedView.document;

                        copiedCells = copiedDataDoc.window.selection;

                        itor = new ObjectIterator(sharedView.document.objects);

                        // Object copies were shifted to the origin, so passing the active cell's x
                        // and y offsets them to start there. Each pasted object replaces the
                        // previous object selection.
                        if (itor.first()) {
                            Point pasteStartPoint;
          
                            pasteStartPoint = i_view.getActiveCell();

                            i_view.currentSelection.clearObjects();
                            try {
                                do {

                                    // Stops before the document's object list overflows; objects
                                    // pasted before that point stay.
                                    if (i_view.document.objects.isFull()) {
                                      throw new CellException( i_view, (short)36);
                                    }

                                    cells.addObject(i_view.document.copyObject(itor.object, i_view.copyContext, false, pasteStartPoint.x, pasteStartPoint.y));
                                } while (itor.next());
                            } catch (OutOfMemoryError e) {
                                throw new CellException(i_view, (short)3);
                            }
                        } else {
                                            if ( i_view.currentSelection.getRangeCount() == 1) {
                                                // The destination range receives cells from the
                                                // range that editCopy selected in sharedView, and
                                                // m_cutSheet plus the command are handed on to
                                                // copyCells.
                                                i_view.document.copyCells(i_view.currentSelection.getRange(0), copiedDataDoc, copiedCells.getRange(0), View.m_cutSheet, true, true, command);
                                            } else  {
                                                throw new CellException(i_view, (short)14);
                                            }
                        }

                        // A cut therefore affects only the first clipboard-format paste after it.
                        View.m_cutSheet = null;
                    } else {
                        DataFlavor stringFlavor;

                        stringFlavor = DataFlavor.stringFlavor;
                        if (contents.isDataFlavorSupported(stringFlavor)) {
                            String clipboardText;
                            RangeRef range;
                            clipboardText = (String) contents.getTransferData(stringFlavor);
                            range = new RangeRef(i_view.getActiveRow(), i_view.getActiveCol());
                            // The third argument is true only when the command is 2. The range
                            // starts at the active cell and is then selected with its top-left as
                            // the last pair.
                            i_view.document.pasteText( clipboardText, range, command == 2);
                            cells.select(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(),
                              range.getRow1(), range.getCol1());
                        }
                    }
                }
            }
        } catch (UnsupportedFlavorException e) {
            // Both transfer failures surface as the same CellException the precondition checks
            // use.
            throw new CellException((short) 15);
        } catch (IOException e) {
            throw new CellException((short) 15);
        }
    }

    /**
     * Replaces the clipboard used by every later call in this class.
     */
    public static void setClipboard(Clipboard i_clipboard) {
        synchronized (lock) {
            systemClipboard = i_clipboard;
        }
    }

    /**
     * The cell anchor of a drawing object: the row and column of its top left corner.
     */
    private static com.mirafen.biff.ObjectAnchor anchorOf(GRObject object) {
        return (com.mirafen.biff.ObjectAnchor) object.getShapeImpl().getAnchor();
    }

    /**
     * The flavor stands for ClipboardData itself when its class name is not given.
     */
    static Class loadClass(String className) {
        // A null or empty name makes the flavor represent this class itself; an unknown name
        // becomes a NoClassDefFoundError.
        if (className == null || className.length() == 0) {
            return ClipboardData.class;
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
