package com.mirafen.ui;

/**
 * What owns the pointer tools of a view: the controller of the view (grid.GridController) or a
 * context that makes tools for it (the pivot tools' GridContext). A tool made for a host that is
 * not a controller is bound to the controller it works with (PointerAction.bind).
 */
public interface ViewHost
{
}
