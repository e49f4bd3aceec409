package com.mirafen.cursors;

import com.mirafen.ui.EditorComponent;

/**
 * An editor component that lies inside another one (the item table of a drop-down list): input
 * that comes from it belongs to the editor component around it.
 */
public interface TableComponent extends EditorComponent
{
}
