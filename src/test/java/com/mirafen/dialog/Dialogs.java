/*
 * Walks a container tree depth first, adding each match before searching its children, so lists
 * follow the order of the component tree.
 */
package com.mirafen.dialog;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the controls of a dialog in the order they were added.
 */
final class Dialogs
{
    private Dialogs()
    {
    }

    static <T extends Component> List<T> find(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<T>();
        collect(container, type, found);
        return found;
    }

    private static <T extends Component> void collect(Container container, Class<T> type, List<T> found)
    {
        for (Component c : container.getComponents())
        {
            if (type.isInstance(c))
            {
                found.add(type.cast(c));
            }
            // A match that is itself a container is still searched, so nested matches follow it.
            if (c instanceof Container)
            {
                collect((Container) c, type, found);
            }
        }
    }
}
