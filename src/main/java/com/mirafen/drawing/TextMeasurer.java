/*
 * A DrawHandler that paints nothing and is used to measure text and collect colors. Drawing calls
 * only update an optional override Paint with a palette color: outline calls use the layout state,
 * fill calls use the current format, and character calls use the default format. Text metrics come
 * from baseSize, set by setFont, with each character counted as half the font size wide. When
 * disabled, the text run methods skip layout and shrink the clip to a 1 by 1 box.
 */
package com.mirafen.drawing;

public class TextMeasurer extends DrawHandler {

       private com.mirafen.collation.paint.Paint paint = null;
       private com.mirafen.textlayout.ColorPalette colorOverride = null;
       private boolean enabled = true;
       private com.mirafen.textlayout.ClipBox clipRect = new com.mirafen.textlayout.ClipBox(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
       private int baseSize;

       public TextMeasurer(com.mirafen.textlayout.CellFormat format) {
	 init(null, null, null, false, format);
    	 setResolution(96.0,96.0);
	}

       public void setEnabled(boolean enable) {
            this.enabled = enable;
       }

 	    /**
		Sets the palette used to override cell colors; null removes the override.
	*/
       public void setColorOverride(com.mirafen.textlayout.ColorPalette format) {
	    // A null palette drops the Paint too, which turns every color update below into a no-op;
	    // otherwise the Paint is created once and cleared on later calls. Paint is non-null only
	    // while colorOverride is, which applyColorIndex relies on.
	    if (format == null)
			paint = null;
	    else if (paint == null)
			paint = new com.mirafen.collation.paint.Paint( null, true, false, false);
			else paint.clear();

	    colorOverride = format;
       }

 	    /**
		Returns the palette override, or the inherited palette if none is set.
	*/
	    @Override
	    public com.mirafen.textlayout.ColorPalette getPalette() {
			return colorOverride != null? colorOverride:super.getPalette();
	     	}

	    @Override
	    public boolean isMeasureOnly() {
			return true;
		}

			 /**
    		Returns the paint that collects the override colors.
       */
       public com.mirafen.collation.paint.Paint getOverridePaint() {
			return paint;
    		}

       private void applyColorIndex(int colorIndex) {
            // ORing with 0xff000000 makes the palette color fully opaque, so 0x336699 becomes
            // 0xff336699.
            if (paint != null)
    	    	paint.setColor( 0xff000000|colorOverride.getRgb(colorIndex));
       }

		/**
			Applies the colors of the current layout state.
		*/
       private void updateStyleFromCell() {
			if (paint == null)
	     	     return;

		    // A missing or error state removes the override entirely, so color collection stops
		    // until setColorOverride is called again.
		    if (state.isMissing() || state.isError()){
		         setColorOverride( (com.mirafen.textlayout.ColorPalette)null);
			} else if (!state.isDefaultColor()) {
		           applyColorIndex( state.getColorIndex());

		           // The overlay color is applied after the base color, so it is the one left in
		           // the Paint.
		           if (state.hasOverlay())
					applyColorIndex( state.getOverlayColorIndex());
			}
       }

           /**
			Applies the color of the current style.
		*/
       private void updateStyleFromRange() {
			if (paint==null)
	     	    return;

			// Only a format with a non-empty color changes the Paint.
			if (getFormat() != null && getFormat().getColor() != null && !getFormat().getColor().isEmpty())
		        applyColorIndex( getFormat().getColor().getIndex());
       }

            /**
			Applies the color of the default font.
		*/
       private void applyDefaultStyle() {
	    if (paint==null)
	          return;

	    if (defaultFormat.getColor() != null) applyColorIndex( defaultFormat.getColor().getIndex());
       }

   @Override
   public void beginPath()
   {

   }

   @Override
   public void endPath()
   {

   }

   @Override
   public void drawRect( int tab, int cx, int cy, int cb)
   {
      updateStyleFromCell();
   }

   @Override
   public void drawArc( int cx, int cy, int cb, int left, int top, int clipbits)
   {
      updateStyleFromCell();
   }

   @Override
   public void fillRect( int tab, int cx, int cy, int cb)
   {
      updateStyleFromRange();
   }

   @Override
   public void drawRoundRect( int tab, int cx, int cy, int cb, int left, int top)
   {
      updateStyleFromCell();
   }

   @Override
   public void fillRoundRect( int tab, int cx, int cy, int cb, int showHandle, int flag)
   {
      updateStyleFromRange();
   }

   @Override
   public void drawLine( int tab, int cx, int cy, int cb)
   {
      updateStyleFromCell();
   }

   @Override
   public void fillOval( int tab, int cx, int cy, int cb)
   {
      updateStyleFromRange();
   }

   @Override
   public void setClip( int u, int v, int x, int w) {
	clipRect.u = u;
	clipRect.v = v;
	clipRect.x = x;
	clipRect.w = w;
       }

            /**
             * getClip hands out this same object, and setClip overwrites its four fields in place.
             */
            @Override
            public com.mirafen.textlayout.ClipBox getClip() {
		return clipRect;
    }

   @Override
   public void beginGroup()
   {

   }

   @Override
   public void endGroup()
   {

   }

   @Override
   public void drawPolygon( int[] color, int[] x, int y, int y2)	{
      updateStyleFromCell();
   }

   @Override
   public void fillPolygon( int[] color, int[] x, int y)	{
      updateStyleFromRange();
   }

   @Override
   public void draw( java.awt.Shape tabStops) {
      updateStyleFromCell();
   }

   @Override
   public void fill(java.awt.Shape tabStops){
      updateStyleFromRange();
   }

   @Override
   public void clearRect( int tab, int cx, int cy, int cb){
      updateStyleFromRange();
   }

   // Text metrics are estimated from the font size.

   @Override
   public int getMaxAdvance() {
      // Each glyph counts as half the font size and the ascent as three quarters. With baseSize
      // 11: charWidth and getMaxAdvance 5, stringWidth of "ab" 11 (11.5 truncated), ascent 8 (8.25
      // + 0.5 truncated), descent 3, height 11.
      return (int)(baseSize *.5);
    }

    @Override
    public int stringWidth( String s) {
      // Adding 0.5 before the cast rounds to the nearest whole, whereas charWidth and
      // getMaxAdvance simply truncate.
      return (int)(s.length() * baseSize * .5 + .5);
    }

    @Override
    public int charsWidth( char[] chars, int offset, int size) {
      return (int)(size * baseSize * .5 + .5);
    }

    @Override
    public int charWidth( char c) {
      return (int)(baseSize *.5);
    }

     @Override
     public int getHeight() {
        return baseSize;
    }

   @Override
   public int getDescent() {
      // Descent is what remains of the height after the rounded ascent, so ascent plus descent
      // always equals baseSize.
      return baseSize - getAscent();
   }

   @Override
   public int getLeading() {
      return 0;
   }

   @Override
   public void drawChars( char[] chars, int offset, int in14, int in15, int y) {
       applyDefaultStyle();
    }

   @Override
   public void drawCharsRotated( char[] chars, int offset, int in14, int in15, int y, double left) {
       applyDefaultStyle();
    }

    @Override
    public void drawTextRun( com.mirafen.collation.StringSink text, com.mirafen.textlayout.Rect clip, com.mirafen.textlayout.Rect box) {
      if (enabled) {
	  super.drawTextRun( text, clip, box);
      } else {
 	     // When disabled, the run is not laid out: the clip becomes a 1 by 1 box at the origin and
 	     // only the default font color is applied.
 	     clip.setBounds( 0,0,1,1);
	     applyDefaultStyle();
      }
    }

   @Override
   public void drawTextRunAt( com.mirafen.collation.StringSink text, com.mirafen.textlayout.Rect clip, com.mirafen.textlayout.Rect box, long shift) {
      if (enabled) {
	  super.drawTextRunAt( text, clip, box, shift);
      } else {
 	     // Same disabled path as drawTextRun.
 	     clip.setBounds( 0,0,1,1);
	     applyDefaultStyle();
      }
    }

   @Override
   public void drawBlock( com.mirafen.collation.TextLines text, com.mirafen.textlayout.Rect clip, long offset) {
      if (enabled) {
	  super.drawBlock( text, clip, offset);
      } else {
 	     clip.setBounds( 0,0,1,1);
	     applyDefaultStyle();
      }
    }

   @Override
   public void drawGrapheme( com.mirafen.collation.StringSink text, com.mirafen.textlayout.Rect clip, long offset, com.mirafen.collation.StringSink grapheme) {
      if (enabled) {
	  super.drawGrapheme( text, clip, offset, grapheme);
      } else {
 	  	 clip.setBounds( 0,0,1,1);
	     applyDefaultStyle();
      }
   }

   @Override
   public int getAscent() {
      return (int)(baseSize * .75 +.5);
   }

   @Override
   public void copyArea( int in1, int in2, int in3, int in4, int in5, int y) {
   }

   @Override
   public void setFont( com.mirafen.textlayout.CellFormat font, int location, int style) {
       // baseSize feeds every metric above.
       baseSize = computeFontSize( font, location, style);
    }

   /**
    * measureChars ignores style and gives the same estimate as charsWidth.
    */
   @Override
   public int measureChars(char[] chars, int offset, int size, int style) { return charsWidth(chars, offset, size);}
   @Override
   public com.mirafen.textlayout.LayoutRenderer create() { return null; }
   @Override
   public java.awt.Font getFontFamily() { return null; }

   @Override
   public java.awt.Font setFontFamily( java.awt.Font famillyName) { return null; }
   @Override
   public float scaleFactor(float location) { return 1.0F; }
   /**
    * The render mode is fixed at 2; setRenderMode ignores its argument and returns 2.
    */
   @Override
   public short getRenderMode() { return 2; }
   @Override
   public short setRenderMode(short type) { return 2; }
   @Override
   public void drawCurve( double x, double y, double angle, double x1, double y1, double angle1) {
      updateStyleFromCell();
   }
   @Override
   public void fillCurve( double x, double y, double angle, double x1, double y1, double angle1) {
      updateStyleFromRange();
   }

   /**
    * Graphics and text items are neither drawn nor measured here.
    */
   @Override
   public void drawGraphic( Graphic graphic, com.mirafen.textlayout.Rect clip) {
   }
   @Override
   public void drawText( TextItem text, com.mirafen.textlayout.Rect clip) {
   }
   @Override
   public void drawTextCell( TextItem text, com.mirafen.textlayout.Rect clip) {
   }
   @Override
   public void drawImage( java.awt.Image sbc, int tab, int cb) {
   }
}
