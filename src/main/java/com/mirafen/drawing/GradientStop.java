/*
 * Holds one stop of a gradient: a colour, a position, an opacity and start and end offsets. The
 * three-argument constructor passes -1 for both offsets to the five-argument one, and copy builds
 * a new stop with the same field values, which Gradient uses when it mirrors stops.
 */
package com.mirafen.drawing;

import java.awt.Color;

public class GradientStop {
    private Color color;
    private int position;
    private int endOffset;
    private int startOffset;
    private int opacity;


    public int defaultSize = 12;

    public GradientStop() {
    }

    public GradientStop(Color aColor, int position, int aOpacity) {
        this(aColor, position, aOpacity, -1, -1);
    }

    public GradientStop(Color aColor, int aPosition, int aOpacity, int aStartOffset, int aEndOffset) {
        startOffset = -1;
        endOffset = -1;
        color = aColor;
        position = aPosition;
        opacity = aOpacity;
        startOffset = aStartOffset;
        endOffset = aEndOffset;
    }

    public Color getColor() {
        return color;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int aPos) {
        position = aPos;
    }

    /**
     * The copy shares the same Color object, and its position can be changed with setPosition
     * without touching this stop.
     */
    public GradientStop copy() {
        GradientStop w = new GradientStop();

        w.startOffset = this.startOffset;
        w.endOffset = this.endOffset;
        w.color = this.color;
        w.position = this.position;
        w.opacity = this.opacity;

        return w;
    }


}
