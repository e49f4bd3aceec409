package com.mirafen.dialog;

import com.mirafen.View;

import java.awt.Label;
import java.awt.event.WindowEvent;

/// <summary> 
/// Tabbed options dialog showing the panels chosen by a bit mask.
/// </summary>

public class OptionsDlg extends BaseDialog
{
    private DialogTabs panel;
    /**
     * Static, so the selected tab is shared by every instance and survives from one opening of the
     * dialog to the next.
     */
    private static int closeResult;

    /**
     * Accepts masks 1 to 15, one bit per panel, so any combination of the four panels with at
     * least one present.
     */
    public OptionsDlg(View pView, int nPanels) throws DialogException
    {
        super(pView, true);

        // reject an invalid panel mask.
        if ((nPanels < 1) || (nPanels > 15))
            throw new DialogException((short)1);

        setTitle(Messages.get((short)82));

        panel = new DialogTabs();

        // create the individual panels.
        if ((nPanels & 1) != 0)
            panel.addPage(new WindowPage (this), 1, Messages.get((short)83));
        // Each set bit adds one panel; for example mask 5 adds the panels for bits 1 and 4 only.
        if ((nPanels & 2) != 0)
            panel.addPage(new CalculationPage (this), 2, Messages.get((short)5));
        if ((nPanels & 4) != 0)
            panel.addPage(new EditingPage (this), 3, Messages.get((short)93));
        if ((nPanels & 8) != 0)
            panel.addPage(new HeadingsPage (this), 4, Messages.get((short)100));

        // restore the panel selected when the dialog was last closed.
        panel.selectPage(closeResult);

        panel.finish();
        
        // add the tabbed panel.
        addComponent(this, getContentPane(), panel, 0, 0, 4, 1, 0, 0, 0, 0, PADDING[0], 1, 10);  

        // add filler
        addComponent(this, getContentPane(), new Label(), 0, 1, 1, 1, 1, 0, 0, 0, PADDING[1], 2, 10);

        // add buttons
        addComponent(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 0, 40, 0, PADDING[1], 2, 10);
        addComponent(this, getContentPane(), applyButton, 2, 1, 1, 1, 0, 0, 25, 0, PADDING[5], 2, 10);
        addComponent(this, getContentPane(), cancelButton, 3, 1, 1, 1, 0, 0, 20, 0, PADDING[5], 2, 10);
    }
    
    /// <summary>
    /// Closes the dialog only when the panels pass validation.
    /// </summary>
    
    protected final void onOk()
    {
        // When validation fails the dialog stays open and the base close step is skipped.
        if (apply())
            super.onOk();
    }

    /// <summary>
    /// Performs the validation checks on the panels.
    /// </summary>
    
    protected final boolean apply()
    {
        return panel.applyPages();
    }

    public final void windowClosed(WindowEvent e)
    {
        // remember the selected panel on shutdown.
        closeResult = panel.currentPageId();

        super.windowClosed(e);
    }
}
