package com.mirafen.drawing;

import com.mirafen.base.BookContext;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.base.MessageBundle;
import com.mirafen.base.ResourcePool;

public class ShapeErrorMessages extends MessageBundle implements MessageBundle.Source {

    protected static final String[] resourceKeys = new String[]{
            "rscInsertAutoShape",
            "rscInsertControl",
            "",
            "rscPaste",
            "rscClear",
            "rscMoveObject",
            "rscResizeObject",
            "rscRotateObject",
            "rscFormatObject",
            "rscObjectNotVisible",
            "rscTooManyObjects",
            "rscNotSupportedByObject",
            "rscNotSupportedByShapeRange",
            "rscNotSupportedByGroupedShape",
            "rscRegroupUnavailable",
            "rscObject",
            "rscPicture",
            "rscAutoShape",
            "rscTextBox"
    };

    protected static final String[] noMessages = new String[0];

    private static final String[] messages = new String[resourceKeys.length];

    static {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = "";
        }
    }

    @Override
    public String getMessage(int index) {
        int i = findIndex(index, 1073741824);
        return (i >= 0) ? messages[i] : null;
    }

    private static int initialSize = nextId();

    public ShapeErrorMessages() {
        super(initialSize);
    }

    private static ResourcePool pool = new ResourcePool(4);

    public static ShapeErrorMessages getInstance(BookContext resources) {
        int msgLevel = (resources != null) ? resources.getMessageLevel() : 0;
        return getInstanceFor(resources, msgLevel);
    }

    public static ShapeErrorMessages getInstanceFor(BookContext resources, int msgLevel) {
        if (msgLevel == 0) {
            msgLevel = FormulaCodec.backendCount();
        }

        ShapeErrorMessages collation = null;
        if (resources != null) {
            collation = (ShapeErrorMessages) resources.findBundle(initialSize, 0, msgLevel);
        }

        if (collation == null) {
            synchronized (pool) {
                collation = (ShapeErrorMessages) pool.find(0, msgLevel);
                if (collation == null) {
                    try {
                        collation = (ShapeErrorMessages) MessageLoader.load(ShapeErrorMessages.class, msgLevel);
                    } catch (Throwable _ignore) {
                        collation = new ShapeErrorMessages();
                    }
                    collation.messageLevel = msgLevel;
                    pool.add(collation);
                }
            }
            if (resources != null) {
                resources.addBundle(collation);
            }
        }
        return collation;
    }

}
