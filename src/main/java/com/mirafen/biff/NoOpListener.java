/*
 * Implements the sheet, change and shape listener interfaces with empty bodies, so a subclass
 * overrides only the callbacks it needs. Methods that return a value give back a neutral result:
 * null for the drawing, the drawing area and the host, the passed refreshUI flag or style
 * unchanged where one is given, and false for the other boolean hooks.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.TextFrame;
import com.mirafen.textlayout.TextLayoutBase;

/**
 * Listener adapter whose methods do nothing.
 */
public class NoOpListener implements SheetListener, ChangeListener, ShapeLifecycle {

    public void onRecalculate() {
    }

    public void onReset() {
    }

    public TextFrame getDrawing() {
        return null;
    }

    public TextLayoutBase getDrawingArea() {
        return null;
    }

    public void onClear2() {
    }

    public boolean onPrepareSink(StringSink results, boolean refreshUI) {
        return refreshUI;
    }

    public void onStatusChange(boolean refreshUI) {
    }

    public void onAttach() {
    }

    public void onScroll(int x, int y) {
        // Routes a scroll through onLayout with fixed extents 16384 and 1048576, which are one
        // more than the last column and row indexes DragMoveAction clamps to, and -2 for the other
        // values. A subclass that overrides only onLayout therefore also sees scrolls.
        onLayout(x, y, 16384, 1048576, 16384, -2, -2, -2);
    }

    public void onLayout(int topRow, int topCol, int y, int y2, int x2, int y3, int y4, int x4) {
    }

    public boolean onTextEdit(String value, int id) {
        return false;
    }

    public boolean onBeforeModify(CellModifyEvent.ModifyAction action, int sheetFrom, int y1, int x1, int y2,
        int x2, int sheetTo, int y1_2, int x1_2, int y2_2, int x2_2) {
        return false;
    }

    public void onAfterModify(CellModifyEvent.ModifyAction action, int sheetFrom, int y1, int x1, int y2, int x2,
        int sheetTo, int y1_2, int x1_2, int y2_2, int x2_2) {
    }

    public void onDetach() {
    }

    public boolean onRefreshSink(StringSink results, boolean refreshUI) {
        return refreshUI;
    }

    public void onObjectAdded(GRObject obj) {
    }

    public void onObjectChanged(GRObject obj) {
    }

    public void onRefresh2() {
    }

    public short onCellValue(Sheet2 sheet, int row, int col, short style, StringSink input, StringSink output) {
        return style;
    }

    public void onRefresh() {
    }

    public void onClear() {
    }

    public boolean onBeforeSave(Sheet2 sheet, int x, int y, int width, int height,
        boolean isSaving) throws CellException {
        return false;
    }

    public boolean onAfterSave(Sheet2 sheet, int x, int y, int width, int height, boolean isSaving)
        throws CellException {
        return false;
    }

    public Object getHost() {
        return null;
    }
}
