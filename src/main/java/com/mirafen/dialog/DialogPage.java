package com.mirafen.dialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A page of a tabbed dialog (a tab of DialogTabs). load reads what the page shows from its dialog or view,
 * apply writes it back (or checks it) when OK or Apply is pressed.
 */
abstract class DialogPage extends JPanel
{
    /** the id the page was added with */
    int id;

    DialogPage()
    {
        super(new GridBagLayout());
    }

    /** reads the values the page shows */
    abstract void load();

    /**
     * Applies the page's values; false when one is not valid, which keeps the dialog open on this
     * page.
     */
    boolean apply()
    {
        return true;
    }

    /** the page became the one shown */
    void onSelected()
    {
    }

    /**
     * Places comp at column x, row y of the page, stretched across width columns.
     */
    void place(Component comp, int x, int y, int width)
    {
        BaseDialog.addComponent(null, this, comp, x, y, width, 1, x == 0 ? 0 : 1, 0, 0, 0,
            BaseDialog.PADDING[3], GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
    }
}
