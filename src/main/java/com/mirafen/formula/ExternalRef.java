package com.mirafen.formula;

import com.mirafen.biff.BiffWriter;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.EditorErrorCodes;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Range;
import com.mirafen.biff.RefSource;
import com.mirafen.biff.Selection;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;

/**
 * A reference to a cell range or to a defined name, possibly in another workbook.
 */
public class ExternalRef extends AbstractArray implements Selection {

	private CalcEngine context;

	private short kind;

	private String externalBook;

	private String sheetName;

	private String text;
	
	@Override
	public int compare (CopyableValue source, CopyInfo ci)
	{
		ExternalRef other = (ExternalRef)source;
		
		return ((this.kind == other.kind) && (this.externalBook != null ? this.context.host.namesMatch (this.externalBook, other.externalBook) : this.book == other.book) && (this.sheetName != null ? this.context.host.namesMatch (this.sheetName, other.sheetName) : this.sheet == other.sheet) && (
			this.kind != 0 ?
			((this.text != null ? this.context.host.namesMatch (this.text, other.text) : (other.text == null)) && (this.relative == other.relative))
			:
			this.rect.sameBounds (other.rect)))
			?
			0 : 1;
	}	

	private Range rect = new Range();

	private final boolean relative; 

    private Workbook book;

    private Sheet2 sheet;

    private DefinedName cellRef;	

    private Range spareRect = new Range();
    
    @Override
    public CellArray createCopy(CopyInfo info)	{
    	return new ExternalRef (context, kind, text, this.relative);
	}	

	@Override
	public void copyFrom(CopyableValue source, CopyInfo info) {
		ExternalRef src = (ExternalRef) source;

		super.copyFrom(source, info);

		this.context = src.context;
		this.kind = src.kind;
		this.externalBook = src.externalBook;
		this.sheetName = src.sheetName;
		this.text = src.text;
		rect.assignFrom(src.rect);

		book = src.book;
		sheet = src.sheet;
		cellRef = src.cellRef;		
	
		if (externalBook == null && info instanceof CopyContext)
		{
			CopyContext ctx = (CopyContext) info;
			
			if (ctx.usesTargetEngine())
			    context = (CalcEngine) ctx.getTargetBook().getRecalcEngine();
			
			if (ctx.remapsBook() && src.book == ctx.getSourceBook())
			{
			    book = ctx.getTargetBook();	
			    sheet = src.sheet != null && book != null ? book.getSheetForce(src.sheet.getSheetIndex()) : null;
			    cellRef = src.cellRef != null && book != null ? book.findName(src.cellRef.getName()) : null;
			}
			else
			{
			    if (ctx.keepsBookName() && book != null)
				externalBook = book.getName();
			    
			    if (ctx.keepsSheetName() && sheetName == null && sheet != null)
			    	sheetName = sheet.getTitle();
			}
		}
	}

	/**
     * Creates a reference from a parsed range or name reference. The given
     * sheet is used when the reference names no sheet of its own.
     *
     * @throws EditorErrorCodes with code
     *   {@link EditorErrorCodes#ERR_INVALID_STATE} if the reference is
     *   neither a range nor a name
     */
	public ExternalRef(CalcEngine context, Sheet2 sheet, RefSource ref, boolean relative, boolean flag)
			throws EditorErrorCodes {
		CellRange range;

		this.context = context;

		cellRef = ref.getFont();
		if (cellRef == null) {
			if (!ref.applyTo(rect))
				throw new EditorErrorCodes(EditorErrorCodes.ERR_INVALID_STATE);

			// Selection type should be indicated by rect.
			kind = 0;

			// If no sheet name, we use the passed in current sheet
			// as the selection reference sheet
			if ((this.sheet = ref.getRange()) != null)
				sheetName = this.sheet.getTitle();
			else
				this.sheet = sheet;

			book = this.sheet.workbook;
		} else {
			text = cellRef.getName();
			kind = cellRef.builtin ? (short) 2 : 1;

			if ((this.sheet = ref.getRange()) != null)
				sheetName = this.sheet.getTitle();

			book = cellRef.getWorkbook();

			// Convert the reference to range.
			range = (CellRange) context.evaluate(ref, this.sheet != null ? this.sheet : book.getSheetAt(0), 0, 0, false);
			
			rect.setBounds2(range.getStartRow(), range.getStartCol(), range.getEndRow(), range
					.getEndCol());
		}

		if (book != sheet.workbook && book != null)
			externalBook = book.getName();

		this.relative = relative;
	}

	/*
	 * * Constructs an uninitialized instance for use in cloning.
	 */
	public ExternalRef(CalcEngine context, short kind, String text, boolean relative) {
		this.context = context;
		this.kind = kind;
		this.text = text;
		this.relative = relative;
	}

	/**
     * Constructs a selection based on the rect <code>(r1, c1, r2, c2)</code>.
     *
     * @param r1 the first row
     * @param c1 the first column
     * @param r2 the last row
     * @param c2 the last column
     */
	public ExternalRef(CalcEngine context, int r1, int c1, int r2, int c2, boolean relative) {
		this.context = context;
		kind = 0;

		rect.setBounds2(r1, c1, r2, c2);

		this.relative = relative;
	}

    /**
     * Assigns copied names.
     */

	public void assignNames(CalcEngine context, Workbook book, Sheet2 sheet,
			String externalBook, String sheetName) {
		this.externalBook = externalBook;
		this.sheetName = sheetName;

		if (this.externalBook == null) {
			this.book = book;

			if (this.sheetName == null && kind == 0)
				this.sheet = sheet;
		}
	}

	void resolve(CalcEngine context, Workbook book, Sheet2 sheet)
			throws CollationException {
		// Only a reference of this workbook that is still unbound is resolved.
		if (this.book == book && this.sheet == null && cellRef == null) {
			if (sheetName == null && text == null)
				throw new CollationException();

			if (sheetName != null && this.book != null)
				this.sheet = this.book.findSheet(sheetName);
			else
				this.sheet = sheet;

			if (text != null && this.book != null)
				cellRef = this.book.findName(text, this.sheet);
		}
	}

	final void rebind(CalcEngine context) {
		rebindIfChanged(context, null, null);
	}

	private void refreshNames() {
		if (externalBook != null && book != null)
			externalBook = book.getName();
		if (sheetName != null && sheet != null)
			sheetName = sheet.getTitle();
		if (text != null && cellRef != null)
			text = cellRef.getName();
	}

	private void rebindIfChanged(CalcEngine context, Workbook book, Sheet2 sheet) {
		if (this.book == null
				|| !context.cells.containsBook (this.book)
				|| (sheetName != null && !this.book.containsSheet(this.sheet))
				|| (text != null && !this.book.containsName(cellRef))) {
			if (externalBook != null) {
				if ((this.book = context.cells.findBook(externalBook)) == null) {
					// No book, the refs are now invalid.
					this.sheet = null;
					cellRef = null;
					return;
				}

				if (sheetName == null && text == null)
					this.sheet = this.book.getSheetForce(0);
			} else if (!context.cells.containsBook (this.book)) {
				this.book = null;
				this.sheet = null;
				cellRef = null;
				text = null;
				sheetName = null;   
				externalBook = null;
				return;
			}

			if (sheetName != null) {
				// Find sheet.
				if ((this.sheet = this.book.findSheet(sheetName)) == null) {
					// The refs are now invalid.
					cellRef = null;
					return;
				}
			}

			if (text != null) {
				if ((cellRef = this.book.findName(text, this.sheet)) != null) {
					this.sheet = null;
					return;
				}
			}
		}
		refreshNames();
	}

	public void adjustForRangeChange(CalcEngine context,
			Workbook fromWorkbook, int fromFirstSheet, int fromRow,
			int fromCol, int fromLastSheet, int fromLastRow, int fromLastCol,
			Workbook newWorkbook, int toFirstSheet, int toRow,
			int toCol, int toLastSheet, int toLastRow, int toLastCol,
			int flags) {
		if (relative && kind == 0 && this.book == fromWorkbook
				&& sheet != null
				&& this.sheet.getSheetIndex() >= fromFirstSheet
				&& this.sheet.getSheetIndex() <= fromLastSheet) {
			if (fromWorkbook != newWorkbook || fromFirstSheet != toFirstSheet) {
				int newIndex = toFirstSheet
						+ this.sheet.getSheetIndex()
						- fromFirstSheet;

				if (newIndex >= newWorkbook.sheetCount())
					return;

				this.book = newWorkbook;
				this.sheet = newWorkbook.getSheetForce(newIndex);
				rebind(context);
			}

			if (rect.overlapsRange(fromRow, fromCol, fromLastRow, fromLastCol))
				rect.shift(toRow - fromRow, toCol - fromCol);
			else {
				if ((flags & 0x80) != 0) {
					if (rect.getLeft() >= fromCol
							&& rect.getRight() <= fromLastCol
							&& rect.getBottom() >= fromRow)
					    rect.setBottom(rect.getBottom() + (toRow
								- fromRow));
					if (rect.getTop2() >= fromRow
							&& rect.getBottom() <= fromLastRow
							&& rect.getRight() >= fromCol)
					    rect.setRight(rect.getRight() + (toCol
								- fromCol));
				} else if ((flags & 0x01) != 0) {
					if (rect.getLeft() >= fromCol
							&& rect.getRight() <= fromLastCol) {
						if (rect.getBottom() >= fromRow)
						    rect.setBottom(rect
									.getBottom()
									+ (toRow - fromRow));

						else if (rect.getBottom() >= toRow)
						    rect.setBottom(toRow);

						if (rect.getTop2() >= toRow)
						    rect.setTop2(toRow);
					}

					if (rect.getTop2() >= fromRow
							&& rect.getBottom() <= fromLastRow) {
						if (rect.getRight() >= fromCol)
						    rect.setRight(rect.getRight()
									+ (toCol - fromCol));
						else if (rect.getRight() >= toCol)
						    rect.setRight(toCol);
						if (rect.getLeft() >= toCol)
						    rect.setLeft2(toCol);
					}
				}
			}
		}
	}

	/**
	 * Returns the name of the referenced workbook.
	 * 
	 * @return the workbook name, or <code>null</code> if it is not known.
	 */
	private String resolveName() {
		if (externalBook != null)
			return externalBook;

		if (book != null)
			return book.getName();

		if (sheet != null)
			return sheet.getBook().getName();

		if (cellRef != null)
			return cellRef.getWorkbook().getName();

		return null;
	}

    public void writeBiff(BiffWriter writer, Selection external) throws Exception {
		switch (kind) {
		case 0:
			writer.startRecord(0x51);
			writer.writeRowIndex(rect.getTop2());
			writer.writeRowIndex(rect.getBottom());
			writer.writeColumnIndex(rect.getLeft());
			writer.writeColumnIndex(rect.getRight());
			break;
		case 1:
			writer.startRecord(0x52);
			writer.writeString(text);
			break;
		case 2:
			writer.startRecord(0x1b5);
			writer.writeByte((byte) text.charAt(0));
			writer.writeReserved((byte) 0);
			writer.writeShort((short) 0);
			break;
		}

		StringSink src = new StringSink();
		int externalIndex = -1;
		
		if (book != writer.getWorkbook()) {
			String bookName;

			if ((bookName = resolveName()) != null) {
				externalIndex = 0;
				src.appendText (bookName);
				src.append(']');
			}
		}

		if (sheetName != null)
		    src.appendName (sheetName);

		// Encode the workbook path with the control characters of the file format.
		StringSink dst = new StringSink();		
		if (src.length > 0) {
		    	int lastSep = -1;
			
			for (int k=0; k < src.length; k++)
			    if (isPathSeparator (src.chars[k]))
				lastSep = k;
			
			boolean hadSeparator = false;
				
			StringParser parser = (writer.getWorkbook().getCollationSource().acquireParser());
			if (lastSep >= 0 && lastSep < src.length) {
			    parser.reset (src.chars, 0, lastSep);
			    		
				dst.append('\u0001');
								    						
				char first = (char) parser.peek();
				
				if (
					(first >= 'A' && first <= 'Z' || first >= 'a' && first <= 'z')
					&&
					parser.peekAt (1) == ':')
				{
				    dst.append ('\u0001');
				    dst.append (Character.toUpperCase (first));
				    parser.pos += 3;
				    
				    if (parser.peek() == '\\')
					parser.skip();
					
				}	    				
				else if (isPathSeparator (first))
				{
				    if (!isPathSeparator ((char) parser.peekAt (1)))
				    {
					dst.append ('\u0002');
					parser.skip();
				    }
				    else
				    {
					dst.append ('\u0001');
					dst.append ('@');
					parser.pos += 2;
				    }
				}			
			
				char ch;
				while ((ch = (char) parser.next()) != (char)0) {
					if (isPathSeparator (ch)) {
						dst.append ('\u0003');
						hadSeparator = true;
					} else if (ch == '.' && parser.peek() == '.' && isPathSeparator ((char) parser.peekAt (1))) {
						dst.append ('\u0004');
						parser.pos += 2;
					} else if (ch == '.' && isPathSeparator ((char) parser.peek()))
						parser.skip();
					else
						dst.append(ch);
				}
			}		

			if (externalIndex >= 0) {
				if (dst.length == 0)
					dst.append('\u0001');
				else if (hadSeparator) 
					dst.append('\u0003');

				dst.append('[');
				if (lastSep >= 0)
					src.putChar (0, ']');
				dst.appendChars (src.chars, lastSep + 1, src.length - (lastSep + 1));
			} else {
				dst.append('\u0002');
				dst.appendAll(src);
			}
		}		

		writer.writeShort((short) writer.prepareString(dst, 1024));
		writer.writePreparedString();
		writer.writeByte((byte) 0);
		writer.endRecord();
	}

	public boolean sameRefAs(Selection selection) {
		if (!(selection instanceof ExternalRef))
			return false;
		ExternalRef other = (ExternalRef) selection;

		if (this.kind != other.kind)
			return false;
		boolean result = (this.book == null) ? (other.book == null
				&& this.externalBook != null && other.externalBook != null && this.externalBook
				.equals(other.externalBook))
				: (this.book == other.book);

		result = result
				&& ((this.sheet == null) ? (other.sheet == null
						&& this.sheetName != null
						&& other.sheetName != null && this.sheetName
						.equals(other.sheetName))
						: (this.sheet == other.sheet));

		if (this.kind != 0)
			result = result && this.text.equals(other.text);
		else
			result = result && this.rect.sameBounds (other.rect);

		result = result && this.relative == other.relative;

		return result;
	}

    public RefSource createRef(Workbook b) {
		if (kind == 0) {
			if (sheet == null)
				return b.getRecalcEngine().rangeRef(rect);

			return b.getRecalcEngine().sheetRangeRef(sheet, b,
						rect);
		}
					
		if (cellRef.sheet == null)
                    return b.getRecalcEngine().nameRef(cellRef);
			
		return b.getRecalcEngine().externalNameRef (b, cellRef.sheet.workbook, cellRef);
	}

	public void clearState() {
		// has nothing to clear
	}

	public String getSheetName() {
		return (sheet == null) ? sheetName : sheet.getTitle();
	}
}
