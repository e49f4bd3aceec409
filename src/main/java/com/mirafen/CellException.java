package com.mirafen;

import java.lang.reflect.Method;

/**
 * The checked exception of the sheet: it carries a short error number and, optionally, a message
 * of one of the resource classes (ErrorMessages, ErrorKeys, ShapeErrorMessages, ...) named by an
 * {@link ErrorCode}.
 */
public class CellException extends Exception {
    /**
     * A message number of a resource class, e.g. 1 << 30 | 37 in ErrorMessages; some codes also
     * carry the short error number that the exception reports.
     */
    public static class ErrorCode {
        private Class<?> resources;
        private final String resourceName;
        public final int id;
        public final short error;

        public ErrorCode(Class<?> resources, int id) {
            this(resources, id, (short) 1);
        }

        public ErrorCode(Class<?> resources, int id, short error) {
            this.resources = resources;
            this.resourceName = resources != null ? resources.getName() : null;
            this.id = id;
            this.error = error;
        }

        /**
         * A code whose resource class is named rather than referenced, for packages that are
         * built before the resource class.
         */
        public ErrorCode(String resourceName, int id, short error) {
            this.resourceName = resourceName;
            this.id = id;
            this.error = error;
        }

        /** The resource class that holds the message, or null. */
        public Class<?> getResources() {
            if (resources == null && resourceName != null) {
                try {
                    resources = Class.forName(resourceName);
                }
                catch (ClassNotFoundException e) {
                    return null;
                }
            }
            return resources;
        }

        /**
         * The text of the message in its resource class, or null when the class has none. The
         * resource classes look their texts up through getMessage(int) or getString(int).
         */
        public String getText() {
            Class<?> resources = getResources();
            if (resources == null) {
                return null;
            }
            try {
                Object table = resources.getDeclaredConstructor().newInstance();
                Method lookup;
                try {
                    lookup = resources.getMethod("getMessage", int.class);
                }
                catch (NoSuchMethodException e) {
                    lookup = resources.getMethod("getString", int.class);
                }
                Object text = lookup.invoke(table, id);
                return text != null ? text.toString() : null;
            }
            catch (Throwable e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return resourceName + '#' + Integer.toHexString(id);
        }
    }

    /** An error code used as the key of a failure (pivot caches and fields). */
    public static class ErrorKey extends ErrorCode {
        public ErrorKey(Class<?> resources, int id) {
            super(resources, id);
        }
    }

    /** An error code used as a plain message (the drawing layer). */
    public static class Message extends ErrorCode {
        public Message(Class<?> resources, int id) {
            super(resources, id);
        }
    }

    /** Error number; 1 is the general failure. */
    protected short error;
    /** The resource message, when the exception was made from one. */
    protected ErrorCode code;
    private String description;
    /** The component the failure is reported for, if any. */
    protected transient Object source;

    public CellException(short error) {
        this(error, (String) null, null);
    }

    public CellException(short error, String description) {
        this(error, description, null);
    }

    public CellException(short error, Exception cause) {
        this(error, cause != null ? cause.getMessage() : null, cause);
    }

    public CellException(short error, String description, Exception cause) {
        super(description, cause);
        this.error = error;
        this.description = description;
    }

    /**
     * Wraps another exception; a wrapped CellException hands on its error number, code and
     * description.
     */
    public CellException(Exception cause) {
        super(cause != null ? cause.getMessage() : null, cause);
        if (cause instanceof CellException) {
            CellException c = (CellException) cause;
            error = c.error;
            code = c.code;
            description = c.description;
        }
        else {
            error = 1;
            description = cause != null ? cause.getMessage() : null;
        }
    }

    /** An error reported for a component (a View). */
    public CellException(java.awt.Component source, short error) {
        this(error);
        this.source = source;
    }

    /** Error number of a rejected entry whose message and title the user is shown. */
    public static final short VALIDATION = 111;

    /**
     * A rejected entry (a validation rule): the message and the title of the box the user answers.
     */
    public CellException(String message, String title) {
        super(message);
        this.error = VALIDATION;
        this.description = title;
    }

    /** An error of a resource message; its error number is the code's. */
    public CellException(ErrorCode code) {
        this(code != null ? code.error : 1);
        this.code = code;
    }

    public short getError() {
        return error;
    }

    /** The detail text: the one given, else the resource message of the code. */
    public String getDescription() {
        if (description == null && code != null) {
            description = code.getText();
        }
        return description;
    }

    /** The message: the one given, else the description. */
    @Override
    public String getMessage() {
        String message = super.getMessage();
        return message != null ? message : getDescription();
    }
}
