/*
 * Builds a tabbed cell-format dialog next to a small read-only preview grid. The grid is a second
 * View with three sheets, and loadSelection chooses and fills one of them. The constructor adds
 * one page per mask bit, then initPreview, which needs the pages already added because it selects
 * a page and calls loadSelection. cellFormat is shared through setCopyFormat and getCopyFormat,
 * while sheet 1's sample format goes through setPreviewFormat and getPreviewFormat. The selection
 * listener is attached only between windowOpened and windowClosed, and the static lastTab reopens
 * the next dialog on the page last shown.
 */
package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.SelectionChangedEvent;
import com.mirafen.SelectionChangedListener;
import com.mirafen.View;

import java.awt.Dimension;
import java.awt.event.WindowEvent;

public class FormatCellsDlg
    extends BaseDialog
    implements SelectionChangedListener
{

    private int selStartCol;
    private int selStartRow;
    private View previewView;
    private CellFormat cellFormat;
    private DialogTabs tabs;
    private static int lastTab;

    public FormatCellsDlg(View view)
        throws CellException, DialogException
    {
        // The default mask 127 has all seven bits set, so every page is built.
        this(view, 127);
    }
    public FormatCellsDlg(View view, int i)
        throws CellException, DialogException
    {
        super(view, false);
        // A mask outside 1..127 throws DialogException code 1 before anything is built, so 0 can
        // never produce a dialog with no pages.
        if(i < 1 || i > 127)
        {
            throw new DialogException((short)1);
        }
        setTitle(Messages.get((short)137));
        tabs = new DialogTabs();
        // Titled panel that holds previewView once the layout calls below place it.
        TitledPanel pArr = new TitledPanel(Messages.get((short)138));
        // Each bit of i gates one tabs.addPage call, e.g. i = 5 builds only the first and third pages.
        if((i & 1) != 0)
        {
            tabs.addPage(new NumberPage(this), 7, Messages.get((short)139));
        }
        if((i & 2) != 0)
        {
            tabs.addPage(new AlignmentPage(this), 3, Messages.get((short)150));
        }
        if((i & 4) != 0)
        {
            tabs.addPage(new FontPage(this), 6, Messages.get((short)165));
        }
        if((i & 8) != 0)
        {
            tabs.addPage(new BorderPage(this), 5, Messages.get((short)194));
        }
        if((i & 16) != 0)
        {
            tabs.addPage(new PatternsPage(this), 4, Messages.get((short)213));
        }
        if((i & 32) != 0)
        {
            tabs.addPage(new CellProtectionPage(this), 1, Messages.get((short)219));
        }
        if((i & 64) != 0)
        {
            tabs.addPage(new TextControlPage(this), 2, Messages.get((short)223));
        }
        // Must follow every addPage call, because initPreview selects the remembered page,
        // finishes the tabs and asks for the current page.
        initPreview();
        addComponent(this, getContentPane(), tabs, 0, 0, 4, 1, 0, 0, 0, 0, PADDING[0], 1, 10);
        addComponent(this, getContentPane(), pArr, 0, 1, 1, 3, 1, 0, 0, 0, PADDING[1], 0, 10);
        addComponent(this, pArr, previewView, 0, 0, 1, 1, 1, 1, 0, 0, PADDING[0], 0, 10);
        addComponent(this, getContentPane(), okButton, 1, 1, 1, 1, 0, 1, 20, 0, PADDING[5], 2, 15);
        addComponent(this, getContentPane(), applyButton, 1, 2, 1, 1, 0, 0, 20, 0, PADDING[6], 2, 15);
        addComponent(this, getContentPane(), cancelButton, 1, 3, 1, 1, 0, 0, 20, 0, PADDING[6], 2, 15);
    }

    // Preview sheets: 0 mirrors the selected cells, 1 is a fixed sample block, 2 mirrors the area around selected headings
    private void initPreview()
        throws CellException
    {
        // lastTab is static, so a new dialog opens on the page that was current when the previous
        // one closed.
        tabs.selectPage(lastTab);
        tabs.finish();
        previewView = new View();
        previewView.setNumSheets(3);
        // Every sheet is set up for display only, with no tabs, edit bar, scroll bars, drawn
        // selection, editing, arrow keys or selecting. Headings appear only on sheet 2, and sheet
        // 1 never shows grid lines.
        for(int i = 0; i <= 2; i++)
        {
            previewView.setSheet(i);
            previewView.setShowTabs((short)0);
            previewView.setShowEditBar(false);
            previewView.setShowHScrollBar((short)0);
            previewView.setShowVScrollBar((short)0);
            previewView.setShowSelections((short)0);
            previewView.setAllowTabs(false);
            previewView.setAllowArrows(false);
            previewView.setAllowDelete(false);
            previewView.setAllowInCellEditing(false);
            previewView.setAllowSelections(false);
            previewView.setBackColor(view.getBackColor());
            previewView.setShowRowHeading(i == 2);
            previewView.setShowColHeading(i == 2);
            previewView.setShowGridLines(i != 1 && view.isShowGridLines());
            // Sheet 1 is a 4 by 4 grid whose outer rows and columns are thin margins around a 2 by
            // 2 block. Column widths go through twipsToCharWidth, but row heights get the raw
            // values 150 and 390, and the selection covers the inner block.
            if(i == 1)
            {
                int j = view.twipsToCharWidth(150);
                int k = view.twipsToCharWidth(2010);
                previewView.setColWidth(0, j);
                previewView.setColWidth(1, k);
                previewView.setColWidth(2, k);
                previewView.setColWidth(3, j);
                previewView.setRowHeight(0, 150);
                previewView.setRowHeight(1, 390);
                previewView.setRowHeight(2, 390);
                previewView.setRowHeight(3, 150);
                previewView.setSelection(1, 1, 2, 2);
            } else
            {
                // Sheets 0 and 2 take the main view's width units so that copied column widths
                // mean the same there.
                previewView.setColWidthUnits(view.getColWidthUnits());
            }
        }

        // The preview is 3 by 0.75 inches at screen resolution, for example 288 by 72 pixels at 96
        // dots per inch.
        int j = getToolkit().getScreenResolution();
        previewView.setPreferredSize(new Dimension(3 * j, (int)(j * 0.75D)));
        loadSelection(true, true);
    }

    /**
     * Chooses and fills the preview sheet. reset re-reads the format and calls tabs.loadPages(); copy
     * re-copies cells on sheet 0 only.
     */
    final void loadSelection(boolean reset, boolean copy)
        throws CellException
    {
        if(reset)
        {
            // Fresh format from the main view, refreshed before tabs.loadPages() runs.
            cellFormat = view.getCellFormat();
            cellFormat.useAllFormats();
            tabs.loadPages();
        }
        // While the BorderPage is current, the fixed sample sheet is shown instead of real cells.
        if(tabs.currentPage() instanceof BorderPage)
        {
            previewView.setSheet(1);
        } else
        if(view.isRowHeaderSelected() || view.isColHeaderSelected() || view.isTopLeftHeaderSelected())
        {
            previewView.setSheet(2);
            // The header case mirrors the visible corner of the main view at the same coordinates,
            // so headings show the real row and column numbers. l and i1 are spans, so 6 means
            // seven cells.
            int j = view.getLeftCol();
            int k = view.getTopRow();
            int l = 6;
            int i1 = 6;
            // The clamp keeps the last copied row at or below 1073741823, for example top row
            // 1073741820 gives l = 3 and four rows are copied.
            if(k + l > 1073741823)
            {
                l = 1073741823 - k;
            }
            // The same clamp for columns keeps j + i1 at or below 32767.
            if(j + i1 > 32767)
            {
                i1 = 32767 - j;
            }
            previewView.setHeaderWidth(view.getHeaderWidth());
            previewView.setHeaderHeight(view.getHeaderHeight());
            previewView.setLeftCol(j);
            previewView.setTopRow(k);
            // Widths and heights are copied only for offsets inside the clamped spans.
            for(int j1 = 0; j1 <= 6; j1++)
            {
                if(j1 <= i1)
                {
                    previewView.setColWidth(j + j1, view.getColWidth(j + j1));
                }
                if(j1 <= l)
                {
                    previewView.setRowHeight(k + j1, view.getRowHeight(k + j1));
                }
            }

            previewView.copyRange(k, j, k + l, j + i1, view, k, j, k + l, j + i1, (short)6);
            previewView.setRowHeaderSelected(view.isRowHeaderSelected());
            previewView.setColHeaderSelected(view.isColHeaderSelected());
            previewView.setTopLeftHeaderSelected(view.isTopLeftHeaderSelected());
        } else
        {
            previewView.setSheet(0);
            // The selection start is saved so that selectionChanged can tell whether the block
            // must be copied again.
            selStartRow = view.getSelStartRow();
            selStartCol = view.getSelStartCol();
            if(copy)
            {
                int j = 6;
                int k = 6;
                if(selStartRow + j > 1073741823)
                {
                    j = 1073741823 - selStartRow;
                }
                if(selStartCol + k > 32767)
                {
                    k = 32767 - selStartCol;
                }
                for(int i1 = 0; i1 <= 6; i1++)
                {
                    if(i1 <= k)
                    {
                        previewView.setColWidth(i1, view.getColWidth(selStartCol + i1));
                    }
                    if(i1 <= j)
                    {
                        previewView.setRowHeight(i1, view.getRowHeight(selStartRow + i1));
                    }
                }

                // The whole 7 by 7 block is cleared first, because a clamped copy can be smaller
                // and would otherwise leave cells from an earlier copy.
                previewView.clearRange(0, 0, 6, 6, (short)3);
                previewView.copyRange(0, 0, j, k, view, selStartRow, selStartCol, selStartRow + j, selStartCol + k, (short)6);
            }
            // The selection is moved to the origin, for example main rows 10 to 12 and columns 3
            // to 4 become 0,0 to 2,1.
            previewView.setSelection(0, 0, view.getSelEndRow() - selStartRow, view.getSelEndCol() - selStartCol);
        }
        // The current format is pushed onto the sheet just chosen, unless that is sheet 1.
        setCopyFormat(cellFormat);
    }

    /**
     * Stores the shared format and shows it on the preview, except on sheet 1, whose sample format
     * is kept apart through setPreviewFormat.
     */
    final void setCopyFormat(CellFormat format)
        throws CellException
    {
        cellFormat = format;
        if(previewView.getSheet() != 1)
        {
            previewView.setCellFormat(cellFormat);
        }
    }

    final CellFormat getCopyFormat()
    {
        return cellFormat;
    }

    /**
     * Switches to sheet 1 to set its format, then restores the shown sheet. Errors are shown, not
     * thrown.
     */
    final void setPreviewFormat(CellFormat format)
    {
        try
        {
            int i = previewView.getSheet();
            previewView.setSheet(1);
            previewView.setCellFormat(format);
            previewView.setSheet(i);
        }
        catch(CellException celexception)
        {
            showError(celexception);
        }
    }

    /**
     * Reads sheet 1's format the same way, and returns null if a CellException occurs.
     */
    final CellFormat getPreviewFormat()
    {
        CellFormat format = null;
        try
        {
            int i = previewView.getSheet();
            previewView.setSheet(1);
            format = previewView.getCellFormat();
            previewView.setSheet(i);
        }
        catch(CellException celexception)
        {
            showError(celexception);
        }
        return format;
    }

    protected final void onOk()
    {
        if(apply())
        {
            super.onOk();
        }
    }

    /**
     * canApply is checked first. cellFormat is then written to the main view before the pages
     * apply, and any failure or exception returns false so onOk keeps the dialog open.
     */
    protected final boolean apply()
    {
        try
        {
            if(!canApply())
            {
                return false;
            }
            view.setCellFormat(cellFormat);
            if(!tabs.applyPages())
            {
                return false;
            }
            return super.apply();
        }
        catch(CellException celexception)
        {
            showError(celexception);
        }
        return false;
    }

    public final void selectionChanged(SelectionChangedEvent selectionchangedevent)
    {
        try
        {
            boolean flag = false;
            // Cells are copied again only when a selection exists and its start has moved;
            // otherwise only the format and pages are reloaded.
            if(view.getSelectionCount() > 0 && (view.getSelStartCol() != selStartCol || view.getSelStartRow() != selStartRow))
            {
                flag = true;
            }
            loadSelection(true, flag);
        }
        catch(CellException celexception)
        {
            showError(celexception);
        }
    }

    public final void windowOpened(WindowEvent windowevent)
    {
        view.addSelectionChangedListener(this);
        int i = getToolkit().getScreenResolution();
        // Sets the same 3 by 0.75 inch size the preview was given as its preferred size.
        previewView.setSize(3 * i, (int)(i * 0.75D));
        super.windowOpened(windowevent);
    }

    public final void windowClosed(WindowEvent windowevent)
    {
        // The page id is saved before closing so the next FormatCellsDlg reopens on it.
        lastTab = tabs.currentPageId();
        view.removeSelectionChangedListener(this);
        super.windowClosed(windowevent);
    }

}
