/*
 * Defines a fixed set of 28 color operations that edit a ColorState in place, each an instance
 * with a label and an index matching its position in ALL. The 21 channel operations are built from
 * a ColorState.Channel and a ValueRange. Their apply reads the channel in the channel's color
 * model, lets the range combine that value with the amount inside the channel's min and max, and
 * writes the result back. The other seven operations override apply with their own arithmetic on
 * the RGB or HSL components. TransformModel stores these instances in its commands, and
 * needsAmount tells it whether an amount matters.
 */
package com.mirafen.color;

public class ColorOperation
{
    /**
     * Returns a copy of ALL so callers cannot reorder or replace the shared array; the array order
     * equals each operation's index.
     */
    public static final ColorOperation[] values() {
        return ColorOperation.ALL.clone();
    }
    
    /**
     * Channel constructor: the channel supplies the bounds passed to the range (0 to 1, or 0 to
     * 360 for hue), its slot in ColorState's component array and its model, and these operations
     * always need an amount.
     */
    private ColorOperation(final String label, final int index, final ValueRange range, final ColorState.Channel channel) {
        this.label = label;
        this.index = index;
        this.min = channel.getMin();
        this.max = channel.getMax();
        this.range = range;
        this.channelIndex = channel.index;
        this.model = channel.getModel();
        this.needsAmount = true;
    }
    
    /**
     * Constructor for the operations that override apply: range is null and the channel fields are
     * zeroed, so they never use the inherited apply; needsAmount is set per operation.
     */
    private ColorOperation(final String label, final int index, final boolean needsAmount) {
        this.label = label;
        this.index = index;
        this.min = (this.max = 0.0);
        this.range = null;
        this.channelIndex = (this.model = 0);
        this.needsAmount = needsAmount;
    }
    
    /**
     * Read by TransformModel: addOperation without an amount rejects operations for which this is
     * true, and TransformCommand ignores the amount in equality and hashing when it is false.
     */
    boolean needsAmount() {
        return this.needsAmount;
    }
    
    /**
     * Runs the operation with amount 0, which is how ColorState.applyOperation runs GAMMA.
     */
    void apply(final ColorState state) {
        this.apply(state, 0.0);
    }
    
    /**
     * Getting and setting through the channel's model makes ColorState convert between RGB and HSL
     * first when needed; for alpha the model is -1, so no conversion occurs. Example:
     * LUMINANCE_MODULATION with amount 0.5 on luminance 0.6 writes 0.3.
     */
    public void apply(final ColorState state, final double amount) {
        state.setComponent(this.channelIndex, this.model, this.range.apply(state.getComponent(this.channelIndex, this.model), amount, this.min, this.max));
    }
    
    public static final ColorOperation TINT;
    public static final ColorOperation SHADE;
    public static final ColorOperation COMPLEMENT;
    public static final ColorOperation INVERSE;
    public static final ColorOperation GRAYSCALE;
    public static final ColorOperation ALPHA;
    public static final ColorOperation ALPHA_OFFSET;
    public static final ColorOperation ALPHA_MODULATION;
    public static final ColorOperation HUE;
    public static final ColorOperation HUE_OFFSET;
    public static final ColorOperation HUE_MODULATION;
    public static final ColorOperation SATURATION;
    public static final ColorOperation SATURATION_OFFSET;
    public static final ColorOperation SATURATION_MODULATION;
    public static final ColorOperation LUMINANCE;
    public static final ColorOperation LUMINANCE_OFFSET;
    public static final ColorOperation LUMINANCE_MODULATION;
    public static final ColorOperation RED;
    public static final ColorOperation RED_OFFSET;
    public static final ColorOperation RED_MODULATION;
    public static final ColorOperation GREEN;
    public static final ColorOperation GREEN_OFFSET;
    public static final ColorOperation GREEN_MODULATION;
    public static final ColorOperation BLUE;
    public static final ColorOperation BLUE_OFFSET;
    public static final ColorOperation BLUE_MODULATION;
    public static final ColorOperation GAMMA;
    public static final ColorOperation INVERSE_GAMMA;
    /**
     * True for every channel operation and for TINT and SHADE.
     */
    private final boolean needsAmount;
    private final ValueRange range;
    private final int channelIndex;
    private final int model;
    private final double min;
    private final double max;
    private static final ColorOperation[] ALL;
    /**
     * label and index give each instance a name and its position in ALL.
     */
    String label;
    int index;
    
    static {
        TINT = new ColorOperation("TINT", 0, true) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Blends each RGB channel toward 1: amount 1 keeps the color and amount 0 gives
                // white. Example: red 0.4 with amount 0.25 becomes 0.4*0.25+0.75 = 0.85.
                final double t1 = 1.0 - amount;
                state.setRed(state.getRed() * amount + t1);
                state.setGreen(state.getGreen() * amount + t1);
                state.setBlue(state.getBlue() * amount + t1);
            }
        };
        SHADE = new ColorOperation("SHADE", 1, true) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Scales each RGB channel toward 0: amount 1 keeps the color and amount 0 gives
                // black.
                state.setRed(state.getRed() * amount);
                state.setGreen(state.getGreen() * amount);
                state.setBlue(state.getBlue() * amount);
            }
        };
        COMPLEMENT = new ColorOperation("COMPLEMENT", 2, false) {
            @Override
			public void apply(final ColorState state, final double amount) {
                final double r = state.getRed();
                final double g = state.getGreen();
                final double b = state.getBlue();
                // k is the smallest plus the largest channel, so k minus each channel swaps the
                // largest and smallest values and mirrors the middle one. Min and max, and so HSL
                // luminance, stay the same. Example: (0.2, 0.5, 0.8) gives k 1.0 and the result
                // (0.8, 0.5, 0.2).
                final double k = Math.min(r, Math.min(g, b)) + Math.max(r, Math.max(g, b));
                state.setRed(k - r);
                state.setGreen(k - g);
                state.setBlue(k - b);
            }
        };
        INVERSE = new ColorOperation("INVERSE", 3, false) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Reflects each RGB channel about 0.5; the amount is ignored.
                state.setRed(1.0 - state.getRed());
                state.setGreen(1.0 - state.getGreen());
                state.setBlue(1.0 - state.getBlue());
            }
        };
        GRAYSCALE = new ColorOperation("GRAYSCALE", 4, false) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Writing saturation through the HSL model first derives HSL from RGB if HSL is
                // not current, then marks RGB stale. The next RGB read rebuilds every channel
                // equal to luminance.
                state.setSaturation(0.0);
            }
        };
        // Channel operations come in threes per channel: IDENTITY sets the amount as the value,
        // OFFSET adds it and MODULATION multiplies by it, with the last two clamped to the
        // channel's range.
        ALPHA = new ColorOperation("ALPHA", 5, ValueRange.IDENTITY, ColorState.Channel.ALPHA);
        ALPHA_OFFSET = new ColorOperation("ALPHA_OFFSET", 6, ValueRange.OFFSET, ColorState.Channel.ALPHA);
        ALPHA_MODULATION = new ColorOperation("ALPHA_MODULATION", 7, ValueRange.MODULATION, ColorState.Channel.ALPHA);
        HUE = new ColorOperation("HUE", 8, ValueRange.IDENTITY, ColorState.Channel.HUE);
        HUE_OFFSET = new ColorOperation("HUE_OFFSET", 9, ValueRange.OFFSET, ColorState.Channel.HUE);
        HUE_MODULATION = new ColorOperation("HUE_MODULATION", 10, ValueRange.MODULATION, ColorState.Channel.HUE);
        SATURATION = new ColorOperation("SATURATION", 11, ValueRange.IDENTITY, ColorState.Channel.SATURATION);
        SATURATION_OFFSET = new ColorOperation("SATURATION_OFFSET", 12, ValueRange.OFFSET, ColorState.Channel.SATURATION);
        SATURATION_MODULATION = new ColorOperation("SATURATION_MODULATION", 13, ValueRange.MODULATION, ColorState.Channel.SATURATION);
        LUMINANCE = new ColorOperation("LUMINANCE", 14, ValueRange.IDENTITY, ColorState.Channel.LUMINANCE);
        LUMINANCE_OFFSET = new ColorOperation("LUMINANCE_OFFSET", 15, ValueRange.OFFSET, ColorState.Channel.LUMINANCE);
        LUMINANCE_MODULATION = new ColorOperation("LUMINANCE_MODULATION", 16, ValueRange.MODULATION, ColorState.Channel.LUMINANCE);
        RED = new ColorOperation("RED", 17, ValueRange.IDENTITY, ColorState.Channel.RED);
        RED_OFFSET = new ColorOperation("RED_OFFSET", 18, ValueRange.OFFSET, ColorState.Channel.RED);
        RED_MODULATION = new ColorOperation("RED_MODULATION", 19, ValueRange.MODULATION, ColorState.Channel.RED);
        GREEN = new ColorOperation("GREEN", 20, ValueRange.IDENTITY, ColorState.Channel.GREEN);
        GREEN_OFFSET = new ColorOperation("GREEN_OFFSET", 21, ValueRange.OFFSET, ColorState.Channel.GREEN);
        GREEN_MODULATION = new ColorOperation("GREEN_MODULATION", 22, ValueRange.MODULATION, ColorState.Channel.GREEN);
        BLUE = new ColorOperation("BLUE", 23, ValueRange.IDENTITY, ColorState.Channel.BLUE);
        BLUE_OFFSET = new ColorOperation("BLUE_OFFSET", 24, ValueRange.OFFSET, ColorState.Channel.BLUE);
        BLUE_MODULATION = new ColorOperation("BLUE_MODULATION", 25, ValueRange.MODULATION, ColorState.Channel.BLUE);
        GAMMA = new ColorOperation("GAMMA", 26, false) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Passes each RGB channel through ColorUtil.gamma; FractionalRGBColor runs this
                // before its transform.
                state.setRed(ColorUtil.gamma(state.getRed()));
                state.setGreen(ColorUtil.gamma(state.getGreen()));
                state.setBlue(ColorUtil.gamma(state.getBlue()));
            }
        };
        INVERSE_GAMMA = new ColorOperation("INVERSE_GAMMA", 27, false) {
            @Override
			public void apply(final ColorState state, final double amount) {
                // Passes each RGB channel through ColorUtil.inverseGamma.
                state.setRed(ColorUtil.inverseGamma(state.getRed()));
                state.setGreen(ColorUtil.inverseGamma(state.getGreen()));
                state.setBlue(ColorUtil.inverseGamma(state.getBlue()));
            }
        };
        // The order must match each index argument, since values() exposes this array.
        ALL = new ColorOperation[] { ColorOperation.TINT, ColorOperation.SHADE, ColorOperation.COMPLEMENT, ColorOperation.INVERSE, ColorOperation.GRAYSCALE, ColorOperation.ALPHA, ColorOperation.ALPHA_OFFSET, ColorOperation.ALPHA_MODULATION, ColorOperation.HUE, ColorOperation.HUE_OFFSET, ColorOperation.HUE_MODULATION, ColorOperation.SATURATION, ColorOperation.SATURATION_OFFSET, ColorOperation.SATURATION_MODULATION, ColorOperation.LUMINANCE, ColorOperation.LUMINANCE_OFFSET, ColorOperation.LUMINANCE_MODULATION, ColorOperation.RED, ColorOperation.RED_OFFSET, ColorOperation.RED_MODULATION, ColorOperation.GREEN, ColorOperation.GREEN_OFFSET, ColorOperation.GREEN_MODULATION, ColorOperation.BLUE, ColorOperation.BLUE_OFFSET, ColorOperation.BLUE_MODULATION, ColorOperation.GAMMA, ColorOperation.INVERSE_GAMMA };
    }
}
