package com.mirafen.biff;

/**
 * How a sheet is printed: margins (inches), header and footer texts, what is printed with the
 * cells, the scaling, the paper and the page breaks.
 */
public class PageSetup
{
	/**
	 * Headers and footers of even and first pages, and how headers and footers follow the page.
	 */
	public static class HeaderFooterOptions
	{
		public String evenHeader;
		public String evenFooter;
		public String firstHeader;
		public String firstFooter;
		public boolean differentOddEven;
		public boolean differentFirst;
		public boolean scaleWithDocument = true;
		public boolean alignWithMargins = true;
	}

	public double leftMargin = 0.75;
	public double rightMargin = 0.75;
	public double topMargin = 1.0;
	public double bottomMargin = 1.0;
	public double headerMargin = 0.5;
	public double footerMargin = 0.5;

	/** the header and footer as written in the file (with their section codes), or null */
	public String headerText;
	public String footerText;

	/** header and footer text the product keeps beside the sheet's own */
	public String extraHeader = "";
	public String extraFooter = "";

	public boolean printRowHeadings;
	public boolean printColumnHeadings;
	public boolean printGridlines;
	public boolean centerHorizontally;
	public boolean centerVertically;

	/** scale to fitWidth pages across and fitHeight pages down instead of by scale */
	public boolean fitToPage;
	public int fitWidth = 1;
	public int fitHeight = 1;

	/** the print scale in percent */
	public short scale = 100;

	/** the paper size code (9 A4, 1 Letter, ...) */
	public short paperSize = 9;
	public boolean landscape;

	/** the page order: across, then down */
	public boolean leftToRight;
	public boolean blackAndWhite;

	/** true when the paper, scale, orientation and resolution are not set */
	public boolean noPrinterSettings = true;
	public boolean usePageNumber;
	public int firstPageNumber = 1;
	public short horizontalResolution = 600;
	public short verticalResolution = 600;
	public int copies = 1;

	/** the print options of the product's own view record (bit 0 and bit 1) */
	public int printFlags;

	/** breaks before rows */
	public final PageBreaks horizontalBreaks = new PageBreaks();

	/** breaks before columns */
	public final PageBreaks verticalBreaks = new PageBreaks();

	private HeaderFooterOptions headerFooterOptions;

	public void setHeader(String text)
	{
		headerText = text;
	}

	public void setFooter(String text)
	{
		footerText = text;
	}

	public double getHeaderMargin()
	{
		return headerMargin;
	}

	public double getFooterMargin()
	{
		return footerMargin;
	}

	public int getFirstPageNumber()
	{
		return firstPageNumber;
	}

	public boolean isPrintRowHeadings()
	{
		return printRowHeadings;
	}

	public boolean isPrintColumnHeadings()
	{
		return printColumnHeadings;
	}

	public boolean isPrintGridlines()
	{
		return printGridlines;
	}

	/** the even and first page headers and footers, made on first use */
	public HeaderFooterOptions getHeaderFooterOptions()
	{
		if (headerFooterOptions == null)
			headerFooterOptions = new HeaderFooterOptions();
		return headerFooterOptions;
	}

	/** whether even and first page headers and footers were set */
	public boolean hasHeaderFooterOptions()
	{
		return headerFooterOptions != null;
	}

	/**
	 * Sets the two print options of the product's own view record.
	 */
	public void setPrintOptions(boolean first, boolean second)
	{
		printFlags = (first ? 1 : 0) | (second ? 2 : 0);
	}
}
