package com.mirafen.chart;

import com.mirafen.textlayout.Extent;
import com.mirafen.textlayout.SizeProvider;

/**
 * The legend of a chart view: an entry for each series (for pies and doughnuts, for each point)
 * with the colour of its fill and its name, stacked at the right of the view. The names are read
 * again after the texts of the chart changed (reset).
 */
class EditHandler extends GridBase
{
    private static final int KEY = 8;
    private static final int GAP = 4;

    private String[] names;
    private com.mirafen.textlayout.Paint[] keys;
    private int lineHeight;
    private boolean dirty = true;

    EditHandler(GridView grid)
    {
        super(grid);
    }

    @Override
    protected LayoutModel getLayoutModel()
    {
        return grid.getWorkbook().legend;
    }

    @Override
    public boolean hasContent()
    {
        LayoutModel model = getLayoutModel();
        return model != null && model.isVisible() && entries().length > 0;
    }

    /** The legend shows its entries, not a text of its own. */
    @Override
    String getText()
    {
        return null;
    }

    /** The texts changed: the entries are read again. */
    void reset()
    {
        names = null;
        keys = null;
        dirty = true;
    }

    private String[] entries()
    {
        if (names == null)
        {
            Config config = grid.getWorkbook();
            Worksheet sheet = config.getWorksheet();
            java.util.ArrayList<String> n = new java.util.ArrayList<String>();
            java.util.ArrayList<com.mirafen.textlayout.Paint> k = new java.util.ArrayList<com.mirafen.textlayout.Paint>();
            if (config.usesPointLegend() && sheet.getColumnCount() > 0)
            {
                CellBorderInfo series = sheet.getColumn(0);
                ChartData data = config.getChartData();
                for (int i = 0; i < series.getSeriesCount(); i++)
                {
                    ChartSeries point = series.getOrCreateSeries(i);
                    n.add(series.getCategoryText(i));
                    k.add(point.getFormat().getFill().resolve(point.getFormatIndex()));
                }
            }
            else
            {
                ChartData data = config.getChartData();
                for (int i = 0; i < sheet.getColumnCount(); i++)
                {
                    CellBorderInfo series = sheet.getColumn(i);
                    String name = data.getSeriesName(i);
                    n.add(name != null ? name : "");
                    k.add(series.getFormat().getFill().resolve(series.getFormatIndex()));
                }
            }
            names = n.toArray(new String[n.size()]);
            keys = k.toArray(new com.mirafen.textlayout.Paint[k.size()]);
        }
        return names;
    }

    @Override
    void onMeasure(SizeProvider provider, Extent size)
    {
        String[] entries = entries();
        lineHeight = Math.max(provider.getFontHeight(), KEY);
        int w = 0;
        for (int i = 0; i < entries.length; i++)
            w = Math.max(w, provider.stringWidth(entries[i]));
        size.width = KEY + GAP + w + 2 * GAP;
        size.height = entries.length * lineHeight + 2 * GAP;
    }

    /** Measures the legend and puts it at the right of the view, halfway down. */
    void layout(SizeProvider provider)
    {
        measure(provider);
        left = grid.left + grid.width - width - grid.colWidthMedium;
        top = grid.top + (grid.height - height) / 2;
        dirty = false;
    }

    void prepare(SizeProvider provider)
    {
        if (dirty && isVisible())
            layout(provider);
    }

    @Override
    public void onDraw(SizeProvider provider)
    {
        super.onDraw(provider);
        String[] entries = entries();
        int y = top + GAP;
        int ascent = provider.getAscent();
        for (int i = 0; i < entries.length; i++)
        {
            provider.setPaint(keys[i]);
            provider.fillRect(left + GAP, y + (lineHeight - KEY) / 2, KEY, KEY);
            provider.setPaint(null);
            provider.drawString(entries[i], left + GAP + KEY + GAP, y + ascent);
            y += lineHeight;
        }
    }
}
