package com.mirafen.pivot;

import com.mirafen.biff.RecordSink;
import com.mirafen.collation.StringSink;

/**
 * Writes a pivot table of a sheet as the records SheetRecordParser reads: SXVIEW, for each field
 * SXVD with its items (SXVI) and SXVDEX, the fields of the row and column areas (SXIVD), the page
 * fields (SXPI), the data fields (SXDI) and SXEX. The lines of the areas are left to the refresh
 * that follows the load.
 */
public class TableWriter {
   private final RecordSink out;
   private final Worksheet pivot;

   private TableWriter(RecordSink out, Worksheet pivot) {
      this.out = out;
      this.pivot = pivot;
   }

   /** Writes the pivot table, whose cache is the cacheIndex-th of the workbook. */
   public static void write(RecordSink out, Worksheet pivot, int cacheIndex) throws Exception {
      new TableWriter(out, pivot).writeTable(cacheIndex);
   }

   private void writeTable(int cacheIndex) throws Exception {
      com.mirafen.biff.Range area = pivot.getRange();
      RangeSelection data = pivot.getDataFields();
      StringSink name = pivot.getTitle();
      StringSink caption = pivot.getDataField().getLabel();
      out.writeRecordHeader(176);
      out.writeShort((short) area.getTop2());
      out.writeShort((short) area.getBottom());
      out.writeShort((short) area.getLeft());
      out.writeShort((short) area.getRight());
      out.writeShort((short) pivot.getHeaderRow());
      out.writeShort((short) pivot.getFirstDataRow());
      out.writeShort((short) pivot.getFirstDataColumn());
      out.writeShort((short) cacheIndex);
      out.writeShort((short) 0);
      out.writeShort((short) (pivot.getDataAxis() == pivot.getRowFields() ? 1 : 2));
      out.writeShort((short) pivot.getDataPosition());
      out.writeShort((short) pivot.getFieldCount());
      out.writeShort((short) pivot.getRowFields().size());
      out.writeShort((short) pivot.getColumnFields().size());
      out.writeShort((short) pivot.getPageFields().size());
      out.writeShort((short) data.getValueCount());
      out.writeShort((short) 0);
      out.writeShort((short) 0);
      out.writeShort((short) ((pivot.hasRowGrandTotal() ? 1 : 0) | (pivot.hasColumnGrandTotal() ? 2 : 0)
            | (pivot.isAutoFormat() ? 8 : 0) | pivot.getApplyFlags() << 4));
      out.writeShort((short) 0);
      // the names are written whole even when empty (their option byte), as other readers take them
      out.writeShort((short) Math.max(0, length(name)));
      out.writeShort((short) Math.max(0, length(caption)));
      writeWhole(name);
      writeWhole(caption);
      out.finishRecord();

      for (int i = 0; i < pivot.getFieldCount(); i++) {
         writeField(pivot.getField(i));
      }
      writeAxis(pivot.getRowFields());
      writeAxis(pivot.getColumnFields());

      PivotTable pages = pivot.getPageFields();
      if (pages.size() > 0) {
         out.writeRecordHeader(182);
         for (int i = 0; i < pages.size(); i++) {
            FormulaChain field = (FormulaChain) pages.fieldAt(i);
            out.writeShort((short) indexOf(field));
            out.writeShort(field.getPageItem());
            com.mirafen.biff.CellEditor editor = field.getCellEditor();
            out.writeShort((short) (editor != null ? editor.getIndex() : 0));
         }
         out.finishRecord();
      }

      for (int i = 0; i < data.getValueCount(); i++) {
         DataItem item = data.getDataItem(i);
         StringSink label = item.getLabel();
         int baseItem = item.getFieldIndex();
         out.writeRecordHeader(197);
         out.writeShort((short) indexOf(item.getOwner()));
         out.writeShort(item.getKind());
         out.writeShort((short) item.getVariant());
         out.writeShort((short) (item.getSource() != null ? indexOf(item.getSource()) : 0));
         out.writeShort((short) (baseItem == -1 ? 32763 : baseItem == -2 ? 32764 : baseItem));
         out.writeShort((short) item.getNumberFormat());
         out.writeShort((short) length(label));
         writeChars(label);
         out.finishRecord();
      }

      out.writeRecordHeader(241);
      out.writeShort((short) 0);
      out.writeShort((short) length(pivot.getErrorString()));
      out.writeShort((short) length(pivot.getNullString()));
      out.writeShort((short) length(pivot.getTag()));
      out.writeShort((short) 0);
      out.writeShort((short) pivot.getPendingRowCountOption());
      out.writeShort((short) pivot.getPendingColCountOption());
      out.writeShort((short) ((pivot.isPageFieldsAcrossOption() ? 1 : 0) | pivot.getPageFieldWrap() << 1
            | (pivot.isEnableWizard() ? 512 : 0) | (pivot.isEnableDrilldown() ? 1024 : 0)));
      out.writeShort((short) ((pivot.isEnableFieldDialog() ? 1 : 0) | (pivot.isPreserveFormattingOption() ? 2 : 0)
            | (pivot.isMergeLabels() ? 4 : 0) | (pivot.isShowErrors() ? 8 : 0) | (pivot.isShowNullString() ? 16 : 0)
            | (pivot.isSubtotalHidden() ? 32 : 0)));
      out.writeShort((short) -1);
      out.writeShort((short) -1);
      out.writeShort((short) -1);
      writeChars(pivot.getErrorString());
      writeChars(pivot.getNullString());
      writeChars(pivot.getTag());
      out.finishRecord();
   }

   /** SXVD: the areas of the field, its subtotals and its items, then the items and SXVDEX */
   private void writeField(FormulaChain field) throws Exception {
      int axis = (pivot.getRowFields().indexOf(field) >= 0 ? 1 : 0)
            | (pivot.getColumnFields().indexOf(field) >= 0 ? 2 : 0)
            | (pivot.getPageFields().indexOf(field) >= 0 ? 4 : 0) | (pivot.usesAsData(field) ? 8 : 0);
      int subtotals = 0;
      ChainSettings.Type mode = field.getSubtotalMode();
      if (mode == ChainSettings.Type.DEFAULT) {
         subtotals = 1;
      } else if (mode == ChainSettings.Type.CUSTOM) {
         for (int f = 0; f < 11; f++) {
            if (field.hasSubtotal(f)) {
               subtotals |= 2 << f;
            }
         }
      }
      out.writeRecordHeader(177);
      out.writeShort((short) axis);
      out.writeShort((short) Integer.bitCount(subtotals));
      out.writeShort((short) subtotals);
      out.writeShort((short) field.getItemCount());
      out.writeShort((short) length(field.getLabel()));
      writeChars(field.getLabel());
      out.finishRecord();

      for (int i = 0; i < field.getItemCount(); i++) {
         PivotItem item = field.getItem(i);
         StringSink label = item.getLabel();
         out.writeRecordHeader(178);
         out.writeShort((short) item.getPosition());
         out.writeShort((short) ((item.isHidden() ? 1 : 0) | (item.isDetailHidden() ? 2 : 0)
               | (item.isMissing() ? 8 : 0) | (item.isCalculated() ? 16 : 0)));
         out.writeShort((short) (item.isRoot() && item.getField() != null ? item.getField().getIndex() : 0));
         out.writeShort((short) length(label));
         writeChars(label);
         out.finishRecord();
      }

      // 20 bytes, as other readers take the record (they take bytes 10 and 11 as the length of a
      // subtotal name, which must stay 0): the data field the items are sorted by (-1 for none),
      // the data field for the shown items is the first when none is set, the field's number
      // format (its place in the workbook's table), no subtotal name; the layout byte keeps
      // whether the subtotal line stands above the items (16, a bit other readers leave unused)
      out.writeRecordHeader(256);
      out.writeShort((short) ((field.showsAllItems() ? 1 : 0) | (field.acceptsHandler(pivot.getRowFields()) ? 2 : 0)
            | (field.acceptsHandler(pivot.getColumnFields()) ? 4 : 0)
            | (field.acceptsHandler(pivot.getPageFields()) ? 8 : 0) | 16 | (field.isOrderLocked() ? 1024 : 0)
            | (field.isDescending() ? 0 : 2048) | (field.isBroken() ? 4096 : 0) | (field.isShared() ? 8192 : 0)));
      out.writeByte((byte) ((field.isStrictFlag() ? 16 : 0) | (field.insertsBlankLine() ? 32 : 0)
            | (field.isOutline() ? 128 : 0)));
      out.writeInt(field.getMaxDepthValue());
      out.writeShort((short) field.cachedColIndex(true));
      out.writeShort((short) Math.max(0, field.cachedRowIndex(true)));
      out.writeShort((short) pivot.getBook().indexOfFormat(pivot.getBook().internFormat(field.getDefaultFormat())));
      out.writeShort((short) -1);
      out.writeByte((byte) 0);
      out.writeInt(0);
      out.finishRecord();
   }

   /** SXIVD: the fields of a row or column area in their order; 0xFFFE is the data field */
   private void writeAxis(SpillRange axis) throws Exception {
      if (axis.size() == 0) {
         return;
      }
      out.writeRecordHeader(180);
      for (int i = 0; i < axis.size(); i++) {
         BaseField field = axis.fieldAt(i);
         out.writeShort((short) (field.isDataField() ? 65534 : indexOf((FormulaChain) field)));
      }
      out.finishRecord();
   }

   private int indexOf(FormulaChain field) {
      for (int i = 0; i < pivot.getFieldCount(); i++) {
         if (pivot.getField(i) == field) {
            return i;
         }
      }
      return 0;
   }

   private static int length(Object text) {
      return text != null ? text.toString().length() : -1;
   }

   private static int length(StringSink text) {
      return text != null ? text.length() : -1;
   }

   /** the option byte and the characters of a string, an empty one for null */
   private void writeWhole(StringSink text) throws Exception {
      if (text == null || text.length() == 0) {
         out.writeByte((byte) 0);
      } else {
         writeChars(text);
      }
   }

   /** the characters of a string whose length went before (none for null) */
   private void writeChars(Object text) throws Exception {
      if (text != null) {
         out.prepareValue(new StringSink(text.toString()), 0xffff);
         out.writeValues();
      }
   }
}
