package com.mirafen.cursors;

import com.mirafen.collation.Record;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.ImageIcon;

/**
 * Used to load images into icons and cursors.
 */

public class ImageLoader2 implements ImageObserver
{
  /**
   * Every static factory below goes through this one instance by createImage2, which holds the
   * class lock while it awaits, so only one image load is awaited at a time (awaitImage's wait
   * releases the instance's monitor only).
   */
  private static ImageLoader2 shared=new ImageLoader2();
  
  protected Image pendingImage;
  
  /*
   * The component used to prepare the images.
   */
  protected Component host;
  {
    host=new Panel();
  }
  /**
   * Waits until the image has been loaded.
   * 
   * @return the loaded image or null if loading failed
   */
  protected synchronized Image awaitImage(Image image)
  {
    pendingImage=image;
    // prepareImage returns true when the image is already fully prepared, so no notification will
    // come. The monitor is held until wait, so imageUpdate cannot notify before the wait starts.
    if(host.prepareImage(pendingImage,this))
    {
      System.out.println("finishImage not waiting");
      image=pendingImage;
      pendingImage=null;
      return image;
    }
    try
    {
      // Waits with no timeout until imageUpdate calls notify. An interrupt is swallowed, and
      // whatever pendingImage holds at that moment is returned.
      wait(0);
    }
    catch(Throwable e)
    {
    }
    // pendingImage is null here when imageUpdate saw ERROR or ABORT, so a failed load returns
    // null.
    image=pendingImage;
    pendingImage=null;
    return image;
  }
  
  /**
   * Used to create an icon from data inline in a table
   */
  public static ImageIcon createIcon(byte[]contents,Color backgroundColor)
  {
    Image image=createImage2(contents,backgroundColor);
    return image==null?null:new ImageIcon(image);
  }
  /**
   * Used to create an icon from data inline in a table
   */
  public static ImageIcon createIcon(Record table,int createInfo,Color backgroundColor)
  {
    byte[]contents=table.getBytes(createInfo);
    return contents!=null?createIcon(contents,backgroundColor):null;
  }

  /**
   * 
   * Notifies the waiting loader once the pending image has been loaded or
   * has failed to load.
   */
  public synchronized boolean imageUpdate(Image image,
    int infoflags,
    int x,
    int y,
    int width,
    int height)
  {
    // Updates for any image other than the pending one return false, so that image stops
    // reporting.
    if(image!=pendingImage)
    {
      return false;
    }
    if((infoflags&ALLBITS)!=0)
    {
      notify();
      return false;
    }
    if((infoflags&(ERROR|ABORT))!=0)
    {
      pendingImage=null;
      notify();
      return false;
    }
    // Returning true keeps updates coming until all bits arrive or loading fails.
    return true;
  }
  /**
   * Create a cursor from a custom bitmap.
   * 
   * @param hotX[in] The x-location of the hotspot
   * @param hotY[in] The y-location of the hotspot
   * @return Returns the created cursor
   */
  public static Cursor createCursor(byte[]contents,int hotX,int hotY,String name)
  {
    return Toolkit.getDefaultToolkit().createCustomCursor(createImage2(contents,defaultColor),new Point(hotX,hotY),name);
  }
  /*
   * Create another cursor from a cursor resource.
   * 
   * @param createInfo[in] The id of the bitmap resource.
   * @return Returns the created cursor
   */
  public static Cursor loadCursor(Record table,int createInfo)
  {
    String contents=table.getString((short)11,createInfo);
    if(contents==null)
    {
      return null;
    }
    // The first two characters hold the hotspot x and y, in the range 0 to 65535. The image bytes
    // start at character 2.
    int hotX=contents.charAt(0)&0xFFFF;
    int hotY=contents.charAt(1)&0xFFFF;
    return createCursor(Record.toBytes(contents,2),hotX,hotY,table.getName(createInfo));
  }
  /*
   * Creates an image from the given data, waits for it to load and filters it with the background color
   */
  public static synchronized Image createImage2(byte[]contents,Color backgroundColor)
  {
    return DarkThemeFilter.themeImage(shared.awaitImage(Toolkit.getDefaultToolkit().createImage(contents)),backgroundColor);
  }
  public static final Color defaultColor=Color.white;
}
