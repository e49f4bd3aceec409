/*
 * Groups merged regions of one sheet chosen by an area query. findCellRegions keeps only
 * single-cell regions whose cell exists, and stores each cell in owners at the same index as its
 * region. moveRegion uses that pairing to find a region by its cell and move it. findRegionsIn
 * keeps every region overlapping a rectangle. Both return null rather than an empty collection
 * when nothing matches.
 */
package com.mirafen.biff.region;

import com.mirafen.biff.Cell;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeBase;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.NestedArray;

public class RegionCollection extends AbstractArray
{
    private NestedArray regions;
    /**
     * Set only by findCellRegions; it stays null for collections from findRegionsIn.
     */
    private NestedArray owners;

    RegionCollection()
    {
        regions = new NestedArray(MergedRegion.class);
    }

    public MergedRegion getRegion(int i)
    {
        return (MergedRegion)regions.get(i);
    }

    public int size()
    {
        return regions.size();
    }

    void addRegion(MergedRegion mergedregion)
    {
        regions.add((Object)mergedregion);
    }

    public void moveRegion(Cell cell, int i, int j)
    {
        if(cell == null)
            return;
        // Index k in owners is the same index in regions, because both are appended together.
        int k = owners.indexOf(cell);
        if(k == -1)
        {
            return;
        } else
        {
            MergedRegion mergedregion = getRegion(k);
            // The size is kept and the top-left moves: a 2x3 region moved to (10, 4) spans rows
            // 10-11 and columns 4-6.
            Range range = new Range(mergedregion.getBounds());
            int l = range.getRowCount();
            int i1 = range.getColumnCount();
            range.setTop2(i);
            range.setLeft2(j);
            range.setBottom(i + l - 1);
            range.setRight(j + i1 - 1);
            mergedregion.reposition(range);
            return;
        }
    }

    public static RegionCollection findCellRegions(Sheet2 sheet2, Range range)
    {
        RegionCollection regioncollection = null;
        int i = sheet2.getMergedRegionCount();
        for(int j = 0; j < i; j++)
        {
            MergedRegion mergedregion = sheet2.getMergedRegion(j);
            RangeBase rangebase = mergedregion.getBounds();
            if(!range.overlaps(rangebase))
                continue;
            // Only regions whose bounds are exactly one row by one column are kept.
            if(rangebase.getRowCount() != 1 || rangebase.getColumnCount() != 1)
                continue;
            Cell cell = sheet2.getCell(rangebase.getTop2(), rangebase.getLeft());
            if(cell == null)
                continue;
            if(regioncollection == null)
            {
                regioncollection = new RegionCollection();
                regioncollection.owners = new NestedArray(Cell.class);
            }
            regioncollection.owners.add((Object)cell);
            regioncollection.addRegion(mergedregion);
        }

        return regioncollection;
    }

    public static RegionCollection findRegionsIn(Sheet2 sheet2, int i, int j, int k, 
            int l)
    {
        RegionCollection regioncollection = null;
        int i1 = sheet2.getMergedRegionCount();
        for(int j1 = 0; j1 < i1; j1++)
        {
            MergedRegion mergedregion = sheet2.getMergedRegion(j1);
            if(mergedregion.overlaps(i, j, k, l))
            {
                if(regioncollection == null)
                    regioncollection = new RegionCollection();
                regioncollection.addRegion(mergedregion);
            }
        }

        return regioncollection;
    }

}
