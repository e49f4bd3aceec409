/*
 * Reads an xlsx package, a zip of XML parts, into the host workbook model. load() runs the phases
 * in a fixed order: theme, shared strings, styles, then the workbook part (sheet list, defined
 * names, external books, pivot caches) and then each sheet part with its relationship file. The
 * early phases fill index-addressed lists (sharedStrings, fonts, fills, borders, cellStyles, dxfs)
 * that later phases look up by the numeric ids found in the XML, so that order must be kept. The
 * document field holds only the DOM of the part being parsed and is cleared after each part.
 * sharedFormulas is per-sheet state shared by loadRows and loadFormulaCell.
 */
package com.mirafen.biff;

import com.mirafen.CellException;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.mirafen.archive.ArchiveException;
import com.mirafen.filter.AutoFilter;
import com.mirafen.biff.filter.FilterTable;
import com.mirafen.pivot.PivotCacheParser;
import com.mirafen.biff.pivot.PivotTableModel;
import com.mirafen.pivot.PivotTableReader;
import com.mirafen.pivot.SheetModel;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.EvalContext;
import com.mirafen.collation.FormatEntry;
import com.mirafen.collation.MalformedException;
import com.mirafen.collation.RefParser;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.collation.TextUtils;
import com.mirafen.formula.FormulaCell;
import com.mirafen.formula.Hyperlink;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.textlayout.RichRun;
import com.mirafen.textlayout.RichString;
import com.mirafen.xml.PackageSource;
import com.mirafen.xml.Relationship;
import com.mirafen.xml.RelationTable;
import com.mirafen.xml.XmlUtil;

/**
 * Reads an xlsx workbook
 */
public class XlsxWorkbookReader extends WorkbookReaderBase
{
	/**
	 * Pairs a compiled formula with the cell range it covers. loadFormulaCell stores one instance
	 * in every column slot of sharedFormulas that the range spans. loadRows uses it to give the
	 * formula to cells in those columns that have no f element of their own.
	 */
	private static final class SharedFormulaRange extends Range
	{
		final FormulaCell formula;

		SharedFormulaRange(FormulaCell formula, Range range)
		{
			super(range);
			this.formula = formula;
		}
	}

	/**
	 * Scratch slot for the DOM of the part currently being read. Each part loader assigns it and
	 * resets it to null in its finally block, so the tree is not kept between parts.
	 */
	private Document document = null;

	/**
	 * Shared string table, in the order of the si elements. A cell of type s stores its position
	 * here as its numeric value, so the list must be filled before any sheet is read.
	 */
	private ArrayList sharedStrings;

	/**
	 * Fonts in the order of the font elements under fonts, so a fontId attribute on an xf is a
	 * direct index into this list.
	 */
	private ArrayList fonts;

	/**
	 * FillSpec entries in the order of the fill elements under fills; an xf's fillId indexes this
	 * list.
	 */
	private ArrayList fills;

	/**
	 * BorderSet entries in the order of the border elements under borders; an xf's borderId
	 * indexes this list.
	 */
	private ArrayList borders;

	/**
	 * One CellStyle2 per xf under cellXfs, in document order. The s attribute of rows, cells and
	 * columns indexes this list, and index 0 is the fallback when a cell has no s.
	 */
	private ArrayList cellStyles;

	/**
	 * Differential formats from the dxfs element, in document order. Conditional formatting rules
	 * refer to them through their dxfId attribute.
	 */
	private ArrayList dxfs;

	/**
	 * Maps a numFmtId string, exactly as written in styles.xml, to its normalized format code.
	 * loadCellXf looks up custom codes here before it falls back to the workbook's built-in
	 * styles.
	 */
	private HashMap numFormats;

	/**
	 * Cache of FormatEntry objects keyed by numeric format id. loadStyle fills it and getStyle
	 * reads it. Once an id is cached, later calls return the cached entry even if a different
	 * format code is passed in.
	 */
	private HashMap formatCache;

	/**
	 * Number of sheet elements read from workbook.xml; set by loadWorkbook.
	 */
	int sheetCount;

	/**
	 * Starts as an empty ThemeColors so getTheme never returns null, even when the package has no
	 * theme part.
	 */
	private ThemeColors theme = new ThemeColors();

	/**
	 * Zero-based tab index from the workbookView element. loadSheets makes this sheet active only
	 * after every sheet has been read, because loading makes each sheet active in turn.
	 */
	private int activeTab;

	/**
	 * Created in loadWorkbook before pivot cache definitions are read. loadPivotTables hands it to
	 * each PivotTableReader, so the sheets can only link tables to caches after the workbook part
	 * is loaded.
	 */
	private PivotCacheParser pivotCaches;

	/**
	 * Column-indexed tracker of array-formula ranges on the current sheet. Slot c holds the range
	 * covering column c, or null. loadSheet resets it for each sheet, and loadRows and
	 * loadFormulaCell grow it as wider rows and ranges appear.
	 */
	private SharedFormulaRange[] sharedFormulas;

	/**
	 * Only sets up empty tables here; nothing is read from the archive until load() is called.
	 */
	public XlsxWorkbookReader(PackageSource source, Worksheet host)
	{
		super(source, host);
		sharedStrings = new ArrayList();
		fonts = new ArrayList();
		fills = new ArrayList();
		borders = new ArrayList();
		cellStyles = new ArrayList();
		dxfs = new ArrayList();
		numFormats = new HashMap();
		formatCache = new HashMap();
	}

	/**
	 * Runs the phases in dependency order. Sheets need the shared strings for s-type cells, and
	 * they need cellStyles and dxfs for style ids and conditional formats, so loadSharedStrings
	 * and loadStyles must come before loadSheets. The workbook is refreshed once at the end, after
	 * all sheets are filled.
	 */
	@Override
	public void load() throws IOException
	{
		try
		{
			loadTheme();
			loadSharedStrings();
			loadStyles();
			loadSheets();
			host.getWorkbook().refresh();
		}
		catch (CellException e)
		{
			// The one checked failure that gets out of the phases, CellException, is passed on as
			// an IOException with the original as its cause. Most other errors are caught and
			// printed inside the part loaders.
			throw new IOException(e);
		}
	}

	/**
	 * Parses xl/theme/theme1.xml into a fresh ThemeColors. It also serializes the theme's root
	 * element back to XML text and passes that string to the workbook through setAltTitle.
	 */
	private void loadTheme()
	{
		try
		{
			InputStream in = archive.openEntry("/xl/theme/theme1.xml");
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			theme = new ThemeColors();
			theme.parse(e);
			
			// The serialization has its own try block, so a transformer failure is printed while
			// the already parsed theme colors are kept.
			StringWriter writer = new StringWriter();
			try
			{
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.transform(new DOMSource(e), new StreamResult(writer));
				String st = writer.toString();
				host.getWorkbook().setAltTitle(st);
			}
			catch (Exception e2)
			{
				e2.printStackTrace();
			}
		}
		catch (Exception e)
		{
			// A missing or unreadable theme part is ignored. theme then keeps whatever it held,
			// which is the empty default unless parsing got as far as the reassignment.
			return;
		}
		finally
		{
			document = null;
		}
	}

	@Override
	public ThemeColors getTheme()
	{
		return theme;
	}

	/**
	 * Looks in formatCache first, then falls back to the workbook's style table at that id. An id
	 * of -1, the value the dxf code uses for an unparsable numFmtId, yields null.
	 */
	@Override
	public FormatEntry getStyle(int id)
	{
		FormatEntry cached = (FormatEntry) formatCache.get(id);
		Workbook wb = host.getWorkbook();
		if (cached != null)
		{
			return cached;
		}
		if (id != -1)
		{
			return wb.getStyleAt(id);
		}
		return null;
	}

	/**
	 * Builds a FormatEntry from formatCode and caches it under id. It is parsed with the workbook
	 * parse context, then replaced by the entry that wb.formatIndex returns for it. With a null
	 * formatCode it behaves like getStyle. For example, id 164 with code 0.00% is parsed once, and
	 * any later call for 164 returns that cached entry.
	 */
	public FormatEntry loadStyle(int id, String formatCode)
	{
		FormatEntry cached = (FormatEntry) formatCache.get(id);
		Workbook wb = host.getWorkbook();
		if (cached != null)
		{
			return cached;
		}
		if ((id != -1) && (formatCode != null))
		{
			FormatEntry fe = new FormatEntry();
			EvalContext flags = wb.getParseContext().flagsFor(1073741825);
			StringParser acParser = new StringParser(wb.getParseContext(), new StringSink(formatCode));
			fe.parse(wb.getParseContext(), acParser, null, flags);
			fe = wb.formatIndex(fe);
			formatCache.put(id, fe);
			return fe;
		}
		if (id != -1)
		{
			return wb.getStyleAt(id);
		}
		return null;
	}

	/**
	 * Reads each dxf under dxfs into its own CellFormatState, built against the active sheet. The
	 * list position matches the dxfId that cfRule elements use, so loadConditionalFormatting must
	 * run after this. When there is no dxfs element, the list stays empty.
	 */
	private void loadDxfs(Element e) throws CellException
	{
		Sheet2 sheet = host.getActiveSheet();
		Element dxfsE = XmlUtil.childElement(e, "dxfs");
		if (dxfsE == null)
			return;
		XmlUtil.attr(dxfsE, "count");
		NodeList list = XmlUtil.elementsNamed(dxfsE, "dxf");
		for (int i = 0; i < list.getLength(); i++)
		{
			CellFormatState cfs = new CellFormatState(sheet);
			readDxf((Element) list.item(i), cfs);
			dxfs.add(cfs);
		}
	}

	/**
	 * Goes through the optional font, fill, border, alignment and numFmt children of one dxf. For
	 * each part that is present it raises flags on the CellFormatState and stores the values it
	 * reads. Colors that fail to parse with NumberFormatException are skipped, so the rest of the
	 * dxf is still applied.
	 */
	private void readDxf(Element e, CellFormatState cfs) throws CellException
	{
		Element fontE = XmlUtil.childElement(e, "font");
		if (fontE != null)
		{
			cfs.setBold(true);
			if (XmlUtil.childElement(fontE, "b") != null)
			{
				cfs.setUnderlined(true);
				cfs.setJustified(true);
				cfs.setDistributed(true);
			}
			if (XmlUtil.childElement(fontE, "i") != null)
			{
				cfs.setUnderlined(true);
				cfs.setStruck(true);
				cfs.setWrapped(true);
			}
			Element uE = XmlUtil.childElement(fontE, "u");
			if (uE != null)
			{
				cfs.setFontChanged(true);
				cfs.setFontStyle((short) 1);
			}
			if (XmlUtil.childElement(fontE, "strike") != null)
			{
				cfs.setFillSet(true);
				cfs.setBorderSet(true);
			}
			Element colorE = XmlUtil.childElement(fontE, "color");
			if (colorE != null)
			{
				cfs.setNumberFormatSet(true);
				// Only the indexed form of a font color is read here. When the attribute is
				// absent, parseInt(null) throws NumberFormatException, which is caught below, so
				// the color value is left unset while the flag set just before stays on.
				String cstr = XmlUtil.attr(colorE, "indexed");
				try
				{
					cfs.setNumberFormat(new ColorIndex(getStyleIndexOrFallback(Integer.parseInt(cstr), 0)));
				}
				catch (NumberFormatException ex)
				{
				}
			}
		}
		Element fillE = XmlUtil.childElement(e, "fill");
		if (fillE != null)
		{
			Element patternFillE = XmlUtil.childElement(fillE, "patternFill");
			if (patternFillE != null)
			{
				cfs.setAngled(true);
				cfs.setVertical(true);
				String patternType = XmlUtil.attr(patternFillE, "patternType");
				if (patternType != null)
				{
					cfs.setTextAlign((byte) patternTypeIndex(patternType));
				}
				else
				{
					cfs.setTextAlign((byte) 1);
				}
				Element fgColorE = XmlUtil.childElement(patternFillE, "fgColor");
				if (fgColorE != null)
				{
					try
					{
						cfs.setStacked(true);
						cfs.setLeftBorderRange(readColor(fgColorE));
					}
					catch (NumberFormatException ex)
					{
					}
				}
				Element bgColorE = XmlUtil.childElement(patternFillE, "bgColor");
				if (bgColorE != null)
				{
					try
					{
						// The background color's slot depends on the pattern index just stored.
						// When it is 1, the background goes into the same slot as the foreground
						// color and overwrites it. For any other pattern it goes into the second
						// slot.
						if (cfs.getTextAlign() == 1)
						{
							cfs.setStacked(true);
							cfs.setLeftBorderRange(readColor(bgColorE));
						}
						else
						{
							cfs.setTrimmed(true);
							cfs.setRightBorderRange(readColor(bgColorE));
						}
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
		}
		Element borderE = XmlUtil.childElement(e, "border");
		if (borderE != null)
		{
			cfs.setLineSet(true);
			Element leftE = XmlUtil.childElement(borderE, "left");
			if (leftE != null)
			{
				cfs.setShadowSet(true);
				// parseBorderStyle maps a missing style or none to 0. An unknown name throws
				// NumberFormatException, and that escapes this method because only the color read
				// is guarded.
				int borderStyle = parseBorderStyle(XmlUtil.attr(leftE, "style"));
				cfs.getBorders().leftStyle = (byte) borderStyle;
				Element colorE = XmlUtil.childElement(leftE, "color");
				if (colorE != null)
				{
					try
					{
						cfs.getBorders().leftColor = readColor(colorE);
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
			Element rightE = XmlUtil.childElement(borderE, "right");
			if (rightE != null)
			{
				cfs.setDiagonal(true);
				int borderStyle = parseBorderStyle(XmlUtil.attr(rightE, "style"));
				cfs.getBorders().rightStyle = (byte) borderStyle;
				Element colorE = XmlUtil.childElement(rightE, "color");
				if (colorE != null)
				{
					try
					{
						cfs.getBorders().rightColor = readColor(colorE);
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
			Element topE = XmlUtil.childElement(borderE, "top");
			if (topE != null)
			{
				cfs.setProtectedFlag(true);
				int borderStyle = parseBorderStyle(XmlUtil.attr(topE, "style"));
				cfs.getBorders().topStyle = (byte) borderStyle;
				Element colorE = XmlUtil.childElement(topE, "color");
				if (colorE != null)
				{
					try
					{
						cfs.getBorders().topColor = readColor(colorE);
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
			Element bottomE = XmlUtil.childElement(borderE, "bottom");
			if (bottomE != null)
			{
				cfs.setPatternSet(true);
				int borderStyle = parseBorderStyle(XmlUtil.attr(bottomE, "style"));
				cfs.getBorders().bottomStyle = (byte) borderStyle;
				Element colorE = XmlUtil.childElement(bottomE, "color");
				if (colorE != null)
				{
					try
					{
						cfs.getBorders().bottomColor = readColor(colorE);
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
		}
		Element alignE = XmlUtil.childElement(e, "alignment");
		if (alignE != null)
		{
			cfs.setLocked(true);
			String vertical = XmlUtil.attr(alignE, "vertical");
			String horizontal = XmlUtil.attr(alignE, "horizontal");
			String indent = XmlUtil.attr(alignE, "indent");
			String wrapText = XmlUtil.attr(alignE, "wrapText");
			XmlUtil.attr(alignE, "shrinkToFit");
			String rotation = XmlUtil.attr(alignE, "textRotation");
			String readingOrder = XmlUtil.attr(alignE, "readingOrder");
			// Uses the same vertical name-to-code mapping as applyAlignment: Top 0, Center 1,
			// Bottom 2, justify 3, distributed 4. An unrecognized value raises the flag but sets
			// no code.
			if (vertical != null)
			{
				cfs.setShrink(true);
				if (vertical.equalsIgnoreCase("Top"))
					cfs.setAlignment(0);
				else if (vertical.equalsIgnoreCase("Center"))
					cfs.setAlignment(1);
				else if (vertical.equalsIgnoreCase("Bottom"))
					cfs.setAlignment(2);
				else if (vertical.equalsIgnoreCase("justify"))
					cfs.setAlignment(3);
				else if (vertical.equalsIgnoreCase("distributed"))
					cfs.setAlignment(4);
			}
			if (horizontal != null)
			{
				cfs.setHidden(true);
				if (horizontal.equalsIgnoreCase("General"))
					cfs.setFontSize(0);
				else if (horizontal.equalsIgnoreCase("Left"))
					cfs.setFontSize(1);
				else if (horizontal.equalsIgnoreCase("Center"))
					cfs.setFontSize(2);
				else if (horizontal.equalsIgnoreCase("Right"))
					cfs.setFontSize(3);
				else if (horizontal.equalsIgnoreCase("Fill"))
					cfs.setFontSize(4);
				else if (horizontal.equalsIgnoreCase("Justify"))
					cfs.setFontSize(5);
				else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
					cfs.setFontSize(6);
				else if (horizontal.equalsIgnoreCase("distributed"))
					cfs.setFontSize(7);
			}
			if ((wrapText != null))
			{
				cfs.setMerged(true);
				cfs.setWrapText(true);
			}
			if ((rotation != null))
			{
				cfs.setRotated(true);
				// textRotation goes through convertRotation, so a downward angle such as 135 is
				// stored as -45 and 255 is stored as 91.
				cfs.setTextRotation((short) convertRotation(Integer.parseInt(rotation)));
			}
			if ((indent != null))
			{
				cfs.setIndented(true);
				cfs.setIndentWidth(Integer.parseInt(indent));
			}
			if ((readingOrder != null))
			{
				cfs.setPrintable(true);
				cfs.setReadingOrder((short) Integer.parseInt(readingOrder));
			}
		}
		// The number format goes through loadStyle, so a dxf that reuses a numFmtId already seen
		// gets the cached FormatEntry, not a freshly parsed one.
		Element numFmtE = XmlUtil.childElement(e, "numFmt");
		if (numFmtE != null)
		{
			cfs.setNumberPatternSet(true);
			String numFmtId = XmlUtil.attr(numFmtE, "numFmtId");
			String formatCode = TextUtils.normalizeText(XmlUtil.attr(numFmtE, "formatCode"));
			// Stays -1 when numFmtId is missing or not an integer. loadStyle then returns null,
			// which leaves the dxf's pattern unset.
			int nfid = -1;
			try
			{
				nfid = Integer.parseInt(numFmtId);
			}
			catch (Exception ex)
			{
			}
			cfs.setPattern(loadStyle(nfid, formatCode));
		}
	}

	/**
	 * Turns a border style name into a numeric code, matching case-insensitively. For example,
	 * mediumDashed is lowercased to mediumdashed and gives 8.
	 */
	private static int parseBorderStyle(String borderStyle)
	{
		if (borderStyle == null || borderStyle.equalsIgnoreCase("none"))
			return 0;
		// The table is rebuilt on every call. A name that is not in it gives a null lookup, and
		// Integer.parseInt(null) then throws NumberFormatException to the caller.
		HashMap h = new HashMap();
		h.put("none", "0");
		h.put("thin", "1");
		h.put("medium", "2");
		h.put("dashed", "3");
		h.put("dotted", "4");
		h.put("thick", "5");
		h.put("double", "6");
		h.put("hair", "7");
		h.put("mediumdashed", "8");
		h.put("dashdot", "9");
		h.put("mediumdashdot", "10");
		h.put("dashdotdot", "11");
		h.put("mediumdashdotdot", "12");
		h.put("slantdashdot", "13");
		return Integer.parseInt((String) h.get(borderStyle.toLowerCase()));
	}

	/**
	 * Builds one CellStyle2 per xf element, in order, so list positions match the s ids used in
	 * sheets. loadStyles runs this after numFmts, fonts, fills and borders because loadCellXf
	 * indexes all of those.
	 */
	private void loadCellXfs(Element e) throws CellException
	{
		e = XmlUtil.childElement(e, "cellXfs");
		NodeList list = XmlUtil.elementsNamed(e, "xf");
		Workbook wb = host.getWorkbook();
		for (int i = 0; i < list.getLength(); i++)
		{
			CellStyle2 cs = new CellStyle2();
			// Every xf starts from the workbook's default format, style and font at index 0,
			// bottom vertical alignment (code 2) and locked, not hidden. loadCellXf then overrides
			// only what the xf specifies.
			cs.verticalAlign = 2;
			cs.locked = true;
			cs.hidden = false;
			cs.setBaseFormat(wb.getFormatAt(0));
			cs.addFormat(wb.getStyleAt(0));
			cs.addFont(wb.getFontAt(0));
			cs.locked = true;
			cs.hidden = false;
			loadCellXf((Element) list.item(i), cs);
			cellStyles.add(cs);
		}
	}

	/**
	 * Fills slot index of a BorderSet from one side element. A missing or none style leaves the
	 * slot at its initial value, which loadCellXf treats as no border when it is 0. A color that
	 * fails to parse is skipped.
	 */
	private void readBorderSide(Element e, BorderSet bs, int index)
	{
		Element colorE = XmlUtil.childElement(e, "color");
		String style = XmlUtil.attr(e, "style");
		if (style != null && !style.equalsIgnoreCase("none"))
		{
			bs.styles[index] = parseBorderStyle(style);
		}
		if (colorE != null)
		{
			XmlUtil.attr(colorE, "indexed");
			try
			{
				bs.colors[index] = readColor(colorE);
			}
			catch (NumberFormatException ex)
			{
			}
		}
	}

	/**
	 * Reads each border element into a BorderSet whose position matches the borderId used by xf
	 * elements.
	 */
	private void loadBorders(Element e)
	{
		e = XmlUtil.childElement(e, "borders");
		NodeList list = XmlUtil.elementsNamed(e, "border");
		for (int i = 0; i < list.getLength(); i++)
		{
			BorderSet bs = new BorderSet();
			Element border = (Element) list.item(i);
			// side indexes: 0 top, 1 bottom, 2 left, 3 right, 4 diagonal
			Element left = XmlUtil.childElement(border, "left");
			readBorderSide(left, bs, 2);
		
			Element right = XmlUtil.childElement(border, "right");
			readBorderSide(right, bs, 3);

			Element top = XmlUtil.childElement(border, "top");
			readBorderSide(top, bs, 0);

			Element bottom = XmlUtil.childElement(border, "bottom");
			readBorderSide(bottom, bs, 1);

			Element diagonal = XmlUtil.childElement(border, "diagonal");
			readBorderSide(diagonal, bs, 4);
			
			borders.add(bs);
		}
	}

	/**
	 * Converts each fill element into a FillSpec, in order, so fillId on an xf can index the list.
	 * A pattern fill gives the pattern index and the two colors. A gradient fill overrides both
	 * colors with its first two stops and sets the pattern to 51.
	 */
	private void loadFills(Element e)
	{
		e = XmlUtil.childElement(e, "fills");
		NodeList list = XmlUtil.elementsNamed(e, "fill");
		for (int i = 0; i < list.getLength(); i++)
		{
			FillSpec fs = new FillSpec();
			Element fill = (Element) list.item(i);
			Element patternFill = XmlUtil.childElement(fill, "patternFill");
			if (patternFill != null)
			{
				fs.patternType = patternTypeIndex(XmlUtil.attr(patternFill, "patternType"));
				Element fgColor = XmlUtil.childElement(patternFill, "fgColor");
				if(fgColor != null)
				{
					try
					{
						fs.fgColor = readColor(fgColor);
					}
					catch (NumberFormatException ex)
					{
					}
				}
				Element bgColor = XmlUtil.childElement(patternFill, "bgColor");
				if(bgColor != null)
				{
					try
					{
						fs.bgColor = readColor(bgColor);
					}
					catch (NumberFormatException ex)
					{
					}
				}
			}
			// A gradient fill needs at least two stop elements, because stops.get(0) and
			// stops.get(1) are read after the shape is chosen. With fewer stops an
			// IndexOutOfBoundsException leaves loadFills, and it is printed by loadStyles.
			Element gradientFill = XmlUtil.childElement(fill, "gradientFill");
			if (gradientFill != null)
			{
				String gradientType = XmlUtil.attr(gradientFill, "type");
				ArrayList stops = new ArrayList();
				NodeList list2 = XmlUtil.elementsNamed(gradientFill, "stop");
				for (int k = 0; k < list2.getLength(); k++)
				{
					Element stop = (Element) list2.item(k);
					stops.add(readColor(XmlUtil.childElement(stop, "color")));
				}
				// A path gradient is classified by its four inset attributes, each defaulting to
				// 0. All 0.5 means From_Center type 1. All 1 means From_Corner type 4. Top and
				// bottom at 1 gives type 3, left and right at 1 gives type 2, and all 0 gives
				// From_Corner type 1. Any other mix leaves no named gradient.
				if (gradientType != null && gradientType.equalsIgnoreCase("path"))
				{
					double top = 0;
					if (XmlUtil.hasAttr(gradientFill, "top"))
						top = XmlUtil.doubleAttr(gradientFill, "top");
					double bottom = 0;
					if (XmlUtil.hasAttr(gradientFill, "bottom"))
						bottom = XmlUtil.doubleAttr(gradientFill, "bottom");
					double left = 0;
					if (XmlUtil.hasAttr(gradientFill, "left"))
						left = XmlUtil.doubleAttr(gradientFill, "left");
					double right = 0;
					if (XmlUtil.hasAttr(gradientFill, "right"))
						right = XmlUtil.doubleAttr(gradientFill, "right");
					// The branches are tested in order, so insets of all 1 stop at type 4 and
					// never reach the top-and-bottom check just below.
					if ((top == .5) && (bottom == .5) && (left == .5) && (right == .5))
					{
						fs.gradientFill = namedGradient("From_Center");
						fs.gradientType = 1;
					}
					else if ((top == 1) && (bottom == 1) && (left == 1) && (right == 1))
					{
						fs.gradientFill = namedGradient("From_Corner");
						fs.gradientType = 4;
					}
					else if ((top == 1) && (bottom == 1))
					{
						fs.gradientFill = namedGradient("From_Corner");
						fs.gradientType = 3;
					}
					else if ((left == 1) && (right == 1))
					{
						fs.gradientFill = namedGradient("From_Corner");
						fs.gradientType = 2;
					}
					else if ((top == 0) && (bottom == 0) && (left == 0) && (right == 0))
					{
						fs.gradientFill = namedGradient("From_Corner");
						fs.gradientType = 1;
					}
				}
				else
				{
					// A linear gradient with exactly three stops gets type 3 and a name picked by
					// its exact degree: 90, 135, 0 or 45. Any other degree leaves only the type.
					// Other stop counts are handled by applyDegreeGradient. Without a degree
					// attribute no shape is set.
					if (XmlUtil.hasAttr(gradientFill, "degree"))
					{
						double degree = XmlUtil.doubleAttr(gradientFill, "degree");
						if (stops.size() == 3)
						{
							fs.gradientType = 3;
							if (degree == 90.0)
							{
								fs.gradientFill = namedGradient("Horizontal");
							}
							if (degree == 135.0)
							{
								fs.gradientFill = namedGradient("Diagonl_Down");
							}
							if (degree == 0.0)
							{
								fs.gradientFill = namedGradient("Vertical");
							}
							if (degree == 45.0)
							{
								fs.gradientFill = namedGradient("Diagonl_Up");
							}
						}
						else
						{
							applyDegreeGradient(fs, degree);
						}
					}
				}
				// Stop colors replace any pattern colors read above, and pattern 51 marks the fill
				// as a gradient when loadCellXf passes it on.
				fs.fgColor = (ColorIndex) stops.get(0);
				fs.bgColor = (ColorIndex) stops.get(1);
				fs.patternType = 51;
			}
			fills.add(fs);
		}
	}

	/**
	 * Reads every font into a CellFormat whose position matches fontId. Arial is set first so that
	 * a font element without a name keeps a usable face after readFont.
	 */
	private void loadFonts(Element e)
	{
		e = XmlUtil.childElement(e, "fonts");
		NodeList list = XmlUtil.elementsNamed(e, "font");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element fontE = (Element) list.item(i);
			CellFormat font = new CellFormat((CollationSource) null);
			font.fontName = "Arial";
			readFont(fontE, font);
			fonts.add(font);
		}
		// The first font is registered with the host as its base font, using that font's name and
		// height. An empty fonts element registers nothing.
		if (fonts.size() >= 1)
		{
			CellFormat font = (CellFormat) fonts.get(0);
			host.registerFont(font.fontName, font.fontHeight);
		}
	}

	/**
	 * Overrides the workbook palette from the optional indexedColors list. The n-th rgbColor
	 * replaces palette slot n, and rgbColor elements without an rgb attribute leave their slot
	 * unchanged.
	 */
	private void loadIndexedColors(Element e)
	{
		Element colors = XmlUtil.childElement(e, "colors");
		if (colors == null)
			return;
		Element indexed = XmlUtil.childElement(colors, "indexedColors");
		if (indexed == null)
			return;
		NodeList list = XmlUtil.elementsNamed(indexed, "rgbColor");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element rgbColor = (Element) list.item(i);
			String rgb = XmlUtil.attr(rgbColor, "rgb");
			if (rgb != null)
			{
				// The ARGB text is parsed as a long and then narrowed, so values with the high bit
				// set still fit. For example, FF000000 becomes 0xFF000000L and then the int
				// -16777216.
				int color = (int) Long.parseLong(rgb, 16);
				host.getWorkbookBase().getPalette().setColor(i, color);
			}
		}
	}

	/**
	 * Records each custom number format twice. The id-to-code map feeds loadCellXf, and the
	 * workbook's style slot with the same numeric id is parsed in place so that getStyle and
	 * getStyleAt see the custom code.
	 */
	private void loadNumFmts(Element e)
	{
		Element numFmts = XmlUtil.childElement(e, "numFmts");
		if (numFmts == null)
			return;
		NodeList list = XmlUtil.elementsNamed(numFmts, "numFmt");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element numFmt = (Element) list.item(i);
			String numFmtId = XmlUtil.attr(numFmt, "numFmtId");
			String formatCode = TextUtils.normalizeText(XmlUtil.attr(numFmt, "formatCode"));
			// The key is the numFmtId string as written, because loadCellXf looks it up with the
			// xf's raw attribute text.
			numFormats.put(numFmtId, formatCode);

			int nfid = -1;
			try
			{
				nfid = Integer.parseInt(numFmtId);
			}
			catch (Exception ex)
			{
			}

			if ((nfid != -1))
			{
				Workbook wb = host.getWorkbook();
				// Makes sure every workbook style slot from 0 up to this id exists before the slot
				// is used. For example, id 164 ensures slots 0 through 164, so getStyleAt(164)
				// below returns an entry to parse into.
				for (int ic = 0; ic <= nfid; ++ic)
				{
					if (wb.getStyleAt(ic) == null)
					{
						wb.ensureStyleSlot(ic, ic, false);
					}
				}
				
				FormatEntry fe = host.getWorkbook().getStyleAt(nfid);		
				EvalContext flags = wb.getParseContext().flagsFor(1073741825);
				StringParser acParser = new StringParser(wb.getParseContext(), new StringSink(formatCode));
				fe.parse(wb.getParseContext(), acParser, null, flags);
			}
		}
	}

	/**
	 * Loads xl/sharedStrings.xml into sharedStrings, one entry per si element so that list
	 * positions match cell values. A plain t child gives a StringSink. Otherwise the r runs are
	 * joined into one RichString whose runs carry their own fonts.
	 */
	private void loadSharedStrings()
	{
		try
		{
			InputStream in = archive.openEntry("/xl/sharedStrings.xml");
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			NodeList list = XmlUtil.elementsNamed(e, "si");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element e2 = (Element) list.item(i);
				Element t = XmlUtil.childElement(e2, "t");
				if (t != null)
				{
					// non-rich-text entry
					String str = XmlUtil.textOf(t);
					sharedStrings.add(new StringSink(str));
				}
				else
				{
					// rich-text entry
					NodeList list2 = XmlUtil.elementsNamed(e2, "r");
					RichString richStr = new RichString();
					// One RichRun per r element. Each run's font starts from the workbook default
					// font, is overlaid with the run's rPr and is registered with the workbook
					// through addRunFont.
					RichRun[] runs = new RichRun[list2.getLength()];
					for (int k = 0; k < list2.getLength(); k++)
					{
						runs[k] = new RichRun();
						Element run = (Element) list2.item(k);
						Element rPr = XmlUtil.childElement(run, "rPr");
						Workbook wb = host.getWorkbookBase();
						CellFormat cf = new CellFormat((CollationSource)null);
						cf.setFontDefaults(wb.getDefaultFontIndex());		
						readFont(rPr, cf);
						wb.addRunFont(cf);
						runs[k].format = cf;
						// A run starts where the text stood before it was appended. For runs Hello
						// and  world, the starts are 0 and 5.
						runs[k].start = richStr.length();
						Element t2 = XmlUtil.childElement(run, "t");
						String str2 = XmlUtil.textOf(t2);
						richStr.append(str2);
					}
					richStr.runs = new FormatRuns(runs);
					sharedStrings.add(richStr);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a package with no shared strings part, ends the load quietly
			// and keeps the entries added so far. Cells of type s whose index was not reached will
			// then fail in loadRows.
			return;
		}
		finally
		{
			document = null;
		}
	}

	/**
	 * Reads xl/_rels/workbook.xml.rels. The result maps relationship Id to Relationship, but only
	 * for worksheet, chartsheet, externalLink and pivotCacheDefinition types, which are the ones
	 * the workbook part looks up. A VBA project and a connections part are handed straight to the
	 * workbook instead.
	 */
	private Hashtable loadWorkbookRels()
	{
		Hashtable table = new Hashtable();
		Workbook wb = host.getWorkbook();
		// The embedded package is cleared first, so a workbook without a vbaProject relationship
		// ends up with none.
		wb.setEmbedded(null);
		try
		{
			InputStream in = archive.openEntry("/xl/_rels/workbook.xml.rels");
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			NodeList relList = XmlUtil.elementsNamed(e, "Relationship");
			for (int i = 0; i < relList.getLength(); i++)
			{
				Element rel = (Element) relList.item(i);
				String type = XmlUtil.attr(rel, "Type");
				if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet")
					|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet")
					|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink")
					|| type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition"))
				{
					String id = XmlUtil.attr(rel,"Id");
					String target  = XmlUtil.attr(rel, "Target");
					table.put(id, new Relationship(target, type));
				}
				else if (type.equalsIgnoreCase("http://schemas.microsoft.com/office/2006/relationships/vbaProject"))
				{
					XmlUtil.attr(rel,"Id");
					String target  = XmlUtil.attr(rel, "Target");
					// A target without the /xl/ prefix is taken as relative to xl/. For example,
					// vbaProject.bin becomes /xl/vbaProject.bin.
					if(!target.startsWith("/xl/"))
					{
						target  = "/xl/" + target;
					}
					ZipEntry entry = archive.entry(target);
					InputStream in2 = archive.openEntry(target);
					byte[] data;
					try
					{
						// The buffer is sized from available() on the entry stream.
						int length = in2.available();
						data = new byte[length];
						int k = 0;
						while(true)
						{
							// Reads until the buffer is full or the stream ends. Once k reaches
							// length, the requested count is 0, read returns 0 and the loop stops.
							int s = in2.read(data,  k,  length - k);
							if(s <= 0)
								break;
							k += s;
						}
					}
					finally
					{
						in2.close();
					}
					wb.setEmbedded(new EmbeddedPackage(entry.getName(), data));
				}
				else if (type.equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/connections"))
				{
					XmlUtil.attr(rel,"Id");
					String target  = XmlUtil.attr(rel, "Target");
					wb.setConnectionTarget(target);
				}			
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			document = null;
		}
		return table;
	}

	/**
	 * Parses any relationships part into a RelationTable keyed by Id, with no type filter. It
	 * returns null only when the parser yields no document. A parse exception is printed and the
	 * empty or partly filled table is returned.
	 */
	private RelationTable loadRelationships(String path)
	{
		RelationTable table = new RelationTable();
		try
		{
			InputStream in = archive.openEntry(path);
			document = XmlUtil.parseDocument(in);
			if(document == null)
				return null;
			Element e = document.getDocumentElement();
			NodeList relList = XmlUtil.elementsNamed(e, "Relationship");
			for (int i = 0; i < relList.getLength(); i++)
			{
				Element rel = (Element) relList.item(i);
				String type = XmlUtil.attr(rel, "Type");
				String id = XmlUtil.attr(rel, "Id");
				String target  = XmlUtil.attr(rel, "Target");
				table.put(id, new Relationship(target, type));		
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			document = null;
		}
		return table;
	}

	/**
	 * Reads xl/workbook.xml. It returns the absolute part path of each sheet in sheet order, or
	 * null on any exception. Along the way it allocates and names the host sheets, applies window
	 * and protection settings, loads external books and defined names, and registers pivot caches.
	 */
	private String[] loadWorkbook(Hashtable rels)
	{
		int count = 0;
		// The per-sheet arrays are sized by the number of kept relationships. Each sheet element
		// must resolve through one of those entries, so that count is at least the number of
		// sheets.
		int size = rels.size();
		String[] names = new String[size];
		String[] targets = new String[size];	
		int[] states = new int[size];
		int[] pageLayouts = new int[size];
		int activeSheet = 0;
		try
		{
			InputStream in = archive.openEntry("/xl/workbook.xml");
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			Element sheets = XmlUtil.childElement(e, "sheets");
			NodeList list = XmlUtil.elementsNamed(sheets, "sheet");
			for (int i = 0; i < list.getLength(); i++)
			{
				Element sheet = (Element) list.item(i);
				String name = XmlUtil.attr(sheet, "name");
				String state = XmlUtil.attr(sheet, "state");
				String sheetId = XmlUtil.attr(sheet, "sheetId");
				String id = XmlUtil.attr(sheet, "r:id");
				// a non-numeric sheet id aborts loading
				Integer.parseInt(sheetId);
				states[i] = parseSheetState(state);
				names[i] = name;
				// The sheet's r:id picks its relationship, and the target is resolved against xl/.
				// For example, worksheets/sheet1.xml becomes /xl/worksheets/sheet1.xml.
				Relationship rel = (Relationship) rels.get(id);
				targets[i] = "/" + resolveRelativePath("xl/", rel.getTarget());
				// Chartsheets are flagged here and marked as charts once the host sheets exist.
				if(rel.getType().equalsIgnoreCase("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartsheet"))
				{
					pageLayouts[i] = 1;
				}
				count++;
			}
			activeTab = 0;
			Element bookViews = XmlUtil.childElement(e, "bookViews");
			if (bookViews != null)
			{
				Element workbookView = XmlUtil.childElement(bookViews, "workbookView");
				if (workbookView != null)
				{
					activeTab = 0;
					int firstSheet = 0;
					boolean minimized = false;
					boolean showSheetTabs = true;
					// tabRatio is in thousandths, so the default 600 is passed on as 0.6.
					int tabRatio = 600;
					int windowHeight = 100;
					int windowWidth = 100;
					int xWindow = 0;
					int yWindow = 0;
					if (XmlUtil.hasAttr(workbookView, "activeTab"))
						activeTab = XmlUtil.intAttr(workbookView, "activeTab");
					if (XmlUtil.hasAttr(workbookView, "firstSheet"))
						firstSheet = XmlUtil.intAttr(workbookView, "firstSheet");
					if (XmlUtil.hasAttr(workbookView, "minimized"))
						minimized = XmlUtil.boolAttr(workbookView, "minimized");
					if (XmlUtil.hasAttr(workbookView, "showSheetTabs"))
						showSheetTabs = XmlUtil.boolAttr(workbookView, "showSheetTabs");
					if (XmlUtil.hasAttr(workbookView, "tabRatio"))
						tabRatio = XmlUtil.intAttr(workbookView, "tabRatio");
					if (XmlUtil.hasAttr(workbookView, "windowHeight"))
						windowHeight = XmlUtil.intAttr(workbookView, "windowHeight");
					if (XmlUtil.hasAttr(workbookView, "windowWidth"))
						windowWidth = XmlUtil.intAttr(workbookView, "windowWidth");
					if (XmlUtil.hasAttr(workbookView, "xWindow"))
						xWindow = XmlUtil.intAttr(workbookView, "xWindow");
					if (XmlUtil.hasAttr(workbookView, "yWindow"))
						yWindow = XmlUtil.intAttr(workbookView, "yWindow");
					// The window rectangle is given as corners. For example, xWindow 120 with
					// windowWidth 28800 puts the right edge at 28920.
					host.getWindowSettings().setWindow(xWindow, yWindow, xWindow + windowWidth, yWindow + windowHeight, activeTab, firstSheet,
						tabRatio / 1000.0, false, minimized, (short) (showSheetTabs ? 1 : 0));
				}
			}
			// Host sheets are allocated only after every sheet element has parsed, so a failure in
			// the loop leaves the host without sheets and the method returns null.
			sheetCount = count;
			String[] names2 = new String[count];
			host.allocateSheets(count);
			for (int i = 0; i < count; i++)
			{
				Sheet2 sheet = host.getWorkbook().getSheetAt(i);
				sheet.setName(names[i], false, false);
				sheet.setState((short) states[i]);
				// What is returned is the list of part paths, not the display names, because
				// loadSheets opens each sheet by path.
				names2[i] = targets[i];
				if (pageLayouts[i] == 1)
					sheet.markAsChart();
			}
			// activeSheet is always 0 here. The tab saved in activeTab is applied by loadSheets
			// after all sheets are read.
			host.setActiveSheet(activeSheet);
			
			Workbook wb = host.getWorkbook();
			Element workbookPr = XmlUtil.childElement(e, "workbookPr");
			if (workbookPr != null)
			{
				if(XmlUtil.hasAttr(workbookPr, "codeName"))
				{
					wb.setCurrentName(XmlUtil.attr(workbookPr,  "codeName"));
				}
			}
			Element workbookProtection = XmlUtil.childElement(e, "workbookProtection");
			if (workbookProtection != null)
			{
				boolean lockStructure = false;
				boolean lockWindows = false;
				if(XmlUtil.hasAttr(workbookProtection, "lockStructure"))
				{
					lockStructure = XmlUtil.boolAttr(workbookProtection, "lockStructure");
				}
				if(XmlUtil.hasAttr(workbookProtection, "lockWindows"))
				{
					lockWindows = XmlUtil.boolAttr(workbookProtection, "lockWindows");
				}
				if(XmlUtil.hasAttr(workbookProtection, "workbookPassword"))
				{
					// the password hash is only validated, not kept
					Long.parseLong(XmlUtil.attr(workbookProtection, "workbookPassword"), 16);
				}
				if(lockStructure || lockWindows)
				{
					// Each lock goes into its own high bit of the flag word: structure takes the
					// sign bit (Integer.MIN_VALUE) and windows takes bit 30 (1073741824). The
					// workbook password is only set when at least one lock is on.
					int protectionFlags = 0;
					if(lockStructure)
						protectionFlags |= Integer.MIN_VALUE;
					if(lockWindows)
						protectionFlags |= 1073741824;
					wb.setPassword(true, null, protectionFlags);
				}
			}

			// The cache parser must exist before pivotCaches is read below and before loadSheets
			// calls loadPivotTables.
			pivotCaches = new PivotCacheParser(this, wb);
			
			// External books are registered before defined names are compiled, so names that refer
			// to another workbook can resolve against them.
			externalBooks = loadExternalReferences(e, rels);
		
			Element definedNames = XmlUtil.childElement(e, "definedNames");
			if(definedNames != null)
			{
				NodeList list2 = XmlUtil.elementsNamed(definedNames, "definedName");
				for(int i = 0; i < list2.getLength(); i++)
				{
					Element definedName = (Element) list2.item(i);
					String name = XmlUtil.attr(definedName, "name");
					// Built-in names carry the _xlnm. prefix in the file. It is stripped, so
					// _xlnm.Print_Area is stored as Print_Area.
					if(name.startsWith("_xlnm."))
					{
						name = name.substring("_xlnm.".length());
					}
					// localSheetId scopes the name to that sheet. Without it, scopeSheet stays
					// null and the name is workbook-wide.
					int sheetIndex = -1;
					if(XmlUtil.hasAttr(definedName, "localSheetId"))
					{
						sheetIndex = XmlUtil.intAttr(definedName, "localSheetId");
					}
					String nameFormula = translateFormula(XmlUtil.textOf(definedName));
					try
					{
						// A formula that translates to null or still holds a #REF reference is
						// replaced outright by the literal #REF!.
						if(nameFormula == null || nameFormula.indexOf("#REF") != -1)
							nameFormula = "#REF!";
						if(name.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON"))
						{
							int nnth = 0;
							nnth++;
						}
						Sheet2 sheet = null;
						if(sheetIndex != -1)
						{
							sheet = wb.getSheet(sheetIndex);
						}
						// Asking for the slot at the current table size appends a new name entry.
						DefinedName dn = wb.getOrCreateName(wb.getNameTableSize());
						try
						{
							StringParser parser = wb.getParseContext().newParser(nameFormula);
							dn.setFormula(wb.getFormulaEngine().compileFormula(parser, wb, null, 0, 0, 
									4198400, null, wb.getParseContext().flagsFor(536870912)));	
							dn.setName(name);
							dn.scopeSheet = sheet;
						}
						catch (ReferenceException v)
						{
							// If compiling raises ReferenceException, the name and its text are
							// printed and the name is still created, with #REF! as its formula.
							System.out.println("name:" +name + " nameFormula:" + nameFormula);
							StringParser refParser = wb.getParseContext().newParser("#REF!");
							dn.setFormula(wb.getFormulaEngine().compileFormula(refParser, wb, null, 0, 0, 
									4198400, null, wb.getParseContext().flagsFor(536870912)));
							dn.setName(name);
							dn.scopeSheet = sheet;
						}
						if(XmlUtil.hasAttr(definedName, "hidden"))
						{
							dn.setHidden(XmlUtil.boolAttr(definedName, "hidden"));
						}
						if(XmlUtil.hasAttr(definedName, "function"))
						{
							dn.setFunction(XmlUtil.boolAttr(definedName, "function"));
						}
						if(XmlUtil.hasAttr(definedName, "functionGroupId"))
						{
							dn.setFunctionGroup(XmlUtil.intAttr(definedName, "functionGroupId"));
						}
						if(XmlUtil.hasAttr(definedName, "vbProcedure"))
						{
							dn.setVbProcedure(XmlUtil.boolAttr(definedName, "vbProcedure"));
						}
					}
					catch (CellException e1)
					{
						e1.printStackTrace();
					}
				}
			}
			// Pivot cache definitions are read last, after pivotCaches has been created above.
			Element pivotCachesE = XmlUtil.childElement(e, "pivotCaches");
			if(pivotCachesE != null)
			{
				loadPivotCaches(wb, pivotCachesE, rels);
			}
			return names2;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			document = null;
		}
		// Reached only after an exception. loadSheets treats null as a fatal load error.
		return null;
	}

	/**
	 * Maps the sheet state attribute to 0 visible, 1 hidden or 2 veryHidden. A missing or unknown
	 * state counts as visible.
	 */
	private int parseSheetState(String state)
	{
		if (state == null)
			return 0;
		if (state.equalsIgnoreCase("visible"))
			return 0;
		if (state.equalsIgnoreCase("hidden"))
			return 1;
		if (state.equalsIgnoreCase("veryHidden"))
			return 2;
		return 0;
	}

	/**
	 * Runs in two passes. The first checks that each pivotCache has a non-negative cacheId and an
	 * r:id, creates a cache model, and records the relationship id at the model's index. The
	 * second opens each cache definition with its own relationships and drops the model and cache
	 * when readCache returns null.
	 */
	private void loadPivotCaches(Workbook wb, Element pivotCachesE, Hashtable rels) throws Exception
	{
		ArrayList relIds = new ArrayList();
		ArrayList ids = new ArrayList();

		NodeList list = XmlUtil.elementsNamed(pivotCachesE, "pivotCache");
		for(int i = 0; i < list.getLength(); i++)
		{
			Element e = (Element) list.item(i);		
			int cacheId = -1;
			String relId = null;
			if(XmlUtil.hasAttr(e, "cacheId"))
			{
				cacheId = XmlUtil.intAttr(e,  "cacheId");
			}

			if(XmlUtil.hasAttr(e, "r:id"))
			{
				relId = XmlUtil.attr(e,  "r:id");
			}
			
			// A missing or negative cacheId, or a missing r:id, stops the whole pass with
			// MalformedException, which loadWorkbook catches and prints.
			if(cacheId < 0 || relId == null)
				throw new MalformedException();
			
			SheetModel model = wb.newCacheModel();
			
			pivotCaches.addCache(cacheId, model);
			
			ids.add(String.valueOf(cacheId));
			
			int index = model.getIndex();
			// relIds is padded with nulls so that set can write at the model's index even when
			// indexes are not dense.
			while(relIds.size() <= index)
			{
				relIds.add(null);
			}
			relIds.set(index, relId);
		}
		for(int i = 0; i < relIds.size(); i++)
		{
			SheetModel model = wb.getCacheAt(i);
			
			String relId = (String) relIds.get(i);
			Relationship rel = (Relationship) rels.get(relId);
			String target = rel.getTarget();		
			String myPath = "xl/";
			// Cache definition targets are relative to xl/. For example,
			// pivotCache/pivotCacheDefinition1.xml resolves to
			// xl/pivotCache/pivotCacheDefinition1.xml, and its relationships are read from
			// xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels.
			String resolvedTarget = resolveRelativePath(myPath, target); 
			String relsPath = relsPathFor(resolvedTarget);		
			RelationTable relations = loadRelationships("/" + relsPath);
			
			InputStream in = archive.openEntry("/" + resolvedTarget);
			Document doc = XmlUtil.parseDocument(in);
			Element docElement = doc.getDocumentElement();
			if(pivotCaches.readCache(model, docElement, relations, archive, "/" + resolvedTarget) == null)
			{
				wb.removeCache(model);
				pivotCaches.removeCache(Integer.parseInt((String) ids.get(i)));
			}
		}
	}

	/**
	 * Resolves a relationship target against the folder of the part that references it and returns
	 * a path without a leading slash. For example, xl/pivotCache/ with
	 * ../pivotTables/pivotTable1.xml gives xl/pivotTables/pivotTable1.xml, and an absolute
	 * /xl/worksheets/sheet1.xml gives xl/worksheets/sheet1.xml.
	 */
	public static String resolveRelativePath(String myLocation, String target)
	{
		if(myLocation.charAt(myLocation.length() - 1) == '/')
			myLocation = myLocation.substring(0, myLocation.length() - 1);
		// Each ../ drops one trailing folder from myLocation. Once no slash is left, the loop
		// stops and any remaining ../ stays in the target.
		while(target.startsWith("../"))
		{
			int lastSlash = myLocation.lastIndexOf('/');
			if(lastSlash < 0)
				break;
			target = target.substring(3);
			myLocation = myLocation.substring(0, lastSlash);
		}
		if(!target.startsWith("/"))
		{
			target = myLocation + '/' + target; 
		}
		else
		{
			target = target.substring(1, target.length());
		}
		return target;
	}

	/**
	 * Builds the path of a part's relationships file by putting _rels/ before the file name and
	 * .rels after it. For example, xl/pivotCache/pivotCacheDefinition1.xml gives
	 * xl/pivotCache/_rels/pivotCacheDefinition1.xml.rels, and a bare a.xml gives _rels/a.xml.rels.
	 */
	public static String relsPathFor(String resolvedTarget)
	{
		String folder = "";
		int lastSlash = resolvedTarget.lastIndexOf('/');
		if(lastSlash >= 0)
		{
			folder = resolvedTarget.substring(0, lastSlash + 1);
		}
		String name = resolvedTarget.substring(lastSlash + 1);
		return folder + "_rels" + '/' + name + ".rels"; 
	}

	/**
	 * Registers every externalBook listed under externalReferences with the formula engine and
	 * returns a table keyed by 1-based position, holding each book's path. With no
	 * externalReferences element it returns an empty table.
	 */
	private Hashtable loadExternalReferences(Element e, Hashtable rels) throws Exception
	{
		Element externalReferences = XmlUtil.childElement(e, "externalReferences");
		if(externalReferences == null)
			return new Hashtable();
		Workbook wb = host.getWorkbook();			
		FormulaEngine engine = wb.getFormulaEngine();
		SheetLoader externalLoader = engine.openSheetLoader(wb, (short) 11, false);
		Hashtable ss = new Hashtable();
		NodeList list = XmlUtil.elementsNamed(externalReferences, "externalReference");
		int extIndex = 1;
		for(int i = 0; i < list.getLength(); i++)
		{
			Element externalReference = (Element) list.item(i);
			String id = XmlUtil.attr(externalReference, "r:id");
			Relationship rel = (Relationship) rels.get(id);
			String target = rel.getTarget();
			String externalPath = "/xl/" + target;
			int pos = target.lastIndexOf('/');
			// The link part's relationships file is next to it in a _rels folder. For example,
			// externalLinks/externalLink1.xml gives
			// /xl/externalLinks/_rels/externalLink1.xml.rels.
			String subPath = "/xl/" + target.substring(0, pos) + "/_rels/" + target.substring(pos + 1) + ".rels";  
			InputStream in = archive.openEntry(externalPath);
			Document doc = XmlUtil.parseDocument(in);
			Element docElement = doc.getDocumentElement();
			NodeList list2 = XmlUtil.elementsNamed(docElement, "externalBook");
			RelationTable relations = loadRelationships(subPath);
			for(int k = 0; k < list2.getLength(); k++)
			{
				Element externalBook = (Element) list2.item(k);
				String bookRelId = XmlUtil.attr(externalBook, "r:id");
				// The externalBook's r:id points into the link part's own relationships, where the
				// referenced file's path is stored.
				String bookPath = relations.targetFor(bookRelId);
				Hyperlink.Builder ndb = engine.getLinkTable().newBuilder();		
				ArrayList workbookNames = new ArrayList();
				ArrayList definedNames = new ArrayList();
				Element sheetNames = XmlUtil.childElement(externalBook, "sheetNames");
				
				if(sheetNames != null)
				{
					NodeList list3 = XmlUtil.elementsNamed(sheetNames, "sheetName");
					int length = list3.getLength();
					String[] names = new String[length];
					for(int s = 0; s < length; s++)
					{
						Element sheetName = (Element) list3.item(s);
						String name = XmlUtil.attr(sheetName, "val");
						names[s] = name;
						workbookNames.add(name);
					}
					// Sheet names are passed both to the sheet loader, keyed by the book path, and
					// to the link builder below.
					externalLoader.setSheetNames(false, false, bookPath, names);
				}

				Element definedNames2 = XmlUtil.childElement(externalBook, "definedNames");

				if(definedNames2 != null)
				{
					NodeList list4 = XmlUtil.elementsNamed(definedNames2, "definedName");
					int length2 = list4.getLength();

					for(int d = 0; d < length2; d++)
					{
						Element definedName = (Element) list4.item(d);
						String name2 = XmlUtil.attr(definedName, "name");
						definedNames.add(name2);
					}
				}
				// A relative book path is made absolute against the folder of the file this
				// package came from. When the archive has no source path, the path is kept as
				// written.
				String path = archive.sourcePath();
				if(path != null)
				{
					if(!bookPath.startsWith("/"))
					{
						bookPath = toCanonicalPath(path, bookPath);
					}
				}
				ndb.setPath(bookPath);
				ndb.setSheetNames(workbookNames);
				ndb.setNames(wb.getParseContext(), definedNames);
				engine.addExternal(ndb.build(), wb);
				// Keys run 1, 2, 3 across all link parts, in the order the external books are
				// found.
				ss.put(String.valueOf(extIndex++), bookPath);
			}
		}
		return ss;
	}

	private String toCanonicalPath(String path, String bookPath)
	{
		boolean escaped = false;
		try
		{
			bookPath = new URL(bookPath).toURI().getPath();
		}
		catch (Exception e1)
		{
			escaped = true;
			try
			{
				bookPath = URLDecoder.decode(bookPath, "UTF-8");			
			}
			catch (UnsupportedEncodingException e)
			{
			}
		}
		if(bookPath == null)
			throw new AssertionError();
		File file;
		if(escaped)
		{		
			file = new File(new File(path).getParent(),bookPath);
		}
		else
		{
			file = new File(bookPath);
		}
		try
		{
			// If canonicalization fails with an IOException, the absolute path is used instead.
			bookPath = file.getCanonicalPath();
		}
		catch (IOException e)
		{
			bookPath = file.getAbsolutePath();
		}
		return bookPath;
	}

	/**
	 * Reads xl/styles.xml. The order is fixed: indexed colors and number formats first, then
	 * fonts, fills and borders, then cellXfs, which index all of them, then dxfs. An exception is
	 * printed and stops the remaining style sections.
	 */
	private void loadStyles()
	{
		try
		{
			InputStream in = archive.openEntry("/xl/styles.xml");
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			loadIndexedColors(e);
			loadNumFmts(e);
			loadFonts(e);
			loadFills(e);
			loadBorders(e);
			loadCellXfs(e);
			loadDxfs(e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			document = null;
		}
	}

	/**
	 * Loads the workbook relationships and part, then reads each sheet while making it the active
	 * sheet, because the sheet loaders work on host.getActiveSheet(). The saved tab is restored
	 * afterwards.
	 */
	private void loadSheets() throws CellException
	{
		Hashtable rels = loadWorkbookRels();
		String[] sheetRefs = loadWorkbook(rels);
		// A null result means workbook.xml failed to load. That is the one failure raised from the
		// sheet phase, and load() wraps it as an IOException.
		if (sheetRefs == null)
			throw new CellException((short) 12);
		for (int i = 0; i < sheetRefs.length; i++)
		{
			host.setActiveSheet(i);
			loadSheet(sheetRefs[i]);
		}
		host.setActiveSheet(activeTab);
		host.refresh();
	}

	/**
	 * Reads one worksheet part into the active sheet. Protection defaults and header and footer
	 * texts are reset first. The relationships file is loaded because hyperlinks, drawings,
	 * comments, pivot tables and controls refer to targets by id. An exception is printed and
	 * skips the rest of this sheet only.
	 */
	private void loadSheet(String sheetRefs)
	{
		try
		{
			Sheet2 sheet = host.getActiveSheet();
			// The array-range tracker is cleared because column slots from the previous sheet must
			// not apply here.
			sharedFormulas = new SharedFormulaRange[0];
			// Defaults go in before sheetProtection is read, so attributes missing from that
			// element keep these values.
			setDefaultProtection(sheet);
			sheet.getPageOptions().setAltHeaderText("");
			sheet.getPageOptions().setAltFooterText("");
			int pos = sheetRefs.lastIndexOf("/");		
			// For /xl/worksheets/sheet1.xml this gives /xl/worksheets/_rels/sheet1.xml.rels.
			String relsPath = sheetRefs.substring(0, pos) + "/_rels" + sheetRefs.substring(pos) + ".rels";
			RelationTable relations = loadRelationships(relsPath);
			InputStream in = archive.openEntry(sheetRefs);
			document = XmlUtil.parseDocument(in);
			Element e = document.getDocumentElement();
			Element sheetPr = XmlUtil.childElement(e, "sheetPr");
			loadSheetPr(sheetPr);
			Element sheetFormatPr = XmlUtil.childElement(e, "sheetFormatPr");
			loadSheetFormatPr(sheetFormatPr);
			Element sheetData = XmlUtil.childElement(e, "sheetData");
			// Cell data is read before filters, merges, conditional formats and views, all of
			// which refer to cells that must already exist.
			loadRows(sheetData);
			Element autoFilter = XmlUtil.childElement(e, "autoFilter");
			loadAutoFilter(autoFilter);
			Element printOptions = XmlUtil.childElement(e, "printOptions");
			loadPrintOptions(printOptions);
			Element pageMargins = XmlUtil.childElement(e, "pageMargins");
			loadPageMargins(pageMargins);
			Element pageSetup = XmlUtil.childElement(e, "pageSetup");
			loadPageSetup(pageSetup);
			Element headerFooter = XmlUtil.childElement(e, "headerFooter");
			loadHeaderFooter(headerFooter);
			Element rowBreaks = XmlUtil.childElement(e, "rowBreaks");
			loadRowBreaks(rowBreaks);
			Element colBreaks = XmlUtil.childElement(e, "colBreaks");
			loadColBreaks(colBreaks);
			Element hyperlinks = XmlUtil.childElement(e, "hyperlinks");
			loadHyperlinks(hyperlinks, relations);
			Element cols = XmlUtil.childElement(e, "cols");
			loadCols(cols);
			Element mergeCells = XmlUtil.childElement(e, "mergeCells");
			loadMergeCells(mergeCells);
			loadConditionalFormatting(e);
			loadDataValidations(e);
			loadLegacyDrawing(e, relations);
			loadLegacyDrawingHF(e, relations);
			loadDrawing(e, relations);
			// The sheet's row and column caches are cleared once the cell and drawing parts are in
			// place, before pivot tables are read.
			sheet.rowCache.clear();
			sheet.columnCache.clear();
			loadPivotTables(sheet, relations);
			Element sheetViews = XmlUtil.childElement(e, "sheetViews");
			loadSheetViews(sheetViews);
			Element sheetProtection = XmlUtil.childElement(e, "sheetProtection");
			loadSheetProtection(sheet, sheetProtection);
			Element controls = XmlUtil.childElement(e, "controls");
			loadControls(sheet, controls, relations);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			document = null;
		}
	}

	/**
	 * Collects ActiveX-style control references into the sheet's control list. A plain control
	 * element gives one entry with shape id, name and relationship. An AlternateContent block is
	 * also stored as serialized XML, with entries for the relationship of its Choice control and,
	 * when present, its controlPr.
	 */
	private void loadControls(Sheet2 sheet, Element e, RelationTable relations)
	{
		if(e == null)
			return;
		NodeList list = e.getChildNodes();
		for(int i = 0; i < list.getLength(); i++)
		{
			Node node = list.item(i);
			if(!(node instanceof Element))
				continue;
			Element control = (Element) node;
			if("control".equals(control.getLocalName()))
			{
				String relId = XmlUtil.attr(control, "r:id");
				String name = XmlUtil.attr(control, "name");
				int shapeId = XmlUtil.intAttr(control,  "shapeId");
				ControlEntry entry = new ControlEntry();
				entry.shapeId = shapeId;
				entry.relId = relId;
				entry.name = name;
				entry.relation = relations.relationById(entry.relId);
				sheet.getControls().add(entry);
			}
			else if("AlternateContent".equals(control.getLocalName()))
			{
				StringWriter writer = new StringWriter();
				try
				{
					Transformer t = TransformerFactory.newInstance().newTransformer();
					t.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
					t.transform(new DOMSource(node), new StreamResult(writer));
					String st = writer.toString();
					// Drops the XML declaration that the transformer writes, by keeping the text
					// after the first ?>.
					st = st.substring(st.indexOf("?>") + 2);
					String nsString = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
					// Every copy of the default spreadsheetml namespace declaration is cut out of
					// the text, including the ones the transformer repeats on nested elements.
					int ik = st.indexOf(nsString);
					while(ik != -1)
					{
						String s1 = st.substring(0,ik);
						String s2 = st.substring(ik + nsString.length());
						st = s1 + s2;
						ik = st.indexOf(nsString);
					}
					sheet.setHasAlternate(true);
					ControlEntry entry = new ControlEntry();
					entry.xml = st;
					// The entry with the XML is added only when the Choice branch holds a control
					// element. Otherwise the serialized text is built but not stored.
					Element choice = XmlUtil.descendant(control,  "Choice");
					if(choice != null)
					{
						Element control2 = XmlUtil.descendant(choice,  "control");
						if(control2 != null)
						{
							entry.relId = XmlUtil.attr(control2,  "r:id");
							entry.relation = relations.relationById(entry.relId);
							sheet.getControls().add(entry);
							Element controlPr = XmlUtil.descendant(control2,  "controlPr");
							if(controlPr != null)
							{
								// controlPr gets its own entry with no XML and only a
								// relationship, and it is added only when it carries an r:id.
								entry = new ControlEntry();
								String pid = XmlUtil.attr(controlPr,  "r:id");
								if(pid != null)
								{
									entry.relId = pid;
									entry.relation = relations.relationById(entry.relId);
									sheet.getControls().add(entry);									
								}
							}
						}
					}
				}
				catch (Exception e3)
				{
					e3.printStackTrace();
				}
			}
		}		
	}

	/**
	 * Copies each sheetProtection attribute that is present onto the sheet's protection object and
	 * leaves the defaults from setDefaultProtection for the rest. p and m record whether objects
	 * and scenarios were given explicitly.
	 */
	private void loadSheetProtection(Sheet2 sheet, Element e)
	{
		if(e == null)
			return;
		Sheet2.SheetProtection sp = sheet.getProtection();
		boolean m = false;
		boolean p = false;
		if(XmlUtil.hasAttr(e, "autoFilter"))
		{
			sp.setAutoFilter(XmlUtil.boolAttr(e, "autoFilter"));
		}
		if(XmlUtil.hasAttr(e, "deleteColumns"))
		{
			sp.setDeleteColumns(XmlUtil.boolAttr(e, "deleteColumns"));
		}
		if(XmlUtil.hasAttr(e, "deleteRows"))
		{
			sp.setDeleteRows(XmlUtil.boolAttr(e, "deleteRows"));
		}
		if(XmlUtil.hasAttr(e, "formatCells"))
		{
			sp.setFormatCells(XmlUtil.boolAttr(e, "formatCells"));
		}
		if(XmlUtil.hasAttr(e, "formatColumns"))
		{
			sp.setFormatColumns(XmlUtil.boolAttr(e, "formatColumns"));
		}
		if(XmlUtil.hasAttr(e, "formatRows"))
		{
			sp.setFormatRows(XmlUtil.boolAttr(e, "formatRows"));
		}
		if(XmlUtil.hasAttr(e, "insertColumns"))
		{
			sp.setInsertColumns(XmlUtil.boolAttr(e, "insertColumns"));
		}
		if(XmlUtil.hasAttr(e, "insertHyperlinks"))
		{
			sp.setInsertHyperlinks(XmlUtil.boolAttr(e, "insertHyperlinks"));
		}
		if(XmlUtil.hasAttr(e, "insertRows"))
		{
			sp.setInsertRows(XmlUtil.boolAttr(e, "insertRows"));
		}
		if(XmlUtil.hasAttr(e, "objects"))
		{
			p = true;
			sp.setObjects(XmlUtil.boolAttr(e, "objects"));
		}
		if(XmlUtil.hasAttr(e, "password"))
		{
			sp.setPassword(XmlUtil.hexAttr(e, "password"));
		}
		if(XmlUtil.hasAttr(e, "pivotTables"))
		{
			sp.setPivotTables(XmlUtil.boolAttr(e, "pivotTables"));
		}
		if(XmlUtil.hasAttr(e, "scenarios"))
		{
			m = true;
			sp.setScenarios(XmlUtil.boolAttr(e, "scenarios"));
		}
		if(XmlUtil.hasAttr(e, "selectLockedCells"))
		{
			sp.setSelectLockedCells(XmlUtil.boolAttr(e, "selectLockedCells"));
		}
		if(XmlUtil.hasAttr(e, "selectUnlockedCells"))
		{
			sp.setSelectUnlockedCells(XmlUtil.boolAttr(e, "selectUnlockedCells"));
		}
		if(XmlUtil.hasAttr(e, "sheet"))
		{
			sp.setSheetProtected(XmlUtil.boolAttr(e, "sheet"));
		}
		if(XmlUtil.hasAttr(e, "sort"))
		{
			sp.setSort(XmlUtil.boolAttr(e, "sort"));
		}		
		// On a protected sheet, objects and scenarios are forced to false unless the element named
		// them. A sheet="1" element with no objects attribute therefore ends with objects false,
		// even though the default set before is true.
		if(sp.isProtected())
		{
			if(!p)
			{
				sp.setObjects(false);
			}
			if(!m)
			{
				sp.setScenarios(false);
			}
		}
	}

	/**
	 * Baseline for a sheet without sheetProtection: unprotected, with editing permissions on and
	 * cell selection flags off. loadSheet applies it to every sheet before its protection element
	 * is read.
	 */
	private void setDefaultProtection(Sheet2 sheet)
	{
		Sheet2.SheetProtection sp = sheet.getProtection();
		sp.setObjects(true);
		sp.setScenarios(true);
		sp.setAutoFilter(true);
		sp.setDeleteColumns(true);
		sp.setDeleteRows(true);
		sp.setFormatCells(true);
		sp.setFormatColumns(true);
		sp.setFormatRows(true);
		sp.setInsertColumns(true);
		sp.setInsertHyperlinks(true);
		sp.setInsertRows(true);
		sp.setPivotTables(true);
		sp.setSelectLockedCells(false);
		sp.setSelectUnlockedCells(false);
		sp.setSheetProtected(false);
		sp.setSort(true);
	}

	/**
	 * Creates one pivot table per pivotTable relationship of the sheet and reads its part with a
	 * PivotTableReader tied to the shared pivotCaches. A sheet whose relationships failed to load,
	 * so that relations2 is null, gets none.
	 */
	private void loadPivotTables(Sheet2 sheet, RelationTable relations2) throws Exception
	{
		if(relations2 == null)
			return;
		
		String relType = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";

		ArrayList pivotTableIds = relations2.targetsOfType(relType);
		
		for(int i = 0; i < pivotTableIds.size(); i++)
		{
			String id = (String) pivotTableIds.get(i);
			String cacheDefinitionPath = "xl/pivotCache/";			
			PivotTableModel pivotTable = sheet.addPivotTable();
			PivotTableReader r = new PivotTableReader(this,  sheet, pivotCaches);
			
			// Targets are resolved against xl/pivotCache/. A typical
			// ../pivotTables/pivotTable1.xml therefore climbs one level to
			// xl/pivotTables/pivotTable1.xml.
			String path = resolveRelativePath(cacheDefinitionPath, id); 
			String relsPath = relsPathFor(path);		
			loadRelationships("/" + relsPath);

			InputStream in = archive.openEntry("/" + path);				
			Document doc2 = XmlUtil.parseDocument(in);
			Element docEle = doc2.getDocumentElement();		
			r.readPivotTable(pivotTable, docEle);
		}
	}

	/**
	 * Applies sheetPr: fit-to-page from pageSetUpPr, the code name, and the tab color. The tab
	 * color is stored as the palette index of the color read.
	 */
	private void loadSheetPr(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		Element pageSetUpPr = XmlUtil.childElement(e, "pageSetUpPr");
		if (pageSetUpPr != null)
		{
			if (XmlUtil.hasAttr(pageSetUpPr, "fitToPage"))
			{
				sheet.getPageOptions().setFitToPage(XmlUtil.boolAttr(pageSetUpPr, "fitToPage"));
			}
		}
		if (XmlUtil.hasAttr(e, "codeName"))
		{
			sheet.setCodeName(XmlUtil.attr(e, "codeName"));
		}
		Element tabColor = XmlUtil.childElement(e, "tabColor");
		if (tabColor == null)
			return;
		ColorIndex colorIndex = readColor(tabColor);
		sheet.setTabColor(colorIndex.getIndex());
	}

	/**
	 * Applies only the first sheetView element to the host's sheet view: display flags, scroll
	 * origin, zoom, page layout or page break preview, panes and the first selection. Flags that
	 * are not present keep the defaults declared at the top.
	 */
	private void loadSheetViews(Element sheetViews) throws CellException
	{
		if (sheetViews == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		Element sheetView = XmlUtil.childElement(sheetViews, "sheetView");
		if (sheetView == null)
			return;
		boolean windowProtection = false;
		boolean showFormulas = false;
		boolean showGridLines = true;
		boolean showRowColHeaders = true;
		boolean showOutlineSymbols = true;
		boolean showZeros = true;
		boolean rightToLeft = false;
		boolean tabSelected = false;
		boolean defaultGridColor = true;
		int top = 0;
		int left = 0;
		RefParser ps = new RefParser();
		if (XmlUtil.hasAttr(sheetView, "windowProtection"))
		{
			windowProtection = XmlUtil.boolAttr(sheetView, "windowProtection");
		}
		if (XmlUtil.hasAttr(sheetView, "showFormulas"))
		{
			showFormulas = XmlUtil.boolAttr(sheetView, "showFormulas");
		}
		if (XmlUtil.hasAttr(sheetView, "showGridLines"))
		{
			showGridLines = XmlUtil.boolAttr(sheetView, "showGridLines");
		}
		if (XmlUtil.hasAttr(sheetView, "showRowColHeaders"))
		{
			showRowColHeaders = XmlUtil.boolAttr(sheetView, "showRowColHeaders");
		}
		if (XmlUtil.hasAttr(sheetView, "showOutlineSymbols"))
		{
			showOutlineSymbols = XmlUtil.boolAttr(sheetView, "showOutlineSymbols");
		}
		if (XmlUtil.hasAttr(sheetView, "showZeros"))
		{
			showZeros = XmlUtil.boolAttr(sheetView, "showZeros");
		}
		if (XmlUtil.hasAttr(sheetView, "defaultGridColor"))
		{
			defaultGridColor = XmlUtil.boolAttr(sheetView, "defaultGridColor");
		}
		if (XmlUtil.hasAttr(sheetView, "rightToLeft"))
		{
			rightToLeft = XmlUtil.boolAttr(sheetView, "rightToLeft");
		}
		if (XmlUtil.hasAttr(sheetView, "tabSelected"))
		{
			tabSelected = XmlUtil.boolAttr(sheetView, "tabSelected");
		}
		if (XmlUtil.hasAttr(sheetView, "topLeftCell"))
		{
			String topLeftCell = XmlUtil.attr(sheetView, "topLeftCell");
			// The parsed address gives the row through getRow() and the column through getTop(),
			// as the cell code in loadRows uses them.
			Cell2 topLeftCell2 = ps.parseCell(topLeftCell);
			top = topLeftCell2.getRow();
			left = topLeftCell2.getTop();
		}
		if (windowProtection)
		{
			sheet.setWindowProtected(true);
		}
		SheetView ri = host.getSheetView();
		ri.setViewFlags(showFormulas, showGridLines, showRowColHeaders, false, showZeros, defaultGridColor, rightToLeft, showOutlineSymbols, false, tabSelected, top,
			left, null);
		if (XmlUtil.hasAttr(sheetView, "zoomScale"))
		{
			ri.setZoom((short) XmlUtil.intAttr(sheetView, "zoomScale"), null);
		}
		// pageBreakPreview turns on break preview. The page layout zoom is stored when the view is
		// pageLayout or when a zoom other than 100 is given for it.
		if (XmlUtil.hasAttr(sheetView, "view"))
		{
			String view = XmlUtil.attr(sheetView, "view");
			boolean m;
			boolean p;
			m = view.equalsIgnoreCase("pageLayout");
			p = view.equalsIgnoreCase("pageBreakPreview");
			int zoomScalePageLayoutView = 100;
			if (XmlUtil.hasAttr(sheetView, "zoomScalePageLayoutView"))
			{
				zoomScalePageLayoutView = XmlUtil.intAttr(sheetView, "zoomScalePageLayoutView");
			}
			if (p)
			{
				ri.setPageBreakPreview(true, p);
			}
			if (m || zoomScalePageLayoutView != 100)
			{
				ri.setPageLayoutZoom((short) zoomScalePageLayoutView, m);
			}
		}
		Element pane = XmlUtil.childElement(sheetView, "pane");
		if (pane != null)
		{
			int xSplit = 0;
			int ySplit = 0;
			int topLeftCell = 0;
			int topRightCell = 0;
			// Pane defaults to code 3 (topLeft). The attribute is mapped through paneIndex.
			int activePane = 3;
			if (XmlUtil.hasAttr(pane, "xSplit"))
			{
				xSplit = XmlUtil.intAttr(pane, "xSplit");
			}
			if (XmlUtil.hasAttr(pane, "ySplit"))
			{
				ySplit = XmlUtil.intAttr(pane, "ySplit");
			}
			if (XmlUtil.hasAttr(pane, "topLeftCell"))
			{
				Cell2 topLeftAddress = ps.parseCell(XmlUtil.attr(pane, "topLeftCell"));
				topLeftCell = topLeftAddress.getRow();
				topRightCell = topLeftAddress.getTop();
			}
			String activePane2 = XmlUtil.attr(pane, "activePane");
			if (activePane2 != null)
			{
				activePane = paneIndex(activePane2);
			}
			String state = XmlUtil.attr(pane, "state");
			if (state == null)
				state = "";
			// frozen and frozenSplit both count as frozen, but only frozen sets the second flag.
			// Any other state, including none, gives a split that is not frozen.
			ri.setPane(state.equalsIgnoreCase("frozen") || state.equalsIgnoreCase("frozenSplit"), state.equalsIgnoreCase("frozen"), xSplit, ySplit, topLeftCell, topRightCell,
				activePane);
		}
		Element selectionE = XmlUtil.childElement(sheetView, "selection");
		if (selectionE != null)
		{
			Cell2 ac = null;
			Range range = null;
			if (XmlUtil.hasAttr(selectionE, "activeCell"))
			{
				ac = ps.parseCell(XmlUtil.attr(selectionE, "activeCell"));
			}
			if (XmlUtil.hasAttr(selectionE, "sqref"))
			{
				String sqref = XmlUtil.attr(selectionE, "sqref");
				// Only the first area of a space-separated sqref is kept. For example, A1:B2 D4
				// selects A1:B2.
				String[] areas = sqref.split(" ");
				if (areas.length > 1)
				{
					sqref = areas[0];
				}
				range = ps.parseRange(sqref);
			}
			String pane2 = XmlUtil.attr(selectionE, "pane");
			int index = 3;
			if (pane2 != null)
			{
				index = paneIndex(pane2);
			}
			SelectionList selection2 = ri.getSelection(index);
			if (range != null)
			{
				selection2.setRange(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
			}
			if (ac != null)
			{
				selection2.setActiveCell(ac.getRow(), ac.getTop());
			}
		}
	}

	// pane codes: 0 bottomRight, 1 topRight, 2 bottomLeft, 3 topLeft
	int paneIndex(String pane)
	{
		if (pane.equalsIgnoreCase("bottomRight"))
			return 0;
		if (pane.equalsIgnoreCase("topRight"))
			return 1;
		if (pane.equalsIgnoreCase("bottomLeft"))
			return 2;
		if (pane.equalsIgnoreCase("topLeft"))
			return 3;
		// An unknown pane name falls back to 0, the same code as bottomRight.
		return 0;
	}

	/**
	 * Applies the sheet's default row and column sizes. Widths are stored in 1/256 character units
	 * and heights in twentieths of a point. For example, defaultColWidth 8.43 gives 2158 and
	 * defaultRowHeight 15 gives 300.
	 */
	private void loadSheetFormatPr(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		if (XmlUtil.hasAttr(e, "customHeight"))
		{
			// customHeight means the default height was set by hand, so automatic default height
			// is turned off.
			sheet.setDefaultHeightAuto(!XmlUtil.boolAttr(e, "customHeight"));
		}
		if (XmlUtil.hasAttr(e, "defaultColWidth"))
		{
			sheet.setDefaultColWidth((int) (XmlUtil.doubleAttr(e, "defaultColWidth") * 256.0));
		}
		if (XmlUtil.hasAttr(e, "defaultRowHeight"))
		{
			sheet.setDefaultRowHeight((int) (XmlUtil.doubleAttr(e, "defaultRowHeight") * 20.0));
		}
		if (XmlUtil.hasAttr(e, "zeroHeight"))
		{
			if (XmlUtil.boolAttr(e, "zeroHeight"))
			{
				// zeroHeight hides every row, zero-based 0 through 1048575, which is 1,048,576
				// rows. loadRows then unhides each row element that is not marked hidden.
				sheet.setRowsHidden(0, 1048575, true);
			}
		}
	}

	private void loadPrintOptions(Element e) throws CellException
	{
		if (e == null)
			return;
		HeaderFooter po = host.getActiveSheet().getPageOptions();
		if (XmlUtil.hasAttr(e, "gridLines"))
		{
			po.setGridLines(XmlUtil.boolAttr(e, "gridLines"));
		}
		if (XmlUtil.hasAttr(e, "headings"))
		{
			boolean headings = XmlUtil.boolAttr(e, "headings");
			// One headings attribute turns both row and column headings on or off.
			po.setRowHeadings(headings);
			po.setColHeadings(headings);
		}
		if (XmlUtil.hasAttr(e, "horizontalCentered"))
		{
			po.setHorizontalCentered(XmlUtil.boolAttr(e, "horizontalCentered"));
		}
		if (XmlUtil.hasAttr(e, "verticalCentered"))
		{
			po.setVerticalCentered(XmlUtil.boolAttr(e, "verticalCentered"));
		}
	}

	private void loadRowBreaks(Element e) throws CellException
	{
		if (e == null)
			return;
		Section section = host.getActiveSheet().getPageOptions().getRowBreaks();
		loadBreaks(section, e);
	}

	private void loadColBreaks(Element e) throws CellException
	{
		if (e == null)
			return;
		Section section = host.getActiveSheet().getPageOptions().getColBreaks();
		loadBreaks(section, e);
	}

	/**
	 * Copies the id of each brk element into an array, in document order. The array takes the
	 * largest of count, manualBreakCount and the element count, so with count 5 and three brk
	 * elements the last two slots stay 0.
	 */
	private void loadBreaks(Section section, Element e) throws CellException
	{
		if (e == null)
			return;
		int count = 0;
		int manualBreakCount = 0;
		if (XmlUtil.hasAttr(e, "count"))
		{
			count = XmlUtil.intAttr(e, "count");
		}
		if (XmlUtil.hasAttr(e, "manualBreakCount"))
		{
			manualBreakCount = XmlUtil.intAttr(e, "manualBreakCount");
		}
		NodeList list = XmlUtil.elementsNamed(e, "brk");
		int[] rowBreaks = new int[Math.max(Math.max(count, manualBreakCount), list.getLength())];
		for (int i = 0; i < list.getLength(); i++)
		{
			Element rowBreak = (Element) list.item(i);
			rowBreaks[i] = XmlUtil.intAttr(rowBreak, "id");
		}
		section.setBreaks(rowBreaks);
	}

	private void loadHeaderFooter(Element e) throws CellException
	{
		if (e == null)
			return;
		HeaderFooter po = host.getActiveSheet().getPageOptions();
		Element oddHeader = XmlUtil.childElement(e, "oddHeader");
		if (oddHeader != null)
		{
			po.setHeaderText(XmlUtil.textOf(oddHeader));
		}
		Element oddFooter = XmlUtil.childElement(e, "oddFooter");
		if (oddFooter != null)
		{
			po.setFooterText(XmlUtil.textOf(oddFooter));
		}
	}

	/**
	 * Reads page setup attributes with defaults for the missing ones: letter paper (1), 100%
	 * scale, first page 1, fit 1 by 1, one copy, color printing.
	 */
	private void loadPageSetup(Element e) throws CellException
	{
		if (e == null)
			return;

		int paperSize = 1;
		int scale = 100;
		int firstPageNumber = 1;
		int fitToWidth = 1;
		int fitToHeight = 1;
		int copies = 1;
		boolean blackAndWhite = false;
		String order = "";
		String orientation = "";

		HeaderFooter headerFooter = host.getActiveSheet().getPageOptions();
		if (XmlUtil.hasAttr(e, "paperSize"))
		{
			paperSize = XmlUtil.intAttr(e, "paperSize");
			// Paper sizes above 41 are replaced by 1, and the call below also maps zero or
			// negative sizes to 1.
			if(paperSize > 41)
				paperSize = 1;
		}
		if (XmlUtil.hasAttr(e, "scale"))
		{
			scale = XmlUtil.intAttr(e, "scale");
		}
		if (XmlUtil.hasAttr(e, "firstPageNumber"))
		{
			firstPageNumber = XmlUtil.intAttr(e, "firstPageNumber");
		}
		if (XmlUtil.hasAttr(e, "fitToWidth"))
		{
			fitToWidth = XmlUtil.intAttr(e, "fitToWidth");
		}
		if (XmlUtil.hasAttr(e, "fitToHeight"))
		{
			fitToHeight = XmlUtil.intAttr(e, "fitToHeight");
		}
		if (XmlUtil.hasAttr(e, "blackAndWhite"))
		{
			blackAndWhite = XmlUtil.boolAttr(e, "blackAndWhite");
		}
		if (XmlUtil.hasAttr(e, "copies"))
		{
			copies = XmlUtil.intAttr(e, "copies");
		}
		if (XmlUtil.hasAttr(e, "pageOrder"))
		{
			order = XmlUtil.attr(e, "pageOrder");
		}
		if (XmlUtil.hasAttr(e, "orientation"))
		{
			orientation = XmlUtil.attr(e, "orientation");
		}

		headerFooter.setPaperSize(paperSize <= 0 ? (short) 1 : (short) paperSize);
		headerFooter.setScale(scale);
		headerFooter.setFirstPageNumber(firstPageNumber);
		headerFooter.setFitWidth(fitToWidth);
		headerFooter.setFitHeight(fitToHeight);
		// Only the exact values overThenDown and landscape switch these on. A missing or other
		// value gives down-then-over and portrait.
		headerFooter.setPageOverThenDown(order.equalsIgnoreCase("overThenDown"));
		headerFooter.setLandscape(orientation.equalsIgnoreCase("landscape"));
		headerFooter.setBlackAndWhite(blackAndWhite);
		headerFooter.setCopies(copies);
	}

	private void loadPageMargins(Element e) throws CellException
	{
		if (e == null)
			return;
		HeaderFooter po = host.getActiveSheet().getPageOptions();
		if (XmlUtil.hasAttr(e, "bottom"))
		{
			po.setBottomMargin(XmlUtil.doubleAttr(e, "bottom"));
		}
		if (XmlUtil.hasAttr(e, "footer"))
		{
			po.setFooterMargin(XmlUtil.doubleAttr(e, "footer"));
		}
		if (XmlUtil.hasAttr(e, "header"))
		{
			po.setHeaderMargin(XmlUtil.doubleAttr(e, "header"));
		}
		if (XmlUtil.hasAttr(e, "left"))
		{
			po.setLeftMargin(XmlUtil.doubleAttr(e, "left"));
		}
		if (XmlUtil.hasAttr(e, "right"))
		{
			po.setRightMargin(XmlUtil.doubleAttr(e, "right"));
		}
		if (XmlUtil.hasAttr(e, "top"))
		{
			po.setTopMargin(XmlUtil.doubleAttr(e, "top"));
		}
	}

	/**
	 * Sets the filter range from ref, then loads every filterColumn into the filter at its
	 * zero-based colId. Custom filters, value filters and top-10 are each read when present, in
	 * that order.
	 */
	private void loadAutoFilter(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		String ref = XmlUtil.attr(e, "ref");
		FilterTable ft = sheet.getFilterTable();
		ft.setRange(new RefParser().parseRange(ref));

		NodeList list = XmlUtil.elementsNamed(e, "filterColumn");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element filterColumn = (Element) list.item(i);
			AutoFilter filter = ft.getFilter(XmlUtil.intAttr(filterColumn, "colId"));
			Element customFilters = XmlUtil.childElement(filterColumn, "customFilters");
			loadCustomFilters(filter, customFilters);
			Element filters = XmlUtil.childElement(filterColumn, "filters");
			loadFilters(filter, filters);
			Element top10 = XmlUtil.childElement(filterColumn, "top10");
			loadTop10(filter, top10);
		}
	}

	/**
	 * Passes customFilter elements to the filter two at a time, together with the shared and flag.
	 * A single customFilter is flushed at the last element with the second code 0 and the second
	 * value null.
	 */
	private void loadCustomFilters(AutoFilter filter, Element e) throws CellException
	{
		if (e == null)
			return;
		boolean _and = XmlUtil.boolAttr(e, "and");
		int[] codes =
			{ 0, 0 };
		String[] values =
			{ null, null };
		int index = 0;
		NodeList list = XmlUtil.elementsNamed(e, "customFilter");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element customFilter = (Element) list.item(i);
			// Codes are shifted up by one, so lessThan becomes 1 and greaterThanOrEqual becomes 6.
			// A missing or unknown operator also yields 1.
			codes[index] = operatorIndex(XmlUtil.attr(customFilter, "operator")) + 1;
			values[index] = XmlUtil.attr(customFilter, "val");
			index++;
			if (index == 2 || i == list.getLength() - 1)
			{
				filter.setFilterFull(codes[0], codes[1], values[0], values[1], _and);
				index = 0;
			}
		}
	}

	/**
	 * Maps a custom filter operator to 0 through 5. A null or unknown operator gives 0, the same
	 * as lessThan.
	 */
	private int operatorIndex(String operator)
	{
		if(operator != null)
		{
			if (operator.equalsIgnoreCase("lessThan"))
				return 0;
			if (operator.equalsIgnoreCase("equal"))
				return 1;
			if (operator.equalsIgnoreCase("lessThanOrEqual"))
				return 2;
			if (operator.equalsIgnoreCase("greaterThan"))
				return 3;
			if (operator.equalsIgnoreCase("notEqual"))
				return 4;
			if (operator.equalsIgnoreCase("greaterThanOrEqual"))
				return 5;			
		}
		return 0;
	}

	/**
	 * Passes filter values to the filter two at a time. When blank is set, the first slot holds
	 * null, so blank plus one filter with value x gives the pair null, x.
	 */
	private void loadFilters(AutoFilter filter, Element e) throws CellException
	{
		if (e == null)
			return;
		boolean blank = XmlUtil.boolAttr(e, "blank");
		NodeList list = XmlUtil.elementsNamed(e, "filter");
		int index = 0;
		String[] values = new String[2];
		if (blank)
		{
			values[index] = null;
			index++;
		}
		for (int i = 0; i < list.getLength(); i++)
		{
			Element calendarFilter = (Element) list.item(i);
			values[index++] = XmlUtil.attr(calendarFilter, "val");
			if (index == 2 || i == list.getLength() - 1)
			{
				filter.setFilterValuesPair(values[0], values[1]);
				index = 0;
			}
		}
	}

	/**
	 * Missing attributes default to a value of 0, counted from the top and not as a percent.
	 * filterVal is passed as text, so 10 becomes 10.0, and val is truncated to an int.
	 */
	private void loadTop10(AutoFilter filter, Element e)
	{
		if (e == null)
			return;
		double filterVal = 0;
		if (XmlUtil.hasAttr(e, "filterVal"))
		{
			filterVal = XmlUtil.doubleAttr(e, "filterVal");
		}
		boolean percent = false;
		if (XmlUtil.hasAttr(e, "percent"))
		{
			percent = XmlUtil.boolAttr(e, "percent");
		}
		boolean top = true;
		if (XmlUtil.hasAttr(e, "top"))
		{
			top = XmlUtil.boolAttr(e, "top");
		}
		double val = 0;
		if (XmlUtil.hasAttr(e, "val"))
		{
			val = XmlUtil.doubleAttr(e, "val");
		}		
		filter.setTopFilter(String.valueOf(filterVal), top, percent, (int) val);
	}

	/**
	 * Attaches the VML drawing named by legacyDrawing. Comments are attached only when the sheet
	 * has a comments relationship and are cleared otherwise. A sheet without legacyDrawing keeps
	 * its comments untouched.
	 */
	private void loadLegacyDrawing(Element e, RelationTable relations) throws CellException, ArchiveException
	{
		Element legacyDrawing = XmlUtil.childElement(e, "legacyDrawing");
		if (legacyDrawing == null)
			return;
		Sheet2 sheet = host.getActiveSheet();

		String id = XmlUtil.attr(legacyDrawing, "r:id");
		String target = relations.targetFor(id);
		RecordReader.attachLegacy(archive,  sheet, host, target, true);	
		String url = relations.findTarget("http://schemas.openxmlformats.org/officeDocument/2006/relationships/comments");
		if(url != null)
		{
			RecordReader.attachComments(archive,  sheet, url, this);
		}
		else
		{
			sheet.clearComments();
		}
	}

	/**
	 * Attaches the header and footer VML drawing with the same helper as loadLegacyDrawing,
	 * passing false where that method passes true.
	 */
	private void loadLegacyDrawingHF(Element e, RelationTable relations) throws CellException, ArchiveException
	{
		Sheet2 sheet = host.getActiveSheet();
		Element legacyDrawingHF = XmlUtil.childElement(e, "legacyDrawingHF");
		if (legacyDrawingHF == null)
			return;
		String id = XmlUtil.attr(legacyDrawingHF, "r:id");
		String target = relations.targetFor(id);
		RecordReader.attachLegacy(archive,  sheet, host, target, false);	
	}

	/**
	 * Attaches the DrawingML part named by the drawing element's r:id.
	 */
	private void loadDrawing(Element e, RelationTable relations) throws CellException
	{
		Element drawing = XmlUtil.childElement(e, "drawing");
		if (drawing == null)
			return;
		String id = XmlUtil.attr(drawing, "r:id");
		String target = relations.targetFor(id);
		RecordReader.attachDrawing(archive, host, target);
	}

	/**
	 * Builds one DataValidation per dataValidation element, with its region, type, messages, alert
	 * style, operator and formula texts. The attributes that are read but not stored do not affect
	 * the result.
	 */
	private void loadDataValidations(Element e) throws CellException
	{
		Element dataValidations = XmlUtil.childElement(e, "dataValidations");
		if (dataValidations == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		ViewFlags vf = new ViewFlags();
		String disablePrompts = XmlUtil.attr(dataValidations, "disablePrompts");
		if (disablePrompts != null)
			vf.setPromptsDisabled(disablePrompts.equalsIgnoreCase("true"));
		String xWindow = XmlUtil.attr(dataValidations, "xWindow");
		if (xWindow != null)
			vf.setWindowX(Integer.parseInt(xWindow));
		String yWindow = XmlUtil.attr(dataValidations, "yWindow");
		if (yWindow != null)
			vf.setWindowY(Integer.parseInt(yWindow));
		NodeList list = XmlUtil.elementsNamed(dataValidations, "dataValidation");
		// The elements are visited from last to first, so the last validation in the file is added
		// to the sheet first.
		for (int i = list.getLength(); i > 0; i--)
		{
			DataValidation validation = new DataValidation(sheet);
			Element dataValidation = (Element) list.item(i - 1);
			String sqref = XmlUtil.attr(dataValidation, "sqref");
			String type = XmlUtil.attr(dataValidation, "type");
			XmlUtil.attr(dataValidation, "allowBlank");
			String error = XmlUtil.attr(dataValidation, "error");
			String errorStyle = XmlUtil.attr(dataValidation, "errorStyle");
			String errorTitle = XmlUtil.attr(dataValidation, "errorTitle");
			String operator = XmlUtil.attr(dataValidation, "operator");
			String prompt = XmlUtil.attr(dataValidation, "prompt");
			String promptTitle = XmlUtil.attr(dataValidation, "promptTitle");
			XmlUtil.attr(dataValidation, "showDropDown");
			XmlUtil.attr(dataValidation, "showErrorMessage");
			XmlUtil.attr(dataValidation, "showInputMessage");
			Element formula1E = XmlUtil.childElement(dataValidation, "formula1");
			Element formula2E = XmlUtil.childElement(dataValidation, "formula2");
			// sqref can list several areas separated by spaces. Each one is added to a single
			// Region, so A1:A5 C1 covers both areas.
			String[] ranges = sqref.split(" ");
			int count = ranges.length;
			Region range = new Region();
			for (int k = 0; k < count; k++)
			{
				String theRange = ranges[k];
				range.addRange(new RefParser().parseRange(theRange));
			}
			String formula1 = XmlUtil.textOf(formula1E);
			String formula2 = XmlUtil.textOf(formula2E);

			validation.setRegion(range);
			validation.setValidationType(validationType(type));
			validation.setErrorMessage(error);
			validation.setErrorTitle(errorTitle);
			validation.setPromptMessage(prompt);
			validation.setPromptTitle(promptTitle);
			validation.setAlertStyle(validationErrorStyle(errorStyle));
			validation.setOperator(validationOperator(operator));
			if(formula1 != null)
				validation.setFormula1Text(formula1);
			if(formula2 != null)
				validation.setFormula2Text(formula2);
			sheet.addValidation(validation);
		}
	}

	/**
	 * Maps the operator name to a DataValidation constant. A missing operator means between, and
	 * an unknown name gives -1.
	 */
	private int validationOperator(String operator)
	{
		if (operator == null)
			return DataValidation.OP_BETWEEN;
		if (operator.equalsIgnoreCase("between"))
			return DataValidation.OP_BETWEEN;
		else if (operator.equalsIgnoreCase("notBetween"))
			return DataValidation.OP_NOT_BETWEEN;
		else if (operator.equalsIgnoreCase("equal"))
			return DataValidation.OP_EQUAL;
		else if (operator.equalsIgnoreCase("notEqual"))
			return DataValidation.OP_NOT_EQUAL;
		else if (operator.equalsIgnoreCase("greaterThan"))
			return DataValidation.OP_GREATER;
		else if (operator.equalsIgnoreCase("lessThan"))
			return DataValidation.OP_LESS;
		else if (operator.equalsIgnoreCase("greaterThanOrEqual"))
			return DataValidation.OP_GREATER_EQUAL;
		else if (operator.equalsIgnoreCase("lessThanOrEqual"))
			return DataValidation.OP_LESS_EQUAL;
		return -1;
	}

	/**
	 * A missing errorStyle means stop, and an unknown name gives -1.
	 */
	private int validationErrorStyle(String errorStyle)
	{
		if (errorStyle == null)
			return DataValidation.ALERT_STOP;
		if (errorStyle.equalsIgnoreCase("stop"))
			return DataValidation.ALERT_STOP;
		else if (errorStyle.equalsIgnoreCase("warning"))
			return DataValidation.ALERT_WARNING;
		else if (errorStyle.equalsIgnoreCase("information"))
			return DataValidation.ALERT_INFO;
		return -1;
	}

	/**
	 * A missing, none or unknown type means any value is allowed.
	 */
	private int validationType(String type)
	{
		if (type == null)
			return DataValidation.TYPE_ANY;
		if (type.equalsIgnoreCase("none"))
			return DataValidation.TYPE_ANY;
		else if (type.equalsIgnoreCase("whole"))
			return DataValidation.TYPE_WHOLE;
		else if (type.equalsIgnoreCase("decimal"))
			return DataValidation.TYPE_DECIMAL;
		else if (type.equalsIgnoreCase("list"))
			return DataValidation.TYPE_LIST;
		else if (type.equalsIgnoreCase("date"))
			return DataValidation.TYPE_DATE;
		else if (type.equalsIgnoreCase("time"))
			return DataValidation.TYPE_TIME;
		else if (type.equalsIgnoreCase("textLength"))
			return DataValidation.TYPE_TEXT_LENGTH;
		else if (type.equalsIgnoreCase("custom"))
			return DataValidation.TYPE_CUSTOM;
		return DataValidation.TYPE_ANY;
	}

	/**
	 * Reads every conditionalFormatting block into an array of ConditionalRule, sorts it by
	 * priority and hands it to the sheet with the block's ranges. dxfId values index the dxfs list
	 * filled during loadStyles.
	 */
	private void loadConditionalFormatting(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		NodeList list = XmlUtil.elementsNamed(e, "conditionalFormatting");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element cf = (Element) list.item(i);
			String sqref = XmlUtil.attr(cf, "sqref");

			NodeList list2 = XmlUtil.elementsNamed(cf, "cfRule");
			ConditionalRule[] cr = new ConditionalRule[list2.getLength()];

			// Rule formulas are anchored at the top-left cell of the first range in sqref, so
			// relative references in them are taken from that cell.
			int row = 0;
			int left = 0;

			String[] ranges = sqref.split(" ");
			int count = ranges.length;

			Range[] range = new Range[count];

			for (int l = 0; l < count; l++)
			{
				String theRange = ranges[l];
				range[l] = new RefParser().parseRange(theRange);
				if (l == 0)
				{
					row = range[l].getTop2();
					left = range[l].getLeft();
				}
			}

			for (int j = 0; j < list2.getLength(); j++)
			{
				cr[j] = new ConditionalRule(sheet);

				Element cfRule = (Element) list2.item(j);
				String type = XmlUtil.attr(cfRule, "type");
				cr[j].setType(cfRuleType(type));
				String dxfId = XmlUtil.attr(cfRule, "dxfId");
				if (XmlUtil.hasAttr(cfRule, "priority"))
				{
					cr[j].priority = XmlUtil.intAttr(cfRule, "priority");
				}
				if (XmlUtil.hasAttr(cfRule, "stopIfTrue"))
				{
					cr[j].stopIfTrue = XmlUtil.boolAttr(cfRule, "stopIfTrue");
				}
				if (dxfId != null)
				{
					// dxfId is a zero-based index into dxfs. An id past the end throws and aborts
					// the rest of the sheet through loadSheet's catch.
					CellFormatState fs = (CellFormatState) dxfs.get(Integer.parseInt(dxfId));
					cr[j].setFormat(fs);
				}
				String operator = XmlUtil.attr(cfRule, "operator");
				if (operator != null)
				{
					cr[j].setOperator(cfOperator(operator));
				}
				String text = XmlUtil.attr(cfRule, "text");
				if (text != null)
				{
					cr[j].setText(text);
				}

				NodeList list3 = cfRule.getChildNodes();
				int formulaIndex = 0;
				for (int k = 0; k < list3.getLength(); k++)
				{
					Node node = list3.item(k);
					if (!(node instanceof Element))
						continue;
					Element control = (Element) node;
					if ("formula".equals(node.getNodeName()))
					{
						// Only the first two formula children are kept, as formula 1 and formula
						// 2. Any further formula is ignored.
						if (formulaIndex == 0)
						{
							String formula = XmlUtil.textOf(control);
							cr[j].setFormula1(formula, row, left);
							formulaIndex++;
						}
						else if (formulaIndex == 1)
						{
							String formula = XmlUtil.textOf(control);
							cr[j].setFormula2(formula, row, left);
							formulaIndex++;
						}
					}
					else if ("colorScale".equals(node.getNodeName()))
					{
						loadColorScale(control, cr[j].getColorScale());
					}
					else if ("dataBar".equals(node.getNodeName()))
					{
						loadDataBar(control, cr[j].getDataBar());
					}
					else if ("iconSet".equals(node.getNodeName()))
					{
						loadIconSet(control, cr[j].getIconSet());
					}
				}
			}
			// The rules are sorted in ascending priority, so priorities 3, 1, 2 give 1, 2, 3.
			// Arrays.sort on objects is stable, so equal priorities keep their document order.
			Arrays.sort(cr, new Comparator()
				{
					@Override
					public int compare(Object o1, Object o2)
					{
						ConditionalRule r1 = (ConditionalRule) o1;
						ConditionalRule r2 = (ConditionalRule) o2;
						if (r1.priority > r2.priority)
						{
							return 1;
						} else if (r1.priority < r2.priority)
						{
							return -1;
						}
						return 0;
					}
				});
			sheet.setConditionalRules(cr, range);
		}
	}

	/**
	 * Copies iconSet attributes and fills the set's item array with one CfValue per cfvo child, in
	 * order. The array comes from getItems, so its length limits how many cfvo elements fit.
	 */
	private void loadIconSet(Element e, IconSetSpec iss)
	{
		if (XmlUtil.hasAttr(e, "iconSet"))
		{
			iss.setScale(iconSetIndex(XmlUtil.attr(e, "iconSet")));
		}
		if (XmlUtil.hasAttr(e, "percent"))
		{
			iss.setPercent(XmlUtil.boolAttr(e, "percent"));
		}
		if (XmlUtil.hasAttr(e, "reverse"))
		{
			iss.setReverse(XmlUtil.boolAttr(e, "reverse"));
		}
		if (XmlUtil.hasAttr(e, "showValue"))
		{
			// The showValue attribute is stored through setShowGrid.
			iss.setShowGrid(XmlUtil.boolAttr(e, "showValue"));
		}
		CfValue[] items = iss.getItems();
		NodeList list = e.getChildNodes();
		int index = 0;
		for (int j = 0; j < list.getLength(); j++)
		{
			Node node = list.item(j);
			if (!(node instanceof Element))
				continue;
			Element control = (Element) node;
			if ("cfvo".equals(node.getNodeName()))
			{
				CfValue cfver = new CfValue();
				loadCfvo(control, cfver);
				items[index] = cfver;
				index++;
			}
		}
	}

	/**
	 * Maps dataBar attributes and children. minLength goes to the value format and maxLength to
	 * the size. The first cfvo becomes the label format and the second the max format, and later
	 * cfvo elements are ignored. A color child sets the bar color from its RGB.
	 */
	private void loadDataBar(Element e, DisplayStyle ds)
	{
		if (XmlUtil.hasAttr(e, "minLength"))
		{
			ds.setValueFormat(XmlUtil.intAttr(e, "minLength"));
		}
		if (XmlUtil.hasAttr(e, "maxLength"))
		{
			ds.setSize(XmlUtil.intAttr(e, "maxLength"));
		}
		if (XmlUtil.hasAttr(e, "showValue"))
		{
			ds.setVisible(XmlUtil.boolAttr(e, "showValue"));
		}
		NodeList list = e.getChildNodes();
		int index = 0;
		for (int j = 0; j < list.getLength(); j++)
		{
			Node node = list.item(j);
			if (!(node instanceof Element))
				continue;
			Element control = (Element) node;
			if ("cfvo".equals(node.getNodeName()))
			{
				CfValue cfver = new CfValue();
				loadCfvo(control, cfver);
				switch(index)
				{
					case 0:
						ds.setLabelFormat(cfver);
						break;
					case 1:
						ds.setMaxFormat(cfver);
						break;
					default:
						break;
				}
				index++;
			}
			else if ("color".equals(node.getNodeName()))
			{
				ds.setColor(new Color(readColor(control).getRgb()));
			}
		}
	}

	/**
	 * Rebuilds the scale's entry list. Each cfvo appends an entry, and each color is then assigned
	 * to entries in order, so the n-th color goes to the n-th cfvo. This relies on the cfvo
	 * children coming before the colors, as they do in a color scale.
	 */
	private void loadColorScale(Element e, ColorScale cs)
	{
		ArrayList list2 = cs.getItems();
		list2.clear();
		NodeList list = e.getChildNodes();
		int index = 0;
		for (int j = 0; j < list.getLength(); j++)
		{
			Node node = list.item(j);
			if (!(node instanceof Element))
				continue;
			Element control = (Element) node;
			if ("cfvo".equals(node.getNodeName()))
			{
				CfvoEntry cfver = new CfvoEntry();
				loadCfvo(control, cfver);
				list2.add(cfver);
			}
			else if ("color".equals(node.getNodeName()))
			{
				((CfvoEntry) list2.get(index)).setColor(new Color(readColor(control).getRgb()));
				index++;
			}
		}
	}

	/**
	 * Copies the cfvo type code and its raw val text onto value. val stays null when the attribute
	 * is absent, for example for min and max.
	 */
	private void loadCfvo(Element e, CfValue value)
	{
		String type = null;
		String val = null;
		if (XmlUtil.hasAttr(e, "type"))
		{
			type = XmlUtil.attr(e, "type");
		}
		if (XmlUtil.hasAttr(e, "val"))
		{
			val = XmlUtil.attr(e, "val");
		}
		value.setType(cfvoTypeIndex(type));
		value.setValue(val);
	}

	/**
	 * Maps an icon set name to 0 through 16, case-insensitively. An unknown name gives 0, the same
	 * as 3Arrows.
	 */
	private int iconSetIndex(String name)
	{
		if (name.equalsIgnoreCase("3Arrows"))
			return 0;
		if (name.equalsIgnoreCase("3ArrowsGray"))
			return 1;
		if (name.equalsIgnoreCase("3Flags"))
			return 2;
		if (name.equalsIgnoreCase("3TrafficLights1"))
			return 3;
		if (name.equalsIgnoreCase("3TrafficLights2"))
			return 4;
		if (name.equalsIgnoreCase("3Signs"))
			return 5;
		if (name.equalsIgnoreCase("3Symbols"))
			return 6;
		if (name.equalsIgnoreCase("3Symbols2"))
			return 7;
		if (name.equalsIgnoreCase("4Arrows"))
			return 8;
		if (name.equalsIgnoreCase("4ArrowsGray"))
			return 9;
		if (name.equalsIgnoreCase("4RedToBlack"))
			return 10;
		if (name.equalsIgnoreCase("4Rating"))
			return 11;
		if (name.equalsIgnoreCase("4TrafficLights"))
			return 12;
		if (name.equalsIgnoreCase("5Arrows"))
			return 13;
		if (name.equalsIgnoreCase("5ArrowsGray"))
			return 14;
		if (name.equalsIgnoreCase("5Rating"))
			return 15;
		if (name.equalsIgnoreCase("5Quarters"))
			return 16;
		return 0;
	}

	/**
	 * Maps a cfvo type name to 0 through 5. An unknown name gives 0, the same as num.
	 */
	private int cfvoTypeIndex(String type)
	{
		if (type.equalsIgnoreCase("num"))
			return 0;
		if (type.equalsIgnoreCase("min"))
			return 1;
		if (type.equalsIgnoreCase("max"))
			return 2;
		if (type.equalsIgnoreCase("percent"))
			return 3;
		if (type.equalsIgnoreCase("formula"))
			return 4;
		if (type.equalsIgnoreCase("percentile"))
			return 5;
		return 0;
	}

	/**
	 * Reads every row and cell of sheetData into the active sheet. Row sizing and visibility come
	 * from the row attributes. Each cell gets its style, its formula (explicit, shared master
	 * reuse or array range) and its cached value. shared and sheared belong to this one sheet and
	 * are passed to every loadFormulaCell call.
	 */
	private void loadRows(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getActiveSheet();
		Workbook wb = host.getWorkbook();
		RefParser rp = new RefParser();
		// shared holds compiled shared-formula masters by si. sheared maps array ranges to their
		// formula text, so cells inside an array range are not compiled as separate formulas.
		ArrayList shared = new ArrayList();
		HashMap sheared = new HashMap();
		NodeList list = XmlUtil.elementsNamed(e, "row");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element row = (Element) list.item(i);
			int maxCol = 0;
			int hei = sheet.getDefaultRowHeight();
			int outlineLevel = 0;
			int format = 0;
			// Row numbers in the file are 1-based; r - 1 is used everywhere below.
			int r = XmlUtil.intAttr(row, "r");
			boolean collapsed = XmlUtil.boolAttr(row, "collapsed");
			boolean customFormat = XmlUtil.boolAttr(row, "customFormat");
			boolean customHeight = XmlUtil.boolAttr(row, "customHeight");
			boolean hidden = XmlUtil.boolAttr(row, "hidden");
			if (XmlUtil.hasAttr(row, "ht"))
			{
				// ht is in points and the sheet works in twentieths, so ht 15 gives 300.
				hei = (int) (XmlUtil.doubleAttr(row, "ht") * 20.0);
			}
			if (XmlUtil.hasAttr(row, "outlineLevel"))
			{
				outlineLevel = XmlUtil.intAttr(row, "outlineLevel");
			}
			if (XmlUtil.hasAttr(row, "s"))
			{
				format = XmlUtil.intAttr(row, "s");
			}
			if (r >= 0)
			{
				// spans holds row-style first:last text such as 1:5. The parsed range is
				// transposed so that getRight() yields the last column. Only the first span before
				// a space is used.
				if (XmlUtil.hasAttr(row, "spans"))
				{
					String spans = XmlUtil.attr(row, "spans");
					if (spans.indexOf(' ') != -1)
					{
						spans = spans.substring(0, spans.indexOf(' '));
					}
					Range range = rp.parseRange(spans);
					range.transpose();
					maxCol = range.getRight();
				}
				CellRow rowC = sheet.getOrCreateRow(r - 1);
				// Reserves room for every column up to maxCol in the row; maxCol stays 0 when
				// there is no spans attribute.
				rowC.ensureSpan(maxCol + 1, false);
				if (!hidden)
				{
					// Rows that are not hidden are explicitly shown again, which undoes a
					// sheet-wide zeroHeight hide for the rows present in the file.
					sheet.setRowsHidden(r - 1, r - 1, false);
				}
				// A row counts as sized when customHeight is set or when its height differs from
				// the sheet default.
				boolean heighted = customHeight | hei != sheet.getDefaultRowHeight();
				if (heighted || customFormat || hidden || collapsed || (outlineLevel != 0))
				{
					// Row properties are written only when something differs from the default. The
					// row style comes from the row's s only when customFormat is set; otherwise xf
					// 0 is used.
					CellStyle2 tempStyle = wb.getFormatState((CellStyle2) cellStyles.get(customFormat ? format : 0));
					sheet.setRowProperties(r - 1, r - 1, !heighted, sheet.getDefaultRowHeight() == hei, hei, tempStyle, outlineLevel, collapsed, hidden);
				}
				// The shared-formula tracker must reach at least this row's last column, so a
				// later lookup by column index stays in range.
				if (sharedFormulas.length <= maxCol)
				{
					sharedFormulas = (SharedFormulaRange[]) resizeArray(sharedFormulas,  maxCol + 1);
				}
				NodeList list2 = XmlUtil.elementsNamed(row, "c");
				for (int k = 0; k < list2.getLength(); k++)
				{
					Element cell = (Element) list2.item(k);

					String cellRef = XmlUtil.attr(cell, "r");
					String type = XmlUtil.attr(cell, "t");
					String s = XmlUtil.attr(cell, "s");
					Cell2 cellAddress = rp.parseCell(cellRef);
					// A cell without a t attribute is numeric (code 3).
					int cellType = 3;
					if (type != null)
					{
						cellType = cellTypeIndex(type);
					}
					int style = 0;

					if (s != null)
						style = Integer.parseInt(s);
					// The xf at index s, or index 0 when s is absent, is turned into the
					// workbook's format state for this cell.
					CellStyle2 tempStyle = wb.getFormatState((CellStyle2) cellStyles.get(style));
					double value = Double.NaN;
					int styled = 0;
					Cell cRec = null;
					StringSink text = new StringSink();
					if (cellRef.equalsIgnoreCase("C5"))
					{
						int jjjjjj = 0;
					}
					Element f = XmlUtil.childElement(cell, "f");
					if (f != null)
					{
						try
						{
							// Any failure while compiling the formula is dropped. The cell then
							// goes on as a plain value cell built from v.
							cRec = loadFormulaCell(sheet, f, shared, cellAddress, sheared);
						}
						catch (Exception ex)
						{
						}
					}
					// An inline string marks the cell as having a value even without a v element.
					// Its text is stored by case 2 below.
					Element is = XmlUtil.childElement(cell, "is");
					if (is != null)
					{
						text = new StringSink(XmlUtil.textOf(is));
						styled = 1;
					}
					Element v = XmlUtil.childElement(cell, "v");
					if (v != null)
					{
						styled = 1;
						// How v is read depends on the cell type. Booleans, inline strings,
						// numbers and shared-string indexes are read as numbers. Errors become an
						// error index, and formula-string results are kept as text.
						switch (cellType)
						{
							case 0:
							case 2:
							case 3:
							case 4:
								value = XmlUtil.numberValue(v);
								break;
							case 1:
								// For example, #DIV/0! becomes 1 and an unknown error text becomes
								// 6.
								value = errorCodeIndex(XmlUtil.textOf(v));
								break;
							case 5:
								text = new StringSink(XmlUtil.textOf(v));
								break;
							default:
								styled = 0;
								break;
						}
					}
					SharedFormulaRange sf;
					// A cell without its own f element inherits the array formula that covers its
					// column, provided the range contains this cell.
					if (cRec == null && sharedFormulas.length > cellAddress.getTop() && (sf = sharedFormulas[cellAddress.getTop()]) != null)
					{
						if(sf.containsCell(cellAddress))
						{
							cRec = applyFormula(sheet, cellAddress.getRow(), cellAddress.getTop(), sf.formula);
						}
						else
						{
							// Once a cell in this column falls outside the tracked range, the slot
							// is cleared, so later rows are not checked against it again.
							sharedFormulas[cellAddress.getTop()] = null;
						}
					}
					// The cached value is written on the formula cell, when there is one, so
					// formula cells keep their last computed result.
					if (styled != 0)
					{
						if(cRec == null)
						{
							cRec = new Cell(sheet, tempStyle);
						}
						switch (cellType)
						{
							case 0:
								cRec.setBoolean(value != 0.0);
								break;
							case 2:
								cRec.setText(text);
								break;
							case 1:
								cRec.setErrorCode((short) (int) value);
								break;
							case 3:
								cRec.setNumber(value);
								break;
							case 4:
							{
								// The numeric value is a zero-based index into sharedStrings; 3.0
								// selects the fourth si. Rich entries keep their runs through
								// setRichText.
								StringSink entry = (StringSink) sharedStrings.get((int) value);
								if (entry instanceof RichString)
								{
									cRec.setRichText((RichString) entry);
									break;
								}
								cRec.setText(entry);
								break;
							}
							case 5:
								cRec.setText(text);
								break;
							default:
								break;
						}
					}
					// A cell with neither a value nor a formula is still created, so a style-only
					// cell exists in the row. An existing cell gets the style of this c element.
					if(cRec == null)
					{
						cRec = new Cell(sheet, tempStyle);
					}
					else
					{
						cRec.setStyle(tempStyle);
					}
					rowC.prepareCell(cellAddress.getTop());
					rowC.setCell(cellAddress.getTop(), cRec);
				}
				// Trims the row after its cells are placed, since ensureSpan may have reserved
				// more slots than were filled.
				rowC.shrink();
			}
		}
	}

	/**
	 * Returns a new array of the same runtime component type, copying the overlap and leaving any
	 * extra slots null. A length-3 array resized to 6 keeps its three elements plus three nulls,
	 * and a resize to 2 keeps the first two.
	 */
	public static Object[] resizeArray(Object[] source, int size)
	{
	    Object[] result = (Object[]) Array.newInstance(source.getClass().getComponentType(), size);
	    System.arraycopy(source, 0, result, 0, Math.min(source.length, size));
	    return result;
	}

	/**
	 * Builds the formula cell for one f element and returns it, or returns null when the cell
	 * should take no formula of its own. A shared formula reuses an already compiled master with
	 * the same si. A non-array cell inside a recorded array range is skipped. Everything else is
	 * compiled here.
	 */
	private Cell loadFormulaCell(Sheet2 sheet, Element f, ArrayList shared, Cell2 cRef, Map sharedFormulaCells)
		throws MalformedException, IOException, ReferenceException
	{
		Range range = null;
		int si = -1;
		// When there is no t attribute, the formula is normal (type 2).
		int ft = 2;
		RefParser rp = new RefParser();
		Workbook wb = host.getWorkbook();
		String formulaRef = XmlUtil.attr(f, "ref");
		if (formulaRef != null)
		{
			range = rp.parseRange(formulaRef);
		}
		if (XmlUtil.hasAttr(f, "si"))
		{
			si = XmlUtil.intAttr(f, "si");
		}
		if (XmlUtil.hasAttr(f, "t"))
		{
			ft = sharedFormulaType(XmlUtil.attr(f, "t"));
		}
		// The first shared cell for an si has si >= shared.size(), so it falls through and is
		// compiled as the master. For example, B2 with si 0 stores the master, and B3 with t
		// shared and si 0 then gets shared[0] applied at B3.
		if (ft == 3 && si < shared.size())
		{
			Object prior = shared.get(si);
			if(prior != null)
				return applyFormula(sheet, cRef.getRow(), cRef.getTop(), (FormulaCell) prior);
			return null;
		}
		String formulaText = XmlUtil.textOf(f);
		boolean canCompile = true;
		// For any type except array, a cell inside a recorded array range is not compiled. Its
		// value comes through the sharedFormulas tracker in loadRows.
		if (ft != 0)
		{
			for (Iterator ite = sharedFormulaCells.keySet().iterator(); ite.hasNext();)
			{
				Range r = (Range) ite.next();
				if (r.containsCell(cRef))
				{
					canCompile = false;
				}
			}
		}
		else
		{
			// An array formula's range is recorded so that later cells inside it are detected by
			// the check above.
			sharedFormulaCells.put(new Range(range), formulaText);
		}
		if (!canCompile)
		{
			return null;
		}
		// After translation, text with a #REF reference becomes the literal #REF!, as with defined
		// names.
		formulaText = translateFormula(formulaText);
		if (formulaText == null || formulaText.indexOf("#REF") != -1)
		{
			formulaText = "#REF!";
		}
		if(formulaText.equalsIgnoreCase("+P40*0.485"))
		{
			int jnjn = 0;
			jnjn++;
		}
		StringParser acp = wb.getParseContext().newParser(formulaText);
		FormulaEngine engine = wb.getFormulaEngine();
		CompiledFormula formulaRec;
		try
		{
			// Array formulas add the 16384 bit to the compile flags. The other bits are the same
			// for every cell formula.
			formulaRec = engine.compileFormula(acp, wb, sheet, cRef.getRow(), cRef.getTop(), 
					0x3000 | (ft == 0 ? 16384 : 0) | 0x400000, null, wb.getParseContext().flagsFor(1073741828));
		}
		catch (ReferenceException v)
		{
			System.err.println("Cell address:" + cRef.toString() + " Formula:" + formulaText);
			throw v;
		}
		finally
		{
			// The parser goes back to the shared parse context even when compiling throws.
			wb.getParseContext().releaseParser(acp);
		}
		// A compiled shared master is stored at its si, padding the list with nulls so the index
		// is valid.
		if (ft == 3)
		{
			while (shared.size() <= si)
			{
				shared.add(null);
			}
			shared.set(si, formulaRec);
		}
		if (ft == 0)
		{
			if (sharedFormulas.length <= range.getRight())
			{
				SharedFormulaRange[] temp = new SharedFormulaRange[range.getRight() + 1];
				if(sharedFormulas.length > 0)
					System.arraycopy(sharedFormulas, 0, temp, 0, sharedFormulas.length);
				sharedFormulas = temp;
			}
			((FormulaCell) formulaRec).applyTo(engine, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
			// Every column from the range's left to its right edge points at the same
			// SharedFormulaRange. For example, B2:D4 fills zero-based slots 1 through 3.
			SharedFormulaRange sf = new SharedFormulaRange((FormulaCell) formulaRec, range);
			for(int i = range.getLeft(); i <= range.getRight(); i++)
				sharedFormulas[i] = sf;
		}
		return formulaRec != null ? applyFormula(sheet, cRef.getRow(), cRef.getTop(), (FormulaCell) formulaRec) : null;
	}

	/**
	 * Gets the writable cell at row and column from the sheet and attaches the compiled formula to
	 * it. The cell is returned so loadRows can set its cached value and style.
	 */
	private Cell applyFormula(Sheet2 sheet,  int row, int col, FormulaCell formulaRec)
	{
		Cell formulaCell = sheet.getCellForWrite(row, col, false, true, false);
		formulaCell.setFormula(formulaRec);
		return formulaCell;
	}

	// formula types: 0 array, 1 dataTable, 2 normal, 3 shared
	int sharedFormulaType(String type)
	{
		if (type.equalsIgnoreCase("array"))
			return 0;
		if (type.equalsIgnoreCase("dataTable"))
			return 1;
		if (type.equalsIgnoreCase("normal"))
			return 2;
		if (type.equalsIgnoreCase("shared"))
			return 3;
		// An unknown formula type gives 0, the array code.
		return 0;
	}

	/**
	 * Maps an error literal to an index from 0 for #NULL! to 6 for #N/A, case-insensitively.
	 */
	int errorCodeIndex(String errorCode)
	{
		if (errorCode.equalsIgnoreCase("#NULL!"))
			return 0;
		if (errorCode.equalsIgnoreCase("#DIV/0!"))
			return 1;
		if (errorCode.equalsIgnoreCase("#VALUE!"))
			return 2;
		if (errorCode.equalsIgnoreCase("#REF!"))
			return 3;
		if (errorCode.equalsIgnoreCase("#NAME?"))
			return 4;
		if (errorCode.equalsIgnoreCase("#NUM!"))
			return 5;
		if (errorCode.equalsIgnoreCase("#N/A"))
			return 6;
		// An unrecognized error text falls back to 6, the same as #N/A.
		return 6;
	}

	// cell types: 0 boolean, 1 error, 2 inline string, 3 number, 4 shared string, 5 formula string
	int cellTypeIndex(String type)
	{
		if (type.equalsIgnoreCase("b"))
			return 0;
		if (type.equalsIgnoreCase("e"))
			return 1;
		if (type.equalsIgnoreCase("inlineStr"))
			return 2;
		if (type.equalsIgnoreCase("n"))
			return 3;
		if (type.equalsIgnoreCase("s"))
			return 4;
		if (type.equalsIgnoreCase("str"))
			return 5;
		// An unknown type gives 3, so the cell is read as a number.
		return 3;
	}

	/**
	 * Adds one sheet hyperlink per hyperlink element over the range in ref. A link with r:id takes
	 * its address from the sheet relationships, and its kind comes from that address. A link
	 * without r:id is an in-workbook location.
	 */
	private void loadHyperlinks(Element e, RelationTable relations) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getCurrentSheet();
		NodeList list = XmlUtil.elementsNamed(e, "hyperlink");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element hyperlink = (Element) list.item(i);
			String ref = XmlUtil.attr(hyperlink, "ref");
			String id = XmlUtil.attr(hyperlink, "r:id");
			String tooltip = XmlUtil.attr(hyperlink, "tooltip");
			XmlUtil.attr(hyperlink, "display");
			String location = XmlUtil.attr(hyperlink, "location");
			Range range = new RefParser().parseRange(ref);
			int link;

			// link kinds: 0 place in workbook, 1 url or mail, 3 file, 4 relative document
			if (id != null)
			{
				location = relations.targetFor(id);
				if (location.startsWith("file:///"))
				{
					location = location.substring("file:///".length());
					link = 3;
				}
				else if (location.startsWith("mailto:") || location.indexOf("://") >= 0)
				{
					link = 1;
				}
				else
				{
					link = 4;
				}
			}
			else
			{
				link = 0;
			}
			if (location == null)
				location = "";
			// Only %20 is decoded, so My%20File.xlsx becomes My File.xlsx and other escapes are
			// left as written.
			location = location.replaceAll("%20", " ");

			sheet.addHyperlink(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), location, link, tooltip);
		}
	}

	/**
	 * Applies each col element to its column range. min and max are 1-based and inclusive. width
	 * is in characters and is stored in 1/256 units, so 9.140625 becomes 2340. The style is the xf
	 * at the style index, defaulting to 0.
	 */
	private void loadCols(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getCurrentSheet();
		Workbook wb = host.getWorkbook();
		NodeList list = XmlUtil.elementsNamed(e, "col");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element col = (Element) list.item(i);
			int style = 0;
			int outlineLevel = 0;
			// Without a width attribute, the sheet default is turned back into characters so the
			// multiply below gives the same stored value.
			double width = sheet.getDefaultColWidth() / 256.0;
			int firstCol = XmlUtil.intAttr(col, "min");
			int lastCol = XmlUtil.intAttr(col, "max");
			boolean hidden = XmlUtil.boolAttr(col, "hidden");
			XmlUtil.boolAttr(col, "bestFit");
			boolean collapsed = XmlUtil.boolAttr(col, "collapsed");
			XmlUtil.boolAttr(col, "customWidth");
			if (XmlUtil.hasAttr(col, "outlineLevel"))
			{
				outlineLevel = XmlUtil.intAttr(col, "outlineLevel");
			}
			if (XmlUtil.hasAttr(col, "style"))
			{
				style = XmlUtil.intAttr(col, "style");
			}
			if (XmlUtil.hasAttr(col, "width"))
			{
				width = XmlUtil.doubleAttr(col, "width");
			}
			// Outline levels above 7 are cut to 7.
			if (outlineLevel > 7)
				outlineLevel = 7;
			// Elements whose min or max is not positive are skipped.
			if (firstCol > 0 && lastCol > 0)
			{
				sheet.setColumnRange(firstCol - 1, lastCol - 1, false, (int) (width * 256.0), wb
					.getFormatState((CellStyle2) cellStyles.get(style)), outlineLevel, collapsed, hidden);
			}
		}
	}

	/**
	 * Merges each mergeCell range from its ref attribute, such as A1:C2. Elements without ref are
	 * skipped.
	 */
	private void loadMergeCells(Element e) throws CellException
	{
		if (e == null)
			return;
		Sheet2 sheet = host.getCurrentSheet();
		NodeList list = XmlUtil.elementsNamed(e, "mergeCell");
		for (int i = 0; i < list.getLength(); i++)
		{
			Element mergedCell = (Element) list.item(i);
			String ref = XmlUtil.attr(mergedCell, "ref");

			if (ref != null)
			{
				try
				{
					Range range = new RefParser().parseRange(ref);
					sheet.mergeRange(range.getTop2(), range.getLeft(), range.getBottom(), range.getRight(), false);
				}
				catch (Throwable ex)
				{
					throw ex;
				}
			}
		}
	}

	/**
	 * Copies the xf's alignment child onto the style, if there is one, and marks alignment as set.
	 * Vertical names map to 0 through 4, and horizontal names map to 0 through 7, with
	 * centerContinuous treated as Across. A wrapText attribute turns wrapping on whenever it is
	 * present.
	 */
	private void applyAlignment(Element e, CellStyle2 cs) throws CellException
	{
		Element alignE = XmlUtil.childElement(e, "alignment");
		if (alignE == null)
			return;
		cs.alignmentSet = true;
		String vertical = XmlUtil.attr(alignE, "vertical");
		String horizontal = XmlUtil.attr(alignE, "horizontal");
		String indent = XmlUtil.attr(alignE, "indent");
		String wrapText = XmlUtil.attr(alignE, "wrapText");
		XmlUtil.attr(alignE, "shrinkToFit");
		String rotation = XmlUtil.attr(alignE, "textRotation");
		String readingOrder = XmlUtil.attr(alignE, "readingOrder");
		if (vertical != null)
		{
			if (vertical.equalsIgnoreCase("Top"))
				cs.verticalAlign = 0;
			else if (vertical.equalsIgnoreCase("Center"))
				cs.verticalAlign = 1;
			else if (vertical.equalsIgnoreCase("Bottom"))
				cs.verticalAlign = 2;
			else if (vertical.equalsIgnoreCase("justify"))
				cs.verticalAlign = 3;
			else if (vertical.equalsIgnoreCase("distributed"))
				cs.verticalAlign = 4;
		}
		if (horizontal != null)
		{
			if (horizontal.equalsIgnoreCase("General"))
				cs.setHorizontalAlign((short) 0);
			else if (horizontal.equalsIgnoreCase("Left"))
				cs.setHorizontalAlign((short) 1);
			else if (horizontal.equalsIgnoreCase("Center"))
				cs.setHorizontalAlign((short) 2);
			else if (horizontal.equalsIgnoreCase("Right"))
				cs.setHorizontalAlign((short) 3);
			else if (horizontal.equalsIgnoreCase("Fill"))
				cs.setHorizontalAlign((short) 4);
			else if (horizontal.equalsIgnoreCase("Justify"))
				cs.setHorizontalAlign((short) 5);
			else if (horizontal.equalsIgnoreCase("Across") || horizontal.equalsIgnoreCase("centerContinuous"))
				cs.setHorizontalAlign((short) 6);
			else if (horizontal.equalsIgnoreCase("distributed"))
				cs.setHorizontalAlign((short) 7);
		}
		if ((wrapText != null))
		{
			cs.wrapText = true;
		}
		if ((rotation != null))
		{
			cs.rotation = (short) convertRotation(Integer.parseInt(rotation));
		}
		if ((indent != null))
		{
			cs.setIndent(Integer.parseInt(indent));
		}
		if ((readingOrder != null))
		{
			cs.readingOrder = (short) Integer.parseInt(readingOrder);
		}
	}

	private int convertRotation(int rotation)
	{
		// OOXML:
		// [0,90] correspond to text rotated up by [0,90] degrees
		// [91,180] correspond to text rotated down by [1,90] degrees
		// 255 is vertical text
		// internal:
		// [-90,90] correspond to degrees [-90,90]
		// 91 is vertical
		int result;
		if(rotation > 90)
		{
			if (rotation > 180)
			{
				if(rotation == 255)
					result = 91;
				else
					result = 0;
			}
			else
			{
				// Downward angles become negative. For example, 135 gives 90 - 135 = -45.
				result = 90 - rotation;
			}
		}
		else
		{
			result = rotation;
		}		
		return result;
	}

	/**
	 * Fills cs from one xf. It looks up the number format through numFormats or the workbook
	 * styles, the font, fill and border through their id lists, and the protection child.
	 * Alignment is read only when applyNumberFormat or applyAlignment is 1.
	 */
	private CellStyle2 loadCellXf(Element e, CellStyle2 cs) throws CellException
	{
		Workbook wb = host.getWorkbook();
		String numFmtId = XmlUtil.attr(e, "numFmtId");
		String fontId = XmlUtil.attr(e, "fontId");
		String fillId = XmlUtil.attr(e, "fillId");
		String borderId = XmlUtil.attr(e, "borderId");
		XmlUtil.attr(e, "xfId");
		String applyNumberFormat = XmlUtil.attr(e, "applyNumberFormat");
		XmlUtil.attr(e, "applyFont");
		XmlUtil.attr(e, "applyFill");
		XmlUtil.attr(e, "applyBorder");
		String applyAlignment = XmlUtil.attr(e, "applyAlignment");
	
		// numFmtId 0 or a missing id keeps the base format set in loadCellXfs.
		if ((numFmtId != null) && (!numFmtId.equalsIgnoreCase("0")))
		{
			cs.numFmtSet = true;
			// A custom code found in numFormats is parsed into a new FormatEntry. Any other id is
			// read from the workbook's style table, whose custom slots loadNumFmts has already
			// filled.
			String pattern = (String) numFormats.get(numFmtId);
			if(pattern != null)
			{
				FormatEntry fe = new FormatEntry(0, false);
				EvalContext flags = wb.getParseContext().flagsFor(1073741825);
				StringParser acParser = new StringParser(wb.getParseContext(), new StringSink(pattern));
				fe.parse(wb.getParseContext(), acParser, null, flags);
				cs.addFormat(wb.formatIndex(fe));
			}
			else
			{
				cs.addFormat(wb.getStyleAt(Integer.parseInt(numFmtId)));
			}
		}
		if (fontId != null)
		{
			cs.fontSet = true;
			int fontIndex = Integer.parseInt(fontId);
			// The font at fontId is added to the workbook and that returned font is the one kept
			// on the style.
			CellFormat font = wb.addFont((CellFormat) fonts.get(fontIndex));
			cs.addFont(font);
			if (font.getColor().getIndex() == 4)
			{
				cs.fontColor.setColor(new ColorIndex(0));
			}
		}
		if (fillId != null)
		{
			int fillIndex = Integer.parseInt(fillId);
			FillSpec fs = (FillSpec) fills.get(fillIndex);
			cs.gradientFill = fs.gradientFill;
			cs.gradientType = fs.gradientType;
			// For pattern 1 the colors are passed as foreground, background. For every other
			// pattern, including gradients (51), they are passed in the swapped order.
			if(fs.patternType == 1)
				cs.addFill(fs.patternType, fs.fgColor, fs.bgColor);
			else
				cs.addFill(fs.patternType, fs.bgColor, fs.fgColor);
			cs.fillSet = true;
		}
		if (borderId != null)
		{
			cs.borderSet = true;
			host.getWorkbook().getPalette();
			int borderIndex = Integer.parseInt(borderId);
			BorderSet b = ((BorderSet) borders.get(borderIndex));
			// Only sides whose style is not 0 are copied, and only slots 0 to 3 are read. Sides
			// that are not set keep the defaults of cs.borders.
			if (b.styles[0] != 0)
			{
				cs.borders.topStyle = (byte) b.styles[0];
				cs.borders.topColor = b.colors[0];
			}
			if (b.styles[1] != 0)
			{
				cs.borders.bottomStyle = (byte) b.styles[1];
				cs.borders.bottomColor = b.colors[1];
			}
			if (b.styles[2] != 0)
			{
				cs.borders.leftStyle = (byte) b.styles[2];
				cs.borders.leftColor = b.colors[2];
			}
			if (b.styles[3] != 0)
			{
				cs.borders.rightStyle = (byte) b.styles[3];
				cs.borders.rightColor = b.colors[3];
			}
		}
		// The protection child overrides the locked and not hidden defaults for whichever
		// attributes it has.
		Element protection = XmlUtil.childElement(e, "protection");
		if(protection != null)
		{
			cs.protectionSet = true;
			if(XmlUtil.hasAttr(protection, "locked"))
			{
				cs.locked = XmlUtil.boolAttr(protection, "locked");
			}
			if(XmlUtil.hasAttr(protection, "hidden"))
			{
				cs.hidden = XmlUtil.boolAttr(protection, "hidden");
			}
		}
		// An xf with applyNumberFormat or applyAlignment set to 1 gets its alignment child
		// applied. Otherwise the alignment element is ignored.
		if (applyNumberFormat != null && applyNumberFormat.equalsIgnoreCase("1"))
		{
			applyAlignment(e, cs);
			return cs;
		}
		if (applyAlignment != null && applyAlignment.equalsIgnoreCase("1"))
		{
			applyAlignment(e, cs);
			return cs;
		}
		return cs;
	}
}
