package com.mirafen.dialog;

import javax.swing.JTextField;

/**
 * The zoom page of Format Sheet: the magnification of the active sheet in percent (10 to 400).
 */
class ZoomPage extends ViewPage
{
    private final JTextField zoom = field(233, 0, 5);

    ZoomPage(BaseDialog dialog)
    {
        super(dialog);
    }

    @Override
    void load()
    {
        zoom.setText(Integer.toString(view().getViewScale()));
    }

    @Override
    boolean write()
    {
        Integer percent = number(zoom, 10, 400);
        if (percent == null)
        {
            return false;
        }
        view().setViewScale(percent);
        return true;
    }
}
