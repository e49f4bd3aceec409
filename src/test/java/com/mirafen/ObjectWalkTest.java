/*
 * Adds two checkboxes to the first sheet on the event thread and walks them from getFirstObject
 * through getNextObject.
 */
package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.mirafen.biff.Sheet2;

/**
 * A walk over a sheet's objects by getNextObject reaches each of them.
 */
class ObjectWalkTest
{
    @Test
    void walkReachesEveryObject() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            ViewFrame.onEdt(() -> {
                Sheet2 sheet = f.view.getWorkbook().getSheet(0);
                GRObject first = sheet.addObject(GRObject.TYPE_CHECKBOX, 20, 20, 80, 20);
                GRObject second = sheet.addObject(GRObject.TYPE_CHECKBOX, 20, 60, 80, 20);
                assertEquals(first, sheet.getFirstObject());
                // The walk follows the order of adding, and the last object's next is null, which
                // ends the walk.
                assertEquals(second, first.getNextObject());
                assertNull(second.getNextObject());
                return null;
            });
        }
    }
}
