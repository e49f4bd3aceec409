/*
 * Shows a tabbed dialog for the current sheet's settings, with one page for each set bit of a
 * 1..31 mask. currentSheet records the sheet being edited. The selection listener, active between
 * windowOpened and windowClosed, reloads the pages only when the view switches to another sheet.
 * The static lastTab reopens the next dialog on the page last shown, and OK closes only when apply
 * succeeds.
 */
package com.mirafen.dialog;

import com.mirafen.SelectionChangedEvent;
import com.mirafen.SelectionChangedListener;
import com.mirafen.View;

import java.awt.Label;
import java.awt.event.WindowEvent;

public class FormatSheetDlg
    extends BaseDialog
    implements SelectionChangedListener
{

    private static int lastTab;
    private DialogTabs tabs;
    private int currentSheet;

    public FormatSheetDlg(View view, int i)
        throws DialogException
    {
        super(view, false);
        if(i < 1 || i > 31)
        {
            // An out-of-range mask throws DialogException code 1 before any page exists.
            throw new DialogException((short)1);
        }
        setTitle(Messages.get((short)108));
        // The baseline for selectionChanged; it is updated after each reload so a switch reloads
        // only once.
        currentSheet = view.getSheet();
        tabs = new DialogTabs();
        if((i & 1) != 0)
        {
            tabs.addPage(new SheetNamePage(this), 1, Messages.get((short)109));
        }
        if((i & 2) != 0)
        {
            tabs.addPage(new SheetDisplayPage(this), 4, Messages.get((short)111));
        }
        if((i & 4) != 0)
        {
            tabs.addPage(new PrintPage(this), 5, Messages.get((short)119));
        }
        if((i & 8) != 0)
        {
            tabs.addPage(new SheetProtectionPage(this), 2, Messages.get((short)132));
        }
        if((i & 0x10) != 0)
        {
            tabs.addPage(new ZoomPage(this), 3, Messages.get((short)232));
        }
        // Selects the page that was current when the last FormatSheetDlg closed.
        tabs.selectPage(lastTab);
        tabs.finish();
        addComponent(this, getContentPane(), tabs, 0, 0, 4, 1, 0, 0, 0, 0, PADDING[0], 1, 10);
        addComponent(this, getContentPane(), new Label(), 0, 1, 1, 1, 1, 0, 0, 0, PADDING[1], 2, 10);
        addComponent(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 0, 40, 0, PADDING[1], 2, 10);
        addComponent(this, getContentPane(), applyButton, 2, 1, 1, 1, 0, 0, 25, 0, PADDING[5], 2, 10);
        addComponent(this, getContentPane(), cancelButton, 3, 1, 1, 1, 0, 0, 20, 0, PADDING[5], 2, 10);
    }

    protected final void onOk()
    {
        // A false result from apply keeps the dialog open.
        if(apply())
        {
            super.onOk();
        }
    }

    protected final boolean apply()
    {
        // tabs.applyPages() runs only after canApply() passes.
        return canApply() ? tabs.applyPages() : false;
    }

    /**
     * Selection moves within the same sheet are ignored; only a sheet switch calls tabs.loadPages().
     */
    public final void selectionChanged(SelectionChangedEvent selectionchangedevent)
    {
        int i = view.getSheet();
        if(i != currentSheet)
        {
            tabs.loadPages();
            currentSheet = i;
        }
    }

    public final void windowOpened(WindowEvent windowevent)
    {
        // The listener is attached only while the window is open and detached in windowClosed.
        view.addSelectionChangedListener(this);
        super.windowOpened(windowevent);
    }

    public final void windowClosed(WindowEvent windowevent)
    {
        lastTab = tabs.currentPageId();
        view.removeSelectionChangedListener(this);
        super.windowClosed(windowevent);
    }

}
