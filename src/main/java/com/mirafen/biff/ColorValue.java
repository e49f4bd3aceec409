package com.mirafen.biff;

import java.awt.Color;

/**
 * Class to contain the value, type and color value for Cell Formatting.
 * Used by Color Scale Conditional Formats.
 */

public class ColorValue
    extends CfValue
{
    private Color color;

    public ColorValue()
    {
    }

    public ColorValue(int type, String value, Color color)
    {
        super(type, value);
        this.color = color;
    }

    public void setColor(Color c)
    {
        color = c;
    }

    public Color getColor()
    {
        return color;
    }

}
