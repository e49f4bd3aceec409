/*
 * Opens the View's yes/no box without blocking the test thread, finds the dialog by polling the
 * open windows, presses its second button on the event thread and waits for the answer to come
 * back.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * A yes/no message box of the View: the answer of the button pressed comes back (8 for No).
 */
class MessageBoxTest
{
    @Test
    void returnsTheAnswerOfTheButtonPressed() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            AtomicInteger answer = new AtomicInteger();
            // invokeLater keeps the test thread free to find and press the button while the modal
            // box waits on the event thread; the AtomicInteger carries the result back across the
            // threads.
            SwingUtilities.invokeLater(() -> answer.set(f.view.showMessageBox("", "", (short) 0x30C)));
            JDialog box = null;
            for (int i = 0; i < 100 && box == null; i++)
            {
                Thread.sleep(50);
                for (Window w : Window.getWindows())
                {
                    if (w instanceof JDialog && w.isShowing())
                    {
                        box = (JDialog) w;
                    }
                }
            }
            List<AbstractButton> buttons = new ArrayList<AbstractButton>();
            collect(box.getContentPane(), buttons);
            // Buttons are gathered depth first in component order, and the second one is taken as
            // No.
            AbstractButton no = buttons.get(1);
            SwingUtilities.invokeAndWait(no::doClick);
            // The answer is set only once showMessageBox returns after the box closes, so the test
            // polls for up to 2 s (100 × 20 ms) while it is still 0.
            for (int i = 0; i < 100 && answer.get() == 0; i++)
            {
                Thread.sleep(20);
            }
            assertEquals(8, answer.get());
        }
    }

    private static void collect(Container container, List<AbstractButton> buttons)
    {
        for (java.awt.Component c : container.getComponents())
        {
            if (c instanceof AbstractButton)
            {
                buttons.add((AbstractButton) c);
            }
            else if (c instanceof Container)
            {
                collect((Container) c, buttons);
            }
        }
    }
}
