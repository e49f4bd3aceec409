/*
 * Plain holder of display settings: a colour, a visibility switch, a size, an offset and two
 * CfValue formats. Each setting has a getter and a setter, and the setters store their argument,
 * including null, without checks.
 */
package com.mirafen.biff;

import java.awt.Color;

/**
 * Display settings with defaults: size 90, offset 10, and the colour (99, 142, 198).
 */
public class DisplayStyle {

  // default color.

  private static Color DEFAULT_COLOR = new Color(99, 142, 198);

  private Color color = DEFAULT_COLOR;

  private boolean visible = true;

  private int size = 90;

  private int offset = 10;

  private CfValue labelFormat = new CfValue(2, "0");

  private CfValue valueFormat = new CfValue(1, "0");

  public void setColor(Color color) {
    this.color = color;
  }

  public Color getColor() {
    return color;
  }

  public void setLabelFormat(CfValue labelFormat) {
    this.labelFormat = labelFormat;
  }

  public CfValue getLabelFormat() {
    return labelFormat;
  }

  public void setValueFormat(CfValue valueFormat) {
    this.valueFormat = valueFormat;
  }

  public CfValue getValueFormat() {
    return valueFormat;
  }

  public void setSize(int size) {
    this.size = size;
  }

  public int getSize() {
    return size;
  }

  public void setOffset(int offset) {
    this.offset = offset;
  }

  public int getOffset() {
    return offset;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isVisible() {
    return visible;
  }
}
