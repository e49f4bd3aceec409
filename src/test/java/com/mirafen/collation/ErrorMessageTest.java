/*
 * Checks how CellException resolves its message and description texts through the resource classes
 * named by ErrorCode and ErrorKey. It also checks which error number an exception carries when it
 * wraps another CellException or a plain exception, or is built from two strings.
 */
package com.mirafen.collation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mirafen.CellException;

import org.junit.jupiter.api.Test;

/** Error texts come from the resource class an error code names. */
class ErrorMessageTest {

    /**
     * Answers only the id 1 << 30 | 3; every other id gives null.
     */
    public static class Messages {
        public String getMessage(int id) {
            return id == (1 << 30 | 3) ? "three" : null;
        }
    }

    public static class Texts {
        public String getString(int id) {
            // Uses the low byte of the id, so id 5 gives "text 5".
            return "text " + (id & 0xff);
        }
    }

    @Test
    void codesReadTheirResourceClass() {
        // The short argument, 7, is the error number returned by getError.
        CellException e = new BadArgumentException(new CellException.ErrorCode(Messages.class, 1 << 30 | 3, (short) 7));
        assertEquals(7, e.getError());
        assertEquals("three", e.getMessage());
        assertEquals("text 5", new CellException(new CellException.ErrorKey(Texts.class, 5)).getDescription());
        // a class named but not present gives no text
        assertNull(new CellException(new CellException.ErrorCode("com.mirafen.NoSuchTable", 1, (short) 1)).getMessage());
    }

    @Test
    void wrappingKeepsTheErrorNumber() {
        CellException inner = new ProtectionException(ProtectionException.WORKBOOK_PROTECTED);
        CellException outer = new CellException(inner);
        assertEquals(inner.getError(), outer.getError());
        // Wrapping an exception that is not a CellException gives error number 1.
        assertEquals(1, new CellException(new IllegalStateException("x")).getError());
        // A message and a description build a validation error whose description is the second
        // string.
        CellException rejected = new CellException("Value out of range", "Check");
        assertEquals(CellException.VALIDATION, rejected.getError());
        assertEquals("Check", rejected.getDescription());
    }
}
