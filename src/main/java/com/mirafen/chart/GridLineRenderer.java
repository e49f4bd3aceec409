/*
 * Draws the connecting lines for the series bound to one axis: horizontal lines and vertical lines
 * at each category position, plus left and right edge rectangles between layers. refresh must run
 * first: it collects the type-1 chart objects that use this axis as layers, reads the border
 * states of the first layer, and sets the three has-flags and line counts. layoutLines then
 * computes coordinates for each point from the layer positions, and paint draws the enabled sets
 * inside the render target's clip. Positions come either from external layout data held by the
 * layers or from the owning axis scale.
 */
package com.mirafen.chart;

import com.mirafen.collation.ObjectArray;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.SizeProvider;

class GridLineRenderer {

    private Axis sheet;

    private BorderLine horizontalLines;

    private BorderLine verticalLines;

    private BorderEdge leftEdges;

    private BorderEdge rightEdges;

    private boolean hasHorizontal, hasVertical, hasEdges;

    private ObjectArray layers;

    /**
     * The layer list only accepts LayerData; each line and edge set gets its drawing context and
     * identifiers here and is filled in later by refresh and layoutLines.
     */
    GridLineRenderer(Axis sheet) {
        this.sheet = sheet;
        this.layers = new ObjectArray(LayerData.class);

        this.horizontalLines = new BorderLine(this.sheet.view, 1073741839,
                (short) 16, true, false);
        this.verticalLines = new BorderLine(this.sheet.view, 1073741841,
                (short) 14, true, false);
        this.leftEdges = new BorderEdge(this, (short) 17);
        this.rightEdges = new BorderEdge(this, (short) 18);
    }

    /**
     * Does nothing unless refresh turned on at least one set; sets are drawn in a fixed order, so
     * edges land on top of the lines.
     */
    void paint(SizeProvider paint2d, CellEditState drawInfo) {
        if (hasAnyLines()) {
            beginPaint(paint2d);

            if (hasHorizontal)
                this.horizontalLines.paint(paint2d, drawInfo);
            if (hasVertical)
                this.verticalLines.paint(paint2d, drawInfo);
            if (hasEdges) {
                this.leftEdges.paint(paint2d, drawInfo);
                this.rightEdges.paint(paint2d, drawInfo);
            }

            finishPaint(paint2d);
        }
    }

    GridView getDrawContext() {
        return this.sheet.view;
    }

    Block getLayerState() {
        return getFirstLayer().getState();
    }

    /**
     * The flags are cleared first, so a hidden format or an axis with no layers leaves every set
     * off, and the resets below then drop any geometry left from an earlier refresh.
     */
    void refresh() {
        hasEdges = false;
        hasVertical = false;
        hasHorizontal = false;

        if (this.sheet.format.isVisible()) {
            // reload the layers
            clearLayers();
            // find the number of layers.
            int numLayers = getLayerCount();
            // Only the first layer's state is read; note the mapping used below, where its bottom
            // border drives leftEdges and its left border drives rightEdges.
            if (numLayers > 0) {
                // get layer state.
                Block layerState = getLayerState();

                // get border line states.
                LayoutState topLineState = layerState.getTopBorder();
                LayoutState rightLineState = layerState.getRightBorder();
                Bounds2 bottomLineState = layerState.getBottomBorder();
                Bounds2 leftLineState = layerState.getLeftBorder();

                // refresh with line states.
                this.horizontalLines.update(topLineState);
                this.verticalLines.update(rightLineState);
                this.leftEdges.update(bottomLineState);
                this.rightEdges.update(leftLineState);

                int numPoints = getRowCount();
                if (topLineState.isVisible()) {
                    this.horizontalLines.setCount(numPoints);
                    hasHorizontal = true;
                }

                // Vertical lines and edges need at least two layers, because they span from one
                // layer's value to another's; with a single layer only horizontal lines can
                // appear.
                if (numLayers > 1) {
                    if (rightLineState.isVisible()) {
                        this.verticalLines.setCount(numPoints);
                        hasVertical = true;
                    }
                    hasEdges = layerState.hasFrame();
                }
            }
        }

        if (!hasHorizontal)
            this.horizontalLines.reset();
        if (!hasVertical)
            this.verticalLines.reset();
        if (!hasEdges) {
            this.leftEdges.reset();
            this.rightEdges.reset();
        }
        // With no lines enabled, the layer list is emptied, so it holds no objects until the next
        // refresh.
        if (!hasAnyLines())
            this.layers.clear();
    }

    /**
     * Relies on refresh having set the flags and counts; it only fills coordinates into the sets
     * already sized there.
     */
    void layoutLines(SizeProvider paint2d) {
        if (hasAnyLines()) {
            // start laying out the left and right edges
            if (hasEdges) {
                this.leftEdges.beginLayout();
                this.rightEdges.beginLayout();
            }

            int numPoints = getRowCount();

            int originPos = this.sheet.getOriginPosition();

            // A position of -1 means that layer has no value at this point and is skipped; for
            // example, with origin 100 and layer values 40, -1, 25, topEdge is 25, bottomEdge is
            // 40, firstLayerPos is 40 and lastLayerPos is 25.
            for (int i = 0; i < numPoints; i++) {
                int topEdge = originPos, bottomEdge = originPos;
                int firstLayerPos = -1;
                int lastLayerPos = -1;

                boolean isFirstPos = true;

                // find the edge position for the horizontal lines.
                int numLayers = getLayerCount();
                for (int j = 0; j < numLayers; j++) {
                    int pos = getLayerValue(j, i);
                    if (pos != -1) {
                        lastLayerPos = pos;
                        if (isFirstPos) {
                            topEdge = bottomEdge = firstLayerPos = pos;
                            isFirstPos = false;
                        } else {
                            topEdge = Math.min(topEdge, pos);
                            bottomEdge = Math.max(bottomEdge, pos);
                        }
                    }
                }

                int basePos = getGridPosition(i);

                // Continuing the example, the horizontal line also takes in the origin and runs
                // from 25 to 100, while the vertical line below runs only between layer values,
                // from 25 to 40.
                if (hasHorizontal)
                    this.horizontalLines.setLine(i, basePos, Math.min(topEdge, Math
                            .min(bottomEdge, originPos)), basePos, Math.max(topEdge, Math.max(
                            bottomEdge, originPos)));
                if (hasVertical)
                    this.verticalLines.setLine(i, basePos, topEdge, basePos, bottomEdge);

                if (hasEdges) {
                    // Edges are added only when at least one layer had a value at this point.
                    if ((firstLayerPos != -1) && (lastLayerPos != -1)) {
                        // compute size of point.
                        double sizeAll = getSpanSize(paint2d, i);
                        // compute the precise width and x,y of the edge.
                        int left = (int) (basePos - (sizeAll / 2));
                        // The rectangle is centred on basePos with the computed span as its width,
                        // and its height is the gap between the first and last layer values, 15 in
                        // the example.
                        int height = Math.abs(lastLayerPos - firstLayerPos);

                        ClipRect pointRt;

                        // On a reversed axis, first and last are swapped, which flips which edge
                        // set receives the rectangle.
                        if (this.sheet.reversed) {
                            int t = firstLayerPos;
                            firstLayerPos = lastLayerPos;
                            lastLayerPos = t;
                        }

                        // When the first value lies below the last in pixels (40 against 25 in the
                        // example), the rectangle goes to leftEdges with its top at 25; otherwise
                        // it goes to rightEdges with its top at the first value.
                        if (firstLayerPos > lastLayerPos)
                            pointRt = this.leftEdges.addRect(left, lastLayerPos, (int) sizeAll, height);
                        else
                            pointRt = this.rightEdges
                                    .addRect(left, firstLayerPos, (int) sizeAll, height);

                        // compute the adjustment.
                        ClipRect insets = getRenderTarget();

                        // make sure the left-most pixel in-bounds.
                        int leftAdjust = insets.left - pointRt.left;
                        // A rectangle starting left of the render target is trimmed; for example,
                        // with a target left of 10 and a rectangle left of 6, four pixels are cut.
                        if (leftAdjust > 0)
                            pointRt.clipLeft(leftAdjust);

                        // keep the bottom above the bottom of the render target.
                        int bottomAdjust = (pointRt.getBottom() - insets.getBottom()) + 1;
                        // If the rectangle's bottom passes the target's bottom, the height is cut
                        // by the overshoot plus one; a bottom of 205 against 200 removes 6.
                        if (bottomAdjust > 0)
                            pointRt.height -= bottomAdjust;
                    }
                }
            }
        }
    }

    /**
     * Layers keep document order, so layer 0, whose state refresh reads, is the first type-1
     * object bound to this axis.
     */
    private void clearLayers() {
        this.layers.setSize(0, false);

        // gather the objects which are associated with this axis
        ChartDocument p = getDocument();
        int numObjects = p.getObjectCount();

        for (int i = 0; i < numObjects; i++) {
            ChartObject obj = p.getObject(i);
            ObjectStyle styleState = obj.style;

            // keep the objects of type 1 which use this axis
            if (styleState.getType() == 1) {
                if (p.getAxis(styleState) == sheet)
                    this.layers.add(obj);
            }
        }
    }

    private SheetModel getSheetModel() {
        return this.sheet.model;
    }

    private ClipRect getRenderTarget() {
        return getSheetModel().bounds;
    }

    private ChartDocument getDocument() {
        return this.sheet.getDocument();
    }

    private Axis getOwnerFile() {
        return getSheetModel().axis;
    }

    private LayerData getFirstLayer() {
        return getLayer(0);
    }

    private int getRowCount() {
        return usesExternalLayout() ? getFirstLayer().getExternalPointCount() : getOwnerFile().scale.getCount();
    }

    private int getLayerCount() {
        return this.layers.size();
    }

    private LayerData getLayer(int layerNumber) {
        return (LayerData) this.layers.getOrNull(layerNumber);
    }

    /**
     * With external layout, the view's point width is used as is; otherwise the axis span is
     * shrunk by the gap width percentage, so a span of 60 with a gap of 150 gives 60 / 2.5 = 24.
     */
    private double getSpanSize(SizeProvider paint2d, int iPlotPos) {
        if (usesExternalLayout())
            return getDrawContext().pointWidth;

        return getOwnerFile().getSpan(iPlotPos) / (1 + getLayerState().getGapWidth() / 100d);
    }

    private int getGridPosition(int i) {
        return usesExternalLayout() ? getFirstLayer().getExternalGridPosition(i) : getOwnerFile().getPosition(i, false);
    }

    private int getLayerValue(int layerNumber, int i) {
        return usesExternalLayout() ? getLayer(layerNumber).getExternalPosition(i) : getLayer(layerNumber)
                .getPosition(i);
    }

    private boolean hasAnyLines() {
        return hasHorizontal || hasVertical || hasEdges;
    }

    private boolean usesExternalLayout() {
        return getOwnerFile().format.isExternalLayout();
    }

    private void finishPaint(SizeProvider paint2d) {
        if (paint2d != null)
            paint2d.restore();
    }

    /**
     * A null painter skips the save, clip and restore; otherwise drawing is clipped to the sheet
     * model's bounds until finishPaint restores the state.
     */
    private void beginPaint(SizeProvider paint2d) {
        if (paint2d != null) {
            paint2d.save();
            paint2d.clip(getRenderTarget());
        }
    }
}
