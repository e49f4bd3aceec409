/*
 * Declares a shape's line property group: ten modification keys, short-valued wrapper types for
 * cap, join, dash and style, their shared constants, and accessors for weight, style, visibility
 * and width in points.
 */
package com.mirafen.drawing;

import com.mirafen.collation.PropertyGroup;
import com.mirafen.collation.ShortEnum;

/**
 * Line properties of a drawing shape.
 */
public interface LineFormat extends PropertyGroup {
   /**
    * There is one key per tracked property, and LineFormatImpl marks a key as modified when the
    * matching value is set or read.
    */
   public static final IdGenerator
      startCapFlag = new IdGenerator()
      , startJoinFlag = new IdGenerator()
      , startDashFlag = new IdGenerator()
      , styleFlag = new IdGenerator()
      , endCapFlag = new IdGenerator()
      , endJoinFlag = new IdGenerator()
      , endDashFlag = new IdGenerator()
      , weightFlag = new IdGenerator()
      , visibleFlag = new IdGenerator()
      , widthFlag = new IdGenerator()
      ;

   final class IdGenerator extends PropertyGroup.Key {
      /**
       * This is static, so one counter is shared by every IdGenerator instead of each instance
       * having its own.
       */
      private static int nextId = 0;
      @Override
      public int nextId() {
         // It post-increments, so calls across all instances return 0, 1, 2 and so on, in call
         // order.
         return nextId++;
      }
   }

   final class LineCap extends ShortEnum {
      public LineCap(int i) {
         // The cast narrows to short, so arguments outside the short range wrap; 65536 becomes 0.
         super((short) i);
      }
   }
   final class LineJoin extends ShortEnum {
      public LineJoin(int i) {
         super((short) i);
      }
   }
   final class LineDash extends ShortEnum {
      public LineDash(int i) {
         super((short) i);
      }
   }
   final class LineStyle extends ShortEnum {
      public LineStyle(int i) {
         super((short) i);
      }
   }

   static final LineCap
      CAP_TYPE_0 = new LineCap(0)
      , CAP_TYPE_1 = new LineCap(1)
      , CAP_TYPE_2 = new LineCap(2)
      ;
   static final LineJoin
      JOIN_TYPE_0 = new LineJoin(0)
      , JOIN_TYPE_1 = new LineJoin(1)
      , JOIN_TYPE_2 = new LineJoin(2)
      , JOIN_TYPE_3 = new LineJoin(3)
      , JOIN_TYPE_4 = new LineJoin(4)
      , JOIN_TYPE_5 = new LineJoin(5)
      ;
   static final LineDash
      DASH_TYPE_0 = new LineDash(0)
      , DASH_TYPE_1 = new LineDash(1)
      , DASH_TYPE_2 = new LineDash(2)
      ;
   /**
    * STYLE_SINGLE and STYLE_DOUBLE both carry value 2 but are distinct objects, so LineFormatImpl
    * tells them apart by identity and a second property.
    */
   static final LineStyle
      STYLE_6 = new LineStyle(6)
      , STYLE_8 = new LineStyle(8)
      , STYLE_7 = new LineStyle(7)
      , STYLE_9 = new LineStyle(9)
      , STYLE_10 = new LineStyle(10)
      , STYLE_SINGLE = new LineStyle(2)
      , STYLE_NONE = new LineStyle(0)
      , STYLE_DOUBLE = new LineStyle(2)
      ;

   public int getWeightCode();

   public LineStyle getStyle();

   /**
    * @return the line width in points.
    */
   public double getWidthPoints();

   public void setWeight(int weightCode);

   public void setVisible(boolean b);

   /**
    * Sets the line width in points.
    */
   public void setWidthPoints(double widthPoints);

}
