/*
 * Reads a VML image shape. It takes the shape's id, then the relationship id and title of its
 * v:imagedata child, resolves the relationship to a part name, reads that part's bytes and adds
 * them to the sheet's image registry. registerShape only records a shape type for the element's id
 * in the drawing writer.
 */
package com.mirafen.biff;

import com.mirafen.ooxml.Relationship;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import org.w3c.dom.Element;

public class VmlImageImporter
{
  protected Sheet2 sheet;

  public boolean importImage(com.mirafen.ooxml.PackageReader zipFile, Element element, Sheet2 sheet, Hashtable relationshipTable)
  {
  	String id1	= null;
  	String title = null;

  	if (com.mirafen.ooxml.XmlUtil.hasAttribute(element,"id"))
  	{
  		id1 = com.mirafen.ooxml.XmlUtil.getAttribute(element,"id");
  	}
  	Element imageData = com.mirafen.ooxml.XmlUtil.getChild(element,"v:imagedata");
  	String id2	= null;
  	if (com.mirafen.ooxml.XmlUtil.hasAttribute(imageData,"o:relid"))
  	{
  		id2 = com.mirafen.ooxml.XmlUtil.getAttribute(imageData,"o:relid");
  	}
  	if (com.mirafen.ooxml.XmlUtil.hasAttribute(imageData,"o:title"))
  	{
  		title = com.mirafen.ooxml.XmlUtil.getAttribute(imageData,"o:title");
  	}

  	// The relid must name an entry in relationshipTable; its target is normalized into the part
  	// name read below.
  	Relationship parsedRelation = (Relationship) relationshipTable.get(id2);
   	String filename = PartNames.normalize(parsedRelation.getTarget());

   	byte data[] = null;
   	InputStream stream = null;
		try
		{
			stream = zipFile.getStream(filename);

			// The stream is read to the end in 2048-byte chunks, and the buffered bytes then
			// replace this array sized from available.
			data = new byte[stream.available()];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte buf[] = new byte[2048];
	    while(true)
	    {
	      int len = stream.read(buf);
	      if(len == -1)
	      {
	        break;
	      }
	      baos.write(buf, 0, len);
	    }
	    data = baos.toByteArray();
		}
		catch (Exception e)
		{
			// A read failure is printed and the method carries on, adding the image with whatever
			// data was set.
			e.printStackTrace();
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}

  	// Pictures from .emf or .wmf parts are passed as preloaded, so they are added hidden.
  	boolean isMetafile = filename.endsWith(".emf") || filename.endsWith(".wmf");
  	com.mirafen.drawing.PictureObject item = sheet.getImageRegistry().addImage(id1, data, -1, isMetafile);
  	if (title != null)
  	{
  		item.setString((short) 261, title);
  	}
  	
  	return true;
	}

  public com.mirafen.drawing.FormattedCell registerShape(Element element, Sheet2 sheet, DrawingPartWriter drawing)
	{
		this.sheet = sheet;

  	String id = com.mirafen.ooxml.XmlUtil.getAttribute(element,"id");
  	// Maps the element's id to shape type "75" in the drawing writer.
  	drawing.shapeTypeIds.put(id, "75");

    return null;
	}
}
