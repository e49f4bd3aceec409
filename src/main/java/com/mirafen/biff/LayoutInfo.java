package com.mirafen.biff;

/**
 * How a chart object is laid out by its host: interactively in a view that the user edits, or
 * only for output (printing, export).
 */
public class LayoutInfo {
   private final boolean interactive;

   public LayoutInfo(boolean interactive) {
      this.interactive = interactive;
   }

   public boolean isInteractive() {
      return interactive;
   }
}
