/*
 * Refers to a cell area of a workbook by text and reads that area's table into a model. read
 * splits the texts into a sheet name and an A1-style range, then resolves the sheet. parseArea and
 * parseCell turn the range into row and column bounds, and the table is loaded only when both the
 * sheet and the range resolve. A copy is made in two steps: the copy constructor carries the
 * workbook, and copyFrom then carries the texts and clones the target.
 */
package com.mirafen.pivot;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyHelper;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableArray;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CopySource;
import com.mirafen.collation.StringSink;
import com.mirafen.model.RefListener;
import com.mirafen.biff.Workbook;

public class ExpressionRef extends CopyableArray implements RefListener, com.mirafen.biff.CacheSource {
   private final Workbook source;
   private RefTarget target;
   /**
    * When text2 is set, this holds a sheet name; otherwise it holds the range reference itself.
    */
   private transient String text1;
   private transient String text2;
   private final transient StringSink cache = new StringSink();

   /**
    * Factory used in place of the private constructor; all four values are stored as given.
    */
   protected static ExpressionRef create(Workbook source, RefTarget target, String text1, String text2) {
      return new ExpressionRef(source, target, text1, text2);
   }

   protected ExpressionRef(ExpressionRef that, CopyInfo info) {
      super(that, info);
      // Only the base state and the workbook are carried here; the texts and the target stay unset
      // until copyFrom runs.
      this.source = (Workbook)CopyHelper.copy((CopySource)that.source, info);
   }

   private ExpressionRef(Workbook source, RefTarget target, String text1, String text2) {
      this.source = source;
      this.target = target;
      this.text1 = text1;
      this.text2 = text2;
   }

   @Override
   public CellArray newInstance(CopyInfo info) {
      return new ExpressionRef(this, info);
   }

   @Override
   public void copyFrom(CopyableValue other, CopyInfo info) {
      ExpressionRef param = (ExpressionRef)other;
      this.text1 = param.text1;
      this.text2 = param.text2;
      super.copyFrom(other, info);
      // The target is cloned through the copy info after the base copy, so other must be an
      // ExpressionRef whose target is not null.
      this.target = (RefTarget)param.target.cloneFor(info);
   }

   @Override
   public int compare(CopyableValue other, CopyInfo info) {
      ExpressionRef param = (ExpressionRef)other;
      return this == param ? 0 : 0;
   }

   /**
    * Reads the records of the area the texts name: a sheet of the workbook and a range on it
    * (A1:D20), or a range alone on the first sheet.
    */
   @Override
   public void read(SheetModel cache) throws com.mirafen.CellException {
      // The sheet name is looked up ignoring case, and only when both texts are present.
      com.mirafen.biff.Sheet2 sheet = text2 != null ? this.source.findSheetIgnoreCase(text1) : null;
      String ref = text2 != null ? text2 : text1;
      if (sheet == null) {
         // An unknown sheet name, or a range given alone, falls back to the first sheet.
         sheet = this.source.getSheetAt(0);
      }
      com.mirafen.biff.Range area = parseArea(ref);
      // Nothing is loaded when no sheet exists or when the reference does not parse.
      if (sheet != null && area != null) {
         cache.load(com.mirafen.biff.CacheSource.SheetArea.readTable(sheet, area));
      }
   }

   /**
    * The range of an A1-style reference (absolute marks allowed), or null.
    */
   private static com.mirafen.biff.Range parseArea(String ref) {
      if (ref == null) {
         return null;
      }
      // Dollar marks are dropped and letters are upper-cased, so "$a$1:d20" parses like "A1:D20";
      // any ends past the second are ignored.
      String[] ends = ref.replace("$", "").toUpperCase().split(":");
      int[] a = parseCell(ends[0]);
      // A single cell gives a one-cell area.
      int[] b = ends.length > 1 ? parseCell(ends[1]) : a;
      if (a == null || b == null) {
         return null;
      }
      com.mirafen.biff.Range r = new com.mirafen.biff.Range();
      // The ends may come in either order: "D20:A1" gives rows 0 to 19 and columns 0 to 3, the
      // same as "A1:D20".
      r.setBounds2(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]));
      return r;
   }

   /**
    * Splits a cell name into {row, column}, both zero-based, or returns null when it has no
    * letters or nothing after them; "B3" gives {2, 1}.
    */
   private static int[] parseCell(String cell) {
      int i = 0;
      int col = 0;
      while (i < cell.length() && cell.charAt(i) >= 'A' && cell.charAt(i) <= 'Z') {
         // Letters count in base 26 with A as 1: "AA" gives 1 * 26 + 1 = 27, which is column index
         // 26.
         col = col * 26 + (cell.charAt(i) - 'A' + 1);
         i++;
      }
      if (i == 0 || i == cell.length()) {
         return null;
      }
      try {
         return new int[] { Integer.parseInt(cell.substring(i)) - 1, col - 1 };
      } catch (NumberFormatException e) {
         return null;
      }
   }

   protected void setTarget(RefTarget target) {
      this.target = target;
   }

   public void noop() {
   }
}
