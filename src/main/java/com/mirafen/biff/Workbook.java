package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import com.mirafen.collation.FormatOptions;

/**
 * Implements a Workbook, a collection of Sheets.
 */
@SuppressWarnings({"rawtypes", "unchecked", "serial"})
public class Workbook extends com.mirafen.model.BaseModel implements com.mirafen.model.Model, Runnable,
        com.mirafen.collation.CollationSheet {

    /**
     * The host object through which drawings reach this Workbook.
     */
    private class Host extends com.mirafen.collation.Mapping.Base
            implements com.mirafen.drawing.Drawable, com.mirafen.drawing.WorkbookHolder {
        /**
         * Maps a workbook to its host object, so a collation mapping over workbooks yields their
         * hosts; an argument that is not a Workbook fails with a ClassCastException.
         */
        @Override
        protected Object resolve(Object o) {
            return ((Workbook) o).host;
        }

        /**
         * The way back from the host to the workbook that owns it; fromHost relies on it.
         */
        Workbook getOwner() {
            return Workbook.this;
        }

        /**
         * The first call makes workbookPool create the draw context, which also fires a rebuild
         * with flag 16384; later calls return the same context.
         */
        public com.mirafen.drawing.Workbook2 getWorkbook() {
            return Workbook.this.takeDrawContext();
        }

        public com.mirafen.collation.CollationSource getStyle() {
            return Workbook.this.getCollation();
        }

        /**
         * Returns the layout settings cached by getStyleFromIndex, which takes them from the first
         * listener that has some.
         */
        public com.mirafen.textlayout.LayoutSettings getFormat() {
            return Workbook.this.getStyleFromIndex();
        }

        /**
         * Delegates to Workbook.derive, which builds a separate workbook around a copy of the
         * drawing sheet and returns that workbook's host rather than this one.
         */
        public com.mirafen.drawing.Drawable derive(com.mirafen.drawing.Sheet sheet, com.mirafen.collation.CopyInfo info) {
            return Workbook.this.derive(sheet, info);
        }

        /**
         * Each call creates a new CellRefreshListener for the handle; nothing is registered here.
         */
        public CellRefreshListener createView(com.mirafen.drawing.SheetHandle handle) {
            return Workbook.this.createRefreshListener(handle);
        }

        /**
         * Disposing the host disposes the whole workbook, not just the drawing link.
         */
        @Override
        public void dispose() {
            Workbook.this.dispose();
        }

        public com.mirafen.textlayout.ColorPalette getPalette() {
            return Workbook.this.getPalette();
        }

        /** whether the workbook has been copied in info */
        public boolean isCopied(com.mirafen.collation.CopyInfo info) {
            // The copy info is keyed by the Workbook itself, not by this host, so the lookup
            // passes the outer instance.
            return info.getCopy(Workbook.this) != null;
        }

        /** the host of the workbook's copy in info, or this host when it was not copied */
        public Object getCopy(com.mirafen.collation.CopyInfo info) {
            // When the workbook was copied, the copy's own host is returned, so drawings copied
            // along with the book end up attached to the new book.
            Workbook copy = (Workbook) info.getCopy(Workbook.this);
            return copy != null ? copy.host : this;
        }

        /**
         * Only the outer class creates a host; the workbook keeps exactly one in its final host
         * field.
         */
        private Host() {
            super();
        }
    }

    /**
     * The selection models registered with this Workbook. Disposed models
     * leave empty slots that are reused.
     */
    private class SheetList extends com.mirafen.collation.NestedArray {
        /**
         * Typed mirror of the base class's backing array, kept in step by setItems so selectionAt
         * can index without a cast.
         */
        private SelectionModel[] items;

        /**
         * Disposes the selection models that are no longer in use.
         */
        void clearAll() {
            // While a lazy copy runs, loading is set and cleanup waits, so the slots being copied
            // keep their models.
            if (!Workbook.this.loading) {
                int i = size();
                // Nulling a slot does not shift the others, so every remaining model keeps the
                // index stored in it by appendSelection.
                while (--i >= 0) {
                    SelectionModel model = selectionAt(i);
                    // A model still in use keeps its slot; an unused one is detached and its slot
                    // left empty for the next appendSelection.
                    if (model != null && !model.isInUse()) {
                        model.detach();
                        set(i, null);
                    }
                }
            }
        }

        @Override
        public int add(Object value) {
            // Adding goes only through appendSelection, which also writes the slot index into the
            // model.
            throw new UnsupportedOperationException();
        }

        /**
         * Registers a selection with this Workbook.
         */
        SelectionModel appendSelection(SelectionModel insertSelection) {
            // Dropping unused models first lets this call reuse the slots they free.
            clearAll();

            // try to reuse a disposed slot
            for (int i = size(); --i >= 0; ) {
                // The loop runs downward, so the highest empty slot is the one reused.
                if (selectionAt(i) == null) {
                    set(i, insertSelection);
                    insertSelection.setIndex(i);
                    return insertSelection;
                }
            }

            // No free slot: the model is appended and the index the base class returns is stored
            // in it.
            insertSelection.setIndex(super.add(insertSelection));
            return insertSelection;
        }

        @Override
        protected void setItems(Object[] o) {
            // Called whenever the base class installs a new array; the items mirror must follow or
            // selectionAt would read a stale array.
            super.setItems(o);
            // The cast holds because the base class was given SelectionModel.class and creates
            // arrays of that type.
            items = (SelectionModel[]) o;
        }

        SelectionModel selectionAt(int i) {
            // An index at or past the size gives null instead of throwing, so callers walking by
            // size() can also probe past the end.
            return i < size() ? items[i] : null;
        }

        /**
         * Runs as a field initializer; selection is declared above sheetList, so it already exists
         * here and becomes the first registered model.
         */
        SheetList() {
            super(SelectionModel.class);
            Workbook.this.selection.reset();
            appendSelection(Workbook.this.selection);
        }
    }

    // Indexed by position in the default number format list in initAll; positions past the end of
    // this table get 0.
    static final short[] columnMap = {
        0x0000, 0x0001, 0x0101, 0x0201,
        0x0301, 0x0401, 0x0501, 0x0601,
        0x0701, 0x0002, 0x0102, 0x0202,
        0x0302, 0x0005, 0x0105, 0x0007,
        0x0006, 0x0106, 0x0003, 0x0103,
        0x0203, 0x0303, 0x0004, 0x0104,
        0x0204, 0x0304, 0x0404 };

    // bit 2: bold, bit 1: italic of the default fonts
    static final byte[] flagMap = { 0, 2, 1, 3, 2 };

    // Registered watchers; only the first listenerCount entries are live. addWatcher doubles the
    // array when it is full, starting from two slots.
    SheetListener[] listeners = new SheetListener[2];

    // Number of live entries in listeners; every fire method loops up to it.
    int listenerCount;

    // Watcher given to the default selection model; it answers every cell value change with 0 and
    // otherwise relies on NullSheetListener.
    private final SheetListener nullListener = new SheetListener.NullSheetListener() {
        @Override
        public short onCellValue(Sheet2 sheet2, int r, int c, short xl,
                com.mirafen.collation.StringSink prev, com.mirafen.collation.StringSink cur) {
            return 0;
        }
    };

    /**
     * Selection model. Bits are set for each selected Sheet.
     */
    final SelectionModel selection = new SelectionModel(this, nullListener);

    // Set while a lazy copy runs in copyFields; SheetList.clearAll and the name release in
    // broadcastRefresh skip their work while it is set, and isProtectionEnabled returns its
    // negation.
    private boolean loading = false;

    /**
     * Change stamp used for cell value change notification
     */
    public ChangeStamp changeStamp;

    /**
     * Manages the connection between the sheet and this Workbook.
     */
    public Sheet sheetHost;

    /**
     * The Collation this Workbook is associated with.
     */
    com.mirafen.collation.CollationSource collation;

    /**
     * Indicates whether the Workbook is dirty.
     */
    public boolean dirty;

    /**
     * A copy of the dirty flag used to restore rather than recalculate
     * when possible.
     */
    boolean savedDirty;

    /**
     * Indicates whether the Workbook is "embedded" in another application.
     */
    public final boolean embedded;

    /**
     * Indicates whether the Workbook is updating.
     */
    boolean updating;

    /**
     * The number of modifications that have been made to the model.
     */
    int modCount;

    /**
     * Reference count for this Workbook.
     */
    short refCount;

    /**
     * Document properties used for IO.
     */
    CharFormat docProps;

    /**
     * The name list associated with this Workbook.
     */
    NameList nameList;

    boolean ready = false;

    /**
     * Used for assigning unique ids to objects that are linked to this Workbook.
     */
    private int idCounter = 0;

    // The single host object; derive, copyFields and the Host's getCopy hand out this instance.
    private final Host host = new Host();

    // Passed to SaveOptions.getSettings on every save; the constructor creates one when none is
    // given.
    private final WorkbookStorage storage;

    /**
     * A list of the selections related to this Workbook.
     */
    private final SheetList sheetList = new SheetList();

    // Cache filled on first use by getStyleFromIndex, reset by resetDefaults and cleared by clear.
    private com.mirafen.textlayout.LayoutSettings textLayout;

    // Despite its name, holds the CellFormat entries the code uses as fonts (getFormatAt,
    // internFont, setDefaultFont); initAll fills slots 0 to 4 and slot 4 is never given to a
    // stored font.
    public final com.mirafen.collation.ObjectTable styles =
        new com.mirafen.collation.ObjectTable(com.mirafen.textlayout.CellFormat.class, 255);

    // NumberFormat entries read by getStyleAt; initAll places the default format codes at their
    // list positions, so built-in formats are looked up by position.
    public final com.mirafen.collation.ObjectTable numberFormats =
        new com.mirafen.collation.ObjectTable(com.mirafen.collation.NumberFormat.class, 511);

    // ReferenceValue entries read by getFontAt and added by internReference; initAll puts a
    // default entry in slot 0 when the table is empty.
    public final com.mirafen.collation.ObjectTable fonts =
        new com.mirafen.collation.ObjectTable(ReferenceValue.class, 4094);

    /**
     * A list containing style formats.
     */
    public StyleArrayList formatTable;

    /**
     * The table of names associated with this Workbook.
     */
    final NameTable names = new NameTable(16383);

    /**
     * The Sheets associated with this Workbook.
     */
    private Sheet2.SheetArray sheets = new Sheet2.SheetArray();

    /**
     * The file this Workbook was read from.
     */
    private com.mirafen.io.FileSource sourceFile = null;

    // Creates the draw context on the first takeDrawContext call and fires a rebuild with flag
    // 16384 when it does; hasDrawContext asks without creating.
    private final com.mirafen.collation.LazyValue workbookPool = new com.mirafen.collation.LazyValue() {
        @Override
        protected Object create() {
            com.mirafen.drawing.Workbook2 drawing = new com.mirafen.drawing.Workbook2(Workbook.this.host);
            Workbook.this.fireRebuild(16384);
            return drawing;
        }
    };

    // Same shape as workbookPool but a separate instance, so takeDrawingContext and
    // takeDrawContext return different Workbook2 objects.
    private final com.mirafen.collation.LazyValue drawingPool = new com.mirafen.collation.LazyValue() {
        @Override
        protected Object create() {
            com.mirafen.drawing.Workbook2 drawing = new com.mirafen.drawing.Workbook2(Workbook.this.host);
            Workbook.this.fireRebuild(16384);
            return drawing;
        }
    };

    // Creates the chart set on first use; chartCount and broadcastRefresh test hasCharts first so
    // that asking about charts does not create them.
    private final com.mirafen.collation.LazyValue chartPool = new com.mirafen.collation.LazyValue() {
        @Override
        protected Object create() {
            com.mirafen.biff.pivot.ChartSet charts = new com.mirafen.biff.pivot.ChartSet(Workbook.this);
            Workbook.this.fireRebuild(16384);
            return charts;
        }
    };

    // One Sheet2.Part per slot, created by ensureSheetParts; broadcastRefresh and suspendViews
    // walk it alongside the sheets.
    final com.mirafen.collation.ObjectTable sheetParts = new com.mirafen.collation.ObjectTable(Sheet2.Part.class);

    /**
     * Indicates whether the Workbook is protected.
     */
    boolean protectedFlag;

    /**
     * Protection flags.
     */
    int protectionFlags;

    /**
     * Hash of the protection password.
     */
    short passwordHash;

    // Set to "Workbook" by the constructor and changed through setActiveName; matchesName and
    // getActiveName compare it without its path.
    String activeName;

    // Reset to "ThisWorkbook" by resetDefaults; validateSheetName refuses a sheet name matching
    // it.
    String currentName;

    // When set, getOverrideFile returns it as is; when null, that method can derive a file from
    // sourceFile without storing it here.
    com.mirafen.io.FileSource sourceFileOverride;

    /** the largest change between two passes of an iterative calculation (DELTA record) */
    public double zoom;

    /**
     * Indicates whether auto recalculation is on.
     */
    boolean autoRecalc;

    // Toggled by setProtected and reported by isProtected; it is separate from protectedFlag,
    // which setPassword manages.
    public boolean protectedMode;

    // Set by resetDefaults; writeInternal asks for a recalculation before writing when it is set.
    boolean defaultsLoaded;

    /** circular references are calculated by iteration (ITERATION record) */
    public boolean iterativeFlag;

    // The gate of every fire method, reported by isDirty: finishUpdate sets it and abortUpdate
    // clears it.
    boolean dirtyCells;

    // Reported by isJ2, getDateMode and usesTwipWidths; setJ2Mode converts the column widths when
    // it changes.
    boolean useSystemDate;

    /** the most passes of an iterative calculation (CALCCOUNT record) */
    public int zoomPercent;

    /** the history flags of the file the book was read from (BOF record) and the file options
     * the reader keeps for writing back */
    boolean savedOnMac;
    boolean savedOnWindows;
    boolean savedOnRisc;
    boolean savedByBeta;
    boolean preserveCharset;
    boolean preserveFonts;
    boolean preserveLayout;
    boolean preserveDefaults;
    boolean preserveFormats;

    /**
     * The next Workbook in the Workbook chain.
     */
    Workbook nextWorkbook;

    // Created by the first addListener; removeListener needs that call to have happened first.
    Vector refreshListeners;

    int activeIndex = -1;

    private String aliasName = null;

    private short settingLevel = 1;

    // Raised by enterUpdate and lowered by leaveUpdate; fireLayout tells the recalc task of a
    // change only while it is 0.
    int suspendDepth = 0;

    /**
     * Creates a Workbook with no Collation.
     */
    public Workbook() {
        // A workbook built this way has no collation and therefore no sheetHost until one is set.
        this(null, false);
    }

    /**
     * Creates a Workbook with the provided Collation.
     *
     * @param collation the Collation associated with this Workbook
     */
    public Workbook(com.mirafen.collation.CollationSource collation) {
        this(collation, false);
    }

    /**
     * Creates a Workbook which belongs to the specified Collation with
     * the embedded flag set.
     * @param embeddedX indicates whether to create an "embedded" workbook.
     */
    public Workbook(com.mirafen.collation.CollationSource collation, boolean embeddedX) {
        this(null, collation, embeddedX);
    }

    // Field initializers run before this body, so the selection model and its SheetList exist
    // already. getRecalcEngine reads sheetHost, so changeStamp can only be taken after
    // initCollation; formatTable and docProps are made first.
    Workbook(WorkbookStorage storage, com.mirafen.collation.CollationSource collation, boolean embeddedX) {
        com.mirafen.collation.FormulaCodec.ensureBackend();
        embedded = embeddedX;
        activeName = "Workbook";
        formatTable = new StyleArrayList(this);
        docProps = new CharFormat(this);
        initCollation(collation);
        changeStamp = getRecalcEngine().createStamp(this);
        // Workbooks may share one storage when it is passed in; otherwise each gets its own.
        this.storage = storage != null ? storage : new WorkbookStorage(this);
    }

    @Override
    protected com.mirafen.collation.CellArray createCopy(com.mirafen.collation.CopyInfo info) {
        // The copy uses the same collation, and the copy info's lazy flag becomes the new
        // workbook's embedded flag.
        return new Workbook(collation, info.isLazy());
    }

    /**
     * Flags the Workbook to be recalculated on next refresh.
     */
    public void refresh() {
        // Passes false, so the listener is asked to recalculate even when automatic calculation is
        // off; nothing happens while updating or without a listener.
        requestRecalc(false);
    }

    /**
     * Flags the workbook to be recalculated on next refresh.
     */
    public void rebuild() {
        // Marking dirty first lets the listener see markDirty before the recalculation request.
        markDirty();
        refresh();
    }

    /**
     * Hands every formula of the book to the recalc engine again (SheetEvents.markUsed), so the
     * engine's mark-and-sweep pass (CalcEngine.rebuildIndexes) and the link numbering before a
     * write (FormulaCodec.recalculate) keep the entries the formulas still refer to: the formulas
     * of the cells, validations and conditional formats of the sheets (of sheet alone when all is
     * false and a sheet is given), the sheet-level formulas and the formulas of drawing objects,
     * with names the defined names and with styles the formulas of the styles (hyperlink
     * references). With progress the walk stops when the thread is interrupted. Marking more than
     * needed only keeps entries longer, so force and mode change nothing here.
     */
    public void rebuild(boolean all, boolean names, Sheet2 sheet, boolean force, boolean styles, boolean progress,
            short mode) throws InterruptedException {
        // Without an engine there is nothing to hand formulas to.
        SheetEvents engine = getRecalcEngine();
        if (engine == null) {
            return;
        }
        for (int i = 0; i < getSheetCount(); i++) {
            Sheet2 s = getSheet(i);
            // Null sheets are skipped; with all false and a sheet given only that sheet is walked,
            // while all false with no sheet still walks every sheet.
            if (s == null || !all && sheet != null && s != sheet) {
                continue;
            }
            // Thread.interrupted clears the flag as it tests it; the test runs once per sheet, so
            // a long sheet is finished before the walk stops.
            if (progress && Thread.interrupted()) {
                throw new InterruptedException();
            }
            RangeIterator cells = new RangeIterator(s);
            // start returns false for a sheet without cells, and then the do loop must not run.
            if (cells.start()) {
                do {
                    if (cells.cell.getFormula() != null) {
                        engine.markUsed(cells.cell.getFormula());
                    }
                } while (cells.nextCell());
            }
            for (int j = s.getValidationCount(); --j >= 0; ) {
                DataValidation validation = s.getValidation(j);
                if (validation != null) {
                    engine.markUsed(validation.formula1);
                    engine.markUsed(validation.formula2);
                }
            }
            for (int j = s.getConditionalFormatCount(); --j >= 0; ) {
                ConditionalRule.ConditionalRuleArray rules = s.getConditionalFormat(j).getRules();
                // A null rule array counts as empty; k starts at 0 and the loop body never runs.
                for (int k = rules == null ? 0 : rules.size(); --k >= 0; ) {
                    ConditionalRule rule = rules.getItem(k);
                    engine.markUsed(rule.first.formula);
                    engine.markUsed(rule.second.formula);
                }
            }
            engine.markUsed(s.getRangeFormula());
            for (Object object : s.getObjectList()) {
                // Only objects that are CellSource and whose target is a Formula carry a formula
                // to mark.
                SourceTarget target = object instanceof CellSource ? ((CellSource) object).getTarget() : null;
                if (target instanceof Formula) {
                    engine.markUsed((Formula) target);
                }
            }
        }
        if (names) {
            // Walks the whole name table downward; empty slots come back null from getNameAt and
            // are skipped.
            for (int i = getNameTableSize(); --i >= 0; ) {
                DefinedName name = getNameAt(i);
                if (name != null) {
                    engine.markUsed(name.value);
                }
            }
        }
        if (styles) {
            // The fonts table holds ReferenceValue entries; only those whose reference is a
            // Formula are handed on.
            for (int i = fonts.size(); --i >= 0; ) {
                ReferenceValue value = getFontAt(i);
                if (value != null && value.reference instanceof Formula) {
                    engine.markUsed((Formula) value.reference);
                }
            }
        }
    }

    public void replaceWith(Workbook source) throws CellException {
        // Replacing the content is done by absorbing the source, including its selection.
        absorb(source);
    }

    public void deleteName(String name) throws CellException {
        // findNameIndex accepts a "Sheet!name" form, so a sheet-level name can be deleted by its
        // qualified text; an unknown name fails with code 33.
        int index = findNameIndex(name);
        if (index == -1) {
            throwSXException((short) 33);
        }
        deleteName(index);
    }

    // first and last are the indexes removed: with five sheets, removeSheets(1, 2) removes 1 and
    // 2. At least one sheet must stay (count 5 allows removing at most 4), and last may not pass
    // 16383.
    public void removeSheets(int index, int count) throws CellException {
        int first = index;
        int last = index + count - 1;
        if (first < 0 || last > 16383 || count < 1 || sheetCount() - count < 1) {
            throwBadArgument();
        }

        // at least one visible sheet has to remain outside the removed range
        boolean visibleLeft = false;
        // The empty loop stops at the first sheet before the range whose visibility is 0, leaving
        // visibleLeft true.
        for (int i = 0; i < index && !(visibleLeft = sheets.sheet(i).getVisibility() == 0); i++) {}
        // Looks after the range only when no such sheet was found before it.
        for (int i = index + count; i < sheetCount() && !visibleLeft; i++) {
            visibleLeft = sheets.sheet(i).getVisibility() == 0;
        }
        if (!visibleLeft) {
            throw new CellException((short) 55);
        }
        // Every drawing of every doomed sheet is marked removed before any sheet is detached.
        for (int i = first; i <= last; i++) {
            Sheet2 sheet = sheets.sheet(i);
            int n = sheet.drawingCount();
            while (--n >= 0) {
                sheet.drawingAt(n).markRemoved(true);
            }
        }
        for (int i = first; i <= last; i++) {
            sheets.sheet(i).detach();
        }
        SheetEvents events = getRecalcEngine();
        // The engine is told a removal starts before the sheets leave the array, and sheetsChanged
        // follows once the names are fixed.
        events.beginRemove();
        sheets.removeRange(index, count);
        super.shrink();

        // drop or detach the names that belonged to the removed sheets
        int i = getNameTableSize();
        // Walking downward lets names.remove(i, 1) drop an entry without skipping the next one.
        while (--i >= 0) {
            DefinedName name = getNameAt(i);
            Sheet2 sheet = name.sheet;
            // indexOf no longer finds the sheet, so the name belonged to a removed sheet.
            if (sheet != null && indexOf(sheet) < 0) {
                // When findName with no sheet still finds an entry for this text, the sheet's name
                // is dropped and the engine told; otherwise the name is kept, emptied and moved to
                // book level.
                if (findName(name.getName(), null) != null) {
                    names.remove(i, 1);
                    getRecalcEngine().invalidateName(name);
                    continue;
                }
                name.clearValue();
                name.sheet = null;
            }
        }
        refreshSelections();
        // The engine gets a negative count: removing sheets 1 to 2 passes first 1, last 2 and -2.
        events.sheetsChanged(this, first, last, -count);
        sheetsChanged(256);
        notifyChanged();
    }

    public void moveSheets(int index, RecordMarker marker) throws com.mirafen.collation.BadArgumentException {
        // The sheets selected in the marker's model are collected in sheet order and moved as a
        // block.
        SelectionModel model = SelectionModel.from(marker);
        if (model.getWorkbook() != this) {
            throwBadArgument();
        }
        int count = model.getSelectedCount();
        if (count > 0) {
            Sheet2[] moved = new Sheet2[count];
            int k = 0;
            for (int i = 0; i < sheetCount(); i++) {
                if (model.isSelected(i)) {
                    moved[k++] = sheets.sheet(i);
                }
            }
            moveSheets(index, moved);
        }
    }

    // index is clamped to the sheet count, then reduced by the moved sheets in front of it. Sheets
    // A B C D E moved {B, D} to index 4: target 4 drops to 2, B gets 2 and D 3, A stays 0, C gets
    // 1, E skips 2 and 3 and gets 4, giving A C B D E.
    private void moveSheets(int index, Sheet2[] moved) throws com.mirafen.collation.BadArgumentException {
        if (index < 0 || index > 16383) {
            throwBadArgument();
        }
        int target = Math.min(index, sheetCount());
        int limit = target;
        // moved is in ascending position order, so the loop counts the moved sheets before the
        // insertion point and stops at the first one at or past it.
        for (int i = 0; i < moved.length && moved[i].position() < limit; i++) {
            target--;
        }

        // new position of every sheet; moved sheets are marked with the high bit
        int[] order = new int[sheetCount()];
        int next = target;
        for (int i = 0; i < moved.length; i++) {
            // The high bit marks an entry as assigned even when its new position is 0, since the
            // pass below treats 0 as unassigned.
            order[moved[i].position()] = next++ | 0x80000000;
        }
        int pos = 0;
        for (int i = 0; i < sheetCount(); i++) {
            Sheet2 sheet = sheets.sheet(i);
            if (order[sheet.position()] == 0) {
                // When the running position reaches the block's start, it jumps over the room the
                // moved sheets take.
                if (pos == target) {
                    pos += moved.length;
                }
                order[sheet.position()] = pos++;
            }
        }
        reorderSheets(order);
    }

    // Does nothing when every entry, with the high bit masked, equals its own index; otherwise it
    // reorders once and returns.
    private void reorderSheets(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if ((order[i] & 0x7fffffff) != i) {
                SheetEvents events = getRecalcEngine();
                events.beginRemove();
                sheets.reorder(order);
                super.shrink();
                refreshSelections();
                // The engine receives the order array with the high bits still set.
                events.sheetsReordered(this, order);
                sheetsChanged(768);
                notifyChanged();
                return;
            }
        }
    }

    public Workbook findWorkbook(String name) {
        // Lookup across workbooks goes through the shared sheet host.
        return sheetHost.findWorkbook(name);
    }

    public void markDirty() {
        dirty = true;
        notifyMarkDirty();
    }

    public void notifyRecalc(boolean suspend, boolean recalc) {
        // The caller must hold the collation's lock; otherwise a ConcurrentModificationException
        // is thrown before anything changes.
        if (!getCollation().holdsLock()) {
            throw new ConcurrentModificationException();
        }
        if (suspend) {
            suspendViews();
        }
        if (recalc && sheetHost.listener != null) {
            sheetHost.listener.recalculate();
        }
    }

    public NameList getNameList() {
        // Created on first use; any failure other than OutOfMemoryError leaves it null, and the
        // next call tries again.
        if (nameList == null) {
            try {
                nameList = new NameList(this);
            } catch (OutOfMemoryError e) {
                throw e;
            } catch (Throwable e) {
                // the name list stays unavailable
            }
        }
        return nameList;
    }

    public SelectionModel getSelection() {
        return selection;
    }

    public SheetRange createRange(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
        // The read lock is released in finally, so a CellException from the range constructor
        // still unlocks.
        lockRead();
        try {
            return new SheetRange(this, sheet1, row1, col1, sheet2, row2, col2);
        } finally {
            unlockRead();
        }
    }

    public short getDateMode() {
        // 1 when the system date mode (useSystemDate) is on, 0 otherwise.
        return isJ2() ? (short) 1 : (short) 0;
    }

    public String getNameText(String name, int row, int col) throws CellException {
        return getNameText(name, row, col, getCollation().context(536870912));
    }

    public final com.mirafen.drawing.Workbook2 takeDrawContext() {
        // Created on first call; see workbookPool.
        return (com.mirafen.drawing.Workbook2) workbookPool.get();
    }

    public final com.mirafen.drawing.Workbook2 takeDrawingContext() {
        return (com.mirafen.drawing.Workbook2) drawingPool.get();
    }

    public final com.mirafen.biff.pivot.ChartSet getChartSet() {
        // Creates the chart set on first call, which fires a rebuild; use hasCharts to ask without
        // creating it.
        return (com.mirafen.biff.pivot.ChartSet) chartPool.get();
    }

    public String getCollationName() {
        return getCollation().getName();
    }

    public int getZoomPercent() {
        return zoomPercent;
    }

    public double getZoom() {
        return zoom;
    }

    public long getModCount() {
        return modCount;
    }

    public String getName() {
        return activeName;
    }

    /**
     * Returns the name of the current Workbook.
     *
     * @return the Workbook name
     */
    public String getCurrentName() {
        return currentName;
    }

    /**
     * Returns the override file; when none is set and <code>create</code> is true,
     * a file next to the source file is derived.
     */
    public com.mirafen.io.FileSource getOverrideFile(boolean create) {
        // The derived file is returned but not stored, so each call with create derives it again.
        // A missing sourceFile or any other failure yields null.
        if (sourceFileOverride == null && create) {
            try {
                com.mirafen.io.FileSource base = sourceFile.stripExtension(sourceFile);
                com.mirafen.io.FileSource name = com.mirafen.io.FileSource.fromPath(base.getBaseName() + ".xls");
                com.mirafen.io.FileSource resolved = sourceFile.resolve(name);
                File file = resolved.toFile();
                // When the derived file does not exist, the last 8 characters are swapped for
                // ".xls", e.g. "a/report.bak.xls" tries "a/report.xls", and that file is used if
                // it exists.
                if (file != null && file.getPath().endsWith(".xls") && !file.exists()) {
                    String path = file.getPath();
                    String alternative = path.substring(0, path.length() - 8) + ".xls";
                    File altFile = new File(alternative);
                    if (altFile.exists()) {
                        resolved = com.mirafen.io.FileSource.fromFile(altFile);
                    }
                }
                return resolved;
            } catch (Exception e) {
                return null;
            }
        }
        return sourceFileOverride;
    }

    /**
     * Returns the layout settings, taken from the first listener that has some.
     */
    public com.mirafen.textlayout.LayoutSettings getStyleFromIndex() {
        // The settings are taken once: the first listener whose getTextLayout is non-null supplies
        // them, or new ones are made when none does, and reset is called on the chosen object.
        // Later calls return the cache without resetting.
        if (textLayout == null) {
            int i = 0;
            while (true) {
                if (i == listenerCount) {
                    textLayout = new com.mirafen.textlayout.LayoutSettings();
                } else if ((textLayout = listeners[i].getTextLayout()) == null) {
                    i++;
                    continue;
                }
                textLayout.reset();
                break;
            }
        }
        return textLayout;
    }

    public CharFormat getDocProps() {
        return docProps;
    }

    private RefResult resolveRef(Expression expression) throws CellException {
        RefResult result = new RefResult();
        // Fails with code 7 when evaluation fails, gives no target, or the target sheet belongs to
        // another workbook.
        if (!expression.evaluateRef(result) || result.target == null || result.target.getWorkbook() != this) {
            throwSXException((short) 7);
        }
        return result;
    }

    public RefResult evaluateRef(String text, int sheet, int row, int col, com.mirafen.collation.TextContext textContext)
            throws CellException {
        // The text is parsed as if typed on the given sheet and cell, so relative parts are
        // resolved from there.
        return resolveRef(sheetHost.getRecalcEngine().parse(text, sheets.sheet(sheet), row, col, false, textContext));
    }

    public Sheet2 getSheetAt(int index) {
        // An index at or past the count gives null.
        return sheets != null && index < sheets.size() ? sheets.sheet(index) : null;
    }

    public Sheet2 getSheetForce(int index) {
        // No bounds check of its own, unlike getSheetAt.
        return sheets.sheet(index);
    }

    public int sheetCount() {
        return sheets != null ? sheets.size() : 0;
    }

    public com.mirafen.io.FileSource getSourceFile() {
        return sourceFile;
    }

    /**
     * Sets the source file location if the Workbook has been saved already.
     *
     * @param f the source file for this Workbook
     */
    public void setSourceFile(com.mirafen.io.FileSource f) {
        this.sourceFile = f;
    }

    public boolean hasDrawContext() {
        // Reports whether the draw context exists without creating it.
        return workbookPool.exists();
    }

    public boolean hasDrawingContext() {
        return drawingPool.exists();
    }

    public boolean hasCharts() {
        return chartPool.exists();
    }

    public void initialize() {
        // Same as reset(true): clears the book and fills in every default table.
        reset(true);
    }

    public boolean isEmbedded() {
        return autoRecalc;
    }

    /**
     * Indicates whether iterative calculation is used.
     *
     * @return true if iterative calculation is used
     */
    public boolean isIterative() {
        return iterativeFlag;
    }

    /**
     * Indicates whether the Workbook is protected.
     *
     * @return return true if the Workbook is protected
     */
    public boolean isProtected() {
        return protectedMode;
    }

    public short load(byte[] bytes) throws CellException {
        // The short returned is the name field of the document properties of the load.
        return load(bytes, new SettingsBuilder()).name;
    }

    /**
     * Loads the Workbook from a byte array.
     *
     * @param bytes the array of bytes
     * @param builder settings used for parsing
     * @exception CellException thrown while loading byte array
     */
    public CharFormat load(byte[] bytes, SettingsBuilder builder) throws CellException {
        // Any exception, a CellException from the read included, is wrapped in a CellException
        // with code 12 carrying the message and cause.
        com.mirafen.io.MemoryFile reader = new com.mirafen.io.MemoryFile(bytes);
        try {
            CharFormat result = readInternal(reader, null, null, builder.buildSettings());
            reader.close();
            return result;
        } catch (Exception e) {
            throw new CellException((short) 12, e.getMessage(), e);
        }
    }

    public short load(InputStream is) throws IOException, CellException {
        return load(is, new SettingsBuilder()).name;
    }

    public CharFormat load(InputStream is, SettingsBuilder builder) throws IOException, CellException {
        // The stream is wrapped as a file source, and the read uses the stream that source opens.
        com.mirafen.io.FileSource source = com.mirafen.io.FileSource.fromStream(is);
        return load(source.openStream(), source, builder);
    }

    public CharFormat load(InputStream is, com.mirafen.io.FileSource file, SettingsBuilder builder)
            throws IOException, CellException {
        com.mirafen.io.StreamInput input = new com.mirafen.io.StreamInput(is);
        CharFormat result = read(input, null, file, builder.buildSettings());
        // A failure while closing is ignored, so it cannot undo a finished load.
        try {
            input.close();
        } catch (Exception e) {
        }
        return result;
    }

    public short load(String path) throws IOException, CellException {
        return load(path, new SettingsBuilder()).name;
    }

    /**
     * Loads the Workbook from a file.
     *
     * @param path path of the file to load
     * @param builder settings used for parsing
     */
    public CharFormat load(String path, SettingsBuilder builder) throws IOException, CellException {
        File file = new File(path);
        com.mirafen.io.DiskFile reader = com.mirafen.io.DiskFile.open(file, "r");
        try {
            // a cache file next to the workbook is passed along when present
            File cacheFile = getCacheFile(path);
            BufferedInputStream stream = null;
            if (cacheFile.exists()) {
                stream = new BufferedInputStream(new FileInputStream(cacheFile));
            }
            try {
                read(reader, stream, com.mirafen.io.FileSource.fromFile(new File(file.getAbsolutePath())), builder.buildSettings());
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
            // A file the process cannot write marks the loaded properties as locked.
            this.docProps.locked = !file.canWrite();
            return this.docProps;
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    public short loadBytes(byte[] bytes) throws IOException, CellException {
        // Same as load(byte[]).
        return load(bytes);
    }

    public void recalculate() throws CellException {
        // With a host listener the change stamp is touched and the listener recalculates the
        // loaded book; without one the host recalculates it in this call. An interruption ends the
        // call quietly.
        try {
            notifyChange();
            if (sheetHost.listener != null) {
                if (changeStamp != null) {
                    changeStamp.touch();
                }
                sheetHost.listener.recalcLoaded(this, false, true);
            } else {
                // no application recalculates in the background: the engine does it now
                sheetHost.recalculate(this);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Sets autorecalculation status to either on or off.
     *
     * @param recalc indicates on(true) or off(false)
     */
    public void setAutoRecalc(boolean recalc) {
        // modCount is raised and a rebuild fired before the flag changes; requestRecalc(true) then
        // recalculates only if the new value is on.
        markModified(true);
        autoRecalc = recalc;
        requestRecalc(true);
    }

    public void setName(String name, String refersTo, Sheet2 sheet, int row, int col) throws CellException {
        // Goes through setCellText, which defines the name book-wide (no owning sheet) with its
        // formula read relative to the given sheet and cell.
        setCellText(null, sheet, row, col, name, refersTo, getCollation().context(536870912));
    }

    public void attach(String name) throws CellException {
        getCollation().attach(name, this);
    }

    /**
     * Sets iterative calculation on or off.
     */
    public void setIterative(boolean iterative) {
        iterativeFlag = iterative;
        notifyChange();
    }

    public void setZoomPercent(int percent) {
        // Zero and negative values are stored as 0.
        zoomPercent = percent <= 0 ? 0 : percent;
        notifyChange();
    }

    public void setZoom(double zoom) {
        // Zero and negative values are stored as 0.0.
        this.zoom = zoom <= 0.0 ? 0.0 : zoom;
        notifyChange();
    }

    /**
     * Sets the number of Sheets in the Workbook.
     *
     * @param count the Sheet count to set
     */
    public void setSheetCount(int count) throws CellException {
        // With 5 sheets, setSheetCount(3) removes sheets 3 and 4, and setSheetCount(7) appends
        // two; removeSheets still refuses to go below one sheet.
        if (count < sheetCount()) {
            removeSheets(count, sheetCount() - count);
        } else if (count > sheetCount()) {
            addSheets(sheetCount(), count - sheetCount());
        }
    }

    public void setProtected(boolean setProtect) {
        // Does nothing when the flag is already as asked, so no notifications are sent.
        if (protectedMode != setProtect) {
            protectedMode = setProtect;
            if (setProtect) {
                // Turning protection on re-stamps each formatted cell whose formula is not hidden,
                // so that its display is worked out again. Turning it off skips this step.
                RowRangeIterator it = new RowRangeIterator(this);
                if (it.start()) {
                    do {
                        if (!(it.cell.style != null && it.cell.style.hidden) && it.cell.isFormatted()) {
                            // The pre-increment gives each stamped cell its own modCount value.
                            it.cell.stamp(++modCount);
                        }
                    } while (it.nextCell());
                }
            }
            notifyChange();
            fireRebuild(128);
        }
    }

    boolean matchesCurrentName(String name) {
        return getCollation().matches(currentName, name);
    }

    public void setActiveName(String newName) {
        setActiveName(newName, true);
    }

    public void setCurrentName(String current) throws CellException {
        // No sheet is passed, so the clash with currentName is not tested here.
        validateSheetName(current, (Sheet2) null);
        currentName = current;
    }

    /**
     * Checks that <code>name</code> is a valid name that no other sheet uses.
     */
    public void validateSheetName(String name, Sheet2 sheet) throws CellException {
        if (name == null) {
            throw new EditorValidationErrorCodes(EditorValidationErrorCodes.ERR_BAD_VALUE);
        }
        // The collation's parser supplies the character table used for the name rules.
        com.mirafen.collation.StringParser parser = getCollation().parse(name);

        // validate first char
        com.mirafen.collation.FallbackFont table = parser.table;
        // The first character must be a name start; every later character, from index 1, must be a
        // name character.
        if (!isNameStart(table, (short) parser.firstChar())) {
            throw new EditorValidationErrorCodes(EditorValidationErrorCodes.ERR_BAD_VALUE);
        }

        // validate rest
        for (int i = 1; i < name.length(); i++) {
            if (!isNameChar(table, table.codeOf(name.charAt(i)))) {
                throw new EditorValidationErrorCodes(EditorValidationErrorCodes.ERR_BAD_VALUE);
            }
        }
        // Only a name checked for a sheet is refused when it matches currentName.
        if (sheet != null && matchesCurrentName(name)) {
            throw new EditorFormulaErrorCodes(EditorFormulaErrorCodes.ERR_FORMULA_REFERENCE);
        }

        // check if a sheet with the name already exists
        int i = sheetCount();
        while (--i >= 0) {
            Sheet2 other = getSheetForce(i);
            // Skips the sheet being renamed and sheets without a code name; the others are
            // compared ignoring case.
            if (other == sheet || other.getCodeName() == null) {
                continue;
            }
            if (other.matchesNameIgnoreCase(name)) {
                throw new EditorFormulaErrorCodes(EditorFormulaErrorCodes.ERR_FORMULA_REFERENCE);
            }
        }
    }

    private static boolean isNameStart(com.mirafen.collation.FallbackFont table, short c) {
        return table.isNameStart(c);
    }

    private static boolean isNameChar(com.mirafen.collation.FallbackFont table, short c) {
        // An underscore is accepted even when the table does not list it as a name character.
        return table.isNameChar(c) || c == '_';
    }

    public void setSourceFileOverride(com.mirafen.io.FileSource file) {
        sourceFileOverride = file;
    }

    /**
     * Copies the given selection into the default selection.
     */
    public void setSelection(SelectionModel model) {
        selection.copyFrom(model);
        // Raises modCount without firing a rebuild.
        markModified(false);
    }

    public byte[] saveToBytes(Sheet2 sheet, SaveOptions options) throws CellException {
        // A recalculation is requested first so the written values are current; failures become a
        // CellException with code 19.
        requestRecalc(false);
        com.mirafen.io.MemoryFile output = new com.mirafen.io.MemoryFile();
        try {
            writeInternal(sheet, output, options.getFormat(), options.getSettings(storage));
            byte[] result = output.toByteArray();
            output.close();
            return result;
        } catch (Exception e) {
            throw new CellException((short) 19, e);
        }
    }

    public boolean save(Sheet2 sheet, OutputStream stream, SaveFormat format, WriteSettings settings)
            throws IOException, CellException {
        // The finally also closes the output when writing fails; failures become a CellException
        // with code 19.
        com.mirafen.io.StreamOutput output = new com.mirafen.io.StreamOutput(stream);
        try {
            boolean result = write(sheet, output, format, settings);
            output.close();
            return result;
        } catch (Exception e) {
            throw new CellException((short) 19, e);
        } finally {
            output.close();
        }
    }

    public boolean save(Sheet2 sheet, OutputStream stream, SaveOptions options) throws IOException, CellException {
        // The settings come from the options combined with this workbook's storage.
        return save(sheet, stream, options.getFormat(), options.getSettings(storage));
    }

    /**
     * Returns the cache file that belongs to the file at <code>path</code>.
     */
    private static File getCacheFile(String path) {
        // "C:\data\book.xls" gives "C:\data\book.cache". When there is no dot, or the last dot
        // sits in a directory name as in "v1.2/book", the whole path gets "cache" appended:
        // "v1.2/bookcache".
        int dot = path.lastIndexOf('.');
        // the dot may be part of a directory name
        if (Math.max(path.lastIndexOf('\\'), path.lastIndexOf('/')) > dot || dot < 0) {
            dot = path.length() - 1;
        }
        return new File(path.substring(0, dot + 1) + "cache");
    }

    /**
     * Returns a not yet existing temporary file next to <code>destination</code>.
     */
    File getTempFile(File destination) throws IOException {
        // A file in the directory root of a relative name has no parent and fails at once.
        File dir = destination.getAbsoluteFile().getParentFile();
        if (dir == null) {
            throw new IOException(
                ErrorMessages.forContext(getCollation()).format(1073741853, destination.toString()));
        }
        String tail = destination.getName() + ".$$$";
        int num = 0;
        File temp;
        // Tries "name.$$$" and adds a '$' each time the candidate exists; the fifth existing
        // candidate ("name.$$$$$$$") makes the call fail, so at most five names are tried. The
        // file is not created.
        for (; (temp = new File(dir, tail)).exists(); tail = tail + '$') {
            if (++num >= 5) {
                throw new IOException(
                    ErrorMessages.forContext(getCollation()).format(1073741853, destination.toString()));
            }
        }
        return temp;
    }

    /**
     * Saves the Workbook to a file, writing a temporary file first.
     */
    public boolean save(Sheet2 sheet, String path, SaveOptions options) throws IOException, CellException {
        // The temporary name is worked out before the writability check, so a read-only existing
        // file fails without opening anything.
        File lastWrittenFile = new File(path);
        File toWrite = getTempFile(lastWrittenFile);
        if (lastWrittenFile.exists() && !lastWrittenFile.canWrite()) {
            throw new IOException(
                ErrorMessages.forContext(getCollation()).format(1073741853, lastWrittenFile.toString()));
        }
        boolean success = false;
        com.mirafen.io.DiskFile outputStream = com.mirafen.io.DiskFile.open(toWrite, "rw");
        boolean result = false;
        try {
            result = write(sheet, outputStream, options.getFormat(), options.getSettings(storage));
            // success is set only after write returns; any exception leaves it false.
            success = true;
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            outputStream.close();
        }
        // The target file has not been touched yet, so removing the temporary file leaves it as it
        // was.
        if (!success) {
            // keep the existing file when writing failed
            toWrite.delete();
            throw new CellException((short) 19);
        }
        // The original is deleted before the rename; if the delete or the rename fails the save
        // fails with code 19, and the temporary file is removed only when both files still exist.
        if (lastWrittenFile.exists() && !lastWrittenFile.delete() || !toWrite.renameTo(lastWrittenFile)) {
            if (lastWrittenFile.exists() && toWrite.exists()) {
                try {
                    toWrite.delete();
                } catch (Throwable t) {
                }
            }
            throw new CellException((short) 19);
        }
        return result;
    }

    public byte[] saveBinary(Sheet2 sheet, SaveOptions options) throws CellException {
        return saveToBytes(sheet, options);
    }

    /**
     * Returns the Workbook behind a host object.
     */
    public static Workbook fromHost(com.mirafen.drawing.Drawable holder) {
        // A Drawable that is not this class's Host makes the cast throw.
        return ((Host) holder).getOwner();
    }

    /**
     * Clears this Workbook and resets the defaults. If rebuild is true,
     * the default tables are filled in again.
     *
     * @param rebuild indicates whether to fill in the default tables
     */
    public void reset(boolean rebuild) {
        // With rebuild false the tables stay empty apart from what resetDefaults adds, and
        // listeners are still told to recalculate.
        clear();
        resetDefaults();
        if (rebuild) {
            initAll();
            rebuildCache();
        }
        notifyListeners();
    }

    String getNameText(String pageName, int row, int col, com.mirafen.collation.TextContext textContext)
            throws CellException {
        // findName accepts "Sheet!name"; an unknown name fails with code 6.
        DefinedName name = findName(pageName);
        if (name == null) {
            throwSXException((short) 6);
        }
        return name.getText(this, row, col, textContext);
    }

    public String getPrintArea(Sheet2 sheet, com.mirafen.collation.TextContext textContext) {
        // Uses the built-in name 6 that setPrintArea writes, looked up for the sheet.
        return getBuiltinName(sheet, (short) 6, textContext);
    }

    public void setPrintArea(Sheet2 sheet, String area, com.mirafen.collation.TextContext textContext)
            throws CellException {
        // The sheet is both the owner of the name and the sheet the text is read against, from its
        // first cell.
        setCellText(sheet, sheet, 0, 0, DefinedName.builtinName(6), area, textContext);
    }

    public String getPrintTitles(Sheet2 sheet, com.mirafen.collation.TextContext textContext) {
        return getBuiltinName(sheet, (short) 7, textContext);
    }

    public void setPrintTitles(Sheet2 sheet, String titles, com.mirafen.collation.TextContext textContext)
            throws CellException {
        setCellText(sheet, sheet, 0, 0, DefinedName.builtinName(7), titles, textContext);
    }

    private String getBuiltinName(Sheet2 sheet, short type, com.mirafen.collation.TextContext textContext) {
        // The sheet's own name wins when it has a value; a missing name gives "" rather than null.
        DefinedName name = lookupName(DefinedName.builtinName(type), sheet);
        return name != null ? name.getText(this, 0, 0, textContext) : "";
    }

    public void setDefaultFont(String name, int size) {
        setDefaultFont(name, size, 0);
    }

    public void setDefaultFont(String name, int size, int style) {
        // Font slot 0 is changed in place, so everything pointing at it picks up the new face,
        // size and style.
        com.mirafen.textlayout.CellFormat font = getFormatAt(0);
        font.setName(name);
        font.setSize((short) size);
        font.setStyle(style);
        // Drawings are told to refresh their references before the rebuild fires.
        invalidateDrawings();
        fireRebuild(144);
    }

    public SheetEvents getRecalcEngine() {
        return sheetHost.getRecalcEngine();
    }

    public final CopyContext getCopyContext() {
        return sheetHost.getCopyContext();
    }

    // Does nothing; the book is never run as a task in the shown code.
    public void run() {
    }

    @Override
    public void setCollation(com.mirafen.collation.CollationSource newCollation) {
        // Unregisters from the old host only when the collation really changes.
        if (newCollation != collation && sheetHost != null) {
            sheetHost.unregister(this);
        }
        // sheetHost is cleared even when the collation is unchanged, and a null collation leaves
        // it null, so the methods that read sheetHost need a collation again before use.
        sheetHost = null;
        collation = newCollation;
        super.setCollation(newCollation);
        if (newCollation != null) {
            sheetHost = Sheet.forCollation(newCollation);
            sheetHost.register(this);
        }
    }

    void releaseRef() {
        // refCount is raised by addWatcher; the workbook is destroyed when the last reference
        // goes.
        if (--refCount == 0) {
            destroy();
        }
    }

    public void resetDefaults() {
        // Stopping updates first clears dirtyCells, so listeners hear nothing until the next
        // finishUpdate.
        abortUpdate();
        docProps = new CharFormat(this);
        useSystemDate = false;
        autoRecalc = true;
        defaultsLoaded = true;
        iterativeFlag = false;
        zoomPercent = 100;
        zoom = 0.001;
        protectedFlag = false;
        // Only the high bit is set; setPassword refuses flags with any of the low 20 bits set.
        protectionFlags = Integer.MIN_VALUE;
        passwordHash = 0;
        currentName = "ThisWorkbook";
        sourceFileOverride = null;
        if (textLayout != null) {
            textLayout.reset();
        }
        selection.reset();
        // Appends one sheet to whatever sheets are there; after clear that makes a one-sheet book.
        appendSheet(false);
        refreshSelections();
        rebuildCache();
    }

    void sheetsChanged(int flags) {
        // sheetIndex is renumbered in array order before anyone is told, so listeners see current
        // indexes.
        for (int i = 0; i < sheetCount(); i++) {
            sheets.sheet(i).sheetIndex = i;
        }
        fireRebuild(4, flags);
        notifyMarkDirty();
        markModified(false);
    }

    @Override
    public void clear() {
        // Because abortUpdate clears dirtyCells, the closing fireRebuild(-1) reaches no listener;
        // it only invalidates rows of sheets, and none are left.
        abortUpdate();
        formatTable.clear();
        numberFormats.clear();
        fonts.clear();
        sheetParts.clear();
        styles.clear();
        names.clear();
        if (textLayout != null) {
            textLayout.clear();
        }
        selection.clear();
        workbookPool.clear();
        drawingPool.clear();
        chartPool.clear();
        // Pops the whole chain, releasing one reference on each chained workbook.
        while (nextWorkbook != null) {
            popHost();
        }
        // The sheets are dropped without destroy; disposeSheets is the path that destroys them.
        sheets.clear();
        super.clear();
        fireRebuild(-1);
    }

    void disposeSheets() {
        // Each sheet is destroyed before the array is emptied.
        Iterator iterator = sheets.iterator();
        while (iterator.hasNext()) {
            ((Sheet2) iterator.next()).destroy();
        }
        sheets.clear();
    }

    /**
     * Fills in the default fonts, number formats and styles.
     */
    public void initAll() {
        com.mirafen.collation.Defaults defaults = collation.getDefaults();
        abortUpdate();
        // Five font slots are made; each unnamed one gets the locale's default font with bold and
        // italic from flagMap, and slot 4 is marked reserved.
        styles.ensureSize(5);
        for (int i = 0; i < 5; i++) {
            com.mirafen.textlayout.CellFormat font = getOrCreateFormat(i);
            if (font.getName() == null) {
                font.init(220, com.mirafen.collation.FormulaCodec.defaultFontName(getCollation().getLocale()),
                        (flagMap[i] & 2) != 0, (flagMap[i] & 1) != 0);
            }
            if (i == 4) {
                font.reserved = true;
            }
        }
        int length = defaults.formatCodes.length;
        this.numberFormats.ensureSize(length);
        com.mirafen.collation.StringSink text = new com.mirafen.collation.StringSink();
        for (int i = 0; i < length; i++) {
            text.setText(defaults.formatCodes[i]);
            com.mirafen.collation.NumberFormat existing = getStyleAt(i);
            // The format's index comes from columnMap at the same position, or 0 past the table's
            // end.
            short index = i >= columnMap.length ? (short) 0 : columnMap[i];
            boolean isText = defaults.textFlags[i];
            com.mirafen.collation.NumberFormat format;
            // An existing entry of type 9 is updated in place and parsed again; any other existing
            // entry is compared with a new one.
            if (existing != null && existing.getType() == 9) {
                format = existing;
                existing.formatIndex = index;
                format.isText = isText;
            } else {
                format = new com.mirafen.collation.NumberFormat(index, isText);
            }
            format.category = defaults.formatTypes[i];
            format.parse(collation, text, null, collation.context(1610612736));
            // A differing existing entry is moved to the end of the table and the new format takes
            // its position, so built-in formats sit at their list positions.
            if (existing != format) {
                if (existing != null) {
                    if (!existing.equals(format)) {
                        this.numberFormats.set(i, format);
                        this.numberFormats.add(existing);
                    }
                } else {
                    this.numberFormats.set(i, format);
                }
            }
        }
        // getNameCount is the size of the fonts (reference value) table; an empty table gets a
        // default entry in slot 0.
        if (getNameCount() < 1) {
            fonts.ensureSize(1);
            fonts.set(0, new ReferenceValue());
        }
        // The first 21 style slots are filled only where empty, so styles read from a file are
        // kept. The i <= 15 and i >= 16 arguments split the list in two kinds.
        formatTable.ensureSize(21);
        for (int i = 0; i < 21; i++) {
            if (formatTable.get(i) == null) {
                CellStyle2 style = new CellStyle2();
                style.init(getFirstMod(), getFirstFormat(), getFirstName(), true, false, true, false, 4095, null,
                        (short) 0, 0, false, (short) 2, (short) 0, false, (short) 0, i <= 15, i >= 16, true, true,
                        true, true, 0, 0, 1, false);
                switch (i) {
                    // Style 15 is not a style record, takes style 0 as its parent, and then falls
                    // into case 0, which turns off every apply flag.
                    case 15:
                        style.styleFlag = false;
                        style.parent = (CellStyle2) formatTable.get(0);
                        // falls through
                    case 0:
                        style.applyFont = false;
                        style.applyFormat = false;
                        style.applyBorder = false;
                        style.applyFill = false;
                        style.applyProtection = false;
                        break;
                    case 1:
                    case 2:
                        style.setFont(getFormatAt(1));
                        break;
                    case 3:
                    case 4:
                        style.setFont(getFormatAt(2));
                        break;
                    case 16:
                        style.setNumberFormat(getStyleAt(43));
                        break;
                    case 17:
                        style.setNumberFormat(getStyleAt(41));
                        break;
                    case 18:
                        style.setNumberFormat(getStyleAt(44));
                        break;
                    case 19:
                        style.setNumberFormat(getStyleAt(42));
                        break;
                    case 20:
                        style.setNumberFormat(getStyleAt(9));
                        break;
                    default:
                        break;
                }
                formatTable.setCell(i, style);
            }
        }
        // A book always keeps at least one sheet.
        if (sheetCount() < 1) {
            appendSheet(false);
        }
        for (int i = 0; i < sheetCount(); i++) {
            sheets.sheet(i).prepare();
            sheets.sheet(i).resetIndexes();
        }
        refreshSelections();
        // finishUpdate sets dirtyCells and starts the host listener; from here listeners receive
        // events.
        finishUpdate();
        for (int i = 0; i < sheetCount(); i++) {
            if (sheets.sheet(i).hasOutline()) {
                sheets.sheet(i).getOutline().rebuild();
            }
        }
        // Sheet parts are walked alongside the sheets, so their outlines are rebuilt as well.
        for (int i = 0; i < getSheetTableSize(); i++) {
            Sheet2 sheet = ((Sheet2.Part) sheetParts.get(i)).getSheet();
            if (sheet.hasOutline()) {
                sheet.getOutline().rebuild();
            }
        }
    }

    private void appendSheet(boolean flag) {
        // The new sheet takes the next index, is initialized, then added, and the host is told.
        Sheet2 sheet = newSheet(sheetCount());
        sheet.initialize(flag);
        sheets.add(sheet);
        notifyUpdate();
    }

    public CellStyle2 internStyle(CellStyle2 style) {
        return (CellStyle2) formatTable.intern(style);
    }

    /**
     * The font of the font table equal to the given one; a font that is not there yet is added
     * and given its slot.
     */
    public com.mirafen.textlayout.CellFormat internFont(com.mirafen.textlayout.CellFormat font) {
        // A linear search by equals returns the held font when one matches, so equal fonts are
        // shared.
        for (int i = 0; i < styles.size(); i++) {
            com.mirafen.textlayout.CellFormat held = getFormatAt(i);
            if (held != null && held.equals(font)) {
                return held;
            }
        }
        // Slot 4 is skipped: with four fonts a null is added first, so the new font lands at 5.
        if (styles.size() == 4) {
            styles.add(null);
        }
        font.setIndex(styles.add(font));
        return font;
    }

    public com.mirafen.collation.NumberFormat internFormat(com.mirafen.collation.NumberFormat format) {
        return (com.mirafen.collation.NumberFormat) numberFormats.intern(format);
    }

    public String formatCellRef(int row, int col, boolean absRow, boolean absCol) {
        com.mirafen.collation.StringSink sink = new com.mirafen.collation.StringSink(8);
        CellReferenceUtil.appendCellRef(row, col, absRow, absCol, sink);
        return sink.toString();
    }

    /**
     * Registers a watcher with this workbook.
     */
    public void addWatcher(SheetListener watch) {
        // The array doubles when full: 2, 4, 8 and so on.
        if (listenerCount == listeners.length) {
            SheetListener[] t = new SheetListener[listeners.length * 2];
            System.arraycopy(listeners, 0, t, 0, listenerCount);
            listeners = t;
        }
        listeners[listenerCount++] = watch;

        // registering a watcher increases the ref count
        incRefCount();
    }

    /**
     * Discards a watcher.
     */
    public void removeWatcher(SheetListener watch) {
        // The host's layout listener is dropped too when it is this watcher.
        if (this.sheetHost.layout == watch) {
            this.sheetHost.layout = null;
        }
        // Compacts in place, keeping order and dropping every occurrence of the watcher.
        int t = 0;
        for (int i = 0; i < listenerCount; i++) {
            if (listeners[i] != watch) {
                listeners[t++] = listeners[i];
            }
        }
        // One releaseRef per removed entry; the last one can destroy the workbook.
        while (listenerCount > t) {
            listenerCount--;
            releaseRef();
        }
    }

    public int getRefCountValue() {
        // Counts the registered watchers, not refCount.
        return listenerCount;
    }

    public SheetListener getWatcher(int index) {
        return listeners[index];
    }

    void notifyListeners() {
        // Unlike the fire methods, this is not gated by isDirty.
        for (int i = 0; i < listenerCount; i++) {
            listeners[i].onRecalculate();
        }
    }

    /**
     * Lets all listeners see a cell value change.
     */
    short fireCellValue(Sheet2 sheet, int row, int column, short flags,
            com.mirafen.collation.StringSink oldText, com.mirafen.collation.StringSink newText) {
        // The flags pass through the listeners in turn, each getting the previous one's result;
        // while isDirty is false the input flags come back unchanged.
        if (isDirty()) {
            for (int i = 0; i < listenerCount; i++) {
                flags = listeners[i].onCellValue(sheet, row, column, flags, oldText, newText);
            }
        }
        return flags;
    }

    /**
     * Notifies the listeners of a layout change.
     */
    public void fireLayout(int dirtyMask, int left, int top, int colCount, int rowCount, int xPerCol, int yPerRow,
            int colIndex) {
        if (isDirty()) {
            // The recalc task is told only outside a batch (suspendDepth 0) and for books that are
            // not embedded.
            if (suspendDepth == 0 && !embedded) {
                sheetHost.recalcTask.notifyModified();
            }
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].onLayout(dirtyMask, left, top, colCount, rowCount, xPerCol, yPerRow, colIndex);
            }
        }
    }

    void fireObjectChanged(GRObject obj) {
        if (isDirty()) {
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].onObjectChanged(obj);
            }
        }
    }

    public void fireEvents() {
        if (isDirty()) {
            // The current dirty flag is saved first, so recalcAll(true, ...) can restore it later.
            savedDirty = dirty;
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].onRefresh2();
            }
        }
    }

    /**
     * Notifies the listeners that cells are about to be modified.
     *
     * @return true if any listener reported a change
     */
    public boolean fireBeforeModify(CellModifyEvent.ModifyAction modifyMode, int topRow, int leftColumn,
            int bottomRow, int rightColumn, int numRows, int numColumns, int numSheets, int sheet, int topSheet,
            int bottomSheet) {
        // Every listener is asked even after one answers true; the result is true when any did.
        boolean modified = false;
        if (isDirty()) {
            for (int i = 0; i < listenerCount; i++) {
                boolean b = listeners[i].onBeforeModify(modifyMode, topRow, leftColumn, bottomRow, rightColumn,
                        numRows, numColumns, numSheets, sheet, topSheet, bottomSheet);
                if (b) {
                    modified = b;
                }
            }
        }
        return modified;
    }

    /**
     * Notifies the listeners that cells have been modified.
     */
    public void fireAfterModify(CellModifyEvent.ModifyAction modifyMode, int topRow, int leftColumn,
            int bottomRow, int rightColumn, int numRows, int numColumns, int numSheets, int sheet, int topSheet,
            int bottomSheet) {
        if (isDirty()) {
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].onAfterModify(modifyMode, topRow, leftColumn, bottomRow, rightColumn, numRows,
                        numColumns, numSheets, sheet, topSheet, bottomSheet);
            }
        }
    }

    /**
     * Marks the ranges of all sheets for recalculation.
     *
     * @param dependents restores the saved dirty flag when true
     * @param rebuild indicates whether the ranges are rebuilt
     */
    public void recalcAll(boolean dependents, boolean rebuild) {
        // With dependents the dirty flag goes back to its saved value; otherwise both are cleared
        // and drawings refreshed. Range lists and outlines of every sheet are then redone and
        // listeners told of the status change.
        if (isDirty()) {
            if (dependents) {
                dirty = savedDirty;
            } else {
                savedDirty = false;
                dirty = false;
                invalidateDrawings();
            }
            for (int i = sheetCount(); --i >= 0; ) {
                Sheet2 sheet = sheets.sheet(i);
                for (int j = sheet.getRangeListCount(); --j >= 0; ) {
                    sheet.recalcRangeList(sheet.getRangeList(j), rebuild);
                }
                if (sheet.hasOutline()) {
                    sheet.getOutline().invalidate();
                }
            }
            for (int i = 0; i < listenerCount; i++) {
                listeners[i].onStatusChange(dependents);
            }
        }
    }

    void invalidateAllRows() {
        for (int i = 0; i < sheetCount(); i++) {
            // Each sheet's rows from 0 to 1048575 are refreshed.
            sheets.sheet(i).refreshRange(0, 1048575, false, true);
        }
    }

    // Flag 0x80 refreshes every row first; flags 2 and 8 add 0x40 and 0x80 to parts. E.g. flags
    // 0x8A refreshes rows and turns parts 63 into 0xFF. The values are then passed on to
    // fireLayout by position.
    void fireRebuild(int flags, int parts, int left, int top, int colCount, int rowCount, int xPerCol,
            int yPerRow) {
        if ((flags & 0x80) != 0) {
            invalidateAllRows();
        }
        if ((flags & 2) != 0) {
            parts |= 0x40;
        }
        if ((flags & 8) != 0) {
            parts |= 0x80;
        }
        fireLayout(flags, parts, left, top, colCount, rowCount, xPerCol, yPerRow);
    }

    public void fireRebuild(int flags) {
        // The remaining arguments are fixed and the same as in the two-argument form.
        fireRebuild(flags, 63, 0, 0, 0, 16383, 1048575, 16383);
    }

    void fireRebuild(int flags, int parts) {
        fireRebuild(flags, parts, 0, 0, 0, 16383, 1048575, 16383);
    }

    void rebuildCache() {
        // -1 sets every flag bit, so all rows are refreshed and parts stays 255.
        fireRebuild(-1, 255);
    }

    /**
     * Marks the model modified.
     */
    public void markModified(boolean rebuild) {
        markModified(rebuild, 0);
    }

    /**
     * Marks the model modified and, if asked, fires a rebuild with the given flags.
     */
    public void markModified(boolean rebuild, int flags) {
        // modCount rises on every call; the rebuild fires only when asked.
        modCount++;
        if (rebuild) {
            fireRebuild(flags);
        }
    }

    /**
     * Returns the name of the active Workbook without its path.
     */
    public String getActiveName() {
        // The parser comes from the collation and is given back after use.
        com.mirafen.collation.StringParser parser = collation.parse(activeName);
        stripPath(parser);
        String name = parser.toString();
        collation.release(parser);
        return name;
    }

    void setActiveName(String text, boolean notify) {
        // The test works with nulls: a change from or to null counts, and equal strings do
        // nothing.
        if ((activeName == null) != (text == null) || text != null && !text.equals(activeName)) {
            // The host is told before the new name is stored.
            if (notify) {
                notifyUpdate();
            }
            activeName = text;
        }
    }

    static void stripPath(com.mirafen.collation.StringParser parser) {
        int end;
        // Moves start past the last path separator: "dir/book.xls" leaves "book.xls".
        for (end = parser.end; end > parser.start && !isPathSeparator(parser.charAt(end - 1)); end--) {}
        parser.start = end;
    }

    public static boolean sameFileName(com.mirafen.collation.StringParser first, com.mirafen.collation.StringParser second,
            boolean loose) {
        boolean same = false;
        // An empty parser (end 0) never matches.
        if (first.end != 0 && second.end != 0) {
            int start = second.start;
            stripPath(first);
            stripPath(second);
            // In loose mode, when both texts had a path, the full texts are compared instead. Only
            // second's start is put back afterwards; first keeps the start past its path.
            if (loose && second.start > start && first.start > 0) {
                second.start = start;
                first.start = 0;
            }
            same = second.equalsRange(first);
            second.start = start;
        }
        return same;
    }

    boolean matchesName(com.mirafen.collation.StringParser parser, boolean loose) {
        boolean same = false;
        // An empty active name matches nothing; the caller's parser start is restored afterwards.
        if (activeName.length() != 0) {
            int start = parser.start;
            com.mirafen.collation.StringParser own = collation.parse(activeName);
            stripPath(parser);
            stripPath(own);
            if (loose && parser.start > start && own.start > 0) {
                parser.start = start;
                own.start = 0;
            }
            same = parser.equalsRange(own);
            collation.release(own);
            parser.start = start;
        }
        return same;
    }

    public int indexOf(Sheet2 sheet) {
        return sheets.indexOf(sheet);
    }

    /**
     * Returns the Sheet identified by the <code>name</code> argument.
     */
    public Sheet2 findSheet(String name) {
        // The first matching sheet in order wins; empty slots are skipped.
        for (int i = 0; i < sheetCount(); i++) {
            Sheet2 sheet = sheets.sheet(i);
            if (sheet != null && sheet.matchesSheetName(name)) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * Returns the Sheet with the identifying name, ignoring case.
     */
    public Sheet2 findSheetIgnoreCase(String name) {
        for (int i = 0; i < sheetCount(); i++) {
            Sheet2 sheet = sheets.sheet(i);
            if (sheet != null && sheet.matchesNameIgnoreCase(name)) {
                return sheet;
            }
        }
        return null;
    }

    /**
     * Appends the column letters of column <code>c</code>.
     */
    public static void formatCode(int c, com.mirafen.collation.StringSink sb) {
        CellReferenceUtil.appendColumnLetters(c, sb);
    }

    public void requestRecalc(boolean auto) {
        // With auto true nothing happens unless automatic calculation is on; nothing happens while
        // updating or without a listener, and any failure of the listener is ignored.
        if ((!auto || autoRecalc) && sheetHost.listener != null && !updating) {
            try {
                sheetHost.listener.recalc(this, false, auto);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Returns the name defined for <code>sheet</code>, else the global one.
     */
    public DefinedName lookupName(String name, Sheet2 sheet) {
        // The sheet's own name replaces the global one when it has a value or no global name
        // exists; a valueless sheet name gives way to a global one.
        int global = indexOfName(name, null);
        DefinedName result = global >= 0 ? getNameAt(global) : null;
        if (sheet != null) {
            int local = indexOfName(name, sheet);
            if (local >= 0) {
                DefinedName localName = getNameAt(local);
                if (result == null || localName.value != null) {
                    result = localName;
                }
            }
        }
        return result;
    }

    public DefinedName findName(String name) {
        int index = findNameIndex(name);
        return index == -1 ? null : getNameAt(index);
    }

    /**
     * Returns the index of a name that may be qualified with a sheet name and '!'.
     */
    public int findNameIndex(String name) {
        // 33 is '!'. The part before it qualifies the name only when it names a sheet; otherwise
        // the full text, '!' included, is looked up at book level. A leading '!' is not a
        // qualifier.
        int bang = name.indexOf(33);
        Sheet2 sheet = null;
        if (bang > 0 && (sheet = findSheet(name.substring(0, bang))) != null) {
            name = name.substring(bang + 1);
        }
        return indexOfName(name, sheet);
    }

    public DefinedName findNameLoosely(String name, Sheet2 sheet) {
        // The first entry that matches loosely wins; the sheet is passed on to matchesLoosely.
        for (int i = 0; i < names.size(); i++) {
            DefinedName definedName = (DefinedName) names.get(i);
            if (definedName.matchesLoosely(name, sheet)) {
                return definedName;
            }
        }
        return null;
    }

    public DefinedName findName(String name, Sheet2 sheet) {
        int index = indexOfName(name, sheet);
        return index == -1 ? null : getNameAt(index);
    }

    public int indexOfName(String name, Sheet2 sheet) {
        // Returns the first matching index, or -1.
        for (int i = 0; i < names.size(); i++) {
            if (((DefinedName) names.get(i)).matches(name, sheet)) {
                return i;
            }
        }
        return -1;
    }

    void invalidateDrawings() {
        int i = sheetCount();
        while (--i >= 0) {
            Sheet2 sheet = sheets.sheet(i);
            // Only sheets with drawings are visited; each record of their drawing sheet refreshes
            // its references.
            if (sheet.hasDrawings()) {
                com.mirafen.drawing.Sheet drawing = sheet.getDrawingSheet();
                for (int j = 0; j < drawing.getRecordCount(); j++) {
                    drawing.getRecord(j).notifyRefs();
                }
            }
        }
    }

    private void incRefCount() {
        refCount++;
    }

    public void notifyChange() {
        // Embedded books never notify the host listener.
        if (!embedded && sheetHost.listener != null) {
            sheetHost.listener.changed(this);
        }
    }

    void notifyMarkDirty() {
        if (!embedded && sheetHost.listener != null) {
            sheetHost.listener.markDirty(this);
        }
    }

    public void notifyUpdate() {
        if (!embedded) {
            sheetHost.fireUpdate();
        }
    }

    public int getNameTableSize() {
        return names.size();
    }

    public DefinedName getNameAt(int i) {
        // An index past the table gives null instead of throwing.
        return (DefinedName) names.getOrNull(i);
    }

    public DefinedName getOrCreateName(int i) {
        // Grows the table to the index and fills that slot with a new name for this book.
        DefinedName name = getNameAt(i);
        if (name == null) {
            names.ensureSize(i + 1);
            names.set(i, name = new DefinedName(this));
        }
        return name;
    }

    // An existing format of type 9 takes the new index and text flag; any other existing format is
    // returned unchanged.
    public com.mirafen.collation.NumberFormat defineNumberFormat(int index, int formatIndex, boolean isText) {
        com.mirafen.collation.NumberFormat number = getStyleAt(index);
        if (number == null) {
            numberFormats.ensureSize(index + 1);
            numberFormats.set(index, number = new com.mirafen.collation.NumberFormat(formatIndex, isText));
        } else if (number.getType() == 9) {
            number.formatIndex = formatIndex;
            number.isText = isText;
        }
        return number;
    }

    public ReferenceValue getOrCreateFont(int i) {
        ReferenceValue font = getFontAt(i);
        if (font == null) {
            fonts.ensureSize(i + 1);
            fonts.set(i, font = new ReferenceValue());
        }
        return font;
    }

    // Slots from the old size up to size get new parts; a smaller size changes nothing.
    public void ensureSheetParts(int size) {
        int count = sheetParts.size();
        sheetParts.ensureSize(size);
        while (count < size) {
            sheetParts.set(count++, Sheet2.createPart(this));
        }
    }

    public Sheet2.Part getSheetPart(int i) {
        return (Sheet2.Part) sheetParts.get(i);
    }

    public int getSheetTableSize() {
        return sheetParts.size();
    }

    public com.mirafen.textlayout.CellFormat getOrCreateFormat(int i) {
        com.mirafen.textlayout.CellFormat format = getFormatAt(i);
        if (format == null) {
            styles.ensureSize(i + 1);
            styles.set(i, format = new com.mirafen.textlayout.CellFormat(getCollation()));
        }
        return format;
    }

    public int getStyleCount() {
        return styles.size();
    }

    public com.mirafen.collation.ObjectTable getStyleTable() {
        return styles;
    }

    public com.mirafen.textlayout.CellFormat getFormatAt(int i) {
        return (com.mirafen.textlayout.CellFormat) styles.getOrNull(i);
    }

    void addFormat(com.mirafen.textlayout.CellFormat format) throws CellException {
        // index 4 is never used by a stored font
        if (styles.size() == 4) {
            styles.add(null);
        }
        styles.add(format);
    }

    /**
     * The value reference of the reference table equal to the given one; a value that is not
     * there yet is added and given its slot.
     */
    ReferenceValue internReference(ReferenceValue value) {
        // A held value that compares equal is returned; otherwise the value is appended and told
        // its slot.
        for (int i = 0; i < fonts.size(); i++) {
            ReferenceValue held = getFontAt(i);
            if (held != null && held.compare(value) == 0) {
                return held;
            }
        }
        value.assignSlot(fonts.add(value));
        return value;
    }

    /**
     * The object of this workbook a linked style stands for: a cell style is shared through the
     * style table, anything else is taken as it is.
     */
    public Object resolve(Object link) {
        return link instanceof CellStyle2 ? internStyle((CellStyle2) link) : link;
    }

    public int getFontCount() {
        // Counts the number-format table, not the font table.
        return numberFormats.size();
    }

    public int getNameCount() {
        // Counts the fonts (reference value) table that getFontAt reads.
        return fonts.size();
    }

    public com.mirafen.collation.NumberFormat getStyleAt(int i) {
        return (com.mirafen.collation.NumberFormat) numberFormats.getOrNull(i);
    }

    public int indexOfFormat(com.mirafen.collation.NumberFormat format) {
        return numberFormats.indexOf(format);
    }

    public ReferenceValue getFontAt(int i) {
        return (ReferenceValue) fonts.getOrNull(i);
    }

    final int getFormatCount() {
        return formatTable.size();
    }

    public final CellStyle2 getStatAt(int i) {
        return (CellStyle2) formatTable.get(i);
    }

    public final CellStyle2 resolveStyle(int i) {
        // The style table resolves the index itself rather than returning the raw entry.
        return formatTable.resolve(i);
    }

    void setUpdating() {
        // While set, requestRecalc does nothing.
        updating = true;
    }

    void finishUpdate() {
        // Setting dirtyCells here is what lets the fire methods reach listeners; an interrupted
        // start is ignored.
        updating = false;
        dirtyCells = true;
        if (sheetHost.listener != null) {
            try {
                sheetHost.listener.start(false);
            } catch (InterruptedException e) {
            }
        }
    }

    void abortUpdate() {
        // The listener is stopped only if an update had started; the flag is cleared either way.
        if (dirtyCells && sheetHost.listener != null) {
            sheetHost.listener.stop();
        }
        dirtyCells = false;
    }

    public boolean isDirty() {
        return dirtyCells;
    }

    @Override
    public String toString() {
        return getName();
    }

    // appendSheet and insertSheets create sheets through this, so a subclass can supply its own
    // sheet type.
    protected Sheet2 newSheet(int index) {
        return new Sheet2(this, index, embedded);
    }

    /**
     * Completes loading through an OLE document and returns the document properties.
     */
    static CharFormat finishLoad(OleLoader loader) throws Exception {
        try {
            SaveFormat format = loader.load();
            Workbook workbook = loader.workbook;
            // The format code of the file read is stored in the document properties.
            workbook.docProps.name = format.getFormatCode();
            String fileName = loader.input.getFileName();
            Properties data = loader.input.getProperties();
            // A file name wins over the properties: the properties are marked hidden only when no
            // file name came with them.
            if (fileName != null || data != null) {
                if (fileName != null) {
                    data = null;
                }
                if (data != null) {
                    workbook.docProps.hidden = true;
                }
            }
            workbook.rebuildCache();
            return workbook.docProps;
        } catch (Exception e) {
            if (loader.input.getFailure() != null) {
                Throwable cause;
                // Follows WrappedException causes until a cause that is not a wrapper, or a
                // wrapper without a cause, so the original failure of the input is rethrown.
                for (cause = loader.input.getFailure().getCause();
                        cause instanceof com.mirafen.collation.WrappedException && cause.getCause() != null;
                        cause = cause.getCause()) {}
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                if (cause instanceof Exception) {
                    throw (Exception) cause;
                }
                // A cause that is neither Error nor Exception is wrapped unchecked.
                throw new UndeclaredThrowableException(cause);
            }
            throw e;
        }
    }

    /**
     * Reads an OLE workbook or a text file (CSV or Unicode text) into this Workbook.
     */
    CharFormat readInternal(com.mirafen.io.RandomInput stream, InputStream inputStream,
            com.mirafen.io.FileSource file, ReadSettings options) throws Exception {
        CharFormat saveDocumentProperties = this.docProps;
        // The caller's document properties are replaced by a copy before reading; only 6 of the
        // 256 header bytes are read.
        this.docProps = new CharFormat(saveDocumentProperties, true);
        this.sourceFile = file;
        boolean reset = false;
        byte[] header = new byte[256];
        boolean failure = false;
        int[] size = {0};
        size[0] = stream.read(header, 0, 6);
        if (size[0] == 6) {
            OleLoader loader = null;
            if (com.mirafen.io.ole.OleHeader.isOle(header, 6)) {
                // A stream that cannot seek is rebuilt with the read header in front, so the OLE
                // loader can start over at 0.
                if (!stream.isSeekable()) {
                    // make the stream resettable
                    com.mirafen.io.RandomInput buffered = new com.mirafen.io.MemoryFile(header, size[0], stream);
                    if (reset) {
                        stream.close();
                    }
                    stream = buffered;
                    reset = true;
                }
                stream.seek(0L);
                loader = new OleLoader(this, stream, options);
            }
            if (loader != null) {
                CharFormat result;
                try {
                    // The loader, and a stream this method rebuilt, are closed even when the load
                    // fails.
                    result = finishLoad(loader);
                } finally {
                    loader.close();
                    if (reset) {
                        stream.close();
                    }
                }
                return result;
            }
        }

        // check for a unicode byte order mark
        boolean unicode = true;
        // Header bytes 0xFF 0xFE select encoding 1200 and 0xFE 0xFF select 1201; the caller's
        // options are replaced by fresh settings carrying only that encoding.
        if (header[0] == -1 && header[1] == -2) {
            ReadSettings settings = new ReadSettings();
            this.docProps.start = 1200;
            options = settings.withEncoding(1200);
        } else if (header[0] == -2 && header[1] == -1) {
            ReadSettings settings = new ReadSettings();
            this.docProps.start = 1201;
            options = settings.withEncoding(1201);
        } else {
            // Without a byte order mark the header may hold no control character other than tab,
            // newline and carriage return; any other fails the read with code 12.
            unicode = false;
            for (int i = 0; i < size[0]; i++) {
                char c = (char) (header[i] & 0xff);
                if (c < ' ') {
                    switch (c) {
                        case '\t':
                        case '\n':
                        case '\r':
                            break;
                        default:
                            failure = true;
                            break;
                    }
                }
            }
        }
        if (failure) {
            throwSXException((short) 12);
        }
        // The text reader must start at byte 0, so the stream is rewound or rebuilt with the
        // header in front.
        if (stream.isSeekable()) {
            stream.seek(0L);
        } else if (size[0] >= 0) {
            com.mirafen.io.RandomInput buffered = new com.mirafen.io.MemoryFile(header, size[0], stream);
            stream.close();
            stream = buffered;
        }
        com.mirafen.io.TextReader parser = new com.mirafen.io.TextReader();
        // The book is reset before importing, so the text replaces all content; it lands in sheet
        // 0 starting at the first cell.
        reset(true);
        parser.open(stream, (short) options.getEncoding());
        sheets.sheet(0).importCells(new RangeRef(0, 0), parser, false, true);
        parser.close();
        // The format code kept differs for input with and without a byte order mark.
        this.docProps.name = unicode ? (short) 15 : (short) 3;
        CharFormat result = this.docProps;
        if (reset) {
            stream.close();
        }
        return result;
    }

    public CharFormat read(com.mirafen.io.RandomInput stream, InputStream inputStream, com.mirafen.io.FileSource file,
            ReadSettings options) throws IOException, CellException {
        try {
            return readInternal(stream, inputStream, file, options);
        } catch (IOException e) {
            throw e;
        } catch (CellException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    public boolean writeInternal(Sheet2 sheetx, com.mirafen.io.Output outputStream, SaveFormat options,
            WriteSettings settings) throws Exception {
        // Only these four formats are accepted; any other fails with code 45.
        if (options != SaveFormat.NATIVE && options != SaveFormat.CSV && options != SaveFormat.TEXT
                && options != SaveFormat.UNICODE_TEXT) {
            throw new CellException((short) 45);
        }
        // A write password needs a format with encryption (code 65 otherwise); an open password
        // needs one too, and strong encryption is refused for one collation flag pattern (both
        // code 45).
        if (settings.getProtection().getWritePassword() != null
                && settings.getProtection().getWritePassword().length() > 0 && !options.supportsEncryption()) {
            throw new CellException((short) 65);
        }
        if (settings.getProtection().getOpenPassword() != null
                && settings.getProtection().getOpenPassword().length() > 0) {
            if (!options.supportsEncryption()) {
                throw new CellException((short) 45);
            }
            if (settings.getProtection().getEncryption().isStrong()
                    && (getCollation().getFlags() & 0x3ff800) == 430080) {
                throw new CellException((short) 45);
            }
        }

        // store the doc properties stamp
        CharFormat saveDocumentProperties = this.docProps;
        // As when reading, the properties are replaced by a copy that carries the written format
        // code.
        this.docProps = new CharFormat(saveDocumentProperties, true);
        this.docProps.name = options.getFormatCode();
        Sheet2 sheet = sheetx;
        boolean error = false;
        if (isEmbedded() || defaultsLoaded) {
            requestRecalc(false);
        }
        if (options.isBinary()) {
            // The binary writer's result is the error flag this method returns.
            BinaryWriter writer = BinaryWriter.create(this, outputStream, settings);
            error = writer.write();
            writer.close();
        } else if (options != SaveFormat.CSV && options != SaveFormat.TEXT) {
            if (options == SaveFormat.UNICODE_TEXT) {
                // 0 means no encoding was chosen and gives 1200; only 1200 and 1201 are accepted,
                // any other fails with code 2.
                int encoding = settings.getEncoding() != 0 ? settings.getEncoding() : 1200;
                if (encoding != 1200 && encoding != 1201) {
                    throw new CellException((short) 2);
                }
                // The whole sheet is exported, so text formats need a sheet.
                sheet.exportRange(0, 0, 1048575, 16383, false, outputStream, null, (short) encoding);
            }
        } else {
            // CSV separates with commas; TEXT with tabs.
            sheet.exportRange(0, 0, 1048575, 16383, false, outputStream, null,
                    (short) settings.getEncoding(), options == SaveFormat.CSV ? ',' : '\t');
        }
        outputStream.flush();
        return error;
    }

    public boolean write(Sheet2 sheetx, com.mirafen.io.Output outputStream, SaveFormat options,
            WriteSettings settings) throws IOException, CellException {
        try {
            return writeInternal(sheetx, outputStream, options, settings);
        } catch (IOException e) {
            throw e;
        } catch (CellException e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            IOException ioe = new IOException(e.getMessage());
            ioe.initCause(e);
            throw ioe;
        }
    }

    public void setCellText(Sheet2 from, Sheet2 to, int row, int col, String name, String body,
            com.mirafen.collation.TextContext o) throws CellException {
        // The name is defined with force false, so an invalid new name is refused.
        defineName(from, to, row, col, name, body, o, false);
    }

    public void defineName(Sheet2 page, Formula value, String name, boolean force, boolean builtin)
            throws CellException {
        // builtin adds flag 0x400.
        defineName(page, value, name, builtin ? 1024 : 0, force);
    }

    public void defineName(Sheet2 from, Sheet2 to, int row, int col, String name, String body,
            com.mirafen.collation.TextContext textContext, boolean force) throws CellException {
        boolean command = false;
        boolean function = false;
        short type = 0;
        // An existing command name keeps its kind: command 0x200, function 0x100 and its type in
        // the low four bits. Any other name is defined with flags 0.
        DefinedName range = findName(name, from);
        if (range != null) {
            command = range.isCommand();
            if (command) {
                function = range.isFunction();
                type = range.getType();
            }
        }
        int actions = (command ? 512 : 0) | (function ? 256 : 0) | type & 0xf;
        defineName(from, to, row, col, name, body, textContext, (short) actions, force);
    }

    /**
     * Converts the body of a command name to its type and defines the name.
     *
     * @param flags the name flags; the low four bits hold the value type
     */
    public void defineName(Sheet2 from, Sheet2 to, int row, int col, String name, String body,
            com.mirafen.collation.TextContext o, short flags, boolean force) throws CellException {
        // Only command names (0x200) have their body checked and rewritten by type; others go on
        // unchanged.
        short type = (short) (flags & 0xf);
        if ((flags & 0x200) != 0) {
            if (body != null) {
                com.mirafen.collation.StringParser parser = null;
                // Types 3 and 5 are read as formulas: surrounding quotes are dropped, the text
                // must parse completely (code 73 otherwise), and the body becomes the formatted
                // formula.
                if (type == 3 || type == 5) {
                    String text = body.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    parser = collation.parse(text);
                    if (!parser.parseFormula(o.flags, o.options) || !parser.atEnd()) {
                        throwSXException((short) 73);
                    }
                    com.mirafen.collation.StringSink sb = new com.mirafen.collation.StringSink();
                    collation.format(parser.result, sb, o.options);
                    body = sb.toString();
                }
                // Type 2 must be an integer: ' "42" ' is trimmed, unquoted, parsed and stored as
                // "42".
                if (type == 2) {
                    String text = body.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    parser = collation.parse(text);
                    if (!parser.parseInt() || !parser.atEnd()) {
                        throwSXException((short) 73);
                    }
                    body = Integer.toString(parser.intValue);
                }
                // Type 4 must be a date; a valid date is stored in the collation's format.
                if (type == 4) {
                    String text = body.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    parser = collation.parse(text);
                    com.mirafen.collation.DateValue date = new com.mirafen.collation.DateValue();
                    // When date parsing fails, the untouched body is accepted only if it parses as
                    // a formula whose result is a date, and it is then kept as it is.
                    if (!date.parse(collation, parser, null, collation.context(o.dateOrder, o.dateFlags))) {
                        com.mirafen.collation.StringParser fallback = collation.parse(body);
                        if (!fallback.parseFormula(o.flags, o.options) || !fallback.atEnd()
                                || !com.mirafen.collation.DateValue.isDate(fallback.result)) {
                            throwSXException((short) 73);
                        }
                        collation.release(fallback);
                    } else {
                        if (!date.isValid()) {
                            throwSXException((short) 73);
                        }
                        com.mirafen.collation.StringSink sb = new com.mirafen.collation.StringSink();
                        collation.format(date.value, sb, o.options);
                        body = sb.toString();
                    }
                }
                // Type 1 is wrapped in quotes unless already quoted.
                if (type == 1) {
                    if (!body.startsWith("\"") || !body.endsWith("\"")) {
                        body = "\"" + body + "\"";
                    }
                } else if (type == 7) {
                    String text = body.trim();
                    if (text.startsWith("\"") && text.endsWith("\"")) {
                        text = text.substring(1, text.length() - 1);
                    }
                    // Type 7 is a boolean: "0" and "false" in any case give "0", anything else
                    // "1"; "yes" becomes "1".
                    body = !text.equalsIgnoreCase("0") && !text.equalsIgnoreCase("false") ? "1" : "0";
                } else if (type < 2 || type > 5) {
                    throwSXException((short) 72);
                }
                if (parser != null) {
                    collation.release(parser);
                }
            } else {
                // A command name with no body is defined without a value.
                body = null;
            }
        }
        Formula value = null;
        if (body != null) {
            // the body may start with the '=' of a typed formula
            if (body.startsWith("=")) {
                body = body.substring(1);
            }
            // The body is compiled against the target sheet and cell, so relative references are
            // resolved from there.
            value = sheetHost.getRecalcEngine().compile(body, this, to, row, col, 1085440, null, o);
        }
        defineName(from, value, name, flags, force);
    }

    /**
     * Sets a name in the defined names collection.
     *
     * @param sheet the sheet the name belongs to, or null for a name that may carry a sheet qualifier
     * @param value the value of the name
     * @param name the name
     * @param flags the name flags
     * @param force defines the name even when it is not a valid name
     */
    private void defineName(Sheet2 sheet, Formula value, String name, int flags, boolean force)
            throws CellException {
        // With no sheet given, a "Sheet!name" prefix that names an existing sheet makes this a
        // name of that sheet; otherwise the whole text is the name.
        if (sheet == null) {
            com.mirafen.collation.StringParser parser = collation.obtainParser();
            parser.setText(name);
            int bang = parser.indexOf((short) 33);
            collation.release(parser);
            if (bang > 0 && (sheet = findSheet(name.substring(0, bang))) != null) {
                name = name.substring(bang + 1);
            }
        }
        DefinedName definedName = findName(name, sheet);
        Formula old = null;
        if (definedName == null) {
            // A new name is checked unless force is set, then added at the end of the name table
            // with its sheet.
            if (!force && !DefinedName.isValidName(collation, name)) {
                throwSXException((short) 31);
            } else {
                definedName = new DefinedName(this);
                definedName.setName(name, true);
                definedName.sheet = sheet;
                names.add(definedName);
            }
        } else {
            old = definedName.value;
        }
        // A null value empties the name instead of passing null to setValue.
        if (value == null) {
            definedName.value = null;
        } else {
            definedName.setValue(value);
        }
        if (sheet != null) {
            int global = indexOfName(definedName.getName(), null);
            // When a sheet name gets its first value, the engine is told the book-level name of
            // the same text has changed.
            if (global >= 0 && old == null) {
                getRecalcEngine().invalidateName(getNameAt(global));
            }
        }
        // Every call writes all kind flags anew from flags; 0x1000 marks an xlm name and 0x400 a
        // built-in one.
        definedName.command = (flags & 0x200) != 0;
        definedName.function = (flags & 0x100) != 0;
        definedName.type = (short) (flags & 0xf);
        definedName.xlm = (flags & 0x1000) != 0;
        definedName.builtin = (flags & 0x400) != 0;
        notifyUpdate();
        notifyMarkDirty();
        // The calc refresh runs only when an earlier value was replaced.
        if (old != null && old != definedName.value) {
            notifyChanged();
        }
        markModified(true);
    }

    void notifyChanged() {
        sheetHost.refreshCalc();
    }

    // notifyRecalc(true, true) needs the collation's lock held by the caller.
    void resetRanges() {
        for (int i = 0; i < sheetCount(); i++) {
            Sheet2 sheet = sheets.sheet(i);
            sheet.resetIndexes();
        }
        shrink();
        notifyRecalc(true, true);
    }

    void releaseAll() {
        for (int i = getFormatCount(); --i >= 0; ) {
            getStatAt(i).release();
        }
    }

    void suspendAll() {
        for (int i = getFormatCount(); --i >= 0; ) {
            getStatAt(i).suspend();
        }
    }

    /**
     * Adds a RefreshListener to the listeners list.
     */
    void addListener(RefreshListener listener) {
        // Created on first use; listeners may be added more than once.
        if (refreshListeners == null) {
            refreshListeners = new Vector<>();
        }
        refreshListeners.addElement(listener);
    }

    /**
     * Removes the listener from the listeners list.
     */
    void removeListener(RefreshListener listener) {
        // Needs a prior addListener, since the vector is made there.
        refreshListeners.removeElement(listener);
    }

    /**
     * Passes a refresh to the names, sheets, charts and refresh listeners.
     */
    public void broadcastRefresh(boolean refresh, boolean flag, Sheet2 sheet, boolean all, boolean plugins,
            boolean deep, short part) throws InterruptedException {
        // With refresh, names without a formula that are not commands are invalidated and every
        // other name revalidated.
        if (all) {
            if (refresh) {
                for (int i = 0; i < getNameTableSize(); i++) {
                    DefinedName name = getNameAt(i);
                    if (name.getFormula() == null && !name.isCommand()) {
                        name.invalidate();
                    } else {
                        name.revalidate();
                    }
                }
            }
            // Sheet parts first, then the sheets, each walked downward.
            for (int i = sheetParts.size(); --i >= 0; ) {
                getSheetPart(i).getSheet().refresh(refresh, flag, deep, part);
            }
            for (int i = sheetCount(); --i >= 0; ) {
                sheets.sheet(i).refresh(refresh, flag, deep, part);
            }
        } else if (sheet != null) {
            sheet.refresh(refresh, flag, deep, part);
        }
        if (hasCharts()) {
            getChartSet().refresh(refresh, flag, plugins, deep, part);
        }
        // Refresh listeners are walked from the last added to the first.
        if (plugins && refreshListeners != null) {
            for (int i = refreshListeners.size(); --i >= 0; ) {
                ((RefreshListener) refreshListeners.elementAt(i)).refreshCells(refresh, flag, deep, part);
            }
        }
        // When no single sheet was asked for, the formulas of the names and of the reference
        // values are released after the refresh.
        if (sheet == null && refresh) {
            for (int i = getNameTableSize(); --i >= 0; ) {
                Formula value = getNameAt(i).getFormula();
                if (value != null) {
                    value.release();
                }
            }
            for (int i = getNameCount(); --i >= 0; ) {
                ReferenceValue font = getFontAt(i);
                Formula value = font != null && font.reference instanceof Formula ? (Formula) font.reference : null;
                if (value != null) {
                    value.release();
                }
            }
        }
        // While loading, names are neither released nor sorted; part 1 sorts them with the
        // collation's comparator.
        if (!loading) {
            if (all) {
                names.releaseFrom(0);
            }
            if (part == 1) {
                names.sort(new com.mirafen.collation.NameComparator(collation));
            }
        }
        // The name table is compacted on every call.
        names.compact();
    }

    /**
     * Releases cached resources; they are loaded again on demand.
     */
    void suspendViews() {
        // Everything is marked first, then suspended, then released. The 21 built-in styles and
        // the first five fonts that initAll fills are never marked or released.
        sheetList.clearAll();
        sheetParts.markFrom(0);
        formatTable.markFrom(21);
        styles.markFrom(5);
        fonts.markFrom(0);
        if (hasCharts()) {
            getChartSet().suspend();
        }
        for (int i = sheetCount(); --i >= 0; ) {
            sheets.sheet(i).suspend();
        }
        for (int i = sheetParts.size(); --i >= 0; ) {
            Sheet2.Part part = getSheetPart(i);
            if (part.isLoaded()) {
                part.getSheet().suspend();
            }
        }
        for (int i = 0; i < getFormatCount(); i++) {
            CellStyle2 style = getStatAt(i);
            if (style.isLoaded()) {
                // For each loaded style, its ancestors are discarded up the parent chain until one
                // cannot be.
                while ((style = style.parent) != null && style.canDiscard()) {
                    style.discard();
                }
            }
        }
        sheetParts.releaseFrom(0);
        if (formatTable.hasFrom(21)) {
            formatTable.releaseFrom(21);
        }
        for (int i = 0; i < getFormatCount(); i++) {
            CellStyle2 style = getStatAt(i);
            style.getFontRef().discard();
            style.getFormatRef().discard();
        }
        if (styles.hasFrom(5)) {
            styles.releaseFrom(5);
        }
        fonts.releaseFrom(0);
        // The chart set suspended in the first steps is resumed last, after the tables are
        // released.
        if (hasCharts()) {
            getChartSet().resume();
        }
    }

    /**
     * Copies the given selection into all other selections and the sheets.
     */
    public void propagateSelection(SelectionModel source) {
        Workbook owner = source.getWorkbook();
        // A source from another workbook needs a cross-workbook context so references can be
        // mapped.
        CopyContext cx = owner != this ? new CopyContext(this, owner) : new CopyContext();
        for (int i = sheetList.size(); --i >= 0; ) {
            SelectionModel s = sheetList.selectionAt(i);
            // The source and empty slots are skipped; every other model copies the source inside a
            // begin/end pair.
            if (s == source || s == null) {
                continue;
            }
            cx.begin();
            s.copy(source, cx);
            cx.end();
        }
        // Each sheet then copies its selection from the source.
        for (int i = sheetCount(); --i >= 0; ) {
            getSheetForce(i).copySelection(source.selectionFor(i), cx);
        }
    }

    /**
     * Copies all values from <code>originalValue</code> into this Workbook.
     */
    @Override
    protected void copyFields(com.mirafen.collation.CopyableValue originalValue,
            com.mirafen.collation.CopyInfo context, com.mirafen.collation.CopyTable table) {
        // A table already done means this workbook has been copied; nothing more happens.
        if (table.isDone()) {
            return;
        }
        boolean noHolder = context.getHolder() == null;
        // noHolder means a full copy; plainHolder also covers the default drawing holder, which
        // shares the drawing contexts.
        boolean plainHolder = noHolder || context.getHolder() == com.mirafen.drawing.Workbook2.DEFAULT;
        // A lazy copy sets loading, which suspends selection cleanup and name release until its
        // fields are copied.
        boolean wasLoading = loading;
        // The old value is kept so a nested lazy copy does not clear loading early.
        loading |= context.isLazy();
        Workbook e1 = (Workbook) originalValue;
        if (!(context instanceof CopyContext)) {
            context = new CopyContext(context);
        }
        ((CopyContext) context).bind(this, e1);
        com.mirafen.collation.CopyTable.Pool pool = table.objects();
        // References to shared objects are mapped only in a full copy.
        if (noHolder) {
            pool.copyRef(e1.changeStamp, changeStamp, context);
            pool.copyRef(e1.sheetHost, sheetHost, context);
            pool.copyRef(e1.collation, collation, context);
            pool.copyRef(e1.nameList, nameList, context);
            pool.copyRef(e1.host, host, context);
        }
        table.forContext(context).copyRef(e1.sheetList, sheetList, context);
        com.mirafen.collation.CopyTable.Pool values = table.values();
        if (plainHolder || noHolder) {
            // A lazy copy copies the layout settings by value; an eager copy maps one to the
            // other.
            if (context.isLazy()) {
                textLayout = (com.mirafen.textlayout.LayoutSettings) values.copyValue(e1.getStyleFromIndex(),
                        textLayout, context);
            } else {
                values.copyRef(e1.getStyleFromIndex(), getStyleFromIndex(), context);
            }
        }
        if (noHolder) {
            values.copyValue(e1.styles, styles, context);
            values.copyValue(e1.numberFormats, this.numberFormats, context);
            values.copyValue(e1.fonts, fonts, context);
            values.copyValue(e1.formatTable, formatTable, context);
            values.copyValue(e1.names, names, context);
        }
        if (plainHolder) {
            values.copyValue(e1.workbookPool, workbookPool, context);
            values.copyValue(e1.drawingPool, drawingPool, context);
        }
        if (noHolder) {
            values.copyValue(e1.chartPool, chartPool, context);
        }
        // The sheets and the source file are copied in every case.
        values.copyRef(e1.sheets, sheets, context);
        sourceFile = (com.mirafen.io.FileSource) values.copyValue(e1.sourceFile, sourceFile, context);
        if (noHolder) {
            values.copyValue(e1.sheetParts, sheetParts, context);
            protectedFlag = values.copyValue(e1.protectedFlag, protectedFlag, context);
            protectionFlags = values.copyValue(e1.protectionFlags, protectionFlags, context);
            passwordHash = (short) values.copyValue(e1.passwordHash, passwordHash, context);
            activeName = (String) values.copyValue(e1.activeName, activeName, context);
            currentName = (String) values.copyValue(e1.currentName, currentName, context);
            sourceFileOverride = (com.mirafen.io.FileSource) values.copyValue(e1.sourceFileOverride,
                    sourceFileOverride, context);
            zoom = values.copyValue(e1.zoom, zoom, context);
            autoRecalc = values.copyValue(e1.autoRecalc, autoRecalc, context);
            protectedMode = values.copyValue(e1.protectedMode, protectedMode, context);
            defaultsLoaded = values.copyValue(e1.defaultsLoaded, defaultsLoaded, context);
            iterativeFlag = values.copyValue(e1.iterativeFlag, iterativeFlag, context);
            dirtyCells = values.copyValue(e1.dirtyCells, dirtyCells, context);
            useSystemDate = values.copyValue(e1.useSystemDate, useSystemDate, context);
            zoomPercent = values.copyValue(e1.zoomPercent, zoomPercent, context);
            savedOnMac = values.copyValue(e1.savedOnMac, savedOnMac, context);
            savedOnWindows = values.copyValue(e1.savedOnWindows, savedOnWindows, context);
            savedOnRisc = values.copyValue(e1.savedOnRisc, savedOnRisc, context);
            savedByBeta = values.copyValue(e1.savedByBeta, savedByBeta, context);
            preserveCharset = values.copyValue(e1.preserveCharset, preserveCharset, context);
            preserveFonts = values.copyValue(e1.preserveFonts, preserveFonts, context);
            preserveLayout = values.copyValue(e1.preserveLayout, preserveLayout, context);
            preserveDefaults = values.copyValue(e1.preserveDefaults, preserveDefaults, context);
            preserveFormats = values.copyValue(e1.preserveFormats, preserveFormats, context);
            precisionAsDisplayed = values.copyValue(e1.precisionAsDisplayed, precisionAsDisplayed, context);
            recalcBeforeSave = values.copyValue(e1.recalcBeforeSave, recalcBeforeSave, context);
            macrosDisabled = values.copyValue(e1.macrosDisabled, macrosDisabled, context);
            forceFullCalc = values.copyValue(e1.forceFullCalc, forceFullCalc, context);
        }
        // The base class copies its own fields before the table finishes, and loading goes back to
        // its saved value only after that.
        super.copyFields(originalValue, context, table);
        table.finish();
        loading = wasLoading;

        // rebuild all range tables
        if (table.changed()) {
            rebuildCache();
            notifyUpdate();
        }
    }

    /**
     * Creates a new Workbook holding a copy of the given drawing sheet.
     */
    public com.mirafen.drawing.Drawable derive(com.mirafen.drawing.Sheet x, com.mirafen.collation.CopyInfo context) {
        // The new workbook uses the collation of the drawing's workbook and is initialized, so it
        // has one sheet for the copy to fill.
        Workbook expression = new Workbook(x.workbook.getCollation());
        expression.initialize();
        expression.sheets.sheet(0).copyFrom(Sheet2.fromDrawing(x.getEnv()), context);
        return expression.host;
    }

    /**
     * Creates a refresh listener for the given sheet.
     */
    public CellRefreshListener createRefreshListener(com.mirafen.drawing.SheetHandle holder) {
        return new CellRefreshListener(holder);
    }

    /**
     * Takes over the content of the given workbook.
     */
    public void absorb(Workbook s) throws CellException {
        // The source's cached views are released first; the copy runs in absorb mode, then the
        // source's selection reaches every view and sheet.
        s.suspendViews();
        CopyContext context = new CopyContext();
        context.markAbsorb();
        copy(s, context);
        selection.copyFrom(s.selection);
        propagateSelection(selection);
    }

    /**
     * Deletes the value of the name at the given index.
     */
    public void deleteName(int index) throws CellException {
        // The command and used flags are cleared even when the name has no value; the
        // notifications run only when a value is removed.
        DefinedName name = getNameAt(index);
        name.command = false;
        name.used = false;
        if (name.value != null) {
            name.clearValue();
            notifyUpdate();
            notifyMarkDirty();
            markModified(true);
            // A sheet-level name is also invalidated in the engine.
            if (name.sheet != null) {
                getRecalcEngine().invalidateName(name);
            }
            notifyChanged();
        }
    }

    public void addSheets(int index, int howMany) throws CellException {
        insertSheets(index, howMany);
    }

    /**
     * Inserts new Sheets into the Workbook.
     *
     * @param index the position of the first new Sheet
     * @param howMany the number of Sheets to insert
     */
    public void insertSheets(int index, int howMany) throws ReferenceException {
        // The insert point may be 0 to the current count, at least one sheet must be added, no new
        // sheet may pass index 32767 and the total may not pass 32768. With 3 sheets,
        // insertSheets(1, 2) puts new sheets at 1 and 2 and moves the old sheet 1 to 3.
        int s1 = index;
        int e1 = index + howMany - 1;
        if (s1 >= 0 && s1 <= sheetCount() && howMany >= 1 && e1 <= 32767 && sheetCount() + howMany <= 32768) {
            SheetEvents e = getRecalcEngine();
            e.beginInsert();
            sheets.insertGap(index, howMany);
            for (int j = s1; j <= e1; j++) {
                Sheet2 sheet = newSheet(j);
                sheets.set(j, sheet);
            }
            // The new sheets are initialized inside a batch, so the layout events they cause do
            // not tell the recalc task.
            enterUpdate();
            for (int j = s1; j <= e1; j++) {
                getSheetAt(j).initialize(true);
            }
            refreshSelections();
            e.sheetsChanged(this, s1, e1, howMany);
            sheetsChanged(512);
            leaveUpdate();
            return;
        }
        throw new ReferenceException(com.mirafen.collation.BadArgumentException.BAD_ARGUMENT);
    }

    /**
     * Copies the selected sheets to the given position.
     */
    public void clearRange(int startSheet, RecordMarker record) throws com.mirafen.collation.BadArgumentException {
        // Copies, not clears: each selected sheet gets a copy at the start index, and the copies
        // take over the selection.
        SelectionModel model = SelectionModel.from(record);
        if (model.getWorkbook() != this) {
            throwBadArgument();
        }
        // A start past the end is clamped to the sheet count, so the copies are appended.
        if (startSheet < 0 || startSheet > 32767) {
            throwBadArgument();
        }
        startSheet = Math.min(startSheet, sheetCount());
        Sheet2[] moved = new Sheet2[model.getSheetSelectionCount()];
        int k = 0;
        for (int i = 0; i < sheetCount(); i++) {
            if (model.isSelected(i)) {
                moved[k++] = getSheetForce(i);
            }
        }
        Sheet2 active = model.getActiveSheet();
        // Each copy is inserted at start plus its order, selected and made active if its original
        // was; the original is then deselected by its index as it stands after the insert.
        for (int i = 0; i < moved.length; i++) {
            Sheet2 sheet = moved[i];
            int index2 = startSheet + i;
            copySheet(index2, sheet, false);
            model.setSelected(index2, true);
            if (sheet == active) {
                model.setActiveIndex(index2);
            }
            model.setSelected(sheet.getSheetIndex(), false, false);
        }
        // The engine is told of an insert, then given the copies keyed by their originals'
        // positions.
        getRecalcEngine().beginInsert();
        Sheet2[] newIndicies = new Sheet2[sheetCount()];
        for (int i = 0; i < moved.length; i++) {
            newIndicies[moved[i].position()] = getSheetForce(startSheet + i);
        }
        getRecalcEngine().sheetsMoved(this, this, newIndicies);
    }

    /**
     * Inserts a copy of <code>source</code> at <code>index</code>, giving it a unique name.
     */
    private Sheet2 copySheet(int index, Sheet2 source, boolean content) throws ReferenceException {
        // A taken name gets a number: "Data" becomes "Data (2)", "Data (2)" becomes "Data (3)" and
        // "Data(4)" becomes "Data(5)", keeping the space style of the original.
        String sheetName = source.getSheetName();
        if (findSheet(sheetName) != null) {
            String num = sheetName;
            String first = " (";
            String last = num;
            int i = 2;

            // continue the numbering of a name like "Sheet (2)"
            if (num.charAt(num.length() - 1) == ')') {
                int k = num.lastIndexOf('(');
                if (k > 0) {
                    String j = num.substring(k + 1, num.length() - 1);
                    try {
                        // The round trip refuses numbers Integer.decode reads differently, such as
                        // "07" or "0x1f"; text that is not a number throws and is ignored.
                        int h = Integer.decode(j);
                        if (Integer.toString(h).equals(j)) {
                            if (k > 1 && num.charAt(k - 1) == ' ') {
                                last = num.substring(0, k - 1);
                            } else {
                                last = num.substring(0, k);
                                first = "(";
                            }
                            i = h + 1;
                        }
                    } catch (Throwable e) {
                    }
                }
            }

            // names are limited to 31 characters; shorten the base name if needed
            search:
            while (true) {
                String ending = Integer.toString(i++);
                while (true) {
                    // A name must stay under 32 characters: the base loses one character at a time
                    // until it fits, and a taken name moves on to the next number.
                    sheetName = last + first + ending + ')';
                    if (sheetName.length() < 32) {
                        if (findSheet(sheetName) == null) {
                            break search;
                        }
                        break;
                    }
                    last = last.substring(0, last.length() - 1);
                }
            }
        }
        // The sheet is inserted before it is named; a naming failure is passed on unchecked.
        insertSheets(index, 1);
        Sheet2 sheet = sheets.sheet(index);
        try {
            sheet.setSheetName(sheetName);
        } catch (Exception e) {
            throw new com.mirafen.collation.UncheckedCellException(e);
        }
        sheet.copyFrom(source, content);
        // The copy starts deselected in every view.
        for (int i = 0; i < sheetList.size(); i++) {
            SelectionModel s = sheetList.selectionAt(i);
            if (s != null) {
                s.setSelected(index, false, false);
            }
        }
        return sheet;
    }

    public boolean isJ2() {
        return useSystemDate;
    }

    /**
     * Switches the date system and converts the stored date values.
     */
    public void setJ2Mode(boolean j2mode) {
        // Only a change does anything; each sheet's default column width and every column run are
        // converted to the new mode.
        if (j2mode != useSystemDate) {
            useSystemDate = j2mode;
            for (int i = 0; i < sheetCount(); i++) {
                Sheet2 sheet = sheets.sheet(i);
                SheetView view = sheet.getView();
                LayoutMetrics metrics = new LayoutMetrics(3, sheet, view, view, false, getDrawingArea());
                sheet.colModel.defaultSize = metrics.convertLength(sheet.colModel.defaultSize, j2mode);
                for (CellRun run = sheet.colModel.head; run != null; run = run.next) {
                    run.size = metrics.convertLength(run.size, j2mode);
                }
            }
            fireRebuild(128);
        }
    }

    /**
     * Shrinks the arrays to the number of elements they need to store.
     */
    @Override
    public void shrink() {
        // Each sheet and every table are trimmed, then the base class.
        for (int i = 0; i < sheetCount(); i++) {
            sheets.sheet(i).shrink();
        }
        names.shrink();
        sheetParts.shrink();
        styles.shrink();
        numberFormats.shrink();
        fonts.shrink();
        formatTable.shrink();
        super.shrink();
    }

    public boolean save(Sheet2 sheet, URL url, SaveOptions options) throws IOException, CellException {
        return save(sheet, new com.mirafen.collation.UrlTarget(url), options);
    }

    private boolean save(Sheet2 sheet, com.mirafen.collation.UrlTarget target, SaveOptions options)
            throws IOException, CellException {
        // The target is finished after the write and then closed.
        boolean rc = save(sheet, target.getOutputStream(), options);
        target.finish();
        target.close();
        return rc;
    }

    /**
     * Pops the next Workbook off the chain.
     */
    public void popHost() {
        // Unlinks the first chained workbook and releases one reference on it; clear calls this
        // until the chain is empty.
        Workbook self = nextWorkbook;
        nextWorkbook = self.nextWorkbook;
        self.nextWorkbook = null;
        self.releaseRef();
    }

    boolean alwaysTrue() {
        return true;
    }

    /**
     * Returns the drawing area of the first listener that has one.
     */
    public com.mirafen.textlayout.TextLayoutBase getDrawingArea() {
        com.mirafen.textlayout.TextLayoutBase drawing = null;
        // The empty loop stops at the first listener with a drawing area; null when none has one.
        for (int i = 0; i < listenerCount && (drawing = listeners[i].getDrawingArea()) == null; i++) {}
        return drawing;
    }

    public CellStyle2 getCellsAnchor() {
        return formatTable.getScratch();
    }

    // Slot 0 of the font table, which initAll passes to every built-in style it creates.
    public com.mirafen.textlayout.CellFormat getFirstMod() {
        return getFormatAt(0);
    }

    public com.mirafen.collation.NumberFormat getFirstFormat() {
        return getStyleAt(0);
    }

    public ReferenceValue getFirstName() {
        return getFontAt(0);
    }

    public void checkSheetRange(int sheet0, int sheet1) throws CellException {
        // Both indexes must name existing sheets in order: with 3 sheets, (0, 2) passes and (2, 1)
        // or (0, 3) fail.
        if (sheet0 < 0 || sheet1 >= sheetCount() || sheet0 > sheet1) {
            throwBadArgument();
        }
    }

    protected Sheet2 getOrAddSheet(int index, com.mirafen.collation.SheetFactory factory) {
        // Appends sheets until the index exists, so asking for index 4 in a one-sheet book adds
        // four sheets.
        while (sheetCount() <= index) {
            appendSheet(false);
        }
        return sheets.sheet(index);
    }

    /** the horizontal screen resolution the sheets are laid out for (pixels per inch, 96) */
    int getDefaultFontIndex() {
        return com.mirafen.textlayout.LayoutDefaults.forCollation(getCollation()).fontIndex();
    }

    /** the vertical screen resolution the sheets are laid out for (pixels per inch, 96) */
    int getDefaultStyleIndex() {
        return com.mirafen.textlayout.LayoutDefaults.forCollation(getCollation()).styleIndex();
    }

    public String getAliasName() {
        return aliasName;
    }

    void enterUpdate() {
        // A counter, so batches may nest; fireLayout waits for it to return to 0.
        suspendDepth++;
    }

    void leaveUpdate() {
        suspendDepth--;
    }

    public boolean containsSheet(Sheet2 dest) {
        // Compares by identity, not by name.
        int i = sheetCount();
        while (--i >= 0) {
            if (sheets.sheet(i) == dest) {
                return true;
            }
        }
        return false;
    }

    public boolean containsName(DefinedName name) {
        // Compares by identity, not by name.
        int i = getNameTableSize();
        while (--i >= 0) {
            if (names.get(i) == name) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets or clears the workbook protection. Changing a password protected
     * workbook requires the current password.
     */
    public void setPassword(boolean locked, String str, int flags) throws CellException, ReferenceException {
        short hashValue = 0;
        // An empty or null password hashes to 0; the buffer holds two bytes per character for the
        // encoder.
        if (str != null && str.length() > 0) {
            com.mirafen.collation.TextEncoder encoder = com.mirafen.collation.TextEncoder.of(getCollation());
            com.mirafen.collation.StringSink sb = new com.mirafen.collation.StringSink(str);
            byte[] bytes = new byte[str.length() * 2];
            hashValue = EditorChecksum.computeChecksum(bytes, encoder.encode(bytes, sb, 0, sb.length), false);
        }
        // While protected with a password, the given password must match, when unlocking too; code
        // 64 otherwise.
        if (this.protectedFlag && passwordHash != 0 && passwordHash != hashValue) {
            throw new CellException((short) 64, "Invalid password.");
        }
        if (locked) {
            // When locking, flags with any of the low 20 bits set are refused: 0x100000 passes,
            // 0x1 fails. Unlocking keeps the earlier flags.
            if ((flags & 0xfffff) != 0) {
                throw new ReferenceException(com.mirafen.collation.BadArgumentException.BAD_ARGUMENT);
            }
            this.protectionFlags = flags;
        }
        this.protectedFlag = locked;
        // The hash is kept only while locked.
        this.passwordHash = this.protectedFlag ? hashValue : (short) 0;
        markModified(true);
        fireRebuild(131072);
    }

    public boolean isPasswordSet() {
        return protectedFlag;
    }

    public boolean isLocked() {
        // Protection without a password does not count as locked.
        return protectedFlag && passwordHash != 0;
    }

    public int getProtectionFlags() {
        return protectionFlags;
    }

    public boolean hasProtection(int flags) {
        // The stored flags count only while protected; with the default MIN_VALUE flags,
        // hasProtection(0x80000000) is true once protection is on.
        int h = 0;
        if (protectedFlag) {
            h |= getProtectionFlags();
        }
        return (h & flags) != 0;
    }

    public void checkProtection(int flags) throws com.mirafen.collation.ProtectionException {
        if (hasProtection(flags)) {
            throw new com.mirafen.collation.ProtectionException(com.mirafen.collation.ProtectionException.LOCKED);
        }
    }

    /**
     * Indicates that the workbook is being loaded or copied.
     */
    boolean isLoading() {
        return loading;
    }

    /**
     * Creates and registers a new selection model for the given listener.
     */
    public SelectionModel newSelection(SheetListener listener) {
        // The new model starts as a copy of the default selection and may reuse a freed slot.
        SelectionModel pooledSelection = new SelectionModel(this, listener);

        // use the default selection as prototype
        if (selection != null) {
            pooledSelection.copyFrom(selection);
        }
        return sheetList.appendSelection(pooledSelection);
    }

    /** set while a sheet of the book is being printed (CellPrinter) */
    private boolean printing;

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    /** the windows onto the book (one selection model each), as a write's link numbering sees them */
    public int getViewCount() {
        // Counts every slot of the selection list, empty ones too; getView gives null for those.
        return getSelectionCount();
    }

    public SelectionModel getView(int i) {
        return getSelectionAt(i);
    }

    int getSelectionCount() {
        return sheetList.size();
    }

    SelectionModel getSelectionAt(int i) {
        return sheetList.selectionAt(i);
    }

    /**
     * Returns the view of the sheet at <code>index</code> for the given selection model.
     */
    SheetView getSheetView(SelectionModel model, int index) {
        // Each sheet keeps one view per selection model.
        return getSheetForce(index).viewFor(model);
    }

    void refreshSelections() {
        // Empty slots are skipped.
        for (int i = sheetList.size(); --i >= 0; ) {
            SelectionModel s = sheetList.selectionAt(i);
            if (s != null) {
                s.refresh();
            }
        }
    }

    int nextId() {
        // Ids start at 0 and rise by one per call.
        return idCounter++;
    }

    com.mirafen.drawing.WorkbookHolder getHostContext() {
        return host;
    }

    static final boolean assertionsDisabled = !Workbook.class.desiredAssertionStatus();

    public Map<Integer, String> customNames = new HashMap<>();

    public int firstIndex = -1;

    public int secondIndex = -1;

    public boolean visible = true;

    public String displayText = null;

    private DialogSupport.State pendingDialog;

    public DialogSupport.State dialogState;

    public String titleOverride;

    public String footerOverride;

    private String altTitle;

    private String altFooter;

    public com.mirafen.pivot.SheetModel chartDefaults() {
        // Creates the chart set on first use, which fires a rebuild.
        return getChartSet().getDefaults();
    }

    public com.mirafen.pivot.SheetModel chartAt(int i) {
        return getChartSet().get(i);
    }

    public void addChart(com.mirafen.pivot.SheetModel chart) {
        getChartSet().add(chart);
    }

    public int chartCount() {
        // Asks hasCharts first, so counting never creates the chart set.
        return hasCharts() ? getChartSet().count() : 0;
    }

    public void setPendingDialog(DialogSupport.State dialog) {
        this.pendingDialog = dialog;
    }

    public DialogSupport.State getPendingDialog() {
        return pendingDialog;
    }

    public void setAltTitle(String title) {
        this.altTitle = title;
    }

    public String getTitleText() {
        // Returns the value given to setAltTitle; the public titleOverride field is separate.
        return altTitle;
    }

    public void setAltFooter(String footer) {
        this.altFooter = footer;
    }

    public String footerText() {
        return altFooter;
    }

    public char separator = '\0';

    private ArrayList pendingList;

    private PrintOptions calcOptions;

    private ViewOptions viewOptions;

    public boolean optionFlag;

    public ArrayList getPendingList() {
        // Created on first use.
        if (pendingList == null) {
            pendingList = new ArrayList<>();
        }
        return pendingList;
    }

    public PrintOptions calcOptions() {
        // Created on first use and kept.
        if (calcOptions == null) {
            return calcOptions = new PrintOptions();
        }
        return calcOptions;
    }

    public class PrintOptions {
        public String id = "4506";
        public String label;
        public String first = "4";
        public String second = "4";
    }

    public ViewOptions getViewOptions() {
        // Created on first use and kept.
        if (viewOptions == null) {
            return viewOptions = new ViewOptions();
        }
        return viewOptions;
    }

    public class ViewOptions {
        public int id = 114210;
        public boolean enabled = false;
        /**
         * The defaults match what resetDefaults gives the book: 100 and 0.001.
         */
        public int zoomPercent = 100;
        public double zoom = 0.001;
        public boolean showGrid = true;
        public boolean showHeaders = true;
    }

    public boolean sheetsLoaded = false;

    public boolean iterative = false;

    // ------------------------------------------------------------------------------------
    // Members the sheets and the other classes reach under their own names.
    // ------------------------------------------------------------------------------------

    private final com.mirafen.textlayout.ColorPalette palette = new com.mirafen.textlayout.ColorPalette();

    // One shared instance, returned by getFormatOptions on every call.
    private final FormatOptions defaultOptions = new FormatOptions(0);

    /** the document palette */
    public com.mirafen.textlayout.ColorPalette getPalette() {
        return palette;
    }

    /** the options formulas are parsed and written with when no others are given */
    public com.mirafen.collation.FormatOptions getFormatOptions() {
        return defaultOptions;
    }

    /** the built-in number format used for times: h:mm:ss */
    public int getTimeFormatIndex() {
        return 21;
    }

    public Sheet2 getSheet(int index) {
        return getSheetAt(index);
    }

    public int getSheetCount() {
        return sheetCount();
    }

    public Sheet2 sheet(int index) {
        return getSheetAt(index);
    }

    public Sheet2 lookupSheet(String name) {
        // Sheet lookup by this name ignores case, unlike findSheet.
        return findSheetIgnoreCase(name);
    }

    /** the font of the index */
    public com.mirafen.textlayout.CellFormat getFont(int index) {
        return getFormatAt(index);
    }

    public CellStyle2 getStyle(int index) {
        return resolveStyle(index);
    }

    /** the style of cells that have none of their own */
    public CellStyle2 getDefaultStyle() {
        return getCellsAnchor();
    }

    /** the system window text colour */
    public com.mirafen.textlayout.ColorIndex getDefaultForeground() {
        // A new colour object on every call.
        return new com.mirafen.textlayout.ColorIndex(64);
    }

    /** the system window background colour */
    public com.mirafen.textlayout.ColorIndex getDefaultBackground() {
        return new com.mirafen.textlayout.ColorIndex(65);
    }

    /**
     * The settings the workbook's own styles are copied with: a copy within this workbook.
     */
    public com.mirafen.collation.CopyInfo getCalcSettings() {
        // A new context on every call, with this workbook as both source and target.
        return new CopyContext(this, this);
    }

    public com.mirafen.collation.CollationSource getCollationSource() {
        return getCollation();
    }

    public java.util.Locale locale() {
        return getCollation().getLocale();
    }

    /** the BIFF version the workbook is read and written in */
    public int getVersion() {
        return 8;
    }

    /** whether column widths are kept in twips rather than in characters */
    public boolean usesTwipWidths() {
        return isJ2();
    }

    /**
     * Whether a value typed into a cell also writes the number format its text asked for (a date
     * typed into a General cell gets the date format).
     */
    private boolean formatTracking;

    /** numbers are calculated with the precision they are shown with (PRECISION record) */
    public boolean precisionAsDisplayed;
    /** the book is recalculated before it is saved (SAVERECALC record) */
    boolean recalcBeforeSave;
    /** the macros of the book are not run */
    boolean macrosDisabled;
    /** every formula is calculated again when the book is opened */
    boolean forceFullCalc;
    /** the file-sharing and encryption records of the file the book was read from */
    final WorkbookSecurity security = new WorkbookSecurity();
    /** set when all formulas of the book must be calculated again; the recalc engine clears it */
    public boolean needsFullRecalc;
    /** set once the book is closed; the recalc engine skips closed books */
    public boolean closed;

    /** the workbook's part in the life of its pivot sheets */
    private final com.mirafen.pivot.SheetController controller = new com.mirafen.pivot.SheetController();

    public com.mirafen.pivot.SheetController getController() {
        return controller;
    }

    /** a pivot sheet recalculated the book (true) or left it to be recalculated (false) */
    public void setRecalculated(boolean recalculated) {
        // Left unrecalculated (false) marks the book dirty; true changes nothing.
        setNeedsRecalc(!recalculated);
    }

    /** whether some sheet of the book holds a pivot table */
    public boolean hasPivotTables() {
        // Stops at the first sheet with a pivot table.
        for (int i = 0; i < sheetCount(); i++) {
            if (sheets.sheet(i).getPivotCount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The defined name with the text: "name" for a book-level name, "Sheet!name" for a name of a
     * sheet; null when there is none.
     */
    public DefinedName findSheetByIndex(String text) {
        // Splits at the last '!', so "A!B!x" looks for sheet "A!B". Unlike findNameIndex, an
        // unknown sheet gives null instead of a book-level lookup.
        int bang = text.lastIndexOf('!');
        if (bang < 0) {
            return findName(text, null);
        }
        Sheet2 sheet = findSheet(text.substring(0, bang));
        return sheet == null ? null : findName(text.substring(bang + 1), sheet);
    }

    /** the defined name seen from the sheet (null for the book level), null when there is none */
    public DefinedName findRef(String name, Sheet2 sheet) {
        return findName(name, sheet);
    }

    /** the collation the book's formulas are read and written with */
    public com.mirafen.collation.CollationSource getOptions() {
        return getCollation();
    }

    public SheetEvents getCalcEngine() {
        return getRecalcEngine();
    }

    /** the place of the book among the open books of its host, -1 when it is not among them */
    public int getBookIndex() {
        // A linear search through the host's books.
        for (int i = 0; i < sheetHost.count(); i++) {
            if (sheetHost.getBook(i) == this) {
                return i;
            }
        }
        return -1;
    }

    /** the number format with the built-in index */
    public com.mirafen.collation.NumberFormat getBuiltinFormat(int id) {
        return getStyleAt(id);
    }

    /** the General number format */
    public com.mirafen.collation.NumberFormat getNormalFormat() {
        return getStyleAt(0);
    }

    /** the collation values of the book are formatted with */
    public com.mirafen.collation.CollationSource getFormatter() {
        return getCollation();
    }

    /**
     * Whether the two names are the same name: equal characters, with ignoreCase letters compared
     * without case.
     */
    public static boolean namesEqual(com.mirafen.collation.StringParser a, com.mirafen.collation.StringParser b, boolean ignoreCase) {
        // Compares the full text of both parsers, whatever their start and end.
        String x = a.toString();
        String y = b.toString();
        return ignoreCase ? x.equalsIgnoreCase(y) : x.equals(y);
    }

    public boolean isFormatTracking() {
        return formatTracking;
    }

    public void setFormatTracking(boolean formatTracking) {
        this.formatTracking = formatTracking;
    }

    public boolean isAutoCalc() {
        return autoRecalc;
    }

    /** whether edits that change part of an array formula are refused */
    public boolean isProtectionEnabled() {
        // Array-formula edits are refused except while loading or copying.
        return !loading;
    }

    /** the style that formats the cells of the range; see CellStyle */
    public CellStyle getRenderer(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws CellException {
        // Only the first sheet index is passed on; the range is taken on that sheet.
        return new CellStyle(getSheetAt(sheet1), row1, col1, row2, col2);
    }

    /** the views registered with the workbook */
    public int namedStyleCount() {
        // Counts the selection list slots, empty ones too.
        return sheetList.size();
    }

    public SelectionModel namedStyle(int index) {
        return sheetList.selectionAt(index);
    }

    // Marking modified also raises modCount; clearing only resets the flag.
    public void setModified(boolean modified) {
        dirty = modified;
        if (modified) {
            markModified(false);
        }
    }

    public void setDirty(boolean value) {
        dirty = value;
    }

    public void noteChange() {
        markModified(false);
    }

    public void setNeedsRecalc(boolean recalc) {
        // false does nothing; nothing here clears the dirty flag.
        if (recalc) {
            markDirty();
        }
    }

    public void markNeedsRecalc(boolean recalc) {
        setNeedsRecalc(recalc);
    }

    public void setRecalcNeeded(boolean recalc) {
        setNeedsRecalc(recalc);
    }

    /** recalculates when automatic calculation is on, after a sheet changed its mode */
    public void updateCalcMode() {
        requestRecalc(true);
    }

    public void invalidateDisplay() {
        rebuildCache();
    }

    public void notifyChange(int flags) {
        fireRebuild(flags);
    }

    public void notifyChange(int flags, int parts, int left, int top, int colCount, int rowCount, int xPerCol,
            int yPerRow) {
        fireRebuild(flags, parts, left, top, colCount, rowCount, xPerCol, yPerRow);
    }

    public void notifyLayout(int dirtyMask, int left, int top, int colCount, int rowCount, int xPerCol,
            int yPerRow, int colIndex) {
        fireLayout(dirtyMask, left, top, colCount, rowCount, xPerCol, yPerRow, colIndex);
    }

    /** starts an edit: recalculation waits until endUpdate */
    public void beginUpdate() {
        // A single flag, not a counter: one endUpdate ends any number of beginUpdate calls.
        updating = true;
    }

    /** ends an edit and recalculates when calculation is automatic */
    public void endUpdate() {
        // Recalculates only when automatic calculation is on.
        updating = false;
        requestRecalc(true);
    }

    public void suspendEvents() {
        beginUpdate();
    }

    public void beginBatch() {
        enterUpdate();
    }

    public void endBatch() {
        leaveUpdate();
    }

    /** hands the pending edit on to the listeners */
    public void commitEdit() {
        notifyUpdate();
    }

    /** gives back the spare room of the caches */
    public void trimCache(int limit) {
        shrink();
    }

    public void releaseMemory() {
        shrink();
    }

    /** drops an edit that failed half way */
    public void rollback() {
        // Stops the update and asks for a full redraw; listeners hear nothing until the next
        // finishUpdate.
        abortUpdate();
        rebuildCache();
    }

    public com.mirafen.drawing.Workbook2 takeFormulaContext() {
        return takeDrawingContext();
    }

    /**
     * Asks the listeners what to do with a value that failed a validation of the cell: 0 refuse
     * it, 1 warn, 2 accept once, 3 accept. Without listeners the value is refused.
     */
    public short applyValidation(Sheet2 sheet, int row, int col, short style, com.mirafen.collation.StringSink input,
            com.mirafen.collation.StringSink message) {
        // Starts from 0 and lets every listener change the answer; with no listeners, or while
        // isDirty is false, the answer stays 0.
        return fireCellValue(sheet, row, col, (short) 0, input, message);
    }

    /** the column letters of the column */
    public static void appendColumnName(int col, com.mirafen.collation.StringSink sb) {
        formatCode(col, sb);
    }

    /** takes the collation's lock for reading the workbook */
    public void lock() {
        lockRead();
    }

    public void unlock() {
        unlockRead();
    }

    /**
     * The area a reference text names, as a region on its sheet; an empty region when the text
     * names no area.
     */
    public Region parseRegion(String text, Sheet2 sheet, int row, int col,
            com.mirafen.collation.FormatOptions options) throws CellException {
        // The text is read relative to the sheet's index and the cell; the rows and columns of the
        // resolved reference become the region's range.
        Region region = new Region();
        RefResult ref = evaluateRef(text, sheet.getSheetIndex(), row, col, getCollation().context(536870912));
        if (ref != null && ref.target != null) {
            region.sheet = ref.target;
            region.addRangeDefault(ref.row1, ref.col1, ref.row2, ref.col2);
        }
        return region;
    }

    /**
     * Told of clicks on the cells of the workbook's sheets, before and after the sheet handles
     * them; a handler that returns true keeps the others from being told.
     */
    public interface CellHandler {
        boolean handleBefore(Sheet2 sheet, int row, int col, int x, int y, boolean b) throws CellException;

        boolean handle(Sheet2 sheet, int row, int col, int x, int y, boolean b) throws CellException;
    }

    private final ArrayList<CellHandler> cellHandlers = new ArrayList<>();

    public void addHandler(CellHandler handler) {
        // Handlers are kept in the order added; the same handler may be added twice.
        cellHandlers.add(handler);
    }

    public void removeHandler(CellHandler handler) {
        // Removes the first equal entry only.
        cellHandlers.remove(handler);
    }

    public int getHandlerCount() {
        return cellHandlers.size();
    }

    public CellHandler getHandler(int index) {
        return cellHandlers.get(index);
    }

    /** the path of the file the workbook was read from or saved to, or null */
    public String getFilePath() {
        // Worked out from sourceFile on every call; null when it has no file form.
        java.io.File file = sourceFile != null ? sourceFile.toFile() : null;
        return file != null ? file.getPath() : null;
    }

    /** the directory relative hyperlinks start from: the directory of the workbook's file, or null */
    public String getBaseDirectory() {
        // The absolute parent directory of the same file, so a relative source file still gives a
        // full directory.
        java.io.File file = sourceFile != null ? sourceFile.toFile() : null;
        return file != null ? file.getAbsoluteFile().getParent() : null;
    }
}
