/*
 * Keeps a shape's line properties in fields and moves them to and from a PropertyTable under
 * numeric property ids. Setters change a field and mark its key, and the write methods emit only
 * marked values. Each read method loads its whole group and marks every key in it, and the compare
 * methods recheck marked keys against a table. writeAll, readAll and compareAll use the main group
 * when the table reports isHidden and the secondary group when it reports isWrapped.
 */
package com.mirafen.drawing;

import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.PropertyGroup;
import com.mirafen.format.FormatBase;

/**
 * Line properties of a drawing shape, read from and written to
 * the shape's property table.
 */
public class LineFormatImpl
   extends FormatBase
   implements LineFormat
{
   private LineStyle style;
   private LineCap startCap;
   private LineJoin startJoin;
   private LineDash startDash;
   private LineCap endCap;
   private LineJoin endJoin;
   private LineDash endDash;
   private int weightCode;
   private boolean visible;
   private double widthPoints;

   private FillContainer parent;

   public LineFormatImpl(FillContainer sh) {
      super(sh);
      this.parent = sh;
   }

   public CellArray newInstance(CopyInfo cs) {
      // Copying is not supported: both newInstance and copy always throw
      // UnsupportedOperationException.
      throw new UnsupportedOperationException();
   }

   public void copy(CopyableValue s, CopyInfo cs) {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setDefaults() {
      // Base defaults are applied first, and this method marks no key, so these values are skipped
      // by the write methods until a setter or read marks them.
      super.setDefaults();
      this.style = LineFormat.STYLE_NONE;
      this.startCap = LineFormat.CAP_TYPE_1;
      this.startJoin = LineFormat.JOIN_TYPE_0;
      this.startDash = LineFormat.DASH_TYPE_1;
      this.endCap = LineFormat.CAP_TYPE_1;
      this.endJoin = LineFormat.JOIN_TYPE_0;
      this.endDash = LineFormat.DASH_TYPE_1;

      this.weightCode = 0;
      this.visible = false;

      // This is 0.75 points, which writeMain would store as 9525 EMUs.
      this.widthPoints = .75;
   }

   public int getWeightCode() {
      // The stored code goes through CellRefUtil.remapIndex with the document palette, so the
      // result can differ from the stored field.
      return CellRefUtil.remapIndex(getOwner().getWorkbook().document.getPalette(), weightCode, 0);
   }

   public LineStyle getStyle() {
      return style;
   }

   public double getWidthPoints() {
      return widthPoints;
   }

   /**
    * Sets the weight code and makes the line visible.
    */
   public void setWeight(int weightCode) {
      setVisible(true);
      // The argument is stored after CellRefUtil.swapRedBlue, and getWeightCode remaps it again on
      // the way out.
      this.weightCode = CellRefUtil.swapRedBlue(weightCode);
      setModified(weightFlag, true);
   }

   public void setVisible(boolean b) {
      this.visible = b;
      setModified(visibleFlag, true);
   }

   /**
    * Sets the width in points and makes the line visible.
    */
   public void setWidthPoints(double v) {
      setVisible(true);
      // Any value is accepted; writeMain truncates width times 12700 to an int.
      this.widthPoints = v;

      setModified(widthFlag, true);
   }

   @Override
   public void checkKey(PropertyGroup.Key key) throws BadArgumentException {
      // Only LineFormat's IdGenerator keys are accepted; any other PropertyGroup.Key is rejected.
      if (!(key instanceof IdGenerator)) {
         throw new BadArgumentException();
      }
   }

   //
   // Serialization
   //
   public void writeAll(FormattedCell propertyTable) {
      if (propertyTable.isHidden()) {
         writeMain(propertyTable);
      }
      if (propertyTable.isWrapped()) {
         writeSecondary(propertyTable);
      }
   }

   public void readAll(FormattedCell propertyTable) {
      if (propertyTable.isHidden()) {
         readMain(propertyTable);
      }
      if (propertyTable.isWrapped()) {
         readSecondary(propertyTable);
      }
   }

   public void compareAll(FormattedCell propertyTable) {
      if (propertyTable.isHidden()) {
         compareMain(propertyTable);
      }
      if (propertyTable.isWrapped()) {
         compareSecondary(propertyTable);
      }
   }

   /**
    * Writes the changed visibility, weight, width and style.
    */
   public void writeMain(PropertyTable pt) {
      if (isModified(visibleFlag)) {
         pt.setFlag((short) 508, visible);
      }
      if (isModified(weightFlag)) {
         pt.setValue((short) 448, weightCode);
      }
      if (isModified(widthFlag)) {
         //
         // Points to EMUs, 12700 per point.
         //
         pt.setValue((short) 459, (int) (widthPoints * 12700d));
      }
      if (isModified(styleFlag)) {
         pt.setValue((short) 462, style.getValue());
         // Property 471 gets 0 only for STYLE_SINGLE, tested by identity, and 2 otherwise, so
         // STYLE_DOUBLE writes 462=2 and 471=2 and reads back as double.
         pt.setValue((short) 471,
            style != STYLE_SINGLE ? 2 : 0);
      }
      // When isAllSet returns true, properties 461 and 452 are zeroed regardless of which keys are
      // marked.
      if (isAllSet()) {
         pt.setValue((short) 461, 0);
         pt.setValue((short) 452, 0);
      }
   }

   public void writeSecondary(PropertyTable pt) {
      if (isModified(startCapFlag)) {
         pt.setValue((short) 467, startCap.getValue());
      }
      if (isModified(startJoinFlag)) {
         pt.setValue((short) 464, startJoin.getValue());
      }
      if (isModified(startDashFlag)) {
         pt.setValue((short) 466, startDash.getValue());
      }
      if (isModified(endCapFlag)) {
         pt.setValue((short) 469, endCap.getValue());
      }
      if (isModified(endJoinFlag)) {
         pt.setValue((short) 465, endJoin.getValue());
      }
      if (isModified(endDashFlag)) {
         pt.setValue((short) 468, endDash.getValue());
      }
   }

   public void readMain(PropertyTable pt) {
      // Every main key is marked before reading, so a later writeMain writes all four values back
      // even if none changed.
      setModified(visibleFlag, true);
      setModified(weightFlag, true);
      setModified(widthFlag, true);
      setModified(styleFlag, true);

      visible = pt.getBit((short) 508);
      // The value is stored as read, without the swapRedBlue step that setWeight applies.
      weightCode = pt.getRaw((short) 448);
      widthPoints = readWidthPoints(pt);
      style = readStyle(pt);
   }

   public void readSecondary(PropertyTable pt) {
      setModified(startCapFlag, true);
      setModified(startJoinFlag, true);
      setModified(startDashFlag, true);
      setModified(endCapFlag, true);
      setModified(endJoinFlag, true);
      setModified(endDashFlag, true);

      // Unknown codes fall back to the default constant of each type instead of failing.
      startCap = toCapType(pt.getRaw((short) 467));

      startJoin = toJoinType(pt.getRaw((short) 464));
      startDash = toDashType(pt.getRaw((short) 466));
      endCap = toCapType(pt.getRaw((short) 469));
      endJoin = toJoinType(pt.getRaw((short) 465));
      endDash = toDashType(pt.getRaw((short) 468));
   }

   public void compareMain(PropertyTable pt) {
      if (isModified(visibleFlag)) {
         // Each key that is still marked is set to the result of comparing the field with the
         // table value; unmarked keys are left alone.
         setModified(visibleFlag, visible == pt.getBit((short) 508));
      }
      if (isModified(weightFlag)) {
         setModified(weightFlag, weightCode == pt.getRaw((short) 448));
      }
      if (isModified(widthFlag)) {
         // This compares the truncated EMU count, so 0.75 points matches a stored 9525.
         setModified(widthFlag, (int) (widthPoints * 12700d) == pt.getRaw((short) 459));
      }

      if (isModified(styleFlag)) {
         // Identity comparison works because readStyle returns one of the shared constants.
         setModified(styleFlag, style == readStyle(pt));
      }
   }

   public void compareSecondary(PropertyTable pt) {
      if (isModified(startCapFlag)) {
         setModified(startCapFlag, startCap == toCapType(pt.getRaw((short) 467)));
      }
      if (isModified(startJoinFlag)) {
         setModified(startJoinFlag, startJoin == toJoinType(pt.getRaw((short) 464)));
      }
      if (isModified(startDashFlag)) {
         setModified(startDashFlag, startDash == toDashType(pt.getRaw((short) 466)));
      }
      if (isModified(endCapFlag)) {
         setModified(endCapFlag, endCap == toCapType(pt.getRaw((short) 469)));
      }
      if (isModified(endJoinFlag)) {
         setModified(endJoinFlag, endJoin == toJoinType(pt.getRaw((short) 465)));
      }
      if (isModified(endDashFlag)) {
         setModified(endDashFlag, endDash == toDashType(pt.getRaw((short) 468)));
      }
   }

   /**
    * Width in points from the EMU value, 12700 per point.
    */
   private static double
      readWidthPoints(PropertyTable pt) {
      // For example, 9525 gives 0.75 points and 12700 gives 1.0.
      return pt.getRaw((short) 459) / (12700d);
   }

   private static LineCap toCapType(int v) {
      // Only 0 and 2 have their own branches; 1 and any other code give CAP_TYPE_1.
      switch (v) {
         default:
            return CAP_TYPE_1;
         case 0:
            return CAP_TYPE_0;
         case 2:
            return CAP_TYPE_2;
      }
   }

   private static LineJoin toJoinType(int v) {
      // Codes 1 to 5 map to their constants; 0 and any other code give JOIN_TYPE_0.
      switch (v) {
         default:
            return JOIN_TYPE_0;
         case 1:
            return JOIN_TYPE_1;
         case 2:
            return JOIN_TYPE_2;
         case 3:
            return JOIN_TYPE_3;
         case 4:
            return JOIN_TYPE_4;
         case 5:
            return JOIN_TYPE_5;
      }
   }

   private static LineDash toDashType(int v) {
      // As with caps, 0 and 2 are explicit and anything else gives DASH_TYPE_1.
      switch (v) {
         default:
            return DASH_TYPE_1;
         case 0:
            return DASH_TYPE_0;
         case 2:
            return DASH_TYPE_2;
      }
   }

   private static LineStyle readStyle(PropertyTable pt) {
      // Combines property 462, the style code, with property 471, which matters only for code 2.
      return toStyle(
         pt.getRaw((short) 462),
         pt.getRaw((short) 471)
         );
   }

   private static LineStyle toStyle(int v, int dbl) {
      // Unlisted codes, 0 included, give STYLE_NONE. For code 2, a nonzero second value, such as
      // the 2 writeMain stores, gives STYLE_DOUBLE, and 0 gives STYLE_SINGLE.
      switch (v) {
         default:
            return STYLE_NONE;
         case 6:
            return STYLE_6;
         case 7:
            return STYLE_7;
         case 8:
            return STYLE_8;
         case 9:
            return STYLE_9;
         case 10:
            return STYLE_10;
         case 2:
            return dbl != 0 ? STYLE_DOUBLE : STYLE_SINGLE;
      }
   }

}
