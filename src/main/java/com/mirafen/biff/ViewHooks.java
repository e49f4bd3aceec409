package com.mirafen.biff;

/**
 * What a sheet window's view state offers its owner beyond its settings; the view keeps its own
 * (SheetView.DefaultHooks), which adds nothing to the settings.
 */
interface ViewHooks
{
}
