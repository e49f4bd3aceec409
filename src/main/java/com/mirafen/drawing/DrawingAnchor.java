package com.mirafen.drawing;

import com.mirafen.collation.CopyableValue;

/**
 * Where a drawing object lies in the view it is shown in, as that view measures it (for a sheet
 * pane: the cells the object covers with the offsets inside the first and last of them). The
 * view makes anchors from pixel bounds and gives pixel bounds for them.
 */
public interface DrawingAnchor extends CopyableValue
{
}
