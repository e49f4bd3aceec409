/*
 * Holds a kind code, an address string and an optional display name together with the set of
 * rectangles they cover on one sheet. The rectangles live in a RegionList, and each is a
 * RegionView record that the sheet's spatial index can find. Setting a range first gathers this
 * object's own rectangles that touch or adjoin it and removes them through mergeRegions/addRegion.
 * It then re-adds their normalized union, so neighbouring rectangles are combined. Whole-object
 * copies go through createInstance/copyState, and per-rectangle copies go through RegionView's
 * cloneWith, copyAt and copyWith. formatAddress turns the stored address into display form,
 * resolving relative file or URL paths against the book's base directory or the folder of its file
 * path.
 */
package com.mirafen.biff.region;

import com.mirafen.CellException;
import com.mirafen.textlayout.SpatialIndex;
import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CellRecord;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Described;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetRegion;
import com.mirafen.collation.AbstractValue;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

public class MergedRegion extends AbstractValue
{
    /**
     * Working Range shared by RegionView.copyAt and findSibling; both overwrite it before reading
     * it.
     */
    private final Range span;
    private final Sheet2 sheet;
    /**
     * The rectangles owned by this object, each a RegionView whose getLink() returns this object.
     */
    private final RegionList regions;
    /**
     * Drives getLevel, formatAddress and the anchor kind of every view; a bare instance starts at
     * 0.
     */
    private int kind;
    private String address;
    private String displayName;
    /**
     * Built lazily by getInfo; as a transient field it is rebuilt on the next call after
     * deserialization.
     */
    private transient RegionInfo info;

    /**
     * Exposes the outer object through Described; each getter reads the outer fields live, so
     * later setters show through.
     */
    public class RegionInfo implements Described
    {
        private MergedRegion getRegion()
        {
            return MergedRegion.this;
        }

        public int getId()
        {
            return getRegion().getKind();
        }

        public String getName()
        {
            return getRegion().getAddress();
        }

        public String getTitle()
        {
            return getRegion().getDisplayName();
        }

        public String getDescription()
        {
            return getRegion().describe();
        }

        protected RegionInfo()
        {
        }
    }

    /**
     * Typed nested array of MergedRegion; setItems keeps a typed alias of the array the base class
     * stores.
     */
    public static class RegionArray extends NestedArray
    {
        private MergedRegion items[];

        @Override
        public CellArray newInstance(CopyInfo copyinfo)
        {
            // The copy info is ignored; the result is always a new empty array.
            return new RegionArray();
        }

        @Override
        protected void setItems(Object aobj[])
        {
            super.setItems(aobj);
            items = (MergedRegion[])aobj;
        }

        public RegionArray()
        {
            super(MergedRegion.class);
        }
    }

    /**
     * One rectangle of the outer object stored as a sheet record; the copy, detach and split
     * callbacks all map back to that owner.
     */
    public class RegionView extends SheetRegion
    {
        private MergedRegion getLink()
        {
            return MergedRegion.this;
        }

        @Override
        protected CopyableValue cloneWith(CopyInfo copyinfo)
        {
            CopyContext copycontext = (CopyContext)copyinfo;
            // The copy stays on the source sheet unless the context names a target sheet or book,
            // in which case the target sheet is used.
            Sheet2 sheet1 = !copycontext.hasTargetSheet() && !copycontext.hasTargetBook() ? getLink().getSheet() : copycontext.getTargetSheet();
            // Only a copy onto the owner's own sheet is duplicated here; any other target returns
            // null.
            if(sheet1 == getLink().getSheet())
            {
                MergedRegion mergedregion = new MergedRegion(sheet1);
                mergedregion.copy(getLink(), copyinfo);
                sheet1.addMergedRegion(mergedregion);
                // This returns the first rectangle of the new copy.
                return mergedregion.getFirstRegion();
            } else
            {
                return null;
            }
        }

        @Override
        public CellRecord copyAt(CopyInfo copyinfo, int i, int j)
        {
            CopyContext copycontext = (CopyContext)copyinfo;
            Sheet2 sheet1 = !copycontext.hasTargetSheet() && !copycontext.hasTargetBook() ? getLink().getSheet() : copycontext.getTargetSheet();
            // Same target rule as cloneWith; on the same sheet the owner is duplicated and its
            // first rectangle is placed at i, j.
            if(sheet1 == getLink().getSheet())
            {
                MergedRegion mergedregion = new MergedRegion(sheet1);
                mergedregion.copy(getLink(), copyinfo);
                mergedregion.getFirstRegion().setPosition(i, j);
                // The position is set before the sheet registers the copy, so the sheet sees the
                // placed rectangle.
                sheet1.addMergedRegion(mergedregion);
                return mergedregion.getFirstRegion();
            }
            // on another sheet a new region is created at the shifted position
            MergedRegion.this.span.set(getRange());
            MergedRegion.this.span.shift(i, j);
            try
            {
                // The new owner on the target sheet carries this owner's address, kind and display
                // name; only its first rectangle is returned.
                RegionView regionview = sheet1.createMergedRegion(MergedRegion.this.span.getTop2(), MergedRegion.this.span.getLeft(), MergedRegion.this.span.getBottom(), MergedRegion.this.span.getRight(), MergedRegion.this.address, MergedRegion.this.kind, MergedRegion.this.displayName).getFirstRegion();
                regionview.clearRange(sheet1, true);
                return regionview;
            }
            catch(CellException _ex)
            {
                // A failed creation yields null instead of a copy.
                return null;
            }
        }

        @Override
        public CellRecord copyWith(CopyInfo copyinfo)
        {
            CopyContext copycontext = (CopyContext)copyinfo;
            Range range = getRange();
            // Builds nothing: it returns the first span of the first region already linked to the
            // same range on the target sheet.
            return (RegionView)copycontext.getTargetSheet().selectLinks(range).getRegion(0).spanAt(0);
        }

        @Override
        public boolean hasProperty(short word0)
        {
            // True only when the base answer holds and the argument has bit 4 set; without that
            // bit the answer is always false.
            return super.hasProperty(word0) && (word0 & 4) != 0;
        }

        @Override
        public boolean removeProperty(short word0)
        {
            // As with hasProperty, but with bit 1: both the base removal and that bit are needed
            // for true.
            return super.removeProperty(word0) && (word0 & 1) != 0;
        }

        @Override
        protected void onDetach()
        {
            // The rectangle is dropped from the owner's list if still present, and then the sheet
            // is asked to remove the whole owner.
            if(MergedRegion.this.regions.includesRect(this))
                MergedRegion.this.regions.removeRange(this);
            getLink().getSheet().removeMergedRegion(getLink());
        }

        @Override
        protected Range.RangeArray computeChildren(int i, int j, int k, int l)
        {
            // The pieces of this rectangle left after cutting out i..l become new rectangles of
            // the same owner.
            Range.RangeArray rangearray = getRange().subtractRect(i, j, k, l);
            // The owner's list first loses this rectangle's area, so afterwards only the pieces
            // added below cover it.
            MergedRegion.this.regions.subtractRect(getRange());
            MergedRegion mergedregion = getLink();
            int count = rangearray.size();
            Range.RangeArray rangearray1 = new Range.RangeArray();
            for(int j1 = 0; j1 < count; j1++)
            {
                Range range = rangearray.getRange(j1);
                rangearray1.add((Object)mergedregion.spanFor(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight()));
            }

            return rangearray1;
        }

        @Override
        protected CellRecord findSibling()
        {
            // Normalizes the owner's rectangles and answers only when one rectangle remains; that
            // one is returned if it contains this range, otherwise the result is null.
            MergedRegion.this.span.set(getRange());
            MergedRegion.this.regions.normalize();
            if(MergedRegion.this.count() > 1)
                return null;
            else
                return MergedRegion.this.findContaining(MergedRegion.this.span);
        }

        private RegionView(Sheet2 sheet1, int i, int j, int k, int l)
        {
            super(sheet1, i, j, k, l, TYPE, 272);
        }

        /** a merged area (kind -1) is a cell region, the kind the sheet's merged-cell lookups find */
        @Override
        public SpatialIndex.Entry.Anchor getAnchorType()
        {
            return getLink().kind == -1 ? CELL_KIND : super.getAnchorType();
        }

    }

    /**
     * Walks the sheet's spatial-index entries of the owner's anchor kind over the whole grid and
     * yields only views linked to this owner; callers must close() it.
     */
    private class RegionIterator
    {
        private final SpatialIndex.Result entries;
        private RegionView next;

        private RegionView findNext()
        {
            while(entries.hasNext())
            {
                RegionView regionview = (RegionView)entries.next();
                if(regionview.getLink() == MergedRegion.this)
                    return regionview;
            }
            return null;
        }

        protected boolean hasNext()
        {
            return next != null;
        }

        protected RegionView next()
        {
            RegionView regionview = next;
            next = findNext();
            return regionview;
        }

        protected void close()
        {
            entries.close();
        }

        RegionIterator()
        {
            // Kind -1 searches the cell-kind entries, matching getAnchorType; 1048575 and 16383
            // equal 0xfffff and 0x3fff, the last row and column that applyRange caps at.
            entries = MergedRegion.this.sheet.cellGrid.spanOf(kind == -1 ? RegionView.CELL_KIND : RegionView.TYPE, 0, 0, 1048575, 16383);
            // One element is fetched ahead, so hasNext is only a null test and next() returns the
            // held element and advances.
            next = findNext();
        }
    }

    /**
     * Region whose new ranges are views of this owner, and whose removals also clear a dirty view
     * from the sheet.
     */
    private class RegionList extends Region
    {
        @Override
        protected Range newRange()
        {
            return MergedRegion.this.newDefaultRegion();
        }

        @Override
        protected void removeRange(Range range)
        {
            super.removeRange(range);
            RegionView regionview = (RegionView)range;
            // clearRange is called with false here; addRegion makes its own call with true first
            // when asked to.
            if(regionview.isDirty2())
                regionview.clearRange(MergedRegion.this.getSheet(), false);
        }

    }

    /**
     * Bare instance with no rectangles, kind 0 and null address and name, used as the target when
     * copying.
     */
    protected MergedRegion(Sheet2 sheet1)
    {
        span = new Range();
        sheet = sheet1;
        regions = new RegionList();
    }

    /**
     * i, j, k, l are top, left, bottom and right, the same order that setBounds passes on.
     */
    public MergedRegion(Sheet2 sheet1, int i, int j, int k, int l, int i1, String s, 
            String s1)
    {
        this(sheet1);
        // The rectangle is applied before kind, address and name are assigned, so the views are
        // placed while those fields are still unset.
        setRange(i, j, k, l);
        kind = i1;
        address = s;
        displayName = s1;
        // Runs after address is set, because it may write the address into the top-left cell.
        registerName();
    }

    @Override
    public CellArray createInstance(CopyInfo copyinfo)
    {
        CopyContext copycontext = (CopyContext)copyinfo;
        // Same target-sheet rule as RegionView.cloneWith; copyState fills in the contents
        // afterwards.
        Sheet2 sheet1 = !copycontext.hasTargetSheet() && !copycontext.hasTargetBook() ? getSheet() : copycontext.getTargetSheet();
        return new MergedRegion(sheet1);
    }

    @Override
    public void copyState(CopyableValue copyablevalue, CopyInfo copyinfo)
    {
        MergedRegion mergedregion = (MergedRegion)copyablevalue;
        // Copies the three value fields and the rectangle list, then lets the base class copy its
        // own state.
        kind = mergedregion.kind;
        address = mergedregion.address;
        displayName = mergedregion.displayName;
        regions.copy(mergedregion.regions, copyinfo);
        super.copyState(copyablevalue, copyinfo);
    }

    @Override
    public boolean equals(CopyableValue copyablevalue)
    {
        // Only kind, address and display name are compared, so two owners over different areas or
        // sheets with equal values are equal.
        MergedRegion mergedregion = (MergedRegion)copyablevalue;
        return kind == mergedregion.kind && StringUtil.isEqual(address, mergedregion.address) && StringUtil.isEqual(displayName, mergedregion.displayName);
    }

    public Sheet2 getSheet()
    {
        return sheet;
    }

    private final int count()
    {
        return regions.size();
    }

    private Range spanAt(int i)
    {
        return regions.rangeAt(i);
    }

    protected boolean overlaps(int i, int j, int k, int l)
    {
        return regions.overlaps(i, j, k, l);
    }

    public RegionView getFirstRegion()
    {
        return (RegionView)spanAt(0);
    }

    public RangeBase getBounds()
    {
        return regions.bounds();
    }

    /**
     * Moves the whole area: addBounds removes the rectangles within the current bounds, setBounds
     * applies the new one, and the sheet registers this object again.
     */
    protected void reposition(RangeBase rangebase)
    {
        addBounds(getBounds());
        setBounds(rangebase);
        getSheet().addMergedRegion(this);
    }

    /**
     * Text after the last '#': "a.xls#Sheet1!A1" gives "Sheet1!A1", while "a.xls#" or a string
     * without '#' gives null.
     */
    protected static String getFragment(String s)
    {
        int i = s.lastIndexOf("#");
        if(i < 0)
            return null;
        String s1 = s.substring(i + 1);
        if(s1.length() < 1)
            return null;
        else
            return s1;
    }

    /**
     * Text between the first '[' and the first ']': "[book.xls]Sheet1!A1" gives "book.xls", and
     * "[]A1" or a string without brackets gives null.
     */
    protected static String getSheetName(String s)
    {
        int i = s.indexOf("[");
        if(i < 0)
            return null;
        int j = s.indexOf("]");
        if(j < 0 || j - i <= 1)
            return null;
        else
            return s.substring(i + 1, j);
    }

    private static String stripSheetName(String s)
    {
        String s1 = getSheetName(s);
        // "[book.xls]Sheet1!A1" becomes "Sheet1!A1"; a string without a sheet name comes back
        // unchanged.
        return s1 == null ? s : s.substring(s.indexOf("]") + 1);
    }

    /**
     * Text before the last '#': "a.htm#top" gives "a.htm", "#top" gives null, and a string without
     * '#' is returned as is.
     */
    public static String stripFragment(String s)
    {
        int i = s.lastIndexOf("#");
        if(i < 0)
            return s;
        String s1 = s.substring(0, i);
        if(s1.length() < 1)
            return null;
        else
            return s1;
    }

    /**
     * Replaces every occurrence as plain text, searching again from the start after each
     * replacement; equal s1 and s2 return the input at once.
     */
    protected static String replaceAll(String s, String s1, String s2)
    {
        if(s1.equals(s2))
            return s;
        int i = s.indexOf(s1);
        int j = s1.length();
        for(; i >= 0; i = s.indexOf(s1))
            s = s.substring(0, i) + s2 + s.substring(i + j);

        return s;
    }

    // joins two path parts so that exactly one separator stands between them
    private static String joinPath(String s, String s1, String s2)
    {
        // flag says s ends with the separator and flag1 says s1 starts with it; with "/", "a/"+"b"
        // and "a"+"/b" are joined as they are, "a"+"b" gives "a/b", and "a/"+"/b" drops one slash
        // to give "a/b".
        int i = s2.length();
        boolean flag = s.length() - i == s.lastIndexOf(s2);
        boolean flag1 = 0 == s1.indexOf(s2);
        if(flag ^ flag1)
            return s + s1;
        if(!flag)
            return s + s2 + s1;
        else
            return s + s1.substring(i);
    }

    /**
     * Gives an absolute path for s with any #fragment re-appended, or null when neither the base
     * directory nor the book's file path gives one.
     */
    private static String resolveFile(Sheet2 sheet1, String s)
    {
        String s1 = "";
        String s2 = MergedRegion.getFragment(s);
        if(s2 != null)
        {
            s1 = "#" + s2;
            s = stripFragment(s);
        }
        // Both slash styles become the platform separator, so the joins below work on one
        // separator.
        s = replaceAll(s, "\\", File.separator);
        s = replaceAll(s, "/", File.separator);
        String s3 = sheet1.getBook().getBaseDirectory();
        if(s3 != null)
        {
            s3 = replaceAll(s3, "\\", File.separator);
            s3 = replaceAll(s3, "/", File.separator);
            try
            {
                File file = new File(joinPath(s3, s, File.separator));
                // The base-directory result is used if the file exists, or unconditionally when
                // the book has no file path to fall back on.
                if(file.exists() || sheet1.getBook().getFilePath() == null)
                    return file.getAbsolutePath() + s1;
            }
            catch(Exception _ex) { }
        }
        String s4 = sheet1.getBook().getFilePath();
        if(s4 != null)
        {
            s4 = replaceAll(s4, "\\", File.separator);
            s4 = replaceAll(s4, "/", File.separator);
            // The folder is the text before the last separator; a file path without a separator
            // falls through to null.
            int j = s4.lastIndexOf(File.separator);
            if(j >= 0)
            {
                s4 = s4.substring(0, j);
                try
                {
                    File file1 = new File(joinPath(s4, s, File.separator));
                    // No existence check is made here; fileExists does that on the returned path.
                    return file1.getAbsolutePath() + s1;
                }
                catch(Exception _ex)
                {
                    return null;
                }
            }
        }
        return null;
    }

    protected static boolean fileExists(Sheet2 sheet1, String s)
    {
        // True only when resolveFile gives a path and that file exists; any exception reads as
        // false.
        String s1 = MergedRegion.resolveFile(sheet1, s);
        if(s1 == null)
            return false;
        try
        {
            File file = new File(s1);
            if(file == null || !file.exists())
                return false;
            else
                return true;
        }
        catch(Exception _ex)
        {
            return false;
        }
    }

    /**
     * URL counterpart of resolveFile using '/' separators; it falls back to the book file's folder
     * and finally to the normalized input.
     */
    private static String resolveUrl(Sheet2 sheet1, String s)
    {
        String s1 = "";
        String s2 = getFragment(s);
        if(s2 != null)
        {
            s1 = "#" + s2;
            s = stripFragment(s);
        }
        s = replaceAll(s, "\\", "/");
        s = replaceAll(s, File.separator, "/");
        String s3 = sheet1.getBook().getBaseDirectory();
        if(s3 != null)
        {
            s3 = replaceAll(s3, "\\", "/");
            s3 = replaceAll(s3, File.separator, "/");
            String s4 = joinPath(s3, s, "/");
            // With no file path to fall back on, the base-directory join is returned without
            // opening it.
            if(sheet1.getBook().getFilePath() == null)
                return s4 + s1;
            // the base-relative address is used only if it can be opened
            try
            {
                URL url = new URL(s4);
                InputStream inputstream = url.openStream();
                if(inputstream != null)
                {
                    // The stream is opened only as a test and is closed at once.
                    inputstream.close();
                    return s4 + s1;
                }
            }
            catch(Exception _ex) { }
        }
        String s5 = sheet1.getBook().getFilePath();
        if(s5 != null)
        {
            s5 = replaceAll(s5, "\\", "/");
            s5 = replaceAll(s5, File.separator, "/");
            int i = s5.lastIndexOf("/");
            if(i >= 0)
            {
                s5 = s5.substring(0, i);
                return joinPath(s5, s, "/") + s1;
            }
        }
        // Last fallback: the slash-normalized input with its fragment.
        return s + s1;
    }

    /**
     * Kind 0 gives 0, kinds 1 and 2 give 1, kinds 3 and 4 give 2, and kind 5 gives 3; any other
     * kind, including -1, gives -1.
     */
    public int getLevel()
    {
        switch(kind)
        {
        case 0:
            return 0;

        case 1:
        case 2:
            return 1;

        case 3:
        case 4:
            return 2;

        case 5:
            return 3;
        }
        return -1;
    }

    /**
     * Each kind has its own display form; kinds without a case, and kind 0 without a bracketed
     * name, return the address as stored.
     */
    public String formatAddress()
    {
        switch(kind)
        {
        case 0:
            // For example, "[book.xls]Sheet1!A1", with book.xls found by resolveFile, becomes "["
            // + absolute path + "]Sheet1!A1".
            String s = getSheetName(address);
            if(s != null)
                if(MergedRegion.fileExists(getSheet(), s))
                {
                    String s1 = stripSheetName(address);
                    String s3 = MergedRegion.resolveFile(getSheet(), s);
                    return "[" + s3 + "]" + s1;
                } else
                {
                    // If the named file is missing, only the separators are changed to the
                    // platform separator.
                    String s2 = replaceAll(address, "\\", File.separator);
                    s2 = replaceAll(s2, "/", File.separator);
                    return s2;
                }
            // Reached when kind 0 has no bracketed name; the stored address is then returned
            // below.
            break;

        case 1:
            String s4 = replaceAll(address, File.separator, "/");
            s4 = replaceAll(s4, "\\", "/");
            return s4;

        case 2:
            return resolveUrl(getSheet(), address);

        case 3:
            String s5 = replaceAll(address, "\\", File.separator);
            s5 = replaceAll(s5, "/", File.separator);
            return s5;

        case 4:
            String s6 = MergedRegion.resolveFile(getSheet(), address);
            return s6 == null ? address : s6;
        }
        return address;
    }

    /**
     * A set display name wins; otherwise formatAddress runs, which may check files or open a URL
     * stream.
     */
    public String getName()
    {
        return displayName != null ? displayName : formatAddress();
    }

    public void setDisplayName(String s)
    {
        displayName = s;
    }

    public void setKind(int i)
    {
        kind = i;
    }

    public void setAddress(String s)
    {
        address = s;
    }

    /**
     * Writes the address into the top-left cell of the bounds only when that cell has no text; any
     * exception is swallowed, so the constructor still completes.
     */
    private void registerName()
    {
        try
        {
            Sheet2 sheet1 = getSheet();
            if(sheet1 != null)
            {
                RangeBase rangebase = getBounds();
                String s = sheet1.getCellText(rangebase.getTop2(), rangebase.getLeft());
                if(s == null || s.length() < 1)
                    sheet1.setCellText(rangebase.getTop2(), rangebase.getLeft(), address);
            }
        }
        catch(Exception _ex) { }
    }

    @Override
    public String toString()
    {
        return super.toString();
    }

    private Range spanFor(int i, int j, int k, int l)
    {
        // Adds the rectangle to this owner's list; applyRange casts the result to RegionView.
        return regions.addRangeDefault(i, j, k, l);
    }

    /**
     * Collects into a new RegionList each rectangle of this owner that intersects i..l, closing
     * the index result before returning.
     */
    private Region collectRegions(int i, int j, int k, int l)
    {
        Region region = new RegionList();
        RegionIterator regioniterator = new RegionIterator();
        while(regioniterator.hasNext())
        {
            RegionView regionview = regioniterator.next();
            if(regionview.intersects(i, j, k, l))
                region.addRect((RangeBase)regionview);
        }

        regioniterator.close();
        return region;
    }

    /**
     * Places one rectangle; with flag true it first merges with any of this owner's rectangles
     * that overlap or adjoin it.
     */
    private void applyRange(int i, int j, int k, int l, boolean flag)
    {
        Region region = null;
        if(flag && count() > 0)
        {
            // neighbours are searched in the rectangle grown by one cell on each side
            int i1 = i == 0 ? 0 : i - 1;
            // For example, a request for rows 5-7 and columns 2-3 searches rows 4-8 and columns
            // 1-4, and row 0 or column 0 is not reduced below 0.
            int j1 = j == 0 ? 0 : j - 1;
            int k1 = k == 0xfffff ? k : k + 1;
            int l1 = l == 0x3fff ? l : l + 1;
            region = collectRegions(i1, j1, k1, l1);
        }
        // With no neighbours, with flag false, or while the owner has no rectangles yet, one new
        // view is created and placed on the sheet.
        if(region == null || region.size() == 0)
        {
            RegionView regionview = (RegionView)spanFor(i, j, k, l);
            regionview.setRange(sheet, true);
        } else
        {
            // The found rectangles are removed first and the request is folded into them with
            // NORMALIZE. Each result is re-applied with flag false, so it is not merged a second
            // time.
            mergeRegions(region);
            region.addRange(i, j, k, l, Region.Mode.NORMALIZE);
            applyRegions(region, false);
        }
    }

    protected void setRange(int i, int j, int k, int l)
    {
        applyRange(i, j, k, l, true);
    }

    public void setBounds(RangeBase rangebase)
    {
        setRange(rangebase.getTop2(), rangebase.getLeft(), rangebase.getBottom(), rangebase.getRight());
    }

    /**
     * Despite the name, addRegion takes the area away from this owner; false only skips its own
     * clearRange call with true.
     */
    public void addBounds(RangeBase rangebase)
    {
        addRegion(rangebase, false);
    }

    private void applyRegions(Region region, boolean flag)
    {
        // Each rectangle is passed to applyRange with the given flag.
        Iterator iterator = region.getRanges().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            Range range = (Range)iterator.next();
            applyRange(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), flag);
        } while(true);
    }

    /**
     * Removes rangebase from this owner. An exact match is dropped directly, and with flag true a
     * dirty view is cleared first. Otherwise each intersecting rectangle is removed and its parts
     * outside rangebase are put back.
     */
    protected void addRegion(RangeBase rangebase, boolean flag)
    {
        RegionView regionview = findRegion(rangebase);
        if(regionview != null)
        {
            if(regionview.isDirty2() && flag)
                regionview.clearRange(getSheet(), flag);
            regions.removeRange(regionview);
        } else
        {
            Region region = collectRegions(rangebase.getTop2(), rangebase.getLeft(), rangebase.getBottom(), rangebase.getRight());
            mergeRegions(region);
            region.subtractRect(rangebase);
            applyRegions(region, false);
        }
    }

    /**
     * The entries come from collectRegions and so are this owner's own rectangles; each therefore
     * takes the exact-match path of addRegion, which ends the recursion.
     */
    private void mergeRegions(Region region)
    {
        Iterator iterator = region.getRanges().iterator();
        do
        {
            if(!iterator.hasNext())
                break;
            RangeBase rangebase = (RangeBase)iterator.next();
            addRegion(rangebase, true);
        } while(true);
    }

    public int getKind()
    {
        return kind;
    }

    public String getAddress()
    {
        return address;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String describe()
    {
        StringSink stringsink = new StringSink();
        stringsink.clear();
        RangeBase rangebase = getBounds();
        // The text is the bounding area of all rectangles, not each rectangle, as written by
        // CellReferenceUtil for this sheet.
        CellReferenceUtil.appendSheetArea(getSheet(), rangebase.getTop2(), rangebase.getLeft(), rangebase.getBottom(), rangebase.getRight(), true, true, true, true, false, stringsink);
        return stringsink.toString();
    }

    /**
     * First rectangle whose range equals rangebase exactly, or null.
     */
    private RegionView findRegion(RangeBase rangebase)
    {
        int i = count();
        for(int j = 0; j < i; j++)
        {
            RegionView regionview = (RegionView)spanAt(j);
            if(regionview.getRange().equalsRange(rangebase))
                return regionview;
        }

        return null;
    }

    /**
     * First rectangle whose range contains rangebase, in list order, or null.
     */
    private RegionView findContaining(RangeBase rangebase)
    {
        int i = count();
        for(int j = 0; j < i; j++)
        {
            RegionView regionview = (RegionView)spanAt(j);
            if(regionview.getRange().containsRange(rangebase))
                return regionview;
        }

        return null;
    }

    private RegionView newRegion(int i, int j, int k, int l)
    {
        return new RegionView(getSheet(), i, j, k, l);
    }

    /**
     * Used by RegionList.newRange; the view starts at 0,0,0,0.
     */
    private RegionView newDefaultRegion()
    {
        return newRegion(0, 0, 0, 0);
    }

    public Described getInfo()
    {
        if(info == null)
            info = new RegionInfo();
        return info;
    }

    /**
     * Accepts only a RegionInfo from getInfo; any other Described fails with a ClassCastException.
     */
    public static MergedRegion fromInfo(Described described)
    {
        return ((RegionInfo)described).getRegion();
    }


}
