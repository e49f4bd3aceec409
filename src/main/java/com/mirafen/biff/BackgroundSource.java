package com.mirafen.biff;

import com.mirafen.textlayout.BackgroundFill;

/**
 * Something whose background a pane draws behind it (a sheet with a background picture).
 */
public interface BackgroundSource {
    BackgroundFill getFill();
}
