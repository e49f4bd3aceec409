package com.mirafen;

import java.util.EventObject;

/**
 * The selection of a View changed; the source is the View.
 */
public class SelectionChangedEvent extends EventObject {
    public SelectionChangedEvent(View source) {
        super(source);
    }

    public View getView() {
        return (View) getSource();
    }
}
