/*
 * Reads a sheet's comments part and VML drawing into a Sheet2, and writes drawing, VML, chart,
 * image and relationship parts into an OpcPackage. On the read side, comment text is attached to
 * the sheet's existing note shapes, and shape types are registered before the shapes that use them
 * are imported. On the write side, part names come from per-type counters, and each counter's map
 * records the paths it has handed out. The relationships set and the pending chart, chart-relation
 * and binary maps are shared state that writeChartParts, writeBinaryParts and
 * writeDrawingRelationships drain and clear. packageWriter must be set before nextImageName or any
 * part writer runs; the public write methods and buildStringTable set it.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.CollationException;
import com.mirafen.collation.ReferenceParser;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PictureObject;
import com.mirafen.drawing.RecordSlot;
import com.mirafen.drawing.ShapeContainer;
import com.mirafen.drawing.TextShape;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.format.FormatRegistry;
import com.mirafen.format.FormatRun;
import com.mirafen.textlayout.FormatRuns;
import com.mirafen.format.RichText;
import com.mirafen.image.ImageData;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.RelationshipSet;
import com.mirafen.opc.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DrawingPartWriter
{
	private FormatRegistry registry = new FormatRegistry();
	private SizedState cellStyle = new SizedState();

	/**
	 * Not read by any method here; relationships below is the set the write methods use.
	 */
	RelationshipSet internalRelationships;
	/**
	 * Relationships of the part being written, keyed by id; chart and binary writers find their
	 * target paths here by part name, and writeDrawingRelationships empties it after writing.
	 */
	public RelationshipSet relationships;
	/**
	 * Package that new parts and content types go into; nextImageName and every part writer
	 * dereference it, so one of the methods that assign it must run first.
	 */
	public OpcPackage packageWriter;
	String partName;

	/**
	 * Last drawing number handed out; it is also the key under which drawingPaths holds the
	 * current drawing's path, which writeDrawingPart and writeDrawingRelationships look up.
	 */
	public int drawingCount;
	public int chartCount;
	/**
	 * Contains key: integer string, value: drawing Path
	 */
	public Hashtable drawingPaths = new Hashtable();
	/**
	 * Bare file names such as image3.png of media already pending in the workbook; nextImageName
	 * skips any number whose name appears here.
	 */
	public ArrayList mediaNames = new ArrayList();
	String lastPath;
	int vmlCount;
	/**
	 * Keys are counter values as strings, values are the VML part paths handed out for them.
	 */
	private Hashtable vmlPaths = new Hashtable();
	int imageCount;
	private Hashtable imagePaths = new Hashtable();
	/**
	 * Image part paths in order of first appearance; the entry at a PictureObject's index is that
	 * image's part.
	 */
	public String[] sharedStrings;
	String defaultName;
	int tableCount;
	private Hashtable tablePaths = new Hashtable();
	/**
	 * Part name to PictureObject; writeBinaryParts writes each picture's bytes to the target of
	 * the relationship with the same key.
	 */
	Hashtable pendingBinaryParts = new Hashtable();
	/**
	 * Part name to StringWriter holding the chart XML; writeChartParts writes and then clears
	 * these.
	 */
	public Hashtable pendingChartParts = new Hashtable();
	/**
	 * Part name to a list whose element 0 is a StringWriter with the chart's .rels XML; when
	 * longer, element 1 is a list of user-shape Relationships and element 2 the path of their
	 * .rels part.
	 */
	public Hashtable chartRelations = new Hashtable();
	/**
	 * readShapes looks shape types up here by the shape's type attribute minus its first character
	 * and expects a String value.
	 */
	Hashtable shapeTypeIds = new Hashtable();
	int commentCount;
    protected XlsxContext context;
	private Workbook workbook;

	/**
	 * Both relationship sets start empty; packageWriter stays null until a write method or
	 * buildStringTable assigns it.
	 */
	public DrawingPartWriter(XlsxContext context, Workbook workbook)
	{
		this.context = context;
		this.workbook = workbook;
		this.internalRelationships = new RelationshipSet();
		this.relationships = new RelationshipSet();
	}

	public XlsxContext getContext()
	{
		return context;
	}

	/**
	 * Any exception while opening or parsing is printed and swallowed, so comments handled before
	 * the failure stay applied and the rest are dropped.
	 */
	public void readComments(OpcPackage packageReader, Sheet2 sheet,
		String workbookPath, XlsxContext context)
	{
		String partName = "/xl/";
		String relationshipPath = "";

		String dirPath = XlsxContext.resolvePath("xl/worksheets/", workbookPath);
		try
		{
			// Open the comments stream.
			String drawingPath = "/" + dirPath;
			Element docElement = XmlUtil.parse(packageReader.open(drawingPath))
				.getDocumentElement();
			// Authors are read first because each comment's authorId is an index into this list.
			ArrayList authors = readAuthors(docElement);
			Element commentList = XmlUtil.getChild(docElement, "commentList");
			readCommentList(commentList, sheet, authors, context);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * For each comment, the cell reference is resolved to an existing note shape, and the author
	 * is set on it. The comment's runs are then appended to the note's rich-text buffer with one
	 * FormatRun per run. A run's format starts as a copy of the workbook's first format, overlaid
	 * with the run's rPr font, and is then passed through wb.styleIndex. Comments with no matching
	 * note are skipped.
	 */
	private void readCommentList(Element drawingElement, Sheet2 region,
		ArrayList authors, XlsxContext context) throws CellException
	{
		Workbook wb = workbook;
		CellFormat fmt = wb.getFirstMod();

		NodeList commentList = XmlUtil.getElements(drawingElement, "comment");
		for (int i = 0; i < commentList.getLength(); i++)
		{
			Element commentElement = (Element) commentList.item(i);
			String ref = XmlUtil.getAttribute(commentElement, "ref");
			CellRange range = new ReferenceParser().parse(ref);
			// Resolve the Shape.
			TextShape note = findCommentShape(region, range.getRow(), range.getColumn());
			if (note == null)
				continue;
			// authorId is parsed as an int and used as a list index; a non-numeric or out-of-range
			// value throws, which ends the loop and is printed by readComments.
			note.setAuthor((String) authors.get(Integer.parseInt(XmlUtil.getAttribute(
				commentElement, "authorId"))));
			RichText rt = note.textBox.getRichText();
			Element text = XmlUtil.getChild(commentElement, "text");
			NodeList runList = XmlUtil.getElements(text, "r");
			int n = runList.getLength();
			StringSink sb = rt.getBuffer();
			FormatRun[] fr = new FormatRun[n];
			for (int j = 0; j < runList.getLength(); j++)
			{
				fr[j] = new FormatRun();
				Element run = (Element) runList.item(j);
				Element rpr = XmlUtil.getChild(run, "rPr");

                // A fresh copy per run keeps readFont from altering the shared base format fmt.
                CellFormat cellFormat = new CellFormat(
                        (com.mirafen.collation.CollationSource) null);
                cellFormat.copyFrom(fmt);
				context.readFont(rpr, cellFormat);

				// The run stores the format returned by styleIndex, not the local copy.
				CellFormat cellFormat2 = wb.styleIndex(cellFormat);

				fr[j].format = cellFormat2;
				// Each run starts at the buffer length before its text is added; with an empty
				// buffer, runs "Ann:" and " ok" start at 0 and 4.
				fr[j].start = sb.length();
				Element t = XmlUtil.getChild(run, "t");
				sb.append(XmlUtil.getText(t));
			}
			// A comment without r runs keeps its text in a direct t child; fr is then an empty
			// array, so no format runs are set.
			if (n == 0)
			{
				Element t = XmlUtil.getChild(text, "t");
				if (t != null)
					sb.append(XmlUtil.getText(t));
			}
			rt.setFormatRuns(new FormatRuns(fr));
		}
	}

	/**
	 * Scans the drawing in order and returns the first TextShape whose state is 4 and whose
	 * getStartArrow and getEndArrow equal the given row and column.
	 */
	private TextShape findCommentShape(Sheet2 region, int row, int col)
	{
		DrawingList drawing = region.getDrawing();
		int count = drawing.size();

		for (int i = 0; i < count; i++)
		{
			FormattedCell obj = drawing.get(i);
			if ((obj instanceof TextShape) && obj.state == 4)
			{
				short shapeRow = ((TextShape) obj).getStartArrow();
				short shapeCol = ((TextShape) obj).getEndArrow();

				if ((row == shapeRow) && (col == shapeCol))
					return (TextShape) obj;
			}
		}
		// A comment whose cell has no matching note returns null, and readCommentList skips that
		// comment.
		return null;
	}

	/**
	 * Authors keep document order, so list position equals the authorId value used by comments.
	 */
	private ArrayList readAuthors(Element drawingElement)
	{
		ArrayList authors = new ArrayList();
		Element authorsElement = XmlUtil.getChild(drawingElement, "authors");
		NodeList list = XmlUtil.getElements(authorsElement,
			"author");
		for (int i = 0; i < list.getLength(); i++)
			authors.add(XmlUtil.getText((Element) list.item(i)));

		return authors;
	}

	/**
	 * The order matters: readShapeTypes must run before readShapes, which only imports shapes
	 * whose type was looked up successfully. Any failure, including a missing part, is wrapped in
	 * a ReadException.
	 */
	public void readDrawing(OpcPackage packageReader, Sheet2 region,
		Worksheet sheet, String sheetPath, boolean skipImages)
		throws com.mirafen.error.ReadException, CellException
	{
		String relationshipPath = "";
		String dirPath = XlsxWorkbookReader.resolveRelativePath(
			"xl/worksheets/", sheetPath);
		try
		{

			// Open the relationships stream.
			String relsPath = XlsxWorkbookReader.relsPathFor(dirPath);
			// Relationships from the drawing's .rels part, keyed by Id, are passed to the image
			// and shape importers.
			Hashtable relationships = readRelationships(packageReader, "/"
				+ relsPath);

			// Open the drawing stream.
			String drawingPath = "/" + dirPath;
			Element docElement = XmlUtil.parse(packageReader.open(drawingPath))
				.getDocumentElement();
			readShapeLayout(region, docElement);
			readShapeTypes(docElement, region);
			readShapes(region, packageReader, docElement, relationships, skipImages);
		}
		catch (Exception e)
		{
			throw new com.mirafen.error.ReadException(e);
		}
	}

	/**
	 * Imports each v:shape whose type attribute is non-empty and maps to a known shape type,
	 * choosing the importer by that type's string. Afterwards, unless images are skipped, every
	 * image in the sheet's image registry is placed in a new drawing list sized from its anchor.
	 */
	private void readShapes(Sheet2 region, OpcPackage packageReader,
		Element drawingElement, Hashtable relationships, boolean skipImages)
		throws CollationException
	{
		Workbook wb = workbook;

		NodeList shapeList = XmlUtil.getElements(drawingElement,
			"v:shape");
		for (int i = 0; i < shapeList.getLength(); i++)
		{
			Element shape = (Element) shapeList.item(i);
			String shapeTypeId = XmlUtil.getAttribute(shape, "type");
			if (shapeTypeId != null && shapeTypeId.length() != 0)
			{
				// A type attribute of "#abc" is looked up as "abc"; shapes with no type entry are
				// skipped silently.
				String name = shapeTypeId.substring(1);
				// Look up the name of the internal shape identifier.
				String type = (String) shapeTypeIds.get(name);
				if (type != null)
				{
					// Call the appropriate shape importer.
					if (type.equalsIgnoreCase("202"))
						new VmlTextBoxImporter().importShape(shape, region);
					else if (type.equalsIgnoreCase("75") && !skipImages)
						new VmlImageImporter().importImage(packageReader, shape,
							region, relationships);
					else if (type.equalsIgnoreCase("201"))
						new VmlShapeImporter().importShape(shape, region,
							relationships);
					else
						// Unknown shape type: import it as a plain shape.
						new VmlShapeImporter().importShape(shape, region,
							relationships);
				}
			}
		}
		ImageRegistry imageReg = region.getImageRegistry();
		if (!skipImages && imageReg.size() > 0)
		{
			DrawingList drw = region.createDrawing();
			for (int i = 0; i < imageReg.size(); i++)
			{
				PictureObject img = imageReg.getImage(i);
				drw.add(img);

				RecordSlot anchor = img.getAnchor();
				// Size the image from its anchor record.
				int width = -1;
				int height = -1;
				// Size is applied only when an anchor exists and both of its dimensions are
				// non-zero; otherwise the image keeps its current size state.
				if (anchor != null && anchor.width != 0 && anchor.height != 0)
				{
					width = ImageData.toPixels(anchor.width);
					height = ImageData.toPixels(anchor.height);
				}
				SizedState resizeState = (SizedState) img.getSizeState();
				if (width != -1)
					resizeState.setWidth(width);
				if (height != -1)
					resizeState.setHeight(height);
			}
			// Loading images flags the workbook's formula context as modified before the new
			// drawing is installed.
			wb.takeFormulaContext().modified = true;

			// Set the drawing within the region.
			region.setDrawing(drw, null, false);
		}
	}

	private void readShapeLayout(Sheet2 region, Element docElement)
		throws CollationException
	{
		Element element = XmlUtil.findChild(docElement, "shapelayout");
		// store a serialized form of the layout tree.
		region.shapeLayout = serializeElement(element);
	}

	/**
	 * Serializes the element with an identity Transformer and drops everything up to and including
	 * the first "?>", which removes the XML declaration the transformer emits. On failure it
	 * prints the exception and returns null.
	 */
	private String serializeElement(Element element)
	{
		StringWriter writer = new StringWriter();
		try
		{
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			transformer.transform(new DOMSource(element), new StreamResult(
				writer));
			String str = writer.toString();
			str = str.substring(str.indexOf("?>") + 2);
			return str;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	// initialise shape transformers via a map of the shapetype definitions
	// in the drawing.
	private void readShapeTypes(Element docElement, Sheet2 region)
		throws CollationException
	{
		NodeList typeList = XmlUtil.getElements(docElement,
			"v:shapetype");
		for (int i = 0; i < typeList.getLength(); i++)
		{
			// Look up the shape transformer for the shape type.
			Element type = (Element) typeList.item(i);
			// Shape types without o:spt, or with an spt other than 202, 201 or 75, get no importer
			// call.
			String spt = XmlUtil.getAttribute(type, "o:spt");
			if (spt == null)
				continue;
			if (spt.equalsIgnoreCase("202"))
			{
				// TextBox
				VmlTextBoxImporter tb = new VmlTextBoxImporter();
				tb.registerShape(type, region, this);
			}
			else if (spt.equalsIgnoreCase("201"))
			{
				VmlShapeImporter ls = new VmlShapeImporter();
				// Type 201 is passed to markHidden, while 202 and 75 are registered with their
				// importers; each call receives this writer.
				ls.markHidden(type, region, this);
			}
			else if (spt.equalsIgnoreCase("75"))
			{
				// Picture.
				VmlImageImporter ip = new VmlImageImporter();
				ip.registerShape(type, region, this);
			}
		}
	}

	public void writeCommentsPart(OpcPackage package1, Worksheet sheet,
		String filePath)
	{
		// Comment writing is delegated to ActiveCell, which receives this writer and the sheet's
		// active range.
		com.mirafen.drawing.ActiveCell drawingSerializer = new com.mirafen.drawing.ActiveCell(
			context);
		drawingSerializer
			.writeComments(package1, this, sheet.getActiveRange(), filePath);
	}

	/**
	 * Builds a map of Id to Relationship from a .rels part; TargetMode is matched as External
	 * ignoring case, and a duplicate Id keeps the last entry. It returns null only when parsing
	 * yields no document; other exceptions are printed and the map built so far is returned.
	 */
	public static Hashtable readRelationships(OpcPackage packageReader,
		String path)
	{
		Hashtable relationships = new Hashtable();
		try
		{
			Document document = XmlUtil.parse(packageReader.open(path));
			if (document == null)
				return null;
			Element docElement = document.getDocumentElement();
			NodeList nodeList = XmlUtil.getElements(docElement,
				"Relationship");
			for (int i = 0; i < nodeList.getLength(); i++)
			{
				Element element = (Element) nodeList.item(i);
				String type = XmlUtil.getAttribute(element, "Type");
				String id = XmlUtil.getAttribute(element, "Id");
				String target = XmlUtil.getAttribute(element, "Target");
				String targetMode = XmlUtil.getAttribute(element, "TargetMode");
				boolean isExternal = false;
				if (targetMode != null && targetMode.equalsIgnoreCase("External"))
					isExternal = true;

				relationships.put(id, new Relationship(target, type,
					id, isExternal));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return relationships;
	}

	/**
	 * Resolves a path against /xl/, removing one directory per leading ../. For example,
	 * ../media/image1.png becomes /xl/media/image1.png, and ../../a.xml becomes /a.xml. Once no
	 * slash is left, the loop stops stripping. Paths that start with / are returned unchanged.
	 */
	public String resolvePath(String path)
	{
		String workbookPath = "/xl/";
		String relativeUrl = "";
		while (path.startsWith("../"))
		{
			int index = workbookPath.lastIndexOf('/');
			if (index < 0)
				break;
			path = path.substring(3);
			workbookPath = workbookPath.substring(0, index);
		}
		String fullPath = null;
		if (!path.startsWith("/"))
			fullPath = workbookPath + "/" + path;
		else
			fullPath = path;
		return fullPath;
	}

	/**
	 * No collision check: the third non-binary call returns xl/comments3.xml.
	 */
	public String nextCommentsName(boolean binary)
	{
		commentCount++;
		return "xl/comments" + commentCount + (binary ? ".bin" : ".xml");
	}

	/**
	 * Increments vmlCount until the candidate path is not a key of vmlPaths, records the number
	 * against the path, and returns it; the first call gives xl/drawings/vmlDrawing1.vml.
	 */
	public String nextVmlName()
	{
		while (true)
		{
			vmlCount++;
			String partName = "xl/drawings/vmlDrawing" + vmlCount
				+ ".vml";
			if (!vmlPaths.containsKey(partName))
			{
				vmlPaths.put(String.valueOf(vmlCount), partName);
				return partName;
			}
		}

	}

	/**
	 * Works like nextVmlName with a .bin or .xml suffix; the first binary call gives
	 * xl/tables/table1.bin.
	 */
	public String nextTableName(boolean binary)
	{
		while (true)
		{
			tableCount++;
			String partName = "xl/tables/table"
				+ tableCount + (binary ? ".bin" : ".xml");
			if (!tablePaths.containsKey(partName))
			{
				tablePaths.put(String.valueOf(tableCount), partName);
				return partName;
			}
		}
	}

	/**
	 * Records the new path under the new drawingCount, which is how writeDrawingPart and
	 * writeDrawingRelationships find the current drawing.
	 */
	public String nextDrawingName()
	{
		while (true)
		{
			drawingCount++;
			String drawingName = "xl/drawings/drawing"
				+ drawingCount + ".xml";
			if (!drawingPaths.containsKey(drawingName))
			{
				drawingPaths.put(String.valueOf(drawingCount),
					drawingName);
				return drawingName;
			}
		}

	}

	/**
	 * Maps the format code to an extension: -1 gif, 5 jpeg, 7 bmp, 3 wmf, 2 emf, and any other
	 * code png. It registers that extension's content type on packageWriter on every call. It then
	 * takes the next number whose name is not already used. For example, with imageCount 0 and
	 * image1.png in mediaNames, a png yields xl/media/image2.png.
	 */
	public String nextImageName(int imageFormat)
	{
		String extension = "png";
		switch (imageFormat)
		{
			case -1:
			{
				extension = "gif";
				packageWriter.addContentType("gif", "image/gif");
				break;
			}
			case 5:
			{
				extension = "jpeg";
				packageWriter.addContentType("jpeg", "image/jpeg");
				break;
			}
			default:
			{
				extension = "png";
				packageWriter.addContentType("png", "image/png");
				break;
			}
			case 7:
			{
				extension = "bmp";
				packageWriter.addContentType("bmp", "image/bmp");
				break;
			}
			case 3:
			{
				extension = "wmf";
				packageWriter.addContentType("wmf", "image/wmf");
				break;
			}
			case 2:
			{
				extension = "emf";
				packageWriter.addContentType("emf", "image/emf");
				break;
			}
		}
		while (true)
		{
			imageCount++;
			String imageName = "xl/media/image" + imageCount
				+ "."
				+ extension;
			String altName = "image" + imageCount + "."
				+ extension;
			if (!imagePaths.containsKey(imageName)
				&& mediaNames.indexOf(altName) == -1)
			{
				imagePaths.put(String.valueOf(imageCount), imageName);
				return imageName;
			}
		}
	}

	/**
	 * Serialization goes to ActiveCell, which receives this writer to use its counters, pending
	 * maps and relationships.
	 */
	public void writeDrawing(OpcPackage packageWriter,
		Worksheet worksheet, Sheet2 sheet) throws IOException, CellException
	{
		if (true)
		{
			com.mirafen.drawing.ActiveCell drawingSerializer = new com.mirafen.drawing.ActiveCell(
				context);
			drawingSerializer.writeDrawing(packageWriter, this, sheet);
		}
		else
		{
			writeDrawingPart(packageWriter, worksheet, sheet);
		}
	}

	/**
	 * Writes the wsDr XML to the path stored for the current drawingCount, so nextDrawingName must
	 * have run for this drawing. Chart and binary parts are written before the drawing's .rels
	 * part because they read their targets from relationships, which writeDrawingRelationships
	 * clears.
	 */
	public void writeDrawingPart(OpcPackage packageWriter,
		Worksheet worksheet, Sheet2 sheet) throws IOException, CellException
	{
		this.packageWriter = packageWriter;
		OutputStream drawingStream = packageWriter.createPart(
			(String) drawingPaths.get(String.valueOf(drawingCount)),
			"application/vnd.openxmlformats-officedocument.drawing+xml");
		StringWriter drawingWriter = new StringWriter();
		drawingWriter
			.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		drawingWriter
			.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
		SheetContext ctx = sheet.getSheetContext();
		DrawingList drawing = sheet.getDrawing();
		int count = drawing.size();
		DrawingXmlWriter drawingSerializer = new DrawingXmlWriter();
		drawingSerializer.write(drawingWriter, ctx, this);
		drawingWriter.write("</xdr:wsDr>");
		drawingStream.write(drawingWriter.toString().getBytes("UTF-8"));

		writeChartParts();
		writeBinaryParts();

		writeDrawingRelationships();

	}

	/**
	 * Adds the last path segment of each pending workbook path, so xl/media/image3.png contributes
	 * image3.png.
	 */
	public void collectMediaNames(Workbook wb)
	{
		ArrayList pendingList = wb.getPendingList();
		for (int i = 0; i < pendingList.size(); i++)
		{
			String path = (String) pendingList.get(i);
			String name = path.substring(path.lastIndexOf('/') + 1);
			mediaNames.add(name);
		}
	}

	public void writeCharts(OpcPackage packageWriter,
		Worksheet worksheet, Sheet2 sheet) throws IOException, CellException
	{
		// The package is stored before delegating so that this writer's naming and part methods
		// have it.
		this.packageWriter = packageWriter;
		com.mirafen.drawing.ActiveCell s = new com.mirafen.drawing.ActiveCell(
			context);
		s.writeCharts(packageWriter, this, sheet);
	}

	/**
	 * Writes each pending chart to the target of the relationship stored under the same key, minus
	 * its first character, so a target of /xl/charts/chart1.xml is created as
	 * xl/charts/chart1.xml. Every pending key needs a relationship, and an IOException is rethrown
	 * unchecked. Both chart maps are cleared at the end, so a repeat call writes nothing.
	 */
	public void writeChartParts()
	{
		Set keys = pendingChartParts.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();)
		{

			String partName = (String) it.next();
			StringWriter data = (StringWriter) pendingChartParts.get(partName);
			Relationship relationship = (Relationship) relationships
				.getAll().get(partName);
			String targetPath = relationship.getTarget();
			try
			{
				String filePath = targetPath.substring(1);
				OutputStream os = packageWriter
					.createPart(
						filePath,
						"application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
				os.write(data.toString().getBytes("UTF-8"));
				ArrayList relations = (ArrayList) chartRelations.get(partName);
				if (relations != null)
				{
					StringWriter relationsData = (StringWriter) relations.get(0);
					int slashIndex = filePath.lastIndexOf('/');
					// xl/charts/chart1.xml gives the relationships path
					// xl/charts/_rels/chart1.xml.rels.
					String relationsPath = filePath
						.substring(0, slashIndex)
						+ "/_rels/"
						+ filePath.substring(slashIndex + 1) + ".rels";
					os = packageWriter
						.createPart(relationsPath);
					os.write(relationsData.toString().getBytes("UTF-8"));

					// The chart relations also has another relationships
					// part.
					// This contains the User Shapes.

					if (relations.size() > 1)
					{
						ArrayList userRelations = (ArrayList) relations.get(1);
						// Element 2 is a path whose first character is dropped before the part is
						// created, just as with chart targets.
						String userPath = (String) relations.get(2);
						filePath = userPath.substring(1);
						os = packageWriter.createPart(filePath);
						relationsData = new StringWriter();
						relationsData
							.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
						relationsData
							.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
						for (int i = 0; i < userRelations.size(); i++)
						{
							Relationship rs = (Relationship) userRelations.get(i);
							// The user shape relationships are numbered rId1, rId2, ... in list order.
							relationsData.write("<Relationship Id=\"rId" + (i + 1)
								+ "\" Type=\"" + rs.getType() + "\" Target=\""
								+ rs.getTarget() + "\" ");
							if (rs.isExternal())
							{
								relationsData.write("TargetMode=\"External\" ");
							}
							relationsData.write("/>");
						}
						relationsData.write("</Relationships>");
						os.write(relationsData.toString().getBytes("UTF-8"));
					}
				}

			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		pendingChartParts.clear();
		chartRelations.clear();
	}

	/**
	 * Writes each pending picture to its relationship target minus the first character, using
	 * getPageData when it returns bytes and getData otherwise. The map is cleared afterwards.
	 */
	public void writeBinaryParts()
	{
		Set keys = pendingBinaryParts.keySet();
		for (Iterator it = keys.iterator(); it.hasNext();)
		{
			String partName = (String) it.next();
			PictureObject image = (PictureObject) pendingBinaryParts
				.get(partName);
			Relationship relationship = (Relationship) relationships
				.getAll().get(partName);
			String targetPath = relationship.getTarget();
			try
			{
				String filePath = targetPath.substring(1);
				OutputStream os = packageWriter.createPart(filePath);
				byte[] imageData = image.getPageData();
				if (imageData == null)
				{
					imageData = image.getData();
				}
				os.write(imageData);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		pendingBinaryParts.clear();
	}

	/**
	 * When relationships is non-empty, writes it as the .rels part of the current drawing, so
	 * xl/drawings/drawing2.xml gets xl/drawings/_rels/drawing2.xml.rels. Entries follow Hashtable
	 * iteration order, not id order. The set is cleared whether or not anything was written.
	 */
	public void writeDrawingRelationships() throws IOException, CellException
	{
		if (relationships.size() > 0)
		{
			// Now write the relationships part for the drawingXX.xml file.
			// Compound the file's name.
			String currPath = ((String) drawingPaths.get(String
				.valueOf(drawingCount)));
			int index = currPath.lastIndexOf('/');
			String relPath = currPath.substring(0, index) + "/_rels/"
				+ currPath.substring(index + 1) + ".rels";
			OutputStream nstream = packageWriter.createPart(relPath);
			StringWriter ps = new StringWriter();
			ps
				.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			ps
				.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable rels = relationships.getAll();
			for (Iterator it = rels.keySet().iterator(); it.hasNext();)
			{
				String id = (String) it.next();
				Relationship val = (Relationship) rels.get(id);
				ps.write("<Relationship Id=\"" + id + "\" Type=\"" + val.getType()
					+ "\" Target=\"" + val.getTarget() + "\" ");
				if (val.isExternal())
				{
					ps.write("TargetMode=\"External\" ");
				}
				ps.write("/>");
			}
			ps.write("</Relationships>");
			nstream.write(ps.toString().getBytes("UTF-8"));
		}
		relationships.clear();
	}

	/**
	 * Builds the same .rels layout as writeDrawingRelationships for an arbitrary part path, but
	 * leaves the set as it is for the caller to clear.
	 */
	private void writeRelationships(RelationshipSet relationships,
		String currPath) throws IOException, CellException
	{
		if (relationships.size() > 0)
		{
			// Now write the relationships part for the given part.
			// Compound the file's name.
			int index = currPath.lastIndexOf('/');
			String relPath = currPath.substring(0, index) + "/_rels/"
				+ currPath.substring(index + 1) + ".rels";
			OutputStream nstream = packageWriter.createPart(relPath);
			StringWriter ps = new StringWriter();
			ps
				.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			ps
				.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
			Hashtable rels = relationships.getAll();
			for (Iterator it = rels.keySet().iterator(); it.hasNext();)
			{
				String id = (String) it.next();
				Relationship val = (Relationship) rels.get(id);
				ps.write("<Relationship Id=\"" + id + "\" Type=\"" + val.getType()
					+ "\" Target=\"" + val.getTarget() + "\" ");
				if (val.isExternal())
				{
					ps.write("TargetMode=\"External\" ");
				}
				ps.write("/>");
			}
			ps.write("</Relationships>");
			nstream.write(ps.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Writes the sheet's VML part. The stored shape layout comes first, and only when countShapes
	 * finds at least one shape. Then, for each object that isVisible reports false, it writes a
	 * comment note or a form-control shape. Relationships from the controls' extras are collected
	 * and written as this part's .rels file.
	 */
	public void writeVml(
		OpcPackage packageWriter, Sheet2 sheet, String currPath)
		throws IOException, CellException
	{
		this.packageWriter = packageWriter;
		Workbook wb = sheet.workbook;

		packageWriter.addContentType("vml",
			"application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream os = packageWriter.createPart(currPath);
		StringWriter outputWriter = new StringWriter();
		outputWriter.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		outputWriter.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		outputWriter.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
		int shapeCount = countShapes(sheet);
		// countShapes applies the same skip rules as the loop below, so the layout is written only
		// when the loop will handle at least one note or control.
		if (shapeCount > 0)
		{
			// layout must be written first.
			String layout = sheet.shapeLayout;
			if (layout != null)
				outputWriter.write(layout);
		}

		DrawingList drawing = sheet.getDrawing();
		int count = drawing.size();
		HashMap contentToIds = context.sharedRelationships;
		RelationshipSet newRelationships = new RelationshipSet();
		for (int i = 0; i < count; i++)
		{
			FormattedCell obj = drawing.get(i);
			if (obj.isVisible())
				continue;
			if (obj instanceof TextShape && obj.state == 4)
			{
				// Comment note.
				NoteShapeWriter nsw = new NoteShapeWriter();
				nsw.write(outputWriter, obj, this);
			}
			if (obj instanceof CellEditor)
			{
				CellEditor pictureEditor = (CellEditor) obj;
				// Controls still being edited and those whose format is an AutoFilter are left out
				// of the VML.
				if (pictureEditor.getEditing())
					continue;
				if (((CellEditor.CellState) pictureEditor.getCellState()).getFormat() instanceof com.mirafen.biff.filter.AutoFilter)
					continue; // do not write AutoFilter to VML.
				HashMap extras = pictureEditor.getExtras();
				if (extras != null && extras.size() > 0)
				{
					for (Iterator it = extras.keySet().iterator(); it.hasNext();)
					{
						String key = (String) it.next();
						Relationship val = (Relationship) extras
							.get(key);
						// Each extra goes into this part's relationship set and into the context's
						// shared map under the sheet's key prefix plus its own key.
						newRelationships.put(key, val);
						if (!contentToIds.containsKey(key))
							contentToIds.put(sheet.getKeyPrefix() + key, val);
						else
						{
							contentToIds.put(sheet.getKeyPrefix() + key, val);
						}

					}
				}
				// The choice is made in order: a titled control outside dateMode uses
				// HistogramWriter, objectType 20 or 18 uses the list-box writer, and 11 uses the
				// check-box writer. Any other type adds only its relationships.
				if (pictureEditor.getTitle() != null && !wb.dateMode)
				{
					HistogramWriter histogramWriter = new HistogramWriter();
					histogramWriter.write(outputWriter, obj, this);
				}
				else if (pictureEditor.objectType == 20
					|| pictureEditor.objectType == 18)
				{
					FormatWriter lw = new ListBoxWriter();
					lw.writeHeader(outputWriter);
					lw.write(outputWriter, obj, this);
				}
				else if (pictureEditor.objectType == 11)
				{
					FormatWriter lw = new CheckBoxWriter();
					lw.writeHeader(outputWriter);
					lw.write(outputWriter, obj, this);
				}

			}
		}
		outputWriter.write("</xml>");
		os.write(outputWriter.toString().getBytes("UTF-8"));
		writeRelationships(newRelationships, currPath);
	}

	/**
	 * Counts the objects writeVml would handle: state-4 text shapes plus controls that are neither
	 * being edited nor AutoFilters. Invisible objects are skipped.
	 */
	private int countShapes(Sheet2 sheet)
	{
		DrawingList drawing = sheet.getDrawing();
		int count = drawing.size();
		HashMap contentToIds = context.sharedRelationships;
		RelationshipSet newRelationships = new RelationshipSet();
		int counter = 0;
		for (int i = 0; i < count; i++)
		{
			FormattedCell obj = drawing.get(i);
			if (obj.isVisible())
				continue;
			if (obj instanceof TextShape && obj.state == 4)
			{
				counter++;
			}
			if (obj instanceof CellEditor)
			{
				CellEditor pictureEditor = (CellEditor) obj;
				if (pictureEditor.getEditing())
					continue;
				if (((CellEditor.CellState) pictureEditor.getCellState()).getFormat() instanceof com.mirafen.biff.filter.AutoFilter)
					continue; // do not write AutoFilter to VML.
				counter++;

			}
		}
		return counter;
	}

	/**
	 * Writes the VML part for the images held in the given registry.
	 */
	public void writeCommentVml(
		OpcPackage packageWriter, Sheet2 sheet, ImageRegistry removedRegistry,
		String currPath) throws IOException, CellException
	{
		// One ImageVmlWriter entry, each with its own header, is written per registry image. The
		// .rels part is written and pending binaries are flushed before relationships is cleared,
		// because writeBinaryParts reads its targets from that set.
		this.packageWriter = packageWriter;
		packageWriter.addContentType("vml",
			"application/vnd.openxmlformats-officedocument.vmlDrawing");
		OutputStream os = packageWriter.createPart(currPath);
		StringWriter outputWriter = new StringWriter();
		outputWriter.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		outputWriter.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		outputWriter.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");

		int count = removedRegistry.size();
		for (int i = 0; i < count; i++)
		{
			PictureObject obj = removedRegistry.getImage(i);
			ImageVmlWriter shapeWriter = new ImageVmlWriter();
			shapeWriter.writeHeader(outputWriter);
			shapeWriter.write(outputWriter, obj, this);
		}

		outputWriter.write("</xml>");
		os.write(outputWriter.toString().getBytes("UTF-8"));
		writeRelationships(relationships, currPath);
		writeBinaryParts();
		relationships.clear();
	}

	/**
	 * Valid only after buildStringTable, with an index that an image received there.
	 */
	public String getString(int index)
	{
		return sharedStrings[index];
	}

	/**
	 * Walks every sheet's drawing, including pictures one level inside shape containers, and then
	 * the sheet's image registry. Each distinct image content is written once as a media part, and
	 * each picture gets the index of its content. The given package becomes packageWriter, since
	 * addStringEntry creates parts in it.
	 */
	public void buildStringTable(OpcPackage packageReader)
		throws IOException
	{
		this.packageWriter = packageReader;
		Workbook wb = workbook;
		int sheetCount = wb.sheetCount();
		int uniqueCount = 0;
		// Track unique count.
		List strings = new ArrayList();
		// ByteBuffer keys compare and hash by their remaining bytes, so two pictures with
		// identical data share one entry across the whole workbook.
		HashMap stringToIndex = new HashMap();

		for (int i = 0; i < sheetCount; i++)
		{
			Sheet2 sheet = wb.getSheetAt(i);
			// Get removed objects from registry.
			ImageRegistry removedRegistry = sheet.getImageRegistry();
			int removedCount = removedRegistry.size();
			// Add normal images to string table.
			DrawingList drawing = sheet.getDrawing();
			int count = drawing.size();

			// Add drawing objects.
			for (int j = 0; j < count; j++)
			{

				FormattedCell obj = drawing.get(j);
				if (obj instanceof PictureObject)
				{
					PictureObject image = (PictureObject) obj;
					uniqueCount = addStringEntry(image, stringToIndex, strings,
						uniqueCount);
				}
				else if (obj instanceof ShapeContainer)
				{
					ShapeContainer container = (ShapeContainer) obj;
					for (int k = 0; k < container.getCount(); k++)
					{
						FormattedCell element = container.get(k);
						if (element instanceof PictureObject)
						{
							PictureObject image = (PictureObject) element;
							uniqueCount = addStringEntry(image, stringToIndex,
								strings, uniqueCount);
						}
					}
				}
			}
			// Add removed images.
			for (int j = 0; j < removedCount; j++)
			{
				PictureObject image = removedRegistry.getImage(j);
				uniqueCount = addStringEntry(image, stringToIndex, strings,
					uniqueCount);
			}

		}
		stringToIndex.clear();
		stringToIndex = null;
		// The list of written paths becomes the lookup table used by getString.
		sharedStrings = (String[]) strings.toArray(new String[0]);
	}

	// Writes the image data once per distinct content and assigns the image its index.
	private int addStringEntry(PictureObject image, HashMap stringToIndex,
		List strings, int uniqueCount) throws IOException
	{
		image.getPageData();
		ImageData helper = new ImageData(image);
		byte[] data = helper.getBytes();
		// see if already added.
		ByteBuffer text = ByteBuffer.wrap(data);
		int index = 0;
		if (stringToIndex.containsKey(text))
		{
			index = ((Integer) stringToIndex.get(text)).intValue();
		}
		if (!stringToIndex.containsKey(text))
		{
			int formatId = helper.getFormat();
			// Pictures for which isHidden2 is true get format code 2, which nextImageName maps to
			// the .emf extension.
			if (image.isHidden2())
				formatId = 2; // written as EMF
			String currPath = nextImageName(formatId);
			String pathString = '/' + currPath;
			OutputStream imageStream = packageWriter.createPart(currPath);
			imageStream.write(data);
			uniqueCount++;
			strings.add(currPath);
			image.index = uniqueCount - 1;
			stringToIndex.put(text, new Integer(image.index));
		}
		else
		{
			// DO NOT increment uniqueCount. Write the same index as previous.
			image.index = index;
		}
		return uniqueCount;
	}
}
