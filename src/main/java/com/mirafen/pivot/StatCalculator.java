/*
 * Builds a tiled cache of per-cell running statistics for a pivot-style worksheet, then reads
 * sums, counts, maxima, minima, products, averages and variances back out of it. initialize or
 * initForRange must run first. Through collectEntries and computeFlags they decide which of seven
 * slots each source cell needs, number those slots as entries, and size the tiles. accumulate
 * folds one source value per entry into the tile cell at (x, y), and mergeTiles combines two such
 * cells. getStatistic and writeResult turn the stored slots into a sort key or a CellResult.
 * evaluate, recalcDependents, updateLinked and updateRow fill the same tiles for formula-driven
 * and pinned cells, and evaluate and compute overwrite the shared resultBuffer on each call.
 */
package com.mirafen.pivot;

import com.mirafen.biff.SheetEvents;
import com.mirafen.collation.BitIterator;
import com.mirafen.collation.CellResult;

import java.util.Arrays;

public class StatCalculator {

    /**
     * Only index 1 is read. Its value is OR-ed into a rule host's stats when a chain's type is
     * AUTOMATIC.
     */
    private static final int[] flagTable = {0, 67, 65, 2, 97, 100, 104, 112,
            32, 97, 97, 97, 97};

    /**
     * Indexed by rule kind in collectEntries and by enabled-flag number 0 to 10 in initialize.
     * Each value is OR-ed into a cell's stats, and computeFlags turns the set bits into entries.
     */
    private static final int[] bitFlags = {65, 2, 97, 100, 104, 112, 32, 97,
            97, 97, 97};

    /**
     * Parallel to bitFlags. The value at the same index is OR-ed into usedMask, which hasFlag
     * tests.
     */
    private static final int[] bitMasks = {1, 2, 33, 4, 8, 16, 32, 97, 97, 97,
            97};

    /**
     * Maps a rule kind to the slot that evaluate, recalcDependents, updateLinked and updateRow
     * read through columnKind.
     */
    private static final int[] rowIndexTable = {0, 1, 6, 2, 3, 4, 5, 6, 6, 6, 6};

    /**
     * Blocks of doubles kept in column-major order, with block index tileColumn * tilesY +
     * tileRow. A null block has not been touched since the grid was last created.
     */
    private double[][] tiles;

    /**
     * Cells per tile along x. It is 8192 with a target or in initForRange, otherwise a power of
     * two no larger than 128.
     */
    private int tileWidth;

    private int tileHeight;

    /**
     * Grid size in tiles. It starts at 512 by 2 and only grows, by doubling, in ensureCapacity.
     */
    private int tilesX;

    private int tilesY;

    private Worksheet context;

    /**
     * For each entry number, the index of the model cell it belongs to.
     */
    private int[] entryRow;

    /**
     * For each entry number, its slot 0 to 6, which selects the switch case in accumulate and
     * mergeTiles.
     */
    private int[] entryFunc;

    /**
     * Per cell, seven entry numbers, one per slot, or -1 where the cell has no such slot.
     */
    private int[][] entryIndex;

    /**
     * Union of bitMasks values gathered while analysing. initialize starts it at 2.
     */
    private int usedMask;

    /**
     * Per cell, the slot given by rowIndexTable for the rule that cell belongs to. It is null when
     * the model breadth is zero.
     */
    private int[] columnKind;

    /**
     * Per cell, true when its values are not taken from plain accumulation, such as chain-owned or
     * pivot-owned cells. It is null when the model has no depth in initialize, or when
     * initForRange gets a non-formula cell.
     */
    private boolean[] marked;

    /**
     * Visited, unmarked cells counted by computeFlags, floored at 1. updateLinked and updateRow
     * multiply pinned values by it.
     */
    private int validCount;

    /**
     * Number of doubles stored per tile cell, one per entry.
     */
    private int entryCount;

    /**
     * Reused output. evaluate returns this same object, so a caller must copy it before the next
     * call.
     */
    private CellResult resultBuffer;

    private boolean hasTarget;

    /**
     * The sheet model, rules and axes are all read through the context.
     */
    protected StatCalculator(Worksheet context) {
        this.context = context;
        resultBuffer = new CellResult();
    }

    /**
     * True only when every bit of bitMasks[index] is set in usedMask, not just any one of them.
     */
    protected boolean hasFlag(int index) {
        return (usedMask & bitMasks[index]) == bitMasks[index];
    }

    /**
     * Passing null analyses all chains, while a non-null target restricts the marking to that
     * spill range's chains. With a target, no chain-type flags are added.
     */
    protected void initialize(SpillRange target) throws CalcException {
        hasTarget = target != null;
        tilesX = 512;
        tilesY = 2;
        // Any earlier tile data is dropped here, before the early return below, so a sheet with no
        // rules is left with an empty grid.
        tiles = new double[tilesX * tilesY][];
        RangeSelection rangeSet = context.cellRules();
        int count = rangeSet.rangeCount();
        if (count == 0) return;
        SheetModel model = context.getModel();
        int n = model.size();
        // One bitmask per model cell. Each set bit later becomes one entry in computeFlags.
        int[] stats = new int[model.size()];
        boolean[] visits = null;
        usedMask = 2;
        // marked and visits exist only when the model has depth. Otherwise collectEntries never
        // records references.
        if (model.depth() > 0) {
            marked = new boolean[model.size()];
            visits = new boolean[model.size()];
        } else {
            marked = null;
        }
        int i;
        if (model.breadth() > 0) {
            columnKind = new int[model.size()];
            // Cells whose chain is not covered by any rule keep kind slot 0, the array's default.
            for (i = 0; i < model.size(); i++) {
                int j = rangeSet.indexOfCell(context.chainAt(i));
                if (j >= 0) {
                    columnKind[i] = rowIndexTable[rangeSet
                            .rangeAt(j).kind()];
                }
            }
        } else {
            columnKind = null;
        }
        // Each rule's host cell is analysed first, so the stats reflect every value the rules read
        // before chain flags are added.
        for (i = 0; i < count; i++) {
            CellRange range = rangeSet.rangeAt(i);
            collectEntries(range.getHost().getModel(), range
                    .kind(), stats, visits);
        }
        for (i = 0; i < n; i++) {
            FormulaChain loc = context.chainAt(i);
            ArrayBase owner = loc.getOwner();
            // Chains not owned by a SpillRange, or owned by a spill range other than the target,
            // are skipped. Pivot-table-owned ones are still marked so evaluate ignores them.
            if (!(owner instanceof SpillRange) || hasTarget
                    && owner != target) {
                if (owner instanceof PivotTable && marked != null) {
                    marked[loc.getModel().index()] = true;
                }
                continue;
            }
            // True when loc is the owner's last child, or the second-to-last while lastChildIndex
            // points at the last child.
            boolean hasPrev = owner.childAt(owner.childCount() - 1) == loc
                    || owner.childCount() >= 2
                    && owner.lastChildIndex() == owner.childCount() - 1
                    && owner.childAt(owner.childCount() - 2) == loc;
            if (hasPrev) {
                // For such a chain, a lone child, or two children with a valid lastChildIndex, or
                // any earlier non-empty chain in flow, means it needs no extra flags and is
                // skipped.
                boolean hasNext = owner.childCount() == 1 || owner.childCount() == 2
                        && owner.lastChildIndex() != -1;
                if (!hasNext) {
                    for (int k = 0; k < owner.childCount() - 2; k++) {
                        BaseField next = owner.childAt(k);
                        if (!next.isEmptyEntry() && ((FormulaChain) next).isInFlow()) {
                            hasNext = true;
                            break;
                        }
                    }
                }
                if (hasNext) {
                    continue;
                }
            }
            if (marked != null) {
                marked[loc.getModel().index()] = true;
            }
            // With a target, chains are only marked here. The flag bits come from collectEntries
            // alone.
            if (hasTarget) continue;
            ChainSettings.Type type = loc.getChainType();
            if (type == ChainSettings.Type.AUTOMATIC) {
                for (int j = 0; j < count; j++) {
                    Cell cell = rangeSet.rangeAt(j).getHost()
                            .getModel();
                    if (cell.isFormula()) continue;
                    // AUTOMATIC adds the same flag set to every non-formula rule host, whatever
                    // the chain's enabled flags are.
                    stats[cell.index()] |= flagTable[1];
                }
            } else if (type == ChainSettings.Type.CUSTOM) {
                for (int j = 0; j < count; j++) {
                    Cell cell = rangeSet.rangeAt(j).getHost()
                            .getModel();
                    if (cell.isFormula()) continue;
                    // Each of the 11 enabled flags adds its bitFlags value. Only the owner's last
                    // child, when the owner has more than one child and a valid lastChildIndex,
                    // also widens usedMask.
                    for (int k = 0; k < 11; k++) {
                        if (loc.isEnabledFlag(k)) {
                            stats[cell.index()] |= bitFlags[k];
                            if (loc == owner.childAt(owner.childCount() - 1)
                                    && owner.childCount() != 1
                                    && owner.lastChildIndex() != -1) {
                                usedMask |= bitMasks[k];
                            }
                        }
                    }
                }
            }
        }
        // Entries must be numbered before the tile size is chosen, because the tile area is
        // multiplied by entryCount.
        computeFlags(stats, visits);
        if (hasTarget) {
            tileWidth = 8192;
            tileHeight = entryCount;
        } else {
            tileWidth = 128;
            // Keeps a square tile under about 132000 doubles. With 14 entries, 128*128*14 = 229376
            // is too big, while 64*64*14 = 57344 fits, so the tile is 64 by 64.
            while (tileWidth * tileWidth * entryCount > 132000) {
                tileWidth >>= 1;
            }
            tileHeight = tileWidth;
        }
    }

    /**
     * Turns the per-cell stats bitmasks into the entry tables and sets entryCount and validCount.
     */
    private void computeFlags(int[] stats, boolean[] visits) {
        int n = context.getModel().size();
        validCount = 0;
        for (int i = 0; i < n; i++) {
            // Only cells reached by a formula reference, or by a non-formula rule host when visits
            // exists, are counted. When visits is null the count stays 0 and is floored to 1.
            if (visits == null || !visits[i]) continue;
            if (stats[i] == 0) {
                // A visited cell with no flags still gets the 0x41 pattern, so it is given
                // entries.
                stats[i] |= 0x41;
            }
            if (marked == null || marked[i]) continue;
            validCount++;
        }
        if (validCount <= 0) {
            validCount = 1;
        }
        // Seven slots per cell is the upper bound, so n * 7 entries always suffice.
        entryRow = new int[n * 7];
        entryFunc = new int[n * 7];
        entryIndex = new int[n][];
        entryCount = 0;
        int i;
        for (i = 0; i < n; i++) {
            // -1 marks a slot the cell does not have. Readers index tiles with it directly, so a
            // caller must only ask for slots it knows exist.
            entryIndex[i] = new int[7];
            for (int j = 0; j < 7; j++) {
                entryIndex[i][j] = -1;
            }
        }
        for (i = 0; i < n; i++) {
            BitIterator bit = new BitIterator(stats[i]);
            // Entries are numbered in cell order, then bit order. When the iterator yields two
            // positions for cell 0 and one for cell 2, entries 0 and 1 belong to cell 0 and entry
            // 2 to cell 2. Each yielded position minus one must lie in 0 to 6.
            while (bit.hasNext()) {
                int j = bit.next();
                entryRow[entryCount] = i;
                entryFunc[entryCount] = j - 1;
                entryIndex[i][j - 1] = entryCount++;
            }
        }
    }

    /**
     * A formula cell has its references walked and flagged with 0x41. Any other cell gets the
     * flags for its rule kind.
     */
    private void collectEntries(Cell cell, int kind,
            int[] stats, boolean[] visits) throws CalcException {
        SheetModel model = context.getModel();
        int i = cell.index();
        if (cell.isFormula()) {
            // An explicit stack: path holds the formula cell of each frame and pos the next item
            // to scan in it. Its size is the model depth, so nesting deeper than that overflows
            // the arrays.
            int[] path = new int[model.depth()];
            int[] pos = new int[model.depth()];
            Cell loc = cell;
            stats[i] = 65;
            int current = 0;
            path[0] = loc.index();
            pos[0] = 0;
            int depth;
            // walks the formula references depth-first without recursion
            do {
                FormulaHandler.ItemHandler entries = ((FormulaCell) loc).entries();
                if (entries.count() > 0) {
                    for (int j = pos[current]; j < entries.count(); j++) {
                        ParsedItem field = entries.itemAt(j);
                        if (!field.isBlank()) {
                            loc = field.getTarget();
                            int k = loc.index();
                            // This branch writes visits without a null check, so the caller must
                            // pass an array whenever the cell is a formula.
                            visits[k] = true;
                            stats[k] |= 0x41;
                            if (loc.isFormula()) {
                                int m = loc.index();
                                // A formula cell that is already an ancestor on the current path
                                // means a reference cycle, and the whole analysis fails with
                                // CALC_CYCLE.
                                for (int n = 0; n < current; n++) {
                                    if (m == path[n]) {
                                        throw new CalcException(
                                                CalcException.CALC_CYCLE);
                                    }
                                }
                                // Saves where to resume in this frame and pushes the new formula
                                // cell. current is raised twice here and lowered once after the
                                // scan, so it ends on the new frame.
                                pos[current] = j + 1;
                                current++;
                                path[current] = m;
                                pos[current] = 0;
                                current++;
                                break;
                            }
                            ArrayBase owner = context.chainAt(k)
                                    .getOwner();
                            if ((owner instanceof SpillRange || owner instanceof PivotTable)
                                    && marked != null) {
                                marked[k] = true;
                            }
                        }
                    }
                }
                // Trace from root R: a formula found at item j gives path = {R, F}, then loc = F,
                // depth 2 and current 1. When F's scan finishes, loc = R, depth 1 and current 0,
                // and R resumes at pos[0]. When R finishes, depth is 0 and the loop ends.
                if (current > 0) {
                    loc = model.cellAt(path[current - 1]);
                }
                depth = current;
                current = depth - 1;
            } while (depth > 0);
        } else {
            // A non-formula host simply takes the flags for its own rule kind.
            usedMask |= bitMasks[kind];
            stats[i] |= bitFlags[kind];
            if (visits != null) {
                visits[i] = true;
            }
        }
    }

    /**
     * Analyses a single cell and its references with no chain marking. The tiles become 8192 by 1,
     * a single row of cells.
     */
    protected void initForRange(Cell cell, int index) throws CalcException {
        tilesX = 512;
        tilesY = 2;
        tiles = new double[tilesX * tilesY][];
        SheetModel model = context.getModel();
        entryCount = 0;
        int[] stats = new int[model.size()];
        boolean[] visits = null;
        // marked is cleared here, so a non-formula cell leaves every marked check skipped.
        marked = null;
        if (cell.isFormula()) {
            marked = new boolean[model.size()];
            visits = new boolean[model.size()];
        }
        collectEntries(cell, index, stats, visits);
        computeFlags(stats, visits);
        tileWidth = 8192;
        tileHeight = 1;
    }

    /**
     * Grows the tile grid so that the tile holding (x, y) exists, doubling each dimension until it
     * fits. With tileWidth 128 and x = 70000, i is 546, so tilesX goes from 512 to 1024.
     */
    private final void ensureCapacity(int x, int y) {
        int i = x / tileWidth;
        int j = y / tileHeight;
        boolean stretchX = i >= tilesX;
        boolean stretchY = j >= tilesY;
        if (!stretchX && !stretchY) return;
        int newWidth = tilesX;
        int newHeight = tilesY;
        if (stretchX) {
            do {
                newWidth *= 2;
            } while (i >= newWidth);
        }
        if (stretchY) {
            do {
                newHeight *= 2;
            } while (j >= newHeight);
        }
        double[][] tiles2 = new double[newWidth * newHeight][];
        // Old tile l keeps its column and row, and its index moves from l to
        // (l/tilesY)*tilesY*k + l%tilesY. With tilesY 2 doubled to 4, k is 2, so tile 3 (column 1,
        // row 1) goes to 1*4+1 = 5, which is column 1, row 1 of the new grid. This keeps
        // positions for any k.
        int k = newHeight / tilesY;
        // When only the width grows, k is 1 and every index stays the same. Column-major order
        // keeps the old tiles in the low part of the larger array.
        int l = tilesX * tilesY;
        while (--l >= 0) {
            tiles2[(l / tilesY) * tilesY * k + l % tilesY] = tiles[l];
        }
        reset();
        // reset and resizeTiles have empty bodies, so these calls leave both arrays unchanged.
        resizeTiles(tiles2, newWidth, newHeight);
        tilesX = newWidth;
        tilesY = newHeight;
        // The grid sizes are updated only after copying, because the loop above reads the old
        // tilesY.
        tiles = tiles2;
    }

    protected void reset() {
        resizeTiles(tiles, tilesX, tilesY);
    }

    private void resizeTiles(double[][] tiles, int tilesX, int tilesY) {
    }

    /**
     * The tilesX parameter is not used. Only the height of the grid affects the column-major
     * index.
     */
    private int tileIndex(int x, int y, int tilesX, int tilesY) {
        return (x / tileWidth) * tilesY + (y / tileHeight);
    }

    // A tile holds tileWidth * tileHeight cells, each with entryCount values.
    private double[] tileFor(double[][] tiles, int x, int y, int tilesX,
            int tilesY) {
        int i = tileIndex(x, y, tilesX, tilesY);
        if (tiles[i] == null) {
            // A new tile is filled with NaN, which every reader treats as no value accumulated
            // yet, unlike 0.0.
            tiles[i] = new double[tileWidth * tileHeight * entryCount];
            Arrays.fill(tiles[i], Double.NaN);
        }
        return tiles[i];
    }

    /**
     * Grows the grid if needed and allocates the tile on first use, so any non-negative x and y
     * are accepted.
     */
    protected double[] getTile(int x, int y) {
        ensureCapacity(x, y);
        return tileFor(tiles, x, y, tilesX, tilesY);
    }

    protected int tileOffset(int x, int y) {
        x %= tileWidth;
        y %= tileHeight;
        // Cells inside a tile are also column-major. With a 64 by 64 tile and 14 entries, (70, 3)
        // maps to local (6, 3) and offset (6*64+3)*14 = 5418.
        return (x * tileHeight + y) * entryCount;
    }

    protected int entryIndexOf(int x, short y) {
        return entryIndex[x][y];
    }

    /**
     * Folds the value at pos of every non-formula entry cell into the tile cell (x, y). By slot: 0
     * sums numbers, 1 counts non-empty values, 2 keeps the largest, 3 the smallest, 4 multiplies,
     * 5 counts numbers, and 6 sums squares.
     */
    protected void accumulate(int x, int y, int pos) {
        double[] tile = getTile(x, y);
        int offset = tileOffset(x, y);
        SheetModel model = context.getModel();
        int i;
        for (i = 0; i < entryCount; i++) {
            Cell tar = model.cellAt(entryRow[i]);
            if (tar.isFormula()) continue;
            int j = entryFunc[i];
            double value = tile[offset + i];
            CellValue data = tar.valueAt(pos);
            // "continue" goes on with the next entry, "break" records the error of data
            switch (j) {
            case 0: {
                if (Double.isNaN(value)) {
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        tile[offset + i] = data.numericValue();
                        continue;
                    }
                    if (data instanceof ErrorValue) {
                        break;
                    }
                    // Text and other non-numeric values count as zero toward a sum but do not
                    // change the numeric count in slot 5.
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    tile[offset + i] += data.numericValue();
                    continue;
                }
                if (data instanceof ErrorValue) {
                    break;
                }
                continue;
            }

            case 1: {
                if (Double.isNaN(value)) {
                    // Slot 1 counts every non-empty value, errors included, so it never takes the
                    // error path.
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 1.0D;
                    }
                    continue;
                }
                if (!(data instanceof EmptyValue)) {
                    tile[offset + i] += 1.0D;
                }
                continue;
            }

            case 2: {
                if (Double.isNaN(value)) {
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        tile[offset + i] = data.numericValue();
                        continue;
                    }
                    if (data instanceof ErrorValue) {
                        break;
                    }
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    double temp = data.numericValue();
                    // A 0.0 value with a numeric count of 0 came from a non-numeric value, so the
                    // first real number replaces it even when the number is smaller.
                    if (value < temp
                            || value == 0.0D
                            && tile[offset + entryIndexOf(entryRow[i],
                                    (short) 5)] == 0.0D) {
                        tile[offset + i] = temp;
                    }
                    continue;
                }
                if (data instanceof ErrorValue) {
                    break;
                }
                continue;
            }

            case 3: {
                if (Double.isNaN(value)) {
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        tile[offset + i] = data.numericValue();
                        continue;
                    }
                    if (data instanceof ErrorValue) {
                        break;
                    }
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    // The mirror of slot 2: a smaller number replaces the stored one, and a 0.0
                    // left by a non-numeric value is always replaced.
                    if (value > data.numericValue()
                            || value == 0.0D
                            && tile[offset + entryIndexOf(entryRow[i],
                                    (short) 5)] == 0.0D) {
                        tile[offset + i] = data.numericValue();
                    }
                    continue;
                }
                if (data instanceof ErrorValue) {
                    break;
                }
                continue;
            }

            case 4: {
                if (Double.isNaN(value)) {
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        tile[offset + i] = data.numericValue();
                        continue;
                    }
                    if (data instanceof ErrorValue) {
                        break;
                    }
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    // A 0.0 left by non-numeric values is replaced rather than multiplied, so the
                    // product starts from the first real number.
                    if (value == 0.0D
                            && tile[offset + entryIndexOf(entryRow[i],
                                    (short) 5)] == 0.0D) {
                        tile[offset + i] = data.numericValue();
                    } else {
                        tile[offset + i] *= data.numericValue();
                    }
                    continue;
                }
                if (data instanceof ErrorValue) {
                    break;
                }
                continue;
            }

            case 5: {
                if (Double.isNaN(value)) {
                    // The first number starts the count at 1. A first non-numeric, non-empty value
                    // starts it at 0, so the slot shows the cell was not empty.
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        tile[offset + i] = 1.0D;
                    } else if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    tile[offset + i] += 1.0D;
                }
                continue;
            }

            case 6: {
                if (Double.isNaN(value)) {
                    if (data instanceof NumericValue
                            || data instanceof IntegerValue) {
                        double temp = data.numericValue();
                        tile[offset + i] = temp * temp;
                        continue;
                    }
                    if (data instanceof ErrorValue) {
                        break;
                    }
                    if (!(data instanceof EmptyValue)) {
                        tile[offset + i] = 0.0D;
                    }
                    continue;
                }
                // Slot 6 also holds negated error codes. Once it is negative, later values are
                // ignored so the error is kept.
                if (value < 0.0D) {
                    continue;
                }
                if (data instanceof NumericValue
                        || data instanceof IntegerValue) {
                    double temp = data.numericValue();
                    tile[offset + i] += temp * temp;
                    continue;
                }
                if (data instanceof ErrorValue) {
                    break;
                }
                continue;
            }

            default:
                break;
            }
            // errors are kept negated in the entry's error slot
            int index = entryIndexOf(entryRow[i], (short) 6);
            // Slot 6 of the same cell is the error slot. Only the first error is stored: a value
            // already negative is not overwritten.
            value = tile[offset + index];
            if (Double.isNaN(value) || value >= 0.0D) {
                tile[offset + index] = -((ErrorValue) data).errorCode();
            }
        }
    }

    /**
     * Combines tile cell 2 into tile cell 1, entry by entry, with the same meaning per slot as
     * accumulate. A NaN side counts as empty, so NaN plus 5 gives 5 rather than NaN.
     */
    protected void mergeTiles(double[] tile1, int offset1,
            double[] tile2, int offset2) {
        SheetModel model = context.getModel();
        for (int i = 0; i < entryCount; i++) {
            Cell cell = model.cellAt(entryRow[i]);
            if (cell.isFormula()) continue;
            int j = entryFunc[i];
            double a = tile1[offset1 + i];
            double b = tile2[offset2 + i];
            switch (j) {
            case 0:
            case 1:
            case 5:
                if (Double.isNaN(a)) {
                    if (!Double.isNaN(b)) {
                        tile1[offset1 + i] = b;
                    }
                } else if (!Double.isNaN(b)) {
                    tile1[offset1 + i] += b;
                }
                break;

            case 2:
                if (Double.isNaN(a)) {
                    if (!Double.isNaN(b)) {
                        tile1[offset1 + i] = b;
                    }
                } else if (!Double.isNaN(b) && a < b) {
                    tile1[offset1 + i] = b;
                }
                break;

            case 3:
                if (Double.isNaN(a)) {
                    if (!Double.isNaN(b)) {
                        tile1[offset1 + i] = b;
                    }
                } else if (!Double.isNaN(b) && a > b) {
                    tile1[offset1 + i] = b;
                }
                break;

            case 4:
                if (Double.isNaN(a)) {
                    if (!Double.isNaN(b)) {
                        tile1[offset1 + i] = b;
                    }
                } else if (!Double.isNaN(b)) {
                    tile1[offset1 + i] *= b;
                }
                break;

            // A negative value in slot 6 is an error. An existing error in tile 1 is kept, an
            // error in tile 2 replaces a sum, and two sums are added.
            case 6:
                if (Double.isNaN(a)) {
                    if (!Double.isNaN(b)) {
                        tile1[offset1 + i] = b;
                    }
                } else if (a >= 0.0D && !Double.isNaN(b)) {
                    if (b >= 0.0D) {
                        tile1[offset1 + i] += b;
                    } else {
                        tile1[offset1 + i] = b;
                    }
                }
                break;
            }
        }
    }

    /**
     * Returns a double for ordering rather than display. A blank result gives the limit, and an
     * error gives 0.999999999999999 times the limit, just inside the blanks. With max true, a
     * blank sorts at Double.MAX_VALUE and an error just below it.
     */
    protected double getStatistic(int column, int row, int index,
            int function, boolean max) {
        double[] tile = getTile(column, row);
        int offset = tileOffset(column, row);
        int k = 0;
        // Functions 1, 3, 4, 5 and 6 read slots 1, 2, 3, 4 and 5. Every other function reads the
        // sum slot 0.
        switch (function) {
        case 1:
            k = entryIndex[index][1];
            break;

        case 3:
            k = entryIndex[index][2];
            break;

        case 4:
            k = entryIndex[index][3];
            break;

        case 5:
            k = entryIndex[index][4];
            break;

        case 6:
            k = entryIndex[index][5];
            break;

        default:
            k = entryIndex[index][0];
        }
        int errorIndex = entryIndex[index][6];
        int countIndex = entryIndex[index][5];
        int squaresIndex = entryIndex[index][6];
        double limit = max ? Double.MAX_VALUE : -1.7976931348623157E308D;
        switch (function) {
        case 0:
        case 3:
        case 4:
        case 5:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D) {
                return 0.999999999999999D * limit;
            }
            break;

        // The count functions check only their own slot. An error recorded for the cell does not
        // make them blank or an error.
        case 1:
        case 6:
            if (Double.isNaN(tile[offset + k])) {
                return limit;
            }
            break;

        case 2:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D) {
                return 0.999999999999999D * limit;
            }
            // Average is sum over numeric count. Sum 12 with count 4 gives 3.
            return tile[offset + k] / tile[offset + countIndex];
        case 7:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D || tile[offset
                    + countIndex] <= 1.0D) {
                return 0.999999999999999D * limit;
            }
            // The sample standard deviation is sqrt((n * squares - sum^2) / (n(n - 1))). Values 1,
            // 2 and 3 give n 3, sum 6 and squares 14, so (42 - 36) / 6 = 1 and the result is 1.
            return Math.sqrt((tile[offset + squaresIndex] * tile[offset
                    + countIndex] - tile[offset + k] * tile[offset + k])
                    / (tile[offset + countIndex] * (tile[offset
                            + countIndex] - 1.0D)));
        case 8:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D) {
                return 0.999999999999999D * limit;
            }
            // The population form divides by n^2. The same values give 6 / 9, and its square root
            // is about 0.816.
            return Math.sqrt((tile[offset + squaresIndex] * tile[offset
                    + countIndex] - tile[offset + k] * tile[offset + k])
                    / (tile[offset + countIndex] * tile[offset + countIndex]));
        case 9:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D || tile[offset
                    + countIndex] <= 1.0D) {
                return 0.999999999999999D * limit;
            }
            // Sample variance is the same expression without the square root. The values 1, 2 and
            // 3 give 1.
            return (tile[offset + squaresIndex] * tile[offset + countIndex] - tile[offset
                    + k]
                    * tile[offset + k])
                    / (tile[offset + countIndex] * (tile[offset + countIndex] - 1.0D));
        case 10:
            if (Double.isNaN(tile[offset + errorIndex])) {
                return limit;
            }
            if (tile[offset + errorIndex] < 0.0D) {
                return 0.999999999999999D * limit;
            }
            return (tile[offset + squaresIndex] * tile[offset + countIndex] - tile[offset
                    + k]
                    * tile[offset + k])
                    / (tile[offset + countIndex] * tile[offset + countIndex]);
        default:
            return tile[offset + k];
        }
        return tile[offset + k];
    }

    /**
     * Writes function (0 to 10) for the cell's field at index into out: a blank, an error code or
     * a number. en decides whether the two count functions report a recorded error.
     */
    protected void writeResult(CellResult out, int column,
            int row, int index, int function, boolean en) {
        double[] tile = getTile(column, row);
        int offset = tileOffset(column, row);
        double value = 0.0D;
        int j = entryIndex[index][6];
        // Without an error slot, value stays 0.0, so the cell is never blank here and no error is
        // reported.
        if (j != -1) {
            value = tile[offset + j];
        }
        if (Double.isNaN(value)) {
            out.setBlankValue();
            return;
        }
        switch (function) {
        case 0:
        case 2:
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
            // Every function except the two counts turns a negative error slot into its error
            // code. Slot value -7.0 gives code 7.
            if (value < 0.0D) {
                out.setCode((short) ((int) -value));
                return;
            }
            break;
        case 1:
        case 6:
            if (en && value < 0.0D) {
                out.setCode((short) ((int) -value));
                return;
            }
        }
        double sum;
        switch (function) {
        case 0:
            out.setNumber(tile[offset + entryIndex[index][0]]);
            break;
        case 1:
            sum = tile[offset + entryIndex[index][1]];
            if (Double.isNaN(sum)) {
                out.setBlankValue();
            } else {
                out.setNumber(sum);
            }
            break;
        case 2:
            sum = tile[offset + entryIndex[index][5]];
            // With no numeric values, the average gives code 2 instead of dividing by zero.
            if (sum == 0.0D) {
                out.setCode((short) 2);
            } else {
                out.setNumber(tile[offset + entryIndex[index][0]] / sum);
            }
            break;
        case 3:
            out.setNumber(tile[offset + entryIndex[index][2]]);
            break;
        case 4:
            out.setNumber(tile[offset + entryIndex[index][3]]);
            break;
        case 5:
            sum = tile[offset + entryIndex[index][4]];
            // A product that overflowed to infinity is reported as code 6 rather than as a number.
            if (Double.isInfinite(sum)) {
                out.setCode((short) 6);
            } else {
                out.setNumber(sum);
            }
            break;
        case 6:
            sum = tile[offset + entryIndex[index][5]];
            if (Double.isNaN(sum)) {
                out.setBlankValue();
            } else {
                out.setNumber(sum);
            }
            break;
        case 7:
        case 8:
        case 9:
        case 10: {
            double count = tile[offset + entryIndex[index][5]];
            // Sample forms (7 and 9) need at least two numbers, and population forms (8 and 10)
            // need at least one. Otherwise code 2 is written.
            if (count == 0.0D || count == 1.0D && (function == 7
                    || function == 9)) {
                out.setCode((short) 2);
            } else {
                double total = tile[offset + entryIndex[index][0]];
                double squares = tile[offset + entryIndex[index][6]];
                switch (function) {
                case 7:
                    out.setNumber(Math
                            .sqrt((squares * count - total * total)
                                    / (count * (count - 1.0D))));
                    break;
                case 8:
                    out.setNumber(Math.sqrt((squares * count - total * total)
                            / (count * count)));
                    break;
                case 9:
                    out.setNumber((squares * count - total * total)
                            / (count * (count - 1.0D)));
                    break;
                case 10:
                    out.setNumber((squares * count - total * total)
                            / (count * count));
                }

                return;
            }
        }
        }
    }

    /**
     * Writes the value of the function (0 sum to 10 varp) over the cache field at the index, for the
     * data cell of the row line and the column line, into state; en reports errors of counts too.
     */
    protected void compute(com.mirafen.collation.Cell state, int row, int column, int index,
            int function, boolean en) {
        // The result goes through the shared resultBuffer and is then copied, so state does not
        // share that object.
        writeResult(resultBuffer, column, row, index, function, en);
        state.copy(resultBuffer, null);
    }

    /**
     * Computes a calculated field for the cell at (x, y) from the values cached in the same tile
     * cell. Formula targets that are not yet cached are computed first by recursion. xLoc chooses
     * the axes: 0 maps both, 1 and 2 map the row through primaryRows or secondaryRows, and 3 uses
     * the raw coordinates.
     */
    protected void recalcDependents(int x, int y, FormulaHandler parent,
            SpillRange type, int xLoc) {
        CellSpan rowSpan = xLoc != 3 ? (xLoc != 2 ? context.primaryRows()
                .getItem(x) : context.secondaryRows().getItem(x)) : null;
        CellSpan colSpan = xLoc != 0 ? null : context.secondaryRows().getItem(y);
        int tileX = rowSpan != null ? rowSpan.getIndex() : x;
        int tileY = colSpan != null ? colSpan.getIndex() : y;
        FormulaCell formulaCell = (FormulaCell) ((FormulaHandler.ItemHandler) parent)
                .getFormulaCell();
        double[] row = getTile(tileX, tileY);
        int col = tileOffset(tileX, tileY);
        int index = entryIndex[formulaCell.index()][0];
        int errorIndex = entryIndex[formulaCell.index()][6];
        // A cell that already holds a value or an error is not computed again. This also stops the
        // recursion below from repeating work.
        if (!Double.isNaN(row[col + errorIndex]) && row[col + errorIndex] < 0.0D
                || !Double.isNaN(row[col + index])) {
            return;
        }
        boolean orientation = false;
        if (xLoc == 0) {
            // orientation set true means every non-blank input is fed as 0 with no error. It
            // depends on merged, cell-kind or lead spans and on the rule host being filtered.
            boolean args = !rowSpan.isMerged() ? false : colSpan
                    .isMerged()
                    && colSpan.getKind() != 1 || colSpan.isCells();
            if (args) {
                if (context.cellRules().rangeCount() == 1) {
                    if (rowSpan.getKind() == 1) {
                        orientation = true;
                    }
                } else if (context.primaryRows().isAnchored()) {
                    if (rowSpan.getKind() == 1) {
                        orientation = true;
                    }
                }
            } else {
                args = !rowSpan.isLeadSpan() ? false : context.primaryRows()
                        .isAnchored()
                        || context.cellRules().rangeCount() == 1;
                if (args) {
                    CellRange r = context.cellRules()
                            .rangeAt(rowSpan.getOrderValue());
                    if (r.getHost().isFiltered()) {
                        if (colSpan.isMerged() && colSpan.getKind() != 1
                                || colSpan.isCells()) {
                            orientation = true;
                        }
                    }
                }
            }
        }
        SheetEvents events = context.getBook().getRecalcEngine();
        ParsedItem.ItemArray items = parent.getItems();
        SheetFormulaParser parser = context.acquireParser(true);
        if (items != null && items.size() != 0) {
            parser.setItems(items);
        } else {
            parser.clear();
        }
        // Each parser item gets a number and an offset. Blank items get 0 with offset 4.0, the
        // same pair evaluate gives to blank and self-referencing items.
        for (int i = 0; i < parser.size(); i++) {
            ParsedItem field = parser.getItem(i);
            if (field.isBlank()) {
                field.setNumber(0.0D);
                field.setOffset(4.0D);
            } else {
                Cell tar = field.getTarget();
                int n = tar.index();
                int valueIndex;
                // Inputs take the slot given by columnKind when the spans are flagged and of zero
                // kind. Otherwise they take the sum slot 0.
                if (xLoc != 3 && (rowSpan.isFlagged() || colSpan != null
                        && colSpan.isFlagged()) && (colSpan == null
                                || colSpan.isZeroKind())
                        && rowSpan.isZeroKind()) {
                    valueIndex = entryIndex[n][columnKind[n]];
                } else {
                    valueIndex = entryIndex[n][0];
                }
                int statusIndex = entryIndex[n][6];
                if (orientation) {
                    field.setNumber(0.0D);
                    field.setOffset(0.0D);
                } else if (!Double.isNaN(row[col + statusIndex]) && row[col + statusIndex] < 0.0D
                        || !Double.isNaN(row[col + valueIndex])) {
                    field.setNumber(row[col + valueIndex]);
                    double status = row[col + statusIndex];
                    field.setOffset(status >= 0.0D ? 0.0D : -status);
                } else if (tar.isFormula()) {
                    // The recursive call fills the formula target's slot in this same tile cell,
                    // so the reads after it see the computed value.
                    recalcDependents(x, y,
                            ((FormulaCell) tar).entries(),
                            type, xLoc);
                    field.setNumber(row[col + valueIndex]);
                    double status = row[col + statusIndex];
                    field.setOffset(status >= 0.0D ? 0.0D : -status);
                } else {
                    field.setNumber(0.0D);
                    field.setOffset(0.0D);
                }
            }
        }
        events.applyFormula(parent.getTarget(), context
                .getCanvas(), parser);
        // A non-zero value B from the recalc engine is stored negated as an error, with the value
        // slot set to 0. Otherwise the error slot is cleared and value A is stored.
        if (parser.getValueB() != 0.0D) {
            row[col + errorIndex] = -parser.getValueB();
            row[col + index] = 0.0D;
        } else {
            row[col + errorIndex] = 0.0D;
            row[col + index] = parser.getValueA();
        }
        // The parser was taken with acquireParser and must be returned on every path that reaches
        // this point.
        context.releaseParser(parser);
    }

    /**
     * Computes the value of a calculated cell and returns the shared resultBuffer. It first
     * returns any cached value or error for the field. Otherwise it evaluates the formula in
     * spill's handler over inputs located by the rules, and caches the result in the tile.
     */
    protected CellResult evaluate(int x, int y,
            CellCondition spill, int fieldIndex, FormulaChain chain,
            int xLoc) {
        SpillRange rowAxis = xLoc == 0 || xLoc == 1 ? context.primaryRows()
                : xLoc == 2 ? context.secondaryRows() : null;
        SpillRange colAxis = xLoc == 0 ? context.secondaryRows() : null;
        CellSpan rowSpan = xLoc != 3 ? rowAxis.getItem(x) : null;
        CellSpan colSpan = colAxis != null ? colAxis.getItem(y) : null;
        int i = xLoc != 3 ? rowSpan.getIndex() : x;
        int j = colAxis != null ? colSpan.getIndex() : y;
        FormulaHandler.RangeHandler parent = (FormulaHandler.RangeHandler) spill.getHandler();
        CellRange range;
        // The rule is taken from whichever axis is anchored, using the span's order value. Without
        // an anchored axis, xLoc 0 uses rule 0 and other cases use the chain's range.
        if (xLoc == 0) {
            if (rowAxis.isAnchored()) {
                range = context.cellRules().rangeAt(rowSpan.getOrderValue());
            } else if (colAxis.isAnchored()) {
                range = context.cellRules().rangeAt(colSpan.getOrderValue());
            } else {
                range = context.cellRules().rangeAt(0);
            }
        } else if (xLoc == 3) {
            range = chain.getOnEditDone();
        } else if (!rowAxis.isAnchored()) {
            range = chain.getOnEditDone();
        } else {
            range = context.cellRules().rangeAt(rowSpan.getOrderValue());
        }
        Cell tar = range.getHost().getModel();
        ParsedItem.ItemArray entries = null;
        int count = 1;
        boolean isFormula = false;
        // A non-negative fieldIndex forces that single cell. A formula host runs the loop once per
        // referenced item, and any other host uses itself.
        if (fieldIndex >= 0) {
            tar = context.getModel().cellAt(fieldIndex);
        } else if (isFormula = tar.isFormula()) {
            FormulaCell formulaCell = (FormulaCell) tar;
            count = formulaCell.entries().count();
            if (count <= 0) {
                return resultBuffer;
            }
            entries = formulaCell.entries().getItems();
        } else {
            fieldIndex = tar.index();
        }
        for (int m = 0; m < count; m++) {
            if (entries != null) {
                ParsedItem field = entries.getItem(m);
                if (field.isBlank()) continue;
                tar = field.getTarget();
                // Marked cells are skipped because their values come from their chains, not from
                // this formula.
                if (marked != null && marked[tar.index()]) continue;
            }
            double[] row = getTile(i, j);
            int col = tileOffset(i, j);
            int n = tar.index();
            int valueIndex = entryIndex[n][columnKind[n]];
            int sumIndex = entryIndex[n][0];
            int errorIndex = entryIndex[n][6];
            double status = row[col + errorIndex];
            if (!Double.isNaN(status) && status < 0.0D || !Double.isNaN(row[col
                    + valueIndex])) {
                // The specific stored status -1.23456789E8 gives code 4 and flags both the rules
                // and the context as changed.
                if (status == -1.23456789E8D) {
                    resultBuffer.setCode((short) 4);
                    context.cellRules().setChanged(true);
                    context.markChanged(true);
                } else if (status < 0.0D) {
                    resultBuffer.setCode((short) (int) -status);
                } else {
                    resultBuffer.setNumber(row[col + valueIndex]);
                }
                return resultBuffer;
            }
            // When the rules are already flagged as changed, code 4 is recorded in the tile and
            // evaluation still continues.
            if (context.cellRules().isChanged()) {
                resultBuffer.setCode((short) 4);
                row[col + errorIndex] = -4.0D;
            }
            SheetEvents events = context.getBook().getRecalcEngine();
            ParsedItem.ItemArray items = parent.getItems();
            SheetFormulaParser parser = context.acquireParser(true);
            if (items != null && items.size() != 0) {
                parser.setItems(items);
            } else {
                parser.clear();
            }
            for (int h = 0; h < parser.size(); h++) {
                ParsedItem item = parser.getItem(h);
                if (item.isBlank()) {
                    item.setNumber(0.0D);
                    item.setOffset(4.0D);
                } else {
                    // high word holds the row position, low word the column position
                    long packed;
                    if (xLoc == 3) {
                        packed = (long) item.getCell()
                                .index() << 32;
                    } else {
                        packed = context.cellRules().locateItem(x, y, item,
                                xLoc);
                    }
                    // locateItem returns -1 for an item with no location, which is fed like a
                    // blank, and -2 for one that is fed as zero with no error.
                    if (packed == -1L) {
                        item.setNumber(0.0D);
                        item.setOffset(4.0D);
                    } else if (packed == -2L) {
                        item.setNumber(0.0D);
                        item.setOffset(0.0D);
                    } else {
                        int targetX = (int) (packed >> 32);
                        int targetY = (int) packed;
                        // An item that points back at the cell being computed is fed like a blank,
                        // and the rules and context are flagged as changed so the cycle can be
                        // reported.
                        if (targetX == x && targetY == y) {
                            item.setNumber(0.0D);
                            item.setOffset(4.0D);
                            context.cellRules().setChanged(true);
                            context.markChanged(true);
                        } else {
                            if (xLoc == 3) {
                                CellValue zcell = item.getCell();
                                SheetModel model = context.getModel();
                                CellCondition zspill = CellCondition
                                        .createFlagged(model,
                                                false, true);
                                PivotItemFilter filter = new PivotItemFilter(
                                        zspill, chain, true);
                                filter.setFlags(1);
                                zspill.addChild(filter);
                                RuleList.RuleFinder finder = model
                                        .finderFor(context);
                                if (zcell.isNumeric()) {
                                    filter.addItem(zcell);
                                    CellCondition zresult = finder
                                            .findAfter(zspill);
                                    // For xLoc 3, a numeric item value is turned into a flagged
                                    // condition holding only that value, and the matching cell is
                                    // evaluated by recursion. Non-numeric values are not
                                    // evaluated.
                                    evaluate(targetX, 0, zresult, fieldIndex,
                                            chain, xLoc);
                                }
                            } else {
                                context.cellRules().applyConditionAt(targetX, targetY, fieldIndex,
                                        chain, xLoc);
                            }
                            double[] zrow;
                            int zcol;
                            // The input is read where it was just stored. Without a chain, the
                            // coordinates map through the two axes. With a chain, the row alone is
                            // used and column 0.
                            if (chain == null) {
                                int spanX = rowAxis.getItem(targetX)
                                        .getIndex();
                                int spanY = colAxis.getItem(targetY)
                                        .getIndex();
                                zrow = getTile(spanX, spanY);
                                zcol = tileOffset(spanX, spanY);
                            } else {
                                zrow = getTile(targetX, 0);
                                zcol = tileOffset(targetX, 0);
                            }
                            double w = zrow[zcol + errorIndex];
                            if (!Double.isNaN(w) && w < 0.0D
                                    || !Double.isNaN(zrow[zcol
                                            + valueIndex])) {
                                item.setNumber(zrow[zcol + valueIndex]);
                                item.setOffset(
                                        w >= 0.0D ? 0.0D : -w);
                            } else {
                                item.setNumber(0.0D);
                                item.setOffset(0.0D);
                            }
                        }
                    }
                }
            }
            // Without a target formula, the results are zeroed and nothing is cached. resultBuffer
            // keeps whatever it held before.
            if (parent.getTarget() != null) {
                events.applyFormula(parent.getTarget(),
                        context.getCanvas(), parser);
                if (parser.getValueB() != 0.0D) {
                    row[col + errorIndex] = -parser.getValueB();
                    row[col + valueIndex] = 0.0D;
                    resultBuffer.setCode((short) (int) parser
                            .getValueB());
                    // For a formula host whose sum slot is separate, the sum slot mirrors the
                    // stored result, so reads of slot 0 agree with it.
                    if (sumIndex != -1 && sumIndex != valueIndex && isFormula) {
                        row[col + sumIndex] = 0.0D;
                    }
                } else {
                    row[col + errorIndex] = 0.0D;
                    row[col + valueIndex] = parser.getValueA();
                    resultBuffer.setNumber(parser.getValueA());
                    if (sumIndex != -1 && sumIndex != valueIndex && isFormula) {
                        row[col + sumIndex] = parser.getValueA();
                    }
                }
            } else {
                parser.setValueB(0.0D);
                parser.setValueA(0.0D);
            }
            context.releaseParser(parser);
        }
        return resultBuffer;
    }

    /**
     * For the tile cell at spans r and s, stores the values of pinned items in marked chains'
     * slots, but only when the chosen rule's host is filtered.
     */
    protected void updateLinked(CellSpan r, CellSpan s) {
        RangeSelection rangeSet = context.cellRules();
        if (rangeSet.rangeCount() == 0) return;
        SheetModel model = context.getModel();
        if (model.depth() == 0) return;
        CellRange range;
        if (context.primaryRows().isAnchored()) {
            range = rangeSet.rangeAt(r.getOrderValue());
        } else if (context.secondaryRows().isAnchored()) {
            range = rangeSet.rangeAt(s.getOrderValue());
        } else {
            range = rangeSet.rangeAt(0);
        }
        if (!range.getHost().isFiltered()) return;
        boolean pinned = false;
        SpillRange type = context.primaryRows();
        int colLim = r.getCol();
        CellSpan span = r;
        // Scans the primary axis with r, then the secondary axis with s. The first non-group item
        // that is pinned and has a field ends the search.
        search:
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < colLim; j++) {
                if (type.childAt(j).isEmptyEntry()) continue;
                PivotNode field = span.itemAt(j);
                if (field == null || field.isGroup()) continue;
                PivotItem field2 = (PivotItem) field;
                if (field2 == null) continue;
                if (field2.getField() == null) continue;
                if (!field2.isPinned()) continue;
                pinned = true;
                break search;
            }
            type = context.secondaryRows();
            colLim = s.getCol();
            span = s;
        }
        if (!pinned) return;
        int rowIndex = r.getIndex();
        int colIndex = s.getIndex();
        double[] row = getTile(rowIndex, colIndex);
        int col = tileOffset(rowIndex, colIndex);
        type = context.primaryRows();
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < type.childCount(); j++) {
                BaseField field = type.childAt(j);
                if (field.isEmptyEntry()) continue;
                FormulaChain formulaChain = (FormulaChain) field;
                // marked is indexed without a null check. initialize allocates it whenever the
                // model depth is positive, which is checked above.
                if (!marked[formulaChain.getModel().index()]) continue;
                int n = formulaChain.getModel().index();
                int valueIndex = entryIndex[n][columnKind[n]];
                int errorIndex = entryIndex[n][6];
                // Only slots still NaN are filled, so a computed or accumulated value is never
                // replaced.
                if (errorIndex != -1 && Double.isNaN(row[col + errorIndex])) {
                    // isRowMode chooses which span's items belong to this axis. The same item
                    // position j is used for chain j.
                    PivotItem item = (PivotItem) ((type
                            .isRowMode() ? r : s).itemAt(j));
                    if (item != null) {
                        CellValue field2 = item.getField();
                        if (field2 != null) {
                            if (field2 instanceof ErrorValue) {
                                row[col + errorIndex] = -((ErrorValue) field2)
                                        .errorCode();
                            } else {
                                row[col + errorIndex] = 0.0D;
                                // A numeric pinned value is scaled by validCount, and other
                                // non-error values become 0. Value 2.5 with validCount 3 stores
                                // 7.5.
                                row[col + valueIndex] = (!(field2 instanceof NumericValue)
                                        && !(field2 instanceof IntegerValue))
                                                ? 0.0D
                                                : validCount
                                                        * field2
                                                                .numericValue();
                            }
                        }
                    }
                }
            }
            type = context.secondaryRows();
        }
    }

    /**
     * The one-axis form of updateLinked: fills the tile cell (span index, 0) from pinned items,
     * here only when the rule's host is not filtered.
     */
    protected void updateRow(SpillRange type, CellSpan span,
            CellRange range) {
        SheetModel model = context.getModel();
        if (model.depth() == 0) return;
        if (range.getHost().isFiltered()) return;
        boolean pinned = false;
        for (int j = 0; j < span.getCol(); j++) {
            if (type.childAt(j).isEmptyEntry()) continue;
            // The cast assumes every non-null item here is a PivotItem, unlike updateLinked, which
            // skips group nodes first.
            PivotItem field2 = (PivotItem) span.itemAt(j);
            if (field2 == null) continue;
            if (field2.getField() == null) continue;
            if (!field2.isPinned()) continue;
            pinned = true;
            break;
        }
        if (!pinned) return;
        int rowIndex = span.getIndex();
        double[] row = getTile(rowIndex, 0);
        int col = tileOffset(rowIndex, 0);
        for (int j = 0; j < type.childCount(); j++) {
            BaseField field = type.childAt(j);
            if (field.isEmptyEntry()) continue;
            FormulaChain formulaChain = (FormulaChain) field;
            if (!marked[formulaChain.getModel().index()]) continue;
            int n = formulaChain.getModel().index();
            int valueIndex = entryIndex[n][columnKind[n]];
            int errorIndex = entryIndex[n][6];
            // A slot already holding a value or error, including 0.0, is left as it is.
            if (!Double.isNaN(row[col + errorIndex])) continue;
            PivotItem item = (PivotItem) span.itemAt(j);
            if (item == null) continue;
            CellValue field2 = item.getField();
            if (field2 != null) {
                if (field2 instanceof ErrorValue) {
                    row[col + errorIndex] = -((ErrorValue) field2).errorCode();
                } else {
                    row[col + errorIndex] = 0.0D;
                    // The same scaling as updateLinked applies: a number times validCount, and any
                    // other non-error value stored as 0.
                    row[col + valueIndex] = (!(field2 instanceof NumericValue)
                            && !(field2 instanceof IntegerValue)) ? 0.0D
                                    : validCount
                                            * field2.numericValue();
                }
            }
        }
    }
}
