/*
 * Turns a cell condition of a pivot worksheet into rectangles added to one or two range sets. run
 * stores the condition and its sheet in fields that every helper reads, then dispatches on the
 * condition kind. Some kinds cut rectangles from the sheet bounds and its first body row and
 * column; others pick ranges from the sheet's range sources. Kinds 1 and 2 build a ring of links
 * for each axis that records spans of item positions, scan the frame chains for markers, and then
 * emit the recorded spans, offset into the body, as rectangles. The scratch ranges and passes are
 * shared, so runs must not overlap.
 */
package com.mirafen.pivot;

import com.mirafen.model.CellRef;
import com.mirafen.biff.Range;
import com.mirafen.biff.RangeSet;
import com.mirafen.biff.Region;

final class RecalcEngine {
   /**
    * Set at the start of each run and read by every helper below.
    */
   private CellCondition mode;
   private Worksheet sheet;
   /**
    * Scratch rectangles reused across calls; tmpRangeA also carries the pending merged span in
    * walkPass.
    */
   private Range tmpRangeA = new Range();
   private Range tmpRangeB = new Range();
   MarkerSet markers = new MarkerSet();
   LinkPass forwardPass = new LinkPass(true);
   LinkPass backwardPass = new LinkPass(false);

   void reset() {
   }

   /**
    * An offset of -1 picks the far bound; any other offset counts from the near bound, so offset 3
    * from 10 gives 13.
    */
   private int pickIndex(int startIdx, int minIdx, int maxIdx) {
      return startIdx != -1 ? minIdx + startIdx : maxIdx;
   }

   /**
    * When the condition's isSingle holds, narrows the range to the condition's start and end
    * offsets, reading all four old bounds before writing any of them; rows 10 to 20 with start row
    * 3 and end row -1 become rows 13 to 20.
    */
   private void adjustRange(Range rg) {
      if (this.mode.isSingle()) {
         int minRow = rg.getTop2();
         int maxRow = rg.getBottom();
         int minCol = rg.getLeft();
         int maxCol = rg.getRight();
         rg.setTop2(this.pickIndex(this.mode.getStartRow(), minRow, maxRow));
         rg.setLeft2(this.pickIndex(this.mode.getStartCol(), minCol, maxCol));
         rg.setBottom(this.pickIndex(this.mode.getEndRow(), minRow, maxRow));
         rg.setRight(this.pickIndex(this.mode.getEndCol(), minCol, maxCol));
      }

   }

   private void applyStructural(RangeSet target) {
      if (!this.mode.isHidden()) {
         int bodyRow = this.sheet.getFirstRow();
         // The top-left corner area ends one header row above the first body row, or two when the
         // primary axis has entries; with a bounds top of 0 and a first body row of 5 and two
         // header rows, it covers rows 0 to 3.
         int headerRows = this.sheet.primaryRows().size() <= 0 ? 1 : 2;
         this.tmpRangeA
            .setBounds2(
               this.sheet.getBounds().getTop2(),
               this.sheet.getBounds().getLeft(),
               bodyRow - headerRows,
               this.sheet.getFirstCol() - 1
            );
         // A sheet with no columns left of the body, or no rows above it, gives an invalid area,
         // which is skipped.
         if (!this.tmpRangeA.isInvalid()) {
            this.adjustRange(this.tmpRangeA);
            target.addRegion(this.tmpRangeA);
         }
      }

      // The body area runs from the first body row and column to the bottom right of the bounds.
      if (!this.mode.isEnabled()) {
         this.tmpRangeA
            .setBounds2(
               this.sheet.getFirstRow(),
               this.sheet.getFirstCol(),
               this.sheet.getBounds().getBottom(),
               this.sheet.getBounds().getRight()
            );
         if (!this.tmpRangeA.isInvalid()) {
            this.adjustRange(this.tmpRangeA);
            target.addRegion(this.tmpRangeA);
         }
      }

   }

   private void applyOutline(RangeSet target) {
      // Hidden gives the body only. Enabled gives the full-height strip left of the body plus the
      // strip above the body to its right, and these two do not overlap. Otherwise the whole
      // bounds are added.
      if (this.mode.isHidden()) {
         target.addRange(this.sheet.getFirstRow(), this.sheet.getFirstCol(), this.sheet.getBounds().getBottom(), this.sheet.getBounds().getRight(), null);
      } else if (this.mode.isEnabled()) {
         target.addRange(
            this.sheet.getBounds().getTop2(),
            this.sheet.getBounds().getLeft(),
            this.sheet.getBounds().getBottom(),
            this.sheet.getFirstCol() - 1,
            null
         );
         target.addRange(this.sheet.getBounds().getTop2(), this.sheet.getFirstCol(), this.sheet.getFirstRow() - 1, this.sheet.getBounds().getRight(), null);
      } else {
         target.addRegion(this.sheet.getBounds());
      }

   }

   /**
    * Same as run with no second set, so kind 1 behaves like kind 2 here.
    */
   void applyMode(CellCondition mode, RangeSet out) {
      this.run(mode, out, null);
   }

   /**
    * Dispatches on the condition kind; disabledOut is used only by kind 1 and may be null, and
    * kinds with no match leave both sets unchanged.
    */
   void run(CellCondition m, RangeSet enabledOut, RangeSet disabledOut) {
      this.mode = m;
      // The owner is cast to Worksheet, so the condition must belong to one.
      this.sheet = (Worksheet)this.mode.getOwner();
      switch (this.mode.getKind()) {
         case 1:
            this.runLinks(enabledOut, disabledOut);
            break;
         case 2:
            this.runLinks(enabledOut, null);
            break;
         case 3:
            this.applyOutline(enabledOut);
            break;
         case 4:
            this.applyStructural(enabledOut);
            break;
         case 5:
            CellEntry entry = (CellEntry)this.mode.getTarget();
            RangeSource source = entry.getHolder();
            // An entry without a holder adds nothing; otherwise the range at the entry's own index
            // in the holder's region is added.
            if (source != null) {
               Region r = source.getRegion();
               int index = source.indexOf(entry);
               enabledOut.addRegion(r.rangeAt(index));
            }
            break;
         case 6:
            SpillRange spill = this.sheet.secondaryRows();
            Range range = spill.getRange();
            // Only a range of several rows with fewer entries than columns leaves a tail: with
            // columns 2 to 9 and 3 entries, columns 5 to 9 of the top row are added.
            if (range.getRowCount() > 1 && spill.size() < range.getColumnCount()) {
               this.tmpRangeA
                  .setBounds2(range.getTop2(), range.getLeft() + spill.size(), range.getTop2(), range.getRight());
               this.adjustRange(this.tmpRangeA);
               enabledOut.addRegion(this.tmpRangeA);
            }
            break;
         case 16:
            Region region = this.sheet.getRangeSource(this.mode.getLevel()).getRegion();
            int rangeCount = region.size();
            if (rangeCount <= 0) {
               break;
            }

            int range_type = this.mode.getOffset();
            // An offset of exactly 8 selects the last range alone, and an offset of 0 selects the
            // single range only when there is just one.
            if (range_type == 8) {
               enabledOut.addRegion(region.rangeAt(rangeCount - 1));
               break;
            }

            if (range_type == 0) {
               if (rangeCount != 1) {
                  break;
               }

               enabledOut.addRegion(region.rangeAt(0));
               break;
            }

            // Otherwise bit 1 decides the first range, bits 2 and 4 alternate for the middle ones,
            // and bit 8 together with the current bit decides the last. With offset 3 and four
            // ranges, ranges 0 and 1 are added: bit 1 adds range 0, bit 2 adds range 1, bit 4
            // skips range 2, and the last is skipped because bit 8 is absent.
            boolean isOdd = (range_type & 1) != 0;
            boolean useRow = false;

            for(int i = 1; i < rangeCount; ++i) {
               if (isOdd) {
                  enabledOut.addRegion(region.rangeAt(i - 1));
               }

               isOdd = (range_type & (useRow ? 4 : 2)) != 0;
               useRow = !useRow;
            }

            if (isOdd && (range_type & 8) != 0) {
               enabledOut.addRegion(region.rangeAt(rangeCount - 1));
            }
            break;
         case 17:
            RangeSource target = this.sheet.getRangeSource(this.mode.getLevel());
            // Only a range source with no entries gives output.
            if (target.size() != 0) {
               break;
            }

            // A condition that is not enabled adds the cell rules' range, and one that is not
            // hidden adds the source's own range; both may be added.
            if (!this.mode.isEnabled()) {
               enabledOut.addRegion(this.sheet.cellRules().getRange());
            }

            if (!this.mode.isHidden()) {
               enabledOut.addRegion(target.getRange());
            }
      }

   }

   private void runLinks(RangeSet enabledOut, RangeSet disabledOut) {
      SpillRange primary = this.sheet.primaryRows();
      SpillRange secondary = this.sheet.secondaryRows();
      PivotTable cells = this.sheet.frameRows();
      int i;

      // Every entry of both axes and every frame chain starts from a reset state before the passes
      // read them.
      for (i = 0; i < primary.size(); i++) {
         CellEntry entry = primary.getEntry(i);
         entry.resetState();
      }

      for (i = 0; i < secondary.size(); i++) {
         CellEntry entry = secondary.getEntry(i);
         entry.resetState();
      }

      for (i = 0; i < cells.size(); i++) {
         cells.getChain(i).resetState();
      }

      i = this.mode.getCount();

      // Any child that fails to validate against the sheet ends the run with both sets unchanged,
      // before any pass is built.
      while (i-- > 0) {
         if (!this.mode.getChild(i).validateSheet(this.sheet)) {
            return;
         }
      }

      // hitCount counts how many of the three sources found something: a marker with its sign bit,
      // or a pass with more than its terminal link.
      int hitCount = 0;
      if (this.markers.scan(disabledOut != null)) {
         hitCount++;
      }

      if (this.forwardPass.compute(disabledOut != null)) {
         hitCount++;
      }

      if (this.backwardPass.compute(disabledOut != null)) {
         hitCount++;
      }

      // A missing mark on any relevant frame chain suppresses all output. With kind 2 the second
      // set is null, so every call aimed at it adds nothing.
      try {
         if (!this.markers.hasMiss()) {
            // Enabled with exactly one source walks that source into the first set; with more
            // sources, everything goes to the second set.
            if (this.mode.isEnabled()) {
               if (hitCount == 1) {
                  if (this.forwardPass.hasLinks()) {
                     this.walkPass(enabledOut, disabledOut, this.forwardPass);
                  } else if (this.backwardPass.hasLinks()) {
                     this.walkPass(enabledOut, disabledOut, this.backwardPass);
                  } else {
                     this.markers.mark(enabledOut, disabledOut);
                  }
               } else {
                  this.markers.mark(disabledOut, disabledOut);
                  this.walkPassLinks(disabledOut, this.backwardPass, true);
                  this.walkPassLinks(disabledOut, this.forwardPass, true);
               }
            } else if (!this.mode.isHidden() && hitCount <= 1) {
               if (this.markers.hasHit()) {
                  this.markers.mark(enabledOut, disabledOut);
                  this.walkPassLinks(disabledOut, this.backwardPass, true);
                  this.walkPassLinks(disabledOut, this.forwardPass, true);
                  this.emitCrossLinks(enabledOut, disabledOut);
               } else if (this.forwardPass.hasLinks()) {
                  this.walkPass(enabledOut, disabledOut, this.forwardPass);
               } else if (this.backwardPass.hasLinks()) {
                  this.walkPass(enabledOut, disabledOut, this.backwardPass);
               }
            } else {
               // The remaining cases send markers and spans to the second set and cross rectangles
               // to the first.
               this.markers.mark(disabledOut, disabledOut);
               this.walkPassLinks(disabledOut, this.backwardPass, true);
               this.walkPassLinks(disabledOut, this.forwardPass, true);
               this.emitCrossLinks(enabledOut, disabledOut);
            }
         }
      } finally {
         // The passes and markers are cleared even when emitting throws; clear relies on compute
         // having added at least the terminal link.
         this.forwardPass.clear();
         this.backwardPass.clear();
         this.markers.reset();
      }

   }

   /**
    * Backward-pass ranges have their axes swapped by transpose; every range is then offset by the
    * first body row and column and narrowed.
    */
   private void emitRange(boolean forward, RangeSet out, Range range) {
      if (!forward) {
         range.transpose();
      }

      range.shift(this.sheet.getFirstRow(), this.sheet.getFirstCol());
      this.adjustRange(range);
      out.addRegion(range);
   }

   /**
    * Merges spans into one pending rectangle held in tmpRangeA. The first span is stored; a
    * following span on the same rows that starts just right of it extends it, unless the condition
    * is negated; any other span emits the pending one and takes its place. With pending rows 2 to
    * 4 and columns 0 to 3, a span on rows 2 to 4 from column 4 to 6 widens it to column 6.
    */
   private Range emitLinked(boolean forward, RangeSet negOut, Range pending, Link link, Range scratch) {
      if (pending == null) {
         pending = this.tmpRangeA;
         link.storeRange(pending);
      } else if (!this.mode.isNegated() && link.extendRange(pending)) {
         ;
      } else {
         this.emitRange(forward, negOut, pending);
         link.storeRange(pending);
      }

      return pending;
   }

   /**
    * Emits one pass into posOut. Spans are taken round-robin, one per link per round, until a
    * round yields none, so adjacent spans of consecutive links can merge. The terminal link's
    * spans join only when the condition is not enabled. The spans of inactive links and the
    * markers go to negOut afterwards.
    */
   private void walkPass(RangeSet posOut, RangeSet negOut, LinkPass pass) {
      boolean keepTerminal = !this.mode.isEnabled();
      Link link = pass.linkAt(0);
      boolean forward = pass.isForward();
      Range pending = null;

      int i = pass.linkCount();

      // The links form a ring of linkCount members, so linkCount steps rewind each link once and
      // return to the first.
      while (i-- > 0) {
         link.rewind();
         link = link.next();
      }

      boolean progress = true;

      while (progress) {
         progress = false;

         for (i = pass.linkCount(); i-- > 0; link = link.next()) {
            if (link.isActive() && (keepTerminal || !link.isTerminal()) && link.nextSpan()) {
               progress = true;
               pending = this.emitLinked(forward, posOut, pending, link, this.tmpRangeA);
            }
         }
      }

      if (pending != null) {
         this.emitRange(forward, posOut, pending);
      }

      this.walkPassLinks(negOut, pass, false);
      this.markers.mark(negOut, negOut);
   }

   /**
    * Emits every recorded span of each non-terminal link, or only of the inactive ones when
    * includeActive is false; a null set, or a pass holding only its terminal link, adds nothing.
    */
   private void walkPassLinks(RangeSet dirtyOut, LinkPass pass, boolean includeActive) {
      if (dirtyOut != null && pass.hasLinks()) {
         boolean forward = pass.isForward();
         Link link = pass.linkAt(0);
         int i = pass.linkCount();

         while (i-- > 0) {
            if ((includeActive || !link.isActive()) && !link.isTerminal()) {
               // Each span goes through tmpRangeB, leaving the pending range in tmpRangeA
               // untouched.
               for (link.rewind(); link.nextSpan(); this.emitRange(forward, dirtyOut, this.tmpRangeB)) {
                  link.storeRange(this.tmpRangeB);
               }
            }

            link = link.next();
         }
      }
   }

   /**
    * Adds each row span of the forward terminal link crossed with each column span of the backward
    * terminal link, offset into the body; an enabled condition adds none.
    */
   private void emitCrossLinks(RangeSet enabledOut, RangeSet disabledOut) {
      Link rowsLink = this.forwardPass.lastLink();
      Link colsLink = this.backwardPass.lastLink();
      rowsLink.rewind();

      while (rowsLink.nextSpan()) {
         int top = rowsLink.currentA() + this.sheet.getFirstRow();
         int bottom = rowsLink.currentB() + this.sheet.getFirstRow();
         if (!this.mode.isEnabled()) {
            colsLink.rewind();

            while (colsLink.nextSpan()) {
               int left = colsLink.currentA() + this.sheet.getFirstCol();
               int right = colsLink.currentB() + this.sheet.getFirstCol();
               enabledOut.addRange(top, left, bottom, right, null);
            }
         }
      }

   }

   /**
    * Ring of links for one axis: compute rebuilds it from the sheet, the walkers read it, and
    * clear empties it. The ForwardLink, DownwardLink and RowSpanLink instances are kept and reused
    * on each compute.
    */
   private final class LinkPass {
      private boolean forward;
      private SpillRange axis;
      private int linkCount;
      private Link[] links;
      private RecalcEngine.ForwardLink forwardLink;
      private RecalcEngine.DownwardLink downwardLink;
      private RecalcEngine.RowSpanLink rowSpanLink;

      boolean compute(boolean dirtyLog) {
         // The forward pass walks the primary axis and the backward pass walks the secondary one;
         // the other axis's default size bounds the terminal link's spans.
         this.axis = this.forward
            ? RecalcEngine.this.sheet.primaryRows()
            : RecalcEngine.this.sheet.secondaryRows();
         SpillRange other = this.forward
            ? RecalcEngine.this.sheet.secondaryRows()
            : RecalcEngine.this.sheet.primaryRows();
         this.rowSpanLink.reserve(other.defaultSize());
         this.linkCount = 0;

         for (int i = 0; i < this.axis.size(); i++) {
            CellEntry entry = this.axis.getEntry(i);
            if (entry.isActive()) {
               ++this.linkCount;
            }
         }

         // Room is kept for a downward link and a terminal link; the length doubles until it fits,
         // so 4 becomes 8 for five active entries.
         if (this.links.length < this.linkCount + 2) {
            int newLen = this.links.length;

            while(newLen < this.linkCount + 2) {
               newLen *= 2;
            }

            this.links = new Link[newLen];
         }

         Link prev = null;
         int k = 0;

         for(int pos = 0; pos < this.axis.size() && k < this.linkCount; ++pos) {
            CellEntry entry = this.axis.getEntry(pos);
            if (entry.isActive()) {
               // Block entries reuse the pass's single ForwardLink, while other entries each get a
               // new CellLink; each init hooks the previous link to the new one.
               if (entry.isBlock()) {
                  RecalcEngine.CellLink clink = this.forwardLink;
                  this.links[k++] = this.forwardLink;
                  clink.init(entry, pos, this.linkCount, prev);
                  prev = clink;
               } else {
                  RecalcEngine.CellLink clink = RecalcEngine.this.new CellLink();
                  this.links[k++] = clink;
                  clink.init(entry, pos, this.linkCount, prev);
                  prev = clink;
               }
            }
         }

         // An open start on the forward pass, or an open end on the backward pass, appends a
         // DownwardLink.
         if (this.forward ? RecalcEngine.this.mode.isStartsOpen() : RecalcEngine.this.mode.isEndsOpen()) {
            this.downwardLink.init(this.linkCount, prev);
            this.links[this.linkCount++] = this.downwardLink;
            prev = this.downwardLink;
         }

         int itemCount = this.axis.itemCount();
         if (this.linkCount != 0) {
            // Closes the ring so the advance loops below can keep stepping through next().
            prev.setNext(this.links[0]);

            // every link in front of the last unflagged one is switched off
            for(k = this.linkCount; k-- > 0; ) {
               if (!this.links[k].isFlagged()) {
                  while (k-- > 0) {
                     this.links[k].setActive(false);
                  }
               }
            }

            // The terminal link records a position when the action bits left after all links
            // include bit 2 for a flagged condition, or bit 1 otherwise.
            int mask = RecalcEngine.this.mode.isFlagged() ? 2 : 1;
            Link link = this.links[0];

            for(int pos = 0; pos < itemCount; ++pos) {
               CellSpan spanTester = this.axis.getItem(pos);
               // Each position starts with action bits 13 (1, 4 and 8), and every link in ring
               // order may set or clear bits; bit 16 makes the terminal link start a fresh span.
               int nextAction = 13;

               for(int j = this.linkCount; j-- > 0; link = link.next()) {
                  nextAction = link.advance(nextAction, pos, spanTester);
               }

               if ((nextAction & mask) != 0) {
                  this.rowSpanLink.advanceTo(pos, (nextAction & 16) != 0);
               } else {
                  this.rowSpanLink.closeSpan(pos);
               }
            }

            // Spans still open are written to end at the last item.
            for(k = this.linkCount; k-- > 0; link = link.next()) {
               link.flushSpan(itemCount);
            }
            // The terminal link is spliced in after the last link and, further down, linked back
            // to the first, so the ring stays a single loop.
            this.links[this.linkCount - 1].setNext(this.rowSpanLink);
         } else {
            // With no links, the terminal link opens one span at position 0, which the flush below
            // extends over the whole default size.
            this.rowSpanLink.advanceTo(0, RecalcEngine.this.mode.isNegated());
         }

         this.links[this.linkCount++] = this.rowSpanLink;
         this.rowSpanLink.setNext(this.links[0]);
         // The terminal link's open span ends at the axis's default size rather than at its item
         // count.
         this.rowSpanLink.flushSpan(this.axis.defaultSize());
         return this.hasLinks();
      }

      /**
       * Requires a preceding compute, which always leaves the terminal link as the last entry;
       * links are unhooked and their slots nulled from the end.
       */
      void clear() {
         this.axis = null;

         do {
            this.links[--this.linkCount].unlink();
            this.links[this.linkCount] = null;
         } while(this.linkCount > 0);

      }

      boolean isForward() {
         return this.forward;
      }

      /**
       * The terminal link is always present, so more than one link means something else was found.
       */
      boolean hasLinks() {
         return this.linkCount > 1;
      }

      int linkCount() {
         return this.linkCount;
      }

      Link linkAt(int index) {
         return this.links[index];
      }

      Link lastLink() {
         return this.rowSpanLink;
      }

      LinkPass(boolean forward) {
         this.links = new Link[4];
         this.forwardLink = RecalcEngine.this.new ForwardLink();
         this.downwardLink = RecalcEngine.this.new DownwardLink();
         this.rowSpanLink = RecalcEngine.this.new RowSpanLink();
         this.forward = forward;
      }
   }

   /**
    * Base of the ring members: each link records spans of consecutive item positions that share
    * the same pair of other-axis offsets, then replays them through nextSpan. Recording uses the
    * start and end fields as the open span and replaying overwrites them, so replay must follow
    * recording.
    */
   private abstract class Link {
      // recorded spans, four ints each: start position, start offset, end position, end offset
      private int[] spans = new int[32];
      private int spanCount;
      private int readPos;
      private Link next;
      private boolean open;
      private int startPos;
      private int startOther;
      private int endOther;
      private int endPos;
      private boolean active;
      private boolean flagged;

      /**
       * Clears the recorded spans and the open span, and hooks this link after prev when prev is
       * given.
       */
      void setup(boolean active, boolean flagged, Link prev) {
         this.endPos = -1;
         this.startPos = -1;
         this.spanCount = 0;
         this.readPos = 0;
         this.open = false;
         this.active = active;
         this.flagged = flagged;
         if (prev != null) {
            prev.next = this;
         }

      }

      void setNext(Link next) {
         this.next = next;
      }

      final Link next() {
         return this.next;
      }

      void unlink() {
         this.next = null;
      }

      boolean isTerminal() {
         return false;
      }

      /**
       * Grows by a single doubling, which is enough because spans are reserved four ints at a time
       * and the length stays a multiple of four; returns the first reserved slot.
       */
      private int reserve(int count) {
         if (this.spanCount + count > this.spans.length) {
            int[] tmp = new int[this.spans.length * 2];
            System.arraycopy(this.spans, 0, tmp, 0, this.spans.length);
            this.spans = tmp;
         }

         int pos = this.spanCount;
         this.spanCount += count;
         return pos;
      }

      /**
       * Records the open span as ending one before pos: a span opened at 3 and written at 7 covers
       * positions 3 to 6.
       */
      private void writeSpan(int pos) {
         int idx = this.reserve(4);
         this.spans[idx++] = this.startPos;
         this.spans[idx++] = this.startOther;
         this.spans[idx++] = this.endPos = pos - 1;
         this.spans[idx++] = this.endOther;
      }

      /**
       * An open span continues while the offsets stay the same; different offsets write it and
       * start a new one at pos. force ends the open span first, so even equal offsets start a new
       * span.
       */
      final void addSpan(int pos, int sx, int sy, boolean force) {
         if (force && this.open) {
            this.closeSpan(pos);
         }

         if (this.open) {
            if (sx != this.startOther || sy != this.endOther) {
               this.writeSpan(pos);
               this.startPos = pos;
               this.startOther = sx;
               this.endOther = sy;
            }
         } else {
            this.startPos = pos;
            this.startOther = sx;
            this.endOther = sy;
            this.open = true;
         }

      }

      final void closeSpan(int pos) {
         if (this.open) {
            this.writeSpan(pos);
            this.open = false;
         }

      }

      /**
       * Unlike closeSpan, this leaves the span marked open.
       */
      final void flushSpan(int pos) {
         if (this.open) {
            this.writeSpan(pos);
         }

      }

      /**
       * The base returns 0, clearing every bit; the terminal link keeps this behaviour but is
       * never advanced in the item loop.
       */
      public int advance(int action, int pos, CellSpan spanTester) {
         return 0;
      }

      final boolean isActive() {
         return this.active;
      }

      public void setActive(boolean flag) {
         this.active = flag;
      }

      public final boolean isFlagged() {
         return this.flagged;
      }

      /**
       * After nextSpan, these give the replayed span's first and last positions.
       */
      final int currentA() {
         return this.startPos;
      }

      final int currentB() {
         return this.endPos;
      }

      /**
       * Widens range to this span's end offset when the span starts one column right of it and
       * covers the same rows.
       */
      final boolean extendRange(Range range) {
         if (range.getRight() == this.startOther - 1
            && range.getTop2() == this.startPos
            && range.getBottom() == this.endPos) {
            range.setRight(this.endOther);
            return true;
         } else {
            return false;
         }
      }

      final void storeRange(Range range) {
         range.setBounds2(this.startPos, this.startOther, this.endPos, this.endOther);
      }

      final void rewind() {
         this.readPos = 0;
      }

      final boolean nextSpan() {
         if (this.readPos < this.spanCount) {
            this.startPos = this.spans[this.readPos++];
            this.startOther = this.spans[this.readPos++];
            this.endPos = this.spans[this.readPos++];
            this.endOther = this.spans[this.readPos++];
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Terminal link of each ring: its spans always cover other-axis offsets 0 to span - 1, and the
    * pass records a position in it when the combined action bits allow.
    */
   private final class RowSpanLink extends RecalcEngine.Link {
      private int span;

      private RowSpanLink() {
         super();
      }

      /**
       * Restarts the link with no predecessor; span is the other axis's default size.
       */
      void reserve(int span) {
         super.setup(true, true, null);
         this.span = span;
      }

      void advanceTo(int pos, boolean trailing) {
         this.addSpan(pos, 0, this.span - 1, trailing);
      }

      @Override
      boolean isTerminal() {
         return true;
      }
   }

   /**
    * CellLink variant shared by block entries; when its CellLink test fails it clears bits 1 and
    * 4.
    */
   private final class ForwardLink extends RecalcEngine.CellLink {
      private boolean forward;

      private ForwardLink() {
         super();
      }

      @Override
      void init(CellEntry entry, int index, int count, RecalcEngine.Link prev) {
         super.init(entry, index, prev, 5);
         // forward holds only when this is the sole active entry and the condition is open at the
         // start, for holder mode 1, or at the end for any other mode.
         this.forward = count == 1
            && (entry.getHolder().getMode() != 1 ? RecalcEngine.this.mode.isEndsOpen() : RecalcEngine.this.mode.isStartsOpen());
      }

      @Override
      public int advance(int action, int pos, CellSpan spanTester) {
         // Unless forward is set, positions whose span column lies past this link's index use the
         // CellLink test.
         if (!this.forward && this.getIndex() < spanTester.getSpanCol()) {
            action = super.advance(action, pos, spanTester);
         } else {
            // Otherwise no span is recorded; an active item at the index clears bit 1 only when
            // forward is set, and an inactive one clears bits 1 and 4.
            this.closeSpan(pos);
            if (spanTester.itemAt(this.getIndex()).isActive()) {
               if (this.forward) {
                  action &= -2;
               }
            } else {
               action &= -6;
            }
         }

         return action;
      }
   }

   private final class DownwardLink extends RecalcEngine.Link {
      int dir;

      private DownwardLink() {
         super();
      }

      void init(int count, RecalcEngine.Link prev) {
         super.setup(true, true, prev);
         // dir is the bit cleared on a miss: bit 1 when this is the only link, and none otherwise.
         this.dir = count != 0 ? 0 : 1;
      }

      @Override
      public int advance(int action, int pos, CellSpan spanTester) {
         // With bit 4 set at a position whose span column is 0, records a span of negative offsets
         // from -max(countItems, 1) to -1, which lands before the body once offset; 3 items give
         // -3 to -1.
         if ((action & 4) != 0 && spanTester.getSpanCol() == 0) {
            boolean neg = RecalcEngine.this.mode.isNegated();
            this.addSpan(pos, -Math.max(spanTester.countItems(), 1), -1, neg);
            // A negated condition forces a fresh span and passes bit 16 on to the terminal link.
            if (neg) {
               action |= 16;
            }

            return action | 1;
         } else {
            this.closeSpan(pos);
            return action & ~this.dir;
         }
      }
   }

   /**
    * Link for one active axis entry: at each position it tests whether the item at its index is
    * active and whether its entry's state bits allow the item's kind. If so, it records a span of
    * offsets counted back from the item count.
    */
   private class CellLink extends RecalcEngine.Link {
      private int flags;
      private int index;
      private int clearMask;
      private boolean wasInside;

      private CellLink() {
         super();
      }

      /**
       * The link is active only with flag 31 set, and flagged only when the entry is also
       * secondary; clear_mask holds the bits cleared when the test fails.
       */
      void init(CellEntry entry, int index, RecalcEngine.Link prev, int clear_mask) {
         boolean flag = entry.hasFlag((short)31);
         super.setup(flag, flag && entry.isSecondary(), prev);
         this.index = index;
         this.flags = entry.getStateBits();
         this.clearMask = clear_mask;
         this.wasInside = false;
      }

      void init(CellEntry entry, int index, int count, RecalcEngine.Link prev) {
         // Plain cell links clear bit 1 on a failed test, or bits 1 and 8 when the condition is
         // not flagged.
         this.init(entry, index, prev, RecalcEngine.this.mode.isFlagged() ? 1 : 9);
      }

      @Override
      public int advance(int action, int pos, CellSpan spanTester) {
         boolean ena = RecalcEngine.this.mode.isLocked();
         boolean isSecond = spanTester.isLocked();
         short kind = spanTester.getKind();
         int x0 = spanTester.getSpanCol();
         int y0 = spanTester.getRow();
         // checkFlag marks the link just before the span column when the item has a kind or the
         // condition is locked; the state bit tested is then the item's kind instead of bit 0.
         int checkFlag = this.index == x0 - 1 && (kind != 0 || ena) ? 1 : 0;
         // When the index is below getRow(), the inside value of the previous position carries
         // over.
         boolean inside = this.index >= y0 ? this.index < x0 && spanTester.itemAt(this.index).isActive() : this.wasInside;
         // A locked condition fails on an unlocked tester.
         int result = ena && !isSecond || !inside || (this.flags & 1 << (checkFlag != 0 ? kind : (short)0)) == 0 ? 0 : 1;
         // A span is recorded only while bit 1 or 8 is set. The offsets run from index -
         // countItems to -1 at the checkFlag link, and are otherwise a single offset: index 2 with
         // 5 items gives -3.
         if (result != 0 && (action & 9) != 0 && this.index < x0 && (!ena || isSecond && this.index >= y0)) {
            int start = spanTester.countItems();
            boolean neg = RecalcEngine.this.mode.isNegated() && y0 <= this.index;
            this.addSpan(pos, this.index - start, checkFlag != 0 ? -1 : this.index - start, neg);
            // Bits 1 and 2 are raised for the later links and the terminal link.
            action |= 3;
            if (neg) {
               action |= 16;
            }
         } else {
            this.closeSpan(pos);
            // A locked tester loses bit 1 when nothing is recorded.
            if (isSecond) {
               action &= -2;
            }
         }

         // Bit 8 survives only on a locked tester or with a flagged condition.
         if (isSecond || RecalcEngine.this.mode.isFlagged()) {
            ;
         } else {
            action &= -9;
         }

         this.wasInside = inside;
         // inside is kept for the next position, and a failed test also clears the link's mask
         // bits.
         return result != 0 ? action : action & ~this.clearMask;
      }

      int getIndex() {
         return this.index;
      }
   }

   /**
    * Marks taken from the sheet's frame chains: scan records each chain's bits and the hit and
    * miss flags, and mark later turns chains with the low bit into single cells, so mark must
    * follow scan on the same sheet.
    */
   private final class MarkerSet {
      private boolean anyHit;
      private boolean hitFirst;
      private boolean anyMiss;
      // per chain: the low bit and the sign bit of its flag bits, or 0
      private int[] marks = new int[4];

      boolean scan(boolean dirtyLog) {
         this.anyMiss = false;
         this.hitFirst = false;
         this.anyHit = false;
         PivotTable cells = RecalcEngine.this.sheet.frameRows();
         int size = cells.size();
         // The array doubles until it holds every chain.
         if (this.marks.length < size) {
            int new_size = this.marks.length;

            while(new_size < size) {
               new_size *= 2;
            }

            this.marks = new int[new_size];
         }

         for(int i = 0; i < size; ++i) {
            FormulaChain cell = cells.getChain(i);
            int mark = 0;
            if (cell.isRelevant()) {
               if (cell.hasFlag((short)0)) {
                  PivotItem header = cell.getPendingCell();
                  // A chain is skipped when its pending cell is unselected or, when it has none,
                  // when the chain is disabled.
                  boolean skipped = header != null ? !header.isSelected() : !cell.isEnabled();
                  if (!skipped) {
                     mark = cell.getFlagBits() & -2147483647;
                  }
               }

               // Any relevant chain left with no mark counts as a miss, which suppresses all link
               // output in runLinks; irrelevant chains never count.
               if (mark != 0) {
                  this.anyHit = true;
                  if ((mark & -2147483648) != 0) {
                     this.hitFirst = true;
                  }
               } else {
                  this.anyMiss = true;
               }
            }

            this.marks[i] = mark;
         }

         // Reports only whether some mark had its sign bit set.
         return this.hitFirst;
      }

      void reset() {
      }

      boolean hasHit() {
         return this.hitFirst;
      }

      boolean hasMiss() {
         return this.anyMiss;
      }

      void mark(RangeSet posOut, RangeSet negOut) {
         if (this.anyHit) {
            PivotTable cells = RecalcEngine.this.sheet.frameRows();

            for(int i = 0; i < cells.size(); ++i) {
               int mark = this.marks[i];
               // Sign-bit marks go to posOut and the others to negOut; a null set skips them, and
               // each cell is added one column right of the chain's reference.
               RangeSet out = (mark & -2147483648) == 0 ? negOut : posOut;
               if (out != null && (mark & 1) != 0) {
                  CellRef ref = cells.getItemList().get(i);
                  out.addRange(ref.getRow(), ref.getColumn() + 1, ref.getRow(), ref.getColumn() + 1, null);
               }
            }
         }

      }
   }
}
