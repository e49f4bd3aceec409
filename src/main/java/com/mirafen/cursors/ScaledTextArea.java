/*
 * Lets a text area report taller font metrics: getFontMetrics wraps the normal metrics so that
 * ascent and descent grow by pixel amounts set by the caller, while every other measurement is
 * delegated unchanged.
 */
package com.mirafen.cursors;

import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JTextArea;

/**
 * Specialized text area that allows to change the metrics.
 */

public class ScaledTextArea
      extends JTextArea {

   /**
    * Added to each reported ascent. Every wrapper reads it live, so a change also applies to
    * metrics already handed out.
    */
   private int extraAscent = 0;

   private int extraDescent = 0;

   /**
    * A new wrapper is made on every call. With ascent 12 and extraAscent 3 it reports 15, and
    * because FontMetrics.getHeight sums leading, ascent and descent, the line height grows by the
    * same amount.
    */
   public FontMetrics getFontMetrics(Font font) {

      FontMetrics result = super.getFontMetrics(font);
      return new ScaledFontMetrics(result);
   }

   /**
    * @param extraDescent The extraDescent to set.
    */
   public void setExtraDescent(int extraDescent) {

      // Only stores the value; nothing is repainted or revalidated here.
      this.extraDescent = extraDescent;
   }

   /**
    * @param extraAscent The extraAscent to set.
    */
   public void setExtraAscent(int extraAscent) {

      this.extraAscent = extraAscent;
   }

   private class ScaledFontMetrics
         extends FontMetrics {

      private FontMetrics delegate;

      public ScaledFontMetrics(FontMetrics orig) {

         super(orig.getFont());
         this.delegate = orig;
      }

      public int getAscent() {

         return delegate.getAscent() + extraAscent;
      }

      public int getDescent() {

         return delegate.getDescent() + extraDescent;
      }

      public int getLeading() {

         return delegate.getLeading();
      }

      public int getMaxAdvance() {

         return delegate.getMaxAdvance();
      }

      public int charWidth(char ch) {

         return delegate.charWidth(ch);
      }

      public int bytesWidth(byte[] data, int off, int len) {

         return delegate.bytesWidth(data, off, len);
      }

      public int charsWidth(char[] data, int off, int len) {

         return delegate.charsWidth(data, off, len);
      }

      public int charWidth(int ch) {

         return delegate.charWidth(ch);
      }

   }

}
