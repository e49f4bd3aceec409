package com.mirafen.cursors;

import com.mirafen.grid.GridSettings;

/**
 * The settings every SheetComponent of the process shares (SheetComponent.sharedSettings).
 */
public class SheetSettings extends GridSettings
{
    public SheetSettings() {
    }
}
