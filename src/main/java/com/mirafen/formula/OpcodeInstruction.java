/*
 * Evaluates one built-in worksheet function, chosen by functionIndex, against the operand stack
 * held by a FormulaEvaluator. The constructor copies functionIndex from the AnalysisFunction
 * model, and withContext builds a fresh instance from that same model. In execute, each case reads
 * its arguments in one of two ways: getCell plus advanceCell for multi-argument functions, or
 * peekNumber, peekText, popNumber and popString for one or two operands. The case then writes its
 * result back into one of those cells, usually the last one advanced to. Failures are stored as
 * short error codes (2, 3, 6 and 7 in the cases' own comments). computeRate backs case 61 with the
 * context's shared rowBuffer.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.StringSink;
import com.mirafen.numeric.MathUtil;

/**
 * Token that evaluates a built-in worksheet function selected by its index.
 */
public class OpcodeInstruction extends NameRefRecord
{

	/**
	 * Index of the function evaluated by this instruction.
	 */
	public short functionIndex;

	/**
	 *
	 * @see NameRefRecord#withContext
	 */
	@Override
	public Token withContext(CopyContext state)
	{
		// The copy is rebuilt from the same selection model, so functionIndex is read again by the
		// constructor.
		return new OpcodeInstruction(this.name, getOpcodeValue(), getArgument());
	}

	//-----------------------------------------------------------------------------------------------

	/**
	 * Evaluates an operator expression token.
	 *
	 * @param state the evaluator holding the operand stack
	 */
  @Override
  public void execute(FormulaEvaluator state) {
	// Set before the switch, so every index does this, including indexes that fall to default.
	state.currentOp = next;

	CellRange result, operand, lvalue, target;

	int count;

	// An index with no case reaches default and leaves the stack untouched.
	switch (functionIndex)
	{
		case 2:
			lvalue = state.getCell();
			lvalue.resolve(state);
			// True only for error code 7; any other error, or a non-error, gives false.
			lvalue.setBoolean(lvalue.isError() && lvalue.getErrorCode() == 7);
			break;
		case 3:
			// Reads through state.cursor rather than getCell, and is true for any error code.
			lvalue = state.cursor;
			lvalue.resolve(state);
			lvalue.setBoolean(lvalue.isError());
			break;
		case 10:
			// Pushes a fresh cell holding error 7 without consuming an argument.
			state.nextCell().setError((short)7);
			break;
		case 15:
			// When peekNumber yields null the case does nothing more, here and in every other peek
			// or pop case.
			if ((result = state.peekNumber()) != null)
			{
				result.value = Math.sin(result.value);
			}
			break;
		case 16:
			if ((result = state.peekNumber()) != null)
			{
				result.value = Math.cos(result.value);
			}
			break;
		case 17:
			if ((result = state.peekNumber()) != null)
			{
				result.value = Math.tan(result.value);
			}
			break;
		case 18:
			if ((result = state.peekNumber()) != null)
			{
				result.value = Math.atan(result.value);
			}
			break;
		case 19:
			state.nextCell().setNumber(Math.PI);
			break;
		case 20:
			state.sqrtOperand();
			break;
		case 21:
			state.expOperand();
			break;
		case 22:
			state.logOperand();
			break;
		case 23:
			if ((result = state.peekNumber())==null)
				break;
			// Zero and negative inputs are not passed to log10; they get error 6 instead.
			if (result.value > 0.0)
			{
				result.value = MathUtil.log10(result.value);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		case 24:
			if ((result = state.peekNumber())!=null)
			{
				// Absolute value: only negative numbers are negated, so positive values and zero
				// are left as they are.
				if (result.isNegative())
				{
					result.negate();
				}
			}
			break;
		case 25:
			if ((result = state.peekNumber())!=null)
			{
				result.value = MathUtil.floor(result.value);
			}
			break;
		case 26:
			state.signOperand();
			break;
		case 27:
			result = state.getCell();
			// result holds the digit count and operand holds the value; the rounded value is
			// written into operand. The digit count is truncated by the int cast, so 1.9 becomes
			// 1.
			operand = state.advanceCell();						    // Advance onto operand.

			if (operand.evaluateInto(state) == false || result.evaluateInt(state) == false)
			{
				state.propagateError(2);
			}
			else
			{
				operand.value = MathUtil.round(operand.value, (int)result.value);
			}
			break;
		case 30:
			result = state.getCell();			// Get result value.
			operand = state.advanceCell();						//	get operand

			// operand is the text to repeat and result is the repeat count. The repeated text
			// replaces operand's text in place.
			if (operand.evaluateString(state) == false || result.evaluateShort(state) == false)
			{
				//	if we did not evaluate all the operands then we will get here.
				//	mark result as error.
				state.propagateError(2);
			}
			else
			{
				StringSink s0 = operand.text;
				count = (int)result.value;
				if (count==0)
				{
					s0.clear();
				}
				else
				{
					int c = s0.length;
					// The int product catches both a negative count and a count that is too large.
					// For example, "ab" with count 3 gives total 6. An empty string gives total 0
					// for any count, so it stays empty without an error.
					int total = count * c;

					if (total < 0 || total > 32767)
					{
						//	#VALUE!
						operand.setError((short)3);
					}
					else
					{
						if (c==1)
						{
							//	set the memory
							s0.fillRepeat(s0.chars[0], 1, total-1);
						}
						else
						{
							// The loop doubles the text each pass until it reaches total. For "ab"
							// with total 6, copyRun(0,2) gives length 4; then c becomes 6-4=2 and
							// copyRun(0,2) gives length 6; then c becomes 0 and the loop stops.
							s0.reserve(total-c);
							//	copy the already repeated section until the total length is reached
							while (true)
							{
								if (total - c < c)
								{
									c = total - c;
								}
								if (c == 0)
								{
									break;
								}
								s0.copyRun(0, c);
								c = s0.length;
							}
						}
					}
				}
			}
			break;
		case 31:
			result = state.getCell();
			operand = state.advanceCell();
			lvalue = state.advanceCell();

			// lvalue is the text, operand is the one-based start and result is the length; the
			// text is edited in place.
			if (lvalue.evaluateString(state) == false || operand.evaluateShort(state) == false || result.evaluateShort(state) == false)
			{
				state.propagateError(3);
			}
			else
			{
				// Converts to zero-based, so a start of 3 becomes index 2; a start of 0 or below
				// gives -1 or less and is rejected.
				int start = (int)operand.value-1;
				int length = (int)result.value;
				if (start < 0)
				{
					//	#VALUE!
					lvalue.setError((short)3);
				}
				else
					lvalue.text.replaceAt(start, length);
			}
			break;
		case 32:
			if ((result = state.peekText())!=null)
			{
				// The text cell is overwritten with its own length as an integer.
				result.setInt(result.text.length());
			}
			break;
		case 33:
			result = state.getCell();
			if (result.isError() == true)
			{
				result.setError((short)3);
			}
			else
			{
				// Outside compatibility mode, and for any non-text value, the ordinary conversion
				// in evaluateInto is used.
				if (result.isText() == false || state.book.compatibilityMode == false)
				{
					result.evaluateInto(state);
				}
				else
				{
					// Bind the value track to a template.
					state.rangeIter.setSource(result.text);

					// The whole string must parse as a double. "12abc" parses "12" but is not
					// finished, so it gives error 3.
					if (state.rangeIter.parseDouble()
						&& state.rangeIter.isFinished())
					{
						result.setNumber(state.rangeIter.result);
					}
					else
					{
						//	#VALUE!
						result.setError((short)3);
					}
				}
			}
			break;
		case 34:
		{
			result = state.nextCell();
			result.setBoolean(true);
			break;
		}
		case 35:
		{
			result = state.nextCell();
			result.setBoolean(false);
			break;
		}
		case 38:
		{
			result = state.getCell();

			// If evaluate fails, the cell is left as it is, so an error value passes through
			// unchanged.
			if (result.evaluate(state, false) == true)
			{
				boolean b = result.asBoolean();
				result.setBoolean(!b);
			}
			break;
		}
		case 39:
			if ((result = state.popNumber()) == null)
				break;
			// result is the dividend and its parent is the divisor.
			operand = result.parent;
			if (operand.isZero() == true)
			{
				//	#DIV/0!
				result.setError((short)2);
			}
			else
			{
				if (state.book.compatibilityMode == true)
				{
					// Assign the remainder
					result.value = result.value % operand.value;
				}
				else
				{
					//	Remainder takes the sign of the divisor.
					double calc = result.value / operand.value;
					calc = MathUtil.floor(calc);

					// With -7 and 3, calc is floor(-2.33) = -3, so the result is -7 - 3*(-3) = 2.
					result.value = result.value - operand.value * calc;
				}
			}
			break;
		case 48:
			result = state.getCell();
			// operand is the value to format and result is the format text. Text operands are
			// converted first; if conversion fails, the cell is marked as an error so the check
			// below propagates it.
			if ((operand = state.advanceCell()).isText() == true)
			{
				if (operand.evaluateInto(state) == false)
				{
					operand.setError((short)2);
					operand.resolve(state);
				}
			}
			else
			{
				operand.resolve(state);
			}
			if (operand.isError() == true || result.evaluateString(state) == false)
			{
				state.propagateError(2);
			}
			else
			{
				// pivotState is shared evaluator scratch space, so it is cleared before each use.
				// The formatted text must also fit in 32767 characters.
				state.pivotState.clear();
				if (state.nameResolver.parse(state.context.host, result.text) == true
						 && state.formatInto(operand, state.pivotState) == true
						 && state.pivotState.length() <= 32767)
				{
					operand.setValue(state.pivotState);
				}
				else
				{
					//	#VALUE!
					operand.setError((short)3);
				}
			}
			break;
		case 61:
			computeRate(state);
			break;
		case 63:
		{
			// Pushes a new random value without consuming any argument.
			state.nextRandom();
			break;
		}
		case 65:

			result = state.getCell();						// Get the result cell.
			//	advance on to operands.
			operand = state.advanceCell();
			lvalue = state.advanceCell();

			// lvalue is passed last to workDate.set, operand first and result second.
			if (lvalue.evaluateDefault(state) == false
					 || operand.evaluateDefault(state) == false
					 || result.evaluateDefault(state) == false)
			{
				state.propagateError(3);
			}
			else
			{
				// Years from 0 to 1899 are shifted by 1900, so 99 becomes 1999; 1900 and above,
				// and negative years, are used as given.
				if (lvalue.value >= 0 && lvalue.value < 1900)
					lvalue.value += 1900;
				state.workDate.set((int)operand.value, (int)result.value, (int)lvalue.value);
				if (state.workDate.isValid() == true)
				{
					lvalue.setNumber(state.workDate.serial);
				}
				else
				{
					//	#NUM!
					lvalue.setError((short)6);
				}
			}
			break;

		case 66:
			result = state.getCell();
			operand = state.advanceCell();
			lvalue = state.advanceCell();

			// When checkAll fails, the case stops without writing a result.
			if (state.checkAll(3) == false)
			{
				break;
			}
			if (lvalue.value >= 0 && operand.value >= 0 && result.value >= 0)
			{
				// Converts to a fraction of a day. For example, 12, 30, 0 gives 45000/86400 ≈
				// 0.5208.
				lvalue.value = ((lvalue.value * 60.0 + operand.value) * 60.0 + result.value)/86400.0;
				//	Check if we in valid range and only then fill the result
				//	into the result cell
				if (CalendarDate.inTimeRange(lvalue.value))
				{
					//	and get the fraction part.
					if (lvalue.value >= 1)
					{
						// Only the fraction is kept: 25, 0, 0 gives 90000/86400 ≈ 1.0417, which
						// becomes ≈ 0.0417, provided inTimeRange accepted it. The break skips the
						// error line below.
						lvalue.value = lvalue.value - MathUtil.floor(lvalue.value);
					}
					break;
				}
			}
			//	#NUM!
			lvalue.setError((short)6);
			break;
		case 67:
		{
			result = state.peekNumber();
			if (result == null)
				break;				// No type value on stack.
			// splitDate fills the day, month and year fields of the shared workDate; this case
			// returns the day, and the next two cases return the month and the year.
			if (state.workDate.splitDate(result.value, 0) == true)
			{
				// Assign the result.
				result.setInt(state.workDate.day);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		}
		case 68:
		{
			result = state.peekNumber();
			if (result == null)
				break;				// No type value on stack.
			if (state.workDate.splitDate(result.value, 0) == true)
			{
				// Assign the result.
				result.setInt(state.workDate.month);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		}
		case 69:
		{
			result = state.peekNumber();
			if (result == null)
				break;				// No type value on stack.
			if (state.workDate.splitDate(result.value, 0) == true)
			{
				// Assign the result.
				result.setInt(state.workDate.year);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		}
		case 71:
			if ((result = state.peekNumber()) == null)
				break;
			// splitTime fills hour, minute and second on workDate; this case and the next two each
			// return one of those fields.
			if (state.workDate.splitTime(result.value, 0) == true)
			{
				result.setInt(state.workDate.hour);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;

		case 72:
			if ((result = state.peekNumber()) == null)
				break;
			if (state.workDate.splitTime(result.value, 0) == true)
			{
				result.setInt(state.workDate.minute);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;

		case 73:
			if ((result = state.peekNumber()) == null)
				break;
			if (state.workDate.splitTime(result.value, 0) == true)
			{
				result.setInt(state.workDate.second);
			}
			else
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		case 74:
			// Pushes the current moment as a number, with no arguments.
			state.nextCell().setNumber(state.now());
			break;
		case 76:
			result = state.getCell();
			// A single cell counts as 1 row, a range uses its own row count and a reference uses
			// its active block. Text is rejected. Anything else counts as 1 unless it resolves to
			// an error, which is left in place.
			if (result.isSingleCell())
			{
				result.setInt(1);
				break;
			}
			if (result.isRange())
			{
				result.setInt(result.getRowCount());
				break;
			}
			if (result.isReference())
			{
				result.setInt(result.getActiveCells().getRows());
				break;
			}
			if (result.isText())
			{
				//	#VALUE!
				result.setError((short)3);
				break;
			}
			result.resolve(state);
			if (!result.isError())
			{
				result.setInt(1);
			}
			break;
		case 77:
			result = state.getCell();
			// Same checks as the row count, using column counts instead.
			if (result.isSingleCell())
			{
				result.setInt(1);
				break;
			}
			if (result.isRange())
			{
				result.setInt(result.getColumnCount());
				break;
			}
			if (result.isReference())
			{
				result.setInt(result.getActiveCells().getColumns());
				break;
			}
			if (result.isText())
			{
				//	#VALUE!
				result.setError((short)3);
				break;
			}
			result.resolve(state);
			if (!result.isError())
			{
				result.setInt(1);
			}
			break;
		case 86:
			result = state.getCell();
			// The type code defaults to 16 and is refined to 64, 8, 2, 4 or 1; errors keep 16.
			count = 16;

			if (!result.isReference() && !result.isRange())
			{
				// Selections and tables keep 16, as errors do.
				if (!result.isSelection() && !result.isTable())
				{
					if (result.isDeferred())
					{
						count = 8;
					}
					else
					{
						// Whack on the cell to bring it into core and get
						// its type.
						result.resolve(state);
						// Numbers and empty cells both map to 1.
						if (!result.isNumber() && !result.isEmpty())
						{
							if (result.isText() == true)
							{
								count = 2;
							}
							else if (result.isBoolean() == true)
							{
								count = 4;
							}
						}
						else
						{
							count = 1;
						}
					}
				}
			}
			else
			{
				count = 64;
			}

			result.setInt(count);
			break;
		case 97:
			if ((result = state.popNumber()) == null)
				break;
			// popNumber leaves the other operand as result.parent; both values zero is rejected
			// before atan2.
			operand = result.parent;
			if (result.value == 0 && operand.value == 0)
			{
				//	#DIV/0!
				result.setError((short)2);
			}
			else
			{
				// The parent's value is passed as Math.atan2's y and result's value as its x.
				result.value = Math.atan2(operand.value, result.value);
			}
			break;
		case 98:
			if ((result = state.peekNumber())!=null)
			{
				// Values outside -1 to 1 are outside the domain of asin and acos, so they get
				// error 6.
				if (result.value < -1.0 || result.value > 1.0)
				{
					//	#NUM!
					result.setError((short)6);
				}
				else
				{
					result.value = Math.asin(result.value);
				}
			}
			break;
		case 99:
			if ((result = state.peekNumber())!=null)
			{
				if (result.value < -1.0 || result.value > 1.0)
				{
					//	#NUM!
					result.setError((short)6);
				}
				else
				{
					result.value = Math.acos(result.value);
				}
			}
			break;
		case 105:
			result = state.getCell();
			// Gives the cell's own reference-type test as a boolean.
			result.setBoolean(result.isReferenceType());
			break;
		case 111:
			if ((result = state.peekNumber())!=null)
			{
				// The cast truncates, so 65.7 becomes 65. Values too large for an int saturate to
				// Integer.MAX_VALUE and are still caught by the upper bound.
				int intvalue = (int)result.value;
				if (intvalue<1 || intvalue > 0xffff)
				{
					//	#VALUE!
					result.setError((short)3);
				}
				else
				{
					//	return the Character
					result.setChar((char)intvalue);
				}
			}
			break;
		case 112:
			if ((result = state.peekText())!=null)
			{
				// This and the next two cases change the text in place on the stack top.
				result.text.lowercase();
			}
			break;
		case 113:
			if ((result = state.peekText())!=null)
			{
				result.text.uppercase();
			}
			break;
		case 114:
			if ((result = state.peekText())!=null)
			{
				result.text.proper();
			}
			break;
		case 117:
			if ((result = state.popString())!=null)
			{
				operand = result.parent;
				// Compares with String.equals, so case and every character must match exactly.
				result.setBoolean(result.text.toString().equals(operand.text.toString()));
			}
			break;
		case 118:
			if ((result = state.peekText())!=null)
			{
				result.text.collapseSpaces();
			}
			break;
		case 119:
			// target is the original text, lvalue the one-based start, operand the count and
			// result the replacement text; target receives the edited text.
			result = state.getCell();
			operand = state.advanceCell();
			lvalue = state.advanceCell();
			target = state.advanceCell();

			if (target.evaluateString(state) == false
				|| lvalue.evaluateShort(state) == false
				|| operand.evaluateShort(state) == false
				|| result.evaluateString(state) == false)
			{
				//	All the operands were not evaluated.  Propagate the error
				state.propagateError(4);
			}
			else
			{
				int c = (int)lvalue.value;
				int r = (int)operand.value;
				// A start below 1 is rejected; all other starts are converted to zero-based for
				// replaceRange.
				if (c < 1)
				{
					//	#VALUE!
					target.setError((short)3);
				}
				else
					target.text.replaceRange(c-1, r, result.text);
			}
			break;
		case 121:
			if ((result = state.peekText())!=null)
			{
				char ascii = result.text.charAt(0);
				// A zero character code is rejected with error 3 rather than returned.
				if (ascii != 0)
				{
					result.setInt(ascii);
				}
				else
				{
					//	#VALUE!
					result.setError((short)3);
				}
			}
			break;
		case 126:
			result = state.cursor;
			result.resolve(state);

			// True for any error except code 7, the opposite of case 2 for errors.
			result.setBoolean(result.isError()
				   && result.getErrorCode() != 7);
			break;
		case 127:
			result = state.cursor;
			result.resolve(state);

			result.setBoolean(result.isText());
			break;
		case 128:
			result = state.cursor;
			result.resolve(state);
			// Like the neighbouring type tests, this resolves the cursor cell first and then
			// replaces it with the boolean.
			result.setBoolean(result.isNumber());

			break;
		case 129:
			result = state.cursor;
			result.resolve(state);
			result.setBoolean(result.isEmpty());

			break;

		case 130:
			result = state.getCell();

			// For a range, the top-left cell is loaded into the same object before resolving, so
			// only that cell's value is inspected.
			if (result.isRange() && result.sheet!=null)
				CellRange.loadCell(result.sheet, result.getStartRow(),
									 result.getStartCol(), result);
			result.resolve(state);

			// Text and errors pass through unchanged; every other value becomes an empty string.
			if (!result.isText() && !result.isError())
			{
				result.setText("");
			}

			break;
		case 131:
			result = state.getCell();

			if (result.isRange() && result.sheet!=null)
				CellRange.loadCell(result.sheet, result.getStartRow(),
									 result.getStartCol(), result);
			result.resolve(state);

			// Blank cells are left as they are, booleans are converted through evaluateInto,
			// numbers are kept and anything else is cleared.
			if (result.isBlank())
			{
			}
			else if (result.isBoolean())
				result.evaluateInto(state);
			else if (!result.isNumeric())
				result.clearValue();
			break;
		case 140:
			result = state.cursor;
			result.resolve(state);

			// In compatibility mode a blank is left as it is, and an error is turned into a number
			// from its own value.
			if (state.book.compatibilityMode == true
				&& (result.isBlank() || result.isError()))
			{
				if (result.isError())
				{
					result.setNumber(result.value);
				}
				break;
			}

			if((operand = state.peekText())==null)
			break;

			// rangeIter is shared evaluator state and is bound to this text before workDate parses
			// it with the host context.
			state.rangeIter.setSource(operand.text);
			if (state.workDate.parse(state.context.host, state.rangeIter, null)
				== true)
			{
				// The return value of isValid is ignored here; the serial is stored either way.
				state.workDate.isValid();
				operand.setNumber(state.workDate.serial);
			}
			else
			{
				//	#VALUE!
				operand.setError((short)3);
			}
			break;
		case 141:
			result = state.cursor;
			result.resolve(state);
			if (state.book.compatibilityMode == true
				&& (result.isBlank() || result.isError()))
			{
				if (result.isError())
				{
					result.setNumber(result.value);
				}
				break;
			}
			if((operand = state.peekText())==null)
			break;

			state.rangeIter.setSource(operand.text);
			// Bind the value track to a template.
			if (state.workDate.parse(state.context.host, state.rangeIter, null)
				== true)
			{
				// Differs from case 140 only by calling validate(true) before reading the serial.
				state.workDate.validate(true);
				// And retrieve the result.
				operand.setNumber(state.workDate.serial);
			}
			else
			{
				//	#VALUE!
				operand.setError((short)3);
			}
			break;

		case 142:
			result = state.getCell();
			operand = state.advanceCell();
			lvalue = state.advanceCell();

			if (state.checkAll(3) == false)
			{
				break;
			}
			if (result.isZero() == true)
			{
				//	#DIV/0!
				lvalue.setError((short)2);
			}
			else
			{
				// (lvalue - operand) / result: 10, 4 and 2 give 3.
				lvalue.value = (lvalue.value - operand.value)/result.value;
			}
			break;

		case 143:
			result = state.getCell();
			operand = state.advanceCell();
			lvalue = state.advanceCell();
			target = state.advanceCell();

			// Unlike case 142, a failed check here also propagates the error over the four cells.
			if (state.checkAll(4) == false)
			{
				state.propagateError(4);
				break;
			}
			// result must be at least 1 and no more than operand, operand must be positive and
			// lvalue must not be negative.
			if (result.value <= 0 || operand.value <= 0 || result.value > operand.value || lvalue.value < 0)
			{
				//	#NUM!
				target.setError((short)6);
			}
			else
			{
				// With target 1000, lvalue 100, operand 4 and result 1: 900 * 4 / 10 = 360.
				target.value = (target.value-lvalue.value)*(operand.value-result.value + 1)/((operand.value*(operand.value+1))/2);
			}
			break;
		case 162:
			if ((result = state.peekText())!=null)
			{
				result.text.clean();
			}
			break;
		case 184:
			if ((result = state.peekNumber())==null)
			break;
			// The cast truncates; results above 170 would exceed the double range, so they are
			// rejected.
			count = (int)result.value;
			if (count<0 || count > 170)
			{
				//	#NUM!
				result.setError((short)6);
			}
			else
			{
				if (count < 101)
				{
					result.value = NormalDistribution.factorials[count];
				}
				else
				{
					// Multiply down to the largest tabulated factorial.
					double product = 1.0;
					// For 103 the product is 103*102*101, count ends at 100 and the product is
					// scaled by table entry 100.
					while (count >= 101)
					   product *= (double)count--;
					result.value = product * NormalDistribution.factorials[count];
				}
			}
			break;
		case 190:
			result = state.cursor;
			result.resolve(state);
			// True for every resolved value that is not text, including errors and blanks.
			result.setBoolean(!result.isText());

			break;

		case 198:
			result = state.cursor;
			result.resolve(state);
			result.setBoolean(result.isBoolean());
			break;
		case 212:
		case 213:
			result = state.getCell();
			operand = state.advanceCell();

			if (operand.evaluateInto(state) == false
						 || result.evaluateInt(state) == false)
			{
				state.propagateError(2);
			}
			else
			{
				// Both indexes share this code, and only the boolean flag passed to roundDigits
				// differs between them.
				operand.value = MathUtil.roundDigits(operand.value, (int)result.value, functionIndex == 212);
			}
			break;
		case 221:
			// Pushes today's date with no arguments.
			state.nextCell().setNumber(state.today());
			break;
		case 229:
			if ((result = state.peekNumber()) != null)
			{
				try
				{
					// This and the next case use the exponential definitions of the hyperbolic
					// sine and cosine.
					result.value = (Math.exp(result.value) - Math.exp(-result.value)) * 0.5;
				}
				catch (ArithmeticException arithmaticProblem)
				{
					//	#NUM!
					result.setError((short)6);
				}
			}
			break;
		case 230:
			if ((result = state.peekNumber()) != null)
			{
				try
				{
					result.value = (Math.exp(result.value) + Math.exp(-result.value)) * 0.5;
				}
				catch (ArithmeticException arithmaticProblem)
				{
					//	#NUM!
					result.setError((short)6);
				}
			}
			break;
		case 231:
			if ((result = state.peekNumber()) == null)
			break;
			// Zero is left as it is. Inputs beyond ±100 are set straight to ±1, which is what the
			// formula yields at double precision.
			if(!result.isZero())
			{
				if (result.value < -100.0)
					result.value = -1.0;
				else if (result.value > 100.0)
					result.value = 1.0;
				else
				{
					try
					{
						double exp = Math.exp(result.value);
						double exp1 = Math.exp(-result.value);
						result.value = (exp - exp1) * 0.5 / ((exp + exp1) * 0.5);
					}
					catch (ArithmeticException arithmaticProblem)
					{
						//	#NUM!
						result.setError((short)6);
					}
				}
			}
			break;
		case 232:
			if ((result = state.peekNumber()) == null)
		  		break;
			try
			{

				// Uses the logarithmic form ln(x + sqrt(x²+1)); the next case uses the same form
				// with -1 inside the root.
				result.value = Math.log(result.value + Math.sqrt((result.value * result.value) + 1));
			}
			catch (ArithmeticException arithmaticProblem)
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		case 233:
			if ((result = state.peekNumber()) == null)
		  		break;
			try
			{

				result.value = Math.log(result.value + Math.sqrt((result.value * result.value) - 1));
			}
			catch (ArithmeticException arithmaticProblem)
			{
				//	#NUM!
				result.setError((short)6);
			}
			break;
		case 234:
			if ((result = state.peekNumber()) == null)
		  		break;

			// Inputs outside -1 to 1 fall through to #NUM!; the break inside the try skips that error
			// on success.
			if (result.value > -1 && result.value < 1)
			{
				try
				{
					// Inputs below -1 would give a negative ratio and Math.log returns NaN rather than
					// throwing, so they are excluded above.
					result.value = 0.5 * Math.log((1+result.value)/(1-result.value));
					break;
				}
				catch (ArithmeticException arithmaticProblem)
				{}
			}
			//	#NUM!
			result.setError((short)6);
			break;
		case 261:
			result = state.getCell();
			result.resolve(state);

			if (result.isError() == true)
			{
				// An error becomes its numeric code; a non-error value becomes error 7.
				result.setInt(result.getErrorCode());
			}
			else
			{
				//	#N/A
				result.setError((short)7);
			}
			break;
		case 279:
			if ((result = state.peekNumber()) == null)
		  		break;
			// The value is halved, rounded with MathUtil.roundAwayFromZero and doubled back.
			result.value = MathUtil.roundAwayFromZero(result.value * 0.5) * 2;
			break;
		case 285:
			if ((result = state.popNumber()) == null)
				break;
			operand = result.parent;
			// result is the number and the parent is the multiple. Opposite signs are rejected
			// first.
			if (result.value * operand.value < 0.0)
			{
				//	#NUM!
				result.setError((short)6);
			}
			else if (operand.isZero())
			{
				// A zero multiple is an error only for a nonzero number; zero with zero keeps the
				// value 0.
				if (!result.isZero())
				{
					//	#DIV/0!
					result.setError((short)2);
				}
			}
			else
			{
				// 7 with multiple 2 gives floor(3.5) * 2 = 6.
				result.value = MathUtil.floor(result.value / operand.value) * operand.value;
			}
			break;
		case 288:
		{
			if ((result = state.popNumber()) == null)
				break;
			double number = result.value;
			double significance = result.parent.value;
			if (number * significance < 0.0)
			{
				//	#NUM!
				result.setError((short)6);
			}
			else if (significance == 0.0)
			{
				// Here a zero multiple clears the value instead of raising an error.
				result.clearValue();
			}
			else
			{
				// 7 with multiple 2 gives ceil(3.5) * 2 = 8.
				result.value = MathUtil.ceil(number / significance) * significance;
			}
			break;
		}
		case 298:
			if ((result = state.peekNumber()) != null)
			{
				double half = result.value >= 0.0 ? 0.5 : -0.5;
				// Rounds away from zero to an odd number. 2 gives (ceil(0.5)+0.5)/0.5 = 3, -2
				// gives -3, and 0 gives (ceil(-0.5)+0.5)/0.5 = 1.
				result.value = (MathUtil.ceil(result.value * half - 0.5) + 0.5) / half;
			}
			break;
		case 346:
		{
			// result holds the criteria and operand holds the range; the counts are written back
			// into operand.
			result = state.getCell();
			operand = state.advanceCell();
			boolean isArray = result.isReference();
			if (isArray && result.isEditMode())
			{
				// A criteria reference in edit mode gets its own ArrayBlock when it shares one
				// with linkedCells, so the per-element writes below do not land in the linked
				// block.
				if (result.linkedCells == result.cells || result.cells == null)
				{
					result.cells = new ArrayBlock();
				}
				result.cells.copyFrom(result.linkedCells);
			}
			if (!operand.isRangeValid())
			{
				state.propagateError(2, (short)3);
				break;
			}
			count = 0;
			// With array criteria each element is tested in turn; otherwise the body runs once.
			for (int row = 0; row < (isArray ? result.cells.getRows() : 1); row++)
			{
				for (int col = 0; col < (isArray ? result.cells.getColumns() : 1); col++)
				{
					Cell element;
					if (isArray)
					{
						element = result.cells.get(row, col);
						result.copyValue(element);
					}
					else
					{
						element = operand;
					}
					// Each criteria element is copied into result and resolved; an empty value is
					// then evaluated.
					result.resolve(state);
					if (result.isEmpty())
					{
						result.evaluateInto(state);
					}
					// A criteria value of an unsupported type marks that array element with error
					// 3, and is not counted.
					if (!result.isBlank() && !result.isText() && !result.isError() && !result.isNumber() && !result.isBoolean())
					{
						if (isArray)
						{
							if (result.isNumeric())
							{
								element.setError((short)3);
							}
							else
							{
								element.setError((short)3);
							}
						}
					}
					else
					{
						// Count the cells of the range that match the criteria.
						state.formulaParser.setRange(operand.sheet, operand.getStartRow(), operand.getStartCol(), operand.getEndRow(), operand.getEndCol());
						count = 0;
						// The range is walked cell by cell, and each match against the criteria is
						// counted, using the workbook's compatibility mode.
						if (state.formulaParser.start())
						{
							state.errorHandler.setCriteria(result);
							do
							{
								if (state.errorHandler.matches(state.formulaParser.cell, state.book.compatibilityMode))
								{
									count++;
								}
							}
							while (state.formulaParser.nextCell());
						}
						if (isArray)
						{
							element.setInt(count);
						}
					}
				}
			}
			// With single criteria, count is still 0 if the criteria type was unsupported.
			if (!isArray)
			{
				operand.setInt(count);
			}
			if (isArray)
			{
				// The per-element counts are moved into operand, sized to the criteria array.
				operand.setArraySize(result.cells.getRows(), result.cells.getColumns());
				operand.cells.copyFrom(result.cells);
			}
			break;
		}
		case 368:
		{
			result = state.getCell();
			operand = state.advanceCell();
			// operand is resolved with its own context, not the evaluator.
			operand.resolve(operand.context);
			CellRange source = operand;
			// A numeric operand switches the source to result. A blank source gives a number and
			// text is copied; an error is replaced by its boolean reading, and any other type
			// leaves operand unchanged.
			if (operand.isNumeric())
			{
				source = result;
			}
			if (source.isBlank())
			{
				operand.setNumber(source.value);
			}
			else if (source.isText())
			{
				operand.setText(source.text);
			}
			else if (source.isError())
			{
				operand.setBoolean(source.asBoolean());
			}
			break;
		}
		default:
			break;
	}
}

	//-----------------------------------------------------------------------------------------------

	/**
	 * Constructs an operator instruction.
	 *
	 * @param name selection model supplying the function index
	 * @param operator operator code
	 * @param operand operand value
	 */
	public OpcodeInstruction(AnalysisFunction name, short operator, int operand)
	{
		super(name, operator, operand);

		// withContext depends on reading functionIndex from the model here.
		this.functionIndex = name.functionIndex;
	}

	//-----------------------------------------------------------------------------------------------

    public void computeRate(FormulaEvaluator state)
    {
        // Fetch the parameters and extract their values.

        CellRange result = state.getCell();
        // result, i and l are taken in stack order; l is checked for an error as it is, while i
        // and result are evaluated.
        CellRange i = state.advanceCell();
        CellRange l = state.advanceCell();

        if (l.isError() == true || i.evaluateInto(state) == false
                || result.evaluateInto(state) == false)
        {
            // An error has occurred so pop all the arguments off
            // the operand stack and push the error onto it.
            state.propagateError(3);
        }
        else
        {
            // The shared rowBuffer receives both growth factors before applyRange is given the
            // buffer and l.extra. Its sums and count are read afterwards.
            state.context.rowBuffer.initialValue = 1.0 + i.value;
            state.context.rowBuffer.factor = 1.0 + result.value;
            state.applyRange(state.context.rowBuffer, 1, l.extra);
            // Checked again after applyRange, so an error on l at that point skips the
            // calculation.
            if (l.isError() == false)
            {
                // A zero sum on either side would make the ratio below divide by zero or give
                // zero.
                if (state.context.rowBuffer.negativeSum == 0
                    || state.context.rowBuffer.positiveSum == 0)
                {
                    //	#DIV/0!
                    l.setError((short)2);
                }
                else
                {
                    try
                    {
                        // The result is (positiveSum * factor^count / (negativeSum *
                        // initialValue))^(1/(count-1)) - 1. With count 3, for example, the
                        // exponent is 1/2.
                        double ta = (state.context.rowBuffer.positiveSum*Math.pow(state.context.rowBuffer.factor,state.context.rowBuffer.count));
                        double tb = (state.context.rowBuffer.negativeSum*state.context.rowBuffer.initialValue);
                        double tc = (state.context.rowBuffer.count-1L);
                        double td = 1.0/tc;
                        double t1 = ta;
                        double t2 = tb;
                        double t4 = (t1/t2);

                        double t3 = Math.pow(t4,td);
                        l.setNumber(t3-1);
                    }
                    catch (ArithmeticException arithmaticProblem)
                    {
                        //	#VALUE!
                        l.setError((short)3);
                    }
                }
            }
        }
    }
}
