/*
 * Edits one cell's styled text for a SheetComponent, which supplies palette colors, a lock and
 * metrics. Cell formats become Swing character attributes, with font sizes converted from twips to
 * pixels at the screen resolution and zoom. readFormat turns attributes back into formats, and
 * getFormatRuns uses it to describe the text as a starting format plus runs where the format
 * changes. Spacing and alignment are kept in fields and applied to the whole document at once.
 * TextChangeListeners hear about edits and caret moves under the workbook lock, and the first
 * listener to register makes this pane a document, caret and mouse listener.
 */
package com.mirafen.cursors;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.mirafen.grid.CellSizeListener;
import com.mirafen.grid.PrintSource;
import com.mirafen.editor.TextChangeListener;
import com.mirafen.editor.TextHost;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.Margins;
import com.mirafen.textlayout.SizeProvider;

public class RichTextPane extends JTextPane
  implements TextHost, MouseListener, CaretListener, DocumentListener
{
  private transient boolean focused;
  private transient Rectangle clipRect = new Rectangle();
  private transient SheetComponent workbook;
  /**
   * defaultFormat is set by setFormattedText and by applyFormat at offset 0. baseFormat is built
   * once in the constructor and serves as the fallback while no default exists.
   */
  private transient CellFormat defaultFormat = null;
  private transient int zoomPercent = 100;
  private transient int screenResolution = -1;
  private transient CellFormat baseFormat;
  private transient CellSizeListener clickHandler;
  /**
   * currentFormat is the format replaceSelection keeps inserted text in. It stays null until input
   * attributes carrying a font family are seen.
   */
  private transient CellFormat currentFormat = null;
  /**
   * -79 marks spacing and alignment as unset. applyParagraphAttributes then uses zero spacing and
   * left alignment.
   */
  private transient int spaceAbove = -79;
  private transient int alignment = -79;
  private transient boolean editEnabled = true;
  private transient Vector listeners;

  private boolean antialias =	false;

  public RichTextPane(PrintSource printsource, CellSizeListener cellsizelistener, int i)
  {
    applyEtchedBorder();
    // The print source must be a SheetComponent, or this cast throws. The base format gets palette
    // color 0, the background uses palette index i, and text antialiasing follows the workbook's
    // debugMode.
    workbook = (SheetComponent)printsource;
    workbook.refreshColors();
    clickHandler = cellsizelistener;
    baseFormat = CellFormat.create(printsource, 200, false, false);
    baseFormat.setColor(new ColorIndex(0));
    setCharacterAttributes(createAttributes(baseFormat), true);
    setFont(createFont(baseFormat));
    setBackground(workbook.getPaletteColor(i));



		antialias = workbook.debugMode;
  }

  public char getCharAt(int i)
  {
    char c = '\0';

    try
    {
      // Positions outside the document return '\0', because the BadLocationException is swallowed.
      c = getDocument().getText(i, 1).charAt(0);
    }
    catch (BadLocationException badlocationexception) { }

    return c;
  }

  public void destroy()
  {
    removeAllListeners();
  }

  public void getBounds(ClipRect clipr)
  {
    Rectangle rectangle = super.getBounds();
    clipr.set(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
  }

  public Dimension getPreferredSize()
  {
    Dimension dimension = super.getPreferredSize();

    if (zoomPercent != 100)
    {
      // Rounds half up. For example, 300x40 at 150% becomes 450x60.
      dimension.width = (int)((double) dimension.width * zoomPercent / 100.0D + 0.5D);
      dimension.height = (int)((double) dimension.height * zoomPercent / 100.0D + 0.5D);
    }

    return dimension;
  }

  public boolean isFocus()
  {
    return focused;
  }

  public void paint(Graphics g)
  {

		if (antialias)
		{
			Graphics2D awtGraphics2D = (Graphics2D)g;

			awtGraphics2D.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		}




    Shape shape = null;

    // If a clip is set and does not cover the whole bounds, it is shifted into local coordinates
    // for the duration of super.paint, and the old clip is restored afterwards.
    if (clipRect.width != 0 && clipRect.height != 0)
    {
      Rectangle rectangle = getBounds();

      if (!clipRect.contains(rectangle))
      {
        shape = g.getClip();
        int i = clipRect.x - rectangle.x;
        int j = clipRect.y - rectangle.y;
        g.setClip(i, j, rectangle.width - i, rectangle.height - j);
      }
    }

    super.paint(g);

    if (shape != null) g.setClip(shape);
  }

  public void replaceSelection(String s)
  {
    // Input attributes without a font family mean the caret carries no usable style, so
    // currentFormat is reapplied. Otherwise the caret's style is recorded as the new
    // currentFormat.
    if (getInputAttributes().getAttribute(StyleConstants.FontFamily) == null)
    {
      applyFormat(currentFormat);
    }
    else
    {
      currentFormat = readFormat(getInputAttributes());
    }

    // The selection bounds are read before super.replaceSelection, because that call moves the
    // caret.
    int i = Math.min(getCaret().getDot(), getCaret().getMark());
    int j = Math.max(getCaret().getDot(), getCaret().getMark());
    super.replaceSelection(s);

    // When a selection was replaced and the resulting style differs from currentFormat, the
    // inserted range starting at i with s.length() characters is restyled, and the input
    // attributes are reset to match.
    if (i != j && currentFormat != null && 
!currentFormat.equals(readFormat(getInputAttributes())))
    {
      applyFormat(currentFormat, i, s.length());
      applyFormat(currentFormat);
    }

    setCaretPosition(getSelectionEnd());
  }

  public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, 
int k1, int l1)
  {
    clipRect.setBounds(i1, j1, k1, l1);
    setBounds(i, j, k, l);
  }

  public void setText(String s)
  {
    // Plain text keeps the last default format, so replacing the text does not lose the cell's
    // style.
    setFormattedText(s, defaultFormat);
  }

  public boolean setFormattedText(String s, CellFormat cellformat)
  {
    boolean flag = true;

    try
    {
      AttributeSet attributeset = createAttributes(cellformat);
      StyledDocument styleddocument = getStyledDocument();
      int i = styleddocument.getLength();

      if (i > 0)
      {
        styleddocument.remove(0, i);
      }

      // The whole document is cleared and refilled with one style. Any failure leaves
      // defaultFormat and the font unchanged and returns false.
      styleddocument.insertString(0, s, attributeset);
      setCharacterAttributes(attributeset, true);
      defaultFormat = cellformat;
      setFont(createFont(cellformat));
    }
    catch (Exception exception)
    {
      flag = false;
    }

    return flag;
  }

  private int getScreenResolution2()
  {
    // The screen resolution is queried once and then cached.
    if (screenResolution == -1)
    {
      screenResolution = getToolkit().getScreenResolution();
    }

    return screenResolution;
  }

  // Converts twips to pixels at the current screen resolution and zoom
  private int toPixels(int i)
  {
    if (zoomPercent != 100)
    {
      // At 96 dpi, 200 twips give 200*96/1440 = 13.3, rounded to 13 px. At 150% zoom they give
      // 200*96*150/144000 = 20 px.
      return (int)(((double) i * getScreenResolution2() * zoomPercent) / 144000D + 0.5D);
    }

    return (int)(((double) i * getScreenResolution2()) / 1440D + 0.5D);
  }

  private Font createFont(CellFormat cellformat)
  {
    // Unlike createAttributes, this skips defaultFormat and falls back straight to baseFormat.
    if (cellformat == null) cellformat = baseFormat;
    int i = 0;
    if (cellformat.isBold()) i |= Font.BOLD;
    if (cellformat.isItalic()) i |= Font.ITALIC;

    return new Font(cellformat.getFontName(), i, toPixels(cellformat.getFontSize()));
  }

  private AttributeSet createAttributes(CellFormat cellformat)
  {
    // A null format falls back first to defaultFormat and then to baseFormat.
    if (cellformat == null)
    {
      cellformat = defaultFormat;
    }

    if (cellformat == null)
    {
      cellformat = baseFormat;
    }

    SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
    StyleConstants.setFontFamily(simpleattributeset, cellformat.getFontName());
    StyleConstants.setFontSize(simpleattributeset, toPixels(cellformat.getFontSize()));
    StyleConstants.setBold(simpleattributeset, cellformat.isBold());
    StyleConstants.setItalic(simpleattributeset, cellformat.isItalic());
    StyleConstants.setUnderline(simpleattributeset, cellformat.isUnderline());
    StyleConstants.setStrikeThrough(simpleattributeset, cellformat.isStrikeThrough());
    StyleConstants.setForeground(simpleattributeset, workbook.getPaletteColor(cellformat.getColor().getIndex()));
    return simpleattributeset;
  }

  public boolean applyFormat(CellFormat cellformat, int i, int j)
  {
    boolean flag = true;

    try
    {
      // Formatting from offset 0 also becomes the default format, the input attributes and the
      // component font.
      if (i == 0)
      {
        defaultFormat = cellformat;
        setCharacterAttributes(createAttributes(cellformat), true);
        setFont(createFont(cellformat));
      }

      StyledDocument styleddocument = getStyledDocument();

      // A length of -1 extends the range to the end of the document.
      if (j == -1)
      {
        j = styleddocument.getLength();
      }

      styleddocument.setCharacterAttributes(i, j, createAttributes(cellformat), true);
    }
    catch (Exception exception)
    {
      flag = false;
    }

    return flag;
  }

  private boolean applyParagraphAttributes()
  {
    try
    {
      SimpleAttributeSet simpleattributeset = new SimpleAttributeSet();
      StyleConstants.setSpaceAbove(simpleattributeset, 
(spaceAbove != -79) ? spaceAbove : 0.0F);

      // The stored codes 1, 2, 3 and 5 map to StyleConstants left, center, right and justified. An
      // unset value means left.
      if (alignment == -79)
      {
        StyleConstants.setAlignment(simpleattributeset, 0);
      }
      else
      {
        switch (alignment)
        {
          case 1:
            StyleConstants.setAlignment(simpleattributeset, 0);

            break;

          case 2:
            StyleConstants.setAlignment(simpleattributeset, 1);

            break;

          case 3:
            StyleConstants.setAlignment(simpleattributeset, 2);

            break;

          case 5:
            StyleConstants.setAlignment(simpleattributeset, 3);

            break;

          default:
            // An unknown code returns false without touching the document, although the field has
            // already been changed.
            return false;
        }
      }

      StyledDocument styleddocument = getStyledDocument();
      styleddocument.setParagraphAttributes(0, styleddocument.getLength(), 
simpleattributeset, true);
      return true;
    }
    catch (Exception exception)
    {
    }

    return false;
  }

  public boolean setSpaceAbove(int i)
  {
    // Returns false both when the value is unchanged and when applying it fails.
    if (spaceAbove != i)
    {
      spaceAbove = i;
      return applyParagraphAttributes();
    }

    return false;
  }

  public boolean setAlignment(int i)
  {
    if (i != alignment)
    {
      alignment = i;
      return applyParagraphAttributes();
    }

    return false;
  }

  public String getPlainText()
  {
    try
    {
      return getStyledDocument().getText(0, getStyledDocument().getLength());
    }
    catch (Exception exception) { }

    return null;
  }

  private CellFormat readFormat(AttributeSet attributeset)
  {
    CellFormat cellformat = new CellFormat(workbook);
    String s = StyleConstants.getFontFamily(attributeset);
    // The font family is matched case-insensitively against workbook.getFunctionNames(), and the
    // matching entry's spelling is used.
    String[] as = workbook.getFunctionNames();
    for (int i = 0; i < as.length; i++)
    {
      if (s.equalsIgnoreCase(as[i]))
      {
        s = as[i];
        break;
      }
    }
    cellformat.setFontName(s);
    // This reverses toPixels. At 96 dpi, 13 px gives 72*13/96 = 9.75, rounded to 10 points, then
    // multiplied by 20 to give 200 twips. With zoom, the result is divided back by the percentage.
    int j = (int)((72D * StyleConstants.getFontSize(attributeset)) / getScreenResolution2() + 0.5D);
    j *= 20;

    if (zoomPercent != 100)
    {
      j = (int)((j * 100D) / zoomPercent + 0.5D);
    }

    cellformat.setFontSize((short)j);
    cellformat.bold = StyleConstants.isBold(attributeset);
    cellformat.italic  = StyleConstants.isItalic(attributeset);
    cellformat.strikeout     = StyleConstants.isStrikeThrough(attributeset);
    cellformat.underline     = StyleConstants.isUnderline(attributeset);
    // The foreground RGB is mapped back to a palette index through the workbook's format cache.
    cellformat.setColor(new ColorIndex(workbook.getFormatCache().getColorIndex(StyleConstants.getForeground(attributeset).getRGB(), -1)));
    return cellformat;
  }

  public FormatRuns getFormatRuns()
  {
    StyledDocument styleddocument = getStyledDocument();
    int l = styleddocument.getLength();
    FormatRuns formatruns = new FormatRuns();
    // With an empty document, the result holds only the default or base format and no runs.
    formatruns.setFormat((defaultFormat != null) ? defaultFormat : baseFormat);

    if (l > 0)
    {
      AttributeSet attributeset = null;
      CellFormat cellformat = null;

      // Each character's element is visited in turn. The first attribute set found replaces the
      // starting format.
      for (int i = 0; i < l; i++)
      {
        Element element = styleddocument.getCharacterElement(i);
        AttributeSet attributeset1 = element.getAttributes();

        if (attributeset1 != null)
        {
          if (attributeset == null && cellformat == null)
          {
            attributeset = attributeset1;
            cellformat = readFormat(attributeset1);
            formatruns.setFormat(cellformat);
          }
          else if (attributeset1 != attributeset && !attributeset1.isEqual(attributeset))
          {
            CellFormat cellformat1 = readFormat(attributeset1);

            if (!cellformat.equals(cellformat1))
            {
              attributeset = attributeset1;
              cellformat = cellformat1;
              formatruns.addRun(cellformat, i);
            }
          }
        }
      }
    }

    return formatruns;
  }

  public int getAlignmentCode()
  {
    // An unset alignment (-79) reports as 1, which means left.
    return alignment >= 0 ? alignment : 1;
  }

  public SizeProvider createMetrics()
  {
    // The metrics are built for this pane's graphics and given the current zoom.
    SizeProvider rc = workbook.createComponentContext(this, getGraphics(), true);
    rc.setZoom(zoomPercent);
    return rc;
  }

  protected void processEvent(AWTEvent awtevent)
  {
    switch (awtevent.getID())
    {
      // The flag is set before super so that handlers see the new state.
      case FocusEvent.FOCUS_GAINED:
        focused = true;

        break;

      case FocusEvent.FOCUS_LOST:
        focused = false;

        break;
    }

    super.processEvent(awtevent);
  }

  public boolean isManagingFocus()
  {
    return true;
  }

  public void setEditEnabled(boolean flag)
  {
    editEnabled = flag;
  }

  public boolean isEditEnabled()
  {
    return editEnabled;
  }

  public void setTextIfDifferent(String s)
  {
    if (!s.equals(getText()))
    {
      setText(s);
    }
  }

  private int indexOfListener(TextChangeListener textchangelistener)
  {
    // Listeners are compared by identity, not equals.
    if (listeners != null)
    {
      for (int i = 0; i < listeners.size(); i++)
      {
        if (textchangelistener == listeners.elementAt(i))
        {
          return i;
        }
      }
    }

    return -1;
  }

  public void addEditListener(TextChangeListener textchangelistener)
  {
    // A duplicate registration is ignored. The first registration installs this pane as document,
    // caret and mouse listener.
    if (indexOfListener(textchangelistener) < 0)
    {
      if (listeners == null)
      {
        getDocument().addDocumentListener(this);
        addCaretListener(this);
        addMouseListener(this);
        listeners = new Vector();
      }

      listeners.addElement(textchangelistener);
    }
  }

  public void removeEditListener(TextChangeListener textchangelistener)
  {
    if (indexOfListener(textchangelistener) >= 0)
    {
      listeners.removeElement(textchangelistener);

      // Removing the last listener uninstalls those hooks, so the pane stops producing
      // notifications.
      if (listeners.size() < 1)
      {
        getDocument().removeDocumentListener(this);
        removeCaretListener(this);
        removeMouseListener(this);
        listeners = null;
      }
    }
  }

  public void removeAllListeners()
  {
    if (listeners != null)
    {
      while (listeners.size() > 0)
      {
        listeners.removeElementAt(0);
      }

      getDocument().removeDocumentListener(this);
      removeCaretListener(this);
      removeMouseListener(this);
      listeners = null;
    }
  }

  private void notifyListeners(int i, int j, int k)
  {
    if (listeners == null) return;

    try
    {
      // The lock is held while every listener runs. An exception ends that round, so later
      // listeners miss the event, but the lock is still released.
      workbook.obtainLock();

      for (int l = 0; l < listeners.size(); l++)
      {
        ((TextChangeListener)listeners.elementAt(l)).textChanged(this, i, j, k);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
    finally
    {
      workbook.releaseLock();
    }
  }

  public void changedUpdate(DocumentEvent documentevent)
  {
    // Event codes passed to listeners are 1 for a change, 2 for an insert, 3 for a removal and 4
    // for a caret move.
    notifyListeners(1, documentevent.getOffset(), documentevent
      .getLength());
  }

  public void insertUpdate(DocumentEvent documentevent)
  {
    notifyListeners(2, documentevent.getOffset(), documentevent
      .getLength());
  }

  public void removeUpdate(DocumentEvent documentevent)
  {
    notifyListeners(3, documentevent.getOffset(), documentevent
      .getLength());

    // After a removal starting at offset 0 leaves the document empty, the caret and input
    // attributes return to the default format, so new typing is not styled like the deleted text.
    if (documentevent.getOffset() == 0)
    {
      String s = getPlainText();

      if (s == null || s.length() == 0)
      {
        setCaretPosition(0);
        setCharacterAttributes(createAttributes((CellFormat)null), true);
      }
    }
  }

  public void caretUpdate(CaretEvent caretevent)
  {
    if (isFocus())
    {
      // The length is mark minus dot, which is negative when the selection was extended backwards.
      // Caret moves made while the pane lacks focus are not reported.
      notifyListeners(4, caretevent.getDot(), caretevent.getMark() - caretevent.getDot());
    }
  }

  public void mouseClicked(MouseEvent mouseevent)
  {
  }

  public void mousePressed(MouseEvent mouseevent)
  {
  }

  public void mouseReleased(MouseEvent mouseevent)
  {
    if (listeners == null) return;

    // Only right-button releases reach clickHandler.
    if ((mouseevent.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
    {
      try
      {
        workbook.obtainLock();
        // Any exception from the click handler is swallowed.
        clickHandler.setSize(mouseevent.getX(), mouseevent.getY());
      }
      catch (Exception exception) { }
      finally
      {
        workbook.releaseLock();
      }

      return;
    }
  }

  public void mouseEntered(MouseEvent mouseevent)
  {
  }

  public void mouseExited(MouseEvent mouseevent)
  {
  }

  public void setZoom(int i)
  {
    if (i != zoomPercent)
    {
      // Only the value is recorded. Sizes, fonts and metrics pick it up the next time they are
      // computed.
      zoomPercent = i;
    }
  }

  public Margins getPadding()
  {
    Margins r = new Margins();
    // These are the insets of whichever border is current; the constructor sets an etched border.
    Insets insets = getBorder().getBorderInsets(this);
    r.set(insets.left, insets.top, insets.right, insets.bottom);
    return r;
  }

  public void applyEmptyBorder()
  {
    setBorder(BorderFactory.createEmptyBorder());
  }

  public void applyEtchedBorder()
  {
    setBorder(BorderFactory.createEtchedBorder());
  }

  public void applyFormat(CellFormat cellformat)
  {
    setCharacterAttributes(createAttributes(cellformat), true);
  }

  public void select(int i, int j)
  {
    // The bounds are swapped into order and clamped to the document length. For example, select(9,
    // 2) on 5 characters becomes select(2, 5).
    if (i > j)
    {
      int k = j;
      j = i;
      i = k;
    }

    if (i > getStyledDocument().getLength())
    {
      i = getStyledDocument().getLength();
    }

    if (j > getStyledDocument().getLength())
    {
      j = getStyledDocument().getLength();
    }

    super.select(i, j);

    // When a selection starts after offset 0, the style of the character before it is copied into
    // the input attributes, so typing continues that style. This only happens when that style
    // names a font family.
    if (i > 0)
    {
      StyledDocument styleddocument = getStyledDocument();

      if (styleddocument != null)
      {
        Element element = styleddocument.getCharacterElement(i - 1);

        if (element != null)
        {
          AttributeSet attributeset = element.getAttributes();

          if (attributeset != null)
          {
            if (attributeset.getAttribute(StyleConstants.FontFamily) != null)
            {
              getInputAttributes().removeAttributes(getInputAttributes());
              getInputAttributes().addAttributes(attributeset);
            }
          }
        }
      }
    }
  }

  public void cutSelection(Object obj)
  {
    cut();
  }

  public void copySelection(Object obj)
  {
    copy();
  }

  public void pasteSelection(Object obj)
  {
    paste();
  }

  public void setDocumentFrom(TextHost texthost)
  {
    // Shares the other host's document, or starts a fresh empty one when given null.
    setDocument((texthost != null) 
		    ? ((JTextComponent)texthost.asTextHost()).getDocument()
			    : new DefaultStyledDocument());
  }

  public boolean isMouseEnabled()
  {
    // While the text can be edited the pane takes the mouse itself (caret and selection).
    return !editEnabled;
  }

  public Object asTextHost()
  {
    return this;
  }
}
