package com.mirafen.biff;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.Handle;
import com.mirafen.print.PageSettings;

/**
 * The sheet header and footer.
 */

public class HeaderFooter extends PageSettings implements VisibilityState
{

	final Section headerSection = new Section(this);
	final Section footerSection = new Section(this);

	boolean firstPageOnly;
	boolean evenPageOnly;
	boolean oddPageOnly;
	String headerText;
	String footerText;
	private int savedSecond = -1;
	private int savedFirst = -1;
	/**
	 * Owning sheet notified on changes; may be null, in which case notifications are skipped.
	 */
	final Sheet2 book;

	HeaderFooter(Sheet2 book)
	{
		this.book = book;
	}

	/**
	 * Copy constructor.
	 */
	protected HeaderFooter(HeaderFooter o, CopyInfo info)
	{
		// The owner is mapped through the copy info so the copy refers to the copied sheet, not
		// the source one.
		this.book = (Sheet2) o.book.copyFor(info);
	}

	@Override
	public void clear()
	{
		footerText = null;
		headerText = null;
		headerSection.clear();
		footerSection.clear();
	}

	public Section getFooterSection()
	{
		return footerSection;
	}

	public String getFooterText()
	{
		return footerText;
	}

	public String getHeaderText()
	{
		return headerText;
	}

	public Section getHeaderSection()
	{
		return headerSection;
	}

	/**
	 * Returns the oddPageOnly.
	 * 
	 * @return boolean
	 */
	public boolean isOddPageOnly()
	{
		return oddPageOnly;
	}

	/**
	 * The page index is not consulted; the flag alone decides.
	 */
	public boolean isOddPageAt(int i)
	{
		return oddPageOnly;
	}

	/**
	 * Returns the firstPageOnly.
	 * 
	 * @return boolean
	 */
	public boolean isFirstPageOnly()
	{
		return firstPageOnly;
	}

	public boolean isEvenPageAt(int i)
	{
		return evenPageOnly;
	}

	/**
	 * Sets the oddPageOnly.
	 * 
	 * @param oddPageOnly
	 *           The oddPageOnly to set
	 */
	public void setOddPageOnly(boolean oddPageOnly)
	{
		this.oddPageOnly = oddPageOnly;
		touch();
	}

	/**
	 * Sets the firstPageOnly.
	 * 
	 * @param firstPageOnly
	 *           The firstPageOnly to set
	 */
	public void setFirstPageOnly(boolean firstPageOnly)
	{
		this.firstPageOnly = firstPageOnly;
	}

	/**
	 * Sets the evenPageOnly.
	 * 
	 * @param evenPageOnly
	 *           The evenPageOnly to set
	 */
	public void setEvenPageOnly(boolean evenPageOnly)
	{
		this.evenPageOnly = evenPageOnly;
	}

	public boolean isEvenPageFlag()
	{
		return evenPageOnly;
	}

	public void setEvenPageFlag(boolean evenPageOnly)
	{
		this.evenPageOnly = evenPageOnly;
	}

	public boolean isOddPageFlag()
	{
		return oddPageOnly;
	}

	public void setOddPageFlag(boolean oddPageOnly)
	{
		this.oddPageOnly = oddPageOnly;
	}

	@Override
	public CellArray newInstance(CopyInfo info)
	{
		return new HeaderFooter(this, info);
	}

	/**
	 * Copy the specified value to this object.
	 */
	@Override
	public void copy(CopyableValue v, CopyInfo info)
	{
		HeaderFooter o = (HeaderFooter) v;
		firstPageOnly = o.firstPageOnly;
		evenPageOnly = o.evenPageOnly;
		oddPageOnly = o.oddPageOnly;
		setHeaderRaw(o.headerText);
		// Going through the setters re-splits the texts so the part arrays match the copied
		// strings.
		setFooterText(o.footerText);
		savedSecond = o.savedSecond;
		savedFirst = o.savedFirst;
		headerSection.copyFrom(o.headerSection);
		footerSection.copyFrom(o.footerSection);
		super.copy(v, info);
	}

	@Override
	public void initDefaults(Handle ptgStreamContext)
	{
		super.initDefaults(ptgStreamContext);
		clear();
		oddPageOnly = false;
		evenPageOnly = false;
		// Defaults: header and footer text from the localized messages, and no saved page
		// positions.
		firstPageOnly = true;
		ErrorMessages m = ErrorMessages.forContextAt(book.getBook().getCollation(), ptgStreamContext.firstRef);
		// default header and footer texts
		setHeaderRaw(m.getString(1073741912));
		setFooterText(m.getString(1073741913));
		savedSecond = savedFirst = -1;
	}

	/**
	 * Notifies the owning sheet of a change without forcing a relayout.
	 */
	@Override
	public void touch()
	{
		notifyBook(false);
	}

	/**
	 * Marks the workbook modified and, when a relayout is forced, rebuilds the sheet layout at
	 * once.
	 */
	void notifyBook(boolean forceRelayout)
	{
		if (book != null)
		{
			Sheet2 msx = book;
			msx.getWorkbook().markModified(false);
			if (forceRelayout)
			{
				msx.refresh();
			}
		}
	}

	void setPageFlags(boolean even, boolean odd)
	{
		evenPageOnly = even;
		oddPageOnly = odd;
	}

	public boolean isOddPageOnlyFlagSet()
	{
		return oddPageOnly;
	}

	/**
	 * Set the header text and touch the sheet.
	 */
	public void setHeaderText(String text)
	{
		setHeaderRaw(text);
		touch();
	}

	/**
	 * Set the footer text parsing it into left, middle, right components.
	 */
	public void setFooterText(String text)
	{
		this.footerText = text;
		setFooterParts(text);
	}

	public void updateHeaderRaw(String text)
	{
		setHeaderRaw(text);
		touch();
	}

	/**
	 * Set the text parsing it into left, middle, right components.
	 */
	public void setHeaderRaw(String text)
	{
		this.headerText = text;
		setHeaderParts(text);
	}

	/**
	 * Set the footer text parsing it into left, middle, right parts.
	 */
	public void setFooterParts(String text)
	{
		this.footerText = text;
		// A null text gives empty parts.
		footerParts = split(text);
	}

	/**
	 * Set the text parsing it into left, middle, right parts.
	 */
	public void setHeaderParts(String text)
	{
		this.headerText = text;
		headerParts = split(text);
	}

	private static String[] fontCodes =
	{ "LF", "CF", "RF" };
	private static String[] heightCodes =
	{ "LH", "CH", "RH" };
	protected String[] footerParts;
	protected String[] headerParts;

	public class Layout
	{
		String left;
		String center;
		String right;
		String font; // name
		boolean bold = false;
		boolean italic = false;
		boolean visible = true;
		boolean enabled = true;
	}

	private Layout layout;

	public Layout getLayout()
	{
		if (layout == null)
		{
			layout = new Layout();
		}
		return layout;
	}

	/**
	 * Joins the footer parts back into a format string.
	 */
	public String getLeftHeaderFormat()
	{
		return join(footerParts);
	}

	/**
	 * Joins the header parts back into a format string.
	 */
	public String getRightHeaderFormat()
	{
		return join(headerParts);
	}

	private String join(String[] parts)
	{
		if (parts == null)
			return "";
		String join = "";
		// Each nonempty part is written back with its section code; empty or null parts are left
		// out, so a null array yields an empty string.
		if (parts[0] != null && parts[0].length() > 0)
			join += "&L" + parts[0];
		if (parts[1] != null && parts[1].length() > 0)
			join += "&C" + parts[1];
		if (parts[2] != null && parts[2].length() > 0)
			join += "&R" + parts[2];
		return join;
	}

	private String[] split(String text)
	{
		int i, j;

		String[] strings =
		{ "", "", "" };
		int length = text == null ? 0 : text.length();
		if (length == 0)
		{
			return strings;
		}

		i = text.indexOf("&L");
		j = text.indexOf("&C");
		int k = text.indexOf("&R");

		// With no section code the whole text belongs to the center part.
		if (i == j && j == k && k == -1)
		{
			// special case optimization - the whole string is in the
			// center.
			strings[1] = text;
			return strings;
		}

		int end;
		// The left part ends at the next center or right code that follows it, else at the end of
		// the text.
		if (i >= 0)
		{
			end = length;
			if (j > i)
			{
				end = j;
			}
			else if (k > i)
			{
				end = k;
			}
			strings[0] = text.substring(i + 2, end);
		}
		if (j >= 0)
		{
			end = length;
			if (k > j)
			{
				end = k;
			}
			strings[1] = text.substring(j + 2, end);
			// Text ahead of the first code goes to the left part when no left code exists;
			// "ab&Ccd" gives left "ab", center "cd".
			if (j > 0 && i < 0)
			{
				strings[0] = text.substring(0, j);
			}
		}
		if (k >= 0)
		{
			strings[2] = text.substring(k + 2, length);
			// Text ahead of a right code, with no left or center code, is taken as the center
			// part.
			if (k > 0 && j < 0 && i < 0)
			{
				strings[1] = text.substring(0, k);
			}
		}
		return strings;
	}

	public void setHeaderPart(int i, String text)
	{
		// Throws if the parts have not been set yet or the index is outside 0 to 2.
		headerParts[i] = text;
	}

	public void setFooterPart(int i, String text)
	{
		footerParts[i] = text;
	}

	/**
	 * Row headings are printed when the page setup asks for them, in the panes whose type has
	 * bit 2.
	 */
	public boolean isRowHiddenState(int type)
	{
		return book.pageSetup.printRowHeadings && (type & 2) != 0;
	}

	/**
	 * Column headings are printed when the page setup asks for them, in the panes whose type has
	 * bit 1.
	 */
	public boolean isColumnHiddenState(int type)
	{
		return book.pageSetup.printColumnHeadings && (type & 1) != 0;
	}

	/**
	 * True when the print shows grid lines (the page setup asks for them): the painter reads
	 * VisibilityState.isAnyHidden as "grid lines are drawn", as SheetView answers it for a pane.
	 */
	public boolean isAnyHidden()
	{
		return book.pageSetup.printGridlines;
	}
}
