/*
 * Base formula token: an opcode, a one-byte argument and a link to the next token in a singly
 * linked chain. execute runs operator opcodes on the evaluator and then moves it to the next
 * token, writeTo renders the same operators as text, and serialize writes the opcode. The many
 * accessors return neutral defaults such as -1, false or null for subclasses to override, and the
 * collection copy hooks are refused in favour of withContext.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

public class Token extends CellTypeFlags
{
	public short	opcode;
	public byte		argument;
	public Token	next;

	public Token( short opcode, int operand )
	{
		this.opcode = opcode;
		// The operand is cut to a byte whose low five bits and bits 5 to 6 are read as separate
		// fields.
		this.argument = (byte) operand;
	}

	public Token withContext( com.mirafen.biff.CopyContext j )
	{
		// Context is ignored here, and the new token has no next link.
		return new Token( opcode, getArgument() );
	}

	@Override
	public final CellArray newInstance( CopyInfo p1 )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public final void copy( CopyableValue value2, CopyInfo p2 )
	{
		throw new UnsupportedOperationException();
	}

	public boolean sameAs( Token other )
	{
		// The class must match, so subclasses such as RefToken add their own fields on top of this
		// test.
		return getClass() == other.getClass() && opcode == other.opcode && argument == other.argument;
	}

	public void execute( FormulaEvaluator z ) throws InterruptedException
	{
		// Opcodes not listed change nothing on the evaluator, but every call still moves it to the
		// next token.
		switch ( opcode )
		{
		case 3:
			z.addOperand();
			break;

		case 4:
			z.subtractOperand();
			break;

		case 5:
			z.multiplyOperand();
			break;

		case 6:
			z.divideOperand();
			break;

		case 7:
			z.powerOperand();
			break;

		case 8:
			z.concatText();
			break;

		case 9:
			z.compareLess();
			break;

		case 10:
			z.compareLessEqual();
			break;

		case 11:
			z.compareEqual();
			break;

		case 12:
			z.compareGreaterEqual();
			break;

		case 13:
			z.compareGreater();
			break;

		case 14:
			z.compareNotEqual();
			break;

		case 15:
			z.mergeRange();
			break;

		case 16:
			z.compareEqualRef();
			break;

		case 17:
			z.compareRange();
			break;

		case 19:
			z.negateOperand();
			break;

		case 20:
			z.percentOperand();
			break;

		case 22:
			z.resetCell();
			break;
		}

		z.currentOp = next;
	}

	/**
	 * Walks forward from the next token keeping a count that starts at 1: classes 3 to 17 lower it
	 * by one, the classes in the last group raise it by one, and classes 33 and 34 lower it by
	 * their stack size minus one. The first token that brings it to 1 or below is returned, 0 if
	 * none. Example: a class-22 token then a class-3 token take the count to 2 then 1, returning
	 * the class-3 token's opcode.
	 */
	public final short getPrevOpcode()
	{
		int skip = 1;

		for ( Token opcode1 = next; opcode1 != null; opcode1 = opcode1.next )
		{
			switch ( opcode1.getOpcodeClass() )
			{
			case 33:
			case 34:
				skip -= opcode1.stackSize() - 1;

				if ( skip <= 1 )
					return opcode1.opcode;
				break;

			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
				if ( --skip <= 1 )
					return opcode1.opcode;
				break;

			case 22:
			case 23:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 35:
			case 36:
			case 37:
			case 38:
			case 39:
			case 42:
			case 43:
			case 44:
			case 45:
			case 57:
			case 58:
			case 59:
			case 60:
			case 61:
				skip++;
				break;
			}

		}

		return 0;
	}

	public void attach( CalcEngine owner )
	{
	}

	public final int getArgument()
	{
		return argument;
	}

	public final short getOpcodeClass()
	{
		return normalizeType( opcode );
	}

	public int getFlags()
	{
		switch ( opcode )
		{
		case 17:
			return 16384;
		}

		return 0;
	}

	public final short getOpcodeType()
	{
		return typeBits( opcode );
	}

	public final int getOperandBits()
	{
		return argument & 0x1f;
	}

	/**
	 * Reads the same bits as getOperandBits but can be overridden.
	 */
	public int getOperandLow()
	{
		return argument & 0x1f;
	}

	public final short getOpcodeValue()
	{
		return opcode;
	}

	/**
	 * Bits 5 and 6 of the argument; 3 is returned as is, otherwise nonzero opcode bits 0x60
	 * decide, mapping 0x20 to 2, 0x40 to 0 and 0x60 to 1. Example: argument 0x20 with opcode bits
	 * 0x40 gives 0, not 1.
	 */
	public short getOperandKind()
	{
		short result = (short) ( argument >> 5 & 3 );

		if ( result == 3 )
			return 3;

		switch ( opcode & 0x60 )
		{
		case 0x20:
			return 2;
		case 0x40:
			return 0;
		case 0x60:
			return 1;
		}

		return result;
	}

	public int getFlagMaskA()
	{
		return 0;
	}

	public int getFlagMaskB()
	{
		return 0;
	}

	public void hashInto( FormulaCell result )
	{
		result.mixHash( opcode );
	}

	public boolean isCellOperand()
	{
		return false;
	}

	public boolean isOperand()
	{
		return false;
	}

	public boolean isReference()
	{
		return isOperand();
	}

	public boolean isAreaOperand()
	{
		return false;
	}

	/**
	 * A reference token whose array class gives way to the reference class under a reference
	 * operator.
	 */
	public boolean isDefined()
	{
		return false;
	}

	/**
	 * A token whose value can change without a change of the cells it reads (names, add-in
	 * calls).
	 */
	public boolean isVolatile()
	{
		return false;
	}

	public final boolean isValueToken()
	{
		return isArrayType( opcode );
	}

	public void advance( FormulaEvaluator z ) throws InterruptedException
	{
		z.nextOp = next;
	}

	public boolean needsRecalc( CopyContext context )
	{
		return false;
	}

	public void replaceNext( Token A, Token B )
	{
		if ( next == A )
			next = B;
	}

	public void setOpcodeType( short type )
	{
		// type is ORed in unshifted after bits 0x60 are cleared, so it must lie within 0x60 to
		// stay in those bits.
		opcode = (short) ( opcode & ~0x60 | type );
	}

	public void setOperandLow( int newVal )
	{
		if ( newVal > 31 )
			throw new IllegalArgumentException();

		// Replaces the low five bits, keeping the upper bits of the argument.
		argument = (byte) ( argument & ~0x1f | newVal );
	}

	public void setOperandKind( short newVal )
	{
		// newVal is shifted into bits 5 and 6 after those are cleared.
		argument = (byte) ( argument & ~0x60 | newVal << 5 );
	}

	@Override
	public void dispose()
	{
	}

	/**
	 * Operator opcodes are rendered by Operator.apply and opcode 22 only advances the writer's
	 * output index; any other opcode writes nothing here.
	 */
	public void writeTo( FormulaWriter w )
	{
		switch ( opcode )
		{
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
			Operator.apply( opcode, w );
			break;

		case 22:
			w.index++;
			break;
		}
	}

	public void serialize( RecordBuffer buffer )
	{
		buffer.writeRefShort( getOpcodeValue() );
	}

	int stackSize()
	{
		// Arity of the operator registered for this opcode, used by getPrevOpcode.
		return Operator.findByCode( opcode ).arity();
	}

	Workbook getRefTarget()
	{
		return null;
	}

	public int getFirstRow()
	{
		return -1;
	}

	public int getLastRow()
	{
		return getFirstRow();
	}

	RangeRef2 getRangeRef()
	{
		return null;
	}

	public int getFirstColumn()
	{
		return -1;
	}

	public int getLastColumn()
	{
		return getFirstColumn();
	}

	boolean isTableRef()
	{
		return false;
	}

	public boolean isRowRelative()
	{
		return false;
	}

	public boolean isLastRowRelative()
	{
		return isRowRelative();
	}

	public boolean isColumnRelative()
	{
		return false;
	}

	public boolean isLastColumnRelative()
	{
		return isColumnRelative();
	}

	void setFirstRow( int row1 )
	{
	}

	void setFirstColumn( int col1 )
	{
	}

	void setLastRow( int newRow )
	{
	}

	void setLastColumn( int newCol )
	{
	}

	void bind( RangeRef2 arena )
	{
	}

	@Override
	public boolean getEnabled()
	{
		return false;
	}

	@Override
	public String toString()
	{
		return super.toString();
	}

}
