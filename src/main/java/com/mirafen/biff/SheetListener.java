/*
 * Declares the callbacks a sheet can send to a listener, covering recalculation, layout,
 * scrolling, object changes, modifications, cell values and saving, plus getters for drawing
 * surfaces and a host object. NullSheetListener implements every method with no effect. Its
 * getters return null, its before and after hooks return false, and onCellValue returns the value
 * it was given, which yields a listener that reacts to nothing.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.CellModifyEvent;
import com.mirafen.GRObject;
import com.mirafen.collation.StringSink;
import com.mirafen.textlayout.TextLayoutBase;

public interface SheetListener {
    /**
     * Keeps no state, so instances are interchangeable.
     */
    public static class NullSheetListener implements SheetListener {

        public void onRecalculate() {
        }

        public java.awt.Container getDrawing() {
            return null;
        }

        public TextLayoutBase getDrawingArea() {
            return null;
        }

        public com.mirafen.textlayout.LayoutSettings getTextLayout() {
            return null;
        }

        public void onClear2() {
        }

        public void onStatusChange(boolean flag) {
        }

        public void onLayout(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth) {
        }

        public void onScroll(int x, int y) {
        }

        public void onObjectChanged(GRObject obj) {
        }

        public void onRefresh2() {
        }

        /**
         * Ignores all eleven arguments and always returns false.
         */
        public boolean onBeforeModify(CellModifyEvent.ModifyAction action, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
            return false;
        }

        public void onAfterModify(CellModifyEvent.ModifyAction action, int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth, int ninth, int tenth) {
        }

        /**
         * Passes the value through and leaves both sinks untouched.
         */
        public short onCellValue(Sheet2 s, int first, int second, short value, StringSink source, StringSink target) {
            return value;
        }

        /**
         * Declares CellException but never throws it and always returns false.
         */
        public boolean onBeforeSave(Sheet2 s, int first, int second, int third, int fourth, boolean flag) throws CellException {
            return false;
        }

        /**
         * Same as onBeforeSave: no exception, always false.
         */
        public boolean onAfterSave(Sheet2 s, int first, int second, int third, int fourth, boolean flag) throws CellException {
            return false;
        }

        public Object getHost() {
            return null;
        }

        public NullSheetListener() {
        }
    }


    public abstract void onRecalculate();

    /**
     * Returns an AWT Container; the null listener has none and returns null.
     */
    public abstract java.awt.Container getDrawing();

    public abstract TextLayoutBase getDrawingArea();

    /** the text layout settings the listener draws with, or null when it has none */
    public abstract com.mirafen.textlayout.LayoutSettings getTextLayout();

    public abstract void onClear2();

    public abstract void onStatusChange(boolean flag);

    /**
     * Takes eight int arguments; the null listener ignores all of them.
     */
    public abstract void onLayout(int first, int second, int third, int fourth, int fifth, int sixth, int seventh, int eighth);

    public abstract Object getHost();

    public abstract void onScroll(int x, int y);

    public abstract void onObjectChanged(GRObject obj);

    public abstract void onRefresh2();

    /**
     * Receives the modify action and ten ints and returns a boolean. The null listener always
     * returns false.
     */
    public abstract boolean onBeforeModify(CellModifyEvent.ModifyAction modifyAction, 
            int first, int second, int third, int fourth, int fifth, 
            int sixth, int seventh, int eighth, int ninth, 
            int tenth);

    /**
     * Same arguments as onBeforeModify, but returns nothing.
     */
    public abstract void onAfterModify(CellModifyEvent.ModifyAction modifyAction, 
            int first, int second, int third, int fourth, int fifth, 
            int sixth, int seventh, int eighth, int ninth, 
            int tenth);

    /**
     * Given a sheet, two ints, a short value and two string sinks, it returns a short. The null
     * listener returns the value it received.
     */
    public abstract short onCellValue(Sheet2 sheet, int first, int second, short value, 
            StringSink source, StringSink target);

    /**
     * Takes a sheet, four ints and a flag, returns a boolean, and may throw CellException.
     */
    public abstract boolean onBeforeSave(Sheet2 sheet, int first, int second, int third, int fourth, 
            boolean flag)
     throws CellException;

    /**
     * Same signature and exception as onBeforeSave.
     */
    public abstract boolean onAfterSave(Sheet2 sheet, int first, int second, int third, int fourth, 
            boolean flag)
     throws CellException;
}
