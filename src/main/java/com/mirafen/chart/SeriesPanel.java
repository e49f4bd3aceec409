/*
 * Extends ViewPanel without adding behaviour: it passes host and info straight up and exposes a
 * shared default style.
 */
package com.mirafen.chart;

import com.mirafen.view.ViewPanel;

public class SeriesPanel extends ViewPanel {

    public static final ViewPanel.Style DEFAULT_STYLE = new ViewPanel.Style();


    public SeriesPanel(EditHost view, ViewPanel.Info info) {
        super(view, info);
    }

}
