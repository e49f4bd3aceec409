/*
 * Parses one table part's XML and registers the table it describes on the given sheet. Root
 * attributes are gathered first, then the sheet's table list creates the TableDefinition from the
 * name and range, and the remaining attributes are copied onto it. Child elements are then walked:
 * each tableColumn fills the next column object in the definition's list, column formulas are
 * parsed against a resolver built over the whole workbook, the autoFilter subtree is cached raw,
 * and tableStyleInfo sets the stripe flags and the style.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.TableStyle;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.RangeParser;
import com.mirafen.collation.StringParser;
import com.mirafen.xml.NamespaceRegistry;
import com.mirafen.xml.XmlException;
import com.mirafen.xml.XmlReader;
import com.mirafen.xml.XmlResult;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Reads the XML of a worksheet table.
 */
public class TableXmlReader {

	public TableXmlReader() {
	}

	/**
	 * @param is the table XML
	 * @param shn The workbook
	 * @param sh The sheet
	 * @param pairs not used
	 * @throws XmlException
	 * @throws CellException
	 */
	public void read(InputStream is, Workbook shn, Sheet2 sh, Hashtable pairs) throws XmlException, CellException {
		SheetEvents recalcEngine = shn.getRecalcEngine();
		CollationSource collator = shn.formats;
		XmlReader xr = new XmlReader();
		NamespaceRegistry nsList = new NamespaceRegistry("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
		nsList.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		XmlResult doc = xr.parse(nsList, TableElement.class, TableAttribute.class, is, shn.formats);

		// Defaults stand when an attribute is absent: ref stays null, id -1, and the type
		// "worksheet".
		RangeRef ref = null;
		String name = null;
		String displayName = null;
		String tableType = "worksheet";
		int id = -1;
		int totalsRowCount = 0;
		boolean totalsRowShown = false;
		boolean insertRowShift = false;
		for (TableAttribute ta : doc.attributes()) {
			switch (ta) {
				case id:
					id = doc.intValue();
					break;
				case name:
					name = doc.text();
					break;
				case ref:
					String str = doc.text();
					// The range text, such as A1:E5, is parsed and bound to sheet sh.
					Range rangeRef = new RangeParser().parse(str);
					ref = new RangeRef(rangeRef, sh);
					break;
				case displayName:
					displayName = doc.text();
					break;
				case tableType:
					tableType = doc.text();
					break;
				case totalsRowCount:
					totalsRowCount = doc.intValue();
					break;
				case totalsRowShown:
					totalsRowShown = doc.boolValue();
					break;
				case insertRowShift:
					insertRowShift = doc.boolValue();
					break;
			}
		}
		// Creation waits until every root attribute is read, since it needs both the name and the
		// range.
		TableDefinition definition = sh.getTableList().create(name, ref);
		definition.setIndex(id);
		definition.setDisplayName(displayName);
		definition.setSheetTag(tableType);
		definition.setTotalFunction(totalsRowCount);
		// A shown totals row marks the table filtered and resets the total function to 0,
		// overriding the totalsRowCount set just above, so these two steps must stay in this
		// order.
		if (totalsRowShown) {
			definition.setFiltered(totalsRowShown);
			definition.setTotalFunction(0);
		}
		// insertRowShift true gives a data row count of 1, false gives 0.
		definition.setDataRowCount(insertRowShift ? 1 : 0);
		for (TableElement te : doc.children()) {
			switch (te) {
				case tableColumns:
					int pos = 0;
					ArrayList cols = definition.getColumns();
					for (TableElement tel : doc.childrenNamed(TableElement.tableColumn)) {
						// pos walks the list in step with the tableColumn elements, so more
						// elements than list entries makes ArrayList.get throw
						// IndexOutOfBoundsException.
						TableColumn column = (TableColumn) cols.get(pos++);
						for (TableAttribute ta : doc.attributes()) {
							switch (ta) {
								case id:
									int colNumber = doc.intValue();
									// Columns are filled in order into the list create() made. The
									// column is selected before its attributes are read, so their
									// order does not matter.
									column.setColumnNumber(colNumber);
									break;
								case name:
									String colName = doc.text();
									column.setHeaderName(colName);
									break;
								case uniqueName:
									String uniqueColName = doc.text();
									column.setLabel(uniqueColName);
									break;
								case totalsRowLabel:
									String totalsRowLabel = doc.text();
									column.setTotalFormula(totalsRowLabel);
									break;
								case totalsRowFunction:
									String subtotalFun = doc.text();
									column.setSubtotalFunction(subtotalFun);
									break;
							}
						}
						for (TableElement te2: doc.children()) {
							switch (te2) {
								case calculatedColumnFormula:
								case totalsRowFormula:
									String tmpStr = doc.text();
									column.setCellFormula(tmpStr);
									StringParser parser = collator.parse(tmpStr);
									TableRefResolver tempRR = null;
									try {
										// A fresh resolver over all workbook tables lets a formula
										// name any table; release in the finally block clears its
										// lists afterwards.
										tempRR = new TableRefResolver(shn);
										// The formula is anchored at the table's top-left cell, or
										// at row 0, column 0 when the table had no ref attribute.
										int row = (ref != null) ? ref.getRow1() : 0;
										int col = (ref != null) ? ref.getCol1() : 0;
										column.setValue(recalcEngine.parseFormula(parser, tempRR, shn, sh, row, col, 4198400, null, shn.getOptions().hasFlag(536870912)));
									} catch (ReferenceException e2) {
										throw e2;
									}
									finally {
										if (tempRR != null)
											tempRR.release();
										// The parser taken from the collator goes back to it
										// whether parsing succeeds or throws.
										collator.release(parser);
									}
									break;
								case xmlColumnPr:
									column.customName = doc.readSubtree(null, new HashMap());
									break;
							}
						}
					}
					break;
				case autoFilter:
					// The autoFilter subtree is kept unparsed on the definition.
					definition.cachedKey = doc.readSubtree(null, null);
					break;
				case tableStyleInfo:
					for (TableAttribute ta : doc.attributes()) {
						switch (ta) {
							case showColumnStripes:
								// Column stripes set the hidden flag and row stripes the visible
								// flag; TableRefResolver.buildArea reads hidden to start data
								// ranges one row below the table's first row.
								definition.setHidden(doc.boolValue());
								break;
							case showRowStripes:
								definition.setVisible(doc.boolValue());
								break;
							case name:
								String fontStyle = doc.text();
								// Only a name TableStyle recognises is applied; any other name
								// leaves the style unchanged.
								if (TableStyle.isKnown(fontStyle))
									definition.setFilter(TableStyle.valueOf(fontStyle));
								break;
						}
					}
					break;
			}
		}
	}

	public enum TableElement {
		table,
		autoFilter,
		tableColumns,
		tableColumn,
		calculatedColumnFormula,
		totalsRowFormula,
		xmlColumnPr,
		tableStyleInfo
	}

	public enum TableAttribute {
		id,
		count,
		name,
		uniqueName,
		displayName,
		tableType,
		ref,
		totalsRowCount,
		totalsRowShown,
		insertRowShift,
		showFirstColumn,
		showLastColumn,
		showRowStripes,
		showColumnStripes,
		totalsRowLabel,
		totalsRowFunction
	}
}
