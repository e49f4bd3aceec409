/*
 * Keeps a sheet's pictures in insertion order, creates new ones from image bytes or adds existing
 * ones, and finds them by index or by name.
 */
package com.mirafen.biff;

import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PictureObject;

import java.util.ArrayList;

public class ImageRegistry
{
	Sheet2 sheet;
  ArrayList images = new ArrayList();

  public ImageRegistry(Sheet2 sheet)
  {
    this.sheet = sheet;
  }

  public int size()
  {
  	return images.size();
  }


  /**
   * Creates the picture with a new client anchor and the sheet's current state; preloaded pictures
   * are added hidden.
   */
  public PictureObject addImage(String id, byte[] data, int arrangement, boolean preloaded)
  {
  	PictureObject item = new PictureObject(sheet.getCurrentState(), new com.mirafen.drawing.ClientAnchor());

  	item.setName(id);

  	item.setData(data);
  	
  	if (preloaded)
  	{
  		item.setHidden(true);
  	}
  	
    images.add(item);

    return item;
  }

  public FormattedCell addExisting(String id, PictureObject item)
  {
  	images.add(item);
  	return item;
  }

  /**
   * Searches each picture's text in order, ignoring case; the first match wins and null means none
   * matched.
   */
  public PictureObject findImage(String id)
  {
  	int len = images.size();
  	for(int i = 0; i < len ; i++)
  	{
  		PictureObject item = (PictureObject) images.get(i);
  		if (item.getText().equalsIgnoreCase(id))
  		{
  			return item;
  		}
  	}
  	return null;
  }
	
	public PictureObject getImage(int index)
  {
		return (PictureObject) images.get(index);
  }

}
