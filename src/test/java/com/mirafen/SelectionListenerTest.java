package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Selection listeners hear of a new selection once, and not of a selection set again.
 */
class SelectionListenerTest
{
    @Test
    void listenersHearOfSelectionChanges() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            List<String> heard = new ArrayList<String>();
            ViewFrame.onEdt(() -> {
                view.addSelectionChangedListener(e -> heard.add(e.getView().getSelection()));
                view.setSelection(2, 1, 3, 2);
                view.setSelection(2, 1, 3, 2);
                view.setSelection("D7");
                return null;
            });
            assertEquals(List.of("B3:C4", "D7"), heard);
        }
    }
}
