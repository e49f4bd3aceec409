package com.mirafen.drawing;

import com.mirafen.collation.EditException;
import com.mirafen.editor.FormControl;
import com.mirafen.textlayout.ClipRect;
import com.mirafen.textlayout.Point2;
import com.mirafen.textlayout.Rect;
import com.mirafen.textlayout.Transform;

/**
 * View of a shape for editing, including size and position
 */
public class ShapeView {
  private FormattedCell shape; // host shape
  private DrawObjectView host; // drawing layer holding this view
  private SelectionRenderer cache; // renderer for the shape

  private Rect bounds = new Rect(); // shape bounds
  private Rect rect = new Rect(); // shape rect
  private Rect clipRect = new Rect(); // rect grown for hit testing
  private Rect dragRect = new Rect(); // repaint area including handles
  private Rect anchorRect = new Rect(); // rect in sheet coordinates


  private ShapeGeometry layer; // geometry for this shape
  private Point2 scratch; // scratch point used to transform
  /**
   * Slot 0 is never filled; handles are numbered 1 to 8 to match handleAt and rotateCw.
   */
  private Point2[] handles = new Point2[9]; // transformed resize handles
  private Point2 offset = new Point2();
  private boolean enabled; // handles shown
  private boolean dirty = true; // dirty flag
  private ShapeView prev; // previous sibling in stack
  private ShapeView next; // next sibling in stack
  private GroupNode parent; // parent
  /** the container a drawing object of kind 2 shows its component in (FormView.OffsetView.setView) */
  protected FormView.OffsetView container;

  private Transform graphics; // transform for the shape
  private Transform shadowGraphics; // transform without rotation

  private Transform selectionGraphics; // inverse transform for hit testing
  private Transform tempGraphics; // scratch transform for painting

  // scratch values for painting rotated outlines
  private double[] coords = new double[8];
  private boolean[] flips = new boolean[2];

  // image transform properties
  private boolean flipX; // true if flipped horizontally
  private boolean flipY; // true if flipped vertically
  private double rotation; // rotation in radians

  boolean groupFlag;
  //for hit testing
  public Rect selectRect = new Rect();
  public ClipRect[] hitAreas;

  /**
   * Constructor
   */
  public ShapeView() {
    // Starts at 1 because handle 0 is unused.
    for (int i = 1; i < 9; i++)
      handles[i] = new Point2();
  }

  public DrawObjectView getDrawView() {
    return host;
  }

  public SelectionRenderer getCache() {
    return cache;
  }

  public Rect getBounds() {
    return bounds;
  }

  public Rect getRect() {
    return rect;
  }

  public Rect getDragRect() {
    return dragRect;
  }

  public FormattedCell getShape() {
    return shape;
  }

  public ShapeGeometry getLayer() {
    return layer;
  }

  public Point2[] getHandles() {
    return handles;
  }

  public Point2 getOffset() {
    return offset;
  }

  public ShapeView getNext() {
    return next;
  }

  /** true when the handles are shown: for all views of a pane, or while the object is selected */
  public boolean isEnabled() {
    return enabled || isSelected();
  }

  public Transform getGraphics() {
    return graphics;
  }

  Transform getShadowGraphics() {
    return shadowGraphics;
  }

  protected Transform getSelectionGraphics() {
    return selectionGraphics;
  }

  Transform getTempGraphics() {
    return tempGraphics;
  }

  protected boolean isFlipX() {
    return flipX;
  }

  protected boolean isFlipY() {
    return flipY;
  }

  protected double getRotation() {
    return rotation;
  }

  /**
   * Attach to the host
   */
  public void attach(FormattedCell shape, boolean enabled, DrawObjectView host,
                     GroupNode parent) {
    this.graphics = host.sheet.getRenderer().createTransform();
    this.tempGraphics = host.sheet.getRenderer().createTransform();
    this.enabled = enabled;
    this.host = host;
    this.parent = parent;
    dirty = true;
    this.shape = shape;
    this.shape.addRef(this);
  }

  /**
   * Binds a view without a shape (the root of a pane) to its pane.
   */
  void bindHost(DrawObjectView host, GroupNode parent) {
    this.host = host;
    this.parent = parent;
    this.graphics = host.sheet.getRenderer().createTransform();
    this.tempGraphics = host.sheet.getRenderer().createTransform();
  }

    /**
     * invalidate handles
     */
  public void invalidate() {
    host.sheet.repaint(dragRect);
  }

  /* Invalidate all cached objects */
  public void markDirty() {
    dirty = true;
  }

  double[] getCoords() {
    return coords;
  }

    /**
     * Paints the outline of the shape at the given offset.
     */
  void paintOutline(DrawHandler proxy, Point2 offset, Transform out) {
    Rect rc = getBoundingRect();
    getCache().drawWithTransform(proxy, rc.left + offset.x, rc.top + offset.y,
                               rc.getWidth(), rc.getHeight(), getShape().style, getShape().state,
                               true, out);
  }

    /**
     * Paints the outline of the shape scaled by a drag of the given handle.
     */
  void paintRotated(DrawHandler proxy, short resizeArc, double[] scale,
                    Point2 offset) {
    Rect rc = getBoundingRect();

    coords[0] = offset.x; // pivot x
    coords[1] = offset.y; // pivot y
    coords[2] = rc.left;
    coords[3] = rc.top;
    coords[4] = rc.right;
    coords[5] = rc.bottom;
    coords[6] = rc.left + rc.getWidth() / 2;
    coords[7] = rc.top + rc.getHeight() / 2;
    flips[0] = isFlipX();
    flips[1] = isFlipY();

    transformPoints(resizeArc, scale, coords, flips);
    // Builds the transform from the scaled corners, then paints with it; tempGraphics is reset
    // afterwards so the next use starts from identity.
    applyTransform(tempGraphics, (int)getCoords()[2], (int)getCoords()[3],
                   (int)(getCoords()[4] - getCoords()[2]),
                   (int)(getCoords()[5] - getCoords()[3]),
                   flips[0], flips[1], getRotation());

    getCache().drawWithTransform(proxy, (int)coords[2], (int)coords[3],
                               (int)(coords[4] - coords[2]),
                               (int)(coords[5] - coords[3]),
                               getShape().style, getShape().state, true, tempGraphics);

    tempGraphics.setToIdentity();
  }

    /**
     * Paints the outline of the shape at its bounding rect.
     */
  void paintSimple(DrawHandler proxy, double angle, Transform out) {
    Rect rc = getBoundingRect();

    getCache().drawWithTransform(proxy, rc.left, rc.top, rc.getWidth(), rc.getHeight(), getShape().style,
                               getShape().state, true, out);
  }

    /**
     * Applies rotation and flips around the centre of the given area.
     */
  public static void applyTransform(Transform graphics, int sourceX,
                                    int sourceY, int sourceWidth,
                                    int sourceHeight, boolean flipX,
                                    boolean flipY, double rotationAngle) {

    int centerX = sourceX + sourceWidth / 2;
    int centerY = sourceY + sourceHeight / 2;
    graphics.translate(centerX, centerY);
    if (rotationAngle != 0) {
      graphics.rotate(rotationAngle);
    }
    // A horizontal flip scales x by -1, and y too when also flipped vertically, so both flips take
    // a single scale call.
    if (flipX)
      graphics.scale(-1d, flipY ? -1d : 1d);
    else if (flipY)
      graphics.scale(1d, -1d);

    // Translating to the centre and back makes rotation and flips pivot on the centre; with width
    // 100 at x 0 the pivot is x 50.
    graphics.translate(-centerX, -centerY);
  }

    /**
     * applies scaling with constrains to the target size and transform if any.
     */
  public static void applyScaledTransform(Transform graphics,
                                          int sourceX, int sourceY,
                                          int sourceWidth, int sourceHeight,
                                          boolean flipX, boolean flipY,
                                          double rotationAngle,
                                          Rect sourceRect, Rect target) {
    graphics.translate(-sourceX, -sourceY);
    // Scale maps the parent source rect onto the target rect; a source 200 wide into a target 100
    // wide gives 0.5.
    double scaleX = (double) target.getWidth() / sourceRect.getWidth();
    double scaleY = (double) target.getHeight() / sourceRect.getHeight();
    graphics.scale(scaleX, scaleY);
    graphics.translate((int) (sourceX / scaleX), (int) (sourceY / scaleY));

    // compute translation based on scale offset
    graphics.translate((int) (target.left / scaleX), (int) (target.top / scaleY));

    // rotation and flips are applied after scaling
    applyTransform(graphics, sourceX, sourceY, sourceWidth, sourceHeight, flipX,
                   flipY, rotationAngle);
  }

    /**
     * Applies the shape transform around the sheet coordinates given
     */
  public void applyTransformAt(Transform graphics,
                               Point2 sheetOffset) {
    ShapeView.applyTransform(graphics, rect.left + sheetOffset.x,
                             rect.top + sheetOffset.y, rect.getWidth(), rect.getHeight(), flipX,
                             flipY, rotation);
  }

    /**
     * Rebuilds the cached geometry when the view is dirty
     */
  public void update() {
    // Nothing is rebuilt until markDirty or attach sets the flag, and it is cleared only at the
    // end, so an early return on a missing renderer leaves it set for a retry.
    if (dirty) {

      // cache the renderer for the shape
      cache = host.sheet.findRenderer(shape);
      if (cache == null)
        return;


      // compute anchor target
      computeBounds(bounds);
      rect.set(bounds);
      anchorRect.set(rect);

      // form controls take the shape rect
      if (isFormShape() && getTextEditor() != null )
        getTextEditor().getView().
                setExtent(rect);

      clipRect.set(rect);
      // Three pixels of slack around the shape for hit testing, matching isNear.
      clipRect.inset(-3, -3);
      dragRect.set(rect);
      // Twenty-four pixels around the rect so repaint covers the handles.
      dragRect.inset(-24, -24); // room for the handles

      cache.placeHandles(this);
      // Flip flags and rotation are reset from the shape on each rebuild.
      flipX = shape.isBoundsSet();
      flipY = shape.isMerged();
      rotation = shape.getRotation();

      layer = getPage().create(shape, rect);

      if (isFormShape()) {
        // set up editor location
        graphics = host.sheet.getRenderer().createTransform();
        if (graphics != null) {
          if (!shape.isTopLevel()) {
            rebuildRotated();
          }
          graphics.translate(rect.left, rect.top);
        }
        FormControl target = getTextEditor();
        target.layoutText();
        target.refresh();
      }
      else {
        // compute selection polygon
        if (!needsTransform()) {
          // No flip, rotation or nesting, so hit tests use sheet coordinates directly.
          shadowGraphics = null;
          selectionGraphics = null;
          graphics = null;
        }
        else {
          graphics = host.sheet.getRenderer().createTransform();

          if (graphics != null) {
            if (shape.isTopLevel()) {
              applyTransform(graphics, rect.left, rect.top, rect.getWidth(), rect.getHeight(),
                             flipX, flipY, rotation);
              selectionGraphics = graphics.createInverse();
            }
            else {
              rebuildRotated();
            }
          }

          // adjust grip
          int centerX = rect.left + rect.getWidth() / 2;
          int centerY = rect.top + rect.getHeight() / 2;
          // A rotated shape can reach beyond its axis-aligned drag rect, so the rect becomes a
          // square as wide as its diagonal; a 100 by 60 rect gives a side of 116.
          if (rotation != 0 && Math.abs(rotation) != Math.PI) {
            int width = dragRect.getWidth();
            int height = dragRect.getHeight();
            int max = (int) Math.sqrt(width * width + height * height);
            dragRect.set(centerX - max / 2, centerY - max / 2, centerX + max / 2,
                                   centerY + max / 2);
          }
        }

        if (graphics != null) {

          graphics.transform(offset);
          Transform max = host.sheet.getRenderer().createTransform();
          applyTransform(max, rect.left, rect.top, rect.getWidth(), rect.getHeight(), false,
                         false, rotation);
          // Moves handles 1 to 8 into their rotated positions.
          for (int i = 1; i < 9; i++)
            max.transform(handles[i]);
        }
      }

      if (shape.isSelected()) {

        boolean res = false;
        DrawHandler measure = host.clipper;
        // Prefers the host's clipper, then a handler borrowed from the sheet, then a new text
        // measurer.
        if (measure == null) {
          measure = (DrawHandler) host.sheet.takeCachedHandler();
          if (measure != null)
            res = true;
          else
            measure = new TextMeasurer(host.sheet.getMeasureContext());
        }

        cache.drawExtras(measure, this);

        // give a borrowed handler back to the sheet
        if (res)
          host.sheet.recycle(measure);

        SizeProvider r = host.sheet.getSizeProvider();

        if (r.hasEntry(shape.key))
          r.restore(selectRect);

        buildHandles();
      }
      else {
        // Unselected shapes have no border hit areas, so hitHandle returns false.
        hitAreas = null;
      }
      // Repaints before clearing the flag, so the grown drag rect is the area redrawn.
      invalidate();
      dirty = false;
    }
  }

  private void rebuildRotated() {
    // transform without rotation, used for the anchor rect
    shadowGraphics = host.sheet.getRenderer().createTransform();
    // Both transforms use the parent container's rect as the scale target; the shadow copy passes
    // rotation 0.
    applyScaledTransform(graphics, rect.left, rect.top,
                         rect.getWidth(), rect.getHeight(), flipX, flipY, rotation,
                         ((ShapeContainer)getParent().getShape()).getArea(),
                         getParent().getRect());

    applyScaledTransform(shadowGraphics, rect.left, rect.top,
                         rect.getWidth(), rect.getHeight(), flipX, flipY, 0, ((ShapeContainer)getParent().getShape()).getArea(),
                         getParent().getRect());

    Transform containerShadow = getParent().
        getShadowGraphics();
    if (containerShadow != null) {
      shadowGraphics.concatenate(containerShadow);
    }

    // construct edit anchor target
    ensureScratch();
    scratch.set(anchorRect.left, anchorRect.top);
    shadowGraphics.transform(scratch);
    anchorRect.left = scratch.x;
    anchorRect.top = scratch.y;
    scratch.set(anchorRect.right, anchorRect.bottom);
    shadowGraphics.transform(scratch);
    anchorRect.right = scratch.x;
    anchorRect.bottom = scratch.y;
    // Transformed corners may swap when flipped, so they are sorted back into a normal rect.
    anchorRect.set(Math.min(anchorRect.left, anchorRect.right),
                           Math.min(anchorRect.top, anchorRect.bottom),
                           Math.max(anchorRect.left, anchorRect.right),
                           Math.max(anchorRect.top, anchorRect.bottom));

    dragRect.set(anchorRect);
    dragRect.inset(-24, -24);

    Transform tmp = host.sheet.getRenderer().createTransform();
    tmp.setTransform(graphics);

    Transform tmp2 = getParent().getSelectionGraphics();
    if (tmp2 != null)
      tmp.concatenate(tmp2.createInverse());
    // The selection transform maps sheet points into this shape's frame, with the parent's own
    // mapping undone first.
    selectionGraphics = tmp.createInverse();
  }

  protected void computeBounds(Rect out) {
    if (getShape().isTopLevel()) {
      host.getTarget().getAnchorBounds(shape.getHyperlink(), out);
    }
    else {
      // Nested shapes are placed relative to their row's area.
      Rect r = shape.getRow().getArea();
      Rect b = shape.getBounds();
      out.set(b.left - r.left, b.top - r.top, b.right - r.left, b.bottom - r.top);
    }
  }

  /**
     * @return bounding rect of shape with rotation
     */
  public Rect getBoundingRect() {
    return anchorRect;
  }

  /*
   * True if the shape is flipped, rotated or not placed directly on the sheet.
   */
  final boolean needsTransform() {
    // Any nested shape needs a transform even without flips or rotation.
    return flipX || flipY || rotation != 0 || !shape.isTopLevel();
  }

  /*
   * Returns the number of the resize handle near the point, or 0.
   */
  public short handleAt(int x, int y) {
    // Disabled or special views report no handle.
    if (isEnabled() && !isSpecial()) {
      for (int i = 1; i < 9; i++) {
        if (isNear(handles[i], x, y))
          return (short) i;
      }
    }
    return 0;
  }

  /*
   * Creates the scratch point if needed.
   */
  protected void ensureScratch() {
    if (scratch == null)
      scratch = new Point2();
  }

  /*
   * Maps a sheet point into the shape's coordinates.
   *
   * @return scratch point used by reference
   */
  protected Point2 mapPoint(int x, int y) {
    ensureScratch();
    scratch.set(x, y);
    // Needs selectionGraphics set; update builds it whenever needsTransform is true.
    selectionGraphics.transform(scratch);
    // The same scratch point is returned on each call, so read it before mapping again.
    return scratch;
  }

  /*
   * True if the point hits the shape.
   */
  public boolean hitTest(int x, int y) {
    // need to translate the mouse pointer if rotation is involved
    if (host.getBounds().contains(x, y)) {
      if (needsTransform()) {
        Point2 p = mapPoint(x, y);
        x = p.x;
        y = p.y;
      }

      // determine if in bounds
      if (clipRect.contains(x, y)) {
        boolean f = shape.hasContent();
        if (f) {
            // Shapes with content are tested against a rect grown by 3 on each side, then restored
            // to the exact size.
            layer.setRect(-3, -3, rect.getWidth() + 6, rect.getHeight() + 6);
        }
        boolean result =  layer.hitTest(x - rect.left, y - rect.top, f);
        if(f) {
            layer.setRect(0, 0, rect.getWidth(), rect.getHeight());
        }
        return result;
      }

      return false;
    }
    else {
      return false;
    }
  }

  /** true if the point hits the object */
  public boolean contains(int x, int y) {
    return hitTest(x, y);
  }

  /** true if the object takes keys and clicks through its editor */
  public boolean isEditable() {
    return shape != null && shape.editable && getEditor() != null;
  }

  public boolean isSelected() {
    return shape != null && shape.isSelected();
  }

  /** true if the editor works only while the object is the one selected object */
  public boolean needsSelection() {
    return true;
  }

  /** true if an event the editor took goes to no other view */
  public boolean consumesEvents() {
    return true;
  }

  public boolean hitSpecial(int x, int y) {
    return false;
  }

  /**
   * @return the associated control or null
   */
  public com.mirafen.grid.InputHandler getEditor() {
    return null;
  }

  /**
   * @return the associated form control or null
   */
  public FormControl getTextEditor() {
    return null;
  }

  protected final boolean isNear(Point2 handle, int x, int y) {
    return x >= handle.x - 3 && x <= handle.x + 3 && y >= handle.y - 3 &&
        y <= handle.y + 3;
  }

  /*
   * @return false
   */
  public boolean isSpecial() {
    return false;
  }

  public void onChange() {
  }

  public void onDetach() {
  }

  /*
   * Set current resize handle enablement state.
   *
   * @param enabled true if visible
   */
  public void setEnabled(boolean enabled) {
    if (this.enabled != enabled) {
      this.enabled = enabled;
      invalidate();
    }
  }

  /*
   * Detach from the shape and drop cached objects.
   */
  public void detach() {
    layer = null;
    if (shape != null && isFormShape()) {
      getTextEditor().destroy();
    }
    if (shape != null) {
      shape.removeRef(this);
    }
    shape = null;
    selectionGraphics = null;
    graphics = null;
    dirty = true;
  }

  public final boolean isFormShape() {
    return shape.style == 2;
  }

  /*
   * Applies a drag of the given handle to the shape.
   */
  public void commitRotation(short resizeArc,
                             double[] scale) throws EditException {
    double[] src = new double[8];
    boolean[] flips = new boolean[2];

    // The pivot is the handle across from the dragged one: (rotateCw(arc) + 3) % 8 + 1 turns
    // handle 1 into 5 and 5 into 1.
    Point2 pivotCoords = handles[(rotateCw(resizeArc) + 3) %
        8 + 1];

    src[0] = pivotCoords.x;
    src[1] = pivotCoords.y;

    src[2] = rect.left;
    src[3] = rect.top;

    src[4] = rect.right;
    src[5] = rect.bottom;

    src[6] = rect.left + rect.getWidth() / 2;
    src[7] = rect.top + rect.getHeight() / 2;

    // flip status
    flips[0] = flipX;
    flips[1] = flipY;

    transformPoints(resizeArc, scale, src, flips);

    //Assign back
    if (shape.canFlip())
    {
      shape.setEnabled(flips[0]);
      shape.setFlipVertical(flips[1]);
    }

    // Corners round half up before conversion to an anchor.
    Anchor ref = (Anchor) host.getTarget().createAnchor(
                                   shape.getHyperlink(), (long) (src[2] + .5), (long) (src[3] + .5),
                                   (long) (src[4] + .5), (long) (src[5] + .5));
    shape.setAnchor(ref);
    shape.sheet.refresh();
  }

  /**
   * Convenience method to look for a container subtype.
   */
  public boolean isContainer() {
    return false;
  }

  public Object lookup(Object code) {
    return null;
  }

  /**
   * @return the parent group
   */
  public GroupNode getParent() {
    return parent;
  }

  /**
   * @return factory for the shape geometry
   */
  public GeometryFactory getPage() {
    return host.sheet.getRenderer();
  }

  public boolean isMovable() {
    return false;
  }

  public boolean isRotatable() {
    return false;
  }

  /**
   * Assign the view before the current one in the stack
   */
  public void setPrevious(ShapeView prev) {
    this.prev = prev;
  }

  /**
   * Assign another view after the current one in the stack
   */
  public void setNext(ShapeView next) {
    this.next = next;
  }

  /**
   * Returns the rotation plus delta in radians, snapped to multiples of 90
   * degrees when snap is set.
   */
  public double snapAngle(double delta, boolean snap) {
    // Degrees round half up and wrap at 360; near 0, 90, 180 or 270 within 2 degrees they snap
    // when asked.
    int angle = (int) ((rotation + delta) * 180. / Math.PI + .5) % 360;
    if (snap) {
      if (angle < 2 || angle > 358) {
        angle = 0;
      }
      else
      if (angle > 88 && angle < 92) {
        angle = 90;
      }
      else
      if (angle > 178 && angle < 182) {
        angle = 180;
      }
      else
      if (angle > 268 && angle < 272) {
        angle = 270;
      }
    }

    return angle * Math.PI / 180.;
  }

  /*
   * Inserts this view after prev, or at the front when prev is null, and
   * returns the root.
   */
  public ShapeView link(ShapeView root, ShapeView prev) {
    // With no prev this view becomes the new root ahead of the old one.
    if (prev == null) {
      next = root;
      if (next != null)
        next.prev = this;
      root = this;
    }
    else {
      this.prev = prev;
      this.next = prev.next;
      prev.next = this;

      if (this.next != null)
        this.next.prev = this;
    }
    return root;
  }

  /*
   * Unattach from the neighbours in the stack and return new root.
   */
  public ShapeView unlink(ShapeView root) {
    // Removing the root promotes the next view.
    if (root == this)
      root = next;

    if (prev != null) {
      prev.next = next;
    }
    if (next != null) {
      next.prev = prev;
    }
    prev = next = null;

    return root;
  }

  /*
   * Finds the view of a shape in the stack.
   */
  public static ShapeView findView(ShapeView stack,
                                   FormattedCell shape) {
    while (stack != null) {
      if (shape == stack.shape)
        return stack;
      stack = stack.next;
    }
    return null;
  }

  /**
   * Finds the view of a shape in the stack, searching the children of groups
   * too.
   */
  public static ShapeView findViewDeep(ShapeView stack,
                                       FormattedCell shape) {
    while (stack != null) {
      if (shape == stack.shape)
        return stack;

      if (stack.isContainer()) {
        ShapeView temp = findViewDeep(((GroupNode) stack).getFirstChild(), shape);
        // Search carries into a group's children and goes on with the next sibling when they hold
        // no match.
        stack = temp != null ? temp : stack.next;
      }
      else
        stack = stack.next;
    }
    return null;
  }

  public void saveState() throws EditException {
      if(shape.isSelected())
      {
        host.sheet.getSelection().select(shape, (short) 5);
          host.sheet.getSizeProvider().save(shape.key, selectRect);
      }
  }

  /*
   * True if the point hits one of the border handles.
   */
  boolean hitHandle(int x, int y) {

    if (!getShape().resizable)
      return false;

    if (isEnabled() && hitAreas != null) {
      for (int i = 0; i < hitAreas.length; i++) {
        if (hitAreas[i].contains(x, y))
          return true;
      }
    }
    return false;
  }

  /*
   * Get extended clip rect which includes the shape rect plus the border
   * handle thickness
   */
  Rect getClipRect(Rect out) {
    out.set(rect);
    if (shape.isSelected()) {
      out.inset(-4, -4);
    }
    return out;
  }


  /*
   * Builds the hit areas along the border, split at the centre when the rect
   * is large enough.
   */
  private void buildHandles() {

    // A rect tall or wide enough gets that side split at the centre, giving 4, 6 or 8 border
    // areas.
    boolean isTall = cache.isTallEnough(rect);
    boolean isWide = cache.isWideEnough(rect);
    int i = 4;
    if (isTall) {
      i += 2;
    }
    if (isWide) {
      i += 2;
    }

    // The array is reused while its length matches, to avoid reallocating on each update.
    if (hitAreas == null || hitAreas.length != i) {
      hitAreas = new ClipRect[i];
      for (int j = 0; j < i; j++) {
        hitAreas[j] = new ClipRect();
      }
    }

    i = 0;

    if (isTall) {
      int centre = rect.top + rect.getHeight() / 2;
      // Each half leaves a gap of about 7 pixels at the centre, from centre-3 to centre+4.
      hitAreas[i++].setBounds(rect.left - 7, rect.top, 7, centre - rect.top -
                                 3); //left top
      hitAreas[i++].setBounds(rect.right + 1, rect.top, 7, centre - rect.top -
                                 3); //right top
      hitAreas[i++].setBounds(rect.left - 7, centre + 4, 7, rect.bottom -
                                 (centre + 4) + 1); //left bottom
      hitAreas[i++].setBounds(rect.right + 1, centre + 4, 7, rect.bottom -
                                 (centre + 4) + 1); //right bottom
    }
    else {
      hitAreas[i++].setBounds(rect.left - 7, rect.top, 7, rect.getHeight() + 1);
      hitAreas[i++].setBounds(rect.right + 1, rect.top, 7, rect.getHeight() + 1);
    }
    if (isWide) {
      int centre = rect.left + rect.getWidth() / 2;
      hitAreas[i++].setBounds(rect.left, rect.top - 7, centre - rect.left - 3, 7); //top left
      hitAreas[i++].setBounds(rect.left, rect.bottom + 1, centre - rect.left - 3, 7); //bottom left
      hitAreas[i++].setBounds(centre + 4, rect.top - 7, rect.right - (centre + 4) + 1, 7); //top right
      hitAreas[i++].setBounds(centre + 4, rect.bottom + 1, rect.right - (centre + 4) + 1, 7); //bottom right
    }
    else {
      hitAreas[i++].setBounds(rect.left, rect.top - 7, rect.getWidth() + 1, 7);
      hitAreas[i++].setBounds(rect.left, rect.bottom + 1, rect.getWidth() + 1, 7);
    }

  }

  /**
   * Scales the coordinates about the pivot in the shape's rotated frame;
   * edges that cross are swapped and the matching flip toggled.
   *
   * @param coords pivot, corners and centre of the shape
   */
  public void transformPoints(short arc, double[] deltas, double[] coords,
                              boolean[] flips) {

    final Transform shapeGraphics = host.sheet.getRenderer().createTransform();
    // inverse rotate first
    shapeGraphics.setToRotationAbout(rotation, (long) (coords[6] + .5),
                    (long) (coords[7] + .5));
    // The pivot is not rotated back here; only the two corners and centre are.
    shapeGraphics.transformCoords(coords, 2, coords, 2, 2);

    shapeGraphics.setToRotation( -rotation);
    shapeGraphics.translate( -(long) coords[0], -(long) coords[1]); // translate to
    // pivot
    shapeGraphics.transformCoords(coords, 2, coords, 2, 3);

    // snap values near zero
    for (int i = 0; i < 6; i++)
      if (coords[2 + i] > -2 && coords[2 + i] < 2)
        coords[2 + i] = 0;

    shapeGraphics.setToTranslation( (long) (coords[0] + .5), (long) (coords[1] + .5)); // translate
    // back
    shapeGraphics.rotate(rotation); // forward rotate second
    shapeGraphics.scale(deltas[0], deltas[1]);
    shapeGraphics.transformCoords(coords, 2, coords, 2, 3);

    // Rotate back around the center of the shape
    shapeGraphics.setToRotationAbout( -rotation, (long) (coords[6] + .5),
                    (long) (coords[7] + .5));
    shapeGraphics.transformCoords(coords, 2, coords, 2, 2);

    // An edge dragged past the opposite one swaps the corners and toggles that axis's flip.
    if (coords[2] > coords[4]) {
      double temp = coords[2];
      coords[2] = coords[4];
      coords[4] = temp;
      flips[0] = !flips[0];
    }

    if (coords[3] > coords[5]) {
      double temp = coords[3];
      coords[3] = coords[5];
      coords[5] = temp;
      flips[1] = !flips[1];
    }
  }

  public short rotateCw(short arc) {
    // Shifts handle numbers by the rotation in eighths of a turn, wrapping within 1 to 8; at zero
    // rotation a handle maps to itself.
    return (short) (1 + (arc + 7 - (int) (rotation * 8 / (2 * Math.PI))) % 8);
  }

  public short rotateCcw(short arc) {
    return (short) (1 + ( (arc - 1) + (int) (rotation * 8 / (2 * Math.PI))) % 8);
  }

  /**
      * Computes the scale factors of a drag of the given handle.
      *
      * @param out scale as a normalized factor
    */
  public void computeScale(short arc, Point2 start,
                           Point2 end, double[] out) {
    double sinVal, cosVal;
    arc = rotateCw(arc);

    final Transform shapeGraphics = host.sheet.getRenderer().createTransform();
    final Point2 c = handles[(arc + 3) %
        8 + 1]; // opposite handle
    Point2 startLoc = (Point2) start.clone();
    Point2 endLoc = (Point2) end.clone();

    // map both locations into the frame of the opposite handle
    shapeGraphics.setToRotation( -rotation);
    shapeGraphics.translate( -c.x, -c.y);
    shapeGraphics.transform(startLoc);
    shapeGraphics.transform(endLoc);

    // Handles 1 and 5 scale only along y and handles 3 and 7 only along x; all others scale both.
    switch (arc) {
      case 2:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
        // Ratio of distances from the opposite handle; a start on the pivot line (x of 0) divides
        // by zero.
        sinVal = (double) endLoc.x /
            (double) startLoc.x;
        break;
      default:
        sinVal = 1f;
        break;
    }

    switch (arc) {
      case 1:
      case 2:
      case 4:
      case 5:
      case 6:
      case 8:
        cosVal = (double) endLoc.y / (double) startLoc.y;
        break;
      default:
        cosVal = 1f;
        break;
    }

    out[0] = sinVal;
    out[1] = cosVal;
  }


}
