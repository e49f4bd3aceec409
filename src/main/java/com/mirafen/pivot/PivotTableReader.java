/*
 * Turns a pivot table definition element into settings on a Worksheet model. readPivotTable drives
 * the work. It first applies defaults and reads the root attributes, resolving the cache id
 * through the PivotCacheParser, and returns null when that cache cannot be found. It then reads
 * the optional child sections in a fixed order: location, pivot fields, row and column fields and
 * items, page fields, data fields, then style info. The axis, page and data sections look fields
 * up by index in the pivot field list built earlier. Each counted section checks its count
 * attribute against what it added, and the table is attached only after every section has been
 * read.
 */
package com.mirafen.pivot;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.biff.WorkbookModel;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.CellRange;
import com.mirafen.core.FormatException;
import com.mirafen.collation.StringSink;
import com.mirafen.xml.XmlHelper;

import java.io.IOException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads pivot table definition XML elements into the pivot table model.
 */
public class PivotTableReader {

    /**
     * Workbook whose number format table supplies the formats for data fields, looked up by
     * numFmtId in readDataFields.
     */
    private final WorkbookModel owner;
    /**
     * Shared helper used for three jobs: resolving cacheId to a cache, parsing the location ref
     * into a range, and being handed to each PivotFieldReader.
     */
    private final PivotCacheParser caches;

    /**
     * The sheet argument is accepted but not kept; only the workbook and the cache parser are
     * stored for later reads.
     */
    public PivotTableReader(WorkbookModel owner, Sheet2 sheet, PivotCacheParser caches) {
        this.owner = owner;
        this.caches = caches;
    }

    /**
     * Fills the given pivot table from its definition element.
     *
     * @return the pivot table, or null when its cache cannot be found
     */
    public Worksheet readPivotTable(Worksheet pt, Element pte)
            throws CellException, IOException {
        // Attributes must come first, because they set the defaults and the cache that later
        // sections rely on. A false result means cacheId named an unknown cache. The table then
        // keeps whatever attributes were already applied, but it is neither filled further nor
        // attached.
        if (!readAttributes(pt, pte)) {
            return null;
        }
        Element e;
        e = XmlHelper.getChild(pte, "location");
        if (e != null) {
            readLocation(pt, e);
        }
        // Pivot fields must be read before the row, column, page and data sections, because those
        // sections resolve fields by index against this list. Without it, readFields would get
        // null and throw FormatException.
        e = XmlHelper.getChild(pte, "pivotFields");
        if (e != null) {
            readPivotFields(pt, e);
        }
        // Each axis reads its fields before its items, because readItems pairs every x entry with
        // axis.getField at the same position. If the items came first, that lookup would have no
        // fields to find.
        e = XmlHelper.getChild(pte, "rowFields");
        if (e != null) {
            readFields(true, pt, e);
        }
        e = XmlHelper.getChild(pte, "rowItems");
        if (e != null) {
            readItems(true, pt, e);
        }
        e = XmlHelper.getChild(pte, "colFields");
        if (e != null) {
            readFields(false, pt, e);
        }
        e = XmlHelper.getChild(pte, "colItems");
        if (e != null) {
            readItems(false, pt, e);
        }
        e = XmlHelper.getChild(pte, "pageFields");
        if (e != null) {
            readPageFields(pt, e);
        }
        e = XmlHelper.getChild(pte, "dataFields");
        if (e != null) {
            readDataFields(pt, e);
        }
        e = XmlHelper.getChild(pte, "pivotTableStyleInfo");
        if (e != null) {
            readStyleInfo(pt, e);
        }
        // Attach is reached only when every section has returned normally. Any FormatException,
        // IOException or AssertionError thrown above skips it and propagates to the caller.
        pt.attach();
        return pt;
    }

    /**
     * Only the name attribute of the style info element is read, and it is wrapped in a StringSink
     * before being stored. When name is absent, the table keeps whatever style name it already
     * had.
     */
    private void readStyleInfo(Worksheet pt, Element e) {
        if (XmlHelper.hasAttribute(e, "name")) {
            pt.setStyleName(new StringSink(XmlHelper.getAttribute(e, "name")));
        }
    }

    /**
     * Returns false only when cacheId is present and caches.getCache returns null for it. A table
     * with no cacheId attribute stays ok. Even after a failed lookup the remaining attributes are
     * still applied, so the model carries the parsed values when null is returned.
     */
    private boolean readAttributes(Worksheet p, Element e)
            throws CellException, IOException {
        // Defaults go in before any attribute, so each attribute missing from the element keeps
        // its default rather than a leftover value from earlier use of the same Worksheet.
        applyDefaults(p);
        boolean ok = true;
        if (XmlHelper.hasAttribute(e, "name")) {
            p.setName(XmlHelper.getAttribute(e, "name"));
        }
        if (XmlHelper.hasAttribute(e, "cacheId")) {
            // The integer id is resolved through the shared cache parser. The cache is stored only
            // when the lookup succeeds.
            ActiveCell cache = caches.getCache(XmlHelper.getIntAttribute(e, "cacheId"));
            ok = cache != null;
            if (ok) {
                p.setCache(cache);
            }
        }
        if (XmlHelper.hasAttribute(e, "dataOnRows")) {
            p.setDataOnRows(XmlHelper.getBooleanAttribute(e, "dataOnRows"));
        }
        if (XmlHelper.hasAttribute(e, "dataPosition")) {
            p.setDataPosition(XmlHelper.getIntAttribute(e, "dataPosition"));
        }
        if (XmlHelper.hasAttribute(e, "autoFormatId")) {
            // The int is narrowed to short. Values outside the short range wrap; for example 40000
            // would be stored as -25536.
            p.setAutoFormatId((short) (XmlHelper.getIntAttribute(e, "autoFormatId")));
        }
        if (XmlHelper.hasAttribute(e, "applyNumberFormats")) {
            p.setApplyNumberFormats(XmlHelper.getBooleanAttribute(e, "applyNumberFormats"));
        }
        if (XmlHelper.hasAttribute(e, "applyBorderFormats")) {
            p.setApplyBorderFormats(XmlHelper.getBooleanAttribute(e, "applyBorderFormats"));
        }
        if (XmlHelper.hasAttribute(e, "applyFontFormats")) {
            p.setApplyFontFormats(XmlHelper.getBooleanAttribute(e, "applyFontFormats"));
        }
        if (XmlHelper.hasAttribute(e, "applyPatternFormats")) {
            p.setApplyPatternFormats(XmlHelper.getBooleanAttribute(e, "applyPatternFormats"));
        }
        if (XmlHelper.hasAttribute(e, "applyAlignmentFormats")) {
            p.setApplyAlignmentFormats(XmlHelper.getBooleanAttribute(e, "applyAlignmentFormats"));
        }
        if (XmlHelper.hasAttribute(e, "applyWidthHeightFormats")) {
            p.setApplyWidthHeightFormats(XmlHelper.getBooleanAttribute(e, "applyWidthHeightFormats"));
        }
        if (XmlHelper.hasAttribute(e, "dataCaption")) {
            p.setDataCaption(XmlHelper.getAttribute(e, "dataCaption"));
        }
        if (XmlHelper.hasAttribute(e, "grandTotalCaption")) {
            p.setGrandTotalCaption(XmlHelper.getAttribute(e, "grandTotalCaption"));
        }
        if (XmlHelper.hasAttribute(e, "errorCaption")) {
            p.setErrorCaption(XmlHelper.getAttribute(e, "errorCaption"));
        }
        if (XmlHelper.hasAttribute(e, "showError")) {
            p.setShowError(XmlHelper.getBooleanAttribute(e, "showError"));
        }
        if (XmlHelper.hasAttribute(e, "missingCaption")) {
            p.setMissingCaption(XmlHelper.getAttribute(e, "missingCaption"));
        }
        if (XmlHelper.hasAttribute(e, "showMissing")) {
            p.setShowMissing(XmlHelper.getBooleanAttribute(e, "showMissing"));
        }
        if (XmlHelper.hasAttribute(e, "pageStyle")) {
            p.setPageStyle(XmlHelper.getAttribute(e, "pageStyle"));
        }
        if (XmlHelper.hasAttribute(e, "pivotTableStyle")) {
            p.setPivotTableStyle(XmlHelper.getAttribute(e, "pivotTableStyle"));
        }
        if (XmlHelper.hasAttribute(e, "vacatedStyle")) {
            p.setVacatedStyle(XmlHelper.getAttribute(e, "vacatedStyle"));
        }
        if (XmlHelper.hasAttribute(e, "tag")) {
            p.setTag(XmlHelper.getAttribute(e, "tag"));
        }
        if (XmlHelper.hasAttribute(e, "updatedVersion")) {
            p.setUpdatedVersion(XmlHelper.getIntAttribute(e, "updatedVersion"));
        }
        if (XmlHelper.hasAttribute(e, "minRefreshableVersion")) {
            p.setMinRefreshableVersion(XmlHelper.getIntAttribute(e, "minRefreshableVersion"));
        }
        if (XmlHelper.hasAttribute(e, "showItems")) {
            p.setShowItems(XmlHelper.getBooleanAttribute(e, "showItems"));
        }
        if (XmlHelper.hasAttribute(e, "disableFieldList")) {
            p.setDisableFieldList(XmlHelper.getBooleanAttribute(e, "disableFieldList"));
        }
        if (XmlHelper.hasAttribute(e, "showMultipleLabel")) {
            p.setShowMultipleLabel(XmlHelper.getBooleanAttribute(e, "showMultipleLabel"));
        }
        if (XmlHelper.hasAttribute(e, "showDataDropDown")) {
            p.setShowDataDropDown(XmlHelper.getBooleanAttribute(e, "showDataDropDown"));
        }
        if (XmlHelper.hasAttribute(e, "showDrill")) {
            p.setShowDrill(XmlHelper.getBooleanAttribute(e, "showDrill"));
        }
        if (XmlHelper.hasAttribute(e, "printDrill")) {
            p.setPrintDrill(XmlHelper.getBooleanAttribute(e, "printDrill"));
        }
        if (XmlHelper.hasAttribute(e, "showMemberPropertyTips")) {
            p.setShowMemberPropertyTips(XmlHelper.getBooleanAttribute(e, "showMemberPropertyTips"));
        }
        if (XmlHelper.hasAttribute(e, "showDataTips")) {
            p.setShowDataTips(XmlHelper.getBooleanAttribute(e, "showDataTips"));
        }
        if (XmlHelper.hasAttribute(e, "enableWizard")) {
            p.setEnableWizard(XmlHelper.getBooleanAttribute(e, "enableWizard"));
        }
        if (XmlHelper.hasAttribute(e, "enableDrill")) {
            p.setEnableDrill(XmlHelper.getBooleanAttribute(e, "enableDrill"));
        }
        if (XmlHelper.hasAttribute(e, "enableFieldProperties")) {
            p.setEnableFieldProperties(XmlHelper.getBooleanAttribute(e, "enableFieldProperties"));
        }
        if (XmlHelper.hasAttribute(e, "preserveFormatting")) {
            p.setPreserveFormatting(XmlHelper.getBooleanAttribute(e, "preserveFormatting"));
        }
        if (XmlHelper.hasAttribute(e, "useAutoFormatting")) {
            p.setUseAutoFormatting(XmlHelper.getBooleanAttribute(e, "useAutoFormatting"));
        }
        if (XmlHelper.hasAttribute(e, "pageWrap")) {
            p.setPageWrap(XmlHelper.getIntAttribute(e, "pageWrap"));
        }
        if (XmlHelper.hasAttribute(e, "pageOverThenDown")) {
            p.setPageOverThenDown(XmlHelper.getBooleanAttribute(e, "pageOverThenDown"));
        }
        if (XmlHelper.hasAttribute(e, "subtotalHiddenItems")) {
            p.setSubtotalHiddenItems(XmlHelper.getBooleanAttribute(e, "subtotalHiddenItems"));
        }
        if (XmlHelper.hasAttribute(e, "rowGrandTotals")) {
            p.setRowGrandTotals(XmlHelper.getBooleanAttribute(e, "rowGrandTotals"));
        }
        if (XmlHelper.hasAttribute(e, "colGrandTotals")) {
            p.setColGrandTotals(XmlHelper.getBooleanAttribute(e, "colGrandTotals"));
        }
        if (XmlHelper.hasAttribute(e, "fieldPrintTitles")) {
            p.setFieldPrintTitles(XmlHelper.getBooleanAttribute(e, "fieldPrintTitles"));
        }
        if (XmlHelper.hasAttribute(e, "itemPrintTitles")) {
            p.setItemPrintTitles(XmlHelper.getBooleanAttribute(e, "itemPrintTitles"));
        }
        if (XmlHelper.hasAttribute(e, "mergeItem")) {
            p.setMergeItem(XmlHelper.getBooleanAttribute(e, "mergeItem"));
        }
        if (XmlHelper.hasAttribute(e, "showDropZones")) {
            p.setShowDropZones(XmlHelper.getBooleanAttribute(e, "showDropZones"));
        }
        if (XmlHelper.hasAttribute(e, "createdVersion")) {
            p.setCreatedVersion(XmlHelper.getIntAttribute(e, "createdVersion"));
        }
        if (XmlHelper.hasAttribute(e, "indent")) {
            p.setIndent(XmlHelper.getIntAttribute(e, "indent"));
        }
        if (XmlHelper.hasAttribute(e, "showEmptyRow")) {
            p.setShowEmptyRow(XmlHelper.getBooleanAttribute(e, "showEmptyRow"));
        }
        if (XmlHelper.hasAttribute(e, "showEmptyCol")) {
            p.setShowEmptyCol(XmlHelper.getBooleanAttribute(e, "showEmptyCol"));
        }
        if (XmlHelper.hasAttribute(e, "showHeaders")) {
            p.setShowHeaders(XmlHelper.getBooleanAttribute(e, "showHeaders"));
        }
        if (XmlHelper.hasAttribute(e, "compact")) {
            p.setCompact(XmlHelper.getBooleanAttribute(e, "compact"));
        }
        if (XmlHelper.hasAttribute(e, "outline")) {
            p.setOutline(XmlHelper.getBooleanAttribute(e, "outline"));
        }
        if (XmlHelper.hasAttribute(e, "outlineData")) {
            p.setOutlineData(XmlHelper.getBooleanAttribute(e, "outlineData"));
        }
        if (XmlHelper.hasAttribute(e, "compactData")) {
            p.setCompactData(XmlHelper.getBooleanAttribute(e, "compactData"));
        }
        if (XmlHelper.hasAttribute(e, "published")) {
            p.setPublished(XmlHelper.getBooleanAttribute(e, "published"));
        }
        if (XmlHelper.hasAttribute(e, "gridDropZones")) {
            p.setGridDropZones(XmlHelper.getBooleanAttribute(e, "gridDropZones"));
        }
        if (XmlHelper.hasAttribute(e, "immersive")) {
            p.setImmersive(XmlHelper.getBooleanAttribute(e, "immersive"));
        }
        if (XmlHelper.hasAttribute(e, "multipleFieldFilters")) {
            p.setMultipleFieldFilters(XmlHelper.getBooleanAttribute(e, "multipleFieldFilters"));
        }
        if (XmlHelper.hasAttribute(e, "chartFormat")) {
            p.setChartFormat(XmlHelper.getIntAttribute(e, "chartFormat"));
        }
        if (XmlHelper.hasAttribute(e, "rowHeaderCaption")) {
            p.setRowHeaderCaption(XmlHelper.getAttribute(e, "rowHeaderCaption"));
        }
        if (XmlHelper.hasAttribute(e, "colHeaderCaption")) {
            p.setColHeaderCaption(XmlHelper.getAttribute(e, "colHeaderCaption"));
        }
        if (XmlHelper.hasAttribute(e, "fieldListSortAscending")) {
            p.setFieldListSortAscending(XmlHelper.getBooleanAttribute(e, "fieldListSortAscending"));
        }
        if (XmlHelper.hasAttribute(e, "customListSort")) {
            p.setCustomListSort(XmlHelper.getBooleanAttribute(e, "customListSort"));
        }
        // The result reflects only the cache lookup. Malformed numbers or booleans are left to the
        // XmlHelper getters and whatever they throw.
        return ok;
    }

    /**
     * Sets every boolean flag that readAttributes may override, plus indent set to 1. Names,
     * captions, styles, versions, dataPosition, autoFormatId, pageWrap, chartFormat and the
     * apply-format flags get no default here, so when absent they keep whatever value the
     * Worksheet already held.
     */
    private void applyDefaults(Worksheet p) {
        p.setDataOnRows(false);
        p.setShowError(false);
        p.setShowMissing(true);
        p.setShowItems(true);
        p.setDisableFieldList(false);
        p.setShowMultipleLabel(true);
        p.setShowDataDropDown(true);
        p.setShowDrill(true);
        p.setPrintDrill(false);
        p.setShowMemberPropertyTips(true);
        p.setShowDataTips(true);
        p.setEnableWizard(true);
        p.setEnableDrill(true);
        p.setEnableFieldProperties(true);
        p.setPreserveFormatting(true);
        p.setUseAutoFormatting(false);
        p.setPageOverThenDown(false);
        p.setSubtotalHiddenItems(false);
        p.setRowGrandTotals(true);
        p.setColGrandTotals(true);
        p.setFieldPrintTitles(false);
        p.setItemPrintTitles(false);
        p.setMergeItem(false);
        p.setShowDropZones(true);
        p.setIndent(1);
        p.setShowEmptyRow(false);
        p.setShowEmptyCol(false);
        p.setShowHeaders(true);
        p.setCompact(true);
        p.setOutline(false);
        p.setOutlineData(false);
        p.setCompactData(true);
        p.setPublished(false);
        p.setGridDropZones(false);
        p.setImmersive(true);
        p.setMultipleFieldFilters(true);
        p.setFieldListSortAscending(false);
        p.setCustomListSort(true);
    }

    /**
     * Each location attribute is optional and applied on its own. A location element with no
     * attributes leaves the table's location untouched.
     */
    private void readLocation(Worksheet p, Element e) throws CellException,
            IOException {
        if (XmlHelper.hasAttribute(e, "ref")) {
            String location = XmlHelper.getAttribute(e, "ref");
            // The ref text is parsed by the cache parser, and its two corners are copied into a
            // new CellRange in row1, col1, row2, col2 order.
            RangeRef r = caches.parseRange(location);
            p.setLocation(new CellRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2()));
        }
        if (XmlHelper.hasAttribute(e, "firstHeaderRow")) {
            p.setFirstHeaderRow(XmlHelper.getIntAttribute(e, "firstHeaderRow"));
        }
        if (XmlHelper.hasAttribute(e, "firstDataRow")) {
            p.setFirstDataRow(XmlHelper.getIntAttribute(e, "firstDataRow"));
        }
        if (XmlHelper.hasAttribute(e, "firstDataCol")) {
            p.setFirstDataCol(XmlHelper.getIntAttribute(e, "firstDataCol"));
        }
        if (XmlHelper.hasAttribute(e, "rowPageCount")) {
            p.setRowPageCount(XmlHelper.getIntAttribute(e, "rowPageCount"));
        }
        if (XmlHelper.hasAttribute(e, "colPageCount")) {
            p.setColPageCount(XmlHelper.getIntAttribute(e, "colPageCount"));
        }
    }

    /**
     * The count attribute is mandatory. When it is missing, count stays -1 and FormatException is
     * thrown before any child is read.
     */
    private void readPivotFields(Worksheet p, Element e) throws CellException,
            IOException {
        int count = -1;
        if (XmlHelper.hasAttribute(e, "count")) {
            count = XmlHelper.getIntAttribute(e, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        NodeList children = XmlHelper.getChildren(e, "pivotField");
        // A single reader is reused for all pivotField children. Each call appends to the
        // Worksheet's own pivot field list, so document order becomes field index order, which
        // later x and fld references rely on.
        PivotFieldReader reader = new PivotFieldReader(caches);
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            reader.readPivotField(p.getPivotFieldList(), child);
        }
        // The stated count must equal the total number of fields in the list after reading. For
        // example, count=3 with two pivotField children fails with AssertionError rather than
        // FormatException.
        if (count != p.getPivotFieldCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Fills either the row axis (primaryRows) or the column axis (secondaryRows) with references
     * to existing fields. The count attribute is required, as in the other counted sections.
     */
    private void readFields(boolean row, Worksheet p, Element e)
            throws FormatException, IOException {
        SpillRange axis = (row ? p.primaryRows() : p.secondaryRows());
        int count = -1;
        if (XmlHelper.hasAttribute(e, "count")) {
            count = XmlHelper.getIntAttribute(e, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        int i = 0;
        NodeList children = XmlHelper.getChildren(e, "field");
        while (i < children.getLength()) {
            Element child = (Element) children.item(i);
            AxisField field = null;

            // Find the field being referenced.
            int x = 0;
            if (XmlHelper.hasAttribute(child, "x")) {
                x = XmlHelper.getIntAttribute(child, "x");
            }
            // The index -2 selects the table's data axis field instead of a pivot field. Any other
            // index is passed to getField, and a null result raises FormatException.
            if (x == -2) {
                field = p.getDataAxisField();
            } else {
                field = p.getField(x);
            }
            if (field == null) {
                throw new FormatException();
            }
            // Cache-backed fields have their cache field marked as referenced once placed on an
            // axis. The data axis field takes this step only when it is also a FormulaChain.
            if (field instanceof FormulaChain) {
                ((FormulaChain) field).getCacheField().setReferenced(true);
            }
            axis.addField(field);
            i++;
        }
        // The check compares count with the axis's total field count after adding. It therefore
        // passes only when the axis held exactly count fields at the end.
        if (count != axis.getCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Reads the item rows of one axis. Each i element becomes a CellSpan added through
     * axis.addItem with its parsed type, and its x children fill consecutive positions of that
     * span.
     */
    private void readItems(boolean row, Worksheet p, Element e)
            throws FormatException, IOException {
        SpillRange axis = (row ? p.primaryRows() : p.secondaryRows());
        int count = -1;
        if (XmlHelper.hasAttribute(e, "count")) {
            count = XmlHelper.getIntAttribute(e, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        int i = 0;
        short type = 0;
        int colIndex;
        int orderIndex;
        int index;
        CellSpan staticAttributes = null;
        int attrOffset;
        int attrValue;
        NodeList children = XmlHelper.getChildren(e, "i");
        // for each i
        while (i < children.getLength()) {
            // All per-item values are reset for every i element, so an attribute missing on one
            // item never inherits the previous item's value.
            colIndex = orderIndex = index = attrOffset = 0;
            type = 0;
            Element child = (Element) children.item(i);
            if (XmlHelper.hasAttribute(child, "t")) {
                type = (short) parseItemType(XmlHelper.getAttribute(child, "t"));
            }
            // r also gives the first column of the x entries, 0 if not present
            if (XmlHelper.hasAttribute(child, "r")) {
                // The same r value is stored through setRowIndex and also sets the starting
                // position for the x entries. Later positions are the earlier ones repeated from
                // the previous item, which is why their x entries are omitted.
                orderIndex = XmlHelper.getIntAttribute(child, "r");
                colIndex = orderIndex;
            }
            // item index
            if (XmlHelper.hasAttribute(child, "i")) {
                // The i attribute defaults to 0 and is stored through setColIndex on the span.
                index = XmlHelper.getIntAttribute(child, "i");
            }
            // The item is added to the axis before its x entries are read, and the returned span
            // receives both the indexes and the entries.
            staticAttributes = axis.addItem(type);
            staticAttributes.setRowIndex(orderIndex);
            staticAttributes.setColIndex(index);
            NodeList itemChildren = XmlHelper.getChildren(child, "x");
            // for each x
            for (int j = 0; j < itemChildren.getLength(); j++) {
                Element itemChild = (Element) itemChildren.item(j);
                // load v attr
                attrValue = 0;
                if (XmlHelper.hasAttribute(itemChild, "v")) {
                    attrValue = XmlHelper.getIntAttribute(itemChild, "v");
                }
                // The sentinel value 1048832 is stored as -5, and every other value is kept
                // unchanged. A missing v stays 0.
                attrValue = attrValue == 1048832 ? -5 : attrValue;
                // assign value to current CellSpan at column colIndex+attrOffset, with the axis field there
                staticAttributes.setItem(colIndex + attrOffset, attrValue, axis.getField(colIndex + attrOffset));

                attrOffset++;
            }
            i++;
        }
    }

    /**
     * Matching ignores case. Null and any unrecognised text both map to 0, the same code as data,
     * so an unknown t value is read as a data item.
     */
    private short parseItemType(String type) {
        if (type != null) {
            if (type.equalsIgnoreCase("data")) {
                return 0;
            } else if (type.equalsIgnoreCase("default")) {
                return 1;
            } else if (type.equalsIgnoreCase("sum")) {
                return 2;
            } else if (type.equalsIgnoreCase("countA")) {
                return 3;
            } else if (type.equalsIgnoreCase("avg")) {
                return 4;
            } else if (type.equalsIgnoreCase("max")) {
                return 5;
            } else if (type.equalsIgnoreCase("min")) {
                return 6;
            } else if (type.equalsIgnoreCase("product")) {
                return 7;
            } else if (type.equalsIgnoreCase("count")) {
                return 8;
            } else if (type.equalsIgnoreCase("stdDev")) {
                return 9;
            } else if (type.equalsIgnoreCase("stdDevP")) {
                return 10;
            } else if (type.equalsIgnoreCase("var")) {
                return 11;
            } else if (type.equalsIgnoreCase("varP")) {
                return 12;
            } else if (type.equalsIgnoreCase("grand")) {
                return 13;
            } else if (type.equalsIgnoreCase("blank")) {
                return 14;
            }
        }
        return 0;
    }

    /**
     * Reads the page (filter) fields into the table's frame rows. Each pageField must name a field
     * through fld. Optional item, hier, name and cap values are then applied to that field.
     */
    private void readPageFields(Worksheet p, Element e) throws FormatException,
            IOException, PivotException {
        PivotTable ptf = p.frameRows();
        int count = -1;
        if (XmlHelper.hasAttribute(e, "count")) {
            count = XmlHelper.getIntAttribute(e, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        NodeList children = XmlHelper.getChildren(e, "pageField");
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            FormulaChain filterField = null;
            int filterItem = -1;
            int hier = -1;
            String name = null;
            String cap = null;
            if (XmlHelper.hasAttribute(child, "fld")) {
                if (filterField != null) {
                    throw new AssertionError();
                }
                // The looked-up field is cast to FormulaChain and attached to the page area before
                // the other attributes are read, so a bad index or a non-FormulaChain field fails
                // here.
                filterField = (FormulaChain) p.findField(XmlHelper.getIntAttribute(child, "fld"));
                ptf.attachQuietly(filterField);
            }
            if (XmlHelper.hasAttribute(child, "item")) {
                filterItem = XmlHelper.getIntAttribute(child, "item");
            }
            if (XmlHelper.hasAttribute(child, "hier")) {
                hier = XmlHelper.getIntAttribute(child, "hier");
            }
            if (XmlHelper.hasAttribute(child, "name")) {
                name = XmlHelper.getAttribute(child, "name");
            }
            if (XmlHelper.hasAttribute(child, "cap")) {
                cap = XmlHelper.getAttribute(child, "cap");
            }
            // This check runs after the other attributes have been parsed. A pageField without fld
            // is rejected only at this point.
            if (filterField == null) {
                throw new FormatException();
            }
            // Values of -1 mean not given, so item and hier are applied only when present and
            // non-negative. An explicit item="-1" is ignored the same way.
            if (filterItem >= 0) {
                filterField.setSelectedItem(filterItem);
            }
            if (hier >= 0) {
                filterField.setHierarchy(hier);
            }
            if (name != null) {
                filterField.setName(name);
            }
            if (cap != null) {
                filterField.setCaption(cap);
            }
        }
        // The count must match the total number of page fields in frame rows after reading. A
        // mismatch raises AssertionError.
        if (count != ptf.getCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Reads each dataField into the table's data field list. The source field is resolved by fld,
     * and then its subtotal, display mode, base field, base item, name and number format are
     * applied.
     */
    private void readDataFields(Worksheet p, Element e) throws FormatException,
            IOException {
        RangeSelection cs = p.getDataFields();
        int count = -1;
        if (XmlHelper.hasAttribute(e, "count")) {
            count = XmlHelper.getIntAttribute(e, "count");
        }
        if (count < 0) {
            throw new FormatException();
        }
        NodeList children = XmlHelper.getChildren(e, "dataField");
        for (int i = 0; i < children.getLength(); i++) {
            Element child = (Element) children.item(i);
            // The base item starts at the sentinel 1048832, which is treated as not given. The
            // base field starts at -1, and the number format id starts at 0.
            int baseItem = 1048832;
            int baseField = -1;
            String name = null;
            short subtotal;
            short showAs = 0;
            DataField field = null;
            int numFmtId = 0;
            if (XmlHelper.hasAttribute(child, "fld")) {
                if (field != null) {
                    throw new AssertionError();
                }
                // The data field is created and appended before its other attributes are examined.
                // The source field's cache field is marked referenced as soon as it is added.
                field = cs.addDataField(p.getField(XmlHelper.getIntAttribute(child, "fld")));
                field.getSourceField().getCacheField().setReferenced(true);
            }
            if (XmlHelper.hasAttribute(child, "name")) {
                name = XmlHelper.getAttribute(child, "name");
            }
            // Sum (0) is the subtotal when the attribute is absent. parseSubtotal also returns 0
            // for unknown text.
            subtotal = 0; // sum
            if (XmlHelper.hasAttribute(child, "subtotal")) {
                subtotal = parseSubtotal(XmlHelper.getAttribute(child, "subtotal"));
            }
            // Without fld no data field was added, so the element is rejected before any setter is
            // called on a null field.
            if (field == null) {
                throw new FormatException();
            }
            field.setSubtotal(subtotal);
            if (XmlHelper.hasAttribute(child, "showDataAs")) {
                // The display mode is set only when showDataAs is present. Otherwise showAs stays
                // 0, which also equals normal.
                showAs = parseShowDataAs(XmlHelper.getAttribute(child, "showDataAs"));
                field.setShowDataAs(showAs);
            }
            if (XmlHelper.hasAttribute(child, "baseField")) {
                baseField = XmlHelper.getIntAttribute(child, "baseField");
            }
            if (XmlHelper.hasAttribute(child, "baseItem")) {
                baseItem = XmlHelper.getIntAttribute(child, "baseItem");
            }
            if (XmlHelper.hasAttribute(child, "numFmtId")) {
                numFmtId = XmlHelper.getIntAttribute(child, "numFmtId");
            }

            if (name != null) {
                field.setName(new StringSink(name));
            }
            // A base field is stored only for a non-normal display mode. For example, baseField=2
            // with showDataAs="normal" or no showDataAs is ignored.
            if ((baseField >= 0) && (showAs != 0)) {
                field.setBaseField(baseField);
            }
            if (baseItem != 1048832) {
                // Two sentinels are remapped before storing: 1048828 becomes -1 and 1048829
                // becomes -2. Any other explicit value is stored as given.
                if (baseItem == 1048828) {
                    baseItem = -1;
                } else if (baseItem == 1048829) {
                    baseItem = -2;
                }
                field.setBaseItem(baseItem);
            }
            // numFmtId defaults to 0, so unless the attribute is negative a format is always
            // looked up from the workbook, including id 0 when the attribute is absent.
            if (numFmtId >= 0) {
                field.setNumberFormat(owner.getNumberFormat(numFmtId));
            }
        }
        // As with the other sections, the count must equal the final number of data fields, or
        // AssertionError is raised.
        if (count != cs.getCount()) {
            throw new AssertionError();
        }
    }

    /**
     * Matching ignores case. Null and unrecognised names fall back to 0, the same code as sum.
     * These codes differ from the item type codes in parseItemType; for example, max is 3 here but
     * 5 there.
     */
    private short parseSubtotal(String subtotal) {
        if (subtotal != null) {
            if (subtotal.equalsIgnoreCase("sum")) {
                return 0;
            } else if (subtotal.equalsIgnoreCase("count")) {
                return 1;
            } else if (subtotal.equalsIgnoreCase("average")) {
                return 2;
            } else if (subtotal.equalsIgnoreCase("max")) {
                return 3;
            } else if (subtotal.equalsIgnoreCase("min")) {
                return 4;
            } else if (subtotal.equalsIgnoreCase("product")) {
                return 5;
            } else if (subtotal.equalsIgnoreCase("countNums")) {
                return 6;
            } else if (subtotal.equalsIgnoreCase("stdDev")) {
                return 7;
            } else if (subtotal.equalsIgnoreCase("stdDevp")) {
                return 8;
            } else if (subtotal.equalsIgnoreCase("var")) {
                return 9;
            } else if (subtotal.equalsIgnoreCase("varp")) {
                return 10;
            }
        }
        return 0;
    }

    /**
     * Matching ignores case, and unknown or null text maps to 0, the same code as normal. Because
     * readDataFields treats 0 as normal, an unrecognised mode also causes baseField to be ignored.
     */
    private short parseShowDataAs(String showAs) {
        if (showAs != null) {
            if (showAs.equalsIgnoreCase("normal")) {
                return 0;
            } else if (showAs.equalsIgnoreCase("difference")) {
                return 1;
            } else if (showAs.equalsIgnoreCase("percent")) {
                return 2;
            } else if (showAs.equalsIgnoreCase("percentDiff")) {
                return 3;
            } else if (showAs.equalsIgnoreCase("runTotal")) {
                return 4;
            } else if (showAs.equalsIgnoreCase("percentOfRow")) {
                return 5;
            } else if (showAs.equalsIgnoreCase("percentOfCol")) {
                return 6;
            } else if (showAs.equalsIgnoreCase("percentOfTotal")) {
                return 7;
            } else if (showAs.equalsIgnoreCase("index")) {
                return 8;
            }
        }
        return 0;
    }
}
