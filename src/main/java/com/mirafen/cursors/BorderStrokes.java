/*
 * Turns a cell border into a Java2D stroke and a pixel width for a given render context. A border
 * is either a LineBorder2, keyed by its style and scaled width, or else treated as a ShapeStyle,
 * keyed by four integer attributes and the scaled width. Each kind has its own ObjectCache,
 * created on first use and bound to the sheet's source. Each kind also has one mutable probe key
 * that is reused for every lookup. On a miss, the new stroke, itself a key subclass of
 * BasicStroke, copies the probe's fields and is added to the cache. release empties both caches
 * but keeps them.
 */
package com.mirafen.cursors;

import com.mirafen.collation.CollationSource;
import com.mirafen.collation.ObjectCache;
import com.mirafen.drawing.ShapeStyle;
import com.mirafen.textlayout.Border2;
import com.mirafen.textlayout.LineBorder2;
import com.mirafen.textlayout.SizeProvider;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class BorderStrokes {
    private SheetComponent sheet;
    /**
     * Reusable probe key that getStroke overwrites on every LineBorder2 lookup, so its contents
     * mean something only during one call.
     */
    private ThinStrokeKey thinKey;
    /**
     * Reusable probe key for ShapeStyle lookups, overwritten the same way on each call.
     */
    private ThickStrokeKey thickKey;
    /**
     * Null until the first LineBorder2 stroke is requested; release empties it but never sets it
     * back to null.
     */
    private ObjectCache thinCache;
    private ObjectCache thickCache;

    public BorderStrokes(SheetComponent sheetComponent) {
        super();
        this.sheet = sheetComponent;
        this.thinKey = new ThinStrokeKey();
        this.thickKey = new ThickStrokeKey();
    }

    /**
     * Does nothing for a cache that was never created, for example when getStroke has not been
     * called yet.
     */
    public void release() {
        if (this.thinCache != null) {
            this.thinCache.clear();
        }
        if (this.thickCache != null) {
            this.thickCache.clear();
        }
    }

    /**
     * Rounds the clamped width to the nearest int by adding 0.5 and truncating, so a scaled 1.5
     * gives 2 and 2.4 gives 2. The result is at least 1 because clampWidth never returns less. A
     * border that is not a LineBorder2 is cast to ShapeStyle, so any other type throws
     * ClassCastException.
     */
    public int getPixelWidth(RenderContext context, Border2 border) {
        int width = border instanceof LineBorder2
                ? ((LineBorder2) border).getWidth()
                : ((ShapeStyle) border).getWidth();
        float scaled = clampWidth(context, width);
        return (int) (scaled + 0.5);
    }

    /**
     * Returns a cached BasicStroke for the border, or null for a ShapeStyle whose bottom value is
     * 1 to 4. The width passes through clampWidth before the key is built, so one border gets
     * separate cache entries at different resolutions or when printing.
     */
    public Stroke getStroke(RenderContext context, Border2 border) {
        if (border instanceof LineBorder2) {
            LineBorder2 lineBorder = (LineBorder2) border;
            int style = lineBorder.getStyle();
            float width = clampWidth(context, lineBorder.getWidth());
            // The probe is filled before the lookup; its equals and hashCode compare only style
            // and width, not BasicStroke's own fields.
            this.thinKey.set(style, width);
            ObjectCache cache = this.getThinCache();
            ThinStrokeKey stroke = (ThinStrokeKey) cache.get(this.thinKey);
            if (stroke == null) {
                float[] pattern;
                // Styles 2 and 3 share the dot pattern. Any style not listed, including 0 and 1,
                // gets a null pattern and so a solid line.
                switch (style) {
                    case 2:
                    case 3:
                        pattern = dotPattern;
                        break;
                    case 4:
                        pattern = dashPattern;
                        break;
                    case 5:
                        pattern = dashDotPattern;
                        break;
                    case 6:
                        pattern = longDashPattern;
                        break;
                    case 7:
                        pattern = dashDotCompound;
                        break;
                    case 8:
                        pattern = dashDotDotCompound;
                        break;
                    case 9:
                        pattern = dashDotDotPattern;
                        break;
                    default:
                        pattern = null;
                        break;
                }

                // Thin strokes always use butt caps, miter joins and a miter limit of 10, with the
                // dash lengths multiplied by the width.
                stroke = new ThinStrokeKey(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
                        scaleDashes(pattern, width), 0);
                // The new stroke becomes the stored key, so it must carry the probe's style and
                // width for later lookups to match it.
                stroke.copyFrom(this.thinKey);
                cache.add(stroke);
            }

            return stroke;
        } else {
            ShapeStyle shapeStyle = (ShapeStyle) border;
            int bottom = shapeStyle.getBottom();
            int left = shapeStyle.getLeft();
            int top = shapeStyle.getTop();
            int right = shapeStyle.getRight();
            float width = clampWidth(context, shapeStyle.getWidth());
            this.thickKey.set(bottom, left, top, right, width);
            ObjectCache cache = this.getThickCache();
            ThickStrokeKey stroke = (ThickStrokeKey) cache.get(this.thickKey);
            if (stroke == null) {
                // Bottom values 1 to 4 return null before any stroke is built or cached, so each
                // such call repeats the lookup.
                switch (bottom) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        return null;
                    default:
                        float[] pattern;
                        switch (left) {
                            case 2:
                                // For left 2, a top of 0 picks the zero-length dot pattern
                                // together with the round cap that mapCap gives for 0; any other
                                // top picks the one-on, one-off dash.
                                if (top == 0) {
                                    pattern = fineDotPattern;
                                } else {
                                    pattern = fineDashPattern;
                                }
                                break;
                            case 6:
                                pattern = mediumDashPattern;
                                break;
                            case 7:
                                pattern = wideDashPattern;
                                break;
                            case 8:
                                pattern = mediumDashDotPattern;
                                break;
                            case 9:
                                pattern = wideDashDotPattern;
                                break;
                            case 10:
                                pattern = wideDashDotDotPattern;
                                break;
                            default:
                                pattern = null;
                                break;
                        }

                        // top and right become the cap and join through mapCap and mapJoin. For
                        // example, top 1 and right 0 give a square cap with a bevel join.
                        stroke = new ThickStrokeKey(width, mapCap(top), mapJoin(right), 10, scaleDashes(pattern, width),
                                0);
                        stroke.copyFrom(this.thickKey);
                        cache.add(stroke);
                }

                return stroke;
            }

            return stroke;
        }
    }

    /**
     * Built with the sheet's source at the moment of the first request; the cache is not rebuilt
     * afterwards.
     */
    private ObjectCache getThinCache() {
        if (this.thinCache == null) {
            this.thinCache = new ObjectCache(this.getPrintContext());
        }

        return this.thinCache;
    }

    private ObjectCache getThickCache() {
        if (this.thickCache == null) {
            this.thickCache = new ObjectCache(this.getPrintContext());
        }

        return this.thickCache;
    }

    private CollationSource getPrintContext() {
        return this.sheet.getSource();
    }

    /**
     * Unlisted values, including negatives, fall back to a butt cap.
     */
    private static int mapCap(int cap) {
        switch (cap) {
            case 0:
                return BasicStroke.CAP_ROUND;
            case 1:
                return BasicStroke.CAP_SQUARE;
            default:
                return BasicStroke.CAP_BUTT;
        }
    }

    /**
     * Unlisted values fall back to a round join.
     */
    private static int mapJoin(int join) {
        switch (join) {
            case 0:
                return BasicStroke.JOIN_BEVEL;
            case 1:
                return BasicStroke.JOIN_MITER;
            default:
                return BasicStroke.JOIN_ROUND;
        }
    }

    // At least one device unit wide; high-resolution printing gets at least two.
    private static float clampWidth(SizeProvider context, int width) {
        float result = context.scale(width);
        if (result < 1) {
            result = 1;
        }

        // Only a resolution strictly above 300 raises the width. A scaled 1.5 becomes 2 at 600 dpi
        // but stays 1.5 at 300 dpi.
        if (result < 2 && context.isPrinting()) {
            if (context.getResolution() > 300) {
                result = 2;
            }
        }

        return result;
    }

    /**
     * Builds a new array when scaling is needed, so the shared static pattern is never changed. A
     * null pattern or a width of exactly 1 returns the input array itself. For example,
     * dashPattern {5, 2} at width 2 becomes {10, 4}.
     */
    private float[] scaleDashes(float[] pattern, float width) {
        if (pattern != null && width != 1) {
            float[] result = new float[pattern.length];

            for (int i = 0; i < pattern.length; ++i) {
                result[i] = pattern[i] * width;
            }

            return result;
        } else {
            return pattern;
        }
    }

    /**
     * Serves as both a BasicStroke and the cache key for ShapeStyle borders. The no-argument form
     * is the probe, and the full constructor builds the cached stroke. set receives bottom, left,
     * top, right and the scaled width in that order, so the fields named width, cap, join and
     * miterLimit hold the four border values and dashPhase holds the width.
     */
    private class ThickStrokeKey extends BasicStroke {
        private int hash;
        private int width;
        private int cap;
        private int join;
        private int miterLimit;
        private float dashPhase;

        public ThickStrokeKey() {
            super();
        }

        public ThickStrokeKey(float width, int cap, int join, float miterLimit, float[] dash, float dashPhase) {
            super(width, cap, join, miterLimit, dash, dashPhase);
        }

        public void set(int width, int cap, int join, int miterLimit, float dashPhase) {
            this.width = width;
            this.cap = cap;
            this.join = join;
            this.miterLimit = miterLimit;
            this.dashPhase = dashPhase;
            // Because + binds tighter than << and << tighter than ^, this is (sum of all five
            // values) ^ (width << 2) ^ (cap << 1) ^ (int)(dashPhase * 10). Widths closer than 0.1
            // can hash alike, but equals still tells them apart.
            this.hash = width + cap + join + miterLimit + (int) (dashPhase * 10) ^ width << 2 ^ cap << 1 ^ (int) (dashPhase * 10);
        }

        public void copyFrom(ThickStrokeKey key) {
            this.set(key.width, key.cap, key.join, key.miterLimit, key.dashPhase);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ThickStrokeKey) {
                ThickStrokeKey key = (ThickStrokeKey) other;
                // Compares only the five key fields, not the dash array or other BasicStroke
                // state, and compares dashPhase with exact float equality.
                return key.width == this.width && key.cap == this.cap && key.join == this.join && key.miterLimit == this.miterLimit && key.dashPhase == this.dashPhase;
            } else {
                return false;
            }
        }
    }

    /**
     * Cache key and stroke for LineBorder2 borders. As an inner class, each instance keeps a
     * reference to its BorderStrokes.
     */
    private class ThinStrokeKey extends BasicStroke {
        private int hash;
        private int style;
        private float width;

        public ThinStrokeKey() {
            super();
        }

        public ThinStrokeKey(float width, int cap, int join, float miterLimit, float[] dash, float dashPhase) {
            super(width, cap, join, miterLimit, dash, dashPhase);
        }

        public void set(int style, float width) {
            this.style = style;
            this.width = width;
            // For example, style 4 and width 2.0 give (4 + 20) ^ (4 << 1) ^ 20 = 24 ^ 8 ^ 20 = 4.
            this.hash = style + (int) (width * 10) ^ style << 1 ^ (int) (width * 10);
        }

        public void copyFrom(ThinStrokeKey key) {
            this.set(key.style, key.width);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof ThinStrokeKey) {
                ThinStrokeKey key = (ThinStrokeKey) other;
                return key.style == this.style && key.width == this.width;
            } else {
                return false;
            }
        }
    }

    /**
     * Dash and gap lengths are in multiples of the stroke width; scaleDashes multiplies them by
     * the actual width before use.
     */
    private static float[] dotPattern = {2};
    private static float[] dashPattern = {5, 2};
    private static float[] dashDotPattern = {5, 2, 3, 2};
    private static float[] dashDotDotPattern = {5, 2, 3, 2, 3, 2};
    private static float[] longDashPattern = {8, 3};
    private static float[] dashDotCompound = {8, 4, 2, 4};
    private static float[] dashDotDotCompound = {8, 4, 2, 4, 2, 4};

    /**
     * Patterns for ShapeStyle borders, chosen by the left value in getStroke.
     */
    private static float[] fineDotPattern = {0, 2};
    private static float[] fineDashPattern = {1, 1};
    private static float[] mediumDashPattern = {4, 3};
    private static float[] mediumDashDotPattern = {4, 3, 1, 3};
    private static float[] wideDashPattern = {8, 3};
    private static float[] wideDashDotPattern = {8, 3, 1, 3};
    private static float[] wideDashDotDotPattern = {8, 3, 1, 3, 1, 3};
}
