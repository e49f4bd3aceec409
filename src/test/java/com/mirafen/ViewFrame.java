package com.mirafen;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * A View in a shown frame, for the tests; calls run on the event thread.
 */
public final class ViewFrame implements AutoCloseable
{
    public final View view;

    private final JFrame frame;

    public ViewFrame() throws Exception
    {
        AtomicReference<View> made = new AtomicReference<View>();
        AtomicReference<JFrame> window = new AtomicReference<JFrame>();
        SwingUtilities.invokeAndWait(() -> {
            View v = new View();
            JFrame f = new JFrame();
            f.getContentPane().add(v, BorderLayout.CENTER);
            f.setSize(640, 400);
            f.setVisible(true);
            made.set(v);
            window.set(f);
        });
        view = made.get();
        frame = window.get();
        // keys go to the View once its window has the focus (it comes from the display later)
        for (int i = 0; i < 100 && !onEdt(view::isFocusOwner); i++)
        {
            onEdt(view::requestFocusInWindow);
            Thread.sleep(20);
        }
    }

    /** runs work on the event thread and hands back its result; its exception is thrown here */
    public static <T> T onEdt(Callable<T> work) throws Exception
    {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        try
        {
            SwingUtilities.invokeAndWait(() -> {
                try
                {
                    result.set(work.call());
                }
                catch (Exception e)
                {
                    failure.set(e);
                }
            });
        }
        catch (InvocationTargetException e)
        {
            throw new Exception(e.getCause());
        }
        if (failure.get() != null)
        {
            throw failure.get();
        }
        return result.get();
    }

    public void close() throws Exception
    {
        SwingUtilities.invokeAndWait(frame::dispose);
    }
}
