/*
 * Serializes a pivot table model as a pivotTableDefinition XML document. write opens the root tag,
 * prepares the model, adds the table attributes, closes the start tag and then emits the child
 * sections in a fixed order, each helper reading one list from the Worksheet model and writing
 * straight into one shared XmlWriter wrapped around the caller's StringWriter. Row, column, page
 * and data field sections are left out when their list is empty. Numeric codes from the model are
 * mapped to schema names by three small lookup methods.
 */
package com.mirafen.pivot;

import java.io.IOException;
import java.io.StringWriter;

import com.mirafen.biff.TextUtil;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.XmlWriter;

public class PivotTableWriter {
	
	/**
	 * Writes to xml stream.
	 * @param writer to which the pivot table xml represention is sent
	 * @throws IOException 
	 * @throws SyncHandle 
	 */
	public void write(Worksheet model,  StringWriter writer) throws IOException, SyncHandle   {
		XmlWriter xmlWriter = new XmlWriter(writer);
		xmlWriter.write(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?><pivotTableDefinition " + 
				"xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" " + 
				"xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\" ");

        // Runs before the first model getter, so every attribute and section below sees the
        // prepared model; the root start tag is still open here so the attributes can follow.
        model.prepare();

		writeAttributes(model, xmlWriter);
		xmlWriter.write(">");
		writeLocation(model, xmlWriter);
		writePivotFields(model, xmlWriter);
		// The children go out in the order the pivotTableDefinition schema sequence expects:
		// location, pivot fields, row fields and items, column fields and items, page fields, data
		// fields, style info; reordering these calls would break that order.
		writeAxisFields(true, model, xmlWriter);
		writeAxisItems(true, model, xmlWriter);
		writeAxisFields(false, model, xmlWriter);
		writeAxisItems(false, model, xmlWriter);
		writePageFields(model, xmlWriter);

		writeDataFields(model, xmlWriter);

		writeStyleInfo(model, xmlWriter);
		xmlWriter.write("</pivotTableDefinition>");
	}

	private void writeAttributes(Worksheet worksheet, XmlWriter xmlWriter) {
		// The name is escaped and, like cacheId, always written; most attributes that follow go
		// through writeAttr with a third argument passed as the attribute's default.
		xmlWriter.write("name=\"" + TextUtil.escape(worksheet.getTitle()) + "\" ");
		xmlWriter.write("cacheId=\"" + worksheet.getModel().getCacheId() + "\" ");
		xmlWriter.writeAttr("dataOnRows", worksheet.isDataOnRows(), false);
		xmlWriter.writeAttr("dataPosition", worksheet.getDataPosition(), -1);
		xmlWriter.writeAttr("autoFormatId", worksheet.getAutoFormatId(), -1);
		// The six apply*Formats flags are always written, as 1 or 0, instead of through writeAttr.
		xmlWriter.write("applyNumberFormats=\"" + (worksheet.isApplyNumberFormats() ? "1" : "0") + "\" ");
		xmlWriter.write("applyBorderFormats=\"" + (worksheet.isApplyBorderFormats() ? "1" : "0") + "\" ");
		xmlWriter.write("applyFontFormats=\"" + (worksheet.isApplyFontFormats() ? "1" : "0") + "\" ");
		xmlWriter.write("applyPatternFormats=\"" + (worksheet.isApplyPatternFormats() ? "1" : "0") + "\" ");
		xmlWriter.write("applyAlignmentFormats=\"" + (worksheet.isApplyAlignmentFormats() ? "1" : "0") + "\" ");
		xmlWriter.write("applyWidthHeightFormats=\"" + (worksheet.isApplyWidthHeightFormats() ? "1" : "0") + "\" ");

		xmlWriter.writeAttr("dataCaption", worksheet.getDataCaption(), null);
		xmlWriter.writeAttr("grandTotalCaption", worksheet.getGrandTotalCaption(), null);
		xmlWriter.writeAttr("errorCaption", worksheet.getErrorCaption(), null);
		xmlWriter.writeAttr("showError", worksheet.isShowError(), false);
		xmlWriter.writeAttr("missingCaption", worksheet.getMissingCaption(), null);
		xmlWriter.writeAttr("showMissing", worksheet.isShowMissing(), true);
		xmlWriter.writeAttr("pageStyle", worksheet.getPageStyle(), null);
		xmlWriter.writeAttr("pivotTableStyle", worksheet.getPivotTableStyle(), null);
		xmlWriter.writeAttr("vacatedStyle", worksheet.getVacatedStyle(), null);
		xmlWriter.writeAttr("tag", worksheet.getTag(), null);
		xmlWriter.writeAttr("updatedVersion", worksheet.getMaxLevel(), 0);
		xmlWriter.writeAttr("minRefreshableVersion", worksheet.getMinRefreshableVersion(), 0);
		xmlWriter.writeAttr("showItems", worksheet.isShowItems(), true);
		xmlWriter.writeAttr("showMultipleLabel", worksheet.isShowMultipleLabel(), true);
		xmlWriter.writeAttr("showDataDropDown", worksheet.isShowDataDropDown(), true);
		xmlWriter.writeAttr("showDrill", worksheet.isShowDrill(), true);
		xmlWriter.writeAttr("printDrill", worksheet.isPrintDrill(), false);
		xmlWriter.writeAttr("showMemberPropertyTips", worksheet.isShowMemberPropertyTips(), true);
		xmlWriter.writeAttr("showDataTips", worksheet.isShowDataTips(), true);
		xmlWriter.writeAttr("enableWizard", worksheet.isEnableWizard(), true);
		xmlWriter.writeAttr("enableDrill", worksheet.isEnableDrill(), true);
		xmlWriter.writeAttr("enableFieldProperties", worksheet.isEnableFieldProperties(), true);
		xmlWriter.writeAttr("preserveFormatting", worksheet.isPreserveFormatting(), true);
		xmlWriter.writeAttr("useAutoFormatting", worksheet.isUseAutoFormatting(), false);
		xmlWriter.writeAttr("pageWrap", worksheet.getPageWrap(), 0);
		xmlWriter.writeAttr("pageOverThenDown", worksheet.isPageOverThenDown(), false);
		xmlWriter.writeAttr("subtotalHiddenItems", worksheet.isSubtotalHiddenItems(), false);
		xmlWriter.writeAttr("rowGrandTotals", worksheet.isRowGrandTotals(), true);
		xmlWriter.writeAttr("colGrandTotals", worksheet.isColGrandTotals(), true);
		xmlWriter.writeAttr("fieldPrintTitles", worksheet.isFieldPrintTitles(), false);
		xmlWriter.writeAttr("itemPrintTitles", worksheet.isItemPrintTitles(), false);
		xmlWriter.writeAttr("mergeItem", worksheet.isMergeItem(), false);
		xmlWriter.writeAttr("showDropZones", worksheet.isShowDropZones(), true);
		xmlWriter.writeAttr("createdVersion", worksheet.getCreatedVersion(), 0);
		xmlWriter.writeAttr("indent", worksheet.getIndent(), 1);
		xmlWriter.writeAttr("showEmptyRow", worksheet.isShowEmptyRow(), false);
		xmlWriter.writeAttr("showEmptyCol", worksheet.isShowEmptyCol(), false);
		xmlWriter.writeAttr("showHeaders", worksheet.isShowHeaders(), true);
		xmlWriter.writeAttr("compact", worksheet.isCompact(), true);
		xmlWriter.writeAttr("outline", worksheet.isOutline(), false);
		xmlWriter.writeAttr("outlineData", worksheet.isOutlineData(), false);
		xmlWriter.writeAttr("compactData", worksheet.isCompactData(), true);
		xmlWriter.writeAttr("published", worksheet.isPublished(), false);
		xmlWriter.writeAttr("gridDropZones", worksheet.isGridDropZones(), false);
		xmlWriter.writeAttr("immersive", worksheet.isImmersive(), true);
		xmlWriter.writeAttr("multipleFieldFilters", worksheet.isMultipleFieldFilters(), true);
		xmlWriter.writeAttr("chartFormat", worksheet.getChartFormat(), 0);
		xmlWriter.writeAttr("rowHeaderCaption", worksheet.getRowHeaderCaption(), null);
		xmlWriter.writeAttr("colHeaderCaption", worksheet.getColHeaderCaption(), null);
		xmlWriter.writeAttr("fieldListSortAscending", worksheet.isFieldListSortAscending(), false);
		xmlWriter.writeAttr("customListSort", worksheet.isCustomListSort(), true);
	}

	private void writeLocation(Worksheet worksheet, XmlWriter xmlWriter) {
		xmlWriter.write("<location ");
		// ref, firstHeaderRow, firstDataRow and firstDataCol are written unconditionally; only the
		// page counts carry a default of 0.
		xmlWriter.write("ref=\"" + worksheet.getLocationRange().toString() + "\" ");
		xmlWriter.write("firstHeaderRow=\"" + worksheet.getFirstHeaderRow() + "\" ");
		xmlWriter.write("firstDataRow=\"" + worksheet.getFirstDataRow() + "\" ");
		xmlWriter.write("firstDataCol=\"" + worksheet.getFirstDataCol() + "\" ");
		xmlWriter.writeAttr("rowPageCount", worksheet.getRowPageCount(), 0);
		xmlWriter.writeAttr("colPageCount", worksheet.getColPageCount(), 0);
		xmlWriter.write("/>");
	}

	private void writePivotFields(Worksheet worksheet, XmlWriter xmlWriter) throws IOException, SyncHandle {
		xmlWriter.write("<pivotFields ");
        int length = worksheet.getFieldCount();
		xmlWriter.write("count=\"" + length + "\">");
		// One PivotFieldWriter is reused for every field, and the count attribute equals
		// getFieldCount so it matches the number of pivotField children written.
		PivotFieldWriter pivotFieldWriter = new PivotFieldWriter();
		for (int i = 0; i < length; i++) {
            pivotFieldWriter.write(worksheet.getPivotField(i), xmlWriter);
		}
		xmlWriter.write("</pivotFields>");
	}

	private void writeAxisFields(boolean rows, Worksheet worksheet, XmlWriter xmlWriter) {
        // rows true selects primaryRows for rowFields, false selects secondaryRows for colFields.
        SpillRange axis = rows ? worksheet.primaryRows() : worksheet.secondaryRows();
        int length = axis.size();
        // An axis with no fields produces no element at all.
        if (length > 0) {
            String node = (rows ? "rowFields" : "colFields");
            xmlWriter.write("<"+node+" ");
            xmlWriter.write("count=\"" + length + "\">");
            for (int i = 0; i < length; i++) {
                SheetFormula auto = axis.getEntry(i);
                // Each entry is written only by its field index, as an empty field element.
                xmlWriter.write("<field x=\"" + auto.getFieldIndex() + "\">");
                xmlWriter.write("</field>");
            }
            xmlWriter.write("</"+node+">");
        }
	}

	private void writeAxisItems(boolean rows, Worksheet worksheet, XmlWriter xmlWriter) {
        SpillRange axis = rows ? worksheet.primaryRows() : worksheet.secondaryRows();
        int length = axis.size();
        // length counts the axis fields, itemCount the item lines; the section is skipped only
        // when there are no item lines.
        int itemCount = axis.countItems();
        if (itemCount == 0) {
            return;
        }
        String node = (rows ? "rowItems" : "colItems" );
        xmlWriter.write("<"+node+" ");
        xmlWriter.write("count=\"" + itemCount + "\">");
        for (int i = 0; i < itemCount; i++) {
            xmlWriter.write("<i ");
            CellSpan record = axis.getItem(i);
            short type = record.getKind();
            // Kind 0 writes no t attribute, so itemTypeName is only consulted for nonzero kinds.
            if (type != 0) {
                xmlWriter.write("t=\"" + itemTypeName(type) + "\" ");
            }
            int start = record.getRowStart();
            // r is the record's row start and also where the x loop below begins.
            xmlWriter.writeAttr("r", start, 0);
            int index = record.getColValue();
            xmlWriter.writeAttr("i", index, 0);
            xmlWriter.write( ">");

            // One x element per axis field from start onward; with three axis fields and a start
            // of 1, at most two x elements follow, for fields 1 and 2.
            for (int j = start; j < length; j++) {
                // Every call passes the entry at start, not the entry at j; a result of -1 means
                // no x element for that field.
                int value = record.resolveIndex(j, axis.getEntry(start));
                if ( value != -1) {
                    xmlWriter.write("<x ");
                    // A result of -5 is written as 0x100100 instead of as itself.
                    xmlWriter.writeAttr( "v", value != -5 ? value : 0x100100, 0);
                    xmlWriter.write( ">");
                    xmlWriter.write("</x>");
                }
            }
            xmlWriter.write("</i>");
        }
        xmlWriter.write("</"+node+">");
    }
	
	private String itemTypeName( int type )
	{
		// Maps an item kind code from 0 to 14 to its schema name, returning null for any other
		// code.
		switch( type )
		{
		case 0:
			return "data";
		case 1:
			return "default";
		case 2:
			return "sum";
		case 3:
			return "countA";
		case 4:
			return "avg";
		case 5:
			return "max";
		case 6:
			return "min";
		case 7:
			return "product";
		case 8:
			return "count";
		case 9:
			return "stdDev";
		case 10:
			return "stdDevP";
		case 11:
			return "var";
		case 12:
			return "varP";
		case 13:
			return "grand";
		case 14:
			return "blank";
		default:
			return null;
		}
	}

    private void writePageFields(Worksheet worksheet, XmlWriter xmlWriter)
    {
        // frameRows holds the page fields, and each item must be a FormulaChain for the cast below
        // to succeed.
        PivotTable list = worksheet.frameRows();
        int length = list.size();
        if (length > 0)
        {
            xmlWriter.write("<pageFields ");
            xmlWriter.write("count=\"" + length + "\">");
            for (int i = 0; i < length; i++)
            {
                xmlWriter.write("<pageField ");
                FormulaChain field = (FormulaChain) list.getItem(i);
                // fld and hier are always written; item is given -1, and name and cap null, as
                // their defaults.
                xmlWriter.writeAttr("fld", field.getFieldIndex());
                xmlWriter.writeAttr("item", field.getPendingIndex(), -1);
                xmlWriter.writeAttr("hier", field.getCounter());
                xmlWriter.writeAttr("name", field.getCaption(), null);
                xmlWriter.writeAttr("cap", field.getDescription(), null);
                xmlWriter.write(">");
                xmlWriter.write("</pageField>");
            }
            xmlWriter.write("</pageFields>");
        }
    }

    private void writeDataFields(Worksheet worksheet, XmlWriter xmlWriter) {
		// cellRules supplies the data fields, each of which must be a DrawingObject; the name
		// attribute comes from getFormat and fld from getSize.
		RangeSelection list = worksheet.cellRules();
		int length = list.size();
		if (length > 0) {
			xmlWriter.write("<dataFields");
			xmlWriter.write(" count=\"" + length + "\">");
			for (int i = 0; i < length; i++) {
				xmlWriter.write("<dataField ");
                DrawingObject field = (DrawingObject) list.getItem(i);
                xmlWriter.writeAttr("name", field.getFormat());
                xmlWriter.writeAttr("fld", field.getSize());
				int subtotal = field.getKindValue();
				// A subtotal of 0 is left out, so subtotalName is only used for 1 to 10; the
				// absent attribute leaves the schema default of sum.
				if (subtotal != 0) {
					xmlWriter.writeAttr("subtotal", subtotalName(subtotal));	
				}
				int showDataAs = field.getVariantValue();
				// showDataAs 0 is likewise omitted, leaving the schema default of normal.
				if (showDataAs != 0) {
					xmlWriter.writeAttr("showDataAs", showDataAsName(showDataAs));
				}
                xmlWriter.writeAttr("baseField", field.getTargetSize(), -1);
				int baseItem = field.getDepthSize();
				// The base items -1 and -2 are written as 0x1000FC and 0x1000FD; any other value
				// passes through unchanged, with 0x100100 given as the default.
				if (baseItem == -1)
					baseItem = 0x1000FC;
				else if (baseItem == -2)
					baseItem = 0x1000FD;
				xmlWriter.writeAttr("baseItem", baseItem, 0x100100);
                // A data field without bounds gets numFmtId 0.
                xmlWriter.writeAttr("numFmtId", field.getBounds() != null ? field.getBounds().getIdentity() : 0, 0);
				xmlWriter.write(">");
				xmlWriter.write("</dataField>");
			}
			xmlWriter.write("</dataFields>");
		}

	}

	private String showDataAsName( int value )
	{
		// Maps showDataAs codes 0 to 8 to schema names; other codes give null.
		switch( value )
		{
		case 0:
			return "normal";
		case 1:
			return"difference";
		case 2:
			return"percent";
		case 3:
			return "percentDiff";
		case 4:
			return"runTotal";
		case 5:
			return"percentOfRow";
		case 6:
			return"percentOfCol";
		case 7:
			return"percentOfTotal";
		case 8:
			return"index";
		default:
			return null;
		}
	}

	private String subtotalName( int value )
	{
		// Maps subtotal codes 0 to 10 to schema names, with 0 as sum; other codes give null.
		switch( value )
		{
		case 0:
			return "sum";
		case 1:
			return "count";
		case 2:
			return "average";
		case 3:
			return "max";
		case 4:
			return "min";
		case 5:
			return "product";
		case 6:
			return "countNums";
		case 7:
			return "stdDev";
		case 8:
			return "stdDevp";
		case 9:
			return "var";
		case 10:
			return "varp";
		default:
			return null;
		}
	}
	
	private void writeStyleInfo(Worksheet worksheet, XmlWriter xmlWriter) {
		if (worksheet == null) {
			throw new AssertionError();
		}
		// A null style name leaves out the name attribute; otherwise its text is escaped.
		StringSink styleName = worksheet.getStyleName();
		String styleName2 = null;
		if (styleName != null) {
			styleName2 = styleName.toString();
		}
		String styleAttribute;
		if (styleName2 == null) {
			styleAttribute = "";
		} else {
			styleAttribute = "name=\"" + TextUtil.escape(styleName2) + "\" ";
		}
		// The header, stripe and last-column flags are fixed here and not read from the model.
		xmlWriter.write("<pivotTableStyleInfo "
						+ styleAttribute 
						+ "showRowHeaders=\"1\" "
						+ "showColHeaders=\"1\" "
						+ "showRowStripes=\"0\" "
						+ "showColStripes=\"0\" "
						+ "showLastColumn=\"1\">"
						);
		xmlWriter.write("</pivotTableStyleInfo>");
	}    
}
