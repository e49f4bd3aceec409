/*
 * Checks the colour classes by building colours, some with a TransformModel, and reading them back
 * through getRgba as 0xAARRGGBB ints with full alpha unless an alpha operation changes it. It
 * covers HSL and RGB input, ColorShader lightening and darkening, single transform operations,
 * gamma for fractional components, and how transform models compare and freeze.
 */
package com.mirafen.color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColorConversionTest
{
    @Test
    void hslColorsPackToArgb()
    {
        // Hue 30 lies between red and yellow, so red is full, green half and blue zero.
        assertEquals(0xFFFF8000, new HSLColor(30, 1, 0.5).getRgba());
        assertEquals(0xFF000080, new HSLColor(240, 1, 0.25).getRgba());
        // no saturation gives a gray of the luminance
        assertEquals(0xFF808080, new HSLColor(200, 0, 0.5).getRgba());
    }

    @Test
    void rgbColorIsOpaqueAndKeepsItsInput()
    {
        RGBColor c = new RGBColor(0x336699);
        // getRgba adds the opaque alpha byte, while getRgb gives back the 24-bit input.
        assertEquals(0xFF336699, c.getRgba());
        assertEquals(0x336699, c.getRgb());
    }

    @Test
    void shadesLightenAndDarkenLuminance()
    {
        // positive: luminance * 0.5 + 0.5; negative: luminance * 0.5
        assertEquals(0xFFC0C0C0, ColorShader.shade(new RGBColor(0x808080), 0.5).getRgba());
        assertEquals(0xFF404040, ColorShader.shade(new RGBColor(0x808080), -0.5).getRgba());
        BaseColor gray = new RGBColor(0x808080);
        // A zero shade returns the very same object rather than a copy.
        assertTrue(gray == ColorShader.shade(gray, 0.0));
        assertThrows(AssertionError.class, () -> ColorShader.createShade(1.5));
    }

    @Test
    void shadesOfAShadeApplyBothTransforms()
    {
        // 0x80 is 0.502 of full, so this shade gives a luminance of 0.502 * 0.5 + 0.5 = 0.751.
        BaseColor lighter = ColorShader.shade(new RGBColor(0x808080), 0.5);
        // 0.751 * 0.5 = 0.375
        assertEquals(0xFF606060, ColorShader.shade(lighter, -0.5).getRgba());
    }

    @Test
    void transformOperationsChangeChannels()
    {
        // Tint 0.5 moves each channel half-way to 255: 0x33 (51) becomes 153 (0x99), 0x4C becomes
        // 0xA6, 0xCC becomes 0xE6.
        assertEquals(0xFF99A6E6, transformed(0x334CCC, new TransformModel().addOperation(ColorOperation.TINT, 0.5)));
        // Shade 0.5 halves each channel here: 0x80 to 0x40, 0x40 to 0x20, 0x20 to 0x10.
        assertEquals(0xFF402010, transformed(0x804020, new TransformModel().addOperation(ColorOperation.SHADE, 0.5)));
        // Each channel becomes 255 minus itself: 0xFF to 0, 0x80 to 0x7F, 0 to 0xFF.
        assertEquals(0xFF007FFF, transformed(0xFF8000, new TransformModel().addOperation(ColorOperation.COMPLEMENT)));
        assertEquals(0xFF808080, transformed(0xFF0000, new TransformModel().addOperation(ColorOperation.GRAYSCALE)));
        assertEquals(0x80FF0000, transformed(0xFF0000, new TransformModel().addOperation(ColorOperation.ALPHA, 0.5)));
        assertEquals(0xFF00FF00, transformed(0xFF0000, new TransformModel().addOperation(ColorOperation.HUE_OFFSET, 120)));
    }

    private static int transformed(int rgb, TransformModel m)
    {
        return new RGBColor(rgb, m).getRgba();
    }

    @Test
    void fractionalColorsGoThroughGamma()
    {
        // Half intensity packs as 0xBC rather than 0x80, so fractional components go through gamma
        // before packing.
        assertEquals(0xFFBCBCBC, new FractionalRGBColor(0.5, 0.5, 0.5).getRgba());
        assertEquals(0.3, ColorUtil.gamma(ColorUtil.inverseGamma(0.3)), 1e-9);
    }

    @Test
    void transformModelsCompareAtHundredthsAndFreeze()
    {
        // Amounts compare at hundredths, so 0.256 rounds to 0.26 and the two models are equal.
        assertEquals(new TransformModel().addOperation(ColorOperation.TINT, 0.256),
                new TransformModel().addOperation(ColorOperation.TINT, 0.26));
        TransformModel frozen = ColorShader.createShade(0.2);
        assertThrows(AssertionError.class, () -> frozen.addOperation(ColorOperation.INVERSE));
        // TINT needs an amount, so adding it without one fails.
        assertThrows(AssertionError.class, () -> new TransformModel().addOperation(ColorOperation.TINT));
    }
}
