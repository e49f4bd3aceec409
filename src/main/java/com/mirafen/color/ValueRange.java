/*
 * Three strategies that combine a channel's current value with an amount inside the channel's
 * [min, max], and the private constructor keeps these the only instances. Inputs outside the
 * allowed range raise AssertionError.
 */
package com.mirafen.color;

abstract class ValueRange
{
    public static final ValueRange IDENTITY;
    public static final ValueRange OFFSET;
    public static final ValueRange MODULATION;
    
    private ValueRange() {
    }
    
    /**
     * The arguments are the current value, the amount, min and max, in that order.
     */
    public abstract double apply(final double p0, final double p1, final double p2, final double p3);
    
    static {
        IDENTITY = new ValueRange() {
            @Override
			public double apply(final double current, final double amount, final double min, final double max) {
                // Ignores current; the amount itself must lie in range.
                if (amount < min || amount > max) {
                    throw new AssertionError();
                }
                return amount;
            }
        };
        OFFSET = new ValueRange() {
            @Override
			public double apply(final double current, final double amount, final double min, final double max) {
                if (current < min || current > max) {
                    throw new AssertionError();
                }
                // Clamps rather than wraps: hue 350 plus 20 gives 360, and luminance 0.8 plus 0.3
                // gives 1.
                return Math.max(min, Math.min(max, current + amount));
            }
        };
        MODULATION = new ValueRange() {
            @Override
			public double apply(final double current, final double amount, final double min, final double max) {
                if (amount < 0.0) {
                    throw new AssertionError();
                }
                if (current < min || current > max) {
                    throw new AssertionError();
                }
                // Example: saturation 0.6 times 2 gives 1.2, which is clamped to 1.
                return Math.max(min, Math.min(max, current * amount));
            }
        };
    }
}
