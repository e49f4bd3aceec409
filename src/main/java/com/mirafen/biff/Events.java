package com.mirafen.biff;

import java.awt.Point;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.cursors.PopupModel;
import com.mirafen.cursors.SheetComponent;
import com.mirafen.ui.PointerAction;
import com.mirafen.grid.PrintSource;
import com.mirafen.grid.GridController;
import com.mirafen.grid.SelectionModel;

public class Events
    extends AbstractArray
{

   /**
    * Tool handler for a drop-down list that falls back to the drag tool when no other tool is hit.
    */
   public static class Dispatcher
        extends GridController
    {

        protected DragTool drag;

       /**
        * Overrides the tool search to select the drag tool.
        */
        @Override
        protected boolean pickTool(PointerAction[] tools)
        {
            boolean found = super.pickTool(tools);
            // The drag tool is tried only after the base search fails, so other tools win.
            if (!found)
                if (drag.hitTest())
                {
                    tools[0] = drag;
                    found = true;
                }
            return found;

        }

        public Dispatcher(SelectionModel model)
        {
            super(model);
            drag = new DragTool(this);
        }
    }

    /**
     * Tracks hover over the drop list and selects on release.
     */
    public static class DragTool
        extends PointerAction
    {

        com.mirafen.textlayout.ClipRect clip = new com.mirafen.textlayout.ClipRect();

        @Override
        public
            boolean
            release()
        {
            ((Listener)getSelectionModel()).select(currentX(), currentY());
            return true;
        }

        @Override
        public
            boolean
            drag()
        {
            ((Listener)getSelectionModel()).track(currentX(), currentY());
            return true;
        }

        @Override
        public
            boolean
            tracksHover()
        {
            return true;
        }

        @Override
        public
            boolean
            hitTest()
        {
            handler.getSelectionModel().fillBounds(clip);
            // The y coordinate is shifted by clip.top before the test.
            return clip.contains(currentX(), currentY() + clip.top);
        }

        DragTool(Dispatcher dropList)
        {
            super(dropList, (short)12, false);
        }

    }

    /**
     * Selection model for the drop list window; items are 1-based and current 0 means none
     * highlighted.
     */
    public static class Listener
        extends SelectionModel
    {
        protected CellEditor.DropDownButton button;

        com.mirafen.textlayout.ClipRect clip = new com.mirafen.textlayout.ClipRect();

        com.mirafen.textlayout.CellFormat format;

        int current = 0;

        int itemHeight = 0;

        int spacing;

        Dispatcher dispatcher;

        public void initLayout()
        {
            CollationSource value = getCollationSource();
            com.mirafen.textlayout.SizeProvider sizer = createPainter();

            String source = FormulaCodec.toText(value.getValue());
            format.set(160, false, false, false, false, false, false, 5,source, 0  );
            sizer.applyFormat(format, button.getPixelScale(), 100);
            // One pixel is taken off the line height so items sit tight.
            itemHeight = sizer.getLineHeight() - 1;
            disposePainter(sizer);

            current = getEditorState().getCurrentCount();
            try
            {
                // A spacing of -1 becomes 1; any failure while reading it leaves spacing
                // unchanged.
                spacing = button.itemFormat.getColor().getIndex();
                if( spacing == -1)
                    spacing = 1;
            }
            catch(Throwable thrown) {}
        }

        public void close()
        {
            button.commitPending();
            destroy();
        }

        com.mirafen.textlayout.SizeProvider createPainter()
        {
            return button.grid.getView().obtainGraphics();
        }

        void disposePainter(com.mirafen.textlayout.SizeProvider sizer)
        {
            button.grid.getView().releaseGraphics(sizer);
        }

        SelectionState getEditorState()
        {
            return (SelectionState)getModel();
        }

        public int getTotalHeight()
        {
            return getEditorState().getMaxCount() * getItemHeight();
        }

        public int getItemHeight()
        {
            return itemHeight;
        }

        /**
         * Shows the drop line count, or fewer when fewer items exist, but never zero when the list
         * is empty.
         */
        public int getVisibleCount()
        {
            int count = getEditorState().getLength();
            int size = getEditorState().getMaxCount();
            if (size < count)
            {
                count = size;
                if (count==0)
                    count = 1;
            }
            return count;
        }

        @Override
        public
            com.mirafen.textlayout.TextLayoutBase getTextMeasure()
        {
            return button.grid.getView().getTextMeasure();
        }

        /**
         * Maps event location in screen pixels to an item in the drop window.
         * @param row event row to map.
         * @return the 1-based item index, clamped to the item count.
         */
        public
            int
            itemAt(int row)
        {
            // Pixel rows map to 1-based items; e.g. row 35 with 16 px items is item 3; an empty
            // list can give 0.
            int index = (row / getItemHeight() + 1);
            if (index<1)
                index = 1;
            else
            if (index > getEditorState().getMaxCount())
                index = getEditorState().getMaxCount();
            return index;
        }

        /**
         * Returns the scroll location that keeps the current item at the top of the list box.
         * @return returns location for scrolling window at current position
         */
        public Point getScrollPosition()
        {
            return new Point(0, (current - 1) * getItemHeight());
        }

        public int getPreferredHeight()
        {
            return getVisibleCount() * getItemHeight();
        }

        /** the controller that hands the popup's mouse to the drag tool */
        public void setDispatcher(Dispatcher dispatcher)
        {
            this.dispatcher = dispatcher;
        }

        /** the height of all items */
        public int getHeight()
        {
            return getTotalHeight();
        }

        /** the height of the visible part of the list */
        public int getViewHeight()
        {
            return getPreferredHeight();
        }

        /** the width the widest item needs, with the 7 px inset on both sides */
        public int getViewWidth()
        {
            com.mirafen.textlayout.SizeProvider sizer = createPainter();
            int width = 0;
            try
            {
                sizer.applyFormat(button.itemFormat, button.getPixelScale(), 100);
                for (int i = 1, n = getEditorState().getMaxCount(); i <= n; i++)
                    width = Math.max(width, sizer.getTextWidth(getEditorState().getRangeFor(i, true)));
            }
            finally
            {
                disposePainter(sizer);
            }
            return width + 14;
        }

        /** the scroll position that shows the current item at the top */
        public Point getViewPosition()
        {
            return getScrollPosition();
        }

        /** the popup was closed without a pick: the button's action ends */
        public void popupClosed()
        {
            button.active = false;
            if (button.callback != null)
                button.callback.finished();
        }

        /**
         * Selects the item under the cursor and closes the drop window.
         * Called when user clicks inside the drop window.
         * @param x coordinate of cursor or touch in pixels.
         * @param y coordinate of cursor or touch in pixels.
         */
        public void select(int x, int y)
        {
            // a control in mode 6 (a list rule's drop-down) writes the picked item's text, any
            // other its number (as EditorBinding.updateValue does)
            if (getEditorState().getMode() == 6)
                getEditorState().refreshObject(itemAt(y), true);
            else
                getEditorState().setCurrentCount(itemAt(y), true);
            setVisible(false);
            button.active = false;
            ((SheetComponent)button.grid.getComponent()).getContainer().requestFocus();
            if( button.callback != null )
                button.callback.finished();
        }

        /**
         * Highlights the item under the cursor without ending the edit.
         * @param x coordinate of cursor or touch in pixels.
         * @param y coordinate of cursor or touch in pixels.
         */
        public void track(int x, int y)
        {
            int index = itemAt(y);
            // Repaints only when the highlighted item changes.
            if( index != current)
            {
                refreshView();
                current = index;
            }
        }

        @Override
        public void paintContent(com.mirafen.textlayout.SizeProvider sizer,
                      int x, int y, int width, int height)
        {

            sizer.setBackground(1);
            sizer.setForeground(spacing);
            int size = getEditorState().getMaxCount();
            for( int row=1; row <= size; row++ )
                paintItem(sizer, row, x, width, button.itemFormat);
            // The highlighted item is painted last, over the plain item, with a 1 px narrower
            // width.
            if( current > 0 && size > 0 )
            {
                sizer.setBackground(74);
                sizer.setForeground(73);
                paintItem(sizer, current, x, width - 1, format);
            }

            super.paintContent(sizer, x, y, width, height);

        }

        void paintItem(com.mirafen.textlayout.SizeProvider sizer, int index,
                               int left, int width,
                               com.mirafen.textlayout.CellFormat format)
        {
            clip.set(left, (index - 1) * getItemHeight(), width, getItemHeight());
            sizer.setClip(left, (index - 1) * getItemHeight(), width, getItemHeight());
            // Text starts 7 px in from the item's left edge.
            clip.left += 7;
            sizer.applyFormat(format, button.getPixelScale(), 100);

            sizer.drawText(getEditorState().getRangeFor(index, true), clip, 0L);
        }

        public Listener(CellEditor.DropDownButton cell, PrintSource source)
        {
            super(cell.getState(), source);
            // the list lays its items out with the collation of the window it drops down from
            if (source.getSource() == null)
                source.setSource(cell.grid.getView().getCollationSource());
            format = new com.mirafen.textlayout.CellFormat(source);
            button = cell;
            initLayout();
            // a button that has no font of its own draws its items in the one laid out here
            if (button.itemFormat == null)
                button.itemFormat = format;
            com.mirafen.textlayout.CellFormat painter = button.itemFormat;
            // The highlight format copies the item format; initLayout ran first with the temporary
            // format.
            format = new com.mirafen.textlayout.CellFormat(painter);
            format.setHighlighted(true);

        }

    }

    transient
        Listener
        listener;

    transient
        Dispatcher
        handler;

    public Events(Listener listener, Dispatcher handler)
    {
        bind(listener, handler);
    }

    protected void bind(Listener linkBox, Dispatcher handler)
    {
        listener = linkBox;
        this.handler = handler;
    }

    public void updateSelection(int select, int scroll, int index )
    {
        if (listener != null)
        {
            int count = listener.getEditorState().getMaxCount();
            // The selection is clamped to 0..item count; an index below 1 hides the list instead.
            if (select > count)
                select = count;
            if (select < 0)
                select = 0;

            if (index < 1)
                listener.setVisible(false);
            else
            {
                listener.current = select;
                listener.refreshView();
            }

            PrintSource source = listener.getPrintSource();
            if (source instanceof PopupModel)
            {
                int middle = 8;

                // Scrolling down keeps the selection in the eighth row; scrolling up puts it at
                // the top when at least eight items follow it.
                if (select > middle && scroll > 0)
                    ((PopupModel)source).scrollTo(
                        (select - (middle - 1)));
                else if (select > 1 && count - select >= middle && scroll < 0)
                {
                    ((PopupModel)source).scrollTo(select);

                }

            }
        }

    }
}
