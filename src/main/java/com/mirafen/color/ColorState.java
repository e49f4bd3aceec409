/*
 * Holds one color as both RGB and HSL components plus alpha in a single array indexed by
 * Channel.index, and converts between the two models lazily. A write through setComponent makes
 * the written model the only current one. A read of a stale model rebuilds it from the other model
 * and leaves both current. dirtyFlags and selectedModel record which models are current; alpha
 * belongs to neither model and is never converted. ColorOperation and TransformModel edit the
 * state through getComponent and setComponent, and toArgb packs the result.
 */
package com.mirafen.color;

public final class ColorState
{
    static final int RED_INDEX = Channel.RED.index;
    static final int GREEN_INDEX = Channel.GREEN.index;
    static final int BLUE_INDEX = Channel.BLUE.index;
    static final int HUE_INDEX = Channel.HUE.index;
    static final int SATURATION_INDEX = Channel.SATURATION.index;
    static final int LUMINANCE_INDEX = Channel.LUMINANCE.index;
    static final int ALPHA_INDEX = Channel.ALPHA.index;
    // model 0 is RGB, model 1 is HSL; a flag is set while that model's components are current
    private final boolean[] dirtyFlags = new boolean[2];
    /**
     * The model last written, or -1 when none has been written or when a read conversion has left
     * both models current.
     */
    private int selectedModel;
    /**
     * Seven slots: RGB at 0 to 2, HSL at 3 to 5 and alpha at 6.
     */
    private final double[] components = new double[Channel.values().length];
    
    public ColorState() {
        this.selectedModel = -1;
    }
    
    @Override
	public boolean equals(final Object obj) {
        // Equality and hash use the packed 8-bit ARGB value, so states that differ by less than
        // one step per channel are equal. Both calls may convert to RGB, which updates the cached
        // components.
        return obj != null && this.getClass() == obj.getClass() && this.toArgb() == ((ColorState)obj).toArgb();
    }
    
    @Override
	public int hashCode() {
        return this.toArgb();
    }
    
    public int toArgb() {
        this.ensureModel(0, false);
        // Scales each component to 0..255 and rounds by adding 0.5 before truncation, so 0.5 gives
        // 128 and 1.0 gives 255, then packs the result with alpha in the top byte.
        return ((int)(this.components[ColorState.ALPHA_INDEX] * 255.0 + 0.5) << 24 | (int)(this.components[ColorState.RED_INDEX] * 255.0 + 0.5) << 16 | (int)(this.components[ColorState.GREEN_INDEX] * 255.0 + 0.5) << 8 | (int)(this.components[ColorState.BLUE_INDEX] * 255.0 + 0.5));
    }
    
    public ColorState setArgb(final int argb) {
        // Drops the alpha byte of argb, and setRgb sets alpha to 1. Example: 0x80FF8000 gives red
        // 1.0, green 128/255, blue 0 and alpha 1.0.
        return this.setRgb(((argb & 0xFF0000) >>> 16) / 255.0, ((argb & 0xFF00) >>> 8) / 255.0, (argb & 0xFF) / 255.0);
    }
    
    public ColorState setRgb(final double red, final double green, final double blue) {
        return this.setRgba(red, green, blue, 1.0);
    }
    
    public ColorState setRgba(final double red, final double green, final double blue, final double alpha) {
        this.components[ColorState.RED_INDEX] = red;
        this.components[ColorState.GREEN_INDEX] = green;
        this.components[ColorState.BLUE_INDEX] = blue;
        this.components[ColorState.ALPHA_INDEX] = alpha;
        // Marks RGB as the only current model, so HSL is recomputed on the next HSL read.
        this.selectModel(0, true);
        return this;
    }
    
    public ColorState setHsl(final double hue, final double saturation, final double luminance) {
        this.components[ColorState.HUE_INDEX] = hue;
        this.components[ColorState.SATURATION_INDEX] = saturation;
        this.components[ColorState.LUMINANCE_INDEX] = luminance;
        // setHsl also resets alpha to 1, matching setRgb.
        this.components[ColorState.ALPHA_INDEX] = 1.0;
        this.selectModel(1, true);
        return this;
    }
    
    public ColorState applyTransform(final TransformModel m) {
        // A null transform leaves the state unchanged.
        if (m != null) {
            m.apply(this);
        }
        return this;
    }
    
    public ColorState applyOperation(final ColorOperation op) {
        op.apply(this);
        return this;
    }
    
    /**
     * Brings the requested model up to date before reading; model -1 (alpha) reads the slot
     * directly.
     */
    double getComponent(final int index, final int model) {
        this.ensureModel(model, false);
        return this.components[index];
    }
    
    void setComponent(final int index, final int model, final double value) {
        // Passing modify makes this model the only current one, so the other model is rebuilt from
        // it later.
        this.ensureModel(model, true);
        this.components[index] = value;
    }
    
    public double getRed() {
        return this.getComponent(ColorState.RED_INDEX, 0);
    }
    
    public void setRed(final double red) {
        this.setComponent(ColorState.RED_INDEX, 0, red);
    }
    
    public double getGreen() {
        return this.getComponent(ColorState.GREEN_INDEX, 0);
    }
    
    public void setGreen(final double green) {
        this.setComponent(ColorState.GREEN_INDEX, 0, green);
    }
    
    public double getBlue() {
        return this.getComponent(ColorState.BLUE_INDEX, 0);
    }
    
    public void setBlue(final double blue) {
        this.setComponent(ColorState.BLUE_INDEX, 0, blue);
    }
    
    public void setSaturation(final double saturation) {
        this.setComponent(ColorState.SATURATION_INDEX, 1, saturation);
    }
    
    /**
     * With modify, clears every flag and records model as selected, which invalidates the other
     * model. Without modify, only adds model to the current set and clears the selection. Does
     * nothing when model is -1 or already selected, so repeated writes to one model keep the flags
     * as they are.
     */
    private void selectModel(final int model, final boolean modify) {
        if (model != -1 && this.selectedModel != model) {
            if (modify) {
                for (int i = 0; i < this.dirtyFlags.length; ++i) {
                    this.dirtyFlags[i] = false;
                }
                this.selectedModel = model;
            }
            else {
                this.selectedModel = -1;
            }
            this.dirtyFlags[model] = true;
        }
    }
    
    private void ensureModel(final int model, final boolean modify) {
        if (model != -1) {
            // A stale model is rebuilt from the other one; the update method then calls
            // selectModel with the same modify flag.
            if (!this.dirtyFlags[model]) {
                switch (model) {
                    case 0: {
                        this.updateRgb(modify);
                        break;
                    }
                    case 1: {
                        this.updateHsl(modify);
                        break;
                    }
                }
            }
            else if (modify && this.selectedModel != model) {
                this.selectModel(model, modify);
            }
        }
    }
    
    private void updateHsl(final boolean modify) {
        final double red = this.components[ColorState.RED_INDEX];
        final double green = this.components[ColorState.GREEN_INDEX];
        final double blue = this.components[ColorState.BLUE_INDEX];
        final double maxrgb = Math.max(red, Math.max(green, blue));
        final double minrgb = Math.min(red, Math.min(green, blue));
        double hue;
        // Computes hue in degrees from whichever channel is largest, and gray (max equals min)
        // gets hue 0. Example (1.0, 0.5, 0.0): red is the max and green >= blue, so hue is
        // 60*0.5/1 = 30.
        if (maxrgb != minrgb) {
            if (maxrgb == red && green >= blue) {
                hue = 60.0 * (green - blue) / (maxrgb - minrgb);
            }
            else if (maxrgb == red && green < blue) {
                // Adding 360 keeps hue non-negative when blue exceeds green.
                hue = 60.0 * (green - blue) / (maxrgb - minrgb) + 360.0;
            }
            else if (maxrgb == green) {
                hue = 60.0 * (blue - red) / (maxrgb - minrgb) + 120.0;
            }
            else {
                hue = 60.0 * (red - green) / (maxrgb - minrgb) + 240.0;
            }
        }
        else {
            hue = 0.0;
        }
        this.components[ColorState.HUE_INDEX] = hue;
        final double luminance;
        final double chroma;
        final double saturation;
        // Luminance is the midpoint of max and min. Saturation is chroma over max+min when L <=
        // 0.5, and chroma over 2-(max+min) above that, so (1.0, 0.5, 0.0) gives L 0.5 and S 1.
        // When max equals min, saturation is 0 without dividing.
        this.components[ColorState.LUMINANCE_INDEX] = (luminance = 0.5 * (maxrgb + minrgb));
        this.components[ColorState.SATURATION_INDEX] = ((luminance == 0.0 || maxrgb == minrgb) ? 0.0 : ((chroma = maxrgb - minrgb) / (saturation = ((luminance <= 0.5) ? (maxrgb + minrgb) : (2.0 - (maxrgb + minrgb))))));
        this.selectModel(1, modify);
    }
    
    private void updateRgb(final boolean modify) {
        final double saturation = this.components[ColorState.SATURATION_INDEX];
        // Zero saturation gives gray, with every channel equal to luminance; hue is ignored.
        if (saturation == 0.0) {
            this.components[ColorState.RED_INDEX] = (this.components[ColorState.GREEN_INDEX] = (this.components[ColorState.BLUE_INDEX] = this.components[ColorState.LUMINANCE_INDEX]));
        }
        else {
            final double luminance = this.components[ColorState.LUMINANCE_INDEX];
            // t2 and t3 are the upper and lower channel bounds, and each channel samples one
            // piecewise curve at hue shifted by +1/3, 0 and -1/3 of a turn. Example H 30, S 1, L
            // 0.5: t2 is 1, t3 is 0 and hue is 1/12, giving red 1, green 0.5 and blue 0, the
            // reverse of updateHsl's example.
            final double t2 = (luminance < 0.5) ? (luminance * (1.0 + saturation)) : (luminance + saturation - luminance * saturation);
            final double t3 = 2.0 * luminance - t2;
            final double hue = this.components[ColorState.HUE_INDEX] / 360.0;
            this.components[ColorState.RED_INDEX] = this.hueToChannel(hue + 0.3333333333333333, t3, t2);
            this.components[ColorState.GREEN_INDEX] = this.hueToChannel(hue, t3, t2);
            this.components[ColorState.BLUE_INDEX] = this.hueToChannel(hue - 0.3333333333333333, t3, t2);
        }
        this.selectModel(0, modify);
    }
    
    /**
     * First wraps c once into [0, 1], which is enough for hue/360 in [0, 1] shifted by at most
     * 1/3. The curve rises from t3 to t2 over [0, 1/6), holds t2 until 1/2, falls back to t3 by
     * 2/3 and stays at t3 after that. For example, c = 1/12 gives the midpoint.
     */
    private double hueToChannel(double c, final double t3, final double t2) {
        if (c < 0.0) {
            ++c;
        }
        else if (c > 1.0) {
            --c;
        }
        return (c >= 0.16666666666666666) ? ((c >= 0.5) ? ((c >= 0.6666666666666666) ? t3 : (t3 + (t2 - t3) * 6.0 * (0.6666666666666666 - c))) : t2) : (t3 + (t2 - t3) * 6.0 * c);
    }
    
    /**
     * Fixed set of seven channels. index is the slot in components; model is 0 for RGB, 1 for HSL
     * and -1 for alpha. min and max bound the values ColorOperation's ranges accept: 0 to 1,
     * except hue at 0 to 360.
     */
    public static final class Channel
    {
        /**
         * Returns a copy so callers cannot change VALUES; its length sizes ColorState.components.
         */
        public static final Channel[] values() {
            return Channel.VALUES.clone();
        }
        
        int getModel() {
            return this.model;
        }
        
        public double getMin() {
            return this.min;
        }
        
        public double getMax() {
            return this.max;
        }
        
        public static final Channel RED;
        public static final Channel GREEN;
        public static final Channel BLUE;
        public static final Channel HUE;
        public static final Channel SATURATION;
        public static final Channel LUMINANCE;
        public static final Channel ALPHA;
        private final int model;
        private final double min;
        private final double max;
        private static final Channel[] VALUES;
        String label;
        int index;
        
        static {
            RED = new Channel("RED", 0, 0);
            GREEN = new Channel("GREEN", 1, 0);
            BLUE = new Channel("BLUE", 2, 0);
            HUE = new Channel("HUE", 3, 1, 0.0, 360.0);
            SATURATION = new Channel("SATURATION", 4, 1);
            LUMINANCE = new Channel("LUMINANCE", 5, 1);
            ALPHA = new Channel("ALPHA", 6, -1);
            VALUES = new Channel[] { Channel.RED, Channel.GREEN, Channel.BLUE, Channel.HUE, Channel.SATURATION, Channel.LUMINANCE, Channel.ALPHA };
        }
        
        private Channel(final String label, final int index, final int model, final double min, final double max) {
            this.label = label;
            this.index = index;
            this.model = model;
            this.min = min;
            this.max = max;
        }
        
        private Channel(final String label, final int index, final int model) {
            this(label, index, model, 0.0, 1.0);
        }
    }
}
