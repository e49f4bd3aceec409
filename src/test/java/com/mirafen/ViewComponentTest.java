package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The View in a window: cells typed and shown, sheets switched with their tabs, the view settings.
 */
class ViewComponentTest
{
    @Test
    void showsCellsSheetsAndSettings() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> {
                view.setEntry(0, 0, "2");
                view.setEntry(1, 0, "=A1*21");
                view.setNumSheets(3);
                view.setSheet(2);
                view.setShowGridLines(false);
                view.setViewScale(150);
                return null;
            });
            assertEquals(2, (int) ViewFrame.onEdt(view::getSheet));
            assertFalse(ViewFrame.onEdt(view::isShowGridLines));
            assertEquals(150, (int) ViewFrame.onEdt(view::getViewScale));
            ViewFrame.onEdt(() -> {
                view.setSheet(0);
                return null;
            });
            assertEquals("42", ViewFrame.onEdt(() -> view.getText(1, 0)));
            assertTrue(ViewFrame.onEdt(view::isShowGridLines));
        }
    }
}
