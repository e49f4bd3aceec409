/*
 * Builds frozen luminance transforms for a shade factor d in [-1, 1] and applies them to a
 * BaseColor.
 */
package com.mirafen.color;

public class ColorShader
{
    public static TransformModel createShade(final double d) {
        if (d < -1.0 || d > 1.0) {
            throw new AssertionError();
        }
        final TransformModel m = new TransformModel();
        // Example d = 0.25: luminance L becomes L*0.75+0.25, so 0.4 gives 0.55. d = -0.5 halves L,
        // so 0.4 gives 0.2. d = 0 yields an empty frozen model.
        if (d > 0.0) {
            m.addOperation(ColorOperation.LUMINANCE_MODULATION, 1.0 - d).addOperation(ColorOperation.LUMINANCE_OFFSET, d);
        }
        else if (d < 0.0) {
            m.addOperation(ColorOperation.LUMINANCE_MODULATION, 1.0 + d);
        }
        return m.freeze();
    }
    
    public static BaseColor shade(final BaseColor clr, final double d) {
        // A zero factor or a null color returns clr as is.
        return (d != 0.0 && clr != null) ? clr.withTransform(createShade(d)) : clr;
    }
}
