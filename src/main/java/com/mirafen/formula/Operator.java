/*
 * Holds the formula operators as a singly linked list built by the static block. Each constructor
 * call prepends, so head is the last one created and findByCode walks from there. apply renders an
 * operator into the FormulaWriter's stack of StringSinks, using writer.index as the top. Postfix
 * text is appended to the top. Other text is inserted at its start, and binary operators then pop,
 * joining the top onto the sink below.
 */
package com.mirafen.formula;

import com.mirafen.collation.StringSink;

// formula operators, kept in a list linked from head
public class Operator extends CellTypeFlags
{
    public short code;

    char[] text;

    Operator next;

    byte priority;

    boolean prefix;

    boolean postfix;

    boolean spaced;

    static Operator head;

    // arity is the number of operands
    public int arity()
    {
        // Prefix and postfix operators take one operand; all others take two.
        return this.prefix || this.postfix ? 1 : 2;
    }

    static public Operator findByCode(short code)
    {
        // Relies on the static block having filled the list. The result is null when no operator
        // has the code.
        Operator operator = Operator.head;
        
        while( operator.code != code && ((operator = operator.next) != null) );
        
        return operator;    
    }

    public static void apply(short operatorCode, FormulaWriter writer)
    {
        Operator operator = findByCode(operatorCode);

        char[] text = operator.text;
        // the comma is written with the writer's separator
        if( operatorCode == 16 )
            text = writer.separatorBuffer;
        StringSink output = writer.outputs[writer.index];

        if( operator.postfix )
        {
            output.append(text, 0, text.length);
        }
        else
        {
            // copy the operator to the left
            output.insert(text, 0, 0, text.length);
            if( !operator.prefix )
            {
                // Binary case: the right operand, now prefixed with the operator, is joined onto
                // the left operand's sink. For example, "a" and "b" become "a+b".
                --writer.index;
                // copy the rhs back to lhs
                writer.outputs[writer.index].concat(output);
            }
        }
    }

    static
    {
        // Both "-" and "+" exist twice, as prefix codes 19/18 and binary codes 4/3, so lookups
        // must go by code and not by text.
        new Operator(":", (short) 17, 0).spaced = true;
        new Operator(" ", (short) 15, 1).spaced = true;
        new Operator(",", (short) 16, 2).spaced = true;
        new Operator("%", (short) 20, 4).postfix = true;
        new Operator("-", (short) 19, 3).prefix = true;
        new Operator("+", (short) 18, 3).prefix = true;
        
        new Operator(">", (short) 13, 9);
        new Operator("<", (short) 9, 9);
        new Operator("<>", (short) 14, 9);
        new Operator(">=", (short) 12, 9);
        new Operator("=", (short) 11, 9);
        new Operator("<=", (short) 10, 9);
        new Operator("&", (short) 8, 8);
        new Operator("^", (short) 7, 5);
        new Operator("/", (short) 6, 6);
        new Operator("*", (short) 5, 6);
        new Operator("-", (short) 4, 7);
        new Operator("+", (short) 3, 7);
    }

    private Operator( String text, short code, int priority )
    {
        this.text = text.toCharArray();
        this.code = code;
        this.priority = (byte) priority;

        // Prepending makes the list order the reverse of the creation order.
        this.next = head;
        head = this;
    }
}
