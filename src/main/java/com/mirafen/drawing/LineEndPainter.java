/*
 * Draws the decorations at the two ends of a line segment, one per end, each chosen by the style's
 * start or end arrow type. Each shape is built around its end point as if the line ran along the
 * positive x axis. It is then drawn under a rotation about that point by the line's angle, which
 * beginTransform installs on the handler and restoreState removes. Sizes come from computeWidth
 * and computeHeight, which scale the line width by the style's length and width settings and by
 * the handler's resolution and zoom. Arrows and chevrons also record, in startOffset or endOffset,
 * how far back along the line their body reaches.
 */
package com.mirafen.drawing;

import com.mirafen.collation.AbstractArray;
import com.mirafen.grid.PrintSource;
import com.mirafen.numeric.GeometryUtil;
import com.mirafen.numeric.MathUtil;
import com.mirafen.textlayout.Point2;
import java.awt.Polygon;
import com.mirafen.textlayout.Transform;

/**
 * Renders line end decorations (arrows, diamonds, circles, chevrons) 
 * into a graphics context.
 */
public class LineEndPainter extends AbstractArray {
    
    /**
     * Reused outline of the current shape. Each draw method empties it by setting npoints to 0
     * before adding points, so one painter builds one decoration at a time.
     */
    private Polygon path = new Polygon();
    /**
     * How far the start decoration reaches back along the line, as a rotated x, y displacement
     * from the start point.
     */
    private Point2 startOffset = new Point2();
    private Point2 endOffset = new Point2();
    /**
     * Copy of the line's style with its dash, cap and join values replaced, used to stroke
     * chevrons.
     */
    private ShapeStyle scratchEnd = new ShapeStyle();
    /**
     * Rotation about the decoration's anchor point, rebuilt by applyRotation for each use; null
     * until ensureGraphics first runs.
     */
    private Transform transform;
    /**
     * The handler's saved transform followed by the rotation; decorations are filled or stroked
     * under it.
     */
    private Transform combined;   
    /**
     * The handler transform that was in place before beginTransform, or null when no restore is
     * pending.
     */
    private Transform savedState;
    
    
    public Point2 getStartOffset() { return startOffset; }
    public Point2 getEndOffset() { return endOffset; }
    
    
    public void drawLineEnds(DrawHandler handler, ShapeStyle style, int x1, int y1, int x2, int y2) {

        // Both offsets are cleared first, so an end whose decoration records no offset (none,
        // diamond, circle, thin chevron) reports 0, 0 and not the previous call's value.
        this.startOffset.setLocation(0, 0);
        this.endOffset.setLocation(0, 0);
        
        switch (style.getStartArrowType()) {
            case 1: drawArrow(handler, style, x1, y1, x2, y2, true, false); break;
            case 2: drawArrow(handler, style, x1, y1, x2, y2, true, true); break;
            case 3: drawDiamond(handler, style, x1, y1, x2, y2, true); break;
            case 4: drawCircle(handler, style, x1, y1, x2, y2, true); break;
            case 5: drawChevron(handler, style, x1, y1, x2, y2, true); break;
        }
        // For the end decoration the points are passed swapped, so every draw method sees its own
        // end as x1, y1. Types other than 1 to 5 draw nothing at that end.
        switch (style.getEndArrowType()) {
            case 1: drawArrow(handler, style, x2, y2, x1, y1, false, false); break;
            case 2: drawArrow(handler, style, x2, y2, x1, y1, false, true); break;
            case 3: drawDiamond(handler, style, x2, y2, x1, y1, false); break;
            case 4: drawCircle(handler, style, x2, y2, x1, y1, false); break;
            case 5: drawChevron(handler, style, x2, y2, x1, y1, false); break;
        }        
    }

    /**
     * Types 1 and 2 draw a filled head with its tip at x1, y1 and its back width pixels along +x,
     * hh above and below. When notched is false, the third point (x1 + width, y1) lies on the
     * straight back edge, so the outline is a triangle; when true it sits at hw + 1, cutting a
     * notch. Example: width 10 and height 8 give back corners (x1+10, y1-4) and (x1+10, y1+4) and
     * a notch point at x1+6.
     */
    private void drawArrow(DrawHandler handler, ShapeStyle style, int x1, int y1, int x2, int y2, boolean atStart, boolean notched) {

        int width = computeWidth(handler, style, atStart, true);
        int height = computeHeight(handler, style, atStart, true);
        double angle = GeometryUtil.angleDegrees(x2, y2, x1, y1);

        int hw = width / 2;
        int hh = height / 2;        
        int notch = notched ? hw + 1 : width;
        
        this.path.npoints = 0;
        this.path.addPoint(x1, y1);
        this.path.addPoint(x1 + width, y1 - hh);
        this.path.addPoint(x1 + notch, y1);
        this.path.addPoint(x1 + width, y1 + hh);

        beginTransform(handler, angle, x1, y1);

        handler.setForeground(style.getColor());
        handler.setBackground(style.getColor());
        handler.fillPolygon(this.path);

        // The saved transform goes back before strokePath, which rebuilds the rotation transform
        // for the offset.
        restoreState(handler);

        // The recorded offset is notch long: the full head length for a plain arrow, the notch
        // depth for a notched one.
        strokePath(handler, angle, notch, atStart);
    }

    
    /**
     * Type 5 draws an open V that is stroked with the line's colour and width, not filled. Its
     * size uses the non-head bases and multipliers of computeWidth and computeHeight.
     */
    private void drawChevron(DrawHandler handler, ShapeStyle style, int x1, int y1, int x2, int y2, boolean atStart) {

        int width = computeWidth(handler, style, atStart, false);
        int height = computeHeight(handler, style, atStart, false);
        double angle = GeometryUtil.angleDegrees(x2, y2, x1, y1);
        int hh = height / 2;
        
        int prevX = x1 + width;
        int topY = y1 - hh;
        int botY = y1 + hh;

        // A stroke thicker than one point sticks out past the apex of the V. extra is half the
        // line width divided by the sine of the arm's angle, rounded. The V is moved back by it so
        // the stroked apex stays at the end point. Example: 4 points and an arm at 30 degrees give
        // 4 / 0.5 / 2 = 4.
        int extra = 0;        
        {
            int lw = (int) toPoints(handler, style.getWidth());
            if (lw > 1) {
                double ang = GeometryUtil.angleDegrees(x1, y1, prevX, topY);
                double half = lw / MathUtil.sinDegrees(ang) / 2.0;
                extra = (int) (half + 0.5);
            }
        }

        x1 += extra;
        prevX = x1 + width;

        this.path.npoints = 0;
        this.path.addPoint(prevX, topY);
        this.path.addPoint(x1, y1);
        this.path.addPoint(prevX, botY);

        // The rotation is still centred on the original end point, x1 - extra, so the shift runs
        // along the line's direction.
        beginTransform(handler, angle, x1 - extra, y1);

        // Fixed dash, cap and join values keep the V from taking on the line's dash pattern and
        // cap shape.
        this.scratchEnd.copyFrom(style);
        this.scratchEnd.dashStyle = 0;
        this.scratchEnd.capStyle = 0;
        this.scratchEnd.joinStyle = 1;

        handler.setDrawState(this.scratchEnd);
        handler.drawPolyline(this.path.xpoints, this.path.ypoints, 0, this.path.npoints);

        restoreState(handler);

        // Only a thick stroke records an offset. With extra 0, strokePath records nothing and the
        // offset stays 0, 0.
        strokePath(handler, angle, extra, atStart);
    }


    /**
     * Type 4 draws a filled ellipse centred on the end point, and records no offset. OR-ing 1
     * makes both sizes odd so the shape reaches hw pixels on each side: width 10 becomes 11, hw 5,
     * covering x1 - 5 to x1 + 5.
     */
    private void drawCircle(DrawHandler handler, ShapeStyle style, int x1, int y1, int x2, int y2, boolean atStart) {
        int width = computeWidth(handler, style, atStart, true) | 1;
        int height = computeHeight(handler, style, atStart, true) | 1;
        double angle = GeometryUtil.angleDegrees(x2, y2, x1, y1);

        int hw = width / 2;
        int hh = height / 2;
             
        beginTransform(handler, angle, x1, y1);
        handler.setForeground(style.getColor());
        handler.setBackground(style.getColor());
        handler.fillArc(x1 - hw, y1 - hh, width, height, 0, 360);
        restoreState(handler);
    }
    

    /**
     * Type 3 draws a filled diamond centred on the end point, sized odd as for the circle, with
     * corners hw before and after the point along the line and hh to either side.
     */
    private void drawDiamond(DrawHandler handler, ShapeStyle style, int x1, int y1, int x2, int y2, boolean atStart) {

        int width = computeWidth(handler, style, atStart, true) | 1;
        int height = computeHeight(handler, style, atStart, true) | 1;
        double angle = GeometryUtil.angleDegrees(x2, y2, x1, y1);
        
        int hw = width / 2;
        int hh = height / 2;

        this.path.npoints = 0;
        this.path.addPoint(x1 - hw, y1);
        this.path.addPoint(x1, y1 - hh);
        this.path.addPoint(x1 + hw, y1);
        this.path.addPoint(x1, y1 + hh);

        beginTransform(handler, angle, x1, y1);

        handler.setForeground(style.getColor());
        handler.setBackground(style.getColor());
        handler.fillPolygon(this.path);

        restoreState(handler);
    }
    
    
    /**
     * Rotates (length, 0) about the origin by the line's angle into the start or end offset; the
     * origin is used because the value is a displacement, not a position. A length of 0 or less
     * leaves the offset as drawLineEnds reset it.
     */
    private void strokePath(DrawHandler handler, double angle, int length, boolean atStart) {

        int dist = length;
        if (dist > 0) {
            
            Point2 offset = atStart ? this.startOffset : this.endOffset;
            offset.setLocation(dist, 0);                 
            applyRotation(handler, angle, 0, 0);            
            this.transform.transform(offset);
        }
    }


    private void ensureGraphics(DrawHandler handler) {        
        if (this.combined == null) {
            this.combined = new Transform();
            this.transform = new Transform();
        }
    }



    /**
     * Must be paired with restoreState. A second call before restoring would replace savedState
     * with the already rotated transform.
     */
    private void beginTransform(DrawHandler handler, double angle, int x, int y) {
        ensureGraphics(handler);        
        this.savedState = handler.getTransform();
        applyRotation(handler, angle, x, y);
        this.combined.setTo(this.savedState);
        this.combined.concatenate(this.transform);        
        handler.setTransform(this.combined);
    }


    /**
     * Does nothing when no transform is pending, and clears savedState so a repeated call has no
     * effect.
     */
    private void restoreState(DrawHandler handler) {
        if (this.savedState != null) {
            handler.setTransform(this.savedState);
            this.savedState = null;
        }
    }


    /**
     * Starts from identity each time, so rotations never accumulate across decorations; degrees
     * are converted to radians here.
     */
    private void applyRotation(DrawHandler handler, double angle, int x, int y) {
        ensureGraphics(handler);
        this.transform.setTo(new Transform());
        this.transform.rotate(angle * Math.PI / 180.0, x, y);
    }

    
    /**
     * The end's length setting picks the multiplier: 0 gives 50 percent for heads and 80 for
     * chevrons, 2 gives 175, and any other value 100. The result is rounded to whole pixels with a
     * floor of 4. Example: line width 100 and setting 2 give base 280, scaled to 490; at getDpi 96
     * and getZoom 100, 490 * 96 * 100 / 144000 = 32.67, rounded to 33.
     */
    public int computeWidth(DrawHandler handler, ShapeStyle style, boolean atStart, boolean head) {

        int lineWidth = style.getWidth();
        int lineEnd = atStart ? style.getStartArrowLength() : style.getEndArrowLength();
        int base = head ? widthFor(lineWidth) : heightFor(lineWidth);
        int mult;

        switch (lineEnd) {
            case 0:
                if (head) {
                        mult = 50;
                    } else {
                        mult = 80;
                    }
                break;
            default: mult = 100;
                break;
            case 2: mult = 175;
                break;
        }

        int adjusted = base * mult / 100;       
        double pts = toPoints(handler, adjusted);        
        return MathUtil.max(4, (int) (pts + 0.5));        
    }


    /**
     * Same scheme for the end's width setting: 0 gives 50 percent for heads and 100 for chevrons,
     * 2 gives 175, and any other value 100 for heads and 120 for chevrons.
     */
    private int computeHeight(DrawHandler handler, ShapeStyle style, boolean atStart, boolean head) {

        int mult;
        int lineWidth = style.getWidth();
        int arrowStyle = atStart ? style.getStartArrowWidth() : style.getEndArrowWidth();
        int base = head ? widthFor(lineWidth) : heightFor(lineWidth);

        switch (arrowStyle) {
            case 0: {                
                mult = head ? 50 : 100;
                break;
            }            
            case 2:
                mult = 175; 
                break;
            
            default:
                mult = head ? 100 : 120;                             
                break;
        }

        int adjusted = base * mult / 100;       
        double pts = toPoints(handler, adjusted);        
        return MathUtil.max(4, (int) (pts + 0.5));
    }


    /**
     * Gives 2.8 times the line width in integer arithmetic, with a floor of 112: 30 gives 84 and
     * then 112.
     */
    private int widthFor(int lineWidth) {
        lineWidth = lineWidth * 280 / 100;
        return MathUtil.max(lineWidth, 112);
    }


    /**
     * Same scaling with a floor of 60, used as the base for chevrons.
     */
    private int heightFor(int lineWidth) {
        lineWidth = lineWidth * 280 / 100;
        return MathUtil.max(lineWidth, 60);
    }
    
    
    private double toPoints(DrawHandler handler, int value) {
        // scales a size by the handler's resolution and zoom
        return value * handler.getDpi() * handler.getZoom() / 144000.0;
    }
}
