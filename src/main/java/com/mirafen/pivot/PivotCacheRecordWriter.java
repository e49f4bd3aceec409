/*
 * Serializes every record of a loaded pivot cache as a pivotCacheRecords XML document into a
 * StringWriter. writeRecords loads the cache, then emits one r element per record with one child
 * per field, choosing between a shared-item index and an inline typed value that writeValue
 * encodes.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.TextUtil;
import com.mirafen.collation.XmlWriter;

import java.io.IOException;
import java.io.StringWriter;

public class PivotCacheRecordWriter {

	PivotCacheRecordWriter() {
	}

	protected void writeRecords( ActiveCell cache,  StringWriter writer ) throws IOException {
		// A load failure stops writing and is passed to the caller as an IOException.
		try {
			cache.ensureLoaded();
		} catch (CellException e) {
			throw new IOException(e);
		}
		int recordCount = cache.getRecordCount();
		writer.write(
				"<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<pivotCacheRecords "
						+ "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
						+ "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" count=\""
						+ recordCount + "\">");
		// Records are written by index; field.valueAt(i) supplies the value of field f in record
		// i, bound to the cache context before it is read.
		for(int i = 0; i < recordCount; i++){
			writer.write("<r>");
            int length = cache.getFieldCount();
			for (int f = 0; f < length ; f ++ ) {
                FieldItems field = cache.getField( f );

				CellValue value = field.valueAt( i );
				value.bind( cache.getContext() );

				// For these fields only the value's index is written, as an x element, not the
				// value itself.
				if( field.isInline()) {
					writer.write( "<x v=\"" + value.getIndexValue() + "\"/>" );
				}
				else {
					writeValue( value, writer );
				}
			}
			writer.write("</r>");
		}
		writer.write("</pivotCacheRecords>");
	}

	private void writeValue( CellValue value,  StringWriter writer ) throws IOException {
		String type;
		// The first matching test picks the tag; a value matching none falls back to e, and then
		// no branch below writes a v attribute, giving <e />.
		if (value.isNumeric())
			type = "n";
		else if (value.isString())
			type = "s";
		else if (value.isDate())
			type = "d";
		else if (value.isBoolean())
			type = "b";
		else if (value.isMissing())
			type = "m";
		else if (value.isError())
			type = "e";
		else
			type = "e";
		writer.write("<" + type + " ");
		// Text, dates and error text are escaped; numbers and booleans are written as Java prints
		// them, so 2.5 becomes <n v="2.5" />.
		if (value.isNumeric()) {
			writer.write("v=\"" + value.getNumber() + "\" ");
		} else if (value.isString()) {
			writer.write("v=\"" + TextUtil.escape(value.getString()) + "\" ");
		} else if (value.isDate()) {
			writer.write("v=\"" + TextUtil.escape(XmlWriter.formatDate(value.getDate())) + "\" ");
		} else if (value.isBoolean()) {
			writer.write("v=\"" + value.getBoolean() + "\" ");
		} else if (value.isMissing()) {
			// a missing value has no "v" attribute
		} else if (value.isError()) {
			writer.write("v=\"" + TextUtil.escape(value.getErrorText()) + "\" ");
		}
		writer.write("/>");
	}

}
