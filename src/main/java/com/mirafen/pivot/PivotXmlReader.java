/*
 * Fills a caller-supplied PivotField from a pivot field XML element and its references children.
 * parsePivotField first applies the attributes, resetting defaults so a reused field starts from
 * known values, then reads each references element into PivotReference objects with their x
 * indexes. Enumerated attributes are mapped to short codes, and a references element must carry a
 * non-negative count that matches the field's reference count once its children are read.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.biff.Range;
import com.mirafen.collation.RangeParser;
import com.mirafen.collation.SchemaException;
import com.mirafen.xml.XmlUtil;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PivotXmlReader {

	PivotXmlReader() {
	}

	/**
	 * Sets item type 1, data only, outline on and axis 0; field, offset and fieldPosition are not
	 * touched, so they keep earlier values when their attributes are absent.
	 */
	private void resetField(PivotField field) {
		// The object is reused, so reset everything first.
		field.setItemType(1);
		field.setDataOnly(true);
		field.setLabelOnly(false);
		field.setGrandRow(false);
		field.setGrandCol(false);
		field.setCacheIndex(false);
		field.setOutline(true);
		field.setCollapsedLevelsAreSubtotals(false);
		field.setAxis(0);
	}

	private void parseFieldAttributes(PivotField field, Element el) throws CellException, IOException {
		// Call this before doing anything else.
		resetField(field);

		if (XmlUtil.hasAttribute(el, "field"))
			field.setField(XmlUtil.getInt(el, "field"));

		String strConst = "";
		if (XmlUtil.hasAttribute(el, "type")){
			strConst = XmlUtil.getString(el, "type");
			field.setItemType(parseFieldType(strConst));
		}

		if (XmlUtil.hasAttribute(el, "dataOnly")){
			field.setDataOnly(XmlUtil.getBoolean(el, "dataOnly"));
		}
		if (XmlUtil.hasAttribute(el, "labelOnly")){
			field.setLabelOnly(XmlUtil.getBoolean(el, "labelOnly"));
		}
		if (XmlUtil.hasAttribute(el, "grandRow"))
			field.setGrandRow(XmlUtil.getBoolean(el, "grandRow"));
		if (XmlUtil.hasAttribute(el, "grandCol"))
			field.setGrandCol(XmlUtil.getBoolean(el, "grandCol"));
		if (XmlUtil.hasAttribute(el, "cacheIndex")){
			field.setCacheIndex(XmlUtil.getBoolean(el, "cacheIndex"));
		}
		if (XmlUtil.hasAttribute(el, "outline")){
			field.setOutline(XmlUtil.getBoolean(el, "outline"));
		}

		// The offset text is parsed by RangeParser and copied into a new Range with the same four
		// edges.
		if (XmlUtil.hasAttribute(el, "offset")) {
			String strOffset = XmlUtil.getString(el, "offset");
			// The offset is an encoded range.
			RangeParser p = new RangeParser();
			Range r2 = p.parse(strOffset);
			Range rect = new Range(r2.getTop2(), r2.getLeft(), r2.getBottom(), r2.getRight());
			field.setOffset(rect);
		}
		if (XmlUtil.hasAttribute(el, "collapsedLevelsAreSubtotals"))
			field.setCollapsedLevelsAreSubtotals(XmlUtil.getBoolean(el, "collapsedLevelsAreSubtotals"));

		if (XmlUtil.hasAttribute(el, "axis")) {
			String axis = XmlUtil.getString(el, "axis");
			field.setAxis(parseAxis(axis));
		}
		if (XmlUtil.hasAttribute(el, "fieldPosition")){
			field.setFieldPosition(XmlUtil.getInt(el, "fieldPosition"));
		}
	}

	/**
	 * Matching ignores case; null or unknown text gives 0, the same code as "none". Example:
	 * "TOPRIGHT" gives 6.
	 */
	private short parseFieldType(String strConst) {
		if (strConst != null) {
			if (strConst.equalsIgnoreCase("none"))
				return 0;
			if (strConst.equalsIgnoreCase("normal"))
				return 1;
			if (strConst.equalsIgnoreCase("data"))
				return 2;
			if (strConst.equalsIgnoreCase("all"))
				return 3;
			if (strConst.equalsIgnoreCase("origin"))
				return 4;
			if (strConst.equalsIgnoreCase("button"))
				return 5;
			if (strConst.equalsIgnoreCase("topRight"))
				return 6;
		}
		return 0;
	}

	/**
	 * Same rules as parseFieldType: "axisCol" gives 2, and unknown text gives 0, the code for
	 * "axisNone".
	 */
	private short parseAxis(String strConst) {
		if (strConst != null) {
			if (strConst.equalsIgnoreCase("axisNone"))
				return 0;
			if (strConst.equalsIgnoreCase("axisRow"))
				return 1;
			if (strConst.equalsIgnoreCase("axisCol"))
				return 2;
			if (strConst.equalsIgnoreCase("axisPage"))
				return 3;
			if (strConst.equalsIgnoreCase("axisValues"))
				return 4;
		}
		return 0;
	}

	protected PivotField parsePivotField(PivotField field, Element elPivotField) throws CellException, IOException {
		parseFieldAttributes(field, elPivotField);
		NodeList nl = XmlUtil.getChildren(elPivotField, "references");
		for (int i = 0; i < nl.getLength(); i++) {
			Element el = (Element) nl.item(i);
			parseReferences(field, el);
		}
		return field;
	}

	private void parseReferences(PivotField field, Element el) throws SchemaException, IOException {
		// count starts at -1, so a missing count attribute fails the non-negative check with
		// SchemaException.
		int count = -1;

		if (XmlUtil.hasAttribute(el, "count"))
			count = XmlUtil.getInt(el, "count");
		if (count < 0)
			throw new SchemaException();

		NodeList nl = XmlUtil.getChildren(el, "reference");
		for (int i = 0; i < nl.getLength(); i++) {
			Element elRef = (Element) nl.item(i);
			// Each reference defaults to field -1, count -1 and selected true; the field is read
			// as a long and narrowed to int.
			long index = -1;
			int refCount = -1;
			boolean selected = true;

			if (XmlUtil.hasAttribute(elRef, "field"))
				index = XmlUtil.getLong(elRef, "field");
			if (XmlUtil.hasAttribute(elRef, "count"))
				refCount = XmlUtil.getInt(elRef, "count");
			if (XmlUtil.hasAttribute(elRef, "selected"))
				selected = XmlUtil.getBoolean(elRef, "selected");
			PivotReference ref = field.addReference((int) index, selected);
			ref.setCount(refCount);

			NodeList nlx = XmlUtil.getChildren(elRef, "x");
			for (int m = 0; m < nlx.getLength(); m++) {
				Element elx = (Element) nlx.item(m);
				int v = 0;
				// An x element without v adds index 0.
				if (XmlUtil.hasAttribute(elx, "v"))
					v = XmlUtil.getInt(elx, "v");
				ref.addIndex(v);
			}
		}
		// After all references are read, a mismatch between the declared count and the field's
		// reference count raises AssertionError rather than SchemaException.
		if (count != field.getReferenceCount())
			throw new AssertionError();

	}

}
