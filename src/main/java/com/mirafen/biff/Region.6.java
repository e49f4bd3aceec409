package com.mirafen.biff;

import com.mirafen.GRObject;
import com.mirafen.collation.AccessException;
import com.mirafen.collation.ArrayContext;
import com.mirafen.collation.ArraySupport;
import com.mirafen.collation.Branch;
import com.mirafen.collation.ConstObject;
import com.mirafen.collation.Copies;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.Copyable;
import com.mirafen.collation.CopyableObject;
import com.mirafen.collation.Holder;
import com.mirafen.collation.ModelException;
import com.mirafen.collation.ModelObject;
import com.mirafen.collation.Options;
import com.mirafen.collation.Prototype;
import com.mirafen.collation.TypedArray;
import com.mirafen.drawing.Anchor;
import com.mirafen.drawing.FillContainer;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.ShapeMarker;
import com.mirafen.drawing.SheetAccess;
import com.mirafen.drawing.Workbook2;
import com.mirafen.geom.BorderTable;
import com.mirafen.textlayout.Rect;
import com.mirafen.geom.Size;
import com.mirafen.geom.SpatialIndex;

public class Region
    extends ModelObject
{  
  public com.mirafen.collation.TextBuffer  textBuffer;
  public Rect             formatTable;
  public BorderTable            borderTable;

  ColumnModel[]     columnModels;
  ColumnModel[]     auxFormats;
  ColumnModel[]     defaultFormats;
  boolean           recalcPending2;
  int[]            colWidths;
  short[]          columnFlags;
  
  private int mutationCount;
  
  int columnCount;

  public final ActiveCell workbook;
  int lastCol;
  int activeRow;
  int activeCol;
  int sheetIndex;
  
  public boolean locked;
  boolean calculating;
  
  private int cursorState;
  
  String   comment;
  String     sheetName2;

  public AxisModel columnInfo;
  public AxisModel colModel;
  // last id handed out to a drawing object
  int flags;;
    
  public final ConditionalRuleSet.ConditionalRuleSetArray dependencies;
  private Holder sheetHolder;
  private com.mirafen.collation.TypedArray rowCache;
  private TypedArray colCache;
  private final SheetItems sheetItems;
  public final TypedArray mergeRanges;
  public final RegionIndex cellGrid;
  public final RegionIndex colListeners;
  public GRObject       activeObject;
  private boolean          frozen;
  
  private class RecalcTask
      extends Selection.Task
    {
      @Override
      protected void run() {
        // dependents are only told when work was pending before the run
        int pending = pendingCount() > 0 ? 1 : 0;
        super.run();
        if (pending != 0) {
          Region.this.dependencies.invalidate();
        }
      }
    }
    
  public static class CellValidator
    {
      protected boolean validate(Selection selection, Selection.Range range) throws ModelException {
        // The range is added only when the selection does not already contain it. The method
        // always returns true.
        if (!selection.contains(range.firstRow(), range.firstCol(), range.lastRow(), range.lastCol())) {
          selection.add(range);
        } 
        return true;
      }
    }
 
    private class SheetAccessor 
      extends CopyableObject
      implements SheetAccess
    {
      Region region() {
        return Region.this;
      }
      
      public boolean hasCopy(CopyInfo info) {
        return Region.this.hasCopy(info);
      }

      public Copyable copyFor(CopyInfo info) {
        // An existing copy of the region supplies its own accessor, so each copied region keeps a
        // single accessor; a clone is made only when no copy exists yet.
        return Region.this.hasCopy(info) ? 
                      ((Region)Region.this.copyOf(info)).accessor() :
                      (SheetAccessor)clone(info);
      }
      
      public void addCopy(Copyable access, CopyInfo info) {
        Region.this.addCopy((Copyable)((SheetAccessor)access).region(), info);
      }

      @Override
      public Prototype newInstance(CopyInfo infoo) {
        // The copy info is bound to the sheet held for this region before the region itself is
        // instantiated.
        CopyInfo newInfo = SheetCopyInfo.forSheet(
          infoo, 
          (GridSheet)(Region.this.sheetHolder.get())
        );
        return ((Region)Region.this.newInstance(newInfo)).accessor();
      }

      @Override
      public void copy(ConstObject const1, CopyInfo info) {
        super.copy(const1, info);
        
        Region addressR = ((SheetAccessor)const1).region();        
        Region.this.cellGrid.copyFrom(addressR.cellGrid, info);

        Region.this.colListeners.copyFrom(addressR.colListeners, info);
        Region.this.mergeRanges.assign(addressR.mergeRanges, info);
        
        // The id counter is carried over so that ids issued after the copy continue past those of
        // the copied objects.
        Region.this.flags = 
          addressR.flags;
      }
      
      public void flush() throws AccessException {
        if (!Region.this.canEdit(1)) {
          throw new AccessException(
            AccessException.READ_ONLY
          );
        }
      }
      
      public void addCell(FormattedCell cx) throws AccessException {
      }
      
      public void applyCell(FormattedCell cx, short type) throws AccessException {
        // Access is refused unless a case below grants it, so any type other than 0 and 5, and a
        // type 5 cell without a sheet object, always fail. A read-only graphic fails even on an
        // editable sheet, while a locked object passes only when the sheet is editable.
        boolean vetok = false;
        switch (type) {          
          case 0: {
            ObjectInfo graphic = cx.info;
            if (!graphic.readOnly) {
              vetok = Region.this.canEdit(1) || !graphic.locked;
            }
            break;
          }
        
          case 5:
            if (cx.hasSheetObject()) {
              SheetObject sheetData = cx.sheetObject;
              vetok = Region.this.canEdit(1) || !sheetData.locked;
            }
            break;
        }
        if (!vetok) {
          throw new AccessException(
            AccessException.READ_ONLY
          );
        }
      }

      public Anchor merge (Anchor cORe, ShapeMarker pc) {
        if (cORe == null) {
          cORe = new CellAnchor ((CellMarker)pc, Region.this);
        } else {
          ((CellAnchor)cORe).set((CellMarker)pc, Region.this);
        }
        return cORe;
      }

      public ShapeMarker getFormat(Anchor cORe) {
        return new CellMarker (
          (CellAnchor)cORe, Region.this);
      }
      
      public void setBounds(Anchor base, Rect area) {
        CellAnchor adaptor = (CellAnchor)base;

        // Vertical edges come from columnInfo with row indices, and horizontal edges come from
        // colModel with column indices.
        area.top = Region.this.columnInfo.position(
          adaptor.row1(), adaptor.dy1);
      
        area.bottom = Region.this.columnInfo.position(
          adaptor.row2(), adaptor.dy2);
      
        area.left = Region.this.colModel.position(
          adaptor.col1(), adaptor.dx1);
      
        area.right = Region.this.colModel.position(
          adaptor.col2(), adaptor.dx2);
      }
      
      // twips scaled by 635 give EMUs
      public void clipBounds(Anchor base, Rect area) {
        CellAnchor adaptor = (CellAnchor)base;

        // Multiplying by the long 635L keeps the product in long arithmetic; for example 20 twips
        // become 12700 and 1440 twips become 914400.
        area.top = Region.this.columnInfo.positionTwips(
          adaptor.row1(), adaptor.dy1) * 635L;
      
        area.bottom = Region.this.columnInfo.positionTwips(
          adaptor.row2(), adaptor.dy2) * 635L;
      
        area.left = Region.this.colModel.positionTwips(
          adaptor.col1(), adaptor.dx1) * 635L;
      
        area.right = Region.this.colModel.positionTwips(
          adaptor.col2(), adaptor.dx2) * 635L;
      }
      
      public void setSpan(Anchor cORe, Size r) {
        // formatTable is shared scratch space, so each call overwrites the rectangle left by the
        // previous one.
        setBounds(cORe, Region.this.formatTable);
        r.width = Region.this.formatTable.width();
        r.height = Region.this.formatTable.height();
      }
      
      public void clipSpan(Anchor cORe, Size r) {
        clipBounds(cORe, Region.this.formatTable);
        r.width = Region.this.formatTable.width();
        r.height = Region.this.formatTable.height();
      }

      public void applyBounds(
        Anchor cORe, Rect area)
      {
        CellAnchor adaptor = (CellAnchor)cORe;

        Region.this.setAnchor(
          adaptor, area.left, area.top, area.right, area.bottom);
      }
      
      public void offsetBounds(
        Anchor cORe, Rect area)
      {
        CellAnchor adaptor = (CellAnchor)cORe;

        Region.this.setAnchorTwips(
          adaptor, area.left, area.top, area.right, area.bottom);      	
      }

      public void setSize(
        Anchor cORe, long width, long height)
      {
        // Current bounds are read first so the new right and bottom edges are measured from the
        // existing left and top edges.
        setBounds(cORe, Region.this.formatTable);
      
        Region.this.formatTable.right = 
          Region.this.formatTable.left + width;
      
        Region.this.formatTable.bottom = 
          Region.this.formatTable.top + height;
      
        applyBounds(cORe, Region.this.formatTable);
      }

      public void setOrigin(
        Anchor cORe, long startX, long startY)
      {
        clipBounds(cORe, Region.this.formatTable);
      
        Region.this.formatTable.right = 
          Region.this.formatTable.left + startX;
      
        Region.this.formatTable.bottom = 
          Region.this.formatTable.top + startY;
      
        offsetBounds(cORe, Region.this.formatTable);
      }
      
      public void removeCell(FormattedCell cx) {
        ObjectInfo graphic = cx.info;
      
        if (graphic == null) {
          cx.info = graphic = new ObjectInfo(cx);
        }
        // The pre-increment makes flags hold the last id handed out, so after a fresh sheet with
        // flags 0 the first id is 1. An ObjectInfo is created on demand when the cell has none.
        graphic.id = ++ Region.this.flags;
      }
      
      public void moveCell(FormattedCell cx) {

        // Only cells owned by this sheet's own sheet object change its tables; cells owned
        // elsewhere are ignored.
        if (cx.owner == Region.this.sheetHolder.get()) {      
          ObjectInfo graphic = cx.info;
          
          // The array is grown to id + 1 so that index id exists before replace is called.
          Region.this.mergeRanges.ensureSize(graphic.id + 1);
          
          Region.this.mergeRanges.replace(graphic.id, cx);
        
          // Raising flags to the largest id seen keeps the next id issued by removeCell from
          // colliding with this one.
          if (graphic.id > Region.this.flags) {
            Region.this.flags = graphic.id;
          }    
          if (cx.isIndexed()) {
            Region.this.cellGrid.add((SpatialIndex.Entry)graphic.entry());
          }
        }
      }
      
      public void updateCell(FormattedCell cx) {

        if (cx.owner == Region.this.sheetHolder.get()) {      
          ObjectInfo graphic = cx.info;

          // The slot is cleared but flags is not lowered, so a released id is never issued again.
          Region.this.mergeRanges.replace(
            graphic.id, null);
    
          if (cx.isIndexed()) {
            Region.this.cellGrid.remove(graphic.entry());
          }
        }
      }

      public void commitCell(FormattedCell cx) {
        if (cx.owner == Region.this.sheetHolder.get()) {
          ObjectInfo graphic = cx.info;
          Region.this.cellGrid.remove(
            graphic.entry());
        }
      }

      public void discardCell(FormattedCell cx) {
        if (cx.isIndexed() 
         && cx.owner == Region.this.sheetHolder.get()) {

          ObjectInfo graphic = cx.info;
          if (graphic != null) {
            Region.this.cellGrid.remove(graphic.entry());
          }
        }
      }
      
      public void validateCell(FormattedCell cx) {
        if (cx.isIndexed()
        && cx.owner == Region.this.sheetHolder.get()) {
        
          ObjectInfo graphic = cx.info;
          if (graphic != null) {
            Region.this.cellGrid.add((SpatialIndex.Entry)graphic.entry());
          }
        }
      }
      
      public void lockCell(FormattedCell cx) {
        if (cx.owner == Region.this.sheetHolder.get()) {        
          ObjectInfo graphic = cx.info;          
          Region.this.cellGrid.add(
            (SpatialIndex.Entry)graphic.entry()
          );
        }
      }
        
      public void reindex() {
        Region.this.reindexObjects();
      }

      public SheetObject getDocument() {
        SheetObject doc = new SheetObject();
        doc.setWorkbook(Region.this.workbook);
        return doc;
      }
 
      public FillContainer findBlock(Workbook2 wb) {
        return new SheetFill (Region.this, wb);
      }

      public com.mirafen.drawing.Sheet createStyle(
        Workbook2 wb, int id, Options antiLock)
      {
        return new GridSheet (
          this, wb, id, antiLock);
      }
    }
    
    public class BranchCopier
      extends Branch
    {
      public final Region region() {
        return Region.this;
      }

      @Override
      public Prototype createCopy(CopyInfo info) {
        return ((Region)Region.this.newInstance(info)).new BranchCopier(this, info);
      }

      @Override
      public void copyFrom(ConstObject const1, CopyInfo info) {
        SheetCopyInfo oldInfo = (SheetCopyInfo)info;
        // A fresh SheetCopyInfo maps this region to the source region, and only the linked flag is
        // carried over from the incoming info.
        SheetCopyInfo newInfo = new SheetCopyInfo(region(), ((BranchCopier)const1).region());
        if (oldInfo.isLinked()) {
          newInfo.setLinked();
        }
        region().copy(((BranchCopier)const1).region(), newInfo);
      }

      @Override
      public int compare(ConstObject const1) {
        // A copier compares equal only to itself.
        return const1 == this ? 0 : 1;
      }
      
      BranchCopier() {
      }
      
      protected BranchCopier(BranchCopier copier, CopyInfo info) {
        super(copier, info);
      }
    }
    
    public static class SheetArray
        extends TypedArray
    {
      private Region [] slots;

      public static class SheetArrayCopier
        extends ArraySupport.Copier
      {
        @Override
        public void copyElements (
          Object[] src, Object[] des, int s, ArrayContext c, int primary, CopyInfo info)
        {
          Region[] sheets = (Region[])src;
          Region[] sheets2 = (Region[])des;
          
          if (info != null && info.isDeepCopy()) {
            for (int i=0; i<s; i++) {
              des[i] = 
                Copies.copy((Prototype)sheets[i], info);
            }
          } else {
            int i=0;

            for (; i<s; i++) {
              final Region sheet1 = sheets[i];
              if (sheet1 == null) {               
                sheets2[i] = null;
              } else {
                Region sheet2 = sheets2[i];
                // Nothing is done when the slot already holds this sheet's copy. A destination of
                // the same class is linked and refilled in place; otherwise a new instance
                // replaces it. In both cases the sheet learns its new position.
                if (sheet2 != sheet1.copyOf(info)) 
                {
                  if (sheet2 != null && sheet2.getClass() == sheet1.getClass()) {
                    sheet1.linkCopy(sheet2, info, false);
                    sheet2.copyFrom(sheet1, info);
                  } else {
                    sheet2 = (Region)sheet1.newInstance(info);
                    sheets2[i] = sheet2;
                  }
                  sheet2.sheetIndex = i;
                }
              }
            }
          }
        }
      }

      @Override
      public Prototype newInstance(CopyInfo info) {
        return new SheetArray();
      }

      // the high bit of each map entry is ignored
      void reorder(int[] map) {
        Region[] sheets = 
          new Region [slots.length];

        for (int i=0; i<map.length; i++) {
          // Each map entry is the new position of the slot at the same index, after masking the
          // high bit; for example map {2, 0, 1} moves slot 0 to 2, slot 1 to 0 and slot 2 to 1,
          // and 0x80000001 maps to 1. Positions no entry targets end up null, and when two entries
          // target the same position the later one wins.
          sheets[map[i] & 0x7FFFFFFF] = slots[i];
        }
        // Copied back into the existing array because slots is the same array handed to the base
        // class in setElements; assigning a new array would leave the two out of step.
        System.arraycopy(sheets, 0, slots, 0, slots.length);
      }

      @Override
      protected void setElements(Object[] args) {
        super.setElements(args);
        slots = (Region[])args;
      }

      public Region sheet(int offset) {
        return slots[offset];
      }

      public SheetArray() {
        super(
          Region.class,
          new SheetArrayCopier ()
        );
      }
    }

private final class SheetItems
  extends CopyableObject
{
  private final TypedArray items = 
    new TypedArray(Sheet3.class);
  
  private Region region() {
    return Region.this;
  }

  @Override
  public Prototype newInstance(CopyInfo info) {
    return ((Region)Region.this.copyOf(info)).new SheetItems();
  }

  @Override
  public void copy(ConstObject const1, CopyInfo info) {
    // const1 is the source of the copy despite the local name, and this object is the target.
    SheetItems destination = (SheetItems)const1;

    if (info.isDeepCopy()) {
      items.copy(
        destination.items, info);
    } else {
      // Slot 0 is always filled by the constructor, so it is copied in place rather than replaced.
      item(0).copy(destination.item(0), info);    
      
      if (destination.region().workbook == Region.this.workbook) {
        for (int i=1; i<destination.count(); i++) {
          Sheet3 sheet = destination.item(i);
          items.set(
            i, sheet != null ? 
             sheet.clone(info) : null
          );
        }
        int max = destination.count();
        // Entries past the source's count are set to null rather than removed, so the size of
        // items does not shrink.
        for (int i=max; i<count(); i++) {
          items.replace(i, null);
        }
      } else {
        // When the workbooks differ, the items are rebuilt from this workbook's named styles,
        // skipping index 0.
        for (int i=1; i<Region.this.workbook.namedStyleCount(); i++) {
          NamedStyle srcSheet = Region.this.workbook.namedStyle(i);

          if (srcSheet == null) {
            items.set(i, null);
          } else {
            Region.this.addStyle(srcSheet);
          }
        }
      }
    }
  }
 
  Sheet3 add(Sheet3 sheet) {
    // Items are stored at their definition's index, so adding a second item with the same index
    // replaces the first.
    items.set(
      sheet.definition().index(), sheet);
    return sheet;
  }

  void remove(Sheet3 sheet) {
    items.replace(sheet.definition().index(), null);
  }
  
  Sheet3 item(int index) {
    return (Sheet3) items.get(index);
  }
  
  Sheet3 first() {
    return item(0);
  }

  int count() {
    return items.size();
  }
  
  SheetItems() {
    // Slot 0 always holds the item for the workbook's default format.
    add(new Sheet3 (
      Region.this, Region.this.workbook.defaultFormat));
  }
}  

}
