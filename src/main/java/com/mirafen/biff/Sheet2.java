package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.biff.util.TextFormat;
import com.mirafen.collation.BranchBase;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.EditState;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.ListStore;
import com.mirafen.collation.PasswordCodec;
import com.mirafen.collation.ProtectedException;
import com.mirafen.collation.SheetBase;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextWriter;
import com.mirafen.collation.UnsupportedObjectException;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PictureObject;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.ShapeGroup;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.edit.EditContext;
import com.mirafen.format.FormatReader;
import com.mirafen.biff.FormatWriter;

import java.util.ArrayList;

public class Sheet2 extends SheetBase
{
    private class RecalcTask extends CellRecord.ChangeSet
    {
        @Override
        protected void commit()
        {
            // The change count is read before super.commit() runs, so the dependency rule sets are
            // invalidated only when this set actually held changes, and only after they have been
            // committed.
            boolean flag = getChangeCount() > 0;
            super.commit();
            if (flag) {
                Sheet2.this.dependencies.invalidate();
            }
        }
    }

    /**
     * Records a change only when the record does not already contain its whole range, so a
     * repeated range is not added twice. It never rejects a change: the result is always true.
     */
    public static class CellValidator
    {
        protected boolean validate(final CellRecord record, CellRecord.Change event)
        throws CollationException
        {
            if(!record.containsRange(event.getTop(), event.getLeft(), event.getBottom(), event.getRight()))
                record.addChange(event);
            return true;
        }
    }

    public class BranchCopier extends BranchBase
    {
        public final Sheet2 getOwner() {
            return Sheet2.this;
        }

        @Override
        public CellArray createBranch(final CopyInfo cntxt) {
            // The copier is bound to a new sheet created from the context, not to this copier's
            // own sheet.
            return ((Sheet2)this.getOwner().newInstance(cntxt)).new BranchCopier(this, cntxt);
        }

        @Override
        public void copyBranch(final CopyableValue src, final CopyInfo cntxt) {
            CopyContext context = (CopyContext)cntxt;
            BranchCopier copier = (BranchCopier)src;
            // A fresh context is built for this pair of sheets. Only the finished state carries
            // over from the incoming context.
            CopyContext context2 = new CopyContext(this.getOwner(), copier.getOwner());
            if (context.isFinished()) {
                context2.markFinished();
            }
            this.getOwner().copy(((BranchCopier)src).getOwner(), context2);
        }

        @Override
        public int compare(final CopyableValue const1)
        {
            // Returns 0 only for this same instance and 1 for anything else. It gives equality,
            // not an ordering.
            return (const1 != this)? 1 : 0;
        }

        BranchCopier() {}

        protected BranchCopier(final BranchCopier r, CopyInfo cntxt) {
            super(r, cntxt);
        }
    }

    private SheetListener sheetListener;
    private SheetObserver sheetObserver;
    public CellRange selection;
    public TextWriter textBuffer;
    public StringParser dataSet;
    public FormatReader formatReader;
    public FormatWriter formatWriter;
    CellStyle2[] defaultFormats;
    CellStyle2[] columnModels;
    CellStyle2[] rowFormats;
    CellRange cellIndex2;
    boolean modified;
    int[] keyCache;
    int[] colWidths;
    int defaultColWidth;
    private Cell activeCell;
    short[] columnFlags;
    private CellRange cellIndex;
    private CellRange rangeB;
    private SheetTracker sheetTracker;
    private int mutationCount;
    int activeRow;
    int activeCol;
    public final Workbook workbook;
    int topRow;
    int leftCol;
    EditorCellState cellState;
    int rowDimWidth;
    int colDimHeight;
    int dimFlags;
    private final ChangeTracker changeTracker;
    int sheetIndex;
    public boolean lockedFlag;
    boolean locked;
    int protectionFlags;
    boolean protectionChanged;
    short passwordHash;
    private int stateFlags;
    short calcMode;
    public short visibility;
    String comment;
    TextCellList rowLabels;
    TextCellList colLabels;
    String tag;
    String title;
    public RunList colModel;
    public RunList rowModel;
    public CellRow.CellRowList cellFormats;
    private final Cell.CellFactory cellFactory;
    int updateCount;
    public final ConditionalRuleSet.ConditionalRuleSetArray dependencies;
    private EditState editState;
    private EditState layoutTask;
    private ListStore clipboard;
    private ListStore commentStore;
    private ListStore linkStore;
    HeaderFooter charts;
    private EditState tempStates;
    private boolean printPending;
    private final WorkbookHost formatter;
    CellStyle2 boxA;
    CellStyle2 boxB;
    CellStyle2 boxC;
    CellMatrix matrix;
    public final ListStore drawObjects;
    public final Pane primaryPane;
    public final Pane secondaryPane;
    boolean loaded;
    public final Hyperlink.HyperlinkList hyperlinks;
    public GRObject activeObject;
    boolean addressColumns = false;
    private byte[] imageBytes;
    private int imageSize;
    private ArrayList objectList;
    private boolean recalcAlways;
    private TableList previewCache;
    public String codeName;
    private ChartFactory chartFactory;

    public static Sheet2 cast(Sheet2 s)
    {
        return s != null ? s : null;
    }

    public final SheetAccess handle()
    {
        return changeTracker;
    }

    public static Sheet2 fromHandle(SheetAccess s)
    {
        // The argument must be a value returned by handle(). Any other SheetAccess fails the cast.
        return ((ChangeTracker)s).getSheet();
    }

    public static byte formatVersion() { return 7; }

    public void setScale(int scale)
    {
        this.charts.getFooterSection().setScale(scale);
    }

    public GRObject addObject(short objectType, double left, double top,
            double width, double height) throws CellException
    {
        if (!GRObject.isValidObjectType(objectType))
            throw new CellException((short) 37);

        Rect rect = new Rect();
        rect.set(left, top, width, height);
        FormattedCell obj;

        // Types that pass isValidObjectType but have no case here end in
        // UnsupportedObjectException.
        switch (objectType)
        {
            case 0:
                obj = this.getCurrentState().addControl((short) 2, rect);
                break;
            case 1:
                obj = this.getCurrentState().addControl((short) 0, rect);
                break;
            case 2:
                obj = this.getCurrentState().addControl((short) 1, rect);
                break;
            case 4:
                obj = this.getCurrentState().addShape((short) 5, rect);
                break;
            case 5:
                obj = this.getCurrentState().addControl((short) 3, rect);
                break;
            case 6:
                obj = this.getCurrentState().addShape((short) 6, rect);
                break;
            case 7:
                obj = this.getCurrentState().addPicture(rect);
                break;
            case 10:
                obj = this.getCurrentState().addShape((short) 10, rect);
                break;
            case 20:
                obj = this.getCurrentState().addShape((short) 20, rect);
                break;
            default:
                throw new UnsupportedObjectException();
        }

        return obj.handle.getObject();
    }

    public void setRowScale(int scale)
    {
        charts.getHeaderSection().setScale(scale);
    }

    public void applyStyle(int firstRow, int firstCol, int lastRow, int lastCol,
            int format, int color, int styleMask) throws CellException
    {
        workbook.getLayout().apply(this, firstRow, firstCol, lastRow, lastCol,
                     format, color, styleMask);
    }

    public void setFormat(int left, int top, int right, int bottom, short format) throws CellException
    {
        this.formatCells(left, top, right, bottom, false, (short) 0, format, true);
    }

    public void setValues(int left, int top, int right, int bottom, double[][] value) throws CellException
    {
        // Rows run from left to right and columns from top to bottom. value is indexed relative to
        // them, so value[0][0] is written to (left, top). Capacity is reserved for all rows and
        // for each row's columns before any write.
        ensureRowCapacity(right);
        for (int r = left; r <= right; r++)
        {
            this.getOrCreateRow(r).ensureColumns(bottom);
            for (int c = top; c <= bottom; c++)
            {
                // Each write passes the protection check, so an exception can leave the earlier
                // cells already written.
                this.setNumber(r, c, value[r-left][c-top]);
            }
        }
    }

    public void getValues(int left, int top, int right, int bottom, double[][] value) throws CellException
    {
        // value must hold at least (right - left + 1) by (bottom - top + 1) entries, using the
        // same row and column reading as setValues.
        for (int r = left; r <= right; r++)
        {
            for (int c = top; c <= bottom; c++)
            {
                value[r-left][c-top] = this.getCellNumber(r, c, true);
            }
        }
    }

    public void copyRange(int destLeft, int destTop, int destRight,
                          int destBottom, Sheet2 source, int sourceLeft,
                          int sourceTop, int sourceRight, int sourceBottom, boolean paste, short options, boolean clip, boolean rename) throws CellException
    {
        // Both ranges are member fields reused on every call, so their previous contents are
        // overwritten here.
        rangeB.set(sourceLeft, sourceTop, sourceRight, sourceBottom);
        this.cellIndex.set(destLeft, destTop, destRight, destBottom);
        pasteCells(cellIndex, source, rangeB, null, (short) 7, paste, options, clip, false, rename);
    }

    public RangeRef getRange()
    {
        // The selection is normalized in place before it is handed out.
        this.normalizeRange(this.selection);
        return new RangeRef(this.selection, this);
    }

    public Workbook getBook()
    {
        return this.workbook;
    }

    public int getRowLevel(int row)
    {
        return this.rowModel.getLevel(row);
    }

    public String getColumnLabel(int column)
    {
        return this.colLabels.get(column);
    }

    public int getRowSize(int row)
    {
        return this.rowModel.getSize(row);
    }

    public ConditionalRule[] collectViews(CellArea[] ranges)
    {
        CellArea r;
        // n is -1 while no area has an owning rule set and -2 once the areas disagree. An empty
        // array leaves it at -1 and gives an empty result.
        int n = -1;
        for (int i = 0; i < ranges.length; i++)
        {
            r = ranges[i];
            int ret = this.findOwner(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
            // -2 from one area, or two different owners, ends the scan.
            if (ret == -2 || ret != -1 && n != -1 && ret != n)
            {
                n = -2;
                break;
            }
            n = ret;
        }
        if (n >= 0)
            return this.getRangeList(n).getRules(getBook().getRuleContext());
        else if (n == -1)
            return new ConditionalRule[0];
        // The ranges belong to different rule sets: return a single empty rule.
        ConditionalRule r3 = new ConditionalRule(this);
        r3.setType((short)0);
        r3.setOperator((short)0);
        return new ConditionalRule[] { r3 };
    }

    // Returns the index of the single rule set whose range fully holds the area, -1 if none, -2 if ambiguous.
    public int findOwner(int top2, int left2, int bottom2, int right2)
    {
        int ret = -1;
        ConditionalRuleSet r;
        // A second intersecting rule set, or a range that only partly covers the area, gives -2.
        // The break stops at the first intersecting range in each set. For example, rows 2-3
        // inside set 4's range of rows 1-5, with nothing else intersecting, gives 4.
        for (int i = this.getRangeListCount() - 1; i >= 0; i--) {
            r = this.getRangeList(i);
            if (r.intersects(top2, left2, bottom2, right2)) {
                for (int j = r.getRangeCount() - 1; j >= 0; j--) {
                    final CellRange r2 = r.getRange(j);
                    if (r2.intersects(top2, left2, bottom2, right2)) {
                        if (ret != -1 || !r2.contains(top2, left2) || !r2.contains(bottom2, right2)) {
                            return -2;
                        } else {
                            ret = i;
                            break;
                        }
                    }
                }
            }
        }
        return ret;
    }

    public void applyViews(ConditionalRule[] r, CellArea[] ranges)
    {
        // Clearing comes first so the areas are removed from their old rule sets before the new
        // rules are added.
        this.clearRanges(ranges);
        this.applyRules(r, ranges);
    }

    public void addRuleSet(ConditionalRuleSet r)
    {
        this.dependencies.add(r);
    }

    public void clearRanges(CellArea[] ranges)
    {
        for (int i = 0; i < ranges.length; i++)
            this.clearRange(ranges[i]);
    }

    public void clearRange(final CellArea r)
    {
        this.clearCells(r.getFirstRow(), r.getFirstCol(), r.getLastRow(), r.getLastCol());
    }

    public void clearCells(int top, int left, int bottom, int right)
    {
        this.setRowAttributesRange(top, bottom, false, true);
        ConditionalRuleSet r2;
        for (int k = this.getRangeListCount()-1; k >= 0; k--)
        {
            r2 = this.getRangeList(k);
            if (r2.intersects(top, left, bottom, right)) {
                r2.removeRange(top, left, bottom, right);
            }
        }
    }

    public void fireRange(int row, int col, int mouseX, int mouseY, boolean b) throws CellException
    {
        int k = this.workbook.getHandlerCount();
        for (int j = 0; j < k; j++) {
            // Handlers run in registration order, and the first one that returns true stops the
            // rest.
            if (this.workbook.getHandler(j).handle(this, row, col, mouseX, mouseY, b)) break;
        }
    }

    public void fireRangeBefore(int row, int col, int mouseX, int mouseY, boolean b) throws CellException
    {
        int k = this.workbook.getHandlerCount();
        for (int j = 0; j < k; j++) {
            if (this.workbook.getHandler(j).handleBefore(this, row, col, mouseX, mouseY, b)) break;
        }
    }

    public int getRowCount2()
    {
        return this.rowModel.getCount();
    }

    public int getColumnCount2()
    {
        return this.colModel.getCount();
    }

    public ShapeGroup getShapeGroup()
    {
        return this.getCurrentState().getGroup();
    }

    public final DrawingState getCurrentState()
    {
        return (DrawingState) this.editState.peek();
    }

    public final DrawingState getRedoState()
    {
        return (DrawingState) this.layoutTask.peek();
    }

    public boolean hasUndo()
    {
        return this.editState.hasItems();
    }

    public boolean hasRedo()
    {
        return this.layoutTask.hasItems();
    }

    public void setState(DrawingState input, EditContext cntxt)
    {
        // cntxt is not used.
        this.editState.push(input);
    }

    public final void clearStates()
    {
        this.editState.clear();
        this.layoutTask.clear();
    }

    public final void pushState(DrawingState input, EditContext cntxt, boolean r)
    {
        // Pushing onto the redo stack leaves the undo stack untouched.
        this.layoutTask.push(input);

        ShapeContainer p = input.getShapes();
        // Only when r is true are the pictures in the pushed state registered in the preview cache
        // under their names.
        if (r && p != null)
        {
            for (int i = 0; i < p.size(); i++)
            {
                FormattedCell sp = p.get(i);
                if (sp instanceof PictureObject)
                {
                    PictureObject p2 = (PictureObject) sp;
                    String id = p2.getName();
                    this.getPreviewCache().put(id, p2);
                }
            }
        }
    }

    public String getText(int row, int column)
    {
        // textBuffer is shared and rewritten on every call, so the String is taken right after
        // writing.
        this.writeCellText(row, column, true, (StringSink) textBuffer);
        return this.textBuffer.toString();
    }

    public GRObject getFirstObject()
    {
        for (int i = 0; i < drawObjects.size(); i++)
        {
            FormattedCell o = getObject(i);
            // Null entries and removed objects are skipped.
            if(o == null || o.isRemoved())
                continue;
            return o.handle.getObject();
        }
        return null;
    }

    public GRObject getNextObject(int index)
    {
        for (int i = index + 1; i < this.drawObjects.size(); i++)
        {
            FormattedCell o = getObject(i);
            if(o == null || o.isRemoved())
                continue;
            return o.handle.getObject();
        }
        return null;
    }

    public String getFormulaText(int row, int column) throws CellException
    {
        this.writeFormula(row, column, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    public GRObject getObjectAt(int k)
    {
        // Unlike getFirstObject, removed objects are returned here too.
        if(k < drawObjects.size())
        {
            FormattedCell o = getObject(k);
            if(o != null)
                return o.handle.getObject();
        }
        return null;
    }

    public GRObject findObject(String name)
    {
        for (int i = 0; i < this.drawObjects.size(); i++)
        {
            FormattedCell o = getObject(i);
            if(o == null)
                continue;
            // name must not be null, because equals is called on it.
            if(name.equals(o.getName())) {
                return o.handle.getObject();
            }
        }
        return null;
    }

    public short getCalcMode()
    {
        return calcMode;
    }

    public int getLastRow()
    {
        this.normalizeRange(this.selection);
        return this.selection.getLastRow();
    }

    public int getRowId(int row)
    {
        CellRow r = this.getRowObject(row);
        return r != null? r.getId() : -1;
    }

    public int getLastColumn()
    {
        this.normalizeRange(this.selection);
        return this.selection.getLastCol();
    }

    public boolean isCellFlagged(int row, int column) throws CellException
    {
        return checkCellFlag(row, column, true);
    }

    public String getTag()
    {
        return tag;
    }

    public String getTitle()
    {
        return this.title;
    }

    public String newSheetName(boolean fromOne, boolean checkAll)
    {
        // Numbering starts at 1, or at sheetIndex + 1 (3 for sheetIndex 2). checkAll selects
        // lookupSheet rather than findSheet to test whether a name is taken.
        int number = fromOne ? 1 : sheetIndex + 1;
        String pattern = "Sheet%1";
        while (true)
        {
            String name = TextFormat.format(pattern, Integer.toString(number));
            if (checkAll ? workbook.lookupSheet(name) == null : workbook.findSheet(name) == null)
                return name;
            // Numbering wraps around after 32768.
            if (++number > 32768)
                number = 1;
        }
    }

    public double getNumber(int row, int column)
    {
        return this.getCellNumber(row, column, true);
    }

    public int getProtectionFlags()
    {
        return protectionFlags;
    }

    public int getColumnSize(int col)
    {
        return this.colModel.getSize(col);
    }

    public int getColumnLevel(int col)
    {
        return this.colModel.getLevel(col);
    }

    public String getRowName(int row)
    {
        return this.rowLabels.get(row);
    }

    public int getSheetIndex()
    {
        return this.sheetIndex;
    }

    public void setCalcMode(short mode, EditContext cntxt)
    {
        this.calcMode = mode;
    }

    public void setRecalcMode(short mode) throws CellException
    {
        // Protection is checked before the mode is compared, so a protected workbook throws even
        // when the mode is unchanged.
        if(this.workbook.isProtected())
            throw new ProtectedException(ProtectedException.PROTECTED_SHEET);

        if (this.calcMode != mode)
        {
            // Mode 0 is always accepted. Any mode other than 0, 1 or 2 throws code 2.
            if (mode != 0)
            {
                if (mode != 1 && mode != 2)
                {
                    throw new CellException((short) 2);
                } else
                {
                    // At least one other sheet has to stay on automatic calculation.
                    int k = this.workbook.getSheetCount();
                    Sheet2 s2;
                    do
                    {
                        // Counting down from the sheet count, the loop throws once every other
                        // sheet has been checked without finding one on mode 0.
                        if (k-- == 0)
                        {
                            throw new CellException((short) 56);
                        }
                        s2 = this.workbook.getSheet(k);
                    }
                    while (s2 == this || s2.getCalcMode() != 0);
                }
            }
            this.calcMode = mode;
            this.workbook.updateCalcMode();
            this.markChanged(false, false);
        }
    }

    public String getCellNote(int top, int left)
    {
        this.writeNote(top, left, true, this.textBuffer);
        return this.textBuffer.toString();
    }

    public String getComment()
    {
        return this.comment;
    }

    // 1 to 4 give the kind of value; the result is negative for formula cells.
    public short getCellType(int row, int column)
    {
        Cell ce = this.getCell(row, column);
        // A missing cell, or one of no listed kind, gives 0. A formula cell whose value is text
        // gives -2.
        short ret = 0;
        if(ce != null)
        {
            // Reading the type also flags the workbook for recalculation when the cell needs it.
            if(ce.needsRecalc())
                this.workbook.setNeedsRecalc(true);
            if (ce.isNumber()) {
                ret = 1;
            }
            else if (ce.isText()) {
                ret = 2;
            }
            else if (ce.isBoolean()) {
                ret = 3;
            }
            else if (ce.isError()) {
                ret = 4;
            }
            if(ce.isFormula())
                ret = (short) -ret;
        }
        return ret;
    }

    public boolean isSheetLocked(int flags)
    {
        int i = flags;
        // On a protected sheet only the allowed operations remain.
        if (this.locked)
            i &= getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
        // An unprotected sheet allows everything. For example, with protectionFlags 0x4400 a
        // request for 0x400 passes and a request for 0x1 fails, and the three constant bits always
        // pass.
        return i == flags;
    }

    public boolean isLocked(int row, int col)
    {
        Cell cell = this.getCell(row, col);
        return cell == null? false : cell.isLocked();
    }

    private boolean hasLockedCell(int top, int left, int bottom, int right)
    {
        // Empty cells count as unlocked. If top > bottom or left > right, the result is false.
        for (int r = top; r <= bottom; r++)
        {
            for (int c = left; c <= right; c++)
            {
                Cell cell = this.getCell(r, c);
                if (cell != null && cell.isLocked())
                    return true;
            }
        }
        return false;
    }

    public boolean isHidden()
    {
        return visibility == 1;
    }

    public boolean isProtectedSheet()
    {
        return this.hasProtection();
    }

    public boolean hasProtection()
    {
        return locked;
    }

    public boolean isSheetLockedFlag()
    {
        return lockedFlag;
    }

    public void setObjectShape(GRObject object) throws CellException
    {
        // Applying a type-4 object is refused on a hidden sheet.
        if (this.isHidden() && object.getType() == 4)
            throwGeneral();
        getCurrentState().applyShape(object.getShapeImpl());
    }

    public void setRowVisible(boolean visible)
    {
        rowModel.setVisible(visible);
        this.markChanged(false, true);
    }

    public void setRowAttributes(int rowIndex, int sizeChange, int flags,
                                 boolean update) throws CellException
    {
        this.beginResize(false, true, 0, rowIndex);

        this.rowModel.setAttributes(rowIndex, sizeChange, flags, update);

        this.markChanged(false, true);

        this.endResize(false, true, 0, rowIndex);
    }

    public void setColumnLabel(int col, String str) throws CellException
    {
        this.colLabels.set(col, str);

        if (str == null)
            this.colLabels.shrink();

        this.markChanged(false, false);
    }

    public void setProtection(boolean flag)
    {
        // Only a sheet locked with a nonzero password hash refuses. Otherwise protection may be
        // switched freely here, and the hash is always cleared.
        if (this.locked && this.passwordHash != 0)
        {
            throw new RuntimeException("Invalid password.");
        }
        this.locked = flag;
        if (flag)
        {
            // Enabling through this method always resets the allowed operations to 0x4400.
            protectionFlags = 0x4400;
            protectionChanged = true;
        }

        passwordHash = 0;
        workbook.setModified(true);
        workbook.notifyChange(0x00020000);
    }

    public void protect(boolean enabled, String password, int flags) throws ProtectedException, ReferenceException
    {
        short s = 0;
        if (password != null && password.length() > 0)
        {
            PasswordCodec codec = FormulaCodec.getCodec(workbook.getVersion());
            StringSink buf = new StringSink(password);
            // The buffer allows two bytes per character for the encoded password. With a null or
            // empty password the hash stays 0.
            byte[] b = new byte[password.length() * 2];
            int n = codec.encode(b, buf, 0, buf.length);
            s = EditorChecksum.hash(b, n, false);
        }

        // The password is checked only when the sheet is already locked with a nonzero hash.
        if (this.locked && this.passwordHash != 0 && this.passwordHash != s)
        {
            throw new RuntimeException("Invalid password.");
        }
        this.locked = enabled;
        if (this.locked)
        {
            this.protectionFlags = flags;
            protectionChanged = true;
        }
        // Unlocking clears the hash but keeps protectionFlags.
        this.passwordHash = locked? s : (short) 0;
        workbook.setModified(true);
        workbook.notifyChange(0x00020000);
    }

    // Returns the password hash in the low bits and the protection state in the top bit, then clears both.
    public int takePasswordBits()
    {
        // The mask stops the short hash from sign-extending. A locked sheet with hash 0x1234 gives
        // 0x80001234.
        int flags = this.passwordHash & 0xFFFF;
        if (this.locked) flags |= 0x80000000;
        this.locked = false;
        this.passwordHash = 0;
        return flags;
    }

    public void setPasswordFlags(long flags)
    {
        this.passwordHash = (short) (flags & 0xFFFF);
        // Any bit from 31 upward marks the sheet locked. The int 0x80001234 from takePasswordBits,
        // widened to a long, restores hash 0x1234 and locked = true.
        this.locked = (flags & ~0x7fffffffL) != 0;
    }

    public void setBoolValue(int row, int col, boolean value) throws CellException
    {
        this.checkProtection(row, col, row, col, (short) 8);
        // While an edit is active the edit state may take the value. Only when applyCellState
        // returns false is the cell written directly.
        if (this.isEditActive())
        {
            EditorCellState state = this.newCellState();
            state.value.setBoolean(value);
            if (this.applyCellState(row, col, state, true)) {
                return;
            }
        }
        this.getOrCreateCell(row, col, false, true, true).setBoolean(value);
    }

    public void setLocked(boolean r)
    {
        // Only a real change marks the workbook modified and starts an update.
        if (lockedFlag != r)
        {
            lockedFlag = r;
            this.workbook.setModified(true);
            this.beginUpdate();
        }
    }

    public void storeNumber(int top, int left, double value)
    {
        // No protection check is made here. Dependents are notified only under automatic
        // calculation.
        Cell cell = this.getOrCreateCell(top, left, false, true, true);
        cell.setNumber(value);
        if (workbook.isAutoCalc())
            cell.owner.dependents.cellChanged(this.getCalcEngine(), cell);
    }

    public void setNumber(int top, int left, double value)
            throws ProtectedException, CollationException, CellException
    {
        this.checkProtection(top, left, top, left, (short) 8);
        if (this.isEditActive())
        {
            EditorCellState state = this.newCellState();
            state.value.setNumber(value);
            if (this.applyCellState(top, left, state, true)) {
                return;
            }
        }
        storeNumber(top, left, value);
    }

    public void setDisplayFlag(boolean r)
    {
        colModel.setVisible(r);
        this.markChanged(false, true);
    }

    public void setColumnAttributes(int index, int sizeChange, int flags, boolean update) throws CellException
    {
        // endBatch runs in finally, so the batch is closed even when resizing throws.
        workbook.beginBatch();
        try
        {
            // beginResize and endResize bracket the size change. A throw in between skips
            // endResize.
            this.beginResize(true, false, index, 0);
            colModel.setAttributes(index, sizeChange, flags, update);
            this.markChanged(false, true);
            this.endResize(true, false, index, 0);
        }
        finally
        {
            workbook.endBatch();
        }
    }

    public void setRowLabel(int row, String str) throws CellException
    {
        this.rowLabels.set(row, str);
        if (str == null)
            this.rowLabels.shrink();

        this.refreshRow(row, true, false);
    }

    public static void checkSheetName(String sheet) throws EditorValidationErrorCodes
    {
        // A null name passes. Otherwise a name needs 1 to 31 characters, none of : \ / ? * [ ],
        // and no apostrophe at either end.
        if (sheet != null &&
            (sheet.length() < 1 || sheet.length() > 31
            || sheet.indexOf(':') >= 0 || sheet.indexOf('\\') >= 0
            || sheet.indexOf('/') >= 0 || sheet.indexOf('?') >= 0
            || sheet.indexOf('*') >= 0 || sheet.indexOf('[') >= 0
            || sheet.indexOf(']') >= 0 || sheet.startsWith("'")
            || sheet.endsWith("'")))
        {
            throw new EditorValidationErrorCodes(EditorValidationErrorCodes.ERR_EMPTY_VALUE);
        }
    }

    private void checkNameTaken(String name) throws EditorFormulaErrorCodes
    {
        int i = this.workbook.getSheetCount();
        Sheet2 s2;
        while(true)
        {
            if(i-- <= 0)
                return;
            s2 = this.workbook.getSheet(i);
            // This sheet and sheets with a null tag are not compared.
            if(s2 == this)
                continue;
            String tag = s2.getTag();
            if(tag != null && s2.hasSheetName(name))
            {
                throw new EditorFormulaErrorCodes(EditorFormulaErrorCodes.ERR_FORMULA_SYNTAX);
            }
        }
    }

    private void validateName(String name) throws EditorValidationErrorCodes, EditorFormulaErrorCodes
    {
        checkSheetName(name);
        checkNameTaken(name);
    }

    public void renameSheet(String name) throws CellException
    {
        // Validation runs first, so a rejected name leaves the sheet unchanged.
        validateName(name);
        applyName(name, true, true);
    }

    public void setTitle(String theTitle) throws CellException
    {
        this.title = theTitle;
    }

    public void setVisibility(short visibility)
    {
        this.visibility = visibility;
    }

    public void setCellText(int top, int left, String text) throws ProtectedException, CollationException, CellException
    {
        this.checkProtection(top, left, top, left, (short) 8);
        // A null text is allowed. Anything longer than 32767 characters throws code 25 before any
        // change.
        if (text != null && text.length() > 32767)
            throw new CellException((short) 25);

        if (this.isEditActive())
        {
            EditorCellState state = this.newCellState();
            state.value.setText(text);
            if (this.applyCellState(top, left, state, true)) {
                return;
            }
        }
        Cell cell = getOrCreateCell(top, left, false, true, true);
        // The cell is cleared before the text is set.
        cell.clear();
        cell.setText(text);
    }

    public void setComment(String comment)
    {
        this.comment = comment;
        this.markChanged(false, false);
    }

    public void applyFormat(Sheet3 view)
    {
        this.getSheetView().applyFrom(view);
        // After the view is applied, the workbook is marked unmodified.
        this.workbook.setModified(false);
    }

    public boolean isCellFlaggedAt(int i, int j)
    {
        Cell rec = this.getCell(i, j);
        CellStyle2 cs;
        if(rec == null)
        {
            // Without a cell the row style applies, else the column style.
            cs = this.getRowHeader(i).getStyle();
            if(!cs.isDefined())
                cs = this.getColumnHeader(j).getStyle();
        }
        else
        {
            cs = rec.getStyle();
        }
        return cs.isFlagged();
    }
}
