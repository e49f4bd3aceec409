/*
 * Holds the settings of a shape fill (fill type, colour mode, preset, direction, shading variant
 * and two colours) and turns them into a Gradient in buildFill. The setters only record choices.
 * buildFill picks the stops by colour mode, then reverses or balances them by direction and
 * shading variant, and sets the angle, bounds rectangle and shape type. The static zeroRect and
 * cornerRects are assigned by the constructor, so they are set before any instance can call
 * buildFill. Preset stop data comes from a static map that is built on first use.
 */
package com.mirafen.drawing;

import java.awt.Color;
import java.util.Map;

public class GradientFill {
  protected FillType fillType;
  private TextureType textureKind;
  private ShadingVariant shadingVariant;
  private GradientStyle colorMode;
  private GradientPreset gradientPreset;
  private GradientDirection direction;
  private Color color1;
  private Color color2;

  public void setFillType(FillType type) {
    // Re-setting the current type returns at once, so the defaults below are applied only when the
    // type really changes.
    if (this.fillType == type) return;
    if (type == FillType.Picture) {
    }

    if (type == FillType.Texture) {
      // A switch to Texture resets the texture kind to Papyrus.
      this.textureKind = TextureType.Papyrus;
    }

    if (type == FillType.Gradient) {
      // A switch to Gradient resets the shading variant to the first one.
      this.shadingVariant = ShadingVariant.ShadingVariants_1;
    }

    this.fillType = type;
    invalidate();
  }

  private void invalidate() {
  }

  public void setGradientPreset(GradientPreset preset) {
    prepareChange();
    // Choosing a preset also switches the colour mode to Preset, so buildFill uses the preset's
    // stops and not color1 and color2.
    this.colorMode = GradientStyle.Preset;
    this.gradientPreset = preset;
    invalidate();
  }

  private void prepareChange() {
  }

  public void setDirection(GradientDirection direction) {
    prepareChange();
    this.direction = direction;
    invalidate();
  }

  public void setColorMode(GradientStyle colorMode) {
    prepareChange();
    this.colorMode = colorMode;
    invalidate();
  }

  public void setShadingVariant(ShadingVariant shadingVariant) {
    prepareChange();
    boolean fancyShading = (shadingVariant == ShadingVariant.ShadingVariants_3) || (shadingVariant == ShadingVariant.ShadingVariants_4);
    if (this.direction == GradientDirection.From_Center && fancyShading) {
    }

    this.shadingVariant = shadingVariant;
    invalidate();
  }

  public void setColor1(Color color) {
    this.color1 = color;
  }

  public void setColor2(Color color) {
    this.color2 = color;
  }

  private int key395 = 395;
  private int key396 = 396;
  private int key397 = 397;
  private int key398 = 398;
  private int key399 = 399;
  private int key400 = 400;
  private int key412 = 412;
  private int key407 = 407;
  private int key387 = 387;

  private static byte[] patternBytes1;
  private static byte[] patternBytes2;
  private static byte[] patternBytes3;
  private static byte[] patternBytes4;
  private static byte[] patternBytes5;
  private static Map<GradientPreset, byte[]> presetBytes;

  private static void initPresetTable() {
  }

  public static com.mirafen.textlayout.Rect zeroRect;
  public static com.mirafen.textlayout.Rect[] cornerRects;

  public static byte[] getPresetBytes(GradientPreset preset) {
    // The preset table is filled lazily on the first call.
    if (presetBytes == null) {
      initPresetTable();
    }

    return presetBytes.get(preset);
  }

  public static Gradient createPresetFill(GradientPreset preset) {
    return new Gradient(getPresetBytes(preset));
  }

  /**
   * Returns null unless the fill type is Gradient; with a color mode other than Preset, OneColor
   * or TwoColor no gradient is built and null is returned.
   */
  public Gradient buildFill() {
    Gradient gradient = null;
    if (this.fillType == FillType.Gradient) {
      if (this.colorMode == GradientStyle.Preset) {
        gradient = createPresetFill(this.gradientPreset);
      } else if (this.colorMode == GradientStyle.OneColor) {
        gradient = new Gradient();
        // The first stop is color1 at position 0.
        gradient.addStop(new GradientStop(this.color1, 0, 100000));
        // Example: alpha 0.2 gives transparency 51, which is not above the threshold, so
        // startColor is 51*100000/255 = 20000 and endColor stays -1.
        byte transparency = (byte) ((int) (alpha * 255.0));
        int threshold = 127;
        int startColor = transparency <= threshold ? transparency * 100000 / 255 : -1;
        int endColor = transparency > threshold ? (255 - transparency) * 100000 / 255 : -1;
        gradient.addStop(new GradientStop(this.color1, 100000, 100000, endColor, startColor));
      } else if (this.colorMode == GradientStyle.TwoColor) {
        gradient = new Gradient();
        gradient.addStop(new GradientStop(this.color1, 0, 100000));
        // Two colours run from color1 at position 0 to color2 at position 100000.
        gradient.addStop(new GradientStop(this.color2, 100000, 100000));
      }

      if (gradient == null) {
        return null;
      }

      // Stops are reversed before the midpoints are balanced, so the balancing works on the
      // reversed order.
      if (hasMirroredShading(this.direction, this.shadingVariant)) {
        gradient.reverseStops();
      }

      if (hasReverseShading(this.direction, this.shadingVariant)) {
        gradient.balanceMidpoints();
      }

      // Vertical gives 0, while From_Center and From_Corner fall to the default -1.
      int angle = getDirectionAngle(this.direction);
      gradient.setAngle(angle);
      com.mirafen.textlayout.Rect rect = getShadingCenter(this.direction, this.shadingVariant);
      gradient.setBounds(rect);
      GradientType gradientType = getGradientShape(this.direction);
      gradient.setType(gradientType);
    }

    return gradient;
  }

  /**
   * True for variants 3 and 4 on every direction except From_Corner, which never balances.
   */
  private static boolean hasReverseShading(GradientDirection direction, ShadingVariant shadingVariant) {
    switch (direction) {
      case Vertical:
      case Diagonl_Up:
      case Diagonl_Down:
      case Horizontal:
      case From_Center:
        return isVariant3Or4(shadingVariant);
      case From_Corner:
        return false;
      default:
        return false;
    }
  }

  /**
   * Diagonl_Down pairs with variants 1 and 4, while the other linear directions and From_Center
   * pair with variants 2 and 4. Example: Horizontal with variant 2 reverses, but Diagonl_Down with
   * variant 2 does not.
   */
  private static boolean hasMirroredShading(GradientDirection direction, ShadingVariant shadingVariant) {
    switch (direction) {
      case Vertical:
      case Diagonl_Up:
      case Horizontal:
      case From_Center:
        return isVariant2Or4(shadingVariant);
      case Diagonl_Down:
        return isVariant1Or4(shadingVariant);
      case From_Corner:
        return false;
      default:
        return false;
    }
  }

  private static boolean isVariant3Or4(ShadingVariant shadingVariant) {
    return (shadingVariant == ShadingVariant.ShadingVariants_3) || (shadingVariant == ShadingVariant.ShadingVariants_4);
  }

  private static boolean isVariant2Or4(ShadingVariant shadingVariant) {
    return (shadingVariant == ShadingVariant.ShadingVariants_2) || (shadingVariant == ShadingVariant.ShadingVariants_4);
  }

  private static boolean isVariant1Or4(ShadingVariant shadingVariant) {
    return (shadingVariant == ShadingVariant.ShadingVariants_1) || (shadingVariant == ShadingVariant.ShadingVariants_4);
  }

  private static int getDirectionAngle(GradientDirection direction) {
    switch (direction) {
      case Vertical:
        return 0;
      case Diagonl_Up:
        return 2700000;
      case Diagonl_Down:
        return 18900000;
      case Horizontal:
        return 5400000;
      default:
        return -1;
    }
  }

  /**
   * From_Corner indexes cornerRects by the variant, so getVariant must give 0 to 3. From_Center
   * returns the same shared zeroRect object each time, and the linear directions get a new default
   * Rect.
   */
  private static com.mirafen.textlayout.Rect getShadingCenter(GradientDirection direction, ShadingVariant shadingVariant) {
    com.mirafen.textlayout.Rect rect = new com.mirafen.textlayout.Rect();
    if (direction == GradientDirection.From_Corner) {
      return cornerRects[shadingVariant.getVariant()];
    } else {
      if (direction == GradientDirection.From_Center) {
        rect = zeroRect;
      }

      return rect;
    }
  }

  /**
   * The four linear directions give a linear gradient, and the two centred ones give Rect.
   */
  private static GradientType getGradientShape(GradientDirection direction) {
    switch (direction) {
      case Vertical:
      case Diagonl_Up:
      case Diagonl_Down:
      case Horizontal:
        return GradientType.Liniar;
      case From_Center:
      case From_Corner:
        return GradientType.Rect;
      default:
        return null;
    }
  }

  private double alpha;

  // The shared static tables are (re)assigned whenever an instance is created.
  public GradientFill() {
    byte[] bytes = new byte[4];
    bytes[0] = 100;
    patternBytes1 = bytes;
    patternBytes2 = new byte[]{-50, -1, -1, -1};
    bytes = new byte[4];
    bytes[0] = 50;
    patternBytes3 = bytes;
    bytes = new byte[4];
    bytes[1] = -128;
    patternBytes5 = bytes;
    bytes = new byte[4];
    bytes[2] = 1;
    patternBytes4 = bytes;
    zeroRect = new com.mirafen.textlayout.Rect(50000, 50000, 50000, 50000);
    // Each corner rectangle holds 0 on two sides and 100000 on the other two, one entry per
    // variant index.
    cornerRects = new com.mirafen.textlayout.Rect[]{new com.mirafen.textlayout.Rect(0, 0, 100000, 100000), new com.mirafen.textlayout.Rect(100000, 0, 0, 100000), new com.mirafen.textlayout.Rect(0, 100000, 100000, 0), new com.mirafen.textlayout.Rect(100000, 100000, 0, 0)};
  }
}
