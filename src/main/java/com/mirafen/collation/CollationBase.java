package com.mirafen.collation;

/**
 * Base of the objects made once per language and kept by a {@link CollationSource} or a
 * {@link Cache}: resource tables, character tables, collators and function indexes. Each class
 * takes a class id from {@link #nextClassId()}; an instance is known by its class id, its variant
 * and the locale code (backEndId) it was made for.
 */
public class CollationBase {
    private static int lastClassId;

    /** Id of the class of the object, as nextClassId gave it. */
    public int classId;
    /** Variant of the object within its class (0 for most). */
    public int variant;
    /** Locale code (backend, country, code page) the object was made for. */
    public int backEndId;

    public CollationBase(int classId, int variant, int backEndId) {
        this.classId = classId;
        this.variant = variant;
        this.backEndId = backEndId;
    }

    /** A new class id, for a class whose instances are kept by a source. */
    public static synchronized int nextClassId() {
        return ++lastClassId;
    }

    /** The class id of the collators (taken once, at their class load). */
    public static int computeDefaultOptions() {
        return nextClassId();
    }

    /** The class id of the character property tables (taken once, at their class load). */
    public static int defaultPlatformCode() {
        return nextClassId();
    }

    public int getVariant() {
        return variant;
    }

    public int getBackEndId() {
        return backEndId;
    }
}
