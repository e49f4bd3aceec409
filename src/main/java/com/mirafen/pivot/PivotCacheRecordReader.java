/*
 * Parses the records part of a pivot cache from a DOM element into an ActiveCell. readItems checks
 * the declared record count against the cache and walks each r row, and readRow turns each child
 * element into a typed value appended to its field. Shared-item indexes are resolved through the
 * field's shared items, while error texts go through the parser passed to the constructor.
 */
package com.mirafen.pivot;

import java.io.IOException;
import java.util.Calendar;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.mirafen.collation.ParseException;
import com.mirafen.xml.XmlUtil;

public class PivotCacheRecordReader
{

	PivotCacheParser cache;

	PivotCacheRecordReader( PivotCacheParser rs )
	{
		cache = rs;
	}

	protected ActiveCell readItems( ActiveCell context, Element root ) throws ParseException, IOException
	{
		if ( context == null )
			throw new AssertionError();

		// A missing count attribute leaves -1, which fails the match with the record count unless
		// that is also -1, and then the negative check below rejects it.
		int count = -1;
		if ( XmlUtil.hasAttribute( root, "count" ) )
			count = XmlUtil.getIntAttribute( root, "count" );

		if ( count != context.getRecordCount() )
			throw new AssertionError();

		if ( count < 0 )
			throw new ParseException();

		// The count is checked but does not bound the loop; every r child is read in document
		// order.
		NodeList rows = XmlUtil.getChildElements( root, "r" );
		if ( rows != null )
		{
			for ( int i = 0; i < rows.getLength(); ++ i )
			{
				Element row = (Element) rows.item( i );
				readRow( context, row );
			}
		}

		return context;
	}

	private void readRow( ActiveCell row, Element node ) throws ParseException, IOException
	{
		// pos advances only for element children, so whitespace text between elements does not
		// shift which field a value belongs to; the third element of a row goes to field 2.
		int pos = 0;
		NodeList fields = node.getChildNodes();
		for ( int i = 0; i < fields.getLength(); ++ i )
		{
			Node field = fields.item( i );
			if ( field instanceof Element )
			{
				Element item = (Element) field;
				FieldItems ff = row.getField( pos ++ );

				CellValue value = null;

				// index into shared items
				if ( "x".equals( field.getNodeName() ) )
				{
					// valid index?
					int index = -1;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						index = XmlUtil.getIntAttribute( item, "v" );

					if ( index < 0 )
						throw new ParseException();

					// look up shared item
					value = ff.getSharedItem( index );
				}

				// double precision
				else if ( "n".equals( field.getNodeName() ) )
				{
					double number = Double.NaN;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						number = XmlUtil.getDoubleAttribute( item, "v" );

					if ( Double.isNaN( number ) )
						throw new ParseException();

					value = ff.addNumber( number );
				}

				// string type
				else if ( "s".equals( field.getNodeName() ) )
				{
					String string = null;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						string = XmlUtil.getStringAttribute( item, "v" );

					if ( string == null )
						throw new ParseException();

					value = ff.addString( string );
				}

				// date type
				else if ( "d".equals( field.getNodeName() ) )
				{
					Calendar date = null;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						date = XmlUtil.getDateAttribute( item, "v" );

					if ( date == null )
						throw new ParseException();

					value = ff.addDate( date );
				}

				// boolean type
				else if ( "b".equals( field.getNodeName() ) )
				{
					// Unlike the other types, a b element without v is accepted and read as false.
					boolean flag = false;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						flag = XmlUtil.getBooleanAttribute( item, "v" );
					value = ff.addBoolean( flag );
				}

				// missing type
				else if ( "m".equals( field.getNodeName() ) )
				{
					value = ff.addMissing();
				}
				else if ( "e".equals( field.getNodeName() ) )
				{
					String string = null;
					if ( XmlUtil.hasAttribute( item, "v" ) )
						string = XmlUtil.getStringAttribute( item, "v" );

					if ( string == null )
						throw new ParseException();

					value = ff.addError( cache.parseErrorCode( string ) );
				}

				// An element whose name matches none of the tags leaves value null and fails the
				// whole parse.
				if ( value == null )
					throw new ParseException();

				// add value to record
				ff.add( value );
			}
		}
	}
}
