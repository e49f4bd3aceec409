/*
 * Connects AWT and Swing input, focus, painting and dialogs to a sheet's controller and view, with
 * all shared work done under the lock of the current CollationSource. Mouse, key and drag-and-drop
 * events all pass through dispatchInputEvent. It records the modifiers, the button, the position
 * in container coordinates and the drag state, then hands the event to the controller as the
 * current MouseMode directs and updates the cursor. Repaints are coalesced: requestRepaint sets
 * repaintPending and queues run() on the event thread, which replays the last drag event while a
 * button is held and synchronizes the view. acquireLock must bracket any work on shared state, and
 * it also sends a repaint deferred until the component could paint and applies pending bounds
 * changes. Colors come from the document palette: refreshColors fills its standard entries from
 * the platform colors chosen in the static initializer, and Color and shape objects are kept in
 * per-component caches.
 */
package com.mirafen.cursors;

import com.mirafen.View;
import com.mirafen.collation.CollationContext;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.ImageBits;
import com.mirafen.collation.ObjectCache;
import com.mirafen.collation.TaskQueue;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.drawing.PropertyTable;
import com.mirafen.drawing.RecordPayload;
import com.mirafen.drawing.ShapeFactory;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.drawing.ViewBase;
import com.mirafen.grid.ControlHolder;
import com.mirafen.grid.DragHandler;
import com.mirafen.grid.GridSettings;
import com.mirafen.grid.MouseMode;
import com.mirafen.grid.PrintJobHandle;
import com.mirafen.grid.PrintSettings;
import com.mirafen.grid.PrintSource;
import com.mirafen.image.ImageFormat;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.ColorPalette;
import com.mirafen.textlayout.Extent;
import com.mirafen.textlayout.ImageHandle;
import com.mirafen.textlayout.PaletteChangeEvent;
import com.mirafen.cursors.RenderContext;
import com.mirafen.textlayout.RenderHost;
import com.mirafen.textlayout.SizeProvider;
import com.mirafen.textlayout.TextLayoutBase;
import com.mirafen.textlayout.TextMetrics;
import com.mirafen.ui.EditorComponent;
import com.mirafen.ui.TextHost;
import com.mirafen.widget.ScrollBar;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.awt.print.PrinterJob;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Acts as the shape and text factory and render host for the drawing and layout code, and as the
 * Runnable that SwingUtilities.invokeLater runs for each coalesced repaint request.
 */
public abstract class SheetComponent extends PrintSource
        implements ShapeFactory, RenderHost, Runnable, ViewBase.Host {

    /**
     * Set only by the static initializer when the file, path and line separators match a Unix-like
     * system. updateFlags ORs it into lastFocusState, so on such systems the focus state reads as
     * active whatever the real focus is.
     */
    public static boolean unixPlatform;
    /**
     * The platform colors below are fixed once at class load: constant values on Unix-like
     * systems, SystemColor values elsewhere. refreshColors writes them into the standard palette
     * entries of the first palette attached to a component.
     */
    public static Color windowColor;
    public static Color textColor;
    public static Color selectionColor;
    public static Color selectionTextColor;
    public static Color controlColor;
    public static Color controlTextColor;
    public static Color textBackgroundColor;
    public static Color textForegroundColor;
    public static Color highlightColor;
    public static Color lightHighlightColor;
    public static Color shadowColor;
    public static Color darkShadowColor;
    public static Color borderColor;
    public static Color captionColor;
    /**
     * Derived by ColorSupport from windowColor after the colors are chosen. It decides whether
     * palette entry 80 is a blend or the plain selection color, whether entries 77, 81 and 82 are
     * written, and so whether getFillColor returns 77 or 76.
     */
    public static boolean colorEnabled;
    /**
     * One instance per class, created as the last step of the static initializer, so every colour
     * field is already set when it is built. It builds print jobs and size contexts, and contexts
     * from it are handed back through releaseContext.
     */
    private static SharedResources sharedResources;

    /**
     * Feeds drag-and-drop events into this component's mouse handlers. The controller is put into
     * drag mode with the adapter's handler for the length of each event. Listener registration
     * does nothing here.
     */
    class DragDropAdapter implements DragDropTarget {
        DragHandler handler;

        public void addDragDropListener(DragDropListener listener) {
        }

        public void removeDragDropListener(DragDropListener listener) {
        }

        /**
         * Type codes map to handlers as follows: 1 is a release, 2 a press, 3 a drag and 4 a move.
         * Any other type gets no handler and a null cursor, but beginDrag and endDrag still
         * bracket it.
         */
        public Cursor processDragDropEvent(DragDropEvent event) {
            controller.beginDrag(handler);
            Cursor cursor;
            switch (event.getType()) {
                case 1:
                    cursor = onMouseReleased(event);
                    break;
                case 2:
                    cursor = onMousePressed(event);
                    break;
                case 3:
                    cursor = onMouseDragged(event);
                    break;
                case 4:
                    cursor = onMouseMoved(event);
                    break;
                default:
                    cursor = null;
                    break;
            }
            controller.endDrag();
            return cursor;
        }

        /**
         * Drag coordinates are reported relative to the container's screen origin, which AWT can
         * give only while the container is showing.
         */
        public Point getLocationOnScreen() {
            return getContainer().getLocationOnScreen();
        }

        DragDropAdapter(DragHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * Static, so getSettings hands every instance this same object and a change made through one
     * sheet is seen by all of them.
     */
    public static SheetSettings sharedSettings = new SheetSettings();

    /**
     * numpadKeyPressed is recomputed for every dispatched event. lastKeyChar is overwritten only
     * by keypad keys, so it keeps the last keypad character typed.
     */
    private transient boolean numpadKeyPressed;
    private transient char lastKeyChar;
    /**
     * These hold a snapshot of the modifiers of the most recent event that passed through
     * dispatchInputEvent, not the live keyboard state.
     */
    private transient boolean altDown;
    private transient boolean shiftDown;
    private transient boolean controlDown;
    /**
     * Cleared at the start of each dispatch. It is set only when a mouse event that arrives during
     * a drag is the platform's popup trigger; isPopupTrigger also treats button 3 as a trigger.
     */
    private transient boolean popupTriggered;
    /**
     * focused tracks whether the container itself owns focus. lastFocusState is the combined value
     * updateFlags last computed, and a change in it triggers a repaint.
     */
    private transient boolean focused;
    private transient boolean lastFocusState;
    /**
     * Volatile because the loop posted to the task queue on a press reads it from another thread.
     * That loop stops as soon as it sees false.
     */
    private transient volatile boolean mouseDragging;
    /**
     * Set by scheduleCursorUpdate and consumed by applyBoundsChange, which runs on every
     * successful acquireLock and in RepaintTask.
     */
    private transient boolean boundsChanged;
    /**
     * Gates motion tracking in handleCellEvent. A mouse release sets it back to true whatever
     * setEnabledState last stored.
     */
    private transient boolean enabled;
    /**
     * Container-relative position of the latest mouse event. pressX and pressY keep the position
     * of the last press that was not a repeat, and isClickGesture compares the two.
     */
    private transient int mouseX;
    private transient int mouseY;
    private transient int pressX;
    private transient int pressY;
    /**
     * The button number 0 to 3 taken from the latest mouse event, where 0 means no button.
     * getScrollUnit also returns it.
     */
    private transient int mouseButton;
    private transient int screenX;
    private transient int screenY;
    /**
     * The container's last known screen origin. It is refreshed only while the container is
     * showing, so screenX and screenY reuse the old origin otherwise.
     */
    private transient Point componentLocation;
    /**
     * pressTime feeds isClickGesture. lastClickTime also throttles run(), which replays a drag
     * event only when at least 100 ms have passed since the value stored here; 0 means not set.
     */
    private transient long pressTime;
    private transient long lastClickTime;
    /**
     * Indexes into cursors, with -1 meaning none. A non-negative cursorOverride takes precedence
     * over the MouseMode's cursor in updateCursor.
     */
    private transient short currentCursorId;
    private transient short cursorOverride;
    private transient Container container;
    private transient DragDropEvent lastDragSource;
    private transient InputEvent lastMouseEvent;
    /**
     * One Color per palette index, sized by ColorPalette.getSize() and filled lazily by
     * getPaletteColor. Only entries 8 to 63 are dropped when the palette changes.
     */
    private transient Color[] colorCache;
    private transient boolean paletteLoaded;
    /**
     * The 39 built-in cursors set up by ensureCursors, followed by the cursors added through
     * registerCursor. The array grows 8 slots at a time.
     */
    private transient Cursor[] cursors;
    /**
     * Taken from the container in setContainer; paintDirtyRegions flushes it.
     */
    private transient RepaintManager repaintManager;
    /**
     * The editor that received the latest dispatched event, as resolved by findCellTarget;
     * getCellTarget returns it.
     */
    private transient EditorComponent currentCellTarget;
    /**
     * The palette this component listens to, attached by refreshColors. Its identity is compared
     * with the document's current palette to detect a change.
     */
    private transient ColorPalette formatCache;
    private transient RepaintTask repaintTask;
    /**
     * Forwards events from each registered component to this component. setContainer keeps the
     * container registered, and add and remove with track set register and unregister children.
     */
    private transient EventForwarder containerListener;
    /**
     * Created lazily on first use, bound to the source current at that moment; dispose clears
     * both.
     */
    private transient ObjectCache formatObjectCache;
    private transient ObjectCache colorObjectCache;
    /**
     * Reusable lookup probes: each lookup overwrites the probe's fields instead of allocating a
     * new key.
     */
    private transient ShapeKey formatKey;
    private transient CachedColor colorKey;
    private transient BorderStrokes borderStrokes;
    private transient TextKeyHandler textKeyHandler;

    /**
     * The container is not set here; setContainer must run before any method that reads the
     * container, which most of this class does.
     */
    public SheetComponent() {
        enabled = true;
        componentLocation = null;
        currentCursorId = -1;
        cursorOverride = -1;
        paletteLoaded = false;
        formatKey = new ShapeKey();
        colorKey = new CachedColor();
        borderStrokes = new BorderStrokes(this);
        textKeyHandler = new TextKeyHandler(this);
        containerListener = new EventForwarder();
        // The forwarder delivers what it receives to this component. setContainer is what first
        // registers a component with it.
        containerListener.setHandler(this);
    }

    @Override
    public void addComponent(Object component, boolean track, int position) {
        // A ControlHolder is replaced by its owner's container, which requires the owner to be a
        // SheetComponent. Other objects are cast straight to Component.
        Component awtComponent = (component instanceof Component)
                ? (Component) component
                : ((SheetComponent) ((ControlHolder) component).getOwner()).getContainer();

        addAwtComponent(awtComponent, track, position);
    }


    @Override
    public void addListener(Object listener) {
        // Objects that are not AWT components are ignored, as in removeListener.
        if (listener instanceof Component) {
            registerComponent((Component) listener);
        }
    }


    public void registerComponent(Component component) {
        containerListener.register(component);
    }


    public void onAdjustmentChanged(AdjustmentEvent event) {
    }


    /**
     * Enforced only once initialized is set. Before that, any thread passes. A wrong thread throws
     * AssertionError, so the return value is always true.
     */
    public boolean checkEventThread() {
        if (initialized && !SwingUtilities.isEventDispatchThread()) {
            throw new AssertionError();
        } else {
            return true;
        }
    }


    /**
     * True while a modal dialog or message box is up, or while focus sits on a child rather than
     * the container. isDialogActive reports it, and updateFlags ORs it into the focus state.
     */
    private transient boolean suppressRepaint;


    @Override
    public void beginUpdate() {
        // Only sets the flag. showMessageBox calls this before showing its dialog and restores the
        // previous value itself in a finally block.
        if (acquireLock()) {
            try {
                suppressRepaint = true;
                updateFlags();
            } finally {
                releaseLock();
            }
        }
    }


    @Override
    public PrintJobHandle getPrintJob(PrintSettings paintInfo) {
        // This lookup always yields null; jobs are built only by createPrintJob.
        return null;
    }


    @Override
    public PrintJobHandle createPrintJob(PrintSettings paintInfo, PrinterJob job) {
        // The shared resources build the job from this component's container, the given settings
        // and printer job, and the current source.
        return sharedResources.createPrintJob(paintInfo, container, this, getSource(), job);
    }


    /**
     * A scroll bar whose adjustments go to the controller (see CellScrollBar); the view part that
     * asks for it places it in the container.
     */
    @Override
    public ScrollBar createScrollBar(boolean vertical) {
        return new CellScrollBar(controller, vertical);
    }


    @Override
    public TextLayoutBase createTextLayout() {
        // Returns this package's own TextMetrics class. It is named in full because the imported
        // textlayout TextMetrics, which createTextMetrics returns, has the same simple name.
        return new com.mirafen.cursors.TextMetrics(this);
    }


    @Override
    public TextMetrics createTextMetrics() {
        return new TextMetrics();
    }


    /**
     * Queued tasks are cancelled first, so a posted RepaintTask or press-time repaint loop does
     * not run against a component that is being torn down. The palette listener is then removed so
     * onPaletteChanged stops firing, and caches and helpers are released last.
     */
    @Override
    public void dispose() {
        // cancel any pending tasks queued for this component.
        final CollationSource source = getSource();
        if (source != null) {
            final TaskQueue registry = source.getTaskQueue();
            if (registry != null) {
                registry.cancelAll();
            }
        }

        super.dispose();

        if (formatCache != null) {
            formatCache.removeListener(this);
            formatCache = null;
            colorCache = null;
        }

        sharedResources.release();

        if (formatObjectCache != null) {
            formatObjectCache.clear();
        }

        if (colorObjectCache != null) {
            colorObjectCache.clear();
        }

        borderStrokes.release();

        textKeyHandler.dispose();
    }

    /**
     * Posted to the source's task queue by scheduleCursorUpdate. The queued flag, guarded by the
     * task's own monitor, keeps at most one posting pending at a time.
     */
    class RepaintTask implements Runnable {

        transient boolean queued;


        public void run() {
            do {
                synchronized (this) {
                    // Cleared before the work, so a bounds change that arrives during the run
                    // posts a fresh task instead of being lost.
                    queued = false;
                }
                final CollationSource source = getSource();
                if (source == null) {
                    return;
                }
                source.lock();
                try {
                    // If the source was swapped while this thread waited for the lock, the finally
                    // unlocks the old source and continue repeats the loop with the new one.
                    if (source != getSource()) {
                        continue;
                    }
                    // the component paints at its new size (painting needs the size)
                    applyBoundsChange();
                    requestRepaint();
                } finally {
                    source.unlock();
                }
                return;
            } while (true);
        }
    }


    /**
     * Marks the container bounds as changed and posts the repaint task to the source's task queue
     * unless it is already queued. With no source or no queue, only the flag is set, and the next
     * acquireLock applies it.
     */
    public void scheduleCursorUpdate() {
        boundsChanged = true;

        if (repaintTask == null) {
            repaintTask = new RepaintTask();
        }
        final CollationSource source = getSource();
        if (source != null) {
            final TaskQueue registry = source.getTaskQueue();

            if (registry != null) {
                // The decision is made inside the monitor, but the post happens outside it so the
                // queue is not called while the task's lock is held.
                boolean register = false;
                synchronized (repaintTask) {
                    if (!repaintTask.queued) {
                        repaintTask.queued = register = true;
                    }
                }
                if (register) {
                    registry.post(repaintTask);
                }
            }
        }
    }

    /**
     * While the dialog blocks, suppressRepaint is forced true and any drag is ended. The source's
     * lock state is saved before setVisible(true) and handed to restoreLockState after it returns,
     * and the flag is then set back to its earlier value and the flags recomputed.
     */
    public void showModalDialog(Dialog dialog) {
        // save back the old state of suppressRepaint.
        boolean oldSuppressRepaint = suppressRepaint;
        suppressRepaint = true;

        resetMouseState();

        int lockState = getSource().saveLockState();

        dialog.setVisible(true);

        restoreLockState(lockState);

        // restore the previous state of suppressRepaint.
        suppressRepaint = oldSuppressRepaint;

        updateFlags();
    }


    /**
     * Focus on the container itself marks the component focused and lifts suppression; focus on a
     * child suppresses repaint. If the controller refuses focus for the target editor, toggling
     * the component's focusability off and on through the platform support undoes the focus
     * change. The tree lock is taken inside the source lock, the same order paintComponent and run
     * use.
     */
    public void onFocusGained(FocusEvent event) {
        if (acquireLock()) {
            try {
                synchronized (container.getTreeLock()) {

                    final Component component = event.getComponent();
                    if (component == container) {

                        focused = true;
                        suppressRepaint = false;
                    } else {
                        suppressRepaint = true;
                    }

                    updateFlags();
                    if (controller != null) {
                        if (!controller.focusGained(findCellTarget(component))) {
                            SharedResources.getPlatformSupport().setFocusable(component, false);
                            SharedResources.getPlatformSupport().setFocusable(component, true);
                        }
                    }
                }
            } finally {
                releaseLock();
            }
        }
    }


    public void onFocusLost(FocusEvent event) {
        if (acquireLock()) {
            try {
                synchronized (container.getTreeLock()) {

                    final Component component = event.getComponent();
                    // Only losing focus from the container itself clears focused; a child losing
                    // focus leaves the flags as they were, though the controller is still told.
                    if (component == container) {
                        focused = false;
                    }
                    updateFlags();
                    if (controller != null) {
                        controller.focusLost(findCellTarget(component));
                    }
                }
            } finally {
                releaseLock();
            }
        }
    }


    /**
     * Splits a packed ARGB int; the unsigned shift keeps alpha in 0 to 255. For example,
     * 0x80FF0000 gives alpha 128, red 255, green 0 and blue 0.
     */
    public Color getColor(int color) {
        return getOrCreateColor(color >>> 24,
                color >>> 16 & 255,
                color >>> 8 & 255,
                color & 255);
    }


    public Color getOrCreateColor(int alpha, int r, int g, int b) {
        // The single shared probe is loaded and looked up. On a miss, a new CachedColor is added
        // after copying the probe's state, so the cached entry matches later probes for the same
        // components.
        colorKey.set(r, g, b, alpha);
        final ObjectCache objects = getColorObjectCache();
        CachedColor color = (CachedColor) objects.find(colorKey);
        if (color == null) {
            color = new CachedColor(r, g, b, alpha);
            color.copyFrom(colorKey);
            objects.add(color);
        }

        return color;
    }


    @Override
    public String[] getFunctionNames() {
        return SharedResources.getFunctionNames();
    }


    @Override
    public CollationContext getCollationContext() {
        return getSource().getCollationContext();
    }


    /**
     * Reports the container's bounds in its parent's coordinates, not a 0,0-based rectangle.
     */
    @Override
    public void copyBounds(ClipRect clip) {
        final Rectangle rect = container.getBounds();
        clip.set(rect.x, rect.y, rect.width, rect.height);
    }


    /**
     * Indexes inside the palette resolve through colorCache, and a missing Color is built from the
     * palette value and stored. refreshColors must already have attached a palette, since both
     * caches are read unchecked here.
     */
    public Color getPaletteColor(int color) {

        // is the color one of the standard palette colors?
        if (color >= 0 && color < colorCache.length) {
            final Color result = colorCache[color];
            // was a reference to the color for this index already created?
            if (result != null) {
                return result;
            } else {
                final int rgb = formatCache.getColorValue(color);
                return colorCache[color] = new Color(ColorPalette.red(rgb), ColorPalette.green(rgb), ColorPalette.blue(rgb));
            }
        } else {
            // get the 24-bit rgb color; the high byte is used as the alpha value.
            int rgb = color & 0xffffff;
            int hibyte = color >>> 24;

            if (hibyte == 1 && rgb >= 0 && rgb < colorCache.length) {
                hibyte--;
            }

            return getOrCreateColor(hibyte,
                    ColorPalette.red(rgb),
                    ColorPalette.green(rgb),
                    ColorPalette.blue(rgb));
        }
    }


    public Container getContainer() {
        return container;
    }

    /** prompts of the sheet are centred on the component that shows it */
    @Override
    protected java.awt.Component getDialogParent() {
        return container;
    }


    /**
     * The sheet window whose controller gets this component's input (the Grid of its EditHost);
     * null for a component without one, such as a popup list.
     */
    public com.mirafen.biff.Grid getOwner() {
        return controller instanceof com.mirafen.biff.EditHost ? ((com.mirafen.biff.EditHost) controller).getView() : null;
    }


    /**
     * The width in pixels of the frame the painter draws around a single selected range: 3 at
     * 96 dpi, more on a screen of a higher resolution.
     */
    public int getClipInset() {
        // Scales 3 pixels by dpi/96 and rounds, with 3 as the floor. At 144 dpi, 3*144/96 is 4.5,
        // which rounds to 5; at 72 dpi the 2.25 result is raised to 3.
        return Math.max(3, Math.round(3 * RenderContext.getScreenResolution(container) / 96f));
    }


    /**
     * The palette index of the fill of selected cells: the selection color blended with the
     * window color (refreshColors sets entry 77 only while colors are enabled, 76 always).
     */
    public int getFillColor() {
        return isColorEnabled() ? 77 : 76;
    }


    @Override
    public boolean isDisplayable() {
        return container.isDisplayable();
    }


    @Override
    public SizeProvider createScreenContext() {
        // The screen context uses the container's own Graphics and resolves the screen resolution.
        // createGraphicsContext wraps a supplied Graphics without doing so. Every context should
        // go back through releaseContext, as paintComponent does.
        return createContainerContext(container, container.getGraphics(), this, true);
    }


    public SizeProvider createGraphicsContext(Graphics g) {
        return createContainerContext(container, g, this, false);
    }


    public SizeProvider createComponentContext(Component capturer, Graphics g, boolean resolveScreenResolution) {
        // Unlike the container variant, this passes this component as the cell source and the
        // given component as the one captured.
        return sharedResources.createComponentContext(capturer, g, this, resolveScreenResolution, getSource());
    }


    public SizeProvider createContainerContext(Container printer, Graphics g, PrintSource cellSource, boolean resolveScreenResolution) {
        return sharedResources.createContainerContext(printer, g, cellSource, resolveScreenResolution, getSource());
    }

    public static SharedResources getSharedResources() {
        return sharedResources;
    }


    @Override
    public int getScrollUnit() {
        // Returns the last mouse button number, from 0 to 3, recorded by dispatchInputEvent.
        return mouseButton;
    }


    @Override
    public EditorComponent getCellTarget() {
        return currentCellTarget;
    }


    @Override
    public int getMouseX() {
        return mouseX;
    }


    @Override
    public int getMouseY() {
        return mouseY;
    }


    public ColorPalette getFormatCache() {
        // Reads the document's current palette, not the formatCache field; refreshColors compares
        // the two to see whether the palette was replaced.
        return getDocument().getColorPalette();
    }


    @Override
    public Dimension getPreferredSize() {
        return container.getPreferredSize();
    }


    @Override
    public boolean isColorEnabled() {
        return colorEnabled;
    }


    /**
     * Central path for every input event. Under the lock it records the modifiers, button, drag
     * state and container and screen positions, remembers the target editor, and updates the
     * cursor. It then calls the controller handler chosen by event type and MouseMode. Returns
     * true only when the controller consumed the event in a mode that lets it do so. With no lock
     * or no controller, it returns false.
     */
    public boolean dispatchInputEvent(DragDropEvent source, InputEvent event) {
        // assume the event is not consumed, until it gets to the cell model.
        popupTriggered = false;
        boolean result = false;

        if (acquireLock()) {
            try {
                if (controller != null) {
                    // Drag-and-drop events name their original source; ordinary listener events
                    // pass null.
                    controller.setEventSource(source != null ? source.getSource() : null);

                    // remember the character of a key typed on the numeric keypad.
                    numpadKeyPressed = (event instanceof KeyEvent) && ((KeyEvent) event).getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD;
                    if (numpadKeyPressed) {
                        lastKeyChar = ((KeyEvent) event).getKeyChar();
                    }

                    altDown = event.isAltDown();
                    controlDown = event.isControlDown();
                    shiftDown = event.isShiftDown();

                    // copy state before starting.
                    final boolean mouseDraggingSaved = this.mouseDragging;

                    // determine the component on which the event occurred.
                    final EditorComponent cellTarget = currentCellTarget = findCellTarget((Component) event.getSource());

                    final int modifiers = event.getModifiers();
                    int clickCount = 0;
                    boolean wasRepeat = false;
                    if (event instanceof MouseEvent) {
                        // Button 1 wins over 2, and 2 over 3. No pressed button, as in a plain
                        // move, gives 0.
                        if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
                            // button 1
                            mouseButton = 1;
                        } else if ((modifiers & InputEvent.BUTTON2_MASK) != 0) {
                            // button 2
                            mouseButton = 2;
                        } else {
                            // button 3
                            mouseButton = (byte) ((modifiers & InputEvent.BUTTON3_MASK) != 0 ? 3 : 0);
                        }

                        // A press or drag that arrives while already dragging, such as a drag
                        // replayed by run(), is flagged as a repeat so the press handling below
                        // skips it. In the default branch, a move or click with no button ends a
                        // leftover drag.
                        switch (event.getID()) {
                            case MouseEvent.MOUSE_PRESSED:
                            case MouseEvent.MOUSE_DRAGGED:
                                if (mouseDragging) {
                                    wasRepeat = true;
                                }
                                mouseDragging = true;
                                break;
                            case MouseEvent.MOUSE_RELEASED:
                                mouseDragging = false;
                                enabled = true;
                                break;
                            case MouseEvent.MOUSE_ENTERED:
                            case MouseEvent.MOUSE_EXITED:
                                break;
                            default:
                                if (mouseDragging && mouseButton == 0) {
                                    mouseDragging = false;
                                }
                                break;
                        }

                        MouseEvent mEvent = (MouseEvent) event;

                        // While dragging, a copy of the event is kept as a MOUSE_DRAGGED event so
                        // run() can replay it while the button is held. The identity check stops a
                        // replay of lastMouseEvent from overwriting itself.
                        if (mouseDragging) {
                            if (mEvent.isPopupTrigger()) {
                                popupTriggered = true;
                            } else {
                                if (lastMouseEvent != event) {
                                    // keep a drag event so that it can be repeated while the button is held down.
                                    lastDragSource = source;
                                    lastMouseEvent = new MouseEvent((Component) mEvent.getSource(),
                                            MouseEvent.MOUSE_DRAGGED,
                                            mEvent.getWhen(),
                                            mEvent.getModifiers(),
                                            mEvent.getX(),
                                            mEvent.getY(),
                                            mEvent.getClickCount(),
                                            mEvent.isPopupTrigger());
                                }
                            }
                        } else {
                            lastDragSource = null;
                            lastMouseEvent = null;
                        }

                        // translate the mouse position into container coordinates.
                        mouseX = mEvent.getX();
                        mouseY = mEvent.getY();
                        Object component = event.getSource();
                        while (component != container) {
                            if (component == null) {
                                return false;
                            }
                            final Rectangle rect = ((Component) component).getBounds();
                            mouseX += rect.x;
                            mouseY += rect.y;
                            component = ((Component) component).getParent();
                        }

                        if (container.isShowing()) {
                            componentLocation = container.getLocationOnScreen();
                        }

                        screenX = (mouseX + componentLocation.x);
                        screenY = (mouseY + componentLocation.y);

                        // Key events keep clickCount at 0 and skip all of the mouse bookkeeping
                        // above.
                        clickCount = mEvent.getClickCount();
                    }

                    if (!mouseDragging) {
                        resetMouseState();
                    }

                    notifyFocusState(mouseDraggingSaved);

                    // The controller may ask to keep receiving drag-and-drop events for the
                    // duration of a gesture; this is possible only when a drag source exists.
                    if (controller.isCaptureRequired() && source != null) {
                        source.capture();
                    }

                    // update the current cursor before dispatching the event.
                    updateCursor();

                    // Key events never match these mouse IDs and fall to the default branch, so
                    // for them only the bookkeeping above runs.
                    switch (event.getID()) {
                        case MouseEvent.MOUSE_PRESSED:
                            if (wasRepeat) {
                                break;
                            }
                            pressTime = event.getWhen();
                            pressX = mouseX;
                            pressY = mouseY;

                            // check if the event was a double-click.
                            if (clickCount == 2 && getMouseMode().acceptsDoubleClick()) {
                                if (getMouseMode().consumesDoubleClick()) {
                                    result = controller.mouseDoubleClicked(cellTarget, mouseX, mouseY);
                                } else {
                                    controller.mouseDoubleClicked(cellTarget, mouseX, mouseY);
                                }
                                // reset the dragging state.
                                mouseDragging = false;
                                break;
                            }
                            // Starts the 100 ms throttle that run() checks before it replays a
                            // drag.
                            lastClickTime = System.currentTimeMillis();

                            if (getMouseMode().consumesPress()) {
                                result = controller.mousePressed(cellTarget, mouseX, mouseY);
                            } else {
                                controller.mousePressed(cellTarget, mouseX, mouseY);
                            }
                            // keep requesting repaints while the mouse button is held down.
                            getSource().getTaskQueue().post(new Runnable() {
                                public void run() {
                                    try {
                                        while (mouseDragging) {
                                            Thread.sleep(100L);
                                            requestRepaint();
                                        }

                                    } catch (Throwable t) {
                                    }
                                }
                            });
                            break;
                        case MouseEvent.MOUSE_RELEASED:
                            // A release without an earlier press, for example after a double click
                            // cleared the drag, is ignored. Otherwise the document finishes its
                            // mouse action before the controller sees the release.
                            if (!mouseDraggingSaved) {
                                break;
                            }
                            getDocument().finishMouseAction();

                            if (getMouseMode().consumesRelease()) {
                                result = controller.mouseReleased(cellTarget, mouseX, mouseY);
                                break;
                            }
                            controller.mouseReleased(cellTarget, mouseX, mouseY);
                            break;
                        case MouseEvent.MOUSE_MOVED:
                        case MouseEvent.MOUSE_DRAGGED:
                            // The non-short-circuit & makes sure controller.mouseMoved always
                            // runs; the result is true only if both calls report the move
                            // consumed.
                            result = handleCellEvent() & controller.mouseMoved(cellTarget, mouseX, mouseY);
                            break;

                        case MouseEvent.MOUSE_ENTERED:
                            result = controller.mouseEntered(cellTarget, mouseX, mouseY);
                            break;
                        case MouseEvent.MOUSE_EXITED:
                            result = controller.mouseExited(cellTarget, mouseX, mouseY);
                            break;
                        default:
                            break;
                    }

                    // re-notify the mouse state after the event was handled.
                    notifyFocusState(mouseDragging);

                    updateCursor();
                }
                return result;
            } catch (Exception ex) {
                // Exceptions from the controller are printed and swallowed, and the result
                // gathered so far is still returned.
                ex.printStackTrace();
            } finally {
                releaseLock();
            }
        }

        return result;
    }


    @Override
    public GridSettings getSettings() {
        return sharedSettings;
    }


    public String handleMouseEvent(MouseEvent event) {
        // The tooltip is read under a second lock acquisition after dispatching; the method
        // returns null when the lock cannot be taken.
        dispatchInputEvent(null, event);

        if (acquireLock()) {
            try {
                return getToolTipText();
            } finally {
                releaseLock();
            }
        }
        return null;
    }


    public EditorComponent findCellTarget(Component component) {
        // Climbs from the component itself to the nearest EditorComponent that is not a
        // TableComponent. The caller must pass a component that is such an editor or lies inside
        // one.
        while (!(component instanceof EditorComponent) ||
                component instanceof TableComponent) {
            component = component.getParent();
        }

        return (EditorComponent) component;
    }


    @Override
    public int getSourceId() {
        return getSource().getId();
    }

    /**
     * Becomes true the first time acquireLock finds canRepaint() true. Until then requestRepaint
     * only marks a repaint as pending, and checkEventThread checks nothing.
     */
    private transient boolean initialized;

    private ObjectCache getFormatObjectCache() {
        // Created on first use and bound to the source current at that moment; it is never rebound
        // if the source changes later.
        if (formatObjectCache == null) {
            formatObjectCache = new ObjectCache(getSource());
        }

        return formatObjectCache;
    }

    private ObjectCache getColorObjectCache() {
        if (colorObjectCache == null) {
            colorObjectCache = new ObjectCache(getSource());
        }

        return colorObjectCache;
    }

    BorderStrokes getBorderStrokes() {
        return borderStrokes;
    }

    TextKeyHandler getTextKeyHandler() {
        return textKeyHandler;
    }


    /**
     * Set when a repaint has been requested and not yet processed.
     */
    private transient boolean repaintPending;

    /**
     * Updates the windows color caching objects.
     */

    public void refreshColors() {
        // If the document's palette is the one already attached, this returns at once. Otherwise
        // the old palette's listener is removed, the cached Colors for entries 8 to 63 are
        // dropped, and the new palette is attached. Standard entries are written only when
        // colorCache is still null, so only the first palette a component sees gets them.
        final ColorPalette palette = getFormatCache();

        if (palette == formatCache) {
            return;
        }

        if (formatCache != null) {
            formatCache.removeListener(this);
            formatCache = null;
        }

        if (colorCache != null) {
            // Entries 8 to 63 are the same range onPaletteChanged clears. Entries outside it keep
            // their cached Color objects across palette swaps.
            for (int i = 8; i <= 63; i++) {
                colorCache[i] = null;
            }
        }

        // A null palette leaves the component with no palette and no listener until a later call
        // finds one.
        if (palette == null) {
            return;
        }

        formatCache = palette;

        if (colorCache == null) {
            colorCache = new Color[ColorPalette.getSize()];
            // These system colors are written only to the palette. getPaletteColor builds their
            // Color objects lazily from the stored values.
            formatCache.setColor(1, toPaletteValue(windowColor));
            formatCache.setColor(0, toPaletteValue(textColor));
            formatCache.setColor(2, toPaletteValue(controlColor));
            formatCache.setColor(3, toPaletteValue(controlTextColor));
            formatCache.setColor(67, toPaletteValue(lightHighlightColor));


            // standard colors.
            colorCache[4] = Color.black;
            formatCache.setColor(4, toPaletteValue(Color.black));
            colorCache[5] = Color.white;
            formatCache.setColor(5, toPaletteValue(Color.white));

            colorCache[6] = Color.red;
            formatCache.setColor(6, toPaletteValue(Color.red));
            colorCache[7] = Color.green;
            formatCache.setColor(7, toPaletteValue(Color.green));
            colorCache[64] = Color.blue;
            formatCache.setColor(64, toPaletteValue(Color.blue));
            colorCache[65] = Color.gray;
            formatCache.setColor(65, toPaletteValue(Color.gray));
            colorCache[66] = Color.lightGray;
            formatCache.setColor(66, toPaletteValue(Color.lightGray));

            colorCache[68] = Color.yellow;
            formatCache.setColor(68, toPaletteValue(Color.yellow));
            colorCache[69] = Color.cyan;
            formatCache.setColor(69, toPaletteValue(Color.cyan));
            colorCache[70] = Color.magenta;
            formatCache.setColor(70, toPaletteValue(Color.magenta));

            formatCache.setColor(71, toPaletteValue(darkShadowColor));
            formatCache.setColor(72, toPaletteValue(shadowColor));
            formatCache.setColor(73, toPaletteValue(highlightColor));
            formatCache.setColor(74, toPaletteValue(selectionColor));
            formatCache.setColor(78, toPaletteValue(selectionTextColor));

            // extended palette colors.
            formatCache.setColor(80,
                    (isColorEnabled()
                            ? blendColors(selectionColor,
                            selectionTextColor, 0.35f)
                            : toPaletteValue(selectionColor)));

            // Reads entry 80 back through getPaletteColor, so entry 80 must be written first. Its
            // Color is built here from the value just stored and then cached.
            formatCache.setColor(76,
                    blendColors(getPaletteColor(80),
                            windowColor, 0.35f));

            // A light control tint: 15 percent control color over 85 percent window color.
            formatCache.setColor(79,
                    blendColors(controlColor,
                            windowColor, 0.15f));

            // Three strengths of the selection tint over the window color, written only while
            // color is enabled. Otherwise entry 77 stays as the palette held it, and getFillColor
            // then chooses 76.
            if (isColorEnabled()) {
                formatCache.setColor(77,
                        blendColors(getPaletteColor(80),
                                windowColor, 0.35f));
                formatCache.setColor(81,
                        blendColors(getPaletteColor(80),
                                windowColor, 0.2f));
                formatCache.setColor(82,
                        blendColors(getPaletteColor(80),
                                windowColor, 0.65f));
            }

            formatCache.setColor(83, toPaletteValue(borderColor));

            // Entry 85 mixes entry 84 half and half with the control color, so 84 must be written
            // before 85.
            formatCache.setColor(84, blendColors(captionColor, windowColor, 0.15f));

            formatCache.setColor(85,
                    blendColors(getPaletteColor(84),
                            controlColor, 0.5f));
        }

        // Listening starts only after the entries above are written, so those writes do not come
        // back through onPaletteChanged.
        formatCache.addListener(this);
    }


    @Override
    public boolean isFocusActive() {
        return lastFocusState;
    }

    public boolean isNumpadKeyPressed() {
        return numpadKeyPressed;
    }

    public char getLastKeyChar() {
        return lastKeyChar;
    }


    @Override
    public boolean isAltDown() {
        return altDown;
    }


    public boolean isDialogActive() {
        return suppressRepaint;
    }

    @Override
    public boolean isControlDown() {
        return controlDown;
    }

    @Override
    public boolean isFocused() {
        return focused;
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean isClickGesture() {
        // A click counts as a gesture when the pointer stays within 4 pixels of the press on both
        // axes and less than 200 ms have passed. For example, a press at (10,10) with the pointer
        // at (13,9) 150 ms later qualifies; (15,10) does not.
        return Math.abs(mouseX - pressX) <= 4 && Math.abs(mouseY - pressY) <= 4
                && System.currentTimeMillis() - pressTime < 200L;
    }


    @Override
    public boolean isMouseDragging() {
        return mouseDragging;
    }

    @Override
    public boolean isPopupTrigger() {
        // Besides the platform's trigger flag, any event that arrived with button 3 counts as a
        // popup request.
        return popupTriggered || mouseButton == 3;
    }


    @Override
    public boolean isDragDropEnabled() {
        return false;
    }


    @Override
    public boolean isShiftDown() {
        return shiftDown;
    }


    @Override
    public boolean isShowing() {
        return container.isShowing();
    }


    @Override
    public void onSelectionChanged(MouseMode mode) {
        // An adapter is built only when the mode supplies a drag handler. The stored drag copy
        // starts the platform drag and is null when no drag is in progress.
        DragHandler dragger = mode.getDragHandler();

        DragDropAdapter adapter = dragger != null ? new DragDropAdapter(dragger) : null;

        DragDropSupport.startDrag(mode, currentCursor(), adapter, (MouseEvent) lastMouseEvent);
    }


    @Override
    public int getWidth() {
        return container.getWidth();
    }


    @Override
    public int getHeight() {
        return container.getHeight();
    }


    /**
     * Already consumed events are skipped so a key is not handled twice. dispatchInputEvent
     * records the modifiers and keypad state first, taking the lock itself as well. The event is
     * consumed when the controller reports it handled.
     */
    public void onKeyPressed(KeyEvent keyEvent) {
        // determine the component on which the event occurred.
        final Component component = (Component) keyEvent.getSource();

        // prevent double processing of the event.
        if (keyEvent.isConsumed() || controller == null) {
            return;
        }

        if (acquireLock()) {
            try {
                dispatchInputEvent(null, keyEvent);
                if (controller.keyPressed(findCellTarget(component), keyEvent.getKeyCode())) {
                    keyEvent.consume();
                }
            } finally {
                releaseLock();
            }
        }
    }


    /**
     * Same flow as onKeyPressed, except a consumed release is still passed on.
     */
    public void onKeyReleased(KeyEvent keyEvent) {
        if (controller == null) {
            return;
        }

        if (acquireLock()) {
            try {
                dispatchInputEvent(null, keyEvent);

                if (controller.keyReleased(findCellTarget((Component) keyEvent.getSource()), keyEvent.getKeyCode())) {
                    keyEvent.consume();
                }
            } finally {
                releaseLock();
            }
        }
    }


    /**
     * The controller receives the typed character, not the key code.
     */
    public void onKeyTyped(KeyEvent keyEvent) {
        if (controller == null) {
            return;
        }

        if (acquireLock()) {
            try {
                dispatchInputEvent(null, keyEvent);
                if (controller.keyTyped(findCellTarget((Component) keyEvent.getSource()), keyEvent.getKeyChar())) {
                    keyEvent.consume();
                }
            } finally {
                releaseLock();
            }
        }
    }


    /**
     * The changed range is clamped to entries 8 to 63, the only ones invalidated. A change of 0 to
     * 10 clears 8 to 10; changes of 70 to 80 or 5 to 5 clear nothing and skip the repaint. Any
     * clearing repaints the whole container.
     */
    public void onPaletteChanged(PaletteChangeEvent colorChangeEvent) {
        if (colorCache != null) {
            // only the palette indexes 8 to 63 are cleared.
            int start = colorChangeEvent.getFirstIndex();
            if (start < 8) {
                start = 8;
            } else if (start > 63) {
                return;
            }

            int end = colorChangeEvent.getLastIndex();
            if (end < 8) {
                return;
            }
            if (end > 63) {
                end = 63;
            }

            for (int i = start; i <= end; i++) {
                colorCache[i] = null;
            }

            container.repaint();
        }
    }


    /**
     * Type 1 becomes a release, 3 an entered and 4 an exited event; every other type, including 2,
     * becomes a drag. The copy is sourced at the drop target when that is a Component, otherwise
     * at the container.
     */
    private MouseEvent buildMouseEvent(DragDropEvent dragEvent) {
        int eventType = MouseEvent.MOUSE_DRAGGED;

        switch (dragEvent.getType()) {
            case 1:
                eventType = MouseEvent.MOUSE_RELEASED;
                break;

            case 3:
                eventType = MouseEvent.MOUSE_ENTERED;
                break;

            case 4:
                eventType = MouseEvent.MOUSE_EXITED;
                break;

            default:
                break;
        }

        MouseEvent me = dragEvent.getMouseEvent();
        DragDropTarget target = dragEvent.getTarget();
        Component source = target instanceof Component
                ? (Component) target
                : getContainer();

        return SharedResources.getPlatformSupport().copyMouseEvent(source, eventType, me, dragEvent.getX(), dragEvent.getY());
    }


    public Cursor onMousePressed(DragDropEvent dragEvent) {
        if (controller == null) {
            return null;
        }

        // Returns the cursor the dispatch left in place, or null when the controller has no mouse
        // mode.
        dispatchInputEvent(dragEvent, buildMouseEvent(dragEvent));

        return getMouseMode() != null
                ? currentCursor()
                : null;
    }


    public Cursor onMouseReleased(DragDropEvent dragEvent) {
        if (controller == null) {
            return null;
        }
        dispatchInputEvent(dragEvent, buildMouseEvent(dragEvent));

        // After a drop, focus returns to the container unless the event asks to keep it elsewhere.
        if (!dragEvent.keepsFocus()) {
            getContainer().requestFocus();
        }

        return getMouseMode() != null
                ? currentCursor()
                : null;
    }


    public Cursor onMouseDragged(DragDropEvent dragEvent) {
        if (controller == null) {
            return null;
        }

        dispatchInputEvent(dragEvent, buildMouseEvent(dragEvent));

        return getMouseMode() != null
                ? currentCursor()
                : null;
    }


    public Cursor onMouseMoved(DragDropEvent dragEvent) {
        if (controller == null) {
            return null;
        }

        dispatchInputEvent(dragEvent, buildMouseEvent(dragEvent));

        // Always returns null, leaving the drop target's own cursor in place during a move.
        return null;
    }


    public void onComponentShown(ComponentEvent event) {
        // Component events go straight to the view, without the lock.
        view.onShown();
    }


    public void onComponentHidden(ComponentEvent event) {
        view.onHidden();
    }


    public void onComponentMoved(ComponentEvent event) {
        view.onMoved();
    }


    public void onComponentResized(ComponentEvent event) {
        view.onResized();
    }


    @Override
    public int showMessageBox(String msg, String title, short mode) {
        // The high byte of mode picks the icon and the low byte the buttons; the return codes are
        // 1 for OK, 2 for Cancel, 4 for Yes and 8 for No. For example, 0x040C shows a warning with
        // Yes and No, and Yes returns 4.
        obtainLock();
        try {
            boolean isFocused = isFocused();
            boolean oldSuppressRepaint = suppressRepaint;
            try {
                byte type = -1;
                switch (mode & 0xff00) {
                    case 256:
                        type = JOptionPane.INFORMATION_MESSAGE;
                        break;
                    case 512:
                        type = JOptionPane.ERROR_MESSAGE;
                        break;
                    case 768:
                        type = JOptionPane.QUESTION_MESSAGE;
                        break;
                    case 1024:
                        type = JOptionPane.WARNING_MESSAGE;
                        break;
                    default:
                        break;
                }

                short style = (short) (mode & 0xff);
                // With no icon byte, a plain OK box gets the information icon and every other
                // style gets the question icon.
                if (type == -1) {
                    type = (byte) (style == 1 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.QUESTION_MESSAGE);
                }

                int result;

                // Suppresses repaint while the dialog blocks. The finally block restores the saved
                // flag and either refocuses the container or recomputes the flags.
                beginUpdate();
                switch (style) {

                    case 1:
                        showConfirmDialog2(msg, title, JOptionPane.DEFAULT_OPTION, type);
                        result = 1;
                        break;
                    case 3:
                        if (showConfirmDialog2(msg, title, JOptionPane.OK_CANCEL_OPTION, type)
                                == JOptionPane.OK_OPTION) {
                            result = 1;
                        } else {
                            result = 2;
                        }
                        break;
                    case 12:
                        if (showConfirmDialog2(msg, title, JOptionPane.YES_NO_OPTION, type)
                                == JOptionPane.YES_OPTION) {
                            result = 4;
                        } else {
                            result = 8;
                        }
                        break;
                    case 14:
                        switch (showConfirmDialog2(msg, title, JOptionPane.YES_NO_CANCEL_OPTION, type)) {
                            case JOptionPane.YES_OPTION:
                                result = 4;
                                break;
                            case JOptionPane.NO_OPTION:
                                result = 8;
                                break;
                            // Cancel and closing the dialog without choosing both count as Cancel.
                            default:
                                result = 2;
                                break;
                        }
                        break;

                    default:
                        // Styles other than 1, 3, 12 and 14 are rejected; the finally blocks still
                        // restore the state and release the lock.
                        throw new IllegalArgumentException(
                                "Invalid Message Box Style: " + style);
                }

                return result;
            } finally {
                suppressRepaint = oldSuppressRepaint;
                if (isFocused) {
                    requestContainerFocus();
                } else {
                    updateFlags();
                }
            }
        } finally {
            releaseLock();
        }
    }


    /**
     * A View container shows its own dialog. Otherwise the toolkit beeps and JOptionPane is used;
     * a plain message box returns 0, which style 1 ignores.
     */
    private int showConfirmDialog2(String msg, String title, int option, int type) {
        if (container instanceof View) {
            return ((View) container).showConfirmDialog(msg, title, option, type);
        } else {
            Toolkit.getDefaultToolkit().beep();
            if (option != JOptionPane.DEFAULT_OPTION) {
                return JOptionPane.showConfirmDialog(container, msg, title, option, type);
            } else {
                JOptionPane.showMessageDialog(container, msg, title, type);
                return 0;
            }
        }
    }

    /**
     * All mouse listener methods funnel into dispatchInputEvent with no drag source.
     */
    public void mouseClicked(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mousePressed(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mouseReleased(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mouseEntered(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mouseExited(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mouseDragged(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void mouseMoved(MouseEvent event) {
        dispatchInputEvent(null, event);
    }


    public void repaintRegion(int categoryIndex) {
        if (acquireLock()) {
            try {
                // Passes the index to the controller's invokeCommand together with the fixed
                // arguments 1 and 1.
                controller.invokeCommand(categoryIndex, 1, 1);
            } finally {
                releaseLock();
            }
        }
    }


    public void paintComponent(Graphics g) {
        if (!canPaint()) {
            return;
        }
        if (acquireLock()) {
            try {
                synchronized (container.getTreeLock()) {
                    // The view's layout is invalidated before every paint, and only the clip
                    // rectangle is painted. The context is created per call and released
                    // afterwards.
                    final Rectangle clip = g.getClipBounds();

                    view.invalidateLayout();
                    SizeProvider context = createContainerContext(container, g, this, false);

                    view.paint(context, clip.x, clip.y,
                            clip.width, clip.height);
                    sharedResources.releaseContext(context);
                }
            } finally {
                releaseLock();
            }
        }
    }


    public void paintOverlay(Graphics g) {
        if (!canPaint()) {
            return;
        }
        // Same as paintComponent, but the view's overlay pass is drawn, and the clip is read
        // before the lock is taken.
        final Rectangle clip = g.getClipBounds();
        if (acquireLock()) {
            try {
                synchronized (container.getTreeLock()) {

                    view.invalidateLayout();
                    SizeProvider context = createContainerContext(container, g, this, false);

                    view.paintOverlay(context, clip.x, clip.y,
                            clip.width, clip.height);
                    sharedResources.releaseContext(context);
                }
            } finally {
                releaseLock();
            }
        }
    }


    @Override
    public void releaseContext(SizeProvider context) {
        sharedResources.releaseContext(context);
    }


    @Override
    public void removeComponent(Object listener, boolean track) {
        // Resolves the component the same way addComponent does.
        removeAwtComponent(listener instanceof Component
                        ? (Component) listener
                        : ((SheetComponent) ((ControlHolder) listener).getOwner()).getContainer(),
                track);
    }


    @Override
    public void removeListener(Object listener) {
        if (listener instanceof Component) {
            unregisterComponent((Component) listener);
        }
    }


    public void unregisterComponent(Component listener) {
        containerListener.unregister(listener);
    }


    @Override
    public void requestContainerFocus() {
        // No request is made while the container already owns focus.
        if (!isFocused()) {
            container.requestFocus();
        }
    }


    @Override
    public void repaint(int x, int y, int w, int h) {
        container.repaint(x, y, w, h);
    }


    /**
     * Queued by requestRepaint on the event thread. It does nothing unless a repaint is pending.
     * While dragging, it replays the stored drag at most every 100 ms, then synchronizes the view.
     * Clearing repaintPending in the finally lets the next requestRepaint queue it again.
     */
    public void run() {
        if (acquireLock()) {
            try {
                synchronized (container.getTreeLock()) {
                    if (repaintPending) {

                        if (mouseDragging) {
                            // repeat the last drag event while the mouse button is held down,
                            // at most once every 100 ms.
                            if (System.currentTimeMillis() - lastClickTime >= 100L && lastMouseEvent != null) {
                                lastClickTime = System.currentTimeMillis();
                                dispatchInputEvent(lastDragSource, lastMouseEvent);
                            }
                        }

                        if (view != null) {
                            view.synchronize();
                        }
                    }
                }
            } finally {
                repaintPending = false;
                releaseLock();
            }
        }
    }


    @Override
    public void setEnabledState(boolean enabled) {
        // Motion tracking in handleCellEvent checks this flag; the next mouse release sets it back
        // to true.
        this.enabled = enabled;
    }


    @Override
    public void setBounds(int x, int y, int w, int h) {
        container.setBounds(x, y, w, h);
    }


    public void setSuppressRepaint(boolean suppressRepaintFlag) {
        this.suppressRepaint = suppressRepaintFlag;
    }


    public void setContainer(Container container) {
        // The RepaintManager is refreshed for any non-null container. The forwarder registration
        // moves from the old container to the new one only when the container actually changes.
        if (container != null) {
            // obtain the RepaintManager associated with this AWT container.
            repaintManager = RepaintManager.currentManager(container);
        }

        if (this.container != container) {

            if (this.container != null) {
                unregisterComponent(this.container);
            }

            this.container = container;

            if (container != null) {
                registerComponent(container);
            }
        }
    }

    @Override
    public void setVisible(boolean visible) {
        container.setVisible(visible);
    }

    public void onTextChanged(TextEvent event) {
        if (controller != null) {
            // The event source must be a TextHost.
            controller.textChanged((TextHost) event.getSource());
        }
    }


    @Override
    public void requestRepaint() {
        // Repeated requests collapse into one queued run(). Before initialization the request is
        // only marked pending, and acquireLock sends it once the component can paint.
        if (!repaintPending) {
            repaintPending = true;
            if (initialized) {
                SwingUtilities.invokeLater(this);
            }
        }
    }


    @Override
    public void paintDirtyRegions() {
        // failures while painting the dirty regions are ignored.
        try {
            // Requires setContainer to have set the RepaintManager first.
            repaintManager.paintDirtyRegions();
        } catch (Exception e) {
        }
    }


    /**
     * Loops because the source can be replaced while this thread waits for its lock. Returns true
     * with the lock held, and the caller must call releaseLock. Returns false once disposed or
     * when there is no source. Each success also applies pending bounds changes and, the first
     * time painting is possible, sends the pending repaint.
     */
    boolean acquireLock() {
        while (!disposed) {
            final CollationSource source = getSource();
            if (source == null) {
                return false;
            }
            source.lock();
            if (source == getSource() && !disposed) {
                source.claim();
                // a repaint requested before the component could paint is sent now.
                if (!initialized && (initialized = canRepaint()) && repaintPending) {
                    repaintPending = false;
                    requestRepaint();
                }
                applyBoundsChange();
                return true;
            }
            source.unlock();
        }
        return false;
    }

    public void updateFlags() {
        // The combined state is focused OR suppressRepaint OR unixPlatform, and a repaint is
        // requested only when it changes. For example, opening a dialog while unfocused flips it
        // from false to true; on a Unix-like system it stays true after the first call.
        if ((focused | suppressRepaint | unixPlatform) != lastFocusState) {
            lastFocusState = focused | suppressRepaint | unixPlatform;
            requestRepaint();
        }
    }

    void resetMouseState() {
        mouseDragging = false;
        // Zeroing lastClickTime also stops handleCellEvent from refreshing the drag replay
        // throttle.
        if (lastClickTime != 0L) {
            lastClickTime = 0L;
        }
    }

    private void addAwtComponent(Component component, boolean track, int position) {
        if (track) {
            registerComponent(component);
        }
        // An index at or past the child count becomes -1, which means append. With 3 children,
        // position 5 appends, while position 2 inserts before the third child.
        if (position != -1 && position >= container.getComponentCount()) {
            position = -1;
        }
        container.add(component, position);
    }

    /**
     * The weight applies to the first color, and adding 0.5 rounds to nearest. White blended with
     * black at 0.35 gives 255*0.35+0.5, which is 89 per channel. The result is packed with
     * ColorPalette.pack, and alpha is dropped.
     */
    private int blendColors(Color color, Color other, float weight) {
        float otherWeight = 1.0F - weight;
        return ColorPalette.pack((int) (color.getRed() * weight + other.getRed() * otherWeight + 0.5),
                (int) (color.getGreen() * weight + other.getGreen() * otherWeight + 0.5),
                (int) (color.getBlue() * weight + other.getBlue() * otherWeight + 0.5));
    }

    private int toPaletteValue(Color color) {
        return ColorPalette.pack(color.getRed(), color.getGreen(), color.getBlue());
    }

    /**
     * Built once per component. Slot 0 is the default cursor, slots 1 to 13 are predefined AWT
     * cursors (1 and 10 both north-resize, 7 and 11 both west-resize), and slots 14 to 38 come
     * from the source's cursor resources by id. MouseMode cursor ids index this order.
     */
    private void ensureCursors() {
        if (cursors == null) {
            CursorSet resources = CursorSet.getInstance(getSource());
            cursors = new Cursor[39];
            cursors[0] = Cursor.getDefaultCursor();
            cursors[1] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            cursors[2] = Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR);
            cursors[3] = Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
            cursors[4] = Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR);
            cursors[5] = Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR);
            cursors[6] = Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR);
            cursors[7] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            cursors[8] = Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR);
            cursors[9] = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            cursors[10] = Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR);
            cursors[11] = Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR);
            cursors[12] = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
            cursors[13] = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
            cursors[14] = CursorFactory.fromResources(resources, 1073741843);
            cursors[15] = CursorFactory.fromResources(resources, 1073741824);
            cursors[16] = CursorFactory.fromResources(resources, 1073741825);
            cursors[17] = CursorFactory.fromResources(resources, 1073741826);
            cursors[18] = CursorFactory.fromResources(resources, 1073741827);
            cursors[19] = CursorFactory.fromResources(resources, 1073741828);
            cursors[20] = CursorFactory.fromResources(resources, 1073741829);
            cursors[21] = CursorFactory.fromResources(resources, 1073741830);
            cursors[22] = CursorFactory.fromResources(resources, 1073741831);
            cursors[23] = CursorFactory.fromResources(resources, 1073741832);
            cursors[24] = CursorFactory.fromResources(resources, 1073741833);
            cursors[25] = CursorFactory.fromResources(resources, 1073741834);
            cursors[26] = CursorFactory.fromResources(resources, 1073741835);
            cursors[27] = CursorFactory.fromResources(resources, 1073741837);
            cursors[28] = CursorFactory.fromResources(resources, 1073741839);
            cursors[29] = CursorFactory.fromResources(resources, 1073741840);
            cursors[30] = CursorFactory.fromResources(resources, 1073741841);
            cursors[31] = CursorFactory.fromResources(resources, 1073741842);
            cursors[32] = CursorFactory.fromResources(resources, 1073741844);
            cursors[33] = CursorFactory.fromResources(resources, 1073741845);
            cursors[34] = CursorFactory.fromResources(resources, 1073741846);
            cursors[35] = CursorFactory.fromResources(resources, 1073741836);
            cursors[36] = CursorFactory.fromResources(resources, 1073741838);
            cursors[37] = CursorFactory.fromResources(resources, 1073741847);
            cursors[38] = CursorFactory.fromResources(resources, 1073741848);
        }
    }

    /**
     * Runs only after scheduleCursorUpdate flagged a change. The flag is cleared first, so a
     * failure here is swallowed and not retried. The view is told only when the size really
     * differs from width and height.
     */
    private void applyBoundsChange() {
        if (boundsChanged) {
            boundsChanged = false;
            try {
                Rectangle bounds = container.getBounds();
                if (width != bounds.width || height != bounds.height) {
                    width = bounds.width;
                    height = bounds.height;
                    onResize();
                    view.invalidateLayout();
                }
            } catch (Throwable t) {
            }
        }
    }

    private MouseMode getMouseMode() {
        return controller.getMouseMode();
    }

    private Object getCurrentTarget() {
        return controller.getCurrentTarget();
    }

    private boolean canRepaint() {
        // Painting needs a positive size, a showing container and the event dispatch thread.
        return width > 0 && height > 0 && container != null && container.isShowing() && SwingUtilities.isEventDispatchThread();
    }

    /**
     * A set lastClickTime is moved to now, which postpones the next replayed drag. Motion is
     * tracked only while enabled and either dragging or in a mode that tracks motion. A current
     * target that is itself a MouseMode is tracked in place of the mode. Returns whether the mode
     * consumes moves.
     */
    private boolean handleCellEvent() {
        boolean result = false;
        if (lastClickTime != 0L) {
            lastClickTime = System.currentTimeMillis();
        }
        Object target = getCurrentTarget();
        MouseMode mode = getMouseMode();
        if (enabled && (mouseDragging || mode.tracksMotion())) {
            if (mode.updatesOnMove()) {
                view.trackMouse(target != null && target instanceof MouseMode ? (MouseMode) target : mode, mouseX, mouseY);
            }
            result = mode.consumesMove();
        }
        return result;
    }

    private void notifyFocusState(boolean mouseDown) {
        if (controller != null) {
            // Tells the controller whether a mouse button is down; the name does not match this
            // behaviour.
            controller.setMouseDown(mouseDown);
        }
    }

    private void removeAwtComponent(Component component, boolean track) {
        // Bounds are read before removal so the vacated area can be repainted. A removed editor is
        // destroyed through findCellTarget, which returns the component itself unless it is a
        // TableComponent.
        Rectangle bounds = component.getBounds();
        container.remove(component);
        if (track) {
            unregisterComponent(component);
        }
        container.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        if (component instanceof EditorComponent) {
            findCellTarget(component).destroy();
        }
    }

    private Cursor currentCursor() {
        // Returns null when no cursor is set; updateCursor must already have loaded the cursor
        // array.
        return currentCursorId != -1 ? cursors[currentCursorId] : null;
    }

    private void updateCursor() {
        ensureCursors();
        // The override wins over the mode's cursor. setCursor is called only when the id changes,
        // and an id of -1 is recorded without touching the container's cursor.
        short cursorId = this.cursorOverride;
        if (cursorId == -1) {
            cursorId = getMouseMode().getCursorId();
        }
        if (cursorId != currentCursorId && container != null) {
            currentCursorId = cursorId;
            if (cursorId != -1) {
                container.setCursor(cursors[cursorId]);
            }
        }
    }

    @Override
    public short registerCursor(ImageBits image, int kind) {
        // In a headless environment no cursor is made, and slot 0, the default cursor, is
        // returned.
        if (GraphicsEnvironment.isHeadless()) {
            return 0;
        }
        ensureCursors();
        // custom cursors are stored after the 39 built-in ones.
        short index;
        // Searches for the first free slot at or after 39. On the first registration the array is
        // full at 39 slots, so it grows to 47 and slot 39 is used; the next registration gets 40.
        for (index = 39; index < cursors.length && cursors[index] != null; index++) {
        }
        if (index == cursors.length) {
            Cursor[] grown = new Cursor[cursors.length + 8];
            System.arraycopy(cursors, 0, grown, 0, cursors.length);
            cursors = grown;
        }
        cursors[index] = CursorFactory.fromImage(image, kind);
        return index;
    }

    @Override
    public ImageHandle createCursorImage(ImageBits image, int kind, int rgb) {
        return new AwtImageHandle(CursorFactory.createImage(image, kind, new Color(rgb)));
    }

    @Override
    public void refreshCursor() {
        notifyFocusState(mouseDragging);
        updateCursor();
    }

    public RecordPayload parse(ByteBuffer buffer, ImageFormat format) {
        return new ImageLoader(buffer, format);
    }

    /**
     * formatKey is a reused lookup probe and is cleared after each call. Shapes are keyed by their
     * kind, their line and fill attributes and their size at the zoom of the context; a
     * ShapeElement is created only when the cache has no match.
     */
    public ShapeGeometry getShapeGeometry(FormattedCell cell, RenderContext context) {
        // Size is scaled by the context's zoom percent and truncated. For example, 200 by 100 at
        // zoom 150 becomes 300 by 150; with no context, zoom is 100.
        com.mirafen.textlayout.Rect bounds = cell.getBounds();
        int zoom = context != null ? context.getZoom() : 100;
        Extent frame = new Extent(bounds.getWidth() * zoom / 100, bounds.getHeight() * zoom / 100);
        PropertyTable attributes = new PropertyTable();
        attributes.loadAttributes(cell, (short) 320);
        // The cell's state becomes part of the key only for style 1; every other style uses -1, so
        // such cells of equal attributes and size share one geometry.
        formatKey.set(cell.style == 1 ? cell.state : (short) -1, attributes, frame);
        ObjectCache cache = getFormatObjectCache();
        ShapeElement geometry = (ShapeElement) cache.find(formatKey);
        if (geometry == null) {
            cache.add(geometry = new ShapeElement(cell, frame));
        }
        // The probe is reset after the lookup so it does not keep this cell's attributes and frame
        // alive until the next call.
        formatKey.reset();
        return geometry;
    }

    /**
     * Defaults until setGridlineFormat is called. The color is a palette index, and 76 is the
     * entry refreshColors writes by blending entry 80 with the window color.
     */
    private int gridlineStyle = 3;
    private int gridlineWidth = 4;
    private int gridlineColor = 76;

    public void setGridlineFormat(int gridlineStyle, int gridlineWidth, int gridlineColor) {
        this.gridlineStyle = gridlineStyle;
        this.gridlineWidth = gridlineWidth;
        this.gridlineColor = gridlineColor;
    }

    public int getGridlineColor() {
        return gridlineColor;
    }

    public int getGridlineWidth() {
        return gridlineWidth;
    }

    public int getGridlineStyle() {
        return gridlineStyle;
    }

    /**
     * The cursors a drag over the component's editors shows (see EventForwarder): text, the plain
     * pointer, a resize and a move.
     */
    public Cursor getTextCursor(CursorSource source) {
        // The source argument is ignored; the same predefined AWT cursor is returned every time.
        return Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
    }

    public Cursor getArrowCursor(CursorSource source) {
        return Cursor.getDefaultCursor();
    }

    public Cursor getResizeCursor(CursorSource source) {
        return Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR);
    }

    public Cursor getMoveCursor(CursorSource source) {
        return Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR);
    }

    /** true to draw the text of the hosted editors antialiased */
    public boolean debugMode = false;

    public boolean legacyMode = false;

    static {
        // A SecurityException or other failure reading a property leaves it null, which selects
        // the system-color branch below.
        String fileSeparator = null;
        String pathSeparator = null;
        String lineSeparator = null;
        try {
            fileSeparator = System.getProperty("file.separator");
            pathSeparator = System.getProperty("path.separator");
            lineSeparator = System.getProperty("line.separator");
        } catch (Throwable t) {
        }
        // fixed colors on Unix-like platforms, system colors elsewhere.
        if (fileSeparator != null && pathSeparator != null && lineSeparator != null && lineSeparator.equals("\n")
                && pathSeparator.equals(":") && fileSeparator.equals("/")) {
            unixPlatform = true;
            windowColor = Color.white;
            textColor = Color.black;
            selectionColor = new Color(49, 106, 197);
            selectionTextColor = Color.white;
            controlColor = Color.lightGray;
            controlTextColor = Color.black;
            textBackgroundColor = Color.white;
            textForegroundColor = Color.black;
            highlightColor = Color.white;
            lightHighlightColor = new Color(224, 224, 224);
            shadowColor = Color.gray;
            darkShadowColor = Color.black;
            borderColor = Color.black;
            captionColor = selectionColor;
        } else {
            windowColor = SystemColor.window;
            textColor = SystemColor.windowText;
            selectionColor = SystemColor.textHighlight;
            selectionTextColor = SystemColor.textHighlightText;
            controlColor = SystemColor.control;
            controlTextColor = SystemColor.controlText;
            textBackgroundColor = SystemColor.text;
            textForegroundColor = SystemColor.textText;
            highlightColor = SystemColor.controlHighlight;
            lightHighlightColor = SystemColor.controlLtHighlight;
            shadowColor = SystemColor.controlShadow;
            darkShadowColor = SystemColor.controlDkShadow;
            // The border color comes from the Look and Feel's text field border when that is a
            // LineBorder, otherwise from SystemColor.windowBorder.
            Border border = UIManager.getBorder("TextField.border");
            borderColor = border instanceof LineBorder ? ((LineBorder) border).getLineColor() : SystemColor.windowBorder;
            captionColor = SystemColor.activeCaption;
        }
        colorEnabled = ColorSupport.isColorEnabled(windowColor);
        sharedResources = new SharedResources();
    }
}
