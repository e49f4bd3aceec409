/*
 * Event whose source is the sheet container source of the creating view's book; getSourceSheet
 * casts it back.
 */
package com.mirafen.chart;

import java.util.EventObject;

public class SheetEvent extends EventObject {
    SheetEvent(SpreadsheetView sheet) {super(sheet.getBook().getSheetContainer().getSource());}


    public SheetSource getSourceSheet() {
        return (SheetSource) source;
    }
}
