package com.mirafen.chart;

/**
 * The drag going on in a chart view: the feedback of the part being dragged (a Label) and where
 * the mouse was last. A drag ends by committing the feedback to the part or by cancelling it.
 */
public class Tracker
{
    private Label label;
    private int lastX;
    private int lastY;

    public boolean isActive()
    {
        return label != null;
    }

    public Label getLabel()
    {
        return label;
    }

    /** Starts dragging the part whose feedback label is, at x, y. */
    public void begin(Label label, int x, int y)
    {
        this.label = label;
        lastX = x;
        lastY = y;
        label.begin(x, y);
    }

    /** The mouse moved to x, y: the feedback follows. */
    public void moveTo(int x, int y)
    {
        if (label != null && (x != lastX || y != lastY))
        {
            label.drag(x - lastX, y - lastY);
            lastX = x;
            lastY = y;
        }
    }

    /** Ends the drag; the part takes the move when it moved. */
    public void end()
    {
        Label l = label;
        label = null;
        if (l != null && l.hasMoved())
            l.commit();
    }

    public void cancel()
    {
        label = null;
    }
}
