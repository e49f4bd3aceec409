package com.mirafen.biff;

import com.mirafen.RangeRef;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Helper class that resolves structured table references in formulas.
 */
public class TableRefResolver {

	// names of all tables in the workbook
	private ArrayList<String> names;
	// tables by name
	private HashMap<String, TableDefinition> tables;

	// index for the table to which a structured ref refers
	public int tableIndex;

	// kind of reference: 0 all columns, 1 a single item, 2 a column range such as [Col 1]:[Col 2]
	public int refKind;

	// sum of the item specifiers found: 1 #All, 2 #Headers, 4 #Data, 8 #Totals, 16 #This Row
	public int flags;

	// column offsets within the table, -1 when no column was given
	public int startCol;
	public int endCol;

	/**
	 * Constructor makes a list of all the names and mappings from Name->TableDefinition
	 * @param sh the workbook whose sheets hold the tables
	 */
	public TableRefResolver(Workbook sh) {
		// Tables are collected sheet by sheet, and expandReferences and resolveColumnRef try the
		// names in that order.
		int count = sh.sheetCount();
		ArrayList<String> names = new ArrayList<String>();
		HashMap<String, TableDefinition> tableRef = new HashMap<>();
		for (int i = 0; i < count; i++) {
			sh.getSheetForce(i).getTableList().loadInto(names, tableRef);
		}
		this.names = names;
		this.tables = tableRef;
	}

	/**
	 * The list and map are kept as given, so release() also clears the caller's collections.
	 */
	public TableRefResolver(ArrayList<String> names, HashMap<String, TableDefinition> tables) {
		this.names = names;
		this.tables = tables;
	}

	/**
	 * After this hasTables() returns false, and the lookup methods throw NullPointerException
	 * because tables is null.
	 */
	public void release() {
		if (names != null) {
			names.clear();
			names = null;
		}
		if (tables != null) {
			tables.clear();
			tables = null;
		}
	}

	/**
	 * Bounds are inclusive, and the sheet must be the same object as the table's sheet. A null
	 * sheet, or a table with none, never matches. With overlapping tables the map's iteration
	 * order decides which one matches first.
	 */
	public boolean coversCell(Sheet2 sh, int r1, int c1) {
		// iterate through all the tables
		Collection<TableDefinition> refValues = tables.values();
		for (TableDefinition td : refValues) {
			RangeRef rr = td.getRange();
			Sheet2 ws = td.getSheet();

			// load the start and end row/column of the table, see if the coordinates given are included
			int row1 = rr.getRow1();
			int col1 = rr.getCol1();
			int row2 = rr.getRow2();
			int col2 = rr.getCol2();

			if (row1 <= r1 && col1 <= c1 && row2 >= r1 && col2 >= c1) {
				if (ws != null) {
					if (sh != null && sh == ws)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same test as coversCell, but returns the first matching table, or null.
	 */
	public TableDefinition tableAt(Sheet2 sh, int r1, int c1) {
		// iterate through all the tables
		Collection<TableDefinition> refValues = tables.values();
		for (TableDefinition td : refValues) {
			RangeRef rr = td.getRange();
			Sheet2 ws = td.getSheet();

			// load the start and end row/column of the table, see if the coordinates given are included
			int row1 = rr.getRow1();
			int col1 = rr.getCol1();
			int row2 = rr.getRow2();
			int col2 = rr.getCol2();

			if (row1 <= r1 && col1 <= c1 && row2 >= r1 && col2 >= c1) {
				if (ws != null) {
					if (sh != null && sh == ws)
						return td;
				}
			}
		}
		return null;
	}
	/**
	 * Compares getIndex() in a linear scan and returns null when no table has that index.
	 */
	public TableDefinition getTableByIndex(int indx) {
		Collection<TableDefinition> values = tables.values();
		for (TableDefinition table : values) {
			if (table.getIndex() == indx)
				return table;
		}
		return null;
	}
	public boolean hasTables() {
		return names != null && names.size() > 0;
	}

	/**
	 * get the table with the name given as a parameter
	 */
	public TableDefinition getTableByName(String name) {
		// The lookup is case-sensitive and returns null for an unknown name.
		return tables.get(name);
	}

	/**
	 * Used to expand or replace table name references with a range reference, or a cell range reference.
	 * @param tokenStream The tokenStream holding the formula text
	 * @param base The base row this table reference is relative to
	 * @param column The base colmun this table reference is relative to
	 * @return The formula text with the table references replaced by range references
	 */
	public String expandReferences(StringParser tokenStream, int base, int column) {
		StringSink sb = new StringSink();
		String  tokenValue = tokenStream.toString();
		// for each table name
		for (String name : names) {
			int pos = 0;
			int from = 0;
			// if the table name is held within the formula setup the table name and range, ex table name Table1 range A1:E5
			while ((pos = tokenValue.indexOf(name, from)) != -1) {
				from = pos + name.length();
				// make sure we put the new values we are going to replace the old ones with
				// into a new StringBuilder
				sb.clear();
				// retrieve the TableDefinition
				TableDefinition table = tables.get(name);
				if (table == null)
					return tokenValue;
				Sheet2 tableWs = table.getSheet();
				RangeRef tableRR = table.getRange();
				tokenStream.seek(pos);
				tokenStream.markTable(name);
				// From here pos is the cut point: text before it is kept, and everything from it
				// to bucketEnd is replaced.
				pos = tokenStream.start;
				// find the probable start position of the buckets
				tokenStream.seek(tokenStream.base);
				int bucketStart = tokenStream.find((short) '[');
				if (bucketStart < 0)
					continue;
				// findBracketEnd moves the stream, so the position after the name is saved and
				// restored before searching for ','.
				int base2 = tokenStream.base;
				int bucketEnd = findBracketEnd(tokenStream, bucketStart,bucketStart, 1);
				tokenStream.seek(base2);

				int nextbracket = tokenStream.find((short) ',');
				if (nextbracket > bucketEnd)
					nextbracket = -1;
				sb.append(tokenStream.slice(0, pos));
				String replaceStr;
				// if the next bucket isnt found, then it must be a non multi list item, so we need to find the range between the brackets
				if (nextbracket == -1) {
					int r1 = 0;
					int r2 = 0;
					int c1 = 0;
					int c2 = 0;
					boolean filterButton = table.isFiltered() || table.getTotalFunction() > 0;
					// slice takes a start and a length. For T[#All], with '[' at 1 and ']' at 6,
					// this reads the 4 characters from 2, "#All".
					String searchStr = tokenStream.slice(bucketStart + 1, (bucketEnd - 1) - bucketStart);
					if (searchStr.equalsIgnoreCase("#This Row") || searchStr.equalsIgnoreCase("@")) {
						r1 = base;
						r2 = base;
						c1 = tableRR.getCol1();
						c2 = tableRR.getCol2();
					} else if (searchStr.equalsIgnoreCase("#All")) {
						r1 = tableRR.getRow1();
						r2 = tableRR.getRow2();
						c1 = tableRR.getCol1();
						c2 = tableRR.getCol2();
					} else if (searchStr.equalsIgnoreCase("#Data")) {
						r1 = tableRR.getRow1() + 1;

						c1 = tableRR.getCol1();
						c2 = tableRR.getCol2();
						// With a totals row, #Data stops one row above the table's last row.
						if (filterButton)
							r2 = tableRR.getRow2() - 1;
						else
							r2 = tableRR.getRow2();
					} else if (searchStr.equalsIgnoreCase("#Headers")) {
						r1 = tableRR.getRow1();
						r2 = tableRR.getRow1();
						c1 = tableRR.getCol1();
						c2 = tableRR.getCol2();
					} else if (searchStr.equalsIgnoreCase("#Totals")) {
						r1 = tableRR.getRow2();
						r2 = tableRR.getRow2();
						c1 = tableRR.getCol1();
						c2 = tableRR.getCol2();
					} else {
						r1 = tableRR.getRow1() + 1;
						r2 = filterButton ? tableRR.getRow2() - 1 : tableRR.getRow2();
						c1 = columnIndexOf(table, searchStr) + tableRR.getCol1();
						c2 = c1;
					}
					// Any other item is taken as a column name and gives that column's data rows.
					replaceStr = toSheetRangeString(tableWs, r1, c1, r2, c2);
				} else {
					// if we are in a mult-list item we need to find the location of the items
					String item1 = tokenStream.slice(bucketStart + 2, (nextbracket - 3) - bucketStart);
					String item2 = tokenStream.slice(nextbracket + 2, (bucketEnd - 3) - nextbracket);
					int r1 = 0;
					// Only #This Row or @ moves the row to base; otherwise the row stays 0.
					if (item1.equalsIgnoreCase("#This Row") || item1.equalsIgnoreCase("@"))
						r1 = base;
					int c1 = columnIndexOf(table, item2) + tableRR.getCol1();
					replaceStr = toSheetRangeString(tableWs, r1, c1, r1, c1);
				}
				sb.append(replaceStr);
				from = pos + replaceStr.length();
				sb.append(tokenStream.slice(bucketEnd + 1, tokenStream.length - (bucketEnd + 1)));
				tokenValue = sb.toString();
				// The parser is reloaded with the rewritten text so later positions refer to it.
				tokenStream.setText(tokenValue);
			}
		}
		// Only the first bracket group left after table names are expanded is resolved, as a bare
		// column header.
		int startPos = tokenStream.find((short) '[');
		if (startPos >= 0) {
			int base2 = tokenStream.base;
			int bucketEnd = findBracketEnd(tokenStream, startPos,startPos, 1);
			if (bucketEnd != -1) {
				String strItem = tokenStream.slice(startPos + 1, (bucketEnd - 1) - startPos);
				String expanded = resolveColumnRef(strItem, base);
				if (expanded != null) {
					sb.clear();
					sb.append(tokenStream.slice(0, startPos));
					sb.append(expanded);
					sb.append(tokenStream.slice(bucketEnd + 1, tokenStream.length - (bucketEnd + 1)));
					tokenValue = sb.toString();
					tokenStream.setText(tokenValue);
				}
			}
		}
		return tokenValue;
	}

	/**
	 * Given the column header name of a table, find the table that header column belongs to
	 * and then find the range for it.
	 *
	 * @param header Name of the header for the column that you want to get the range reference for
	 * @param base The row that you want to get the range reference from
	 * @return The string representing the range
	 */
	private String resolveColumnRef(String header, int base) {
		// iterate through all the tables
		for (String name : names) {
			TableDefinition table = tables.get(name);
			RangeRef tableRR = table.getRange();
			String tableName = table.getName();
			// Either flag means the table's last row is its totals row.
			boolean hasTotalRow = table.isFiltered() || table.getTotalFunction() > 0;
			Sheet2 tableWs = table.getSheet();
			ArrayList columns = table.getColumns();

			// search for all the columns in a specific table
			// for the column that has the same head name as the header string passed into
			// this method
			int searchSize = columns.size();
			for (int j = 0; j < searchSize; j++) {
				TableColumn col = (TableColumn) columns.get(j);
				String colName = col.getHeaderName();
				if (colName.equalsIgnoreCase(header)) {
					// make sure the column passed in finds the correct column header
					int c = j + tableRR.getCol1();
					// In the totals row a bare column means the whole data column, with no sheet
					// prefix: for a table on rows 0..9 it gives rows 1..8. Anywhere else it is
					// that column's single cell on row base.
					if (hasTotalRow && base == tableRR.getRow2())
						return toRangeString(tableRR.getRow1() + 1, c, tableRR.getRow2() - 1, c);
					else
						return toSheetRangeString(tableWs, base, c, base, c);
				}
			}
		}
		// Returns null when no table has the header, and the caller then leaves the text
		// unchanged.
		return null;
	}

	/**
	 * Returns an index for the column given in table.
	 * The index is what the column's index relative to the tables column's index
	 *
	 * @param table The TableDefinition we are trying get the index for
	 * @param columnName The name of the column we want the index for
	 * @return the index for the column
	 */
	private int columnIndexOf(TableDefinition table, String columnName) {
		RangeRef tableRR = table.getRange();
		// Escapes are removed first, so '# in the formula matches a header holding #.
		columnName = unescapeSpecifier(columnName);
		String tableName = table.getName();
		boolean hasTotalRow = table.isFiltered();
		Sheet2 tableWs = table.getSheet();
		ArrayList columns = table.getColumns();
		// search for all the columns in the specified table
		// for the column that has the same head name as the header string passed into
		// this method
		int col1 = tableRR.getCol1();
		int searchSize = columns.size();
		for (int j = 0; j < searchSize; j++) {
			TableColumn col = (TableColumn) columns.get(j);
			String colName = col.getHeaderName();
			if (colName.equalsIgnoreCase(columnName)) {
				// Returns a 0-based offset from the table's first column; the match ignores case.
				return j;
			}
		}
		// An unknown name yields 0, the first column.
		return 0;
	}

	/**
	 * If the header contains characters that need to be escaped, then the header given as a parameter will be modified.
	 *
	 * '# means #
	 * '[ means [
	 * '] means ]
	 * ''' means '
	 *
	 * @param columnName The header name we want to undo the escaping with
	 */
	private static String unescapeSpecifier(String columnName) {
		StringBuilder k = new StringBuilder();
		for (int j = 0; j < columnName.length(); j++) {
			char ch1 = columnName.charAt(j);
			// An apostrophe is dropped and the next character kept whatever it is, so "a'#b" gives
			// "a#b". A lone apostrophe at the end stays.
			if (ch1 == '\'' && j + 1 < columnName.length()) {
				char ch2 = columnName.charAt(++j);
				if (ch2 == '[' || ch2 == ']' || ch2 == '#' || ch2 == '\'') {
					k.append(ch2);
				} else {
					k.append(ch2);
				}
			} else {
				k.append(ch1);
			}
		}
		return k.toString();
	}

	/**
	 * Gets the header name for the column in a table
	 *
	 * @param table The table to get the header from
	 * @param intersection The column number in the table
	 * @return The header name for the column intersection
	 */
	public String columnHeaderName(TableDefinition table, int intersection) {
		ArrayList columns = table.getColumns();
		if (intersection >= columns.size())
			intersection += 0;
		// intersection is a 0-based offset; one past the last column throws
		// IndexOutOfBoundsException from ArrayList.get.
		TableColumn col = (TableColumn) columns.get(intersection);
		String header = col.getHeaderName();
		header = escapeSpecifier(header);
		return header;
	}

	/**
	 * Used to escape characters in a string
	 */
	private static String escapeSpecifier(String column) {
		StringBuilder col = new StringBuilder();
		char[] chars = column.toCharArray();
		for (char ch : chars) {
			switch (ch) {
				// The four cases fall through to one apostrophe, and the character itself is
				// appended after the switch. So "a#b" gives "a'#b", the inverse of
				// unescapeSpecifier.
				case '[':
				case ']':
				case '#':
				case '\'':
					col.append('\'');
			}
			col.append(ch);
		}
		return col.toString();
	}

	/**
	 * Finds the index of the end bracket ']' that matches the starting bracket '['
	 *
	 * @param ts the current token stream where the '[' or ']' can be located
	 * @param start the index of the starting bracket
	 * @param end the end of the search for the matching end bracket
	 * @param tokenLen the current nesting level
	 * @return the index for the matching end bracket
	 */
	private int findBracketEnd(StringParser ts, int start, int end, int tokenLen) {
		int bktOpen;
		int bktClose;

		// Takes the next '[' after start and the next ']' after end. A '[' before that ']' opens
		// an inner pair, so the search restarts from it with that ']' as the new end. For
		// [[a],[b]] this returns the final ']' at 8. Returns -1 when no ']' remains, and leaves
		// the stream moved.
		ts.seek(start + 1);
		bktOpen = ts.find((short) '[');
		ts.seek(end + 1);
		bktClose = ts.find((short) ']');

		if (bktOpen < bktClose && bktOpen != -1)
			bktClose = findBracketEnd(ts, bktOpen,bktClose, tokenLen++);

		return bktClose;
	}

	/**
	 * Gets the string representation of the range given as parameters
	 */
	private static String toRangeString(int row1, int col1, int row2, int col2) {
		StringSink sb = new StringSink();
		CellReferenceUtil.appendArea(row1, col1, row2, col2, false, false, false, false, false, sb);
		return sb.toString();
	}
	/**
	 * Same as toRangeString but prefixed with the sheet.
	 */
	private static String toSheetRangeString(Sheet2 sheet,int row1, int col1, int row2, int col2) {
		StringSink sb = new StringSink();
		CellReferenceUtil.appendSheetArea(sheet,row1, col1, row2, col2, false, true, false,true, false, sb);
		return sb.toString();
	}

	/**
	 * Gets a string, and modifies it to remove the brackets if there are any around the string.
	 * @param string The string to remove the bracketes from
	 * @return The string from the parameter but with the brackets removed.
	 */
	private String trimBrackets(String string) {
		string = string.trim();
		int len = string.length();
		// Strips only when both ends are brackets with something between them; "[]" comes back
		// unchanged.
		if (len > 2) {
			if (string.charAt(0) == '[' && string.charAt(len - 1) == ']')
				string = string.substring(1,len-1);
		}
		return string;
	}

	/**
	 *
	 * @param tokenStream The current tokenStream where all values are stored
	 * @param base The row that the formula is in
	 * @return A Range is then returned that referes to a range within a table
	 */
	public Range buildRange(TableDefinition table,StringParser tokenStream, int base,int column) {
		// Parses the comma-separated items into the public fields and returns the area. For
		// [#Headers],[#Data],[Col] flags ends as 6 and startCol as Col's offset.
		StringSink sb = new StringSink();
		String tokenValue = tokenStream.toString();
		// start the position at the head of the tokenStream
		int pos = 0;
		int len;
		sb.clear();
		// reset the class variables for the new range that is going to be found
		tableIndex = table.getIndex();
		flags = 0;
		refKind = 1;
		startCol = -1;
		endCol = -1;
		tokenStream.seek(pos);
		int rangeCal = 0;
		// go until the end of the token stream
		do {
			// count the comma separated items
			rangeCal++;
			// find the next ,
			int i = tokenStream.find((short) ',');
			// find returns an absolute position, so the item length is measured from the current
			// position base.
			len = tokenStream.length - tokenStream.base;
			String search;
			// if more than one parm
			if (i != -1) {
				len = i - tokenStream.base;
				search = tokenStream.readChars(len);
			} else {
				search = tokenStream.readChars(len);
			}
			i = search.indexOf(':');
			// A ':' after the first character marks a column range; one at position 0 leaves a
			// single item.
			if (i > 0) {
				// a column range such as [Col 1]:[Col 2]
				refKind = 2;
				startCol = columnIndexOf(table, trimBrackets(search.substring(0, i)));
				endCol = columnIndexOf(table, trimBrackets(search.substring(i + 1)));
			} else {
				search = trimBrackets(search);
				if (search.equalsIgnoreCase("#This Row") || search.equalsIgnoreCase("@")) {
					// Repeated specifiers add twice, so #Data,#Data sums to 8 and reads as
					// #Totals.
					flags += 16;
				} else if (search.equalsIgnoreCase("#All")) {
					flags += 1;
				} else if (search.equalsIgnoreCase("#Data")) {
					flags += 4;
				} else if (search.equalsIgnoreCase("#Headers")) {
					flags += 2;
				} else if (search.equalsIgnoreCase("#Totals")) {
					flags += 8;
				} else if (search.length()>0) {
					// A later column item overwrites an earlier one.
					startCol = columnIndexOf(table, search);
					endCol = startCol;
				} else {
					flags += 0;
					// An empty item means every column of the table.
					refKind = 0;
				}
			}
			// Skips the ',' that ended the item.
			tokenStream.advance(1);
		} while (!tokenStream.isAtEnd());

		if (rangeCal == 1) {
			// A lone #Headers or #Totals spans all columns.
			if (flags == 2 || flags == 8) {
				refKind = 0;
			}
		}
		return buildArea(table,refKind, flags, base);
	}

	/**
	 *
	 * @param refKind type for the range to select
	 * @param flags An int used to select a specific section of a Table Definition
	 * @param base The row that the formula is in
	 * @return The table reference represented by the range object
	 */
	public Range buildArea(TableDefinition table, int refKind, int flags, int base) {
	    // Reads and overwrites the startCol and endCol fields, so they must be set first; they are
	    // offsets added to the table's first column.
	    Sheet2 tableWs = table.getSheet();
		RangeRef tableRR = table.getRange();
		boolean visible = table.isVisible();
		boolean hidden = table.isHidden();
		// Either flag means the last row is a totals row that data areas stop short of.
		boolean filterButton = table.isFiltered() || table.getTotalFunction()>0;
		Range range = new Range();
		int row1 = 0, row2 = 0;
		int col1 = tableRR.getCol1(), col2 = tableRR.getCol2();
		// build the range using the current flag value
		// the row ranges are built in these if statements
		if (flags == 0) {
			// isHidden moves the first row down by one.
			row1 = hidden ? tableRR.getRow1() + 1 : tableRR.getRow1();
			row2 = filterButton ? tableRR.getRow2() - 1
					: tableRR.getRow2();
		} else if (flags == 4) {
			// only select the data area in the table
			row1 = hidden ? tableRR.getRow1() + 1 : tableRR.getRow1();
			row2 = filterButton ? tableRR.getRow2() - 1
					: tableRR.getRow2();
		} else if (flags == 1) {
			// select the complete range of the table
			row1 = tableRR.getRow1();
			row2 = tableRR.getRow2();
		} else if (flags == 2) {
			// select the first row with headers in it
			row1 = tableRR.getRow1();
			row2 = tableRR.getRow1();
		} else if (flags == 6) {
			// select data and headers
			row1 = tableRR.getRow1();
			row2 = filterButton ? tableRR.getRow2() - 1
					: tableRR.getRow2();
		} else if (flags == 8) {
			// select the row with col totals
			row1 = tableRR.getRow2();
			row2 = tableRR.getRow2();
		} else if (flags == 12) {
			// select data and totals
			row1 = hidden ? tableRR.getRow1() + 1 : tableRR.getRow1();
			row2 = tableRR.getRow2();
		} else if (flags == 16) {
			// #This Row: the row the formula is in
			row1 = base;
			row2 = base;
		} else {
			// Other sums, such as 20 for #This Row with #Totals, leave both rows at 0.
			System.out.println("rowTypeN0");
		}
		// no column given: span all columns of the table
		if (refKind == 0) {
			startCol = 0;
			endCol = tableRR.getCol2() - tableRR.getCol1();
		}
		// iterate the start and end cols if one is -1 then a value will be supplied for it.
		if (startCol == -1)
			startCol = 0;
		if (endCol == -1)
			endCol = tableRR.getCol2()-tableRR.getCol1();
		// set the area for the range
		range.setBounds2(row1, col1+startCol, row2, col1+endCol);
		return range;
	}

}
