/*
 * Supplies chart text strings, giving each collation source its own registered instance and
 * otherwise falling back to one instance shared per backend in a static cache. getInstance first
 * asks the source for an instance stored under poolSize, then reuses or creates one in the pool
 * under a lock and registers it with the source. getString passes the index through resolveIndex
 * and returns the matching entry of a table of empty strings, or null when the resolved index is
 * negative.
 */
package com.mirafen.chart;

import com.mirafen.collation.Cache;
import com.mirafen.collation.CollationBase;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Record;

public class ChartResources extends Record implements Record.TextSource
{
    public ChartResources()
    {
        super(poolSize);
    }

    public static ChartResources getInstance(CollationSource source)
    {
        // A null source leads to backend 0, which the two-argument overload replaces with
        // FormulaCodec.backendCount().
        return getInstance(source, source != null ? source.defaultBackend() : 0);
    }

    // Returns the instance registered with the source, else a shared one cached per backend.
    public static ChartResources getInstance(CollationSource source, int backend)
    {
        if(backend == 0)
            backend = FormulaCodec.backendCount();
        ChartResources resources;
        // The source is searched under poolSize, so a source that already received an instance
        // through the register call below gets that same object back.
        CollationBase base = source != null ? source.find(poolSize, 0, backend) : null;
        if(base == null)
        {
            // Holding the pool lock across the lookup and the add means that concurrent callers
            // for one backend end up sharing a single cached instance instead of each adding their
            // own.
            synchronized(pool)
            {
                CollationBase cached = pool.find(0, backend);
                if(cached == null)
                {
                    try
                    {
                        resources = (ChartResources)factory.create(com.mirafen.chart.ChartResources.class, backend);
                    }
                    catch(Throwable ex)
                    {
                        // Any failure of the factory, including Errors, falls back to the plain
                        // constructor, so the method always produces an instance.
                        resources = new ChartResources();
                    }
                    // The instance is tagged with the backend it is cached for.
                    resources.backEndId = backend;
                    pool.add(resources);
                }
                else
                {
                    resources = (ChartResources)cached;
                }
            }
            // Registration happens outside the pool lock.
            if(source != null)
                source.register(resources);
        }
        else
            resources = (ChartResources)base;
        return resources;
    }

    @Override
    public String getString(int i)
    {
        i = resolveIndex(i, 0x40000000);
        if(i >= 0)
            return blankTexts[i];
        else
            return null;
    }

    /**
     * There are 77 keys, and entries 10, 27, 30, 37 and 41 are empty strings.
     */
    protected static final String resourceKeys[] = {
        "rscSeriesFormat", "rscPointFormat", "rscPointValueFormat", "rscMoveFormat", "rscResizeFormat", "rscDataLabelFormat", "rscTrendLineFormat", "rscTrendLineTipFormat", "rscErrorBarsFormat", "rscChart", 
        "", "rscChartTitle", "rscLegend", "rscLegendItem", "rscDataLabel", "rscDropLines", "rscSeriesLines", "rscHighLowLines", "rscMajorGridLines", "rscMinorGridLines", 
        "rscDataLabelLines", "rscValueAxis", "rscCategoryAxis", "rscCategoryLabels", "rscSeriesAxis", "rscTimeAxis", "rscAxisTitle", "", "rscDownBars", "rscInvalidData", 
        "", "rscLinear", "rscPolynomial", "rscExponential", "rscLogarithmic", "rscPower", "rscMovingAverage", "", "rscFloor", "rscWalls", 
        "rscOther", "", "rscPTFieldData", "rscPTFieldPage", "rscPTFieldSeries", "rscUndoFormatChart", "rscUndoClear", "rscUndoAddTrendLine", "rscUndoRemoveTrendLine", "rscUndoUnExplode", 
        "rscUndoChangePosition", "rscUndoAutoLayout", "rscUndoReset", "rscCustomText0", "rscCustomText1", "rscCustomText2", "rscCustomText3", "rscCustomText4", "rscCustomText5", "rscCustomText6", 
        "rscCustomText7", "rscCustomText8", "rscCustomText9", "rscCustomText10", "rscCustomText11", "rscCustomXML0", "rscCustomXML1", "rscCustomXML2", "rscCustomXML3", "rscCustomXML4", 
        "rscCustomXML5", "rscCustomXML6", "rscCustomXML7", "rscCustomXML8", "rscCustomXML9", "rscCustomXML10", "rscCustomXML11"
    };
    protected static final String emptyArray[] = new String[0];
    /**
     * This has the same 77 entries as resourceKeys, so every key position has a text, and each of
     * them is empty.
     */
    private static final String blankTexts[] = {
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", ""
    };
    /**
     * This id from nextId() is both the Record constructor argument and the key used in
     * source.find.
     */
    private static int poolSize = nextId();
    private static Cache pool = null;

    static 
    {
        pool = new Cache(4);
    }
}
