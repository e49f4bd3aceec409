package com.mirafen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.Test;

/**
 * A check box put on a sheet is shown over the cells and a click on it writes TRUE into its
 * linked cell (A1, the cell a check box made on a sheet is linked to).
 */
class FormControlTest
{
    @Test
    void clickOnACheckBoxSetsItsCell() throws Exception
    {
        try (ViewFrame f = new ViewFrame())
        {
            View view = f.view;
            ViewFrame.onEdt(() -> view.activeSheet().addObject(GRObject.TYPE_CHECKBOX, 90, 40, 70, 20));
            GridInput.settle(view);
            // the check box is shown by its own component over the cells
            int[] center = ViewFrame.onEdt(() -> {
                JCheckBox box = null;
                for (Component c : view.getComponents())
                {
                    if (c instanceof JCheckBox)
                    {
                        box = (JCheckBox) c;
                    }
                }
                assertNotNull(box);
                return new int[] {box.getX() + box.getWidth() / 2, box.getY() + box.getHeight() / 2};
            });
            GridInput.click(view, center[0], center[1]);
            assertEquals("TRUE", ViewFrame.onEdt(() -> view.getText(0, 0)));
        }
    }
}
