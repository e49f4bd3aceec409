package com.mirafen;

import com.mirafen.biff.Sheet2;
import com.mirafen.drawing.FormattedCell;
import com.mirafen.textlayout.Rect;

/**
 * The public handle of a drawing object on a sheet: a shape, picture, text box, comment or
 * form control. A sheet hands out one handle per object (see Sheet2.getFirstObject and
 * addObject); dialogs and listeners use it to find the object's kind and its shape.
 */
public class GRObject {
    /**
     * Object kinds, as getType returns them and Sheet2.addObject takes them.
     */
    public static final short TYPE_CHECKBOX = 1;
    public static final short TYPE_SHAPE = 30;

    protected final FormattedCell shape;

    public GRObject(FormattedCell shape) {
        this.shape = shape;
    }

    /**
     * True for a kind code that a sheet can hold.
     */
    public static boolean isValidObjectType(short type) {
        return type >= 0 && type <= 30;
    }

    /**
     * The shape that carries this object's properties and text.
     */
    public FormattedCell getShapeImpl() {
        return shape;
    }

    /**
     * The kind of the object, worked out from the shape's style and state the way the sheet's
     * object list classifies it (DrawableObject.setShape): shapes by their state, form controls
     * (style 2) by the kind they were added as, pictures, groups, and any other shape as 30.
     */
    public short getType() {
        switch (shape.style) {
            case 1:
                switch (shape.state) {
                    case 0x0:
                        return 2;
                    case 0x1:
                        return 3;
                    case 0x2:
                        return 1;
                    case 0x3:
                        return 6;
                    case 0x4:
                        return 25;
                    case 0x9:
                        return 9;
                    case 0x13:
                        return 4;
                    default:
                        return TYPE_SHAPE;
                }
            case 2:
                // a form control or embedded object keeps its kind (Sheet2.addObject sets it)
                return shape instanceof com.mirafen.biff.ObjectContext
                        ? ((com.mirafen.biff.ObjectContext) shape).objectKind : TYPE_SHAPE;
            case 3:
                return 8;
            case 4:
                return 0;
            default:
                return TYPE_SHAPE;
        }
    }

    public String getName() {
        return shape.getName();
    }

    public void setName(String name) {
        shape.setName(name);
    }

    /**
     * Places the object at left, top with the given width and height, in points.
     */
    public void setPos(double left, double top, double width, double height) {
        Rect bounds = new Rect();
        bounds.set(left, top, width, height);
        shape.applyBounds(bounds);
    }

    /**
     * The object id that records (notes, OBJ records) use to refer to the object.
     */
    public int getID() {
        return shape.getIndex();
    }

    /**
     * The next object on the same sheet, skipping removed ones, or null after the last.
     */
    public GRObject getNextObject() {
        Sheet2 sheet = Sheet2.fromHandle(shape.sheet.getHandle());
        // an empty slot (a deleted object) is passed over
        for (int k = 0; k < sheet.drawingCount(); k++) {
            GRObject o = sheet.getObjectAt(k);
            if (o != null && (o == this || o.shape == shape)) {
                return sheet.getNextObject(k);
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GRObject && ((GRObject) obj).shape == shape;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(shape);
    }
}
