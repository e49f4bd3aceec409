package com.mirafen.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.View;
import com.mirafen.ViewFrame;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.SheetContext;
import com.mirafen.drawing.ClientAnchor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Charts embedded in a sheet, made from a range of cells and painted by type by
 * the View that shows the sheet: the series are drawn in their colours where their values put
 * them, and the chart follows its source cells.
 *
 * The cells: series names A and B in B1:C1, categories x, y, z in A2:A4, values in B2:C4
 * (A = 1, 4, 2; B = 3, 1, 5), the series in columns.
 */
class EmbeddedChartTest
{
    private Sheet2 sheet;

    /** The View in a frame that shows the sheet of the chart. */
    private ViewFrame frame;

    private View view;

    /** A chart over A1:C4 on the sheet of a new View, in A6:F21. */
    private SheetContext chart(short type) throws Exception
    {
        close();
        frame = new ViewFrame();
        view = frame.view;
        return ViewFrame.onEdt(() -> {
            sheet = view.getWorkbook().getSheet(0);
            sheet.setCellText(0, 1, "A");
            sheet.setCellText(0, 2, "B");
            sheet.setCellText(1, 0, "x");
            sheet.setCellText(2, 0, "y");
            sheet.setCellText(3, 0, "z");
            double[][] values = { { 1, 3 }, { 4, 1 }, { 2, 5 } };
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 2; c++)
                    sheet.storeNumber(r + 1, c + 1, values[r][c]);
            ClientAnchor anchor = new ClientAnchor();
            anchor.setLeftColumn(0);
            anchor.setTopRow(5);
            anchor.setRightColumn(5);
            anchor.setBottomRow(20);
            SheetContext chart = new SheetContext(sheet, anchor);
            sheet.getCurrentState().addRecord(chart);
            // as the chart tool makes it (ShapeFactory): the defaults of a chart document
            chart.initialize();
            chart.setFirstText(sheet.getName() + "!$A$1:$C$4", true);
            chart.getEngine().setChartType(type, true, false);
            // no legend: the series colours are only where the plot draws them
            chart.getEngine().legend.visible = false;
            return chart;
        });
    }

    @AfterEach
    void close() throws Exception
    {
        if (frame != null)
            frame.close();
        frame = null;
    }

    /** Series A's value at category y (cell B3) is entered as 8, the largest of the chart. */
    private void raiseFirstSeries() throws Exception
    {
        ViewFrame.onEdt(() -> {
            view.setEntry(2, 1, "8");
            return null;
        });
    }

    @Test
    void seriesComeFromTheCells() throws Exception
    {
        SheetContext chart = chart((short) 0);
        ViewFrame.onEdt(() -> {
            SheetModel model = chart.getEngine().getModel();
            assertEquals(2, model.getSeriesCount());
            assertEquals("A", model.getSeriesName(0));
            assertEquals("B", model.getSeriesName(1));
            assertEquals("z", model.getCategory(2));
            assertEquals(3, model.getPointCount(1));
            assertEquals(5.0, model.getValue(1, 2));
            assertEquals(sheet.getName() + "!$B$2:$B$4", model.getReference(0, 1));
            return null;
        });
    }

    @Test
    void columnChart() throws Exception
    {
        // and the chart follows its source cells (the same for every type)
        SheetContext chart = chart((short) 0);
        ChartImage before = ChartImage.paint(view);
        assertTrue(before.count(ChartImage.FIRST) > 1000 && before.count(ChartImage.SECOND) > 1000);
        // B's 5 is the tallest column
        assertTrue(before.top(ChartImage.SECOND) < before.top(ChartImage.FIRST));
        raiseFirstSeries();
        ChartImage after = ChartImage.paint(view);
        assertTrue(after.top(ChartImage.FIRST) < after.top(ChartImage.SECOND));
    }

    @Test
    void barChart() throws Exception
    {
        SheetContext chart = chart((short) 4);
        ChartImage image = ChartImage.paint(view);
        assertTrue(image.count(ChartImage.FIRST) > 1000 && image.count(ChartImage.SECOND) > 1000);
        // bars run to the right: B's 5 is the longest
        assertTrue(image.right(ChartImage.SECOND) > image.right(ChartImage.FIRST));
    }

    @Test
    void lineChart() throws Exception
    {
        SheetContext chart = chart((short) 1);
        ChartImage image = ChartImage.paint(view);
        assertTrue(image.count(ChartImage.FIRST) > 100 && image.count(ChartImage.SECOND) > 100);
        assertTrue(image.top(ChartImage.SECOND) < image.top(ChartImage.FIRST));
    }

    @Test
    void areaChart() throws Exception
    {
        SheetContext chart = chart((short) 2);
        ChartImage image = ChartImage.paint(view);
        assertTrue(image.count(ChartImage.FIRST) > 1000 && image.count(ChartImage.SECOND) > 1000);
        assertTrue(image.top(ChartImage.SECOND) < image.top(ChartImage.FIRST));
    }

    @Test
    void pieChart() throws Exception
    {
        // a pie shows the first series, a colour for each point: x = 1, y = 4, z = 2
        SheetContext chart = chart((short) 6);
        ChartImage image = ChartImage.paint(view);
        int x = image.count(ChartImage.FIRST), y = image.count(ChartImage.SECOND), z = image.count(ChartImage.THIRD);
        assertTrue(x > 1000);
        assertTrue(z > x && y > z);
        assertEquals(4.0, (double) y / x, 0.6);
    }

    @Test
    void doughnutChart() throws Exception
    {
        SheetContext chart = chart((short) 7);
        ChartImage image = ChartImage.paint(view);
        assertTrue(image.count(ChartImage.FIRST) > 1000);
        assertTrue(image.count(ChartImage.SECOND) > 1000);
        assertTrue(image.count(ChartImage.THIRD) > 1000);
    }

    @Test
    void pieOfPie() throws Exception
    {
        // the last two points (y = 4, z = 2) go to the second pie; the first keeps x = 1 and the
        // slice that stands for them (6), in the fourth colour
        SheetContext chart = chart((short) 10);
        ChartImage image = ChartImage.paint(view);
        int x = image.count(ChartImage.FIRST), y = image.count(ChartImage.SECOND), z = image.count(ChartImage.THIRD);
        int other = image.count(ChartImage.FOURTH);
        assertTrue(x > 300 && y > 300 && z > 300, x + " " + y + " " + z);
        assertTrue(other > 4 * x, other + " " + x);
        assertEquals(2.0, (double) y / z, 0.5);
    }

    @Test
    void printsTheChartWindow() throws Exception
    {
        // the page a printer job gets from the chart window's printer (a letter page)
        SheetContext chart = chart((short) 0);
        java.awt.print.PageFormat format = new java.awt.print.PageFormat();
        java.awt.image.BufferedImage page = new java.awt.image.BufferedImage((int) format.getWidth(),
            (int) format.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
        // on the event thread, as the View that shows the chart paints it there
        ViewFrame.onEdt(() -> {
            SpreadsheetView window = new SpreadsheetView(chart.getEngine(), null);
            PagePrinter printer = new PagePrinter(chart.getEngine(), window.getPageSetup(), window, null);
            java.awt.Graphics2D g = page.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, page.getWidth(), page.getHeight());
            assertEquals(java.awt.print.Printable.PAGE_EXISTS, printer.print(g, format, 0));
            assertEquals(java.awt.print.Printable.NO_SUCH_PAGE, printer.print(g, format, 1));
            g.dispose();
            return null;
        });
        ChartImage printed = new ChartImage(page);
        assertTrue(printed.count(ChartImage.FIRST) > 1000);
        assertTrue(printed.count(ChartImage.SECOND) > 1000);
        assertTrue(printed.top(ChartImage.SECOND) < printed.top(ChartImage.FIRST));
        // nothing outside the printable area (one inch margins)
        assertTrue(printed.top(ChartImage.FIRST) >= (int) format.getImageableY());
    }

    @Test
    void dataLabels() throws Exception
    {
        // the values written on the columns: more text pixels than the axes alone have
        SheetContext chart = chart((short) 0);
        ChartImage plain = ChartImage.paint(view);
        ViewFrame.onEdt(() -> {
            Worksheet plot = chart.getEngine().getWorksheet();
            for (int i = 0; i < plot.getColumnCount(); i++)
                plot.getColumn(i).labelPosition = ChartItem.POSITION_BEST_FIT;
            chart.getEngine().refresh();
            return null;
        });
        ChartImage labelled = ChartImage.paint(view);
        assertTrue(labelled.count(0) > plain.count(0) + 30, labelled.count(0) + " " + plain.count(0));
    }

    @Test
    void titleOfTheChart() throws Exception
    {
        // the title the chart takes from a cell (C1 = "B"), written above the middle of the plot
        SheetContext chart = chart((short) 0);
        assertEquals(0, titlePixels(ChartImage.paint(view)));
        ViewFrame.onEdt(() -> {
            chart.setFormula(sheet.getName() + "!$C$1");
            chart.getEngine().refresh();
            return null;
        });
        assertTrue(titlePixels(ChartImage.paint(view)) > 10);
    }

    @Test
    void typedTitle() throws Exception
    {
        // a title typed as text (no cell) stays through the chart's rebuilds
        SheetContext chart = chart((short) 0);
        ViewFrame.onEdt(() -> {
            chart.setFormula("Fruit");
            chart.getEngine().refresh();
            return null;
        });
        assertTrue(titlePixels(ChartImage.paint(view)) > 10);
    }

    @Test
    void seriesNameGivenAsText() throws Exception
    {
        // series A named as text (no cell): the legend writes the name, and grows to the left for it
        SheetContext chart = chart((short) 0);
        ViewFrame.onEdt(() -> chart.getEngine().legend.visible = true);
        int marker = ChartImage.paint(view).right(ChartImage.FIRST);
        ViewFrame.onEdt(() -> {
            chart.setPrimaryText(0, "Northern Region");
            chart.getEngine().refresh();
            return null;
        });
        assertEquals("Northern Region", ViewFrame.onEdt(() -> chart.getEngine().getModel().getSeriesName(0)));
        assertTrue(ChartImage.paint(view).right(ChartImage.FIRST) < marker - 50);
    }

    @Test
    void titlesOfTheAxes() throws Exception
    {
        // the category axis's title (the text of D1) below the category labels, the value axis's
        // (B1 = "A") turned up left of the value labels: a longer title in D1 is a wider text there
        SheetContext chart = chart((short) 0);
        ViewFrame.onEdt(() -> {
            view.setEntry(0, 3, "i");
            chart.setCellText((short) 0, 0, sheet.getName() + "!$D$1");
            chart.setCellText((short) 1, 0, sheet.getName() + "!$B$1");
            chart.getEngine().refresh();
            return null;
        });
        int shortTitle = bottomTitlePixels(ChartImage.paint(view));
        ViewFrame.onEdt(() -> {
            view.setEntry(0, 3, "Fruit of every season");
            chart.getEngine().refresh();
            return null;
        });
        int longTitle = bottomTitlePixels(ChartImage.paint(view));
        assertTrue(longTitle > shortTitle + 50, longTitle + " " + shortTitle);
    }

    /** Dark pixels in the middle half of the View, in the band above the bottom of the chart's frame. */
    private static int bottomTitlePixels(ChartImage painted)
    {
        java.awt.image.BufferedImage image = painted.image;
        int w = image.getWidth(), bottom = image.getHeight() - 40, n = 0;
        while (bottom > 0 && (image.getRGB(w / 2, bottom) & 0xffffff) != 0)
            bottom--;
        for (int y = bottom - 14; y < bottom; y++)
            for (int x = w / 4; x < 3 * w / 4; x++)
                n += (image.getRGB(x, y) & 0xff) < 160 ? 1 : 0;
        return n;
    }

    /** Black pixels in the middle third of the View, in the band below the top of the chart's frame. */
    private static int titlePixels(ChartImage painted)
    {
        java.awt.image.BufferedImage image = painted.image;
        int w = image.getWidth(), top = 90, n = 0;
        while (top < image.getHeight() && (image.getRGB(w / 2, top) & 0xffffff) != 0)
            top++;
        for (int y = top + 2; y < top + 30; y++)
            for (int x = w / 3; x < 2 * w / 3; x++)
                n += (image.getRGB(x, y) & 0xffffff) == 0 ? 1 : 0;
        return n;
    }

    @Test
    void undoRestoresTheAxisLabelFormats() throws Exception
    {
        // the undo of a chart edit keeps its own label format and switches of the axis
        SheetContext chart = chart((short) 0);
        ViewFrame.onEdt(() -> {
            ChartContext2 axis = chart.getEngine().getWorksheet().getRowEntry(0);
            boolean shown = axis.labels.visible, text = axis.getText().enabled;
            com.mirafen.undo.Undoable undo = chart.getEngine().newUndo("Format Axis");
            axis.labels.visible = !shown;
            axis.getText().enabled = !text;
            undo.restore();
            axis = chart.getEngine().getWorksheet().getRowEntry(0);
            assertEquals(shown, axis.labels.visible);
            assertEquals(text, axis.getText().enabled);
            return null;
        });
    }

    @Test
    void trendLine() throws Exception
    {
        // a linear trend line of series A (1, 4, 2: y = 0.5 x + 1.5 over the positions 1 to 3),
        // drawn in a darker shade of the series colour
        SheetContext chart = chart((short) 1);
        ViewFrame.onEdt(() -> {
            chart.getEngine().ensureState();
            CellBorderInfo series = chart.getEngine().getWorksheet().getColumn(0);
            series.getTrendLine(series.addTrendLine()).kind = -1;
            return null;
        });
        ChartImage image = ChartImage.paint(view);
        int shade = new java.awt.Color(ChartImage.FIRST).darker().getRGB() & 0xffffff;
        assertTrue(image.count(shade) > 100);
        // it rises from left to right
        int left = -1, right = -1;
        for (int x = 0; x < image.image.getWidth() && left < 0; x++)
            for (int y = 0; y < image.image.getHeight(); y++)
                if ((image.image.getRGB(x, y) & 0xffffff) == shade)
                {
                    left = y;
                    break;
                }
        for (int x = image.image.getWidth(); x-- > 0 && right < 0;)
            for (int y = 0; y < image.image.getHeight(); y++)
                if ((image.image.getRGB(x, y) & 0xffffff) == shade)
                {
                    right = y;
                    break;
                }
        assertTrue(right < left, left + " " + right);
    }

    @Test
    void threeDimensionalCharts() throws Exception
    {
        for (short type : new short[] { 0, 4, 6 })
        {
            SheetContext chart = chart(type);
            ViewFrame.onEdt(() -> chart.getEngine().getWorksheet().panes.visible = true);
            ChartImage image = ChartImage.paint(view);
            assertTrue(image.bluish() > 500, "type " + type);
            assertTrue(image.reddish() > 500, "type " + type);
        }
    }
}
