package com.mirafen.biff;

import com.mirafen.collation.AbstractArray;
import com.mirafen.macro.MacroSource;

/**
 * An action that is run later instead of at the time it is created.
 */

abstract class DeferredAction extends AbstractArray {
    ActionContext context;

    Workbook sheet;

    public DeferredAction(Workbook sheet, ActionContext context) {
        this.sheet = sheet;
        this.context = context;
    }

    /**
     * Charts are updated before any deferred action runs so it sees current chart data.
     */
    private void flushPendingEdits() throws Exception {
        if (sheet.hasCharts()) {
            ChartSet set = sheet.getChartSet();
            set.update();
        }
    }

    /**
     * Always returns false after flushing; subclasses decide whether an action actually ran.
     */
    public boolean tryRunAction() throws Exception {
        flushPendingEdits();
        return false;
    }

    /**
     * Executes the deferred action.
     */
    public abstract void execute() throws Exception;

    /**
     * Every action made here is a VbaLoader.
     */
    static DeferredAction create(Workbook sheet, MacroSource loader, ActionContext context) throws Exception {
        return new VbaLoader(sheet, loader, context);
    }

}
