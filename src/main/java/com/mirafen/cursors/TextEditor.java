package com.mirafen.cursors;

import com.mirafen.ui.TextChangeListener;
import com.mirafen.ui.TextHost;
import com.mirafen.textlayout.ClipRect;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;
import javax.swing.text.Segment;
import javax.swing.text.StyledDocument;

public class TextEditor extends ScaledTextArea
  implements TextHost,CaretListener,DocumentListener {
  /*
   * Stores the focus state of the control
   */
  private transient boolean focused;
  /**
   * Contains the clip bounds for this item
   */
  private transient Rectangle clipBounds=new Rectangle();
  /**
   * The number of rows for this control
   */
  private final int rows;
  /**
   * Controls whether this control is enabled
   */
  private transient boolean enabled=true;
  /**
   * Stores the registered text change listeners.
   */
  private transient Vector listeners;
  /*
   * Returns the character at the given location or '\u0000' if the location is invalid.
   */
  public char charAt2(int location)
  {
    char result='\u0000';
    try{
      String text=getDocument().getText(location,1);
      result=text.charAt(0);      
    }
    catch(BadLocationException blx){}
    return result;
  }
  /**
   * Destroys the control.
   */
  public void destroy()
  {
    removeAllListeners();
  }
  public void getBounds(ClipRect result){
    result.setRect(clipBounds.x,clipBounds.y,clipBounds.width,clipBounds.height);
  }
  @Override
  public Insets getInsets()
  {
    Insets result=super.getInsets();
    result.left+=4;
    return result;
  }
  /**
   * Test for whether this control has the focus
   */
  public boolean isFocus()
  {
    return focused;
  }
  @Override
  public void paint(Graphics g)
  {
    Shape clip=null;
    if((clipBounds.width!=0)&&(clipBounds.height!=0))
    {
      Rectangle thisBounds=getBounds();
      if(thisBounds.intersects(clipBounds))
      {
        Rectangle intersection=thisBounds.intersection(clipBounds);
        if(!intersection.equals(thisBounds))
        {
          clip=g.getClip();
          g.setClip(
              clipBounds.x-thisBounds.x,
              clipBounds.y-thisBounds.y,
              clipBounds.width,
              clipBounds.height);
          }
      }
    }
    super.paint(g);
    if(clip!=null)
    {
      g.setClip(clip);
    }
  }
  /*
   * Moves the caret to the end of the selection after replacing it.
   */
  @Override
  public void replaceSelection(String s)
  {
    super.replaceSelection(s);
    setCaretPosition(getSelectionEnd());
  }
  /**
   * Moves the control.
   */
  public void setBoundsWithClip(
    int x,
    int y,
    int cx,
    int cy,
    int clipX1,
    int clipY1,
    int clipX2,
    int clipY2)
  {
    clipBounds.setBounds(clipX1,clipY1,clipX2,clipY2);
    setBounds(x,y,cx,cy);
  }
  public TextEditor(int rows)
  {
    super();
    this.rows=rows;
    {
      setBorder(null);
      setMargin(new Insets(0,0,0,0));
      setRows(getRowCount());
    setExtraAscent(1);
    setExtraDescent(2);
      setLineWrap(true);
    }    
  }
  /*
   * Returns the number of rows for this control.
   */
  public int getRowCount()
  {
    return this.rows;
  }
  
  /*
   * Wraps the styled document of a text pane so that inserted text takes the pane's input attributes.
   */
  private class SyncedDocument implements Document, DocumentListener, UndoableEditListener {
    public int getLength() {
      assert document==pane.getStyledDocument();
      return document.getLength();
    }
    public void addDocumentListener(DocumentListener listener) {
      assert document==pane.getStyledDocument();
      documentListeners.add(listener);
      if(documentListeners.size()==1){
        document.addDocumentListener(this);
      }
    }
    public void removeDocumentListener(DocumentListener listener) {
      assert document==pane.getStyledDocument();
      {
        Vector set=documentListeners;
        if(set.size()==1&&set.get(0)==listener){
          document.removeDocumentListener(this);
        }
      }
      documentListeners.remove(listener);
    }
    public void addUndoableEditListener(UndoableEditListener listener) {
      assert document==pane.getStyledDocument();
      undoListeners.add(listener);
      if(undoListeners.size()==1){
        document.addUndoableEditListener(this);
      }
    }
    public void removeUndoableEditListener(UndoableEditListener listener) {
      assert document==pane.getStyledDocument();
      {
        Vector set=undoListeners;
        if(set.size()==1&&set.get(0)==listener){
          document.removeUndoableEditListener(this);
        }
      }
      undoListeners.remove(listener);
    }
    public Object getProperty(Object key) {
      assert document==pane.getStyledDocument();
      return document.getProperty(key);
    }
    public void putProperty(Object key, Object value) {
      assert document==pane.getStyledDocument();
      document.putProperty(key,value);
    }
    public void remove(int offs, int len) throws BadLocationException {
      assert document==pane.getStyledDocument();
      document.remove(offs,len);
    }
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      assert document==pane.getStyledDocument();
      document.insertString(offs,str,pane.getInputAttributes());
    }
    public String getText(int offset,int length)throws BadLocationException {
      assert document==pane.getStyledDocument();
      return document.getText(offset,length);
    }
    public void getText(int offset,int length,Segment s)throws BadLocationException {
      assert document==pane.getStyledDocument();
      document.getText(offset,length,s);
    }
    public Position getStartPosition() {
      assert document==pane.getStyledDocument();
      return document.getStartPosition();
    }
    public Position getEndPosition() {
      assert document==pane.getStyledDocument();
      return document.getEndPosition();
    }
    public Position createPosition(int offs) throws BadLocationException {
      assert document==pane.getStyledDocument();
      return document.createPosition(offs);
    }
    public Element[] getRootElements() {
      assert document==pane.getStyledDocument();
      return document.getRootElements();
    }
    public Element getDefaultRootElement() {
      assert document==pane.getStyledDocument();
      return document.getDefaultRootElement();
    }
    public void render(Runnable r) {
      assert document==pane.getStyledDocument();
      document.render(r);
    }
    private final Vector documentListeners=new Vector();
    private final Vector undoListeners=new Vector();
    private final JTextPane pane;
    private final StyledDocument document;
    SyncedDocument(JTextPane pane){
      this.pane=pane;
      this.document=pane.getStyledDocument();
    }
    public void insertUpdate(DocumentEvent e) {
      assert document==pane.getStyledDocument();
      for(int index=documentListeners.size();index-->0;){          
        ((DocumentListener)documentListeners.get(index)).insertUpdate(e);
      }      
    }
    public void removeUpdate(DocumentEvent e) {
      assert document==pane.getStyledDocument();
      for(int index=documentListeners.size();index-->0;){          
        ((DocumentListener)documentListeners.get(index)).removeUpdate(e);
      }
    }
    public void changedUpdate(DocumentEvent e) {
      assert document==pane.getStyledDocument();
      for(int index=documentListeners.size();index-->0;){          
        ((DocumentListener)documentListeners.get(index)).changedUpdate(e);
      }
    }

    public void undoableEditHappened(UndoableEditEvent e) {
      assert document==pane.getStyledDocument();
      for(int index=undoListeners.size();index-->0;){          
        ((UndoableEditListener)undoListeners.get(index)).undoableEditHappened(e);
      }
    }
  }
  
  private Document wrapDocument(JTextComponent source){
    return source instanceof JTextPane?
      (Document)new SyncedDocument((JTextPane)source):
        source.getDocument();
  }
  public void bindDocument(TextHost source)
  {
    // The editor listens to the document it shows while it has text change listeners.
    if(listeners!=null)
    {
      getDocument().removeDocumentListener(this);
    }
    setDocument(source!=null?wrapDocument((JTextComponent)source):createDefaultModel());
    if(listeners!=null)
    {
      getDocument().addDocumentListener(this);
    }
  }
  public Object asView(){
    return this;
  }
  /**
   * Updates the focus state of the control.
   */
  @Override
  protected void processEvent(AWTEvent e)
  {
    switch(e.getID())
    {
      case FocusEvent.FOCUS_GAINED:{
        focused=true;
        break;
      }
      case FocusEvent.FOCUS_LOST:{
        focused=false;
        break;
      } 
    }
    super.processEvent(e);
  }
  /*
   * Keeps focus traversal keys in this component.
   */
  @Override
  public boolean isManagingFocus()
  {
    return true;
  }
  @Override
  public void setEnabled(boolean enabled)
  {
    this.enabled=enabled;
    super.setEnabled(enabled);
  }
  /**
   * Returns whether the control is enabled.
   */
  public boolean isActive()
  {
    return
      enabled
    ;
  }
  
  public void setTextNormalized(String text){
    text=text.replaceAll("\r","");
    if(!getText().equals(text)){
      setText(text);
    }
  }

  /**
   * A method of determining whether the specified listener is in the list.
   *
   * @param listener[in] The listener instance.
   * @return Returns the index of the specified object or -1 if the object is
   *         not in the list.
   */
  private int indexOfListener(TextChangeListener listener)
  {
    if(listeners!=null)
    {
      for(int index=0;index<listeners.size();index++)
      {
        if(listener==listeners.elementAt(index))
        {
          return index;
        }
      }
    }
    return -1;
  }
  /**
   * Adds a <b>TextChangeListener</b> to the data item. The listener will
   * now receive all text events from this item.
   *
   * @param listener[in] interested to receive events of this type.
   */
  public void addListener(TextChangeListener listener)
  {
    if(indexOfListener(listener)<0)
    {
      if(listeners==null)
      {
        getDocument().addDocumentListener(this);
        addCaretListener(this);
        listeners=new Vector();
      }
      listeners.addElement(listener);
    }
  }
  /**
   * Removes a previously registered <b>TextChangeListener</b>.
   *
   * @param listener[in] The TextChangeListener which is to be removed.
   */
  public void removeListener(TextChangeListener listener)
  {
    if(indexOfListener(listener)>=0)
    {
      listeners.removeElement(listener);
      if(listeners.size()<1)
      {
        getDocument().removeDocumentListener(this);
        removeCaretListener(this);
        listeners=null;
      }
    }
  }
  /**
   * Removes all listeners.
   */
  public void removeAllListeners()
  {
    if(listeners!=null)
    {
      while(listeners.size()>0)
      {
        listeners.removeElementAt(0);
      }
      getDocument().removeDocumentListener(this);
      removeCaretListener(this);
      listeners=null;
    }
  }
  /**
   * Notifies all registered <b>TextChangeListener</b>s of a modification event
   * occuring within the edit item.
   *
   * @param change[in] The kind of change.
   */
  private void notifyListeners(int change,int offset,int length)
  {
    if(listeners!=null)
    {
      for(int idx=0;idx<listeners.size();idx++)
      {
        TextChangeListener next=
          (TextChangeListener)listeners.elementAt(idx);
          next.beginChange();
          try
          {
            next.textChanged(this,change,offset,length);
          }
          finally
          {
            next.endChange();
          }
        }
    }
  }
  /**
   * Reports an attribute change to the listeners.
   *
   * @param e[in] the document event.
   */
  public void changedUpdate(DocumentEvent e)
  {
    notifyListeners(1,
      e.getOffset(),
      e.getLength());
  }
  /**
   * Reports an insertion to the listeners.
   *
   * @param e[in] the document event.
   */
  public void insertUpdate(DocumentEvent e)
  {
    notifyListeners(2,
      e.getOffset(),
      e.getLength());
  }
  /**
   * Reports a removal to the listeners.
   *
   * @param e[in] the document event.
   */
  public void removeUpdate(DocumentEvent e)
  {
    notifyListeners(3,
      e.getOffset(),
      e.getLength());
  }
  /**
   * Reports a selection change to the listeners while the control has the focus.
   */
  public void caretUpdate(CaretEvent e)
  {
    if(this.isFocus())
    {
      notifyListeners(4,
        e.getDot(),
        e.getMark()!=e.getDot()?e.getMark()-e.getDot():0
        );
    }
  }
  @Override
  public void select(int start,int end)
  {
    if(start>end){
      int temp=end;
      end=start;
      start=temp;      
    }
    super.select(start,end);
  }
}
