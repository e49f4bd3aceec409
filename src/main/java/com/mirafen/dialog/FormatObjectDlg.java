/*
 * Shows a tabbed format dialog for the first selected drawing object, captured once at
 * construction; later selection changes are not tracked. The mask bits and the object's type
 * decide which pages are added. The static lastType and lastTab restore the last page only when
 * the next object has the same type. OK and Apply run tabs.applyPages() with no canApply check.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.View;

import java.awt.Label;
import java.awt.event.WindowEvent;

/**
 * Dialog for the object returned by view.getSelectedObject(0); its pages depend on both the bit mask
 * and the object's type.
 */
public class FormatObjectDlg
    extends BaseDialog
{

    private DialogTabs tabs;
    private GRObject selectedObject;
    private static int lastType;
    private static int lastTab;

    public FormatObjectDlg(View view, int i)
        throws CellException, DialogException
    {
        super(view, true);
        // The mask must be 1..31, otherwise DialogException code 1 is thrown.
        if(i < 1 || i > 31)
        {
            throw new DialogException((short)1);
        }
        setTitle(Messages.get((short)235));
        selectedObject = view.getSelectedObject(0);
        short type = selectedObject.getType();
        tabs = new DialogTabs();
        // The properties page is skipped silently for other types, whatever the mask.
        if((i & 2) != 0 && (type == 7 || type == 102 || type == 101 || type == 8))
        {
            tabs.addPage(new PropertiesPage(this), 2, Messages.get((short)239));
        }
        // A page whose type does not match throws DialogException code 2, except when i is 31, where
        // mismatched pages are skipped silently.
        if((i & 4) != 0)
        {
            if(type == 4 || type == 3 || type == 9 || type == 2)
            {
                tabs.addPage(new ControlTextPage(this), 4, Messages.get((short)213));
            } else
            if(i != 31)
            {
                throw new DialogException((short)2);
            }
        }
        if((i & 8) != 0)
        {
            if(type == 4 || type == GRObject.TYPE_CHECKBOX || type == 3 || type == 9 || type == 2)
            {
                tabs.addPage(new ControlProtectionPage(this), 3, Messages.get((short)244));
            } else
            if(i != 31)
            {
                throw new DialogException((short)2);
            }
        }
        if((i & 0x10) != 0)
        {
            if(type == GRObject.TYPE_CHECKBOX)
            {
                tabs.addPage(new CheckBoxValuePage(this), 2, Messages.get((short)249));
            } else
            if(i != 31)
            {
                throw new DialogException((short)2);
            }
        }
        // The remembered page is kept only for the same object type; otherwise the assignment
        // resets lastTab to 0 and page 0 is selected. lastType is updated afterwards so the
        // comparison sees the previous dialog's type.
        tabs.selectPage(lastType != type ? lastTab = 0 : lastTab);
        tabs.finish();
        lastType = type;
        addComponent(this, getContentPane(), tabs, 0, 0, 4, 1, 0, 0, 0, 0, PADDING[0], 1, 10);
        addComponent(this, getContentPane(), new Label(), 0, 1, 1, 1, 1, 0, 0, 0, PADDING[1], 2, 10);
        addComponent(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 0, 40, 0, PADDING[1], 2, 10);
        addComponent(this, getContentPane(), applyButton, 2, 1, 1, 1, 0, 0, 25, 0, PADDING[5], 2, 10);
        addComponent(this, getContentPane(), cancelButton, 3, 1, 1, 1, 0, 0, 20, 0, PADDING[5], 2, 10);
    }

    protected final GRObject getSelectedObject()
    {
        return selectedObject;
    }

    protected final void onOk()
    {
        if(apply())
        {
            super.onOk();
        }
    }

    protected final boolean apply()
    {
        return tabs.applyPages();
    }

    public final void windowClosed(WindowEvent windowevent)
    {
        // Saved together with lastType from construction for the next dialog's check.
        lastTab = tabs.currentPageId();
        super.windowClosed(windowevent);
    }

}
