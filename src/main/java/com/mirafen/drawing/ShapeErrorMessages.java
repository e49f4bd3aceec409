/*
 * Holds the drawing layer's message strings, one slot for each resourceKeys entry, and hands out
 * one shared instance per message level. getInstanceFor looks first in the given CollationSource,
 * then in a static Cache, and only then loads a localized instance. If loading throws, it builds a
 * plain instance instead. The result is stamped with the level and stored in both the cache and
 * the source.
 */
package com.mirafen.drawing;

import com.mirafen.collation.Cache;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.Record;
import com.mirafen.resources.pivot.text.LocalizedLoader;

/**
 * The messages of the drawing layer (ids 0x40000000 + index); CellException.Message reads them
 * through getMessage.
 */
public class ShapeErrorMessages extends Record {

    /**
     * Position i in this array is the key for messages[i], so inserting or reordering entries
     * shifts every message index.
     */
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

    /**
     * One slot for each key. The static block fills each slot with an empty string, so a found
     * index never yields null.
     */
    private static final String[] messages = new String[resourceKeys.length];

    static {
        for (int i = 0; i < messages.length; i++) {
            messages[i] = "";
        }
    }

    public String getMessage(int index) {
        int i = findIndex(index, 1073741824);
        // Returns null when findIndex finds no slot for the id.
        return (i >= 0) ? messages[i] : null;
    }

    /**
     * The record id comes from nextId. It is passed to super and used as the lookup key in
     * findRecord.
     */
    private static int initialSize = nextId();

    public ShapeErrorMessages() {
        super(initialSize);
    }

    private static Cache pool = new Cache(4);

    public static ShapeErrorMessages getInstance(CollationSource resources) {
        // A null source gives level 0, which getInstanceFor replaces with
        // FormulaCodec.backendCount().
        int msgLevel = (resources != null) ? resources.getCountryCode() : 0;
        return getInstanceFor(resources, msgLevel);
    }

    public static ShapeErrorMessages getInstanceFor(CollationSource resources, int msgLevel) {
        if (msgLevel == 0) {
            msgLevel = FormulaCodec.backendCount();
        }

        ShapeErrorMessages collation = null;
        if (resources != null) {
            collation = (ShapeErrorMessages) resources.findRecord(initialSize, 0, msgLevel);
        }

        if (collation == null) {
            // The lookup and the load happen under the pool lock, so one level is not loaded twice
            // at the same time. addRecord runs outside the lock.
            synchronized (pool) {
                collation = (ShapeErrorMessages) pool.find(0, msgLevel);
                if (collation == null) {
                    try {
                        collation = (ShapeErrorMessages) LocalizedLoader.load(ShapeErrorMessages.class, msgLevel);
                    } catch (Throwable _ignore) {
                        collation = new ShapeErrorMessages();
                    }
                    collation.backEndId = msgLevel;
                    pool.add(collation);
                }
            }
            if (resources != null) {
                resources.addRecord(collation);
            }
        }
        return collation;
    }

}
