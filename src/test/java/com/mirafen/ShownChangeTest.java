/*
 * Builds a frame and a View on the event thread, then gives cell C3 a red pattern in the same task
 * that makes the frame visible. The test thread then reads the screen color at the cell's centre
 * with Robot until it sees red or sixty tries have passed. The frame is disposed in finally,
 * whether or not the check passes.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.mirafen.textlayout.Rect;

/**
 * A View changed in the event-thread task that shows its window shows the change on the screen,
 * with nothing calling repaint.
 */
class ShownChangeTest
{
    @Test
    void aChangeMadeAsTheWindowIsShownIsOnTheScreen() throws Exception
    {
        // Atomic references carry the View and the frame out of the event-thread lambda.
        AtomicReference<View> made = new AtomicReference<View>();
        AtomicReference<JFrame> window = new AtomicReference<JFrame>();
        ViewFrame.onEdt(() -> {
            View view = new View();
            JFrame frame = new JFrame();
            frame.getContentPane().add(view, BorderLayout.CENTER);
            frame.setSize(640, 400);
            frame.setVisible(true);
            view.setSelection(2, 2, 2, 2);
            CellFormat format = view.getCellFormat();
            // Pattern 1 with foreground 0xFF0000 is the fill that the check expects to read back
            // as exactly Color.RED.
            format.setPattern(1);
            format.setPatternForeground(0xFF0000);
            view.setCellFormat(format);
            made.set(view);
            window.set(frame);
            return null;
        });
        try
        {
            View view = made.get();
            Robot robot = new Robot();
            Color seen = null;
            // It polls up to 60 times at 50 ms, about three seconds, and stops early once red is
            // seen.
            for (int i = 0; i < 60 && !Color.RED.equals(seen); i++)
            {
                Thread.sleep(50);
                // The cell's screen point is worked out again on each try, on the event thread,
                // from the cell bounds plus the View's screen location.
                Point p = ViewFrame.onEdt(() -> {
                    Rect r = new Rect();
                    view.getGrid().cellBounds(2, 2, 2, 2, r);
                    Point s = view.getLocationOnScreen();
                    return new Point(s.x + (r.left + r.right) / 2, s.y + (r.top + r.bottom) / 2);
                });
                seen = robot.getPixelColor(p.x, p.y);
            }
            assertEquals(Color.RED, seen);
        }
        finally
        {
            // The frame is disposed on the event thread even when the assertion fails, so no
            // window is left open.
            SwingUtilities.invokeAndWait(window.get()::dispose);
        }
    }
}
