/*
 * Reads one chart part of a spreadsheet package, a chart space XML tree, into the chart model of a
 * SheetContext and its CellSheet data cache. importChart parses the part and walks it from the top
 * down: readChartSpace handles the root, readChartBody the c:chart element, and readChartGroups
 * the plot area. In the plot area each chart-group element becomes a Block through createGroup and
 * readGroupOptions, and each axis element is then filled in by readAxis. The fields set in
 * importChart and readChartSpace, and the collections chartKind, chartGroups, axisById and
 * orderedSeries, are shared state that fills up during the walk, so an axis can only be read after
 * a group has listed its id. Parts kept as raw markup (extLst, pivot formats, gridline and line
 * formats, gradients) are turned back into strings with a JAXP identity Transformer.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.AxisScale;
import com.mirafen.chart.Block;
import com.mirafen.chart.Bounds2;
import com.mirafen.chart.CellBorderInfo;
import com.mirafen.chart.CellView;
import com.mirafen.chart.ChartContext2;
import com.mirafen.chart.ChartObject;
import com.mirafen.chart.ChartSeries;
import com.mirafen.chart.ChartShape;
import com.mirafen.chart.Config;
import com.mirafen.chart.DataLabels;
import com.mirafen.chart.ErrorBar;
import com.mirafen.chart.FixedLayout;
import com.mirafen.chart.Gridlines;
import com.mirafen.chart.LayoutModel;
import com.mirafen.chart.LayoutState;
import com.mirafen.chart.Legend;
import com.mirafen.chart.MarkerSet;
import com.mirafen.chart.MetricsView;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.PrintSettings;
import com.mirafen.chart.RangeOverlap;
import com.mirafen.chart.SeriesFormat;
import com.mirafen.chart.SheetState;
import com.mirafen.chart.TrendLine;
import com.mirafen.chart.UpDownBar;
import com.mirafen.chart.ValueScale;
import com.mirafen.chart.View3D;
import com.mirafen.chart.ViewReference;
import com.mirafen.chart.WallFormat;
import com.mirafen.chart.Worksheet;
import com.mirafen.collation.BadArgumentException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.NestedArray;
import com.mirafen.collation.NumberFormatSpec;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.drawing.SelectableShape;
import com.mirafen.textlayout.ColorIndex;
import com.mirafen.textlayout.FillFormat;
import com.mirafen.textlayout.LineFormat;
import com.mirafen.color.ColorOperation;
import com.mirafen.textlayout.color.ColorParser;
import com.mirafen.xml.PackageReader;
import com.mirafen.xml.Relationship;
import com.mirafen.xml.XmlUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The collection fields build up across calls and no method clears them, so a second importChart
 * on the same instance would start with the first chart's series order, axis-id map, axis sets and
 * chart kind.
 */
public class ChartXmlReader {
   /**
    * Data cache of the target sheet, assigned in readChartSpace before anything else is read;
    * series references, literal point data, titles, axis titles and number formats are written
    * here. It is null until readChartSpace runs.
    */
   CellSheet cache;
   /**
    * Chart options of the target sheet, assigned together with cache in readChartSpace.
    */
   RangeOverlap chartOptions;

   /**
    * Wraps a series built by readSeries with two flags. complete is set when the series has its
    * own c:shape, and readGroupOptions then skips it when it applies the group-level c:shape.
    * labelled is set when the series has c:dLbls.
    */
   private class SeriesHolder {
      final private CellBorderInfo series;
      private boolean labelled = false;
      private boolean complete = false;

      void markLabelled() { labelled = true; }
      void markComplete() { complete = true; }
      boolean isComplete() { return complete; }
      CellBorderInfo getSeries() { return series; }

      SeriesHolder(CellBorderInfo s) {
         series = s;
      }
   }
   /**
    * Series in plotting order across every group of the chart. readSeries puts a series at its
    * c:order index, growing the vector with null slots when needed, or appends it when it has no
    * usable c:order. readChartGroups then gives each non-null entry its vector index as its order.
    */
   private final Vector orderedSeries = new Vector();
   /**
    * Starts at -1 (set in the constructor). createGroup sets it to the first group's type code,
    * and to 5 once a group of a different type appears. It is passed to setChartType at the end of
    * readChartGroups.
    */
   private short chartKind;
   /**
    * Axis sets (SheetState) in the order readGroupOptions first binds a group to them, with no
    * duplicates. They are used to place sections when the chart has no pie, doughnut or of-pie
    * group.
    */
   private ArrayList chartGroups;
   /**
    * Maps the decimal string of a c:axId value to the axis context bound to it. readGroupOptions
    * fills it. readAxis looks up both the axis's own id and its c:crossAx id here, and throws
    * AssertionError when either is missing.
    */
   private final HashMap axisById = new HashMap();
   /**
    * Sheet being imported into, set by importChart. readShapeAnchors adds pictures to its chart,
    * and its palette turns parsed colours into palette indexes.
    */
   private SheetContext chartTarget;
   /**
    * Workbook handed to every TextPropertiesReader that readTextProperties creates.
    */
   private Workbook locale;
   /**
    * Drawing writer set by importChart. Its workbook translates series formulas and backs every
    * ColorParser and ColorReader.
    */
   private DrawingPartWriter relationships;

   /**
    * chartKind starts at -1 so the first createGroup call adopts that group's type instead of
    * marking the chart as combined.
    */
   public ChartXmlReader() {
     chartKind = -1;
     chartGroups = new ArrayList();
   }

   /**
    * Entry point for one chart part. It stores the drawing writer, target sheet and workbook in
    * fields that later helpers use, parses the part at chartPath, and reads its root element. A
    * part that parses to null returns without changes. Any Exception thrown while reading is
    * printed and swallowed, so a failed import leaves the chart as far as it was filled.
    * AssertionError is an Error, not an Exception, so the one readAxis throws is not caught here.
    */
   public void importChart(DrawingPartWriter drawing, SheetContext context,
                            PackageReader source, String chartPath) {
      try {
         relationships = drawing;
         chartTarget = context;
         // The workbook behind the owning book is found through WorkbookLookup; it is later passed
         // to the text-properties reader.
         locale = WorkbookLookup.find(chartTarget.owner.getBook())
                       .getWorkbook();

         // source.getPart returns the part's content for XmlUtil.parseDocument; a null Document
         // means there is nothing to read.
         Document doc = XmlUtil.parseDocument(source.getPart(chartPath));
         if (doc == null) {
            return;
         }

         readChartSpace(doc.getDocumentElement(), context, source, chartPath);
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Reads the chart-space root. cache and chartOptions must be set first, because readChartBody
    * and the helpers under it write into them. The chart body is read before print settings,
    * chart-area text and shape, user shapes and extLst. The chart-area helpers look for c:txPr and
    * c:spPr directly under the chart space, not under c:chart.
    */
   private void readChartSpace(Element chartSpace, SheetContext sheet,
                                PackageReader source, String chartPath)
   throws CellException {
      cache = (CellSheet)sheet.getCache();
      chartOptions = sheet.getOptions();

      Element style = XmlUtil.getChild(chartSpace, "c:style");
      // The style is set only when c:style carries a val attribute; otherwise the sheet's style is
      // left as it was.
      if (style != null && XmlUtil.hasAttribute(style, "val")) {
         sheet.setStyle(XmlUtil.getIntAttribute(style, "val"));
      }
      // c:pivotSource is not parsed. It is serialized and stored as text through setPivotSource.
      writeSpPrXml(sheet, XmlUtil.getChild(chartSpace, "c:pivotSource"));
      // mc:AlternateContent is kept as serialized text with its default-namespace declarations
      // removed; see writeStyleXml.
      writeStyleXml(sheet, XmlUtil.getChild(chartSpace, "mc:AlternateContent"));
      readChartBody(sheet,
         XmlUtil.getChild(chartSpace, "c:chart"));
      readPrintSettings(sheet.getChart().getPrintSettings(), chartSpace);
      readTextProperties(sheet.getChart().chartArea, chartSpace);
      readShapeFormat(sheet.getChart().chartArea, chartSpace);
      readUserShapes(sheet, chartSpace, source, chartPath);
      readExtLst(sheet, chartSpace, source, chartPath);
   }

   /**
    * Serializes the mc:AlternateContent element and stores the text on the chart with
    * setAlternateContent. A null element leaves the chart unchanged. Errors from the Transformer
    * are printed, and the chart is then left without alternate content.
    */
   private void writeStyleXml(SheetContext sheet, Element style) {
      if (style == null) {
         return;
      }

      StringWriter buf = new StringWriter();
      try {
         Transformer trf = TransformerFactory.newInstance()
                              .newTransformer();

         trf.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");

         trf.transform(new DOMSource(style),
                             new StreamResult(buf));

         String str = buf.toString();
         // Remove xml declaration string
         int pos = str.indexOf("?>");
         // pos + 2 skips the two characters of "?>", so the stored text starts right after the XML
         // declaration.
         str = str.substring(pos+2);

         // Strip every default spreadsheetml namespace declaration
         String token = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
         // The search restarts from the beginning after each cut, so every occurrence of the exact
         // declaration text is removed, however many times the serializer wrote it. Declarations
         // of the same namespace written with other quoting or spacing do not match the token.
         int ix = str.indexOf(token);
         while (ix != -1) {
           str = str.substring(0, ix) + str.substring(ix+token.length());
           ix = str.indexOf(token);
         }
         sheet.getChart().setAlternateContent(str);
       }
       catch (Exception ex) {
         ex.printStackTrace();
       }
   }

   /**
    * Follows the r:id of c:userShapes through the chart part's relationships to a drawing part.
    * The relationship is stored on the chart, and each picture found in that drawing is recorded
    * by readShapeAnchors. Relative-size and absolute-size anchors are both scanned. Errors while
    * reading the drawing part are printed and swallowed.
    */
   private void readUserShapes(SheetContext sheet, Element chartSpace,
                                PackageReader source, String chartPath)
   throws BadArgumentException {
      Element userShapes = XmlUtil.getChild(chartSpace, "c:userShapes");
      if (userShapes == null) {
         return;
      }
      String chartShapeId = XmlUtil.getAttribute(userShapes, "r:id");
      // The relationships of the chart part itself, derived from the chart's own path, resolve the
      // r:id.
      String shapeRels = XlsxWorkbookReader.relsPathFor(chartPath);
      Hashtable rels = DrawingPartWriter.readRelationships(source, shapeRels);
      Relationship relationship = (Relationship)rels.get(chartShapeId);
      sheet.getChart()
           .setUserShapes(relationship);

      // chartPath is reused from here on to hold the path of the user-shapes drawing part, and
      // shapeRels to hold that part's relationships path.
      chartPath = PartPaths.resolveTarget(relationship.getTarget());
      shapeRels = XlsxWorkbookReader.relsPathFor(chartPath);

      if (chartPath != null) {
         try {
            Document doc = XmlUtil.parseDocument(source.getPart(chartPath));
            if (doc == null) {
               return;
            }

            // The drawing part's own relationships are what the r:embed ids of its pictures refer
            // to.
            Hashtable shapes = DrawingPartWriter.readRelationships(source, shapeRels);
            Element drawing = doc.getDocumentElement();
            // Relative-size anchors are read before absolute-size anchors, so pictures are added
            // in that grouping rather than in document order.
            readShapeAnchors(XmlUtil.getChildren(drawing, "cdr:relSizeAnchor"), shapes);
            readShapeAnchors(XmlUtil.getChildren(drawing, "cdr:absSizeAnchor"), shapes);
         }
         catch (Exception ex) {
            ex.printStackTrace();
         }
      }
   }

   private void readExtLst(SheetContext sheet, Element chartSpace,
                                PackageReader source, String chartPath)
   throws CellException {
      Element extLst = XmlUtil.getChild(chartSpace, "c:extLst");
      if (extLst == null) {
         return;
      }

      StringWriter buf = new StringWriter();
      try {
         Transformer trf = TransformerFactory.newInstance()
                              .newTransformer();
         trf.transform(new DOMSource(extLst),
                             new StreamResult(buf));

         String str = buf.toString();
         // Remove xml declaration string
         int pos = str.indexOf("?>");
         str = str.substring(pos+2);

         sheet.getChart().extLst = str;
       }
       catch (Exception ex) {
         ex.printStackTrace();
       }
   }

   /**
    * Adds one relationship to the chart's picture list for each anchor that holds cdr:pic >
    * cdr:blipFill > a:blip with an r:embed attribute. Non-element nodes and anchors missing any
    * link in that chain are skipped. The relationship is looked up by the r:embed id in the
    * drawing's relationships table.
    */
   private void readShapeAnchors(NodeList anchors, Hashtable shapes) {
      for (int a = 0; a < anchors.getLength(); ++a) {
         Node node = anchors.item(a);
         if (!(node instanceof Element)) {
            continue;
         }

         Element shape = XmlUtil.getChild((Element)node,
                                                          "cdr:pic");
         if (shape == null) {
            continue;
         }

         Element shapeProperties = XmlUtil.getChild(shape, "cdr:blipFill");
         if (shapeProperties == null) {
            continue;
         }

         Element blip = XmlUtil.getChild(shapeProperties, "a:blip");
         if (blip == null
          || !XmlUtil.hasAttribute(blip, "r:embed")) {
            continue;
         }

         Relationship rel = (Relationship)shapes.get(XmlUtil.getAttribute(blip, "r:embed"));
         rel.getTarget();

         chartTarget.getChart().getPictures().add(rel);
      }
   }

   /**
    * Serializes an element verbatim and stores the text on cfg with setXml. It is used for
    * gridlines, drop lines, series lines and high-low lines, whose formatting is kept as raw XML
    * rather than parsed. A null element is ignored, and Transformer errors are printed and leave
    * cfg unchanged.
    */
   private void writeRawXml(Config cfg, Element parent) throws CellException {
      if (parent == null) return;

      StringWriter buf = new StringWriter();
      try {
        Transformer trf = TransformerFactory.newInstance()
                             .newTransformer();
        trf.transform(new DOMSource(parent),
                            new StreamResult(buf));

        String str = buf.toString();
        // Remove xml declaration string
        int pos = str.indexOf("?>");
        str = str.substring(pos+2);

        cfg.setXml(str);
      }
      catch (Exception ex) {
        ex.printStackTrace();
      }
   }

   /**
    * Despite its name, this is called with the c:pivotSource element. The element is serialized
    * without its XML declaration and stored through setPivotSource.
    */
   private void writeSpPrXml(SheetContext sheet, Element parent) throws CellException {
      if (parent == null) return;

      StringWriter buf = new StringWriter();
      try {
         Transformer trf = TransformerFactory.newInstance()
                              .newTransformer();
         trf.transform(new DOMSource(parent),
                             new StreamResult(buf));

         String str = buf.toString();
         // Remove xml declaration string
         int pos = str.indexOf("?>");
         str = str.substring(pos+2);
         sheet.getChart()
              .setPivotSource(str);
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Serializes c:pivotFmts without its XML declaration and stores it through setPivotFormats.
    * Transformer errors are printed and leave the chart unchanged.
    */
   private void writePivotFormatsXml(SheetContext sheet, Element parent) throws CellException {
      if (parent == null) return;

      StringWriter buf = new StringWriter();
      try {
         Transformer trf = TransformerFactory.newInstance()
                              .newTransformer();
         trf.transform(new DOMSource(parent),
                             new StreamResult(buf));

         String str = buf.toString();
         // Remove xml declaration string
         int pos = str.indexOf("?>");
         str = str.substring(pos+2);
         sheet.getChart().setPivotFormats(str);
      }
      catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Reads the children of c:chart in a fixed order: pivot formats, auto-title flag, title, plot
    * area, legend, then the visible-only, blanks, labels-over-max, 3D view and wall settings. Each
    * optional child is applied only when present, so any setting it does not mention keeps the
    * model's existing value.
    */
   private void readChartBody(SheetContext sheet, Element chart)
   throws CellException {
      Element pivotFmts = XmlUtil.getChild(chart, "c:pivotFmts");
      if (pivotFmts != null) {
         writePivotFormatsXml(sheet, pivotFmts);
      }

      Element autoTitleDeleted = XmlUtil.getChild(chart, "c:autoTitleDeleted");
      if (autoTitleDeleted != null) {
         // Any non-zero val deletes the automatic title; a val of 0 leaves it in place.
         int val = XmlUtil.getIntAttribute(autoTitleDeleted, "val");
         if (val != 0) {
           cache.deleteAutoTitle();
         }
      }
      Element title = XmlUtil.getChild(chart, "c:title");
      if (title != null) {
        CellView view = sheet.getChart()
                             .getTitle();
        // "Chart Title" is used as the text only when the c:title has no c:tx child (see
        // readTitle).
        readTitle(view, "Chart Title", title);
        // The cache receives whatever ended up in the title's buffer: the default text, or the
        // reference formula text readTitleText put there.
        cache.setChartTitle(view.getBuffer().toString());
      }
      Element plot = XmlUtil.getChild(chart, "c:plotArea");
      // The plot area is read unconditionally. Series, axes and chart groups all come from here,
      // and readChartGroups also decides the chart kind.
      readChartGroups(sheet
         .getChart().getPlotArea(), plot);

      Element legend = XmlUtil.getChild(chart, "c:legend");
      if (legend != null) {
         Legend leg = sheet.getChart().getLegend();
         // Having a c:legend element at all makes the legend visible; its children then set the
         // position, overlay and formats.
         leg.setVisible(true);
         readLegend(leg, legend);
      }

      Element visible = XmlUtil.getChild(chart, "c:plotVisOnly");
      if (visible != null) {
         sheet.getOptions().setPlotVisibleOnly(XmlUtil.getBooleanAttribute(visible, "val"));
      }

      Element blanksAs = XmlUtil.getChild(chart, "c:dispBlanksAs");
      if (blanksAs != null) {
         String blanks = XmlUtil.getAttribute(blanksAs, "val");
         sheet.getOptions()
              .setDisplayBlanksAs(parseBlanksAs(blanks));
      }

      Element overMax = XmlUtil.getChild(chart, "c:showDLblsOverMax");
      if (overMax != null) {
         boolean val = XmlUtil.getBooleanAttribute(overMax, "val");
         sheet.getChart()
              .showDataLabelsOverMax = val;
      }

      Element view3D = XmlUtil.getChild(chart, "c:view3D");
      if (view3D != null) {
        readView3D(sheet.getChart()
                        .getPlotArea()
                        .getViewSettings(), view3D);
      }

      Element back = XmlUtil.getChild(chart, "c:backWall");
      if (back != null) {
         // The back wall and floor accessors are cast to WallFormat so that readShapeProperties
         // can use their border and area formats.
         readShapeProperties((WallFormat)sheet.getChart().getPlotArea()
            .getBackWall(), back);
      }
      Element floor = XmlUtil.getChild(chart, "c:floor");
      if (floor != null) {
         readShapeProperties((WallFormat)sheet.getChart().getPlotArea()
            .getFloor(), floor);
      }
   }

   /**
    * Fills a title view from a c:title element: manual layout, overlay flag, text or text
    * reference, then shape format. The overlay flag changes only when c:overlay carries a val.
    */
   private void readTitle(CellView view, String defaultTitle, Element title) {
      readLayout(view, title);

      Element overlay = XmlUtil.getChild(title, "c:overlay");
      if (overlay != null
       && XmlUtil.hasAttribute(overlay, "val")) {
         view.overlay = XmlUtil.getBooleanAttribute(overlay, "val");
      }
      readTitleText(view, title);
      readShapeFormat(view, title);
      // The default text is applied last and only when there is no c:tx, so explicit or linked
      // text always wins. Axis titles pass null and keep what readTitleText set.
      if (XmlUtil.getChild(title, "c:tx") == null
       && defaultTitle != null) {
        view.setText(defaultTitle);
      }
   }

   /**
    * Maps c:dispBlanksAs to a code: gap 0, zero 1, span 2, case-insensitive. Null or any other
    * value also yields 0.
    */
   private short parseBlanksAs(String mode) {
      if (mode != null) {
         if (mode.equalsIgnoreCase("gap")) return 0;
         if (mode.equalsIgnoreCase("zero")) return 1;
         if (mode.equalsIgnoreCase("span")) return 2;
      }
      return 0;
   }

   /**
    * Reads c:printSettings under the chart space; page margins are read before page setup. When
    * the element is absent, settings is untouched.
    */
   private void readPrintSettings(PrintSettings settings, Element chart)
   throws BadArgumentException {
      Element printSettings = XmlUtil.getChild(chart, "c:printSettings");
      if (printSettings == null) {
         return;
      }

      readPageMargins(settings, printSettings);
      readPageSetup(settings, printSettings);
   }

   /**
    * Each margin attribute (b, l, r, t, header, footer) is copied as a double only when present,
    * so absent margins keep their current values.
    */
   private void readPageMargins(PrintSettings settings, Element printSettings) {
      Element margins = XmlUtil.getChild(printSettings, "c:pageMargins");
      if (margins == null) {
         return;
      }

      if (XmlUtil.hasAttribute(margins, "b")) {
         settings.setBottomMargin(XmlUtil.getDoubleAttribute(margins, "b"));
      }
      if (XmlUtil.hasAttribute(margins, "l")) {
         settings.setLeftMargin(XmlUtil.getDoubleAttribute(margins, "l"));
      }
      if (XmlUtil.hasAttribute(margins, "r")) {
         settings.setRightMargin(XmlUtil.getDoubleAttribute(margins, "r"));
      }
      if (XmlUtil.hasAttribute(margins, "t")) {
         settings.setTopMargin(XmlUtil.getDoubleAttribute(margins, "t"));
      }
      if (XmlUtil.hasAttribute(margins, "header")) {
         settings.setHeaderMargin(XmlUtil.getDoubleAttribute(margins, "header"));
      }
      if (XmlUtil.hasAttribute(margins, "footer")) {
         settings.setFooterMargin(XmlUtil.getDoubleAttribute(margins, "footer"));
      }
   }

   private void readPageSetup(PrintSettings settings, Element printSettings)
   throws BadArgumentException {
      Element pageSetup= XmlUtil.getChild(printSettings, "c:pageSetup");
      if (pageSetup== null) {
         return;
      }

      // paperSize is narrowed to short. A value above 32767 would wrap around to a negative
      // number.
      if (XmlUtil.hasAttribute(pageSetup, "paperSize")) {
         settings.setPaperSize((short)XmlUtil.getIntAttribute(pageSetup, "paperSize"));
      }
      if (XmlUtil.hasAttribute(pageSetup, "firstPageNumber")) {
         settings.setFirstPageNumber(XmlUtil.getIntAttribute(pageSetup, "firstPageNumber"));
      }
      if (XmlUtil.hasAttribute(pageSetup, "orientation")) {
         // Any orientation other than "portrait" (ignoring case) counts as landscape. For example
         // "landscape" and "default" both set landscape to true.
         boolean landscape = !XmlUtil.getAttribute(pageSetup, "orientation").equalsIgnoreCase("portrait");
         settings.setLandscape(landscape);
      }
      if (XmlUtil.hasAttribute(pageSetup, "blackAndWhite")) {
         settings.setBlackAndWhite(XmlUtil.getBooleanAttribute(pageSetup, "blackAndWhite"));
      }
      if (XmlUtil.hasAttribute(pageSetup, "useFirstPageNumber")) {
         settings.setUseFirstPageNumber(XmlUtil.getBooleanAttribute(pageSetup, "useFirstPageNumber"));
      }
      if (XmlUtil.hasAttribute(pageSetup, "horizontalDpi")) {
         // The DPI values are narrowed to short and written straight to the fields, without a
         // setter.
         settings.horizontalDpi = (short)XmlUtil.getIntAttribute(pageSetup, "horizontalDpi");
      }
      if (XmlUtil.hasAttribute(pageSetup, "verticalDpi")) {
         settings.verticalDpi = (short)XmlUtil.getIntAttribute(pageSetup, "verticalDpi");
      }
      if (XmlUtil.hasAttribute(pageSetup, "copies")) {
         settings.setCopies(XmlUtil.getIntAttribute(pageSetup, "copies"));
      }
   }

   /**
    * Reads layout, per-entry formats, position, overlay, text properties and shape format of the
    * legend. Each c:legendEntry is matched to a legend entry by its c:idx, or by its position
    * among the entries when c:idx is missing.
    */
   private void readLegend(Legend legend, Element legendXml) {
      readLayout(legend, legendXml);

      // Read separate properties for legend key entries.
      NodeList entries = XmlUtil.getChildren(legendXml, "c:legendEntry");
      if (entries != null) {
         for (int e=0; e < entries.getLength(); ++e) {
            Element index = XmlUtil.getChild((Element)(entries.item(e)), "c:idx");
            // Example: a second c:legendEntry without c:idx uses entry 1, while one with c:idx
            // val=4 uses entry 4 wherever it appears.
            int idx = index != null ? XmlUtil.getIntAttribute(index, "val") : e;
            // readGridlines is reused for legend entries because it reads the c:delete flag and
            // the text properties that an entry carries. It returns at once when getEntry gives
            // null.
            readGridlines(legend.getEntry(idx), (Element)(entries.item(e)));
         }
      }

      Element pos= XmlUtil.getChild(legendXml, "c:legendPos");
      if (pos != null && XmlUtil.hasAttribute(pos, "val")) {
         legend.setPosition(parseLegendPosition(XmlUtil.getAttribute(pos, "val")));
      }

      Element overlay = XmlUtil.getChild(legendXml, "c:overlay");
      if (overlay != null && XmlUtil.hasAttribute(overlay, "val")) {
         legend.overlay = XmlUtil.getBooleanAttribute(overlay, "val");
      }
      readTextProperties(legend, legendXml);
      readShapeFormat(legend, legendXml);
   }

   /**
    * Maps c:legendPos to a code: b 0, tr 1, t 2, r 3, l 4. A missing or unrecognised value gives
    * 0, the same as b.
    */
   private short parseLegendPosition(String val) {
      if (val != null) {
         if (val.equalsIgnoreCase("b")) return 0;
         if (val.equalsIgnoreCase("l")) return 4;
         if (val.equalsIgnoreCase("r")) return 3;
         if (val.equalsIgnoreCase("t")) return 2;
         if (val.equalsIgnoreCase("tr")) return 1;
         if (val.equalsIgnoreCase("r")) return 3;
      }
      return 0;
   }

   /**
    * Walks the direct children of c:plotArea in document order. Chart-group elements create a
    * section and a Block, then readGroupOptions binds their axis ids. Axis elements are finished
    * by readAxis, which needs those ids, so axes must come after the group that lists them. A
    * c:dTable sets the workbook's shape properties. After the walk, series orders are assigned,
    * groups are arranged, sections are placed, and the chart type is set.
    */
   private void readChartGroups(Worksheet chart, Element plot)
   throws CellException {
      readLayout(chart.frame, plot);
      readShapeFormat(chart.frame, plot);
      ArrayList exploded = new ArrayList(2);
      // has3D never goes back to false. Once a 3D group is seen, it and every later group get
      // set3D(true), while earlier flat groups keep false.
      boolean has3D = false;
      // Declared but never read.
      int catAxis = -1;

      NodeList groups = plot.getChildNodes();
      // Despite its name, this becomes true once any earlier axis reports group GROUP_VALUE_AXIS.
      // readAxis then treats later axes of that group as belonging to a non-primary axis set.
      boolean hasDateAxis = false;
      for (int g=0; g < groups.getLength(); ++g) {
         Node node = groups.item(g);
         if (!(node instanceof Element)) {
            continue;
         }
         Block group = null;
         Element groupXml = (Element)node;
         int useZ = 0;
         String elem = node.getNodeName();
         // Each chart-group element gets a new section and a Block with a type code: bar 0, line
         // and stock 1, area 2, pie 6, doughnut 7, scatter 8, bubble 9, of-pie 10, radar 11,
         // surface 13. A 3D variant uses the same code as its flat form and only sets has3D.
         if ("c:bar3DChart".equals(elem)) {
            has3D = true;
            group = createGroup(chart.newSection(0),
                                    (short)0);
         }
         else if ("c:barChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)0);
         }
         else if ("c:area3DChart".equals(elem)) {
            has3D = true;
            group = createGroup(chart.newSection(0),
                                    (short)2);
         }
         else if ("c:areaChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)2);
         }
         else if ("c:bubbleChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)9);
         }
         else if ("c:doughnutChart".equals(elem)) {
            // Pie, doughnut and of-pie sections are collected in exploded. After the loop, the
            // first two of them are placed as sections 0 and 1 instead of the axis sets.
            SheetState chartSet = chart.newSection(0);
            group = createGroup(chartSet,
                                    (short)7);
            exploded.add(chartSet);
         }
         else if ("c:line3DChart".equals(elem)) {
            has3D = true;
            group = createGroup(chart.newSection(0),
                                    (short)1);
         }
         else if ("c:lineChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)1);
         }
         else if ("c:ofPieChart".equals(elem)) {
            SheetState chartSet = chart.newSection(0);
            group = createGroup(chartSet,
                                    (short)10);
            exploded.add(chartSet);
         }
         else if ("c:pie3DChart".equals(elem)) {
            has3D = true;
            SheetState chartSet = chart.newSection(0);
            group = createGroup(chartSet,
                                    (short)6);
            exploded.add(chartSet);
         }
         else if ("c:pieChart".equals(elem)) {
            SheetState chartSet = chart.newSection(0);
            group = createGroup(chartSet,
                                    (short)6);
            exploded.add(chartSet);
         }
         else if ("c:radarChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)11);
         }
         else if ("c:scatterChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)8);
         }
         else if ("c:stockChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)1);
            // Stock charts are built as type-1 groups, with useStockStyle applied after their
            // options have been read.
            useZ = 1;
         }
         else if ("c:surfaceChart".equals(elem)) {
            group = createGroup(chart.newSection(0),
                                    (short)13);
         }
         else if ("c:surface3DChart".equals(elem)) {
            has3D = true;
            group = createGroup(chart.newSection(0),
                                    (short)13);
         }

         else if ("c:catAx".equals(elem)) {
            // Each axis kind passes its AXIS_* code to readAxis. The returned axis's group decides
            // whether later axes see hasDateAxis as true.
            ChartContext2 axis = readAxis(AXIS_CATEGORY, hasDateAxis, groupXml);
            if (axis.getGroup() == GROUP_VALUE_AXIS) hasDateAxis = true;
         }
         else if ("c:valAx".equals(elem)) {
           ChartContext2 axis = readAxis(AXIS_VALUE, hasDateAxis, groupXml);
           if (axis.getGroup() == GROUP_VALUE_AXIS) hasDateAxis = true;
         }
         else if ("c:dateAx".equals(elem)) {
            ChartContext2 axis = readAxis(AXIS_DATE, hasDateAxis, groupXml);
            if (axis.getGroup() == GROUP_VALUE_AXIS) hasDateAxis = true;
         }
         else if ("c:serAx".equals(elem)) {
            ChartContext2 axis = readAxis(AXIS_SERIES, hasDateAxis, groupXml);
            if (axis.getGroup() == GROUP_VALUE_AXIS) hasDateAxis = true;
         }
         else if ("c:dTable".equals(elem)) {
            // A data table's c:spPr is applied to chart.workbook's border and area formats.
            readShapeProperties(chart.workbook, groupXml);
         }
         if (group != null) {
            // set3D receives the running has3D value, so it reflects this and any earlier 3D
            // group.
            group.set3D(has3D);
            readGroupOptions(chart, group, groupXml);
            if (useZ != 0) {
               group.useStockStyle();
            }
         }
      }
      // Gives each series its index in orderedSeries as its order. Null slots, left where a
      // c:order pointed past the series read so far, are skipped. A CellException from one series
      // is ignored so the rest still get an order. For example, series A with c:order 1 and series
      // B with c:order 0 end up as orders 1 and 0.
      for (int s = 0; s < orderedSeries.size(); ++s) {
        try {
         CellBorderInfo ser = (CellBorderInfo)orderedSeries.get(s);
         if (ser != null) {
            ser.setOrder(s);
         }
        }
        catch (CellException ex) {}
      }
      chart.arrangeGroups();
      cache.refreshLayout();
      // When pie-like groups exist, at most the first two go to slots 0 and 1, and chartGroups is
      // not used at all. Otherwise every axis set goes to slot 0 if primary, or 1 if not, in the
      // order readGroupOptions first met them.
      if (exploded.size() > 0) {
         chart.setSection((SheetState)exploded.get(0), 0);
         if (exploded.size() > 1) {
            chart.setSection((SheetState)exploded.get(1), 1);
         }
      }
      else {
         for (int b = 0; b < chartGroups.size(); ++b) {
            SheetState chartSet = (SheetState)chartGroups.get(b);
            chart.setSection(chartSet,
               chartSet.isPrimary() ? 0 : 1);
         }
      }
      // chartKind is -1 here only if the plot area held no chart-group element.
      chartTarget.getChart().setChartType(chartKind, false, true);
   }

   /**
    * Axis kind codes passed to readAxis and on to setAxisType. readAxis's final switch uses the
    * same values 0 to 3 as literals.
    */
   static int AXIS_CATEGORY = 0;
   static int AXIS_VALUE = 1;
   static int AXIS_DATE = 2;
   static int AXIS_SERIES = 3;

   static int SHAPE_BOX = 0;

   /**
    * Values compared with ChartContext2.getGroup() in readChartGroups and readAxis.
    */
   static int GROUP_VALUE_AXIS = 1;
   static int GROUP_DATE_AXIS = 2;

   /**
    * Tracks chartKind and may replace the requested type before creating the Block. The first
    * group's type becomes chartKind, and any later group with a different type makes it 5. While
    * chartKind is 5, types outside 0 to 3 are replaced by 0; if the previous kind was also 0,
    * chartKind goes back to 0. Example: bar (0) then pie (6) gives chartKind 5, then the pie type
    * becomes 0, which equals the previous kind, so chartKind ends as 0 and a type-0 Block is
    * created.
    */
   private Block createGroup(SheetState chart, short type) {
      short previous = chartKind;
      if (type != previous) {
         if (chartKind == -1) {
            chartKind = type;
         }
         else {
            // 5 marks a combination of different chart types
            chartKind = 5;
         }
      }
      if (chartKind == 5
       && !isBasicGroupType(type)) {
         type = 0;
         if (type == previous) {
            chartKind = type;
         }
      }
      return chart.createGroup(type);
   }

   /**
    * True for the type codes 0, 1, 2 and 3 (bar, line, area, and 3). createGroup keeps these
    * unchanged in a chart that mixes types.
    */
   public static boolean isBasicGroupType(short ret) {
       return ret == 0
          || ret == 1
          || ret == 2
          || ret == 3;
   }

   /**
    * Reads one chart-group element into its Block. In order, it binds the group's axis ids, reads
    * its series, applies the group-level shape to series without their own, then copies each
    * optional option element. type is read before c:barDir can change the Block to type 4, so
    * every later check in this method sees the type createGroup chose. Finally the group and its
    * axis set are linked in both directions.
    */
   private void readGroupOptions(Worksheet chart, Block group, Element groupXml)
   throws CellException {
      short type = group.getChartType();
      int axis = 0;
      SheetState axisSet = null;
      ArrayList seriesList = new ArrayList();
      // Default gap width
      group.setGapWidth(150);

      // Map each axis id to the matching axis of the group's axis set
      NodeList axes = XmlUtil.getChildren(groupXml, "c:axId");
      if (axes != null) {
         for (int a = 0; a < axes.getLength(); ++a) {
            int id = XmlUtil.getIntAttribute((Element)(axes.item(a)), "val");

            ChartContext2 secondaryPrimary;
            // The first c:axId picks the axis set. If that id was already bound (another group
            // listed it first), that group's axis set is reused; otherwise a new section is made.
            // Its first axis is bound to the id, the second id to the second axis, and every id
            // after that to the third axis. Groups that share an axis id therefore share an axis
            // set.
            if (axis == 0) {
               axisSet = axisById.get(String.valueOf(id)) != null?
                  ((ChartContext2)(axisById.get(String.valueOf(id))))
                  .getAxisSet() : chart.newSection(0);
               if (!chartGroups.contains(axisSet)) {
                  chartGroups.add(axisSet);
               }
               secondaryPrimary = axisSet.getFirstAxis();
            }
            else if(axis != 1){
              secondaryPrimary = axisSet.getThirdAxis();
            }
            else {
              secondaryPrimary = axisSet.getSecondAxis();
            }
            // Rebinding happens even when the id was already present, so the last group that lists
            // an id decides which axis context readAxis will see for it.
            axisById.put(String.valueOf(id), secondaryPrimary);
            ++axis;
         }
      }

      NodeList series = XmlUtil.getChildren(groupXml, "c:ser");
      if (series != null) {
         for (int s=0; s < series.getLength(); ++s) {
            // Each series is appended to the chart by readSeries and also added to this group's
            // Block, in document order.
            SeriesHolder ser = readSeries(chart, (Element)(series.item(s)));
            seriesList.add(ser);
            group.addSeries(ser.getSeries());
         }
      }
      // Group-level c:shape runs after all series are read, and only on series that did not set
      // their own c:shape. If several c:shape elements exist, each one is applied in turn, so the
      // last one wins.
      NodeList shapes = XmlUtil.getChildren(groupXml, "c:shape");
      if (shapes != null) {
         for (int s = 0; s < shapes.getLength(); ++s) {
           int shape = parseShapeType(XmlUtil.getAttribute((Element)(shapes.item(s)), "val"));
           for (Object next : seriesList) {
             SeriesHolder ser = (SeriesHolder)next;
             if (!ser.isComplete()) {
               applyShapeType(ser.getSeries(), shape);
             }
           }
         }
      }

      Element varyColors = XmlUtil.getChild(groupXml, "c:varyColors");
      if (varyColors != null) {
         boolean vary = XmlUtil.getBooleanAttribute(varyColors, "val");
         group.setVaryColors(vary);
      }

      Element radarStyle = XmlUtil.getChild(groupXml, "c:radarStyle");
      if (radarStyle != null) {
         int radar = parseRadarStyle(XmlUtil.getAttribute(radarStyle, "val"));
         group.radarStyle = (radar);
      }

      Element wireframe = XmlUtil.getChild(groupXml, "c:wireframe");
      if (wireframe != null) {
         boolean wire = XmlUtil.getBooleanAttribute(wireframe, "val");
         group.wireframe = wire;
      }

      Element dropLines= XmlUtil.getChild(groupXml, "c:dropLines");
      if (dropLines != null) {
         writeRawXml((group.getDropLines()).getLineFormat(), dropLines);
      }

      Element gapDepth= XmlUtil.getChild(groupXml,"c:gapDepth");
      if (gapDepth != null) {
         group.setGapDepth(XmlUtil.getIntAttribute(gapDepth, "val"));
      }

      // Grouping handling depends on the type chosen in createGroup. For types other than 0 and 4,
      // only percentStacked and stacked have an effect. For 0 and 4, standard also sets standard
      // grouping. percentStacked falls through, so it sets both percent and stacked. clustered,
      // and any missing or unknown value, changes nothing.
      Element grouping= XmlUtil.getChild(groupXml, "c:grouping");
      if (grouping != null) {
        if (type != 4
         && type != 0) {
          switch(parseGrouping(XmlUtil.getAttribute(grouping, "val"))) {
          case 1:
             group.setPercent(true);
          // Drop through!
          case 2:
             group.setStacked(true);
             break;
          default:
            break;
          }
        }
        else {
          switch (parseGrouping(XmlUtil.getAttribute(grouping, "val"))) {
          case 1:
             group.setPercent(true);
          // Drop through!
          case 2:
             group.setStacked(true);
             break;
          case 3:
            group.setStandardGrouping(true);
            break;
          case 4:
            group.setStandardGrouping(false);
            break;
          default:
            break;
          }
        }
      }

      Element direction =XmlUtil.getChild(groupXml, "c:barDir");
      if (direction != null) {
         int dir = parseBarDirection(XmlUtil.getAttribute(direction, "val"));
         // A bar direction of "bar", or a missing or unknown val, turns the Block into type 4;
         // "col" leaves the type unchanged.
         if (dir == BAR_DIR_BAR) group.setChartType((short)4);
      }

      Element gapWidth= XmlUtil.getChild(groupXml, "c:gapWidth");
      if (gapWidth != null) {
         group.setGapWidth(XmlUtil.getIntAttribute(gapWidth, "val"));
      }

      Element overlap = XmlUtil.getChild(groupXml, "c:overlap");
      if (overlap != null) {
         // The overlap is stored negated, so c:overlap val=25 becomes setOverlap(-25) and val=-40
         // becomes 40.
         group.setOverlap(-XmlUtil.getIntAttribute(overlap, "val"));
      }

      Element serAxis = XmlUtil.getChild(groupXml, "c:serLines");
      if (serAxis != null) {
         writeRawXml((group.getSeriesLines()).getLineFormat(), serAxis);
      }

      Element bubbleScale = XmlUtil.getChild(groupXml, "c:bubbleScale");
      if (bubbleScale != null) {
         group.setBubbleScale(XmlUtil.getIntAttribute(bubbleScale, "val"));
      }

      Element firstAngle= XmlUtil.getChild(groupXml, "c:firstSliceAng");
      if (firstAngle!= null) {
         group.setFirstSliceAngle(XmlUtil.getIntAttribute(firstAngle, "val"));
      }

      Element holeSize = XmlUtil.getChild(groupXml, "c:holeSize");
      if (holeSize != null) {
         group.setHoleSize(XmlUtil.getIntAttribute(holeSize, "val"));
      }

      Element hiloLines = XmlUtil.getChild(groupXml, "c:hiLowLines");
      if (hiloLines != null) {
         writeRawXml((group.getHighLowLines()).getLineFormat(), hiloLines);
      }

      Element upDownBars = XmlUtil.getChild(groupXml, "c:upDownBars");
      if (upDownBars != null) {
         readUpDownBars(group, upDownBars);
      }

      Element secondPie= XmlUtil.getChild(groupXml, "c:custSplit");
      if (secondPie != null) {
         readSecondPie(group, secondPie);
      }

      Element ofPieType = XmlUtil.getChild(groupXml, "c:ofPieType");
      if (ofPieType != null) {
         // Only "pie" gives false; "bar", a missing value or an unknown value marks the group as
         // bar-of-pie.
         group.setBarOfPie(parseOfPieKind(XmlUtil.getAttribute(ofPieType, "val")) == OF_PIE_BAR);
      }

      Element secondaryPieSize = XmlUtil.getChild(groupXml, "c:secondPieSize");
      if (secondaryPieSize != null) {
         group.setSecondPieSize(XmlUtil.getIntAttribute(secondaryPieSize, "val"));
      }
      // splitType stays -1 when there is no c:splitType, and c:splitPos is then ignored by the
      // switch below. An "auto" split type only turns on auto-split and is not passed to
      // setSplitType.
      short splitType = -1;
      Element splitTypeElem = XmlUtil.getChild(groupXml, "c:splitType");
      if (splitTypeElem != null) {
         splitType = parseSplitType(XmlUtil.getAttribute(splitTypeElem, "val"));
         if (splitType == SPLIT_AUTO) {
            group.setAutoSplit(true);
         }
         else {
            group.setSplitType(splitType);
         }
      }
      Element splitPos = XmlUtil.getChild(groupXml, "c:splitPos");
      if (splitPos != null) {
        // The split position is read in the unit implied by the split type: an int for cust (1)
        // and percent (2), a double for pos (3). The val type (4), auto (0) and no split type all
        // take the default branch and drop the position.
        switch (splitType) {
        // Custom
        case 1:
          group.setCustomSplitPos(XmlUtil.getIntAttribute(splitPos, "val"));
          break;

          // Percentage
        case 2:
          group.setPercentSplitPos(XmlUtil.getIntAttribute(splitPos, "val"));
          break;

          // Position
        case 3:
          group.setSplitPosition(XmlUtil.getDoubleAttribute(splitPos, "val"));
          break;

        default:
          break;
        }
      }

      // axisSet is null only when the group had no c:axId. Such a group is then linked to no axis
      // set.
      if (axisSet != null) {
         group.setAxisSet(axisSet);
         axisSet.addGroup(group);
      }
   }

   /**
    * Codes returned by parseBarDirection; only BAR_DIR_BAR is tested.
    */
   static int BAR_DIR_BAR = 0;
   static int BAR_DIR_COLUMN = 1;

   /**
    * Codes returned by parseOfPieKind; readGroupOptions compares the result with OF_PIE_BAR.
    */
   static int OF_PIE_BAR = 0;
   static int OF_PIE_PIE = 1;

   /**
    * Codes returned by parseSplitType. readGroupOptions's c:splitPos switch uses the same values 1
    * to 3 as literals.
    */
   static int  SPLIT_AUTO = 0;
   static int  SPLIT_CUST = 1;
   static int  SPLIT_PERCENT = 2;
   static int  SPLIT_POS = 3;
   static int  SPLIT_VAL = 4;

   /**
    * Maps c:splitType to a SPLIT_* code, ignoring case. A missing or unknown value gives
    * SPLIT_AUTO, which readGroupOptions turns into setAutoSplit(true).
    */
   private short parseSplitType(String type) {
      if (type != null) {
        if (type.equalsIgnoreCase("auto")) return (short)SPLIT_AUTO;
        if (type.equalsIgnoreCase("cust")) return (short)SPLIT_CUST;
        if (type.equalsIgnoreCase("percent")) return (short)SPLIT_PERCENT;
        if (type.equalsIgnoreCase("pos")) return (short)SPLIT_POS;
        if (type.equalsIgnoreCase("val")) return (short)SPLIT_VAL;
      }
      return (short)SPLIT_AUTO;
   }

   /**
    * Maps c:radarStyle to a code: filled 0, marker 1, standard 2. A missing or unknown value gives
    * 0, the same as filled.
    */
   private int parseRadarStyle(String type) {
      if (type != null) {
        if (type.equalsIgnoreCase("filled")) return 0;
        if (type.equalsIgnoreCase("marker")) return 1;
        if (type.equalsIgnoreCase("standard")) return 2;
      }
      return 0;
   }

   /**
    * Maps c:ofPieType: pie gives OF_PIE_PIE; bar, missing or unknown give OF_PIE_BAR.
    */
   private int parseOfPieKind(String val) {
      if (val != null) {
        if (val.equalsIgnoreCase("bar")) return OF_PIE_BAR;
        if (val.equalsIgnoreCase("pie")) return OF_PIE_PIE;
      }
      return OF_PIE_BAR;
   }

   /**
    * Maps a c:shape value to a code: box 0, cone 1, coneToMax 2, cylinder 3, pyramid 4,
    * pyramidToMax 5. A missing or unknown value gives 0, the same as box.
    */
   private int parseShapeType(String mode) {
      if (mode != null) {
        if (mode.equalsIgnoreCase("box")) return 0;
        if (mode.equalsIgnoreCase("cone")) return 1;
        if (mode.equalsIgnoreCase("coneToMax")) return 2;
        if (mode.equalsIgnoreCase("cylinder")) return 3;
        if (mode.equalsIgnoreCase("pyramid")) return 4;
        if (mode.equalsIgnoreCase("pyramidToMax")) return 5;
      }
      return 0;
   }

   /**
    * Turns a shape code from parseShapeType into taper and type settings on the series. Traced:
    * cone gives taper 100 and type 4; coneToMax and cylinder give taper 1 and type 48; pyramid
    * sets only type 48; pyramidToMax gives taper 1 and type 4. Box (0), and any code not listed,
    * leaves the series as it is. Case 6 is never produced by parseShapeType.
    */
   private void applyShapeType(CellBorderInfo series, int mode)
   {
     switch (mode) {
       case 1: { // 1: cone
         series.setShapeTaper(100);
         series.setShapeType(4);
         break;
       }

       case 2: // 2: coneToMax
       case 3: // 3: cylinder
       {
         series.setShapeTaper(1);
         series.setShapeType(48);
         break;
       }

       case 4: // 4: pyramid
       {
         series.setShapeType(48);
         break;
       }

       case 5: // 5: pyramidToMax
       case 6:
       {
         series.setShapeTaper(1);
         series.setShapeType(4);
         break;
       }

       default:
          // 0: box keeps the default style
          break;

     }
   }

   /**
    * Maps c:barDir: "col" gives BAR_DIR_COLUMN; "bar", a missing value or an unknown value give
    * BAR_DIR_BAR.
    */
   private int parseBarDirection(String val) {
      if (val != null) {
        if (val.equalsIgnoreCase("bar")) return BAR_DIR_BAR;
        if (val.equalsIgnoreCase("col")) return BAR_DIR_COLUMN;
      }
      return BAR_DIR_BAR;
   }

   /**
    * Maps c:grouping: clustered 0, percentStacked 1, stacked 2, standard 3, ignoring case. A
    * missing or unknown value gives 0, which readGroupOptions treats like clustered.
    */
   private int parseGrouping(String val) {
      if (val != null) {
        if (val.equalsIgnoreCase("clustered")) return 0;
        if (val.equalsIgnoreCase("percentStacked")) return 1;
        if (val.equalsIgnoreCase("stacked")) return 2;
        if (val.equalsIgnoreCase("standard")) return 3;
      }
      return 0;
   }

   private void readSecondPie(Block group, Element secondPie) {
      Element secondPiePt = XmlUtil.getChild(secondPie, "c:secondPiePt");
      // The point index comes from the c:secondPiePt child of c:custSplit.
      int pt = XmlUtil.getIntAttribute(secondPiePt, "val");
      group.setSecondPiePoint(pt);
   }

   /**
    * Turns up/down bars on for the group. Then the up bars and down bars are each marked visible
    * and given the shape fill of their own element.
    */
   private void readUpDownBars(Block group, Element upDown) {
      group.setUpDownBars(true);
      Element up = XmlUtil.getChild(upDown, "c:upBars");
      readLayoutItem((UpDownBar)group.getUpBars(), up);

      Element down = XmlUtil.getChild(upDown, "c:downBars");
      readLayoutItem((UpDownBar)group.getDownBars(), down);
   }

   /**
    * Marks the item visible before reading its c:spPr. An item whose element has no c:spPr is
    * still made visible.
    */
   private void readLayoutItem(LayoutState.Item item, Element xml) {
      item.setVisible(true);
      readShapeFill((SelectableShape)item, xml);
   }

   /**
    * Appends a new series column to the chart, then reads the c:ser children in document order,
    * matching element names without regard to case. Categories and x values share readCategories,
    * values and y values share readValues. A usable c:order places the series in orderedSeries;
    * otherwise it is appended at the end. The holder returned carries the flags that
    * readGroupOptions checks.
    */
   private SeriesHolder readSeries(Worksheet chart, Element seriesXml)
   throws CellException {
      CellBorderInfo series = chart.appendColumn();

      SeriesHolder ser = new SeriesHolder(series);

      boolean addOrder = true;
      NodeList entries = seriesXml.getChildNodes();
      for (int e=0; e < entries.getLength(); ++e) {
         Node node = entries.item(e);
         if (!(node instanceof Element)) {
            continue;
         }
         Element entryXml = (Element)node;

         String value = node.getNodeName();
         if (value.equalsIgnoreCase("c:idx")) {
            // c:idx sets the series' index; the cache calls below use getSeriesNumber instead.
            series.setIndex(XmlUtil.getIntAttribute(entryXml, "val"));
         }
         else if (value.equalsIgnoreCase("c:cat")) {
            readCategories(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:xVal")) {
            readCategories(series, entryXml);
         }
         else if(value.equalsIgnoreCase("c:order")) {
            int order = XmlUtil.getIntAttribute(entryXml, "val");
            // Only an order from 0 up to one less than the number of c:ser elements in the whole
            // plot area is accepted; an order outside that range falls back to appending. Example:
            // with 3 series in total, c:order values 0, 1 and 2 are placed directly, and a value
            // of 5 is appended.
            if (order >= 0 && order < countPlotSeries(seriesXml)) {
               if (order >= orderedSeries.size()) {
                  // setSize fills the gap with nulls, which readChartGroups skips when it assigns
                  // orders.
                  orderedSeries.setSize(order+1);
               }
               orderedSeries.set(order, series);
               addOrder = false;
            }
         }
         else if (value.equalsIgnoreCase("c:val")) {
            readValues(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:yVal")) {
            readValues(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:tx")) {
            readSeriesName(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:dLbls")) {
           readDataLabels(series, entryXml);
           // The holder is marked labelled only after the data labels have been read.
           ser.markLabelled();
         }
         else if (value.equalsIgnoreCase("c:errBars")) {
           readErrorBars(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:trendline")) {
           readTrendline(series.getTrendLine(), entryXml);
         }
         else if (value.equalsIgnoreCase("c:invertIfNegative")) {
           series.setInvertIfNegative(XmlUtil.getBooleanAttribute(entryXml, "val"));
         }
         else if (value.equalsIgnoreCase("c:bubbleSize")) {
           readBubbleSizes(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:bubble3D")) {
           series.bubble3D = XmlUtil.getBooleanAttribute(entryXml, "val");
         }
         else if (value.equalsIgnoreCase("c:marker")) {
           // Marker settings go to the marker entry chosen by this series' number.
           readMarker(series.markers, entryXml, series.getSeriesNumber());
         }
         else if (value.equalsIgnoreCase("c:explosion")) {
            series.setExplosion(XmlUtil.getIntAttribute(entryXml, "val"));
         }
         else if (value.equalsIgnoreCase("c:dPt")) {
           readDataPoint(series, entryXml);
         }
         else if (value.equalsIgnoreCase("c:shape")) {
           applyShapeType(series,
             parseShapeType(XmlUtil.getAttribute(entryXml, "val")));
           // Marking the holder complete keeps readGroupOptions from overwriting this shape with
           // the group-level c:shape.
           ser.markComplete();
         }
         else if (value.equalsIgnoreCase("c:spPr")) {
           // The whole c:ser element is passed, not the c:spPr, because readShapeFill looks up the
           // c:spPr child itself.
           readShapeFill(series.getFormat(), seriesXml);
         }
         else if (value.equalsIgnoreCase("c:smooth")) {
           series.setSmooth(XmlUtil.getBooleanAttribute(entryXml, "val"));
         }
      }
      // Series with no c:order, or one out of range, go after every series already in the vector,
      // including any null slots.
      if (addOrder) {
        orderedSeries.add(series);
      }
      return ser;
   }

   // Number of c:ser elements in the plot area that holds the given series
   private int countPlotSeries(Element seriesXml) {
      // Normally the c:ser sits in a chart-group element inside c:plotArea, so the grandparent is
      // the plot area. getElementsByTagName counts matching descendants at any depth, so the
      // series of every group are counted.
      Node group = seriesXml.getParentNode();
      Node plot = group != null ? group.getParentNode() : null;
      if (plot instanceof Element) {
         return ((Element)plot).getElementsByTagName("c:ser").getLength();
      }
      // Without an element grandparent, only the group's own series count. With no group element
      // at all the count is 1, which admits only order 0.
      return group instanceof Element
         ? ((Element)group).getElementsByTagName("c:ser").getLength() : 1;
   }

   /**
    * Reads a c:dPt into the series point chosen by its c:idx, which is first marked custom.
    * Explosion, invert-if-negative and marker settings are copied when present. A point with
    * c:spPr gets that fill; without one it is told to use the series format.
    */
   private void readDataPoint(CellBorderInfo series, Element point) {
     ChartSeries pt = null;
     Element index = XmlUtil.getChild(point, "c:idx");
     if (index != null) {
        int idx = XmlUtil.getIntAttribute(index, "val");
        pt = series.getPoint(idx);
        pt.makeCustom();
     }
     Element explosion = XmlUtil.getChild(point, "c:explosion");
     if (explosion != null) {
        int val = XmlUtil.getIntAttribute(explosion, "val");
        pt.setExplosion(val);
     }
     Element invertIfNeg = XmlUtil.getChild(point, "c:invertIfNegative");
     if (invertIfNeg != null) {
        pt.setInvertIfNegative(XmlUtil.getBooleanAttribute(invertIfNeg, "val"));
     }
     Element marker = XmlUtil.getChild(point, "c:marker");
     if (marker != null) {
        readMarker(pt.getMarkers(), marker, series.getSeriesNumber());
     }
     Element shape = XmlUtil.getChild(point, "c:spPr");
     if (shape != null) {
        // The c:dPt element is passed because readShapeFill locates the c:spPr child itself.
        readShapeFill(pt.getFormat(), point);
     }
     else {
        pt.useSeriesFormat();
     }
   }

   /**
    * Applies c:size, c:symbol and the c:spPr fill to the marker entry at idx. Callers pass the
    * series number, so a series and its data points share the same entry index within their own
    * marker sets.
    */
   private void readMarker(MarkerSet markerSet, Element elem, int idx) {
     MarkerSet.Entry entry = markerSet.getEntry(idx);
     Element size = XmlUtil.getChild(elem, "c:size");
     if (size != null) {
        int val = XmlUtil.getIntAttribute(size, "val");
        entry.setSize(val);
     }
     Element symbol = XmlUtil.getChild(elem, "c:symbol");
     if (symbol != null) {
        entry.setSymbol(parseMarkerSymbol(XmlUtil.getAttribute(symbol, "val")));
     }
     readShapeFill(entry, elem);
   }

   /**
    * Maps c:symbol to a code: square 1, diamond 2, triangle 3, x 4, star 5, dot 6, dash 7, circle
    * 8, plus 9. none and picture both give 0, and so does a missing or unknown value.
    */
   private short parseMarkerSymbol(String markerXml) {
      if (markerXml != null) {
         if (markerXml.equalsIgnoreCase("circle"))
            return 8;
         if (markerXml.equalsIgnoreCase("dash"))
           return 7;
         if (markerXml.equalsIgnoreCase("diamond"))
           return 2;
         if (markerXml.equalsIgnoreCase("dot"))
           return 6;
         if (markerXml.equalsIgnoreCase("none")
          || markerXml.equalsIgnoreCase("picture"))
           return 0;
         if (markerXml.equalsIgnoreCase("plus"))
           return 9;
         if (markerXml.equalsIgnoreCase("square"))
           return 1;
         if (markerXml.equalsIgnoreCase("star"))
           return 5;
         if (markerXml.equalsIgnoreCase("triangle"))
           return 3;
         if (markerXml.equalsIgnoreCase("x"))
           return 4;
      }
      return 0;
   }

   /**
    * Bubble sizes go through the same numeric reference and literal path as values, tagged
    * BUBBLE_SIZES.
    */
   private void readBubbleSizes(CellBorderInfo series, Element bubbles) throws CellException {
      readNumberRef(bubbles, series, BUBBLE_SIZES);
   }

   /**
    * Data-kind codes passed as the second argument of cache.setSeriesReference and setSeriesText,
    * and to readLiteralPoints.
    */
   static int SERIES_NAME = 0;
   static int VALUES = 1;
   static int CATEGORIES = 2;
   static int BUBBLE_SIZES = 3;

   private void readValues(CellBorderInfo series, Element values)
   throws CellException {
      readNumberRef(values, series, VALUES);
   }

   /**
    * Tells readLiteralPoints whether a c:pt value is read as a number (0) or as text (1).
    */
   static int LITERAL_NUM = 0;
   static int LITERAL_STR = 1;

   /**
    * Checks every form a category source can take: multi-level string reference, string reference,
    * string literal, numeric literal and numeric reference. Every form present is written to the
    * cache under CATEGORIES, in that order. References are translated by the workbook before they
    * are stored.
    */
   private void readCategories(CellBorderInfo series, Element categories)
   throws CellException {
      Element multiRef = XmlUtil.getChild(categories, "c:multiLvlStrRef");
      if (multiRef != null) {
         String formula = readFormula(multiRef);
         String ref = relationships.getWorkbook().translateFormula(formula);
         cache.setSeriesReference(series.getSeriesNumber(),
            CATEGORIES, ref);
      }

      Element strRef = XmlUtil.getChild(categories, "c:strRef");
      if (strRef != null) {
         String formula = readFormula(strRef);
         String ref = relationships.getWorkbook()
                                   .translateFormula(formula);
         cache.setSeriesReference(series.getSeriesNumber(),
            CATEGORIES, ref);
      }

      Element strLit = XmlUtil.getChild(categories, "c:strLit");
      if (strLit != null) {
         readLiteralPoints(cache, series.getSeriesNumber(),
           CATEGORIES, LITERAL_STR, strLit);
      }

      if (XmlUtil.getChild(categories, "c:numLit") != null) {
         // The numLit and numRef checks both call readNumberRef, which itself reads both c:numRef
         // and c:numLit under the same parent. When both are present, the pair is read twice.
         readNumberRef(categories, series, CATEGORIES);
      }

      if (XmlUtil.getChild(categories, "c:numRef") != null) {
         readNumberRef(categories, series, CATEGORIES);
      }
   }

   /**
    * Returns the text of the c:f child when there is one. Otherwise it returns the text of the
    * reference element itself.
    */
   private String readFormula(Element valStrRef) {
      Element formula = XmlUtil.getChild(valStrRef, "c:f");
      if (formula != null) {
         return XmlUtil.getText(formula);
      }
      return XmlUtil.getText(valStrRef);
   }

   /**
    * Reads a numeric source under values for the given data kind. A c:numRef formula is translated
    * and stored as a series reference, and a c:numLit is stored as literal point data. Both are
    * processed when both are present.
    */
   private void readNumberRef(Element values, CellBorderInfo series,
                               int type) throws CellException {
      Element numRef = XmlUtil.getChild(values, "c:numRef");
      if (numRef != null) {
         String formula = readFormula(numRef);
         String ref = relationships.getWorkbook()
                                   .translateFormula(formula);
         cache.setSeriesReference(series.getSeriesNumber(), type, ref);
      }

      Element literal = XmlUtil.getChild(values, "c:numLit");
      if (literal != null) {
         readLiteralPoints(cache, series.getSeriesNumber(), type, LITERAL_NUM, literal);
      }
   }

   /**
    * Both display flags start as true, so a trendline without c:dispEq or c:dispRSqr shows its
    * equation and R-squared. The remaining children are copied only when present, and the line
    * format comes from the trendline's c:spPr.
    */
   private void readTrendline(TrendLine trend, Element trendLine) throws CellException {
     trend.setShowEquation(true);
     trend.setShowRSquared(true);
     Element backward = XmlUtil.getChild(trendLine, "c:backward");
     if (backward != null) {
        trend.setBackward(XmlUtil.getDoubleAttribute(backward, "val"));
     }
     Element dispEq = XmlUtil.getChild(trendLine, "c:dispEq");
     if (dispEq != null) {
        trend.setShowEquation(XmlUtil.getBooleanAttribute(dispEq, "val"));
     }
     Element dispRSqr = XmlUtil.getChild(trendLine, "c:dispRSqr");
     if (dispRSqr != null) {
        trend.setShowRSquared(XmlUtil.getBooleanAttribute(dispRSqr, "val"));
     }
     Element forward = XmlUtil.getChild(trendLine, "c:forward");
     if (forward != null) {
        trend.setForward(XmlUtil.getDoubleAttribute(forward, "val"));
     }
     Element intercept = XmlUtil.getChild(trendLine, "c:intercept");
     if (intercept != null) {
        // c:intercept is passed to setValue, with both flag arguments false.
        trend.setValue(XmlUtil.getDoubleAttribute(intercept, "val"), false, false);
     }
     Element name = XmlUtil.getChild(trendLine, "c:name");
     if (name != null) {
        // The custom label text comes straight from c:name's text content.
        trend.setCustomLabel(XmlUtil.getText(name), false, false);
     }
     Element order = XmlUtil.getChild(trendLine, "c:order");
     if (order != null) {
        trend.setOrder(XmlUtil.getIntAttribute(order, "val"));
     }
     Element period = XmlUtil.getChild(trendLine, "c:period");
     if (period != null) {
        trend.setPeriod(XmlUtil.getIntAttribute(period, "val"));
     }
     Element kind = XmlUtil.getChild(trendLine, "c:trendlineType");
     if (kind != null) {
        trend.kind = parseTrendlineType(XmlUtil.getAttribute(kind, "val"));
     }
     readShapeFill((SelectableShape)trend.getLineFormat(), trendLine);
   }

   /**
    * Maps c:trendlineType to a kind code: linear -1, poly 0, exp 1, log 2, power 3, movingAvg 4. A
    * missing or unknown value gives 0, the same as poly.
    */
   private short parseTrendlineType(String elem) {
      if (elem != null) {
        if (elem.equalsIgnoreCase("exp"))
           return 1;
        if (elem.equalsIgnoreCase("linear"))
           return -1;
        if (elem.equalsIgnoreCase("log"))
           return 2;
        if (elem.equalsIgnoreCase("movingAvg"))
           return 4;
        if (elem.equalsIgnoreCase("poly"))
           return 0;
        if (elem.equalsIgnoreCase("power"))
          return 3;
      }
      return 0;

   }

   /**
    * The defaults are both bars, y direction and fixed values, but error bars are only created
    * inside the c:errValType branch. Without that element, positive and negative stay null and the
    * end-cap, value and format steps below do nothing. Custom and standard-error value types
    * return before any bar is touched.
    */
   private void readErrorBars(CellBorderInfo series, Element errorBars) throws CellException {

     int bars = ERR_BOTH;
     int dir = ERR_DIR_Y;
     int valType = ERR_VAL_FIXED;
     ErrorBar positive = null;
     ErrorBar negative = null;

     Element direction = XmlUtil.getChild(errorBars, "c:errDir");
     if (direction != null) {
        dir = parseErrDirection(XmlUtil.getAttribute(direction, "val"));
     }

     Element barType = XmlUtil.getChild(errorBars, "c:errBarType");
     if (barType != null) {
        bars = parseErrBarType(XmlUtil.getAttribute(barType, "val"));
     }

     Element errorType = XmlUtil.getChild(errorBars, "c:errValType");
     if (errorType != null) {
        valType = parseErrValType(XmlUtil.getAttribute(errorType, "val"));

        // Custom and standard error values are not read
        if (valType == ERR_VAL_CUST || valType == ERR_VAL_STDERR) {
           return;
        }
        // Bars 1 and 2 are the x error bars, 3 and 4 the y error bars
        if (bars == ERR_BOTH) {
           // Bar numbers follow direction and side: x gives 1 (plus) and 2 (minus), y gives 3 and
           // 4. Example: errDir x with errBarType plus fetches only bar 1; errDir y with both
           // fetches bars 3 and 4.
           positive = series.getErrorBar(dir != ERR_DIR_Y ? 1 : 3);
           negative = series.getErrorBar(dir != ERR_DIR_Y ? 2 : 4);
        }
        else if (bars == ERR_PLUS) {
           positive = series.getErrorBar(dir != ERR_DIR_Y ? 1 : 3);
        }
        else if (bars == ERR_MINUS) {
           negative = series.getErrorBar(dir != ERR_DIR_Y ? 2 : 4);
        }
        if (positive != null) {
          positive.setVisible(true);
          positive.setValueType(valType);
        }
        if (negative != null) {
          negative.setVisible(true);
          negative.setValueType(valType);
        }
     }

     // The end cap is shown when noEndCap is false and hidden when it is true, on every bar
     // created above.
     Element hideCaps = XmlUtil.getChild(errorBars, "c:noEndCap");
     if (hideCaps != null) {
        boolean hide = XmlUtil.getBooleanAttribute(hideCaps, "val");
        if (positive != null) {
          positive.setEndCap(!hide);
        }
        if (negative != null) {
          negative.setEndCap(!hide);
        }
     }

     Element value = XmlUtil.getChild(errorBars, "c:val");
     // A single c:val is copied to both the plus and the minus bar.
     if (value != null) {
        double val = XmlUtil.getDoubleAttribute(value, "val");
        if (positive != null) {
          positive.setValue(val);
        }
        if (negative != null) {
          negative.setValue(val);
        }
     }

     // The line format is read into only one bar: the plus bar when there is one, otherwise the
     // minus bar.
     if (positive != null) {
       readShapeFill((SelectableShape)positive.getLineFormat(), errorBars);
     }
     else if (negative != null) {
       readShapeFill((SelectableShape)negative.getLineFormat(), errorBars);
     }
  }



  /**
   * Error value type codes from parseErrValType, passed to ErrorBar.setValueType.
   */
  static int ERR_VAL_CUST = 0;
  static int ERR_VAL_FIXED = 1;
  static int ERR_VAL_PERCENT = 2;
  static int ERR_VAL_STDDEV = 3;
  static int ERR_VAL_STDERR = 4;

  /**
   * Direction and bar-side codes used by readErrorBars to pick bar numbers.
   */
  static int ERR_DIR_X = 0;
  static int ERR_DIR_Y = 1;

  static int ERR_BOTH = 0;
  static int ERR_MINUS = 1;
  static int ERR_PLUS = 2;

  /**
   * Maps c:errValType to an ERR_VAL_* code. A missing or unknown value gives ERR_VAL_CUST, so
   * readErrorBars then returns without creating bars.
   */
  private int parseErrValType(String type) {
    if (type != null) {
      if (type.equalsIgnoreCase("cust")) return ERR_VAL_CUST;
      if (type.equalsIgnoreCase("fixedVal")) return ERR_VAL_FIXED;
      if (type.equalsIgnoreCase("percentage")) return ERR_VAL_PERCENT;
      if (type.equalsIgnoreCase("stdDev")) return ERR_VAL_STDDEV;
      if (type.equalsIgnoreCase("stdErr")) return ERR_VAL_STDERR;
    }
    return ERR_VAL_CUST;
  }

  /**
   * Maps c:errDir: "y" gives ERR_DIR_Y; "x", a missing value or an unknown value give ERR_DIR_X.
   */
  private int parseErrDirection(String type) {
    if (type != null) {
      if (type.equalsIgnoreCase("x")) return ERR_DIR_X;
      if (type.equalsIgnoreCase("y")) return ERR_DIR_Y;
    }
    return ERR_DIR_X;
  }

  /**
   * Maps c:errBarType: minus gives ERR_MINUS, plus ERR_PLUS, and both, missing or unknown give
   * ERR_BOTH.
   */
  private int parseErrBarType(String type) {
    if (type != null) {
      if (type.equalsIgnoreCase("both")) return ERR_BOTH;
      if (type.equalsIgnoreCase("minus")) return ERR_MINUS;
      if (type.equalsIgnoreCase("plus")) return ERR_PLUS;
    }
    return ERR_BOTH;
  }

  /**
   * Reads the per-point c:dLbl entries first, then the leader-line visibility and format, then the
   * flags and formats of the whole label set.
   */
  private void readDataLabels(CellBorderInfo series, Element labels) {
    DataLabels values = series.getDataLabels();
    NodeList dLbl = XmlUtil.getChildren(labels, "c:dLbl");
    for (int l = 0; dLbl != null && l < dLbl.getLength(); ++l) {
      readDataLabel(series, (Element)(dLbl.item(l)));
    }
    Element showLeaderLines = XmlUtil.getChild(labels, "c:showLeaderLines");
    if (showLeaderLines != null) {
       values.getLeaderLines().setVisible(XmlUtil.getBooleanAttribute(showLeaderLines, "val"));
    }
    Element leaderLines = XmlUtil.getChild(labels, "c:leaderLines");
    if (leaderLines != null) {
       readShapeFill((SelectableShape)(values.getLeaderLines()).getLineFormat(), leaderLines);
    }

    readLabelFlags(labels, values);
  }

  /**
   * Applies c:dLbls or c:dLbl settings to a label set. A true c:delete deletes it. Each show flag
   * with a non-zero val adds its own code to the content: series name 1, category name 2, value 4,
   * percent 8, bubble size 16. Example: showVal and showCatName both set add 4 and 2. Number
   * format, text properties and shape format follow.
   */
  private void readLabelFlags(Element labelsXml, DataLabels values) {
    Element delete = XmlUtil.getChild(labelsXml, "c:delete");
    if (delete != null
     && XmlUtil.getBooleanAttribute(delete, "val")) {
      values.delete();
    }

    Element position = XmlUtil.getChild(labelsXml, "c:dLblPos");
    if (position != null) {
      values.setPosition(parseLabelPosition(XmlUtil.getAttribute(position, "val")));
    }
    Element separator = XmlUtil.getChild(labelsXml, "c:separator");
    if (separator != null) {
      values.setSeparator(XmlUtil.getText(separator));
    }
    Element showBubbles = XmlUtil.getChild(labelsXml, "c:showBubbleSize");
    // Show flags are read as integers, so only a val that getIntAttribute reads as non-zero
    // enables content.
    if (showBubbles != null
    && XmlUtil.getIntAttribute(showBubbles, "val") != 0) {
      values.addContent((short)16);
    }
    Element showCat = XmlUtil.getChild(labelsXml, "c:showCatName");
    if (showCat != null
    && XmlUtil.getIntAttribute(showCat, "val") != 0) {
      values.addContent((short)2);
    }
    Element showPercent = XmlUtil.getChild(labelsXml, "c:showPercent");
    if (showPercent != null
    && XmlUtil.getIntAttribute(showPercent, "val") != 0) {
      values.addContent((short)8);
    }
    Element showSeries = XmlUtil.getChild(labelsXml, "c:showSerName");
    if (showSeries != null
    && XmlUtil.getIntAttribute(showSeries, "val") != 0) {
      values.addContent((short)1);
    }
    Element showValue = XmlUtil.getChild(labelsXml, "c:showVal");
    if (showValue != null
    && XmlUtil.getIntAttribute(showValue, "val") != 0) {
      values.addContent((short)4);
    }

    Element numFormat = XmlUtil.getChild(labelsXml, "c:numFmt");
    if (numFormat != null) {
       readNumFormat(values.getTextFormat(), numFormat);
    }
    readTextProperties(values.getTextFormat(), labelsXml);
    readShapeFormat(values.getTextFormat(), labelsXml);
  }

  /**
   * Parses formatCode with the sheet's formula context. If parsing fails, the parser's normalized
   * text is used as the pattern instead. Either way the format is registered in the cache's
   * number-format table and its result set on the layout. sourceLinked is copied separately, only
   * when the attribute is present.
   */
  private void readNumFormat(LayoutModel layout, Element numFormat) {
    if (XmlUtil.hasAttribute(numFormat, "formatCode"))
    {
      String formatCode = XmlUtil.getAttribute(numFormat, "formatCode");
      if (formatCode != null)
      {
        StringParser parser = new StringParser(cache.getFormulaContext(), new StringSink(formatCode));
        NumberFormatSpec format = new NumberFormatSpec();
        if(!(format.parse(cache.getFormulaContext(), parser, null,
                    cache.getFormulaContext().getOption(1073741828))))
        {
          parser.normalize();
          format.pattern = new StringSink(parser.toString());
        }
        // The value returned by register, not the NumberFormatSpec itself, is what the layout
        // stores.
        layout.setNumberFormat(cache.numberFormats.register(format));
      }
    }
    if (XmlUtil.hasAttribute(numFormat, "sourceLinked"))
    {
      layout.setSourceLinked(XmlUtil.getBooleanAttribute(numFormat, "sourceLinked"));
    }
  }

  /**
   * Maps c:dLblPos to a code: outEnd 1, inEnd 2, ctr 3, inBase 4, t 5, b 6, l 7, r 8, bestFit 9. A
   * missing or unknown value gives 0.
   */
  private short parseLabelPosition(String position) {
    if (position != null) {
      if (position.equalsIgnoreCase("b")) return 6;
      if (position.equalsIgnoreCase("bestFit")) return 9;
      if (position.equalsIgnoreCase("ctr")) return 3;
      if (position.equalsIgnoreCase("inBase")) return 4;
      if (position.equalsIgnoreCase("inEnd")) return 2;
      if (position.equalsIgnoreCase("l")) return 7;
      if (position.equalsIgnoreCase("outEnd")) return 1;
      if (position.equalsIgnoreCase("r")) return 8;
      if (position.equalsIgnoreCase("t")) return 5;
    }
    return 0;
  }

  /**
   * Reads one c:dLbl into the series' label entry for its c:idx. Layout and text are read into the
   * entry's text format, and the flags go through the same readLabelFlags used for the whole set.
   */
  private void readDataLabel(CellBorderInfo series, Element label) {
    DataLabels entry = null;
    Element index = XmlUtil.getChild(label, "c:idx");
    if (index != null) {
       int idx = XmlUtil.getIntAttribute(index, "val");
       entry = series.getDataLabel(idx);
    }

    readLayout(entry.getTextFormat(), label);
    readTitleText(entry.getTextFormat(), label);
    readLabelFlags(label, entry);
  }

  /**
   * A c:strRef name is translated by the workbook and stored as the series-name reference. A c:v
   * child of c:tx is stored as literal name text. If both are present, both calls are made.
   */
  private void readSeriesName(CellBorderInfo series, Element value) {
    Element strRef = XmlUtil.getChild(value, "c:strRef");
    if (strRef != null) {
      String formula = readFormula(strRef);
      String ref = relationships.getWorkbook()
                                .translateFormula(formula);
      cache.setSeriesReference(series.getSeriesNumber(),
        SERIES_NAME, ref);
    }
    Element literal = XmlUtil.getChild(value, "c:v");
    if (literal != null) {
      cache.setSeriesText(series.getSeriesNumber(),
        SERIES_NAME, XmlUtil.getText(literal));
    }
  }

  /**
   * Completes an axis whose context readGroupOptions already bound to its c:axId. It sets the axis
   * type and a default major tick mark, then reads the crossing axis, scaling, crossing mode,
   * gridlines, tick marks, label position, title, text and number formats, visibility and the
   * kind-specific options. The context is returned so readChartGroups can check its group. An
   * unknown own id or c:crossAx id throws AssertionError.
   */
  private ChartContext2 readAxis(int parseType, boolean hasDateAxis, Element axisXml) throws CellException {
     ChartContext2 target = null;
     short group = 0;
     ChartContext2 cross = null;
     int axisId = -1;

     Element ref = XmlUtil.getChild(axisXml, "c:axId");
     if (ref != null) {
        axisId = XmlUtil.getIntAttribute(ref, "val");
        target = (ChartContext2)(axisById.get(String.valueOf(axisId)));

        if (target == null) {
          // Axis should have already been created with a predecessor axis
          throw new AssertionError();
        }
        group = target.getGroup();
        // When an earlier axis already reported GROUP_VALUE_AXIS and this one does too, its whole
        // axis set is marked non-primary. readChartGroups later places it in slot 1.
        if (group == GROUP_VALUE_AXIS
        && hasDateAxis) {
           target.getAxisSet()
                 .setPrimary(false);
        }
        target.setAxisType((short)parseType);
        // POS_RIGHT (3) is the same code parseTickMark gives for "out". A c:majorTickMark further
        // down replaces this default.
        target.setMajorTickMark(POS_RIGHT);
     }

     Element crossAx = XmlUtil.getChild(axisXml, "c:crossAx");
     if (crossAx != null) {
       int crossId = XmlUtil.getIntAttribute(crossAx, "val");
       cross = (ChartContext2)(axisById.get(String.valueOf(crossId)));

       if (cross == null) {
          throw new AssertionError();
       }
     }

     Element scaling = XmlUtil.getChild(axisXml, "c:scaling");
     if (scaling != null) {
        readAxisScaling(target, scaling);
     }

     Element crosses = XmlUtil.getChild(axisXml, "c:crosses");
     if (crosses != null) {
        String val = XmlUtil.getAttribute(crosses, "val");
        // Only "max" and "min" set their own flags; any other value, such as autoZero, sets
        // autoCrosses. Flags are only set, never cleared, here.
        ChartObject options = target.getCrossing();
        if (val.equalsIgnoreCase("max"))
           options.crossesAtMax = true;
        else if (val.equalsIgnoreCase("min"))
           options.crossesAtMin = true;
        else
           options.autoCrosses = true;
     }

     Element isAuto = XmlUtil.getChild(axisXml, "c:auto");
     if (isAuto != null) {
        target.setAuto(Boolean.valueOf(XmlUtil.getBooleanAttribute(isAuto, "val")));
     }
     Element wordWrap = XmlUtil.getChild(axisXml, "c:noMultiLvlLbl");
     if (wordWrap != null) {
        target.setNoMultiLevelLabels(Boolean.valueOf(XmlUtil.getBooleanAttribute(wordWrap, "val")));
     }
     Element crossValue = XmlUtil.getChild(axisXml, "c:crossesAt");
     if (crossValue != null) {
       // c:crossesAt is stored on the crossing options of the c:crossAx axis, not on this axis, so
       // it depends on c:crossAx having been present.
       cross
          .getCrossing().setCrossValue(XmlUtil.getDoubleAttribute(crossValue, "val"));
     }

     Element majorGridlines = XmlUtil.getChild(axisXml, "c:majorGridlines");
     if (majorGridlines != null) {
        writeRawXml(target.getMajorGridlines().getLineFormat(), majorGridlines);
     }
     Element minorGridlines = XmlUtil.getChild(axisXml, "c:minorGridlines");
     if (minorGridlines != null) {
        writeRawXml(target.getMinorGridlines().getLineFormat(), minorGridlines);
     }
     Element majorMark = XmlUtil.getChild(axisXml, "c:majorTickMark");
     if (majorMark != null) {
        target.setMajorTickMark(parseTickMark(XmlUtil.getAttribute(majorMark, "val")));
     }
     Element minorMark = XmlUtil.getChild(axisXml, "c:minorTickMark");
     if (minorMark != null) {
        target.setMinorTickMark(parseTickMark(XmlUtil.getAttribute(minorMark, "val")));
     }
     Element tickLabel = XmlUtil.getChild(axisXml, "c:tickLblPos");
     if (tickLabel != null) {
        target.setLabelPosition(parseTickLabelPos(XmlUtil.getAttribute(tickLabel, "val")));
     }
     Element title = XmlUtil.getChild(axisXml, "c:title");
     if (title != null) {
        CellView view = target.getTitle();
        // A null default keeps an axis title with no c:tx free of placeholder text.
        readTitle(view, null, title);
        int subGroup = 0;
        // Titles of an axis in the value group that follows another such axis go to sub-group 1;
        // all other axis titles go to sub-group 0.
        if (group == GROUP_VALUE_AXIS && hasDateAxis) {
           subGroup = 1;
        }

        // A title read from a c:strRef holds the reference formula, so it is stored as a linked
        // title rather than as text.
        if (view.isLinked()) {
         cache.getAxisTitles().setLinkedTitle((short)group, subGroup,
            view.getBuffer().toString());
        }
        else {
         cache.getAxisTitles().setTitleText((short)group, subGroup,
            view.getBuffer().toString());
        }
        // Titles of vertical axes get rotation code 2 on their text layout.
        if (target.isVertical()) {
          view.getTextLayout().setRotation(2);
        }
     }

     readTextProperties(target.getTextFormat(), axisXml);
     readShapeFormat(target.getTextFormat(), axisXml);

     Element numFormat = XmlUtil.getChild(axisXml, "c:numFmt");
     if (numFormat != null) {
        readNumFormat(target.getTextFormat(), numFormat);
     }

     Element hidden = XmlUtil.getChild(axisXml, "c:delete");
     if (hidden != null
      && XmlUtil.getBooleanAttribute(hidden, "val")) {
        target.setVisible(false);
     }

     // Kind-specific options: category and series axes use readCatAxisOptions on their own option
     // objects, value axes read units, and date axes read date options.
     switch (parseType) {
     case 0:
        readCatAxisOptions(axisXml, target.getCategoryOptions());
        break;
     case 1:
     {
        SeriesFormat blocks = null;
        if (cross != null) {
           // c:crossBetween is applied to the crossing axis's category options, and only when that
           // axis's crossing reports SUBTYPE_CATEGORY. Otherwise blocks stays null and
           // readValAxisUnits skips it.
           if (cross.getCrossing().getAxisType() == SUBTYPE_CATEGORY) {
              blocks = cross.getCategoryOptions();
           }
        }
        readValAxisUnits(axisXml, target.getValueScale(), blocks);
        break;
     }
     case 2:
        readDateAxisOptions(axisXml, target.getDateScale());
        break;
     case 3:
       readCatAxisOptions(axisXml, target.getSeriesOptions());
        break;
     default:
        break;
     }
     return target;
  }

  /**
   * Axis-type codes compared with getCrossing().getAxisType(); the values match the AXIS_* codes.
   */
  static int SUBTYPE_CATEGORY = 0;
  static int SUBTYPE_VALUE = 1;
  static int SUBTYPE_DATE = 2;
  static int SUBTYPE_SERIES = 3;

  /**
   * Maps c:tickLblPos: none 0, low 1, high 2, nextTo 3. A missing or unknown value gives 0, the
   * same as none.
   */
  private short parseTickLabelPos(String val) {
     if (val != null) {
        if (val.equalsIgnoreCase("high")) return 2;
        if (val.equalsIgnoreCase("low")) return 1;
        if (val.equalsIgnoreCase("nextTo")) return 3;
        if (val.equalsIgnoreCase("none")) return 0;
     }
     return 0;
  }

  /**
   * Position codes; only POS_RIGHT is used, as the default major tick mark.
   */
  static short POS_BOTTOM = 0;
  static short POS_LEFT = 1;
  static short POS_TOP = 2;
  static short POS_RIGHT = 3;

  /**
   * Maps tick marks: cross 0, in 1, none 2, out 3. A missing or unknown value gives 0, the same as
   * cross.
   */
  private short parseTickMark(String val) {
     if (val != null) {
        if (val.equalsIgnoreCase("cross")) return 0;
        if (val.equalsIgnoreCase("in")) return 1;
        if (val.equalsIgnoreCase("none")) return 2;
        if (val.equalsIgnoreCase("out")) return 3;
     }
     return 0;
  }

  /**
   * Copies label offset, label skip and tick-mark skip as integers, each only when its element is
   * present.
   */
  private void readCatAxisOptions(Element catAxis, FixedLayout options) throws CellException {

     Element offset = XmlUtil.getChild(catAxis, "c:lblOffset");
     if (offset != null) {
        options.setLabelOffset(XmlUtil.getIntAttribute(offset, "val"));
     }
     Element labelSkip = XmlUtil.getChild(catAxis, "c:tickLblSkip");
     if (labelSkip != null) {
       options.setLabelSkip(XmlUtil.getIntAttribute(labelSkip, "val"));
     }
     Element tickSkip = XmlUtil.getChild(catAxis, "c:tickMarkSkip");
     if (tickSkip != null) {
       options.setTickMarkSkip(XmlUtil.getIntAttribute(tickSkip, "val"));
     }
  }

  static int CROSS_BETWEEN = 0;
  static int MID_CAT = 1;

  /**
   * Maps c:crossBetween: midCat gives MID_CAT; between, missing or unknown give CROSS_BETWEEN.
   */
  private int parseCrossBetween(String value) {
     if (value != null) {
       if (value.equalsIgnoreCase("between")) return CROSS_BETWEEN;
       if (value.equalsIgnoreCase("midCat")) return MID_CAT;
     }
     return CROSS_BETWEEN;
  }

  /**
   * The crossing position goes to the category axis's blocks, as true for "between" and false for
   * "midCat". Major and minor units and display units go to this axis's value scale.
   */
  private void readValAxisUnits(Element valAxisXml, ValueScale scale, SeriesFormat blocks)
  throws CellException {

     Element crossValue = XmlUtil.getChild(valAxisXml, "c:crossBetween");
     if (crossValue != null
     && blocks != null) {
        int val = parseCrossBetween(XmlUtil.getAttribute(crossValue, "val"));
        blocks.setCrossBetween(val == CROSS_BETWEEN);
     }
     Element majorUnit = XmlUtil.getChild(valAxisXml, "c:majorUnit");
     if (majorUnit != null) {
        double val = XmlUtil.getDoubleAttribute(majorUnit, "val");
        scale.setMajorUnit(val);
     }
     Element minorUnit = XmlUtil.getChild(valAxisXml, "c:minorUnit");
     if (minorUnit != null) {
        double val = XmlUtil.getDoubleAttribute(minorUnit, "val");
        scale.setMinorUnit(val);
     }
     Element dispUnits = XmlUtil.getChild(valAxisXml, "c:dispUnits");
     if (dispUnits != null) {
        Element builtIn = XmlUtil.getChild(dispUnits, "c:builtInUnit");
        if (builtIn != null) {
           String val = XmlUtil.getAttribute(builtIn, "val");
           // A built-in unit is stored with a custom value of 0, for example "thousands" gives
           // setDisplayUnits(2, 0).
           short units = parseDispUnit(val);
           scale.setDisplayUnits(units, (short)0);
        }
        Element cust = XmlUtil.getChild(dispUnits, "c:custUnit");
        if (cust != null) {
           // The custom unit is read as an int and narrowed to short, so anything outside -32768
           // to 32767 wraps.
           short val = (short)XmlUtil.getIntAttribute(cust, "val");
           // -1 marks a custom display unit
           scale.setDisplayUnits((short)-1, val);
        }
     }
  }

  /**
   * Maps built-in display units from hundreds 1 up to trillions 9, in steps of ten or a thousand
   * as named. A missing or unknown value gives 0.
   */
  private short parseDispUnit(String val) {
     if (val != null) {
      if (val.equalsIgnoreCase("hundreds")) return 1;
      if (val.equalsIgnoreCase("thousands")) return 2;
      if (val.equalsIgnoreCase("tenThousands")) return 3;
      if (val.equalsIgnoreCase("hundredThousands")) return 4;
      if (val.equalsIgnoreCase("millions")) return 5;
      if (val.equalsIgnoreCase("tenMillions")) return 6;
      if (val.equalsIgnoreCase("hundredMillions")) return 7;
      if (val.equalsIgnoreCase("billions")) return 8;
      if (val.equalsIgnoreCase("trillions")) return 9;
     }
     return 0;
  }

  /**
   * Copies label offset, major and minor units, and base, major and minor time units for a date
   * axis, each only when present.
   */
  private void readDateAxisOptions(Element dateAxisXml, AxisScale options)
  throws CellException {
     Element labelOffset = XmlUtil.getChild(dateAxisXml, "c:lblOffset");
     if (labelOffset != null) {
        options.setLabelOffset(XmlUtil.getIntAttribute(labelOffset, "val"));
     }
     Element majorUnit = XmlUtil.getChild(dateAxisXml, "c:majorUnit");
     if (majorUnit != null) {
        // The unit is read as a double and truncated toward zero, so val=2.9 becomes 2 and val=0.5
        // becomes 0.
        options.setMajorUnit((int)XmlUtil.getDoubleAttribute(majorUnit, "val"));
     }
     Element minorUnit = XmlUtil.getChild(dateAxisXml, "c:minorUnit");
     if (minorUnit != null) {
       options.setMinorUnit((int)XmlUtil.getDoubleAttribute(minorUnit, "val"));
     }
     Element baseTime = XmlUtil.getChild(dateAxisXml, "c:baseTimeUnit");
     if (baseTime != null) {
       options.setBaseUnit(parseTimeUnit(XmlUtil.getAttribute(baseTime, "val")));
     }
     Element majorUnits = XmlUtil.getChild(dateAxisXml, "c:majorTimeUnit");
     if (majorUnits != null) {
       options.setMajorTimeUnit(parseTimeUnit(XmlUtil.getAttribute(majorUnits, "val")));
     }
     Element minorUnits = XmlUtil.getChild(dateAxisXml, "c:minorTimeUnit");
     if (minorUnits != null) {
       options.setMinorTimeUnit(parseTimeUnit(XmlUtil.getAttribute(minorUnits, "val")));
     }
  }

  /**
   * Maps time units: days 3, months 5, years 7. A missing or unknown value gives 0.
   */
  private short parseTimeUnit(String val) {
     if (val != null) {
        if (val.equalsIgnoreCase("days")) return 3;
        if (val.equalsIgnoreCase("months")) return 5;
        if (val.equalsIgnoreCase("years")) return 7;
     }
     return 0;
  }

  /**
   * Reads orientation for every axis kind; min and max limits are read only for value (1) and date
   * (2) axis types. Category and series axes take only the orientation from c:scaling.
   */
  private void readAxisScaling(ChartContext2 axis, Element scaling)
  throws CellException {
    short type = axis.getCrossing().getAxisType();
    Element orientation = XmlUtil.getChild(scaling, "c:orientation");
    if (orientation != null) {
       int minMax = parseOrientation(XmlUtil.getAttribute(orientation, "val"));
       // Only a maxMin result reverses the axis. Because parseOrientation returns ORIENT_MAX_MIN
       // for a missing or unknown val, such an orientation element also reverses it.
       axis.getCrossing().setReversed(minMax == ORIENT_MAX_MIN);
    }
    switch (type) {
    case 1:
       readScaleLimits(scaling, axis.getValueScale());
       break;
    case 2:
       readDateScaleLimits(scaling, axis.getDateScale());
       break;
    default:
       break;
    }
  }

  private void readScaleLimits(Element scaling, ValueScale scale)
  throws CellException {
    // The presence of c:logBase alone switches on the log scale; its val is not read.
    if (XmlUtil.getChild(scaling, "c:logBase") != null) {
       // Base is ignored
       scale.setLogScale(true);
    }
    Element max = XmlUtil.getChild(scaling, "c:max");
    if (max != null) {
       double maxScale = XmlUtil.getDoubleAttribute(max, "val");
       // Auto is switched off before the limit is set, so a given c:max or c:min always becomes a
       // fixed limit.
       scale.setAutoMax(false);
       scale.setMax(maxScale);
    }
    Element min = XmlUtil.getChild(scaling, "c:min");
    if (min != null) {
       double minScale = XmlUtil.getDoubleAttribute(min, "val");
       scale.setAutoMin(false);
       scale.setMin(minScale);
    }
  }

  static int ORIENT_MAX_MIN = 0;
  static int ORIENT_MIN_MAX = 1;

  /**
   * Maps c:orientation: minMax gives ORIENT_MIN_MAX; maxMin, missing or unknown give
   * ORIENT_MAX_MIN.
   */
  private int parseOrientation(String val) {
    if (val != null) {
      if (val.equalsIgnoreCase("maxMin")) return ORIENT_MAX_MIN;
      if (val.equalsIgnoreCase("minMax")) return ORIENT_MIN_MAX;
    }
    return ORIENT_MAX_MIN;
  }

  /**
   * Same limit handling as readScaleLimits but on the date scale, with no log-base check.
   */
  private void readDateScaleLimits(Element scaling, AxisScale scale)
  throws CellException {

    Element max = XmlUtil.getChild(scaling, "c:max");
    if (max != null) {
       double maxScale = XmlUtil.getDoubleAttribute(max, "val");
       scale.setAutoMax(false);
       scale.setMax(maxScale);
    }
    Element min = XmlUtil.getChild(scaling, "c:min");
    if (min != null) {
      double minScale = XmlUtil.getDoubleAttribute(min, "val");
      scale.setAutoMin(false);
      scale.setMin(minScale);
    }
  }

  /**
   * Copies x and y rotation, height and depth percent, right-angle axes and perspective into the
   * 3D settings, each only when its element is present.
   */
  private void readView3D(MetricsView view, Element view3DXml) {
     View3D settings = view.getView3D((ViewReference)null);
     Element rotX= XmlUtil.getChild(view3DXml, "c:rotX");
     if (rotX != null) settings.setRotationX(XmlUtil.getIntAttribute(rotX, "val"));

     Element hPercent= XmlUtil.getChild(view3DXml, "c:hPercent");
     if (hPercent!= null) settings.setHeightPercent(XmlUtil.getIntAttribute(hPercent, "val"));

     Element rotY= XmlUtil.getChild(view3DXml, "c:rotY");
     if (rotY!= null) settings.setRotationY(XmlUtil.getIntAttribute(rotY, "val"));

     Element depthPercent= XmlUtil.getChild(view3DXml, "c:depthPercent");
     if (depthPercent!= null) settings.setDepthPercent(XmlUtil.getIntAttribute(depthPercent, "val"));

     Element rightAngle= XmlUtil.getChild(view3DXml, "c:rAngAx");
     if (rightAngle != null) settings.setRightAngleAxes(XmlUtil.getBooleanAttribute(rightAngle, "val"));

     Element perspective= XmlUtil.getChild(view3DXml, "c:perspective");
     if (perspective!= null) {
        settings.setPerspective(XmlUtil.getIntAttribute(perspective, "val"));
     }
  }

  /**
   * Only a c:manualLayout inside c:layout changes cfg; an automatic or empty layout leaves it as
   * it was.
   */
  private void readLayout(LayoutModel cfg, Element parent) {
     Element layout = XmlUtil.getChild(parent, "c:layout");
     if (layout != null) {
        Element manual = XmlUtil.getChild(layout, "c:manualLayout");
        if (manual != null) {
          readManualLayout(cfg, manual);
        }
     }
  }

  /**
   * Reads manual layout children in document order. Each mode starts as factor, and a mode element
   * affects only the value elements after it. Example: c:xMode edge followed by c:x 0.1 calls
   * setXEdge(0.1), while c:x 0.1 with no c:xMode calls setXFactor(0.1). c:layoutTarget marks the
   * layout inner only for the value "inner".
   */
  private void readManualLayout(LayoutModel cfg, Element manualXml) {
     int hMode = LAYOUT_FACTOR;
     int wMode = LAYOUT_FACTOR;
     int xMode = LAYOUT_FACTOR;
     int yMode = LAYOUT_FACTOR;
     PageSetup.ManualLayoutBuilder layout = cfg.getManualLayout();

     NodeList entries = manualXml.getChildNodes();
     for (int e=0; e < entries.getLength(); ++e) {
        Node node= entries.item(e);
        if (!(node instanceof Element)) {
           continue;
        }
        Element entryXml = (Element)node;
        if ("c:hMode".equals(node.getNodeName())) {
           hMode = parseLayoutModeElement(entryXml);
        }
        else if ("c:h".equals(node.getNodeName())) {
           double h = XmlUtil.getDoubleAttribute(entryXml, "val");

           if (hMode == LAYOUT_FACTOR) {
              layout.setHeightFactor(h);
           }
           else {
              layout.setHeightEdge(h);
           }
        }
        else if ("c:wMode".equals(node.getNodeName())) {
           wMode = parseLayoutModeElement(entryXml);
        }
        else if ("c:w".equals(node.getNodeName())) {
           double w = XmlUtil.getDoubleAttribute(entryXml, "val");
           if (wMode == LAYOUT_FACTOR) {
              layout.setWidthFactor(w);
           }
           else {
              layout.setWidthEdge(w);
           }
        }
        else if ("c:xMode".equals(node.getNodeName())) {
           xMode = parseLayoutModeElement(entryXml);
        }
        else if ("c:x".equals(node.getNodeName())) {
           if (xMode == LAYOUT_FACTOR) {
              layout.setXFactor(XmlUtil.getDoubleAttribute(entryXml, "val"));
           }
           else {
              layout.setXEdge(XmlUtil.getDoubleAttribute(entryXml, "val"));
           }
        }
        else if ("c:yMode".equals(node.getNodeName())) {
          yMode = parseLayoutModeElement(entryXml);
        }
        else if ("c:y".equals(node.getNodeName())) {
           if (yMode == LAYOUT_FACTOR) {
              layout.setYFactor(XmlUtil.getDoubleAttribute(entryXml, "val"));
           }
           else {
              layout.setYEdge(XmlUtil.getDoubleAttribute(entryXml, "val"));
           }
        }
        else if ("c:layoutTarget".equals(node.getNodeName())) {
           layout.setInner("inner".equalsIgnoreCase(XmlUtil.getAttribute(entryXml, "val")));
        }
     }
  }

  /**
   * Reads the val attribute and maps it with parseLayoutMode.
   */
  private int parseLayoutModeElement(Element layoutEdge) {
     String value = XmlUtil.getAttribute(layoutEdge, "val");
     return parseLayoutMode(value);
  }

  /**
   * Layout modes; LAYOUT_FACTOR is the default for a value with no mode element.
   */
  static int LAYOUT_EDGE = 0;
  static int LAYOUT_FACTOR = 1;

  /**
   * Maps a layout mode: factor gives LAYOUT_FACTOR; edge, missing or unknown give LAYOUT_EDGE. An
   * unrecognised mode element therefore behaves as edge, unlike a missing one.
   */
  private int parseLayoutMode(String mode)
  {
    if (mode != null) {
      if (mode.equalsIgnoreCase("edge")) return LAYOUT_EDGE;
      if (mode.equalsIgnoreCase("factor")) return LAYOUT_FACTOR;
    }
    return LAYOUT_EDGE;
  }

  /**
   * Applies a legend entry's c:delete as visibility (true hides it) and reads its text properties.
   * A null entry is skipped.
   */
  private void readGridlines(Gridlines lines, Element gridlinesXml) {

    if (lines == null) {
       return;
    }
    int id = -1;

    Element removed = XmlUtil.getChild(gridlinesXml, "c:delete");
    if (removed != null) {
      lines.setVisible(!XmlUtil.getBooleanAttribute(removed, "val"));
    }
    Element index = XmlUtil.getChild(gridlinesXml, "c:idx");
    if (index != null) {
       id = XmlUtil.getIntAttribute(index, "val");
    }
    readTextProperties(lines.getTextFormat(), gridlinesXml);
  }

  /**
   * Reads c:tx under the given element. Rich text supplies text properties. A string reference
   * puts its formula text in the view as the text and, for a CellView, marks it linked. A view
   * with no c:tx is left as it is.
   */
  private void readTitleText(LayoutModel view, Element rich) {
    Element tx = XmlUtil.getChild(rich, "c:tx");
    if (tx != null) {
      Element richText = XmlUtil.getChild(tx, "c:rich");
      if (richText != null) {
        readTextProperties(view, richText);
      }
      Element ref = XmlUtil.getChild(tx, "c:strRef");
      if (ref != null) {
        String strRef = readFormula(ref);
        view.setText(strRef);
        if (view instanceof CellView) {
          ((CellView)view).setLinked(true);
        }
      }
    }
  }

  /**
   * Uses the c:txPr child when there is one; otherwise the element itself is treated as the
   * text-properties node, which is how readTitleText passes c:rich. A new TextPropertiesReader is
   * made for every call.
   */
  private void readTextProperties(LayoutModel view, Element textProperties) {
    Element props = XmlUtil.getChild(textProperties, "c:txPr");
    if (props != null) {
       textProperties = props;
    }
    new TextPropertiesReader(locale, this)
       .read(view, textProperties);
  }

  /**
   * Wraps the view's border and area formats in a ChartShape and reads c:spPr into them, without a
   * reset.
   */
  private void readShapeProperties(Bounds2 view, Element shapeProperties) {
    readShapeFill(new ChartShape(null,
      view.getBorderFormat(),
      view.getAreaFormat()),
      shapeProperties);
  }

  /**
   * Like readShapeProperties, but it calls reset on the shape first, so the c:spPr read afterwards
   * starts from the reset state.
   */
  private void readShapeFormat(LayoutModel view, Element shapeProperties) {
    SelectableShape shape = new ChartShape(null,
      view.getBorderFormat(),
      view.getAreaFormat());
    shape.reset();
    readShapeFill(shape, shapeProperties);
  }

  /**
   * Reads the c:spPr child of parent, not parent itself. The steps run in a fixed order: gradient,
   * line, no-fill, pattern, solid fill, shadow, so where several fills are present the later
   * setter on the fill runs last. A line or no-fill is applied only when the shape has that part,
   * and an outer shadow in a:effectLst turns on the shadow.
   */
  private void readShapeFill(SelectableShape shape, Element parent) {
     Element shapeProperties = XmlUtil.getChild(parent, "c:spPr");
     if (shapeProperties == null) {
        return;
     }

     Element gradient = XmlUtil.getChild(shapeProperties, "a:gradFill");
     if (gradient != null) {
        readGradientFill(shape, gradient);
     }

     Element line = XmlUtil.getChild(shapeProperties, "a:ln");
     if (line != null
     && shape.hasLine()) {
       readLineFormat(shape.getLine(), line);
     }

     Element noFill = XmlUtil.getChild(shapeProperties, "a:noFill");
     if (noFill != null
     && shape.hasFill()) {
       shape.getFill().setNoFill();
     }

     Element pattern = XmlUtil.getChild(shapeProperties, "a:pattFill");
     if (pattern!= null) {
       readPatternFill(shape, pattern);
     }

     Element solid = XmlUtil.getChild(shapeProperties, "a:solidFill");
     if (solid != null) {
       readSolidFill(shape, solid);
     }
     Element effect = XmlUtil.getChild(shapeProperties,"a:effectLst");
     if (effect!= null
     && XmlUtil.getChild(effect, "a:outerShdw") != null) {
          shape.setShadow(true);
     }
  }

  /**
   * Applies a solid fill only when the shape has a fill. The colour comes from ColorParser, and
   * transparency is derived from the parser's alpha modifier. Example: an alpha modifier of 50000
   * gives 1 - 50000/100000 = 0.5.
   */
  private void readSolidFill(SelectableShape shape, Element solidFill) {
    if (shape.hasFill()) {
      ColorParser parser = new ColorParser(relationships.getWorkbook());
      int rgb = parser.parse(solidFill);
      FillFormat pat = shape.getFill();
      pat.setColor(rgb);

      // Transparency
      pat.setTransparency(1.0F - parser.getModifier(ColorOperation.ALPHA) / 100000.0F);
    }
  }

   /**
    * Parses a colour element with a new ColorParser on the drawing writer's workbook and returns
    * the resulting int.
    */
   public int readColorValue(Element colorXml) {
      return new ColorParser(relationships.getWorkbook()).parse(colorXml);
   }

   /**
    * Builds an int from the hex digits of hexValue, ignoring case and skipping any other
    * character. Example: "1A" gives 1*16 + 10 = 26, and "#1A" also gives 26 because '#' is
    * skipped. With more than eight digits, the earliest ones overflow out of the int.
    */
   public final int parseHexColor(String hexValue) {
      StringSink hex = new StringSink(hexValue);
      int rgb = 0;
      for (int h = 0; h < hex.count; h++) {
        char digit = hex.chars[h];
        if (digit <= '9' && digit >= '0') {
          rgb = rgb*16 + (digit - '0');
        }
        else if (digit <= 'F' && digit >= 'A') {
          rgb = rgb*16 + (digit - 'A') + 10;
        }
        else if (digit <= 'f' && digit >= 'a') {
          rgb = rgb*16 + (digit - 'a') + 10;
        }
      }
      return rgb;
   }

  /**
   * Width is copied from the a:ln w attribute as an int. A no-fill child removes the line. A solid
   * fill sets style 1 and a palette colour index. A:prstDash, read last, replaces that style.
   */
  private void readLineFormat(LineFormat line, Element lineFormat)
  {
     Element noFill = XmlUtil.getChild(lineFormat, "a:noFill");
     if (XmlUtil.hasAttribute(lineFormat, "w")) {
        line.setWidth(XmlUtil.getIntAttribute(lineFormat, "w"));
     }
     if (noFill != null) {
       line.setNoLine();
     }
     Element solidFill = XmlUtil.getChild(lineFormat, "a:solidFill");
     if (solidFill != null) {
       line.setStyle(1);
       ColorReader parser = new ColorReader(relationships);
       // The parsed colour is turned into the nearest entry the target palette's findColor
       // reports, and that index is stored rather than the raw RGB.
       int rgbIndex = chartTarget.getPalette().findColor(parser.readColor(solidFill), 0);
       line.setColor(new ColorIndex(rgbIndex));
     }
     Element dashStyle = XmlUtil.getChild(lineFormat, "a:prstDash");
     if (dashStyle != null) {
       line.setStyle(parseDashStyle(XmlUtil.getAttribute(dashStyle, "val")));
     }
  }

  /**
   * Maps a:prstDash: solid 1, sysDot and dot 2, sysDash 3, dash 4, dashDot and sysDashDot 5,
   * lgDash 6, lgDashDot 7, lgDashDotDot 8, sysDashDotDot 9. A missing or unknown value gives 0.
   */
  private int parseDashStyle(String style) {
     if (style != null) {
       if (style.equalsIgnoreCase("solid")) return 1;
       if (style.equalsIgnoreCase("sysDot") || style.equalsIgnoreCase("dot")) return 2;
       if (style.equalsIgnoreCase("sysDash")) return 3;
       if (style.equalsIgnoreCase("dash")) return 4;
       if (style.equalsIgnoreCase("dashDot") || style.equalsIgnoreCase("sysDashDot")) return 5;
       if (style.equalsIgnoreCase("lgDash")) return 6;
       if (style.equalsIgnoreCase("lgDashDot")) return 7;
       if (style.equalsIgnoreCase("lgDashDotDot")) return 8;
       if (style.equalsIgnoreCase("sysDashDotDot")) return 9;
     }
     return 0;
  }

  /**
   * A colour without an a:srgbClr child keeps 0; an a:srgbClr inside gives its palette index, and
   * any other colour form gives -1 (see readSrgbColor).
   */
  private void readPatternFill(SelectableShape shape, Element pattern) {
      int type = parsePatternType(XmlUtil.getAttribute(pattern, "prst"));
      int foreground = 0;
      int background = 0;

      Element fgColor = XmlUtil.getChild(pattern, "a:fgClr");
      if (fgColor != null) {
         foreground = readSrgbColor(fgColor);
      }

      Element bgColor = XmlUtil.getChild(pattern, "a:bgClr");
      if (bgColor != null) {
         background = readSrgbColor(bgColor);
      }

      shape.getFill().setPattern(type, foreground, background);
  }

  /**
   * Maps the prst attribute to a pattern code, ignoring case. Some pairs share a code: vert and
   * ltVert 3, lgGrid and cross 15, wdDnDiag and dnDiag 34, openDmnd and diagCross 39, wdUpDiag and
   * upDiag 42. A missing or unknown preset gives 0, the same as pct5.
   */
  private int parsePatternType(String pattern) {
     if (pattern!= null) {
       if (pattern.equalsIgnoreCase("pct5")) return 0;
       if (pattern.equalsIgnoreCase("pct50")) return 1;
       if (pattern.equalsIgnoreCase("ltDnDiag")) return 2;
       if (pattern.equalsIgnoreCase("vert") || pattern.equalsIgnoreCase("ltVert")) return 3;
       if (pattern.equalsIgnoreCase("dashDnDiag")) return 4;
       if (pattern.equalsIgnoreCase("zigZag")) return 5;
       if (pattern.equalsIgnoreCase("divot")) return 6;
       if (pattern.equalsIgnoreCase("smGrid")) return 7;
       if (pattern.equalsIgnoreCase("pct10")) return 8;
       if (pattern.equalsIgnoreCase("pct60")) return 9;
       if (pattern.equalsIgnoreCase("ltUpDiag")) return 10;
       if (pattern.equalsIgnoreCase("horz")) return 11;
       if (pattern.equalsIgnoreCase("dashUpDiag")) return 12;
       if (pattern.equalsIgnoreCase("wave")) return 13;
       if (pattern.equalsIgnoreCase("dotGrid")) return 14;
       if (pattern.equalsIgnoreCase("lgGrid") || pattern.equalsIgnoreCase("cross")) return 15;
       if (pattern.equalsIgnoreCase("pct20")) return 16;
       if (pattern.equalsIgnoreCase("pct70")) return 17;
       if (pattern.equalsIgnoreCase("dkDnDiag")) return 18;
       if (pattern.equalsIgnoreCase("narVert")) return 19;
       if (pattern.equalsIgnoreCase("dashHorz")) return 20;
       if (pattern.equalsIgnoreCase("diagBrick")) return 21;
       if (pattern.equalsIgnoreCase("dotDmnd")) return 22;
       if (pattern.equalsIgnoreCase("smCheck")) return 23;
       if (pattern.equalsIgnoreCase("pct25")) return 24;
       if (pattern.equalsIgnoreCase("pct75")) return 25;
       if (pattern.equalsIgnoreCase("dkUpDiag")) return 26;
       if (pattern.equalsIgnoreCase("narHorz")) return 27;
       if (pattern.equalsIgnoreCase("dashVert")) return 28;
       if (pattern.equalsIgnoreCase("horzBrick")) return 29;
       if (pattern.equalsIgnoreCase("shingle")) return 30;
       if (pattern.equalsIgnoreCase("lgCheck")) return 31;
       if (pattern.equalsIgnoreCase("pct30")) return 32;
       if (pattern.equalsIgnoreCase("pct80")) return 33;
       if (pattern.equalsIgnoreCase("wdDnDiag") || pattern.equalsIgnoreCase("dnDiag")) return 34;
       if (pattern.equalsIgnoreCase("dkVert")) return 35;
       if (pattern.equalsIgnoreCase("smConfetti")) return 36;
       if (pattern.equalsIgnoreCase("weave")) return 37;
       if (pattern.equalsIgnoreCase("trellis")) return 38;
       if (pattern.equalsIgnoreCase("openDmnd") || pattern.equalsIgnoreCase("diagCross")) return 39;
       if (pattern.equalsIgnoreCase("pct40")) return 40;
       if (pattern.equalsIgnoreCase("pct90")) return 41;
       if (pattern.equalsIgnoreCase("wdUpDiag") || pattern.equalsIgnoreCase("upDiag")) return 42;
       if (pattern.equalsIgnoreCase("dkHorz")) return 43;
       if (pattern.equalsIgnoreCase("lgConfetti")) return 44;
       if (pattern.equalsIgnoreCase("plaid")) return 45;
       if (pattern.equalsIgnoreCase("sphere")) return 46;
       if (pattern.equalsIgnoreCase("solidDmnd")) return 47;
     }
     return 0;
  }

  /**
   * Only a:srgbClr is read: its hex val is parsed and matched to a palette index. Scheme or system
   * colours give -1.
   */
  private int readSrgbColor(Element colorXml) {
      Element srgbColor = XmlUtil.getChild(colorXml, "a:srgbClr");
      if (srgbColor != null) {
         String rgb = XmlUtil.getAttribute(srgbColor, "val");
         return chartTarget.getPalette().findColor(parseHexColor(rgb), 0);
      }
      return -1;
  }

  /**
   * The first a:gs stop's colour, matched to the palette, becomes the fill colour. The whole
   * a:gradFill element is then stored as XML text through setGradient. Without a:gsLst or a first
   * a:gs nothing is changed. A serialization error is printed after the colour has already been
   * set.
   */
  private void readGradientFill(SelectableShape shape, Element gradientFill) {
    Element gradientList = XmlUtil.getChild(gradientFill, "a:gsLst");
    if (gradientList == null) return;
    Element gradientStep = XmlUtil.getChild(gradientList, "a:gs");
    if (gradientStep == null) return;

    ColorReader parser = new ColorReader(relationships);
    int startIndex = chartTarget.getPalette().findColor(parser.readColor(gradientStep), 0);
    FillFormat pattern = shape.getFill();
    pattern.setColor(startIndex);
    try {
       StringWriter buf = new StringWriter();
       Transformer trf = TransformerFactory.newInstance()
                                 .newTransformer();
       trf.transform(new DOMSource(gradientFill),
                                 new StreamResult(buf));
       String str = buf.toString();
       // Remove xml declaration string
       int pos = str.indexOf("?>");
       str = str.substring(pos+2);
       pattern.setGradient(str);
    }
    catch (Exception ex) {
       ex.printStackTrace();
    }
  }

  // Reads the c:pt values of a literal cache into the series data
  private void readLiteralPoints(CellSheet cache, int subtype, int group,
                               int dataType, Element parent)
  throws CellException
  {
     // Callers pass the series number as subtype and a SERIES_NAME/VALUES/CATEGORIES/BUBBLE_SIZES
     // code as group. Points are stored in a single row of a NestedArray, one column per point
     // index.
     NestedArray cell = new NestedArray();
     Element count = XmlUtil.getChild(parent, "c:ptCount");
     if (count != null) {
        // c:ptCount sets the starting width of the row; without it the row grows only as points
        // arrive.
        cell.resize(1, XmlUtil.getIntAttribute(count, "val"));
     }
     NodeList points = XmlUtil.getChildren(parent, "c:pt");
     if (points != null) {
        for (int p=0; p < points.getLength(); ++p) {
           Element point = (Element)points.item(p);
           Cell value = new Cell();
           Element val = XmlUtil.getChild(point, "c:v");
           int idx = XmlUtil.getIntAttribute(point, "idx");
           if (val != null) {
              // The row is widened to hold the highest index seen. Example: ptCount 3 and a point
              // with idx 4 resize it to 5 columns.
              if (idx >= cell.getColCount()) {
                 cell.resize(1, idx + 1);
              }
              switch (dataType) {
              case 0:
                 value.setNumber(XmlUtil.getNumber(val));
                 break;
              case 1:
                 value.setText(XmlUtil.getText(val));
                 break;
              default:
                 break;
              }
              // A c:pt without c:v leaves its slot unset, and so do indexes that no c:pt names. A
              // dataType other than 0 or 1 stores an empty Cell.
              cell.values[0][idx] = value;
           }
        }
     }
     // The array is stored even when no points were read, so an empty literal still replaces the
     // series' data of that kind in the cache.
     cache.setSeriesData(subtype, group, cell);
  }
}
