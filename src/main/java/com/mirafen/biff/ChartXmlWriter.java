/*
 * Serializes one chart, reached through a SheetContext, into chart-space XML through an XmlWriter
 * over a StringWriter. writeXml prepares the data source and updates the chart model. It then
 * stores the context, data source, styles and a plot-area 3D flag in fields that later helpers
 * read, and writes the chart-space children in a fixed order. Control descends from the chart to
 * the plot area, to a writer for each chart group type, and to each series with its points,
 * labels, trendlines, error bars and data references, then to the axes, legend, shapes and text.
 * Small switch helpers map model codes to XML tokens, and axis ids are object hash codes, so
 * c:axId and c:crossAx agree within one write.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.chart.Axis;
import com.mirafen.chart.AxisScale;
import com.mirafen.chart.CategoryScale;
import com.mirafen.chart.ChartGroup;
import com.mirafen.chart.ChartLayout;
import com.mirafen.chart.ChartLine;
import com.mirafen.chart.ChartModel;
import com.mirafen.chart.ChartSource;
import com.mirafen.chart.ChartTextObject;
import com.mirafen.chart.ChartTitle;
import com.mirafen.chart.DataLabels;
import com.mirafen.chart.DataPoint;
import com.mirafen.chart.DateScale;
import com.mirafen.chart.ErrorBar;
import com.mirafen.chart.Formattable;
import com.mirafen.chart.Legend;
import com.mirafen.chart.LegendEntry;
import com.mirafen.chart.MarkerSet;
import com.mirafen.chart.PageSetup;
import com.mirafen.chart.PlotArea;
import com.mirafen.chart.Series;
import com.mirafen.chart.ShapeFormat;
import com.mirafen.chart.SheetState;
import com.mirafen.chart.Trendline;
import com.mirafen.chart.UpDownBarFormat;
import com.mirafen.chart.ValueScale;
import com.mirafen.chart.View3D;
import com.mirafen.chart.View3DContext;
import com.mirafen.chart.View3DSettings;
import com.mirafen.drawing.Gradient;
import com.mirafen.drawing.GradientXmlWriter;
import com.mirafen.drawing.SelectableShape;
import com.mirafen.style.ColorSpec;
import com.mirafen.style.Fill;
import com.mirafen.style.LineFormat;
import com.mirafen.util.CachedValue;
import com.mirafen.collation.Cell;
import com.mirafen.util.NumberFormatter;
import com.mirafen.collation.StringUtil;
import com.mirafen.util.TextBuffer;
import com.mirafen.util.ValueCache;
import com.mirafen.util.XmlWriter;
import com.mirafen.xlsx.pivot.PivotModel;
import com.mirafen.xlsx.pivot.PivotTable;

import java.io.StringWriter;

/**
 * Writes a chart as DrawingML chart XML.
 */
public class ChartXmlWriter
{
    /**
     * Context of the chart being written; set in writeXml and read by colorHex to resolve colors
     * through the chart's palette, so any helper that writes a color needs writeXml to have set it
     * first.
     */
    private SheetContext chart;
    /**
     * Data source of the current write; it is cast to ChartDataSource for series ranges, cached
     * values, data types and axis titles, and to EditorAbstractCell for the chart title text.
     */
    private ChartSource workbook;
    /**
     * Style collection of the owning sheet, handed to every TextPropertiesWriter created for a
     * text body.
     */
    private Workbook styles;
    /**
     * Whether the plot area is 3D, read once per write; it picks the pie and line element names
     * and suppresses data label positions, while bar, area and surface groups consult their own
     * group flags instead.
     */
    private boolean threeD;

    /**
     * Runs the whole write. prepare and update run before any model value is read, and the fields
     * are assigned before any helper runs, because colorHex, the series writers and the label
     * writer read them. Children follow a fixed order: date1904, lang, roundedCorners, optional
     * style, alternate content, color map override and pivot source, the chart, chart-area shape
     * and text properties, print settings, user shapes, data table and extension list.
     */
    public void writeXml (StringWriter writer , SheetContext context) 
    {
        XmlWriter xml = new XmlWriter(writer); 
        Sheet2 sheet = Sheet2.of(context.owner.getBook());
        styles = sheet.getStyles();
        workbook = context.getChartSource();
        
        ((ChartDataSource) workbook).prepare();
        
        // Refreshes the chart model before its title, plot area, axes and page setup are read
        // below.
        context.getChart().update();

        chart = context;
        // Captured after the update, so the flag reflects the refreshed plot area.
        threeD = chart.getChart().getPlotArea().is3D();

        xml.writeRaw("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.startElement("c:chartSpace");
        xml.attribute("xmlns:c",
                "http://schemas.openxmlformats.org/drawingml/2006/chart");
        xml.attribute("xmlns:a",
                "http://schemas.openxmlformats.org/drawingml/2006/main");
        xml.attribute("xmlns:r",
                "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        // The date system, language and square corners are fixed values, written the same for
        // every chart.
        xml.writeElement("c:date1904", "val", "0");
        xml.writeElement("c:lang", "val", "en-US");

        xml.writeElement("c:roundedCorners", "val", "0");
        // Only a non-zero style id yields c:style; 0 means the element is left out.
        int st = context.getStyleId();
        if (st != 0)
        {
            xml.writeElement("c:style", "val", String.valueOf(st));
        }
        writeAlternateContent(context, xml);

        writePivotSource(context, xml);

        writeChartSpace(context, xml);

        writeTextShapeProperties(context.getChart().chartArea, xml);
        writeTextProperties(context.getChart().chartArea, xml);

        // Print settings are left out when the sheet says to omit them; otherwise margins and page
        // setup come from the chart's page setup.
        if (!sheet.omitsPrintSettings())
        {
            writePrintSettings(context.getChart().getPageSetup(), xml);
        }

        // User shapes, the data table and the extension list come after print settings; the
        // extension list appears only for pivot charts.
        writeUserShapes(context, xml);

        writeDataTable(context, xml);

        writeExtendedContent(context, xml);

        xml.endElement();
    }

    /**
     * Copies a precomputed alternate-content fragment as it stands when the chart has one; null
     * writes nothing.
     */
    private void writeAlternateContent(SheetContext context, XmlWriter xml)
    {
        String computed = context.getChart().getAlternateContent();
        if (computed != null)
        {
            xml.writeFragment(computed, true);
        }
    }

    /**
     * Writes a reference to the fixed relationship id rId1 whenever the chart has user shapes; the
     * shapes themselves are not written here.
     */
    private void writeUserShapes(SheetContext context, XmlWriter xml)
    {
        if (context.getChart().getUserShapes() != null)
        {
            xml.writeElement("c:userShapes", "r:id", "rId1");
        }
    }
 
    /**
     * Writes the color map override fragment, if any, then the pivot source of a pivot chart. The
     * name is "[0]", the sheet name, "!" and the table name: a table Pivot1 on sheet Data gives
     * [0]Data!Pivot1.
     */
    private void writePivotSource(SheetContext context, XmlWriter xml)
    {
        String computed = context.getChart().getColorMapOverride();
        if (computed != null)
        {
            xml.writeFragment(computed, true);
        }
        
        PivotTable table = context.getChart().getPivotTable();
        if (table != null)   
        {
            // The pivot table is cast to a worksheet handle to reach the sheet of its part; when
            // that part has no sheet, the sheet of the owning book is used below.
            Sheet2 sheet = ((PivotModel.WorksheetHandle) table).getPart().getSheet();
            if (sheet == null)
            {
                sheet = Sheet2.of(context.owner.getBook());
            }                
            String name = "[0]" + sheet.getName() + "!" + table.getName();
            xml.startElement("c:pivotSource");
            xml.textElement("c:name", name);
            xml.endElement();
        }
    }

    /**
     * Copies the precomputed data-table fragment held on the model; null writes nothing.
     */
    private void writeDataTable(SheetContext chart, XmlWriter xml)
    {
        String computed = chart.getChart().dataTableXml;
        if (computed != null)
        {
            xml.writeFragment(computed, true);
        }
    }

    /**
     * For pivot charts only, writes a fixed extension list that sets each pivot drop-zone option
     * to 1.
     */
    private void writeExtendedContent(SheetContext context, XmlWriter xml)
    {
        if (context.getChart().getPivotTable() != null)
        {
            xml.writeRaw("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");    
        }
    }

    /**
     * Copies the pivot formats fragment into c:chart, after autoTitleDeleted and before any 3D
     * view; null writes nothing.
     */
    private void writeGenericProperty(SheetContext context, XmlWriter xml)
    {
        String computed = context.getChart().getPivotFormats();
        if (computed != null)
        {
            xml.writeFragment(computed, true);
        }
    }

    /**
     * Print settings hold the page margins first and then the page setup; both are built as raw
     * text.
     */
    private void writePrintSettings(PageSetup pageFormat, XmlWriter xml)
    {
        xml.writeRaw("<c:printSettings>");
        writeHeaderFooter(pageFormat, xml);
        writePageFormat(pageFormat, xml);
        xml.writeRaw("</c:printSettings>");
    }

    /**
     * Writes all six margins every time, each as its getter's value turned into text by string
     * concatenation.
     */
    private void writeHeaderFooter(PageSetup pageFormat, XmlWriter xml)
    {
        xml.writeRaw("<c:pageMargins ");
        xml.writeRaw("b=\"" + pageFormat.getBottomMargin() + "\" ");
        xml.writeRaw("l=\"" + pageFormat.getLeftMargin() + "\" ");
        xml.writeRaw("r=\"" + pageFormat.getRightMargin() + "\" ");
        xml.writeRaw("t=\"" + pageFormat.getTopMargin() + "\" ");
        xml.writeRaw("header=\"" + pageFormat.getHeaderMargin() + "\" ");
        xml.writeRaw("footer=\"" + pageFormat.getFooterMargin() + "\" ");
        xml.writeRaw("/>");
    }

    /**
     * Adds an attribute only when it departs from the default assumed here: a paper size other
     * than DEFAULT_PAPER_SIZE, a first page number above 1, portrait, black-and-white, a fixed
     * first page number, positive DPI values and more than one copy. Landscape writes no
     * orientation. For example, 2 copies at 600 horizontal DPI and 0 vertical DPI yield
     * horizontalDpi="600" and copies="2" but no verticalDpi.
     */
    private void writePageFormat(PageSetup pageFormat, XmlWriter xml)
    {
        xml.writeRaw("<c:pageSetup ");

        short ps = pageFormat.getPaperSize();
        if (ps != PageSetup.DEFAULT_PAPER_SIZE)
        {
            xml.writeRaw("paperSize=\"" + ps + "\" ");
        }
        int fvn = pageFormat.getFirstPageNumber();
        if (fvn > 1)
        {
            xml.writeRaw("firstPageNumber=\"" + fvn + "\" ");
        }
        if (!pageFormat.isLandscape())
        {
            xml.writeRaw("orientation=\"portrait\" ");
        }

        if (pageFormat.isBlackAndWhite())
        {
            xml.writeRaw("blackAndWhite=\"1\" ");
        }

        // useFirstPageNumber is set whenever page numbering is not automatic, whether or not
        // firstPageNumber was written above.
        if (!pageFormat.isAutoPageNumber())
        {
            xml.writeRaw("useFirstPageNumber=\"1\" ");
        }
        short hdpi = pageFormat.horizontalDpi;
        if (hdpi > 0)
        {
            xml.writeRaw("horizontalDpi=\"" + hdpi + "\" ");
        }
        short vdpi = pageFormat.verticalDpi;
        if (vdpi > 0)
        {
            xml.writeRaw("verticalDpi=\"" + vdpi + "\" ");
        }
        int copies = pageFormat.getCopies();
        if (copies > 1)
        {
            xml.writeRaw("copies=\"" + copies + "\" ");
        }
        xml.writeRaw("/>");
    }

    /**
     * Writes c:chart in this order: title, autoTitleDeleted, pivot formats, the 3D view with floor
     * and walls when the plot area is 3D, plot area, legend, plotVisOnly, dispBlanksAs and
     * showDLblsOverMax.
     */
    private void writeChartSpace(SheetContext context, XmlWriter xml)
    {
        ChartModel model = context.getChart();

        xml.startElement("c:chart");

        // The title text comes from the data source; an empty title makes autoTitleDeleted 1
        // below, any other makes it 0.
        String chartTitle = ((EditorAbstractCell)workbook).getTitle();
        writeTitle(model.getTitle(), xml, chartTitle);

        xml.writeElement("c:autoTitleDeleted", "val", StringUtil.isEmpty
                (((EditorAbstractCell)workbook).getTitle(), false) ? "1" : "0");

        writeGenericProperty(context, xml);

        if (threeD)
        {
            // Write view, floor and walls

            writeView3D(model.getPlotArea().getView3D(), xml);

            xml.startElement("c:floor");
            writeShapeProperties(model.getPlotArea().getFloor(), xml);
            xml.endElement();
            // Side and back walls both use the plot area's single walls format.
            xml.startElement("c:sideWall");
            writeShapeProperties(model.getPlotArea().getWalls(), xml);
            xml.endElement();
            xml.startElement("c:backWall");
            writeShapeProperties(model.getPlotArea().getWalls(), xml);
            xml.endElement();
        }

        writePlotArea(model.getPlotArea(), xml);
        writeLegend(model.getLegend(), xml);

        // plotVisOnly appears only when true; false is expressed by leaving it out.
        if (context.getDisplayOptions().isPlotVisibleOnly())
        {
            xml.writeElement("c:plotVisOnly", "val", "1");
        }

        // Write display blanks behaviour
        xml.writeElement("c:dispBlanksAs", "val",
                blanksAsName(context.getDisplayOptions().getBlanksAs()));

        // showDLblsOverMax is tri-state: null leaves it out, otherwise it is written as 1 or 0.
        if (model.showDataLabelsOverMax != null)
        {
            xml.writeElement("c:showDLblsOverMax", "val",
                    model.showDataLabelsOverMax.booleanValue() ? "1" : "0");
        }
        xml.endElement();
    }

    /**
     * Maps blanks modes 0, 1 and 2 to gap, zero and span; any other value gives null.
     */
    private String blanksAsName(int dispBlanksAs)
    {
        switch (dispBlanksAs)
        {
        case 0:
            return "gap";
        case 1:
            return "zero";
        case 2:
            return "span";
        default:
            return null;
        }
    }

    /**
     * Writes c:title when a non-empty title string is supplied or the title object is marked
     * shown. Inside, the order is text, layout, overlay, shape properties and text properties, and
     * an unset overlay writes false.
     */
    private void writeTitle(ChartTitle title, XmlWriter xml,
            String chartTitle)
    {
        if (( chartTitle != null && chartTitle.length() > 0)
                || title.isShown())
        {
            xml.startElement("c:title");
            writeTextField(title, xml, chartTitle);
            writeLayout(title, xml);
            xml.startElement("c:overlay");
            xml.attribute("val", title.overlay != null ? title.overlay.booleanValue() : false);
            xml.endElement();
            
            writeTextShapeProperties(title, xml);
            writeTextProperties(title, xml);
            xml.endElement();
        }
    }

    /**
     * Writes each chart group with the writer for its type, then the axes, frame and format. Types
     * 0 and 4 are bars, 1 line, 2 and 3 area, 6 pie, 7 doughnut, 8 scatter, 9 bubble, 10 of-pie,
     * 11 radar and 13 surface; any other type writes nothing for that group.
     */
    private void writePlotArea(PlotArea plotArea, XmlWriter xml)
    {
        xml.startElement("c:plotArea");
        writeLayout(plotArea.frame, xml);

        int k = plotArea.getChartGroups(false).getCount();
        // pie, doughnut and of-pie charts have no axes
        boolean la = true;

        // A single pie, doughnut or of-pie group clears la, and then no axes are written for any
        // group in this plot area.
        for (int i = 0; i < k; i++)
        {
            ChartGroup chartGroup = (ChartGroup) plotArea.getChartGroups(false).getItem(i);

            switch (chartGroup.getType())
            {
            case 0:
            case 4:
                // Type 0 passes vert as true, giving barDir col; type 4 gives bar.
                writeBarColumnChart(chartGroup, xml, chartGroup.getType() == 0);
                break;
            case 1:
                writeLineChart(chartGroup, xml);
                break;
            case 2:
            case 3:
                writeModifed(chartGroup, xml);
                break;
            case 6:
                la = false;
                writePieChart(chartGroup, xml);
                break;
            case 7:
                la = false;
                writeDoughnutChart(chartGroup, xml);
                break;
            case 8:
                writeScatterChart(chartGroup, xml);
                break;
            case 9:
                writeBubbleChart(chartGroup, xml);
                break;
            case 10:
                la = false;
                writeOfPieChart(chartGroup, xml);
                break;
            case 11:
                writeRadarChart(chartGroup, xml);
                break;
            case 13:
                writeSurfaceChart(chartGroup, xml);
                break;
            default:
                break;
            }
        }

        // The first axis set is written whenever la holds; the second only when the plot area has
        // more than one.
        if (la)
        {
            writeAxis(plotArea.getAxes(0), xml);
            if (plotArea.getAxesCount() > 1)
            {
                writeAxis(plotArea.getAxes(1), xml);
            }
        }
        // The frame's own fill and line are offered only when the frame is not automatic; the
        // plot-area format is always offered to writeShape, which may still write nothing.
        if (!plotArea.frame.isAuto(false))
        {
            writeTextShapeProperties(plotArea.frame, xml);
        }

        writeShapeProperties(plotArea.format, xml);

        xml.endElement();
    }

    private void writeUserVisibleTxt(ChartModel chart, XmlWriter xml)
    {
        String computed = chart.getUserVisibleText();
        if (computed != null)
        {
            xml.writeFragment(computed, true);
        }
    }

    /**
     * Writes c:layout, with a manualLayout child only when position or size is manual. An
     * offset-only layout writes just c:x and c:y from the offsets. The resolved state and the
     * manual layout are read before anything is written, and resolveLayout runs only at the end,
     * so the output reflects the layout as it was on entry.
     */
    private void writeLayout(ChartTextObject t, XmlWriter xml)
    {
        xml.startElement("c:layout");

        boolean finished = t.isLayoutResolved();

        ChartLayout.ManualLayout mlw = t.getLayout().getManualLayout();

        if (!mlw.isAutoPosition() || !mlw.isAutoSize())
        {
            xml.startElement("c:manualLayout");

            if (mlw.isOffsetOnly())
            {
                xml.startElement("c:x");
                xml.attribute("val", mlw.getOffsetX());
                xml.endElement();
                xml.startElement("c:y");
                xml.attribute("val", mlw.getOffsetY());
                xml.endElement();
            }
            else
            {

                if (mlw.isInnerTarget())
                {
                    xml.startElement("c:layoutTarget");
                    xml.attribute("val", "inner");
                    xml.endElement();
                }

                // The enclosing branch already requires a manual position or size, so xMode,
                // yMode, x and y are written for every manual layout that is not offset-only, even
                // one whose position is automatic.
                if (!mlw.isAutoPosition() || !mlw.isAutoSize())
                {
                    xml.startElement("c:xMode");
                    xml.attribute("val", "edge");
                    xml.endElement();

                    xml.startElement("c:yMode");
                    xml.attribute("val", "edge");
                    xml.endElement();

                    xml.startElement("c:x");
                    xml.attribute("val", mlw.getX());
                    xml.endElement();

                    xml.startElement("c:y");
                    xml.attribute("val", mlw.getY());
                    xml.endElement();
                }

                if (!mlw.isAutoSize())
                {
                    xml.startElement("c:w");
                    xml.attribute("val", mlw.getWidth());
                    xml.endElement();

                    xml.startElement("c:h");
                    xml.attribute("val", mlw.getHeight());
                    xml.endElement();
                }
            }
            xml.endElement();

        }
        // Resolves the layout after writing when it was unresolved on entry, so later reads of
        // this object see it resolved.
        if (!finished)
        {
            t.resolveLayout();
        }
        xml.endElement();
    }

    /**
     * Scatter groups always use the lineMarker style, with the axis references last.
     */
    private void writeScatterChart(ChartGroup chartGroup, XmlWriter xml)
    {
        xml.startElement("c:scatterChart");
        xml.writeElement("c:scatterStyle", "val", "lineMarker");
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        writeAxisReference(chartGroup, xml);
        xml.endElement();
    }

    /**
     * Doughnut charts have no axes, so no axis references; the first slice angle and hole size
     * follow the series.
     */
    private void writeDoughnutChart(ChartGroup chartGroup, XmlWriter xml)
    {
        xml.startElement("c:doughnutChart");
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        xml.writeElement("c:firstSliceAng", "val",
                String.valueOf(chartGroup.getFirstSliceAngle()));
        xml.writeElement("c:holeSize", "val",
                String.valueOf(chartGroup.getHoleSize()));
        xml.endElement();
    }

    /**
     * Bubble charts always write showNegBubbles 1, after the bubble scale.
     */
    private void writeBubbleChart(ChartGroup chartGroup, XmlWriter xml)
    {
        xml.startElement("c:bubbleChart");
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        xml.writeElement("c:bubbleScale", "val",
                String.valueOf(chartGroup.getBubbleScale()));
        xml.writeElement("c:showNegBubbles", "val", "1");
        writeAxisReference(chartGroup, xml);
        xml.endElement();
    }

    /**
     * Writes an of-pie chart whose second plot is a bar or a pie. c:splitType is written only for
     * a non-zero split type: as auto when autoSplit is set, otherwise by name. splitPos or
     * custSplit follow only without autoSplit: type 1 uses the split position, 2 the split value,
     * 3 the percent, and 4 lists the points in the second plot. With 5 points, of which 3 and 4
     * are in the second plot, custSplit holds secondPiePt 3 and 4.
     */
    private void writeOfPieChart(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean autoSplit = chartGroup.isAutoSplit();
        xml.startElement("c:ofPieChart");

        String pieType = chartGroup.isBarOfPie() ? "bar" : "pie";
        xml.writeElement("c:ofPieType", "val", pieType);

        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        writeInterslice(chartGroup, xml);
        short st = chartGroup.getSplitType();
        if (st != 0)
        {
            xml.writeElement("c:splitType", "val", autoSplit ? "auto" : splitTypeName(st));
        }

        if (!autoSplit)
        {
            switch (st)
            {
            case 1:
                xml.writeElement("c:splitPos", "val", String.valueOf(chartGroup.getSplitPosition()));
                break;
            case 2:
                xml.writeElement("c:splitPos", "val", String.valueOf(chartGroup.getSplitValue()));
                break;
            case 3:
                xml.writeElement("c:splitPos", "val", String.valueOf(chartGroup.getSplitPercent()));
                break;
            case 4:
                xml.startElement("c:custSplit");
                // Custom split membership is checked against series 0's point count, so the group
                // must have at least one series here.
                int n = chartGroup.getSeries(0).getPointCount();
                for (int i = 0; i < n; i++)
                {
                    if (chartGroup.isInSecondPlot(i))
                    {
                        xml.writeElement("c:secondPiePt", "val", String.valueOf(i));
                    }
                }
                xml.endElement();
                break;
            default:
                break;
            }
        }
        // The second pie size and series lines are written whatever the split type.
        xml.writeElement("c:secondPieSize", "val", String.valueOf(chartGroup.getSecondPieSize()));
        writeRefLines("c:serLines", chartGroup.getSeriesLines(), xml);

        xml.endElement();
    }

    /**
     * Maps split types 1 to 4 to pos, val, percent and cust; other values give null, and the
     * caller reaches this only for non-zero types.
     */
    private String splitTypeName(int splitType)
    {
        switch (splitType)
        {
        case 1:
            return "pos";
        case 2:
            return "val";
        case 3:
            return "percent";
        case 4:
            return "cust";
        default:
            return null;
        }
    }

    /**
     * Uses the writer-wide 3D flag, not the group's; a 3D pie omits the first slice angle.
     */
    private void writePieChart(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean threeD = this.threeD;
        xml.startElement(threeD ? "c:pie3DChart" : "c:pieChart");
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        if (!threeD)
        {
            xml.writeElement("c:firstSliceAng", "val",
                    String.valueOf(chartGroup.getFirstSliceAngle()));
        }
        xml.endElement();
    }

    /**
     * Stock groups become stockChart without grouping; otherwise the writer-wide 3D flag picks
     * line3DChart or lineChart. gapDepth follows that same flag, while high-low lines and up-down
     * bars depend on the group's own is3D. c:marker 1 is written only for a plain 2D line chart.
     */
    private void writeLineChart(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean threeD = this.threeD;
        boolean stock = chartGroup.isStock();
        xml.startElement(stock ? "c:stockChart" : threeD ? "c:line3DChart"
                : "c:lineChart");

        if (!stock)
        {
            writeGrouping(chartGroup, xml);
        }

        writeVaryColours(chartGroup, xml);

        writeSeries(chartGroup, xml);

        writeRefLines("c:dropLines", chartGroup.getDropLines(), xml);

        if (threeD)
        {
            xml.writeElement("c:gapDepth", "val", String
                    .valueOf(chartGroup.getGapDepth()));
        }
        if (!chartGroup.is3D())
        {
            writeRefLines("c:hiLowLines", chartGroup.getHighLowLines(), xml);
        }

        writeUpDownBar(chartGroup, xml);
        if (!threeD && !stock)
        {
            xml.writeElement("c:marker", "val", "1");
        }
        writeAxisReference(chartGroup, xml);

        xml.endElement();
    }

    /**
     * Radar groups write style, vary colors, series and axis references, with no grouping element.
     */
    private void writeRadarChart(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean threeD = this.threeD;
        boolean stock = chartGroup.isStock();
        xml.startElement("c:radarChart");

        xml.writeElement("c:radarStyle", "val", radarStyleName(chartGroup.radarStyle));

        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        writeAxisReference(chartGroup, xml);

        xml.endElement();
    }

    /**
     * Surface groups pick their element from the group's own surface 3D flag and write wireframe
     * only when it is set; no varyColors is written.
     */
    private void writeSurfaceChart(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean threeD = chartGroup.isSurface3D();
        boolean stock = chartGroup.isStock();
        xml.startElement(threeD ? "c:surface3DChart" : "c:surfaceChart");

        if (chartGroup.wireframe)
        {
            xml.writeElement("c:wireframe", "val", "1");
        }

        writeSeries(chartGroup, xml);
        writeAxisReference(chartGroup, xml);
        
        xml.endElement();
    }
    
    /**
     * 1 is marker and 2 standard; any other value, including 0, gives filled.
     */
    private String radarStyleName(int rt)
    {
        switch (rt)
        {
        case 1:
            return "marker";
        case 2:
            return "standard";
        default:
            return "filled";
        }
    }
 
    /**
     * Writes area groups of types 2 and 3; the group's own is3D picks area3DChart and adds
     * gapDepth after the drop lines.
     */
    private void writeModifed(ChartGroup chartGroup, XmlWriter xml)
    {
        boolean threeD = chartGroup.is3D();

        xml.startElement(threeD ? "c:area3DChart" : "c:areaChart");
        writeGrouping(chartGroup, xml);
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);

        writeRefLines("c:dropLines", chartGroup.getDropLines(), xml);

        if (threeD)
        {
            xml.writeElement("c:gapDepth", "val", String
                    .valueOf(chartGroup.getGapDepth()));
        }
        writeAxisReference(chartGroup, xml);
        xml.endElement();
    }

    /**
     * Writes bar groups, with vert selecting column direction. Grouping is percentStacked or
     * stacked for stacked groups, and clustered or standard otherwise; gapDepth appears only for
     * 3D groups.
     */
    private void writeBarColumnChart(ChartGroup chartGroup, XmlWriter xml,
            boolean vert) 
    {
        boolean threeD = chartGroup.is3D();

        xml.startElement(threeD ? "c:bar3DChart" : "c:barChart");
        xml.writeElement("c:barDir", "val", vert ? "col" : "bar");
        String siType = chartGroup.isStacked() ? (chartGroup.isPercentStacked() ? "percentStacked" : "stacked")
                : chartGroup.isClustered() ? "clustered" : "standard";
        xml.writeElement("c:grouping", "val", siType);
        writeVaryColours(chartGroup, xml);
        writeSeries(chartGroup, xml);
        writeInterslice(chartGroup, xml);

        if (threeD)
        {
            xml.writeElement("c:gapDepth", "val", String
                    .valueOf(chartGroup.getGapDepth()));

        }
        // The stored overlap is written with its sign flipped, and 0 is left out: a stored 25
        // writes -25, a stored -50 writes 50.
        int ol = chartGroup.getOverlap();
        if (ol != 0)
        {
            xml.writeElement("c:overlap", "val", String.valueOf(-ol));
        }

        writeRefLines("c:serLines", chartGroup.getSeriesLines(), xml);
        writeAxisReference(chartGroup, xml);
        xml.endElement();
    }

    /**
     * Grouping for line and area charts; unlike bars, there is no clustered value, so an unstacked
     * group is standard.
     */
    private void writeGrouping(ChartGroup chartGroup, XmlWriter xml)
    {
        String o = chartGroup.isStacked() ? (chartGroup.isPercentStacked() ? "percentStacked" : "stacked")
                : "standard";
        xml.writeElement("c:grouping", "val", o);
    }

    private void writeVaryColours(ChartGroup chartGroup, XmlWriter xml)
    {
        xml.writeElement("c:varyColors", "val", 
                chartGroup.isVaryColors() ? "1" : "0");
    }

    /**
     * A gap width of 150 is left out; any other, such as 100, is written.
     */
    private void writeInterslice(ChartGroup chartGroup, XmlWriter xml)
    {
        int gapWidth = chartGroup.getGapWidth();
        if (gapWidth != 150)
        {
            xml.writeElement("c:gapWidth", "val", String.valueOf(gapWidth));
        }
    }

    /**
     * Writes every series of the group in index order.
     */
    private void writeSeries(ChartGroup chartGroup, XmlWriter xml)
    {
        int k = chartGroup.getSeriesCount();
        for (int i = 0; i < k; i++)
        {
            writeSeries(chartGroup.getSeries(i), xml);
        }
    }
    
    /**
     * Writes one c:ser: index and order, title, shape properties, type-specific settings, data
     * points, labels, trendlines, error bars, then the category or x, value or y, and bubble size
     * data, and finally bubble3D, shape and smooth. The group type decides which optional parts
     * apply.
     */
    private void writeSeries(Series series, XmlWriter xml)
    {
        short groupType = series.getGroupType();

        xml.startElement("c:ser");

        xml.startElement("c:idx");
        xml.attribute("val", series.getIndex());
        xml.endElement();

        xml.startElement("c:order");
        xml.attribute("val", series.getOrder());
        xml.endElement();

        ChartDataSource arrays = (ChartDataSource) workbook;

        // Range 0 of the series ranges holds the title formula. A non-empty formula is written as
        // a string reference, and only when it is empty does the computed name become a literal
        // c:v.
        String t = arrays.getSeriesRanges(series.getIndex())
                .getRange(0).getFormula(true);

        String computedName = arrays.getSeriesRanges(series.getIndex()).getName();

        if (StringUtil.isNotEmpty(t, false)
                || StringUtil.isNotEmpty(computedName, false))
        {
            xml.startElement("c:tx");

            if (StringUtil.isEmpty(t, false))
            {
                xml.textElement("c:v", computedName);
            }
            else
            {
                writeStringReference(t, xml);
            }
            xml.endElement();
        }

        writeShapeProperties(series.getFormat(), xml);

        // Bar and bubble types (0, 4, 9) carry invertIfNegative, line and scatter (1, 8) a
        // non-automatic marker, and pie and doughnut (6, 7) a non-automatic explosion.
        switch (groupType)
        {
        case 0:
        case 4:
        case 9:

            boolean invertIfNegative = series.isInvertIfNegative();
            xml.startElement("c:invertIfNegative");
            xml.attribute("val", invertIfNegative ? "1" : "0");
            xml.endElement();
            break;

        case 1:
        case 8:

            if (!series.isMarkerAuto())
            {
                // The marker is looked up in the series' marker set by the series index.
                writeMarker(series.markers, xml, series.getIndex());
            }

            break;

        case 6:
        case 7:
            if (!series.isExplosionAuto())
            {
                xml.writeElement("c:explosion", "val",
                        String.valueOf(series.getExplosion()));
            }
            break;

        default:
            break;
        }
        
        writeChartDataPoint(series, xml);
        writeDataLabelFormat(series, xml);
        
        int n = series.getTrendlineCount();
        for (int i = 0; i < n; i++)
        {
            writeTrendline(series.getTrendline(i), xml);
        }

        // Y error bars come from indices 2 (plus) and 3 (minus) and are written before the x bars
        // from 0 and 1.
        writeErrorBars(series.getErrorBar(2),
                series.getErrorBar(3), "y", xml);
        writeErrorBars(series.getErrorBar(0),
                series.getErrorBar(1), "x", xml);

        // Scatter and bubble series (8, 9) name their data xVal and yVal; every other type uses
        // cat and val.
        String tn = groupType == 8
                || groupType == 9 ? "c:xVal"
                : "c:cat";
        String vn = groupType == 8
                || groupType == 9 ? "c:yVal"
                : "c:val";

        // Data range 2 supplies categories or x values, range 1 values, and range 3 bubble sizes
        // for bubble series only.
        writeReference(series, tn,
                2,
                arrays.getDataType(0, 2), xml);
        writeReference(series, vn,
                1,
                arrays.getDataType(0, 1), xml);
        if (groupType == 9)
        {
            writeReference(series, "c:bubbleSize",
                    3,
                    arrays.getDataType(0, 3), xml);
        }

        // bubble3D is considered only for group types 9, 11 and 13, and written only when set.
        if (groupType == 9
                || groupType == 11
                || groupType == 13)
        {
            if (series.bubble3D)
            {
                xml.writeElement("c:bubble3D", "val", "1");
            }
        }

        // Both flags set give cone, only hasRoundShape gives cylinder, only hasPointedShape gives
        // pyramid, and neither writes no c:shape.
        boolean cone = series.hasRoundShape();
        boolean cylinder = series.hasPointedShape();
        if (cone || cylinder)
        {
            xml.writeElement("c:shape", "val",
                    cone && cylinder ? "cone" : cone ? "cylinder"
                            : "pyramid");
        }

        // smooth is written as 1 or 0 for line and scatter series only.
        if (groupType == 1
                || groupType == 8)
        {
            xml.writeElement("c:smooth", "val", series.isSmooth() ? "1"
                    : "0");
        }
        xml.endElement();
    }

    /**
     * Wraps a formula in c:strRef/c:f after passing it through JXUtilities.escape; no cached
     * values go with it.
     */
    private void writeStringReference(String s,
            XmlWriter xml)
    {
        xml.startElement("c:strRef");
        xml.textElement("c:f", JXUtilities.escape(s));
        xml.endElement();
    }
    
    /**
     * Writes c:marker only for a non-automatic marker. A symbol of 0 writes just the symbol; any
     * other symbol adds its size and, unless the marker is default, its fill and line through
     * writeShape.
     */
    private void writeMarker(MarkerSet series, XmlWriter xml, int ds)
    {
        MarkerSet.Marker m = series.getMarker(ds);
        if (!m.isAuto())
        {
            xml.startElement("c:marker");
            xml.startElement("c:symbol");
            xml.attribute("val", getSymbolName(m.getSymbol()));
            xml.endElement();
            if (m.getSymbol() != 0)
            {
                
                xml.startElement("c:size");
                xml.attribute("val", m.getSize());
                xml.endElement();
                
                if (!m.isDefault())
                {
                    writeShape(m, xml);
                }
            }
            xml.endElement();
        }
    }

    /**
     * Codes 3 and 10 both map to triangle, and 7 and 11 to dash; an unknown code gives null.
     */
    private String getSymbolName(int sym)
    {
        switch (sym)
        {
        case 0:
            return "none";
        case 1:
            return "square";
        case 2:
            return "diamond";
        case 3:
        case 10:
            return "triangle";
        case 4:
            return "x";
        case 5:
            return "star";
        case 6:
            return "dot";
        case 7:
        case 11:
            return "dash";
        case 8:
            return "circle";
        case 9:
            return "plus";
        default:
            return null;
        }
    }

    /**
     * Writes c:dPt for each formatted point that has explosion, invert-if-negative, a marker, or a
     * fill and line that are not default, with idx being the point's position in the series. A
     * formatted point with none of these writes nothing.
     */
    private void writeChartDataPoint(Series series, XmlWriter xml)
    {
        for (int i = 0, n = series.getPointCount(); i < n; i++)
        {
            DataPoint point = series.getPoint(i);
           
            if (point.isFormatted())
            {
                
                // A throwaway shape built from the point's fill and line, used here only to test
                // whether they are default.
                SelectableShape shapeProps = new ShapeFormat(
                                null, point.getFormat().getFill(),
                                point.getFormat().getLine());

                boolean hasShapeProperties = point.hasExplosion()
                        || point.hasInvertIfNegative()
                        || point.hasMarker()
                        || !shapeProps.isDefault();

                if (hasShapeProperties)
                {
                    xml.startElement("c:dPt");
    
                    xml.startElement("c:idx");
                    xml.attribute("val", i);
                    xml.endElement();
    
                    if (point.hasInvertIfNegative())
                    {
                        xml.startElement("c:invertIfNegative");
                        xml.attribute("val", point.isInvertIfNegative() ? 1 : 0);
                        xml.endElement();
                    }
    
                    if (point.hasMarker())
                    {
                        // The point's marker set is looked up by the series index, as for the
                        // series marker.
                        writeMarker(point.getMarkers(), xml, series.getIndex());
                    }
    
                    if (point.hasExplosion())
                    {
                        xml.startElement("c:explosion");
                        xml.attribute("val", point.getExplosion());
                        xml.endElement();
                    }
    
                    writeShapeProperties(point.getFormat(), xml);
                    xml.endElement();
                }
            }
        }
    }

    /**
     * Writes c:dLbls when the series has label flags set or any point has a custom format or
     * label; the scan stops at the first such point. Per-point c:dLbl elements come first. With
     * series flags set, the series-wide attributes and leader lines follow; without them, c:delete
     * 1 hides the labels of all other points. Flags 0 with only point 2 labelled writes one c:dLbl
     * for idx 2, then c:delete.
     */
    private void writeDataLabelFormat(Series series, XmlWriter xml)
    {
        DataLabels dla = series.getDataLabels();
        boolean b0 = dla.getOptions().flags != 0;

        for (int i = 0, n = series.getPointCount(); i < n && !b0; i++)
        {
            DataPoint point = series.getDataPoint(i);
            b0 = point.label.hasCustomFormat() || point.label.hasLabel();
        }

        if (b0)
        {
            xml.startElement("c:dLbls");

            for (int i = 0, n = series.getPointCount(); i < n; i++)
            {
                writeDataLabel(series, i, xml);
            }
            if (dla.getOptions().flags != 0)
            {
                writeLabelsAttributes(dla, xml);
                
                // Visible leader lines write showLeaderLines 1 followed by their format through
                // writeRefLines; hidden ones write only showLeaderLines 0.
                if (dla.getLeaderLines().isVisible())
                {
                    xml.startElement("c:showLeaderLines");
                    xml.attribute("val", 1);
                    xml.endElement();
                    
                    writeRefLines("c:leaderLines", dla.getLeaderLines(), xml);
                }
                else 
                {
                    xml.writeElement("c:showLeaderLines", "val", "0");
                }
            }
            else
            {
                deleteTag(xml);
            }
            xml.endElement();
        }
    }
    
    /**
     * Writes the named line element with its shape properties only when the line is visible; a
     * hidden line writes nothing.
     */
    private void writeRefLines(String title, ChartLine refLines, XmlWriter xml)
    {
        if (refLines.isVisible())
        {
            xml.startElement(title);
            writeShapeProperties(refLines.getShapeFormat(), xml);
            xml.endElement();
        }
    }

    /**
     * Writes c:dLbl for point i only when it has a custom format or label. A custom format adds
     * the label's layout and, when its text is not automatic, the text itself; the shared label
     * attributes always follow.
     */
    private void writeDataLabel(Series series, int i, XmlWriter xml)
    {
        DataPoint point = series.getDataPoint(i);
        if (point.label.hasCustomFormat() || point.label.hasLabel())
        {
            xml.startElement("c:dLbl");
            xml.writeElement("c:idx", "val", String.valueOf(i));
            
            if (point.label.hasCustomFormat())
            {
                writeLayout(point.label.getText(), xml);
                if (!point.label.getOptions().isAutoText())
                {
                    writeTextField(point.label.getText(), xml, null);
                }
            }
            
            writeLabelsAttributes(point.label, xml);
            xml.endElement();
        }
    }
    
    /**
     * Position names indexed by position code minus 1, so codes 1 to 9 map to entries 0 to 8.
     */
    private static String DLBL_POSITIONS[] = new String[]
    { 
        "outEnd" , "inEnd" , "ctr" , "inBase" ,
        "t" , "b" , "l" , "r" , "bestFit" 
    };
    
    /**
     * Writes the number format and text properties of a custom-formatted label, then the position
     * and show flags. The position is written only for codes 1 to 9 on a 2D chart, and the group
     * type narrows the allowed set. The show flags appear only when the label has a custom format
     * or label.
     */
    private void writeLabelsAttributes(DataLabels dla, XmlWriter xml)
    {
        if (dla.hasCustomFormat())
        {
            writeNumberFormat(dla.getText(), xml);
        }
        
        if (dla.hasCustomFormat())
        {
            writeTextShapeProperties(dla.getText(), xml);
            writeTextProperties(dla.getText(), xml);
        }
        
        short posId = dla.getGroupType();
        short labelPropertyIndex = dla.getOptions().getPosition();
        
        // The label position is only written where the chart type supports it
        boolean showPosition = (labelPropertyIndex != 0)
        && !threeD
        && labelPropertyIndex > -1 
        && labelPropertyIndex < 10
        ;
        
        // Pie groups (6) allow codes 1, 2, 3 and 9: outEnd, inEnd, ctr and bestFit.
        if (posId == 6)
        {
            showPosition &= labelPropertyIndex == 1
            || labelPropertyIndex == 2
            || labelPropertyIndex == 3
            || labelPropertyIndex == 9;
        }
        // Bar groups (0, 4) allow codes 1 to 4: outEnd, inEnd, ctr and inBase.
        if (posId == 0 || posId == 4)
        {
            showPosition &= labelPropertyIndex == 1
            || labelPropertyIndex == 2
            || labelPropertyIndex == 3
            || labelPropertyIndex == 4;
        }
        // Line, scatter and bubble groups (1, 8, 9) allow codes 5 to 8: t, b, l and r; other group
        // types accept any code from 1 to 9. Code 5 on a bar group is dropped, while on a line
        // group it writes t.
        if (posId == 1 || posId == 8
                || posId == 9)
        {
            showPosition &= labelPropertyIndex == 5
            || labelPropertyIndex == 6
            || labelPropertyIndex == 7
            || labelPropertyIndex == 8;
        }

        if (showPosition)
        {
            xml.writeElement("c:dLblPos", "val", DLBL_POSITIONS[labelPropertyIndex - 1]);
        }

        if (dla.hasCustomFormat() || dla.hasLabel())
        {
            String as = "1";
            String cs = "0";
            
            // showLegendKey is 1 only when explicitly true; null or false writes 0.
            if (dla.showLegendKey != null && dla.showLegendKey)
            {
                xml.writeElement("c:showLegendKey", "val" , as );
            }
            else
            {
                xml.writeElement("c:showLegendKey", "val", cs);
            }
            
            // Flag bits: 4 shows the value, 2 the category name, 1 the series name, 8 the percent
            // and 0x10 the bubble size; each element is written as 1 or 0.
            short lc = dla.getOptions().flags;

            if ((lc & 4) != 0)
            {
                xml.writeElement("c:showVal", "val", as);
            }
            else
            {
                xml.writeElement("c:showVal", "val", cs);
            }
            if ((lc & 2) != 0)
            {
                xml.writeElement("c:showCatName", "val", as);
            }
            else
            {
                xml.writeElement("c:showCatName", "val", cs);
            }
            if ((lc & 1) != 0)
            {
                xml.writeElement("c:showSerName", "val", as);
            }
            else
            {
                xml.writeElement("c:showSerName", "val", cs);
            }
            if ((lc & 8) != 0)
            {
                xml.writeElement("c:showPercent", "val", as);
            }
            else
            {
                xml.writeElement("c:showPercent", "val", cs);
            }
            if ((lc & 0x10) != 0)
            {
                xml.writeElement("c:showBubbleSize", "val", as);
            }
            else
            {
                xml.writeElement("c:showBubbleSize", "val", cs);
            }
            // The separator is left out when null or equal to the default. The default is a
            // newline when the flags are exactly 10 (category name plus percent) and a comma
            // otherwise. Flags 10 with a newline writes nothing, while flags 4 with "; " writes
            // it.
            String s = dla.getOptions().separator;
            if (s != null)
            {
                boolean isDefaultSeparator = lc == 10 ? "\n".equals(s)
                        : ",".equals(s);
                if (!isDefaultSeparator)
                {
                    xml.textElement("c:separator", s);
                }
            }
        }
    }

    /**
     * Writes c:numFmt only for a non-default number format. The format code comes from formatting
     * the object's sample cell with its formatter into a text buffer, passed through
     * JXUtilities.escape; sourceLinked follows the object's flag.
     */
    private void writeNumberFormat(ChartTextObject t,
            XmlWriter xml)
    {
        if (!t.hasDefaultNumberFormat())
        {
            xml.startElement("c:numFmt");
            NumberFormatter cb = t.formatter;
            TextBuffer buffer = new TextBuffer();
            Cell cell = t.getSampleCell();

            cb.format(cell, cell.getProperty(1073741828), buffer);
            buffer.toString();
            
            xml.attribute("formatCode", JXUtilities.escape(buffer.toString()));
            xml.attribute("sourceLinked", t.sourceLinked ? "1" : "0");
            xml.endElement();
        }
    }
    
    /**
     * Writes c:delete with val 1, hiding the enclosing element.
     */
    private void deleteTag(XmlWriter xml)
    {
        xml.startElement("c:delete");
        xml.attribute("val", "1");
        xml.endElement();
    }
    
    /**
     * Writes c:delete as 1 or 0, so the element appears for visible objects too.
     */
    private void deleteTag(XmlWriter xml, boolean delete)
    {
        xml.startElement("c:delete");
        xml.attribute("val", delete ? "1" : "0");
        xml.endElement();
    }
    
    /**
     * References the category and value axes of the group's axis set, plus the series axis for a
     * 3D group. The ids come from axisId, which writeAxis also uses, so they match the axes
     * written later.
     */
    private void writeAxisReference(ChartGroup chartGroup, XmlWriter xml)
    {
        SheetState axes = chartGroup.getAxes();

        xml.startElement("c:axId");
        xml.attribute("val", axisId(axes, 0));
        xml.endElement();

        xml.startElement("c:axId");
        xml.attribute("val", axisId(axes, 1));
        xml.endElement();

        if (chartGroup.is3D())
        {
            xml.startElement("c:axId");
            xml.attribute("val", axisId(axes, 2));
            xml.endElement();
        }
    }

    private int axisId(SheetState axes, int axis)
    {
        switch (axis)
        {
        case 0:
            // A horizontal axis set has no real category-axis id. It gets the fixed id 1.
            // Every other id is the axis object's
            // hashCode, so the same axis gets the same id in c:axId and c:crossAx within one
            // write.
            return axes.isVertical() ? axes.getCategoryAxis().hashCode() : 1;
        case 1:
            return axes.getValueAxis().hashCode();
        case 2:
            return axes.getSeriesAxis().hashCode();
        default: 
            return -1;
        }
    }
    
    /**
     * Trendline type codes start at -1 for linear; an unknown code gives an empty string.
     */
    private String trendlineTypeName(int type)
    {
        switch (type)
        {
        case -1: return "linear";
        case 0: return "poly";
        case 1: return "exp";
        case 2: return "log";
        case 3: return "power";
        case 4: return "movingAvg";
        default: return "";
        }
    }
    
    /**
     * Writes a trendline: name, type, then order for polynomial or period for moving average.
     * Forward and backward projections follow when non-zero, and an intercept for exponential,
     * linear or polynomial lines when not automatic. The R-squared and equation flags and the line
     * format come last.
     */
    private void writeTrendline(Trendline trend, XmlWriter xml)
    {
        xml.startElement("c:trendline");
        xml.textElement("c:name", trend.getName());
        
        short type = trend.getType();
        
        xml.startElement("c:trendlineType");
        xml.attribute("val", trendlineTypeName(type));
        xml.endElement();
        
        switch (type)
        {
        case 0: 
            xml.startElement("c:order");
            xml.attribute("val", trend.getOrder());
            xml.endElement();
            break;
        case 4: 
            xml.writeElement("c:period", "val", 
                    String.valueOf(trend.getPeriod()));
            break;
        default:
            break;
        }
        
        double f = trend.getForward();
        if (f != 0.0)
        {
            xml.writeElement("c:forward", "val", String.valueOf(f));
        }

        double back = trend.getBackward();
        if (back != 0.0)
        {
            xml.writeElement("c:backward", "val", String.valueOf(back));
        }
        
        if (type == 1 || 
                type == -1 || 
                type == 0)
        {
            if (!trend.isInterceptAuto())
            {
                xml.writeElement("c:intercept", "val", String.valueOf(trend.getIntercept()));
            }
        }
        
        xml.writeElement("c:dispRSqr", "val", trend.isShowRSquared() ? "1" : "0");
        xml.writeElement("c:dispEq", "val", trend.isShowEquation() ? "1" : "0");
        writeShapeProperties(trend.getShapeFormat(), xml);
        xml.endElement();
    }
    
    /**
     * Value type 1 is percentage and 3 standard deviation; 2 and every other code give fixedVal.
     */
    private String errorValueTypeName(int errorValueType)
    {
        switch (errorValueType)
        {
        case 1:
            return "percentage";
        case 2:
            return "fixedVal";
        case 3:
            return "stdDev";
        default:
            return "fixedVal";
        }
    }

    /**
     * Writes one c:errBars for a direction when either bar is visible: both visible gives both,
     * otherwise plus or minus. Value type, end cap, value and format come from the plus bar
     * whenever it is visible, and from the minus bar only when it is the single visible one.
     */
    private void writeErrorBars(ErrorBar plus, ErrorBar minus, String dir, XmlWriter xml) 
    {
        boolean asal_plus = plus.isVisible();
        boolean asal_minus = minus.isVisible();

        if (asal_plus || asal_minus)
        {
            xml.startElement("c:errBars");
            xml.writeElement("c:errDir", "val", dir);
            xml.writeElement("c:errBarType", "val", asal_plus && asal_minus ? "both"
                    : asal_plus ? "plus" : "minus");
            ErrorBar used = asal_plus ? plus : minus;

            xml.writeElement("c:errValType", "val", errorValueTypeName(used
                    .getValueType()));
                
            if (!used.hasEndCap())
            {
                // A bar without an end cap writes noEndCap with val 1. The element is never
                // written with 0.
                xml.writeElement("c:noEndCap", "val", "1");
            }
            xml.writeElement("c:val", "val", String.valueOf(used
                    .getValue()));
            if (asal_plus)
            {
                writeShapeProperties(plus.getShapeFormat(), xml);
            }
            else
            {
                writeShapeProperties(minus.getShapeFormat(), xml);
            }
            xml.endElement();
        }
    }
    
    /**
     * Writes one data reference of a series. Cached values take priority and end the call.
     * Otherwise the formula of range i is written as a multi-level string reference, as a string
     * reference for text data, or as a number reference for anything else; a null formula writes
     * nothing.
     */
    private void writeReference(
            Series series, String title, 
            int i, String dataType, 
            XmlWriter xml)
    {
        int row = series.getIndex();
        if (writeNumberCache(series, 
                title, row, i,
                dataType, xml))
        {
            return ;
        }

        String formula = ((ChartDataSource)workbook).getSeriesRanges(row)
                .getRange(i).getFormula(true);

        if (formula != null)
        {
            xml.startElement(title);
            if (((ChartDataSource)workbook).isMultiLevel(row, i))
            {
                writeMultiLvlStrRef(formula, xml);
            }
            else if (dataType.equalsIgnoreCase("text"))
            {
                writeStringReference(formula, xml);
            }
            else
            {
                writeNumberReference(formula, xml);
            }
            xml.endElement();
        }
    }

    private void writeMultiLvlStrRef(String s,
            XmlWriter xml)
    {
        xml.startElement("c:multiLvlStrRef");
        xml.textElement("c:f", JXUtilities.escape(s));
        xml.endElement();
    }

    /**
     * Wraps the formula in c:numRef with an empty c:numCache element.
     */
    private void writeNumberReference(String s,
            XmlWriter xml)
    {
        xml.startElement("c:numRef");
        xml.textElement("c:f", JXUtilities.escape(s));
        xml.startElement("c:numCache");
        xml.endElement();
        xml.endElement();
    }

    /**
     * Writes cached values as a literal list and returns true; returns false without a cache, so
     * the caller falls back to a formula. Numeric data gives numLit, anything else strLit. ptCount
     * is the cache count, but points are written only for indices within the first row of values:
     * count 4 with 3 stored values writes ptCount 4 and points 0 to 2.
     */
    private boolean writeNumberCache(Series series, String title, int r, int i, String dataType, XmlWriter xml)
    {
        ValueCache cache = ((ChartDataSource)workbook).getCachedValues(r, i);

        if (cache != null)
        {
            xml.startElement(title);
            xml.startElement(dataType.equalsIgnoreCase("numeric") ? "c:numLit" : "c:strLit");

            int n = cache.getCount();

            xml.writeElement("c:ptCount", "val", String.valueOf(n));

            for (int j = 0; j < n; j++)
            {
                if (j < cache.values[0].length)
                {
                    xml.startElement("c:pt");
                    xml.attribute("idx", j);

                    xml.startElement("c:v");

                    CachedValue cell = cache.values[0][j];

                    // Numeric values are written as their double text, and text values formatted
                    // through the data source's format context and escaped; any other data type
                    // leaves c:v empty.
                    if (dataType.equalsIgnoreCase("numeric"))
                    {
                        xml.text(String.valueOf(cell
                                .doubleValue()));
                    }
                    else if (dataType.equalsIgnoreCase("text"))
                    {
                        TextBuffer bu = new TextBuffer();
                        cell.formatTo(bu, ((ChartDataSource)workbook)
                                .getFormatContext());
                        xml.text(JXUtilities.escape(bu.toString()));
                    }
                    xml.endElement();

                    xml.endElement();
                }
            }
            xml.endElement();
            xml.endElement();
            return true;
        }

        return false;
    }
    
    /**
     * Legend positions 0 to 4 map to b, tr, t, r and l; any other gives null.
     */
    private String legendPosName(int pos)
    {
        switch (pos)
        {
        case 0:
            return "b";
        case 1:
            return "tr";
        case 2:
            return "t";
        case 3:
            return "r";
        case 4:
            return "l";
        default:
            return null;
        }
    }
    
    /**
     * Writes c:legend only when shown: position, entry overrides, layout, overlay (false when
     * unset), shape properties and text properties.
     */
    private void writeLegend(Legend legend, XmlWriter xml)
    {
        if (legend.isShown())
        {
            xml.startElement("c:legend");
    
            xml.startElement("c:legendPos");
            xml.attribute("val", legendPosName(legend.getPosition()));
            xml.endElement();
    
            for (int i = 0, n = legend.getEntryCount(); i < n; i++)
            {
                writeLegendException(legend.getEntry(i), i, xml);
            }
            
            writeLayout(legend, xml);
            xml.startElement("c:overlay");
            xml.attribute("val", legend.overlay != null ? legend.overlay.booleanValue() : false);
            xml.endElement();
            
            writeTextShapeProperties(legend, xml);
            writeTextProperties(legend, xml);
            xml.endElement();
        }
    }

    /**
     * Writes c:legendEntry only for an entry that is hidden or has its own text format, with idx
     * being the entry's position. Hidden entries get c:delete 1 and formatted ones their text
     * properties; an entry can have both.
     */
    private void writeLegendException(LegendEntry entry, int i, XmlWriter xml)
    {
        if (!entry.isDisplayed() || entry.hasTextFormat()) // hidden or with its own text format
        {
            xml.startElement("c:legendEntry");
            xml.startElement("c:idx");
            xml.attribute("val", i);
            xml.endElement();
            if (!entry.isDisplayed())
            {
                deleteTag(xml);
            }
            if (entry.hasTextFormat())
            {
                writeTextProperties(entry.getText(), xml);
            }
            xml.endElement();
        }
    }

    /**
     * Both wrappers copy the object's fill and line into a new ShapeFormat with a null first
     * argument and pass it to writeShape.
     */
    private void writeShapeProperties(Formattable drawable, XmlWriter xml)
    {
        writeShape(new ShapeFormat(null, drawable.getFill(),
                drawable.getLine()), xml);
    }

    private void writeTextShapeProperties(ChartTextObject t, XmlWriter xml)
    {
        writeShape(new ShapeFormat(null, t.getFill(),
                t.getLine()), xml);
    }

    /**
     * Writes c:spPr only when the fill or line is present and not automatic. Once it is written,
     * both parts are offered: an automatic solid fill is skipped by writeFillProperties, but an
     * automatic line becomes the fixed black line from writeLineProperties. So a shape with a
     * custom fill and an automatic line gets that black line too. The shadow comes last.
     */
    private void writeShape(SelectableShape shapeProperties, XmlWriter xml)
    {
        boolean hasFillFormat = shapeProperties.hasFill() && !shapeProperties.getFill().isAutomatic();
        boolean hasLineFormat = shapeProperties.hasLine() && !shapeProperties.getLine().isAutomatic();

        if ( !hasFillFormat && !hasLineFormat )
            return;
            
        xml.startElement("c:spPr");

        if (shapeProperties.hasFill())
        {
            writeFillProperties(shapeProperties.getFill(),
                    xml);
        }

        if (shapeProperties.hasLine())
        {
            writeLineProperties(shapeProperties
                    .getLine(), xml);
        }

        writeShadowProperties(shapeProperties, xml);

        xml.endElement();
    }

    /**
     * A shape with a shadow gets one outer shadow with a fixed distance, direction, alignment and
     * black color; nothing in it varies with the shape.
     */
    private void writeShadowProperties(SelectableShape t,
            XmlWriter xml)
    {
        if (t.hasShadow())
        {
            // hardcoded shadow presets
            xml.startElement("a:effectLst");
            xml.startElement("a:outerShdw");
            xml.attribute("dist", "35921");
            xml.attribute("dir", "2700000");
            xml.attribute("algn", "br");
            xml.writeElement("a:srgbClr", "val", "000000");

            xml.endElement();
            xml.endElement();
        }
    }

    /**
     * Automatic solid fills write nothing; otherwise the first matching kind wins: solid, pattern,
     * gradient (only when a gradient object exists) or none. A fill of no recognized kind writes
     * nothing.
     */
    private void writeFillProperties(Fill t,
            XmlWriter xml)
    {
        if (t.isAutomatic() && t.isSolid())
        {
            return;
        }

        if (t.isSolid())
        {
            writeSolidFill(t, xml);
        }
        else if (t.isPattern())
        {
            writePatternFill(t, xml);
        }
        else if (t.isGradient())
        {
            Gradient gradient = t.getGradient();
            if (gradient != null)
            {
                new GradientXmlWriter().write(xml, gradient);
            }
        }
        else if (t.isNone())
        {
            writeNoFill(xml);
        }
    }

    private void writeNoFill(XmlWriter xml)
    {
        xml.startElement("a:noFill");
        xml.endElement();
    }
    
    /**
     * Raw XML stored on the fill is copied as it stands and takes the place of the color and
     * transparency.
     */
    protected void writeSolidFill(Fill t, XmlWriter xml)
    {
        String direct = t.getRawXml();
        if (direct != null)
        {
            xml.writeFragment(direct, true);
            return;
        }

        // This is opacity, not transparency. Only an opacity of exactly 1.0, meaning a
        // transparency of 0.0, takes the form without an a:alpha element.
        double transparency1 = 1.0 - t.getTransparency();
        if (transparency1 == 1.0)
        {
            writeSolidFill(t.getForeground(), xml);
        }
        else
        {
            // A transparency of 0.25 gives 0.75 here, which the overload below writes as alpha
            // 75000.
            writeSolidFill(t.getForeground(), transparency1, xml);
        }
    }

    /**
     * Both branches resolve the value through colorHex, and so through the chart palette.
     */
    protected void writeSolidFill(ColorSpec layerColor, XmlWriter xml)
    {
        xml.startElement("a:solidFill");
        xml.startElement("a:srgbClr");
        if (layerColor.isIndexed())
        {
            xml.attribute("val", colorHex(layerColor.getIndex()));
        }
        else
        {
            xml.attribute("val", colorHex(layerColor.getRgb()));
        }
        xml.endElement();
        xml.endElement();
    }

    protected void writeSolidFill(int color, XmlWriter xml)
    {
        xml.startElement("a:solidFill");
        xml.startElement("a:srgbClr");
        xml.attribute("val", colorHex(color));
        xml.endElement();
        xml.endElement();
    }

    /**
     * The opacity is scaled by 100000 and truncated: 0.75 becomes 75000, and 0.333333 becomes
     * 33333.
     */
    protected void writeSolidFill(int color, double transparency1,
            XmlWriter xml)
    {
        int transparency2 = (int) (transparency1 * 100000.0);

        xml.startElement("a:solidFill");
        xml.startElement("a:srgbClr");
        xml.attribute("val", colorHex(color));

        xml.startElement("a:alpha");
        xml.attribute("val", transparency2);
        xml.endElement();

        xml.endElement();
        xml.endElement();
    }

    /**
     * Writes a color under the given wrapper tag; used for pattern foreground and background
     * colors.
     */
    private void writeSolidFill(String tag, int color, XmlWriter xml)
    {
        xml.startElement(tag);
        xml.startElement("a:srgbClr");
        xml.attribute("val", colorHex(color));

        xml.endElement();
        xml.endElement();
    }

    /**
     * Resolves a color through the current chart's palette and keeps the low 24 bits, so any alpha
     * byte is dropped, then appends them in hex with width 6. Needs the chart field set by
     * writeXml.
     */
    private String colorHex(int color)
    {
        int rgb = chart.getPalette().getRgb(color) & 0xFFFFFF;

        TextBuffer bu = new TextBuffer();
        bu.appendHex(rgb, 6);

        return bu.toString();
    }
    
    /**
     * Writes a preset pattern from the fill's pattern code, with foreground then background color.
     */
    private void writePatternFill(Fill fill, XmlWriter xml)
    {
        xml.startElement("a:pattFill");
        xml.attribute("prst", patternName(fill.getPattern()));

        writeSolidFill("a:fgClr", fill.getForeground(), xml);
        writeSolidFill("a:bgClr", fill.getBackground(), xml);
        
        xml.endElement();
    }
    
    /**
     * Pattern codes 0 to 47 map to preset names; any other code gives null.
     */
    private String patternName(int pattern)
    {
        switch (pattern)
        {
        case 0:
            return "pct5";
        case 1:
            return "pct50";
        case 2:
            return "ltDnDiag";
        case 3:
            return "vert";
        case 4:
            return "dashDnDiag";
        case 5:
            return "zigZag";
        case 6:
            return "divot";
        case 7:
            return "smGrid";
        case 8:
            return "pct10";
        case 9:
            return "pct60";
        case 10:
            return "ltUpDiag";
        case 11:
            return "horz";
        case 12:
            return "dashUpDiag";
        case 13:
            return "wave";
        case 14:
            return "dotGrid";
        case 15:
            return "lgGrid";
        case 16:
            return "pct20";
        case 17:
            return "pct70";
        case 18:
            return "dkDnDiag";
        case 19:
            return "narVert";
        case 20:
            return "dashHorz";
        case 21:
            return "diagBrick";
        case 22:
            return "dotDmnd";
        case 23:
            return "smCheck";
        case 24:
            return "pct25";
        case 25:
            return "pct75";
        case 26:
            return "dkUpDiag";
        case 27:
            return "narHorz";
        case 28:
            return "dashVert";
        case 29:
            return "horzBrick";
        case 30:
            return "shingle";
        case 31:
            return "lgCheck";
        case 32:
            return "pct30";
        case 33:
            return "pct80";
        case 34:
            return "wdDnDiag";
        case 35:
            return "dkVert";
        case 36:
            return "smConfetti";
        case 37:
            return "weave";
        case 38:
            return "trellis";
        case 39:
            return "openDmnd";
        case 40:
            return "pct40";
        case 41:
            return "pct90";
        case 42:
            return "wdUpDiag";
        case 43:
            return "dkHorz";
        case 44:
            return "lgConfetti";
        case 45:
            return "plaid";
        case 46:
            return "sphere";
        case 47:
            return "solidDmnd";
        default:
            return null;
        }
    }

    /**
     * For a non-automatic line, writes a:ln with its width when non-zero. A line with its own
     * color writes noFill when it is none, or else a solid fill from the color index plus the dash
     * preset. An automatic color writes the windowText system color only when the width is 0, and
     * otherwise no fill element. An automatic line always gets width 9525, a solid black fill and
     * a solid dash.
     */
    private void writeLineProperties(LineFormat line, XmlWriter xml)
    {
        if (!line.isAutomatic())
        {
            xml.startElement("a:ln");
            int width = line.getWidth();
            if (width != 0)
            {
                xml.attribute("w", line.getWidth());
            }

            if (!line.isAutoColor())
            {
                if (line.isNone())
                {
                    writeNoFill(xml);
                }
                else
                {
                    if (!line.isAutomatic())
                    {
                        writeSolidFill(line.getColor().getIndex(), xml);
                    }
                    short dash = (short) line.getDashStyle();
                    xml.startElement("a:prstDash");
                    xml.attribute("val", dashName(dash));
                    xml.endElement();
                }
            }
            else
            {
                if (width == 0)
                {
                    xml.startElement("a:solidFill");
                    xml.startElement("a:sysClr");
                    xml.attribute("val", "windowText");
                    xml.attribute("lastClr", "000000");
                    xml.endElement();
                    xml.endElement();
                }
            }
            xml.endElement();
        }
        else
        {
            xml.startElement("a:ln");
            xml.attribute("w", 9525);
            xml.startElement("a:solidFill");
            xml.startElement("a:srgbClr");
            xml.attribute("val", "000000");
            xml.endElement();
            xml.endElement();
            xml.startElement("a:prstDash");
            xml.attribute("val", "solid");
            xml.endElement();
            xml.endElement();
        }
    }

    /**
     * Dash codes 2 to 9 map to preset names; 0, 1 and any other code give solid.
     */
    private String dashName(int dash)
    {
        switch (dash)
        {
        case 2:
            return "dot";
        case 3:
            return "sysDash";
        case 4:
            return "dash";
        case 5:
            return "dashDot";
        case 6:
            return "lgDash";
        case 7:
            return "lgDashDot";
        case 8:
            return "lgDashDotDot";
        case 9:
            return "sysDashDotDot";
        default:
            return "solid";
        }
    }
    
    /**
     * Axis selectors used by writeAxis and axisId; CATEGORY_AXIS is also compared with
     * Axis.getIndex in writeCrossesAt.
     */
    static int CATEGORY_AXIS = 0;
    static int VALUE_AXIS = 1;
    static int SERIES_AXIS = 2;
    
    /**
     * Writes one axis set. A vertical set writes the category axis, the value axis and, when
     * present, the series axis; a horizontal set writes the value axis then the category axis.
     * Each axis is paired with the axis it crosses.
     */
    private void writeAxis(SheetState axes, XmlWriter xml)
    {
        try
        {
            if (axes.isVertical())
            {
                writeAxis(axes, CATEGORY_AXIS, VALUE_AXIS, xml);
                writeAxis(axes, VALUE_AXIS, CATEGORY_AXIS, xml);
                if (axes.hasSeriesAxis())
                {
                    writeAxis(axes, SERIES_AXIS, VALUE_AXIS, xml);
                }
            }
            else
            {
                writeAxis(axes, VALUE_AXIS, CATEGORY_AXIS, xml);
                writeAxis(axes, CATEGORY_AXIS, VALUE_AXIS, xml);
            }
        }
        catch (CellException e)
        {
            // A failure while writing axes ends the write, because skipping it would leave an
            // axis element open.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes one axis. The scale type picks the element: 1 valAx, 2 dateAx, 3 serAx, anything else
     * catAx. The crossed axis is the value axis when other is VALUE_AXIS and the category axis
     * otherwise, and the crossing settings are read from that other axis, not from this one.
     */
    private void writeAxis(SheetState axes, int axis, int other,
            XmlWriter xml) throws CellException
    {
        Axis thisAxis = (axis == VALUE_AXIS) ? axes.getValueAxis()
                : ((axis == SERIES_AXIS) ? axes.getSeriesAxis() : axes.getCategoryAxis());
        Axis otherAxis = (other == VALUE_AXIS) ? axes.getValueAxis()
                : axes.getCategoryAxis();
        AxisScale tvp = thisAxis.getScale();
        short type = thisAxis.getScale().getType();

        String as;
        switch (type)
        {
        case 1: as = "c:valAx";
            break;
        case 2: as = "c:dateAx";
            break;
        case 3: as = "c:serAx";
            break;
        default: as = "c:catAx";
            break;
        }

        xml.startElement(as);

        int id = axisId(axes, axis);
        xml.writeElement("c:axId", "val", String.valueOf(id));

        // Category and series scales write orientation only, value scales add log base, max and
        // min, and date scales add max and min; an unknown type leaves c:scaling empty.
        xml.startElement("c:scaling");
        switch(type)
        {
        case 0: 
        case 3: 
            writeScaling(tvp, xml);
            break;
        case 1: 
            writeScaling(thisAxis.getValueScale(), xml);
            break;
        case 2: 
            writeScaling(thisAxis.getDateScale(), xml);
            break;
        default:
            break;
        }

        xml.endElement();
        
        // An axis is written with c:delete set to 1 only when it is hidden.
        boolean delete = !thisAxis.isVisible();
        deleteTag(xml, delete);
        
        xml.writeElement("c:axPos", "val", 
                axisPosName(axes, axis));

        // Gridlines are written only when visible.
        writeRefLines("c:majorGridlines", thisAxis.getMajorGridlines(), xml);
        writeRefLines("c:minorGridlines", thisAxis.getMinorGridlines(), xml);

        String title = null;
        // The axis title text is requested from the data source only when it is a ChartDataSource;
        // the second argument is 0 for a vertical set and 1 otherwise.
        if (workbook instanceof ChartDataSource)
        {
            title = ((ChartDataSource)workbook).getAxisTitle((short) axis, axes.isVertical() ? 0 : 1);
        }
        
        // A category-typed axis in a horizontal set gets no title; every other axis writes one
        // when it has title text or its title is shown.
        if (type != 0 || axes.isVertical())
        {
            writeTitle(thisAxis.getTitle(), xml, title);
        }
            
        writeNumberFormat(thisAxis.getLabels(), xml);
        // Tick marks appear only when not default, while the label position is always written,
        // taken from the major ticks.
        if (!thisAxis.getMajorTicks().isDefault())
        {
            xml.writeElement("c:majorTickMark", "val", tickMarkName(thisAxis.getMajorTicks().getMarkType()));
        }
        
        if (!thisAxis.getMinorTicks().isDefault())
        {
            xml.writeElement("c:minorTickMark", "val", tickMarkName(thisAxis.getMinorTicks().getMarkType()));
        }
            
        xml.writeElement("c:tickLblPos", "val", 
                tickLabelPosName(thisAxis.getMajorTicks().getLabelPosition()));
        
        writeShapeProperties(thisAxis.getShapeFormat(), xml);
        writeTextProperties(thisAxis.getLabels(), xml);
        
        // crossAx uses axisId for the other axis, so it equals the c:axId written on that axis.
        xml.writeElement("c:crossAx", "val", String.valueOf(axisId(axes, other)));

        writeCrossesAt(otherAxis, axes.isVertical(), xml);
        
        // Value axes write manual major and minor units and display units: -1 means a custom unit
        // written as custUnit, any other non-zero code a built-in name, and 0 nothing.
        if (type == 1)
        {
            ValueScale vcl = thisAxis.getValueScale();
            if (!vcl.isMajorUnitAuto())
            {
                xml.writeElement("c:majorUnit", "val", String.valueOf(vcl.getMajorUnit()));
            }

            if (!vcl.isMinorUnitAuto())
            {
                xml.writeElement("c:minorUnit", "val", String.valueOf(vcl.getMinorUnit()));
            }
            
            if (vcl.displayUnits != 0)
            {
                if (vcl.displayUnits == -1)
                {
                    xml.startElement("c:dispUnits");
                    xml.writeElement("c:custUnit", "val", String.valueOf(vcl.customUnit));
                    xml.endElement();
                }
                else
                {
                    String builtIn = displayUnitName(vcl.displayUnits);
                    xml.startElement("c:dispUnits");
                    xml.writeElement("c:builtInUnit", "val", builtIn);
                    xml.endElement();
                }
            }
        }
        else
        {
            // c:auto takes the stored value when set; when unset it is 1, except on series axes,
            // which then write none.
            Boolean auto = thisAxis.getAuto();
            if (auto != null)
            {
                xml.writeElement("c:auto", "val", auto.booleanValue() ? "1" : "0");
            }
            else if (type != 3)
            {
                xml.writeElement("c:auto", "val", "1");
            }
             
            Boolean noMultiLvlLbl = thisAxis.getNoMultiLevelLabels();
            
            if (type == 0)
            {
                int skip = thisAxis.getCategoryScale().getLabelOffset();
                if (skip != -1)
                {
                    xml.writeElement("c:lblOffset", "val", String.valueOf(skip));
                }
            }
            
            if (type == 2)
            {
                DateScale dateScale = thisAxis.getDateScale();
                int offset = dateScale.getLabelOffset();
                if (offset != -1)
                {
                    xml.writeElement("c:lblOffset", "val", String.valueOf(offset));
                }
                
                if (!dateScale.isBaseUnitAuto())
                {
                    xml.writeElement("c:baseTimeUnit", "val", baseTimeUnitName(dateScale.getBaseUnit()));
                }
                
                if (!dateScale.isMajorUnitAuto())
                {
                    xml.writeElement("c:majorUnit", "val", 
                            String.valueOf(dateScale.getMajorUnit()));
                    xml.writeElement("c:majorTimeUnit", "val", 
                            baseTimeUnitName(dateScale.getMajorTimeUnit()));
                }
                
                if (!dateScale.isMinorUnitAuto())
                {
                    xml.writeElement("c:minorUnit", "val", 
                            String.valueOf(dateScale.getMinorUnit()));
                    xml.writeElement("c:minorTimeUnit", "val", 
                            baseTimeUnitName(dateScale.getMinorTimeUnit()));
                }
            }
            
            // Skip counts are written for category and series axes unless noMultiLvlLbl is true.
            // noMultiLvlLbl itself is written only when set, so within this branch only as 0; a
            // true value drops both skips and the element.
            if (noMultiLvlLbl == null || 
                    !noMultiLvlLbl)
            {
                if (type == 0 || 
                        type == 3 )
                {
                    CategoryScale thecat = thisAxis.getCategoryScale();
                    xml.writeElement("c:tickLblSkip", "val", 
                            String.valueOf(thecat.getTickLabelSkip()));
                    xml.writeElement("c:tickMarkSkip", "val", 
                            String.valueOf(thecat.getTickMarkSkip()));
                    
                    if (noMultiLvlLbl != null)
                    {
                        xml.writeElement("c:noMultiLvlLbl", "val", 
                                noMultiLvlLbl.booleanValue() ? "1" : "0");
                    }
                }
            }
        }
        xml.endElement();
    }
    
    /**
     * Built-in display units 1 to 9 map to hundreds through trillions; others give null.
     */
    private String displayUnitName(int builtIn)
    {
        switch (builtIn)
        {
        case 1: return "hundreds";
        case 2: return "thousands";
        case 3: return "tenThousands";
        case 4: return "hundredThousands";
        case 5: return "millions";
        case 6: return "tenMillions";
        case 7: return "hundredMillions";
        case 8: return "billions";
        case 9: return "trillions";
        default: return null;
        }
    }
    
    /**
     * Codes 0 to 4 are days, 5 and 6 months and 7 years; anything else gives null.
     */
    private String baseTimeUnitName(int type)
    {
        switch (type)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
            return "days";
        case 5:
        case 6:
            return "months";
        case 7:
            return "years";
        default:
            return null;
        }
    }
    
    /**
     * Writes only the orientation: maxMin for a reversed scale, minMax otherwise.
     */
    private void writeScaling(AxisScale vct, XmlWriter xml)
    {
        xml.writeElement("c:orientation", "val", 
                vct.isReversed() ? "maxMin" : "minMax");
    }
    
    /**
     * Writes logBase 10 for a log scale before the orientation, then max and min when they are not
     * automatic.
     */
    private void writeScaling(ValueScale vcl, XmlWriter xml) 
    {
        try
        {
            if (vcl.isLogScale())
            {
                xml.writeElement("c:logBase", "val", "10");
            }
    
            writeScaling((AxisScale)vcl, xml);
            
            if (!vcl.isMaxAuto())
            {
                xml.writeElement("c:max", "val", String.valueOf(vcl.getMax()));
            }
            
            if (!vcl.isMinAuto())
            {
                xml.writeElement("c:min", "val", String.valueOf(vcl.getMin()));
            }
        }
        catch (CellException cellException)
        {
            cellException.printStackTrace();
        }
    }
    
    /**
     * Writes the orientation, then max and min when they are not automatic.
     */
    private void writeScaling(DateScale cc, XmlWriter xml)
    {
        try
        {
            writeScaling((AxisScale)cc, xml);
            
            if (!cc.isMaxAuto())
            {
                xml.writeElement("c:max", "val", String.valueOf(cc.getMax()));
            }
            
            if (!cc.isMinAuto())
            {
                xml.writeElement("c:min", "val", String.valueOf(cc.getMin()));
            }
        }
        catch (CellException cellException)
        {
            cellException.printStackTrace();
        }
    }

    /**
     * Label positions 0 to 3 map to none, low, high and nextTo; others give null.
     */
    private String tickLabelPosName(int val)
    {
        switch (val)
        {
        case 0:
            return "none";
        case 1:
            return "low";
        case 2:
            return "high";
        case 3:
            return "nextTo";
        default:
            return null;
        }
    }
    
    /**
     * Tick types 0 to 3 map to cross, in, none and out; others give null.
     */
    private String tickMarkName(int tmt)
    {
        switch (tmt)
        {
        case 0:
            return "cross";
        case 1:
            return "in";
        case 2:
            return "none";
        case 3:
            return "out";
        default:
            return null;
        }
    }
    
    private String axisPosName(SheetState axes, int axis)
    {
        if (axis == VALUE_AXIS)
        {
            boolean rt = axes.isVertical();
            // The value axis takes l or b when in its primary position. Otherwise it
            // takes r or t.
            return rt ?
                    (axes.getValueAxis().isPrimaryPosition() ? "l" : "r") :
                        (axes.getValueAxis().isPrimaryPosition() ? "b" : "t");
        }
        else 
        {
            // Every non-value axis, including a series axis, uses the category axis' primary flag:
            // l when primary, b otherwise.
            return axes.getCategoryAxis().isPrimaryPosition() ? 
                    "l" : "b"; 
        }
    }

    /**
     * Writes how this axis crosses the given other axis, and rtol receives whether the set is
     * vertical. The first matching rule wins: a category-index axis in a non-vertical set writes
     * max, automatic crossing writes autoZero, a crossing at max or min writes that name, and
     * otherwise the numeric crossesAt value is written. crossBetween follows only when the other
     * axis is category-typed.
     */
    private void writeCrossesAt(Axis axis, boolean rtol,
            XmlWriter xml) throws CellException
    {
        AxisScale scaling = axis.getScale();
        String crosses = crossesName(scaling);

        if (axis.getIndex() == CATEGORY_AXIS && !rtol)
        {
            xml.writeElement("c:crosses", "val", "max");
        }
        else if (scaling.autoCrosses)
        {
            xml.writeElement("c:crosses", "val", "autoZero");
        }
        else if (crosses != null)
        {
            xml.writeElement("c:crosses", "val", crosses);
        }
        else
        {
            xml.writeElement("c:crossesAt", "val", String
                    .valueOf(scaling.getCrossesAt()));
        }
        if (scaling.getType() == 0)
        {
            xml.writeElement("c:crossBetween", "val", 
                    axis.getCrossing().isBetweenCategories() ? "between" : "midCat");
        }
    }

    /**
     * Returns max, min or autoZero in that priority, or null when the crossing is at a specific
     * value.
     */
    private String crossesName(AxisScale scaling)
    {
        return scaling.isCrossesAtMax() ? "max"
                : scaling.crossesAtMin ? "min"
                        : scaling.autoCrosses ? "autoZero" : null;
    }
    
    /**
     * A linked chart title with computed text is written as a string reference holding that text
     * escaped; anything else becomes rich text through the text body writer.
     */
    private void writeTextField(ChartTextObject t, XmlWriter xml,
            String computedTitle)
    {
        if (t instanceof ChartTitle &&
                ((ChartTitle)t).isLinked() &&
                computedTitle != null)
        {
            xml.startElement("c:tx");
            xml.startElement("c:strRef");
            xml.startElement("c:f");
            xml.text(JXUtilities.escape(computedTitle));
            xml.endElement();
            xml.endElement();
            xml.endElement();
            return;
        }
        
        xml.startElement("c:tx");
        xml.startElement("c:rich");
       
        writeTextBody(t, xml);
        xml.endElement();
        xml.endElement();
    }

    /**
     * Resolves the 3D settings with a null context, then writes the rotations and height.
     * depthPercent is left out only for right-angle axes at depth 100; right-angle axes write
     * rAngAx 1, and others write their perspective.
     */
    private void writeView3D(View3DSettings settings, XmlWriter xml)
    {
        View3D view = settings.resolve((View3DContext) null);
        xml.startElement("c:view3D");
        boolean rightAngles = view.isRightAngleAxes();
        xml.writeElement("c:rotX", "val", String.valueOf(view.getRotationX()));
        xml.writeElement("c:hPercent", "val", String.valueOf(view.getHeightPercent()));
        xml.writeElement("c:rotY", "val", String.valueOf(view.getRotationY()));
        int depth = view.getDepthPercent();
        if (!rightAngles || depth != 100)
        {
            xml.writeElement("c:depthPercent", "val", String.valueOf(depth));
        }
        if (rightAngles)
        {
            xml.writeElement("c:rAngAx", "val", "1");
        }
        else
        {
            xml.writeElement("c:perspective", "val", String.valueOf(view.getPerspective()));
        }
        xml.endElement();
    }
    
    /**
     * Up-down bars are written only for non-3D groups that have them, always with gap width 150
     * and with up bars before down bars.
     */
    private void writeUpDownBar(ChartGroup chartGroup, XmlWriter xml)
    {
        if (!chartGroup.is3D() && chartGroup.hasUpDownBars())
        {
            xml.startElement("c:upDownBars");
            xml.writeElement("c:gapWidth", "val", "150");
            writeUpBars(chartGroup, xml);
            writeDownBars(chartGroup, xml);
            xml.endElement();
        }
    }

    /**
     * Callers must check hasUpDownBars first; otherwise this throws AssertionError.
     */
    private void writeUpBars(ChartGroup chartGroup, XmlWriter xml)
    {
        if (!chartGroup.hasUpDownBars())
        {
            throw new AssertionError();
        }
        
        xml.startElement("c:upBars");
        writeShapeProperties((UpDownBarFormat) chartGroup.getUpBars(), xml);
        xml.endElement();
    }
    
    private void writeDownBars(ChartGroup chartGroup, XmlWriter xml)
    {
        if (!chartGroup.hasUpDownBars())
        {
            throw new AssertionError();
        }

        xml.startElement("c:downBars");
        writeShapeProperties((UpDownBarFormat) chartGroup.getDownBars(), xml);
        xml.endElement();
    }
    
    /**
     * Writes c:txPr only when the object has custom text, a changed font or non-automatic text.
     */
    private void writeTextProperties(ChartTextObject text, XmlWriter xml)
    {
        boolean flag = text.getFontInfo().getChangeMask() == 0 &&
                        text.isAutoText();
        
        if (text.getCustomText() != null || !flag)    
        {
            xml.startElement("c:txPr");
            writeTextBody(text, xml);
            xml.endElement();
        }
    }

    /**
     * Delegates the text body to a new TextPropertiesWriter built with the styles and this writer.
     */
    private void writeTextBody(ChartTextObject text, XmlWriter xml)
    {
        new TextPropertiesWriter(styles, this).write(text, xml);
    }
}
