package com.mirafen.cursors;

import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.DpiInfo;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextLayoutBase;

import java.awt.FontMetrics;
import java.awt.Frame;

/**
 * Measures the glyphs for a particular font.
 */
public class TextMetrics extends TextLayoutBase
{

  /**
   * Stores font information for making the glyph measurements. Set by renderRun and
   * used by the measuring methods.
   */
  private transient FontMetrics metrics;
  
  /**
   * Prepares the font metrics for the given font and resolution.
   */
  @Override
  public void renderRun(CellFormat font, SizeProvider context,int dpiY,int dpiX)
  {
    this.fontMetrics=font;
    this.dotsPerInchY=dpiY;
    this.dotsPerInchX=dpiX;
    reset();
    // context must be a RenderContext or null, or the cast throws.
    RenderContext renderContext=(RenderContext)context;
    int pixelSize=SizeProvider.toPixels(font.fontSize,dpiX,dpiY);
    // With a render target the metrics are always fetched again, and the lastContext and lastSize
    // cache is cleared so the next call without a target fetches screen metrics again.
    if(renderContext!=null&&renderContext.getTarget()!=null)
    {
      lastContext=null;
      renderContext.prepare(font,dpiY,dpiX);
      metrics=renderContext.getMetrics();
      width=metrics.getMaxAscent();
      height=metrics.getMaxDescent();
      // width holds max ascent, height holds max descent and ascent holds the line height.
      // Example: ascent 12, descent 3 and leading 1 give 16.
      ascent=width+height+metrics.getLeading();
    }
    else if(font!=lastContext||lastSize!=pixelSize)
    {
      // The cache is reused only for the same font object and pixel size. Otherwise the metrics of
      // the previous call stay in place.
      lastSize=pixelSize;
      lastContext=font;
      metrics=fontSource.lookupFont(
          font.getFontName(),
          pixelSize,
          font.isBold(),
          font.isItalic()).metrics;
      width=metrics.getMaxAscent();
      height=metrics.getMaxDescent();
      ascent=width+height+metrics.getLeading();
    }
  }
    
  /**
   * The font of the last cached metrics.
   */
  transient CellFormat lastContext;
  
  /**
   * The pixel size of the last cached metrics.
   */
  transient int lastSize;
  
  /**
   * Constructs a text measurer
   *
   * @param anchor used to contain necessary options
   */
  public TextMetrics(SheetComponent anchor)
  {
    super(anchor.getSource());
    fontSource=FontCache.getInstance(anchor.getSource());
    DpiInfo dpiInfo=DpiInfo.forContext(anchor.getSource());
    // addNotify gives the temporary frame a peer so the toolkit can report the screen resolution.
    // It is disposed right after, and the same dpi is used for both axes.
    Frame frame=new Frame();
    frame.addNotify();
    int screenResolution=frame.getToolkit().getScreenResolution();
    frame.dispose();
    dpiInfo.setDpi(screenResolution,screenResolution);
  }
  /**
   * Caches a reference to the font source.
   */
  transient FontCache fontSource;
  /**
   * stores whether the cached calculation method for character widths is active
   */
  transient boolean ready=true;
  /**
   * Measures a glyph using the cached values.
   */
  @Override
  public int charWidth(char glyph)
  {
    // renderRun must have set metrics before any measuring call.
    return metrics.charWidth(glyph);
  }
  /**
   * Measures a collection of characters using the cached values.
   */
  @Override
  public int measureChars(char[] string,int start,int length)
  {
    return metrics.charsWidth(string,start,length);
  }
  /**
   * Returns whether the cached calculation method for character widths is active.
   */
  @Override
  public boolean isComplex()
  {
    return ready;
  }
}
