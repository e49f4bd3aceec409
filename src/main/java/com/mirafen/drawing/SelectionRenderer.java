/*
 * Paints one drawing object's view. render installs the view's transform, then draws the base
 * layout, accents (the picture), the outline fill and the overlay. It restores the transform and
 * then draws the selection handles in the handler's own coordinates. applyTransform and
 * releaseTemp share a stack of saved handler transforms and must be called in pairs. Subclasses
 * fill in the hooks that are empty here.
 */
package com.mirafen.drawing;

import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.Transform;

abstract class SelectionRenderer {
   /**
    * The sheet view that supplies the renderer, the draw handlers and the style data loaded for
    * each object.
    */
   SheetView styleRef;
   private com.mirafen.textlayout.Rect scratchRect = new com.mirafen.textlayout.Rect();
   private DrawLayoutState layoutState = new DrawLayoutState();
   ShapeStyle fillRun = new ShapeStyle();
   /**
    * Nine offset points, with the last one equal to the first, that outline a closed octagon
    * reaching 3 units from a handle's centre.
    */
   int[][] offsets = new int[][]{{-1, 1, 3, 3, 1, -1, -3, -3, -1}, {-3, -3, -1, 1, 3, 3, 1, -1, -3}};
   TransformStack transformStack = new TransformStack();
   /**
    * Created on first use and reused for every combined transform, so only one is installed at a
    * time.
    */
   Transform tempTransform = null;

   SelectionRenderer(SheetView sheet) {
      this.styleRef = sheet;
   }

   void render(DrawHandler state, ShapeView view) {
      // Only owned objects are drawn. In preview only objects with bit 959 set are drawn, the bit
      // isPrintable reads.
      if (view.getShape().owned) {
         if (!state.isPreview() || view.getShape().getBit((short)959)) {
            this.applyTransform(state, view.getGraphics());
            this.drawBase(state, view);
            this.drawAccents(state, view);
            this.drawOutline(state, view);
            this.drawOverlay(state, view);
            // The transform is released only when getGraphics was non-null, because applyTransform
            // pushed only then.
            if (view.getGraphics() != null) {
               this.releaseTemp(state);
            }
            this.drawHandles(state, view);
         }
      }
   }

   void drawBase(DrawHandler state, ShapeView view) {
      this.layoutState.load(this.styleRef, view.getShape());
      state.setLayoutState(this.layoutState);
      state.moveTo(view.getLayer(), this.frameOf(view));
   }

   /**
    * Where the object is drawn: its rectangle, in the coordinates its transform sets.
    */
   com.mirafen.textlayout.Rect frameOf(ShapeView view) {
      return view.getRect();
   }

   void drawAccents(DrawHandler state, ShapeView view) {
      this.drawPicture(state, view);
   }

   /**
    * Draws the picture of the object; only pictures have one.
    */
   void drawPicture(DrawHandler state, ShapeView view) {
   }

   void drawOutline(DrawHandler state, ShapeView view) {
      this.fillRun.load(this.styleRef, view.getShape());
      state.setDrawState(this.fillRun);
      state.fillAt(view.getLayer(), this.frameOf(view));
   }

   void drawOverlay(DrawHandler state, ShapeView view) {
   }

   void drawExtras(DrawHandler state, ShapeView view) {
   }

   /**
    * Draws the eight handles of an object whose handles are shown (placeHandles put them, turned
    * with the object) as the offsets polygon around each, light with a dark frame; a printed page
    * shows none.
    */
   void drawHandles(DrawHandler state, ShapeView view) {
      // A disabled view or a print pass draws no handles.
      if (!view.isEnabled() || state.isPrinting()) {
         return;
      }
      int[] xs = new int[9];
      int[] ys = new int[9];
      // The loop starts at 1, so handles 1 to 8 are drawn, the ones placeHandles sets, and slot 0
      // is skipped. Example: a handle at (100, 50) gives x 99,101,103,103,101,99,97,97,99 and y
      // 47,47,49,51,53,53,51,49,47.
      for (int i = 1; i < 9; i++) {
         for (int j = 0; j < 9; j++) {
            xs[j] = view.getHandles()[i].x + this.offsets[0][j];
            ys[j] = view.getHandles()[i].y + this.offsets[1][j];
         }
         state.setColor(0xFFFFFFFF);
         state.fillPolygon(xs, ys, 9);
         state.setColor(0xFF000000);
         state.drawPolyline(xs, ys, 0, 9);
      }
   }

   void drawWithTransform(DrawHandler state, int x, int y, int w, int h, short rotation, short flags, boolean magnify, Transform transform) {
      boolean off = state == null;
      // Without a handler, one is borrowed from the sheet view and handed back in the finally
      // block.
      if (off) {
         state = (DrawHandler)this.styleRef.createDrawHandler();
      }

      this.applyTransform(state, transform);
      DrawHandler usedState = state;
      int mode = magnify ? 4 : 1;

      try {
         usedState.setMode(mode, 1, 4);
         state.beginGroup();
         // Negative sizes are normalised. Example: x 10 with w -4 paints from x 6 with width 4.
         this.paintRect(state, flags, Math.min(x, x + w), Math.min(y, y + h), Math.max(w, -w), Math.max(h, -h));
         state.endGroup();
      } finally {
         // The release mirrors applyTransform, which pushes only for a non-null transform.
         if (transform != null) {
            this.releaseTemp(state);
         }
         if (off) {
            this.styleRef.releaseDrawHandler(state);
         }

      }

   }

   void paintRect(DrawHandler state, short flags, int x, int y, int w, int h) {
      state.setRect(x, y, w, h);
   }

   void placeHandles(ShapeView view) {
      com.mirafen.textlayout.Rect bounds = view.getClipRect(this.scratchRect);
      // Example: bounds at left 0, top 0, width 100 and height 40 give cx 50 and cy 20. Handles
      // run clockwise from 1 at the top middle to 8 at the top left, and the offset point lands at
      // (50, -18).
      int cx = bounds.left + bounds.width() / 2;
      int cy = bounds.top + bounds.height() / 2;
      view.getHandles()[8].setLocation(bounds.left, bounds.top);
      view.getHandles()[1].setLocation(cx, bounds.top);
      view.getHandles()[2].setLocation(bounds.right, bounds.top);
      view.getHandles()[7].setLocation(bounds.left, cy);
      view.getHandles()[3].setLocation(bounds.right, cy);
      view.getHandles()[6].setLocation(bounds.left, bounds.bottom);
      view.getHandles()[5].setLocation(cx, bounds.bottom);
      view.getHandles()[4].setLocation(bounds.right, bounds.bottom);
      view.getOffset().setLocation(cx, bounds.top - 18);
   }

   final boolean isTallEnough(com.mirafen.textlayout.Rect rect) {
      // The test is strict, so a height of exactly 22 fails.
      return rect.height() > 22;
   }

   final boolean isWideEnough(com.mirafen.textlayout.Rect rect) {
      return rect.width() > 22;
   }

   // Saves the handler's current transform and installs it combined with the given one.
   protected void applyTransform(DrawHandler state, Transform transform) {
      if (this.tempTransform == null) {
         this.tempTransform = this.styleRef.getRenderer().createTransform();
      }

      // A null transform pushes nothing, so callers release only after a non-null one.
      if (transform != null) {
         Transform current = state.getTransform();
         this.transformStack.push(current);
         this.tempTransform.copyFrom(current);
         this.tempTransform.applyFrom(transform);
         state.setTransform(this.tempTransform);
      }

   }

   protected void releaseTemp(DrawHandler state) {
      // An empty stack pops null, and the handler keeps its current transform.
      Transform top = (Transform)this.transformStack.pop();
      if (top != null) {
         state.setTransform(top);
      }

   }

   /**
    * Keeps one Transform object per slot and reuses it. push copies the given transform into the
    * slot, and pop returns the slot's object, which stays valid only until the next push
    * overwrites it.
    */
   private class TransformStack extends NestedArray {
      private int depth = 0;

      @Override
      public CellArray newInstance(CopyInfo copyinfo) {
         return new TransformStack();
      }

      @Override
      protected void copyState(CopyableValue source, CopyInfo info, boolean carbonCopy) {
         super.copyState(source, info, carbonCopy);
         // Only a carbon copy takes over the depth, so other copies start empty.
         if (carbonCopy) {
            TransformStack stack = (TransformStack)source;
            this.depth = stack.depth;
         }

      }

      public TransformStack() {
         super(Transform.class);
      }

      @Override
      public Object pop() {
         return this.depth == 0 ? null : this.items[--this.depth];
      }

      @Override
      public void push(Object obj) {
         Transform buffer = (Transform)obj;
         this.ensureSize(this.depth + 1);
         Transform top = (Transform)this.items[this.depth];
         if (top == null) {
            top = SelectionRenderer.this.styleRef.getRenderer().createTransform();
            this.items[this.depth] = top;
         }

         ++this.depth;
         top.copyFrom(buffer);
      }
   }
}
