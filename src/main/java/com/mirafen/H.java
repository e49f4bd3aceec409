package com.mirafen;

import java.awt.Graphics;
import java.awt.event.MouseEvent;

/**
 * The contracts between a chart component and its painter.
 */
public class H
{
    /** A component a chart is shown in. */
    public interface D_2
    {
    }

    /**
     * What the painter of a chart (CI) asks of its component: paint and handle the mouse as a
     * plain component, act on the chart, and be laid out with a clip.
     */
    public interface C_2 extends D_2
    {
        /** The component as the chart's view. */
        D_2 I();

        /** The chart is laid out and painted again. */
        void B();

        /** Runs an action on the chart (see chart.Y.I(int)). */
        void I(int toDo);

        /** Paints as a plain component. */
        void I(Graphics g);

        /** Handles the mouse as a plain component. */
        void I(MouseEvent e);

        void setBoundsWithClip(int x, int y, int width, int height, int clipLeft, int clipTop, int clipWidth,
                               int clipHeight);
    }
}
