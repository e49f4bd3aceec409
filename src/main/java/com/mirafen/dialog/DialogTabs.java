package com.mirafen.dialog;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of a tabbed dialog: one DialogPage per tab, each with an id that stays the same
 * whichever pages a dialog is built with (the dialogs keep the id of the last page shown).
 *
 * A dialog adds its pages with addPage(page, id, title), picks the page to show with selectPage(id) and
 * then calls finish() once all are there; from then on the page that becomes current is told so.
 */
class DialogTabs extends JTabbedPane
{
    private boolean finished;

    DialogTabs()
    {
        addChangeListener(event -> {
            if (finished && currentPage() != null)
            {
                currentPage().onSelected();
            }
        });
    }

    /** adds page as a tab titled title */
    void addPage(DialogPage page, int id, String title)
    {
        page.id = id;
        addTab(title, page);
    }

    /**
     * Shows the page with the given id, the first page when there is none with it.
     */
    void selectPage(int id)
    {
        for (int i = 0; i < getTabCount(); i++)
        {
            if (page(i).id == id)
            {
                setSelectedIndex(i);
                return;
            }
        }
        if (getTabCount() > 0)
        {
            setSelectedIndex(0);
        }
    }

    /**
     * All pages are added: each reads its values.
     */
    void finish()
    {
        loadPages();
        finished = true;
    }

    /** the id of the page shown, 0 when there is none */
    int currentPageId()
    {
        DialogPage page = currentPage();
        return page != null ? page.id : 0;
    }

    /**
     * Applies every page in turn; a page that refuses its values is shown and false returned.
     */
    boolean applyPages()
    {
        for (int i = 0; i < getTabCount(); i++)
        {
            DialogPage page = page(i);
            if (!page.apply())
            {
                setSelectedIndex(i);
                return false;
            }
        }
        return true;
    }

    /** every page reads its values again */
    void loadPages()
    {
        for (int i = 0; i < getTabCount(); i++)
        {
            page(i).load();
        }
    }

    /** the page shown, null when there is none */
    DialogPage currentPage()
    {
        Component c = getSelectedComponent();
        return c instanceof DialogPage ? (DialogPage) c : null;
    }

    private DialogPage page(int index)
    {
        return (DialogPage) getComponentAt(index);
    }
}
