package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.ModelException;

import com.mirafen.collation.ValueFactory;
import com.mirafen.biff.DrawableObject;
import com.mirafen.biff.DrawingDocument;
import com.mirafen.biff.Renderer;
import com.mirafen.biff.TextObject;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Span;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A drawing cell in a sheet that keeps its format, bounds, note and the views that show it; most
 * changes go through the sheet environment and then tell those views.
 */
public class FormattedCell extends PropertyTable {
    private static final QueueHolder queueHolder = new QueueHolder();
    boolean changed = false;
    private RefNode refHead = null;
    Rect rect;
    boolean modified = false;
    private final SizedState ident;
    boolean visible;
    public PictureObject image;
    public DrawingDocument note;
    public short style;
    public short state = -1;
    private DrawingOptions bounds = new DrawingOptions();
    com.mirafen.textlayout.Rect extent = new com.mirafen.textlayout.Rect(0, 0, 21600, 21600);
    private Anchor hyperlink;
    public final Sheet sheet;
    private ShapeContainer row;
    public boolean owned;
    private byte[] rawBytes;
    private Renderer rawImage;
    private ColorIndex colorIndex;
    public Boolean cachedFlag1;
    public Boolean cachedFlag2;
    public String label1;
    public String label2;
    public String label3;
    private ArrayList refList;

    public ShapeType getShapeType() throws CellException {
        this.lock();
        try {
            return CellRefUtil.toShapeType(this.getStyleIndex());
        } finally {
            this.unlock();
        }
    }

    /**
     * lock is taken twice here, once directly and once inside getShapeType; both are released.
     */
    public boolean isSpecialType() {
        this.lock();
        try {
            return this.getShapeType() == ShapeTypes.SPECIAL;
        } catch (CellException e1) {
            return false;
        } finally {
            this.unlock();
        }
    }

    public ShapeMarker getFormat() {
        this.lock();
        ShapeMarker format = this.sheet.getEnv().getFormat(this.hyperlink);
        this.unlock();
        return format;
    }

    public void setFormat(ShapeMarker format) throws ModelException {
        this.lock();
        try {
            this.replaceHyperlink(this.sheet.getEnv().merge(this.hyperlink, format));
        } finally {
            this.unlock();
        }
    }

    public void lock() {
        this.sheet.lock();
    }

    public void unlock() {
        this.sheet.unlock();
    }

    protected FormattedCell(FormattedCell source, CopyInfo info) {
        super(source, info);
        this.visible = source.visible;
        this.sheet = (Sheet)CellRefUtil.copyValue((CellArray)source.sheet, info);
        this.image = (PictureObject)CellRefUtil.copyValue((CellArray)source.image, info);
        this.note = (DrawingDocument)CellRefUtil.copyValue((CellArray)source.note, info);
        this.row = (ShapeContainer)CellRefUtil.copyValue((CellArray)source.row, info);
        this.ident = (SizedState)CellRefUtil.copyValue((CellArray)source.ident, info);
        // Copies are always marked owned, whatever the source says; copyState then takes the
        // source value.
        this.owned = true;
    }

    protected FormattedCell(Sheet owner, Anchor format, short style) {
        // The new cell takes the snapshot's next index and its own clone of the given format, so
        // later changes to that format do not reach the cell.
        this(owner, owner.getSnapshot().nextFreeIndex(), owner.getCells(), style, false);
        this.setHyperlink((Anchor)format.clone(null));

    }

    protected FormattedCell(Sheet owner, int index, ShapeContainer parent, short style, com.mirafen.collation.ReadContext context) throws Exception {
        this(owner, index, parent, style, false);

    }

    protected FormattedCell(Sheet owner, int index, ShapeContainer parent, short style, boolean visible) {
        this.visible = visible;
        this.sheet = owner;
        this.style = style;
        this.row = parent;
        this.ident = new SizedState(index);
        this.owned = true;
    }

    @Override
    protected CellArray createCopy(CopyInfo info) {
        return new FormattedCell(this, info);
    }

    @Override
    protected void copyState(CopyableValue s, CopyInfo info) {
        FormattedCell source = (FormattedCell)s;
        this.image = (PictureObject)CellRefUtil.copyTo(source.image, info);
        this.note = (DrawingDocument)CellRefUtil.copyTo(source.note, info);
        this.style = source.style;
        this.state = source.state;
        this.extent.set(source.extent);
        this.hyperlink = (Anchor)CellRefUtil.copyTo(source.hyperlink, info);
        this.bounds.copy(source.bounds, info);
        super.copyState(s, info);
        this.row = (ShapeContainer)CellRefUtil.copyValue((CellArray)source.row, info);
        this.owned = source.owned;
        this.extraProtection.hidden = source.extraProtection.hidden;
        this.children.setLocked(source.children.isLocked());
    }

    public void copyFrom(FormattedCell source, CopyInfo info) {
        this.copyState(source, info);
    }

    /**
     * A cell with a parent marks the parent changed instead of itself.
     */
    void markChanged() {
        if (this.getRow() == null) {
            this.changed = true;
        } else {
            ((FormattedCell)this.getRow()).changed = true;
        }

    }

    void commitChange() {
        if (this.changed) {
            this.changed = true;
            this.modified = false;
        }

    }

    /**
     * If not changed, the views are invalidated and the cell is flagged modified.
     */
    void restoreChange() {
        if (this.changed) {
            this.changed = false;
        } else {
            this.onFinish();
            this.modified = true;
        }

    }

    public void commitSheet() throws ModelException, CellException {
        this.row.sendChildToBack(this);
    }

    public void saveCell() throws ModelException, CellException {
        this.sheet.getEnv().addCell(this);
        this.sheet.removeRecord(this);
    }

    public void removeCell() throws CellException {
        this.sheet.removeRecord(this);
    }

    /**
     * Registered with the environment before the views are invalidated and the enabled flag is
     * flipped; the views are marked dirty only after the flag changes.
     */
    public void clearCell() throws ModelException {
        this.sheet.getEnv().addCell(this);
        this.onFinish();
        this.bounds.toggleEnabled();
        this.notifyRefs();
    }

    public void resetCell() throws ModelException {
        this.sheet.getEnv().addCell(this);
        this.onFinish();
        this.bounds.toggleLocked();
        this.notifyRefs();
    }

    public short getState() {
        return this.state;
    }

    public com.mirafen.textlayout.Rect getBounds() {
        return new com.mirafen.textlayout.Rect(this.bounds.getOptions());
    }

    public Anchor loadHyperlink() {
        return this.getHyperlink(true);
    }

    /**
     * Passing true also removes the cell from the environment before returning the format.
     */
    public Anchor getHyperlink(boolean b) {
        if (b) {
            this.sheet.getEnv().discardCell(this);
        }

        return this.hyperlink;
    }

    public Anchor getHyperlink() {
        return this.hyperlink;
    }

    public PictureObject getImage() {
        return this.image;
    }

    public int getIndex() {
        return this.ident.getSize();
    }

    /**
     * A missing text is filled with the default text for the index before this one.
     */
    public String getText() {
        if (this.ident.getLabel() == null) {
            this.resetText();
        }

        return this.ident.getLabel();
    }

    /**
     * The new index is first mapped through the snapshot; it is stored only when the mapped value
     * differs from the current one.
     */
    public void setIndex(int index) {
        int cur = this.ident.getSize();
        if (index != cur) {
            int n;
            if ((n = this.sheet.getSnapshot().findFreeIndex(index)) != cur) {
                this.ident.setSize(n);
            }

        }
    }

    public void setText(String text) {
        this.ident.setLabel(text);
    }

    public String getDefaultName(int index) {
        return "";
    }

    public void resetText() {
        this.ident.setLabel(this.getDefaultName(this.getIndex() - 1));
    }

    protected CollationSource refQueueKey() {
        return this.workbook().getSource();
    }

    protected Workbook2 workbook() {
        return this.sheet.workbook;
    }

    public void setSpan(Span span) {
        this.sheet.getEnv().setSpan(this.hyperlink, span);
    }

    public void clipSpan(Span format) {
        this.sheet.getEnv().clipSpan(this.hyperlink, format);
    }

    public ShapeContainer getRow() {
        return this.row;
    }

    public short getStyleIndex() {
        return this.style;
    }

    public void setHyperlink(Anchor hyperlink) {
        this.hyperlink = hyperlink;
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // firstRef purges nodes already queued; a view collected since then is skipped.
        RefNode ref = this.firstRef();

        while(ref != null) {
            ShapeView view = ref.getView();
            // the view is laid out again (the handles of a selected object) and repainted
            if (view != null) {
                view.markDirty();
                view.invalidate();
            }
            ref = ref.getNext();
        }

    }

    public void notifyRefs() {
        RefNode ref = this.firstRef();

        while(ref != null) {
            ShapeView view = ref.getView();
            if (view != null) {
                view.markDirty();
            }
            ref = ref.getNext();
        }

        // The workbook is synced after every view is marked dirty.
        this.sheet.syncWorkbook();
    }

    /**
     * Any failure, including errors, is turned into false.
     */
    public boolean tryApply() {
        try {
            this.sheet.getEnv().applyCell(this, (short)0);
            return true;
        } catch (Throwable e1) {
            return false;
        }
    }

    public boolean isEditable() {
        return !this.getBit((short)119);
    }

    public boolean hasArrow() {
        return false;
    }

    public boolean isSpecialStyle() {
        return this.style == 4;
    }

    public boolean isOrphan() {
        return this.getRow() == null;
    }

    public boolean isDetached() {
        return this.isOrphan() || this.row.isOrphan();
    }

    public boolean hasExtras() {
        return this.hyperlink != null || this.bounds.hasBorders();
    }

    public boolean hasNote() {
        return this.note != null;
    }

    public String getNoteText() {
        return this.hasNote() ? this.note.getText() : null;
    }

    public void setRow(ShapeContainer row) {
        this.row = row;
    }

    /**
     * Only runs when hasArrow is true, which it never is in this class; subclasses that return
     * true get a note created on demand.
     */
    public void setNoteText(String text) {
        if (this.hasArrow()) {
            this.ensureNote();
            this.note.setText(text);
            this.notifyRefs();
        }

    }

    /**
     * Creating the note also sets property 139 to 2.
     */
    public void ensureNote() {
        if (!this.hasNote()) {
            this.note = this.sheet.getEnv().getDocument();
            this.setValue((short)139, 2);
        }

    }

    public boolean isModified() {
        return this.modified;
    }

    public boolean isBoundsSet() {
        return this.bounds.isEnabled();
    }

    public boolean isMerged() {
        return this.bounds.isLocked();
    }

    public void setEnabled(boolean enabled) {
        this.bounds.setEnabled(enabled);
    }

    public void setLocked(boolean locked) {
        this.setFlag((short)383, locked);
    }

    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean v) {
        this.visible = v;
    }

    public boolean hasContent() {
        return this.hasNote() || this.getBit(FormatWriter.FILLED) || this.getBit((short)447);
    }

    public short pickStyle(short style0, short style1, boolean flag) {
        if (style1 == 0 && style0 == 1) {
            style1 = style0;
        }

        return style1;
    }

    public void touch() {
        this.validate(true);
    }

    public void validate(boolean ensure) {
        if (ensure) {
            this.sheet.getEnv().validateCell(this);
        }

    }

    public void commitRow() throws ModelException, CellException {
        this.row.bringChildToFront(this);
    }

    public void setState(short s) {
        this.state = s;
        this.notifyRefs();
    }

    /**
     * Once the bounds have borders the format link is dropped; the two are kept from both being
     * set.
     */
    public void applyBounds(com.mirafen.textlayout.Rect bounds) {
        this.bounds.applyFormat(bounds);
        if (this.bounds.hasBorders()) {
            this.hyperlink = null;
        }

    }

    public void setMargins(int left, int top, int right, int bottom) {
        this.bounds.setMargins(left, top, right, bottom);
        if (this.bounds.hasBorders()) {
            this.hyperlink = null;
        }

    }

    /**
     * Order matters: the cell is registered and its views invalidated before the old format is
     * dropped, the new format is copied in, then the cell is validated, the bounds reset and the
     * views marked dirty.
     */
    public void applyFormat(Anchor format) throws ModelException {
        this.sheet.getEnv().addCell(this);
        this.onFinish();
        this.sheet.getEnv().discardCell(this);
        if (this.hyperlink == null) {
            // The first format is cloned into the workbook context; later ones are copied into the
            // existing object.
            this.hyperlink = (Anchor)format.clone(this.sheet.workbook.getContext());
        } else {
            this.hyperlink.copy(format, this.sheet.workbook.getContext());
        }

        this.sheet.getEnv().validateCell(this);
        this.bounds.reset();
        this.notifyRefs();
    }

    public void replaceHyperlink(Anchor hyperlink) throws ModelException {
        this.sheet.getEnv().addCell(this);
        this.onFinish();
        this.sheet.getEnv().discardCell(this);
        this.hyperlink = hyperlink;
        this.sheet.getEnv().validateCell(this);
        this.bounds.reset();
        this.notifyRefs();
    }

    public double getRotation() {
        return this.bounds.getAngle();
    }

    public void setRotation(double rotation) {
        this.onFinish();
        this.bounds.setAngle(rotation);
        this.notifyRefs();
    }

    public void setRotationDegrees(double degrees) {
        this.onFinish();
        this.bounds.setDegrees(degrees);
        this.notifyRefs();
    }

    public int getAlignment() {
        return this.getRaw((short)904);
    }

    public void setAlignment(int value) {
        this.setValue((short)904, value);
    }

    public void addListener(ShapeMoveListener listener) throws ModelException, CellException {
    }

    public boolean isWrapped() {
        return this.getBit((short)507);
    }

    public boolean isLocked() {
        return this.getBit((short)383);
    }

    public boolean isHidden() {
        return this.getBit((short)380);
    }

    boolean hasRefs() {
        return false;
    }

    boolean isSupported() {
        return true;
    }

    /**
     * The node links itself at the head of the list in its constructor, so no assignment is needed
     * here.
     */
    public void addRef(ShapeView view) {
        this.purgeRefs();
        new RefNode(view);
    }

    /**
     * If the view has no node this throws a NullPointerException.
     */
    public void removeRef(ShapeView view) {
        this.purgeRefs();
        this.findRef(view).unlink();
    }

    RefNode firstRef() {
        this.purgeRefs();
        return this.refHead;
    }

    public void flushImage() {
        if (this.hasNote()) {
            this.note.flush();
        }

    }

    public DrawingOptions getPropertyBag() {
        return this.bounds;
    }

    private RefNode findRef(ShapeView view) {
        RefNode node = this.refHead;

        while(node != null) {
            if (view == node.get()) {
                return node;
            }

            node = node.next;
        }

        return null;
    }

    // Unlinks nodes whose views have already been garbage collected.
    private void purgeRefs() {
        ReferenceQueue queue = this.refQueue();

        RefNode node;
        while((node = (RefNode)queue.poll()) != null) {
            node.unlink();
        }

    }

    private ReferenceQueue refQueue() {
        // One reference queue is kept per collation source, so all cells sharing a source purge
        // one shared queue.
        return (ReferenceQueue)queueHolder.get(this.refQueueKey());
    }

    public byte[] getRawBytes() {
        return this.rawBytes;
    }

    public Renderer getRawImage() {
        return this.rawImage;
    }

    public void setRaw(byte[] bytes, Renderer r) {
        this.rawBytes = bytes;
        this.rawImage = r;
    }

    /**
     * A non-empty color index takes precedence over the raw value of property 385.
     */
    public int getFillColor() {
        if (this.colorIndex != null && !this.colorIndex.isEmpty()) {
            return this.colorIndex.getValue();
        } else {
            int raw = this.getRaw(FormatWriter.FILL_COLOR);
            return CellRefUtil.remapIndex(this.sheet.workbook.document.getPalette(), raw, raw);
        }
    }

    public int getLineColor() {
        int n = this.getRaw((short)448);
        return CellRefUtil.remapIndex(this.sheet.workbook.document.getPalette(), n, n);
    }

    public int getLineWidth() {
        return this.getRaw((short)459);
    }

    public FormattedCell.CellAccessor newAccessor() {
        return new FormattedCell.CellAccessor();
    }

    public ArrayList getRefList() {
        if (this.refList == null) {
            this.refList = new ArrayList();
        }

        return this.refList;
    }

    /**
     * The object as the sheet model sees it (its kind, z-order and the cell record that keeps it
     * in the sheet's index); made when the object is added to a sheet.
     */
    public DrawableObject drawable;

    /**
     * The text of the object; null for objects without text.
     */
    public TextObject text;

    /**
     * A protection option of the object that its property table does not hold.
     */
    public static class ObjectLock {
        public boolean hidden;

        public boolean isLocked() {
            return hidden;
        }

        public void setLocked(boolean locked) {
            this.hidden = locked;
        }
    }

    /**
     * The lock of the object's text (objects that hold text, see hasExtraProtection).
     */
    public final ObjectLock extraProtection = new ObjectLock();

    /**
     * The lock of the values the object holds (set with the object's placement options).
     */
    public final ObjectLock children = new ObjectLock();

    /**
     * What keeps the object in step with the cells it shows when the workbook recalculates; null
     * for an object that shows no cells.
     */
    public com.mirafen.biff.CellProtection protection;

    /**
     * True for an object that holds text, whose text has a lock of its own.
     */
    public boolean hasExtraProtection() {
        return this.text != null;
    }

    private byte[] linkData;
    private com.mirafen.biff.FormulaSource link;

    /**
     * Links the text of the object to a cell: the formula as stored in the file and as parsed.
     */
    public void setFormula(byte[] raw, com.mirafen.biff.FormulaSource formula) {
        this.linkData = raw;
        this.link = formula;
    }

    /**
     * False for objects the user can not edit (internal objects of the sheet).
     */
    public boolean editable = true;

    /**
     * The handles of a selected object resize it.
     */
    public boolean resizable = true;

    /**
     * The key the view stores the selection state of the object under.
     */
    public final Object key = new Object();

    private boolean selected;
    private boolean removed;
    private boolean internal;

    public Anchor getAnchor() {
        return this.hyperlink;
    }

    public Anchor getHandle() {
        return this.hyperlink;
    }

    /**
     * The anchor to base a new anchor of the object on; copy gives a copy of it.
     */
    public Anchor resolveAnchor(boolean copy) {
        if (copy && this.hyperlink != null) {
            return (Anchor)this.hyperlink.clone(null);
        }
        return this.hyperlink;
    }

    /**
     * Moves the object to the anchor; it leaves any group rectangle and its views are rebuilt.
     */
    public void setAnchor(Anchor anchor) {
        this.onFinish();
        this.sheet.getEnv().discardCell(this);
        this.hyperlink = anchor;
        this.bounds.reset();
        this.sheet.getEnv().validateCell(this);
        this.notifyRefs();
    }

    /**
     * True if the object lies on the sheet by an anchor (not only by its place in a group).
     */
    public boolean isAnchored() {
        return this.hyperlink != null;
    }

    /**
     * True if the object is in the sheet's index of objects: an anchored object at the top level.
     */
    public boolean isIndexed() {
        return this.hyperlink != null && this.isTopLevel();
    }

    public boolean isGroup() {
        return this.style == 4;
    }

    public boolean isPicture() {
        return this.style == 3;
    }

    /**
     * True if the object lies directly in the object list of its sheet.
     */
    public boolean isTopLevel() {
        return this.row != null && this.row == this.sheet.getCells();
    }

    /**
     * True if the object lies in a group.
     */
    public boolean isGrouped() {
        return this.row != null && this.row != this.sheet.getCells();
    }

    /**
     * True while the object belongs to its sheet (directly or through groups that do).
     */
    public boolean isAttached() {
        if (this.row == null || this.removed) {
            return false;
        }
        return this.row.indexOf(this) >= 0 && this.row.isAttached();
    }

    /**
     * True if the size and scale of the object can be set: it lies on the sheet by an anchor.
     */
    public boolean isEligible() {
        return this.hyperlink != null;
    }

    /**
     * True if the object has no place on its sheet (neither in its sheet nor in a group).
     */
    public boolean isError() {
        return this.isDetached() || (this.hyperlink == null && !this.bounds.hasBorders());
    }

    public boolean isRotatable() {
        return this.style == 1 || this.style == 3;
    }

    /** flips the object horizontally (true) or not */
    public void setFlipHorizontal(boolean flip) {
        this.bounds.setEnabled(flip);
        this.notifyRefs();
    }

    /** flips the object vertically (true) or not */
    public void setFlipVertical(boolean flip) {
        this.bounds.setLocked(flip);
        this.notifyRefs();
    }

    public boolean canFlip() {
        return this.style == 1 || this.style == 3;
    }

    /** true while a window of its layer has the object selected (SelectionSet) */
    public boolean isSelected() {
        return this.sheet != null && this.sheet.isSelected(this);
    }

    public void setSelected(boolean selected) {
        if (this.selected != selected) {
            this.selected = selected;
            this.notifyRefs();
        }
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void markRemoved(boolean removed) {
        this.removed = removed;
    }

    /**
     * An internal object is kept by the sheet for itself: it is not saved and not edited.
     */
    public void setInternal(boolean internal) {
        this.internal = internal;
        this.editable = !internal;
    }

    public boolean isPersistent() {
        return !this.internal;
    }

    public String getName() {
        return this.ident.getLabel() != null ? this.ident.getLabel() : this.getDefaultName(this.getIndex() - 1);
    }

    public void setName(String name) {
        this.ident.setLabel(name);
    }

    public boolean hasText() {
        return this.text != null;
    }

    /**
     * Ends an edit of the object: the sheet indexes it again and its views are rebuilt.
     */
    public void commitEdit() {
        this.sheet.getEnv().commitCell(this);
        this.sheet.getEnv().validateCell(this);
        this.notifyRefs();
    }

    /**
     * Tells the listener that the object moved.
     */
    public void applyMove(ShapeMoveListener listener) {
        listener.shapeMoved(this);
    }

    /**
     * The size of the object in EMU.
     */
    public void readExtent(com.mirafen.textlayout.Span span) {
        if (this.hyperlink != null) {
            this.sheet.getEnv().clipSpan(this.hyperlink, span);
        } else {
            Rect r = this.bounds.getOptions();
            span.width = r.getWidth();
            span.height = r.getHeight();
        }
    }

    /**
     * The size of the object before it was scaled, in EMU; the base has no other size than its
     * extent.
     */
    public void readOffset(com.mirafen.textlayout.Span origin) {
        this.readExtent(origin);
    }

    /**
     * True if the object is printed with the sheet.
     */
    boolean isPrintable() {
        return this.getBit((short) 959);
    }

    private static class QueueHolder extends ValueFactory {
        @Override
        protected Object create(CollationSource key) {
            return new ReferenceQueue();
        }
    }

    public class CellAccessor {
        protected CellAccessor() {
        }

        public void setText(String text) {
            FormattedCell.this.setText(text);
        }

        public void setIndex(int index) {
            FormattedCell.this.setIndex(index);
        }

        public int getStyleIndex() {
            return FormattedCell.this.getStyleIndex();
        }

        /**
         * State 3 reads as 0 and cannot be changed through the accessor.
         */
        public int getState() {
            if (FormattedCell.this.state == 3) {
                return 0;
            } else {
                return FormattedCell.this.getState();
            }
        }

        public void setState(short s) {
            if (FormattedCell.this.state != 3) {
                FormattedCell.this.setState(s);
            }
        }

        public int getBwMode() {
            return FormattedCell.this.getRaw((short)772);
        }

        public void setBwMode(int s) {
            FormattedCell.this.setValue((short)772, s);
        }

        public boolean isFilled() {
            return FormattedCell.this.getBit(FormatWriter.FILLED);
        }

        public void setFilled(boolean flag) {
            FormattedCell.this.setFlag(FormatWriter.FILLED, flag);
        }

        public int getFillColor() {
            int raw = FormattedCell.this.getRaw(FormatWriter.FILL_COLOR);
            return CellRefUtil.remapIndex(FormattedCell.this.sheet.workbook.document.getPalette(), raw, raw);
        }

        /**
         * Fill colours are stored encoded through the palette, and setting one also sets flag 443 so
         * the value counts as present.
         */
        public void setFillColor(int s) {
            s = CellRefUtil.encodeIndex(FormattedCell.this.sheet.workbook.document.getPalette(), s);
            FormattedCell.this.setValue(FormatWriter.FILL_COLOR, s);
            this.setFilled(true);
        }

        public boolean isLineVisible() {
            return FormattedCell.this.getBit((short)508);
        }

        public void setLineVisible(boolean flag) {
            FormattedCell.this.setFlag((short)508, flag);
        }

        /**
         * The line colour is stored in property 448 and also sets flag 508, as the line width and
         * miter limit setters do.
         */
        public void setLineColor(int h) {
            h = CellRefUtil.encodeIndex(FormattedCell.this.sheet.workbook.document.getPalette(), h);
            FormattedCell.this.setValue((short)448, h);
            this.setLineVisible(true);
        }

        public int getLineWidth() {
            return FormattedCell.this.getRaw((short)459);
        }

        public void setLineWidth(int s) {
            FormattedCell.this.setValue((short)459, s);
            this.setLineVisible(true);
        }

        public int getMiterLimit() {
            return FormattedCell.this.getRaw((short)460);
        }

        public void setMiterLimit(int s) {
            FormattedCell.this.setValue((short)460, s);
            this.setLineVisible(true);
        }

        public double getAlpha() {
            return FormattedCell.this.getFloat((short)386);
        }

        public void setAlpha(double alpha) {
            FormattedCell.this.setFloat((short)386, alpha);
        }

        public DrawingOptions getProperties() {
            return FormattedCell.this.getPropertyBag();
        }
    }

    // Weakly held node of the doubly linked list of views showing this cell.
    class RefNode extends WeakReference {
        private RefNode prev;
        private RefNode next;

        ShapeView getView() {
            return (ShapeView)this.get();
        }

        RefNode getNext() {
            return this.next;
        }

        /**
         * Safe to call twice; both links are cleared, so a second call changes nothing unless the
         * node is the head.
         */
        void unlink() {
            if (FormattedCell.this.refHead == this) {
                FormattedCell.this.refHead = this.next;
            }

            if (this.prev != null) {
                this.prev.next = this.next;
            }

            if (this.next != null) {
                this.next.prev = this.prev;
            }

            this.next = null;
            this.prev = null;
        }

        /**
         * Registered with the shared queue so the node can be unlinked once its view is collected.
         */
        RefNode(ShapeView view) {
            super(view, FormattedCell.this.refQueue());
            this.next = FormattedCell.this.refHead;
            if (this.next != null) {
                this.next.prev = this;
            }

            FormattedCell.this.refHead = this;
        }
    }
}
