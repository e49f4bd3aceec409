package com.mirafen.dialog;

/**
 * Thrown by a tabbed dialog that can't be built as asked: code 1 for a page mask out of range, 2
 * for a page that does not apply to the selected object.
 */
public class DialogException extends Exception
{
    private final short code;

    public DialogException(short code)
    {
        super(Messages.getMessage(code));
        this.code = code;
    }

    public short getCode()
    {
        return code;
    }
}
