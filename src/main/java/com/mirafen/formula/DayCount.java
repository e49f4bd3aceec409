/*
 * Evaluates a set of worksheet functions as one formula token. execute finds argCount operands in
 * eval.cellPool ending at cursor.extra, switches on kind, writes the result over the first operand
 * and points the cursor at that slot on exit. Most cases check their operands through evaluator
 * helpers and hand failures to clearErrors before doing any arithmetic. Financial cases share
 * static annuity and depreciation helpers that store a number or an error code in a CellRange, and
 * two iterative solvers find rates. Lookup cases reduce their ranges to row and column bounds and
 * call lookupMatch, which scans a sheet range or an ArrayBlock and returns a position, a copied
 * value or a cell reference.
 */
package com.mirafen.formula;

import com.mirafen.numeric.MathUtil;
import com.mirafen.biff.CellReferenceUtil;
import com.mirafen.biff.CellRow;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Range;
import com.mirafen.biff.ReferenceParser;
import com.mirafen.biff.Region;
import com.mirafen.biff.Sheet2;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.CalendarDate;
import com.mirafen.collation.Cell;
import com.mirafen.collation.FallbackFont;
import com.mirafen.collation.StringParser;
import com.mirafen.collation.StringSink;
import com.mirafen.util.TextBuilder;

public class DayCount extends NameArgRecord {
	/**
	 * Copied from fnBase.functionKind at construction. execute switches on it, and cases 101 and
	 * 102 also read it to choose the lookup orientation.
	 */
	public short kind;

	/**
	 * Passes the descriptor, argument count, opcode and parse info to the base record, then caches
	 * the descriptor's functionKind in kind.
	 */
	public DayCount(AnalysisFunction fnBase, int argCount, short opcode, int parseInfo) {
		super(fnBase, argCount, opcode, parseInfo);
		this.kind=fnBase.functionKind;
	}
@Override
public Token withContext(CopyContext ctx) {
	return new DayCount(name, argIndex, getOpcodeValue(), getArgument());}

	/**
	 * Returns pv*(1+rate)^nper plus the grown payments plus fv, without negating the sum; case 60
	 * looks for the rate at which this sum is zero. With type true each payment grows one extra
	 * period. Example: rate 0.1, nper 2, payment 100, pv 1000, no fv: power 1.21, result 1210 +
	 * 100*2.1 = 1420. A zero rate takes a separate branch because the annuity factor divides by
	 * rate.
	 */
	public static double futureValueAt(double rate, double nper, double payment, double pv, CellRange fv, boolean type) throws ArithmeticException {
		if (rate == 0.0) {
			return payment * nper + pv + (fv != null ? fv.value : 0.0);
		}
		double factor = rate + 1.0;
		if (type) {
			payment *= factor;
		}
		double power = Math.pow(factor, nper);
		double result = pv * power + payment * ((power - 1.0) / rate);
		if (fv != null) {
			result += fv.value;
		}
		return result;
	}

	/**
	 * Counts the days between two dates on a calendar of twelve 30-day months. The day fields, and
	 * possibly end's month and year, are adjusted in place while counting, and both day fields are
	 * put back at the end. With usEuropean every 31st becomes the 30th. Otherwise a start on the
	 * last day of its month becomes the 30th, and an end on the 31st rolls to the 1st of the next
	 * month when the start is before the 30th.
	 */
	public static double dayDiff360(CalendarDate start, CalendarDate end, boolean usEuropean) {
		short startDay = (short) start.day;
		short endDay = (short) end.day;
		if (usEuropean) {
			if (end.day == 31) {
				end.day = 30;
			}
			if (start.day == 31) {
				start.day = 30;
			}
		} else {
			// the last day of the start month counts as the 30th
			if (start.day == (start.month == 2 ? CalendarDate.isLeapYear(start.year) ? 29 : 28 : 31)) {
				start.day = 30;
			}
			// This runs after the start adjustment, so a start moved to 30 leaves a 31st end as it
			// is. Example: 15 Jan to 31 Mar of one year rolls the end to 1 Apr and gives 90 - 14 =
			// 76. A December end rolls into January of the next year.
			if (end.day == 31 && start.day < 30) {
				end.day = 1;
				if (++end.month > 12) {
					end.month = 1;
					end.year++;
				}
			}
		}
		// Day numbers count from 1900 at 360 days per year and 30 per month. Only the difference
		// is returned, so the base year cancels out.
		int startDays = (start.year - 1900) * 360 + (start.month - 1) * 30 + (start.day - 1);
		int endDays = (end.year - 1900) * 360 + (end.month - 1) * 30 + (end.day - 1);
		// Puts back the caller's day fields. In case 220 these are the evaluator's shared
		// settlementDate and maturityDate objects.
		start.day = startDay;
		end.day = endDay;
		return endDays - startDays;
	}

	/**
	 * Evaluates one call. The selected case overwrites the first operand slot with the result.
	 * Cases 78 and 148 push a new reference and move the cursor themselves before pushing.
	 */
	@Override
	public void execute(FormulaEvaluator eval) throws InterruptedException {

		eval.currentOp = next;

		CellRange[] stack = eval.cellPool;
		int argCount = this.argIndex;
		// Example: three operands with cursor.extra 10 occupy slots 8, 9 and 10, and the result
		// goes into slot 8.
		int sp = eval.cursor.extra - (argCount - 1);  /* index of the first argument */

		// Switch on the kind of node this is.

		switch(kind) {

			// Passes true as the last aggregateCells flag, as case 169 does. The logical cases 36
			// and 37 pass false.
			case 0:
				eval.aggregateCells(eval.context.countFunction, argCount, sp, true);
				break;
			// Conditional choice. With three operands the first is evaluated as a condition and
			// the second or third operand is copied over it. With two operands a false condition
			// falls through to the boolean false below.
			case 1:
				if (argCount == 3) {
					if (stack[sp].evaluate(eval, false)) {
						// A true condition copies slot sp+1 and a false one copies slot sp+2.
						stack[sp].copyFrom(stack[sp + (stack[sp].asBoolean() ? 1 : 2)]);
						break;
					}
					eval.clearErrors(3, sp);
					break;
				}
				if (argCount == 2) {
					if (!stack[sp].evaluate(eval, false)) {
						eval.clearErrors(2, sp);
						break;
					}
					if (stack[sp].asBoolean()) {
						stack[sp].copyFrom(stack[sp + 1]);
						break;
					}
				}
				// Reached for a false two-operand condition and for any other operand count.
				stack[sp].setBoolean(false);
				break;
			// Cases 5, 6, 7, 12, 46, 183, 193 and 194 set aggregateMode to 1 only around the
			// applyRange call and reset it to 0 afterwards, so later aggregates start from mode 0.
			case 5:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.averageFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			case 6:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.minFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			case 7:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.maxFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			// Returns 1-based row numbers. With no operand it returns the row of the evaluating
			// item; with a cell reference it returns that cell's row; with a range it returns a
			// one-column array of the range's rows.
			case 8:
			{
				CellRange result = stack[sp];
				// Without a pending cell, the row is the current item's row, or curRow when no
				// item is set. With a pending cell, the head of the item's formula is cast to
				// RelativeOffsetRecord and its row span becomes a column array. Example: 0-based
				// rows 4 to 6 yield 5, 6, 7.
				if (argCount == 0) {
					if (!eval.hasPendingCell()) {
						result.setInt((eval.currentItem == null ? eval.curRow : eval.currentItem.row) + 1);
						break;
					}
					RelativeOffsetRecord area = (RelativeOffsetRecord) eval.currentItem.formula.head;
					int firstRow = area.getFirstRow();
					int rows = area.getLastRow() - firstRow + 1;
					ArrayBlock block = result.setValueAt(rows, 1);
					for (int i = 0; i < rows; i++) {
						block.get(i, 0).setInt(firstRow + i + 1);
					}
					break;
				}
				// A selection must hold exactly one range, which is turned into a plain range
				// reference. A selection with more ranges gives error code 4.
				if (result.isSelection()) {
					Region selection = result.selection;
					if (selection.size() != 1) {
						result.setError((short) 4);
						break;
					}
					result.setRangeRef(selection.sheet, selection.rangeAt(0));
				}
				if (result.isEditMode() || result.isSingleCell()) {
					result.setInt(result.getStartRow() + 1);
					break;
				}
				// The array built by setValueAt must have as many rows as the range spans.
				// Otherwise error code 4 is set and the array is not filled.
				if (result.isRange()) {
					int firstRow = result.getStartRow();
					int rows = result.getEndRow() - firstRow + 1;
					result.setValueAt(rows, 1);
					if (rows != result.getRowCount()) {
						result.setError((short) 4);
						break;
					}
					for (int i = 0; i < rows; i++) {
						result.cells.get(i, 0).setInt(firstRow + i + 1);
					}
					break;
				}
				result.setError((short) 4);
				break; }
			// Column counterpart of case 8: the same steps over columns, building a one-row array
			// instead of a one-column array.
			case 9:
			{
				CellRange result = stack[sp];
				if (argCount == 0) {
					if (!eval.hasPendingCell()) {
						result.setInt((eval.currentItem == null ? eval.curCol : (int) eval.currentItem.column) + 1);
						break;
					}
					RelativeOffsetRecord area = (RelativeOffsetRecord) eval.currentItem.formula.head;
					short firstCol = (short) area.getFirstColumn();
					int cols = area.getLastColumn() - firstCol + 1;
					ArrayBlock block = result.setValueAt(1, cols);
					for (int i = 0; i < cols; i++) {
						block.get(0, i).setInt(firstCol + i + 1);
					}
					break;
				}
				if (result.isSelection()) {
					Region selection = result.selection;
					if (selection.size() != 1) {
						result.setError((short) 4);
						break;
					}
					result.setRangeRef(selection.sheet, selection.rangeAt(0));
				}
				if (result.isEditMode() || result.isSingleCell()) {
					result.setInt(result.getStartCol() + 1);
					break;
				}
				if (result.isRange()) {
					int firstCol = result.getStartCol();
					int cols = result.getEndCol() - firstCol + 1;
					result.setValueAt(1, cols);
					if (cols != result.getColCount()) {
						result.setError((short) 4);
						break;
					}
					Cell[] cells = result.cells.getRow(0);
					for (int i = 0; i < cols; i++) {
						cells[i].setInt(firstCol + i + 1);
					}
					break;
				}
				result.setError((short) 4);
				break; }
			// Net present value over the remaining operands; see netPresentValue.
			case 11:
				netPresentValue(eval, stack, sp, argCount);
				break;
			case 12:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.stdevFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			// Present value from rate, nper, payment, an optional future value and an optional
			// type. With five operands, checkAll validates only the first four numbers, and the
			// fifth is read as a boolean that may be blank.
			case 56:
			{
				if (!eval.checkAll(argCount==5 ? 4 : argCount, sp) || argCount >= 5 && !stack[sp+4].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = (argCount >= 5) ? stack[sp+4].asBoolean() : false;

                // The rate, nper and payment values are passed as doubles before presentValue
                // writes the result into the same slot.
                presentValue(stack[sp], stack[sp].value, stack[sp+1].value, stack[sp+2].value, argCount >= 4 ? stack[sp+3] : null, type);
				break; }
			// Future value from rate, nper, payment, an optional present value and an optional
			// type. The present value is passed as a CellRange so that fvPayment treats its
			// absence as zero.
			case 57:
			{
				CellRange result = stack[sp];
				if (!eval.checkAll(argCount==5 ? 4 : argCount, sp) || argCount >= 5 && !stack[sp+4].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = (argCount >= 5) ? stack[sp+4].asBoolean() : false;

                fvPayment(result, result.value, stack[sp+1].value, stack[sp+2].value, argCount >= 4 ? stack[sp+3] : null, type);
				break; }
			// Number of periods from rate, payment, present value, an optional future value and an
			// optional type. Validation is the same as in case 56.
			case 58:
			{
				if (!eval.checkAll(argCount==5 ? 4 : argCount, sp) || argCount >= 5 && !stack[sp+4].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = argCount >= 5 && stack[sp+4].asBoolean();

				periodCount(stack[sp], stack[sp].value, stack[sp+1].value, stack[sp+2].value, argCount >= 4 ? stack[sp+3] : null, type);
				break; }
			// Level payment from rate, nper, present value, an optional future value and an
			// optional type.
			case 59:
			{
				if (!eval.checkAll(argCount==5 ? 4 : argCount, sp) || argCount >= 5 && !stack[sp+4].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = (argCount >= 5) ? stack[sp+4].asBoolean() : false;

				pvFromPmt(stack[sp], stack[sp].value, stack[sp+1].value, stack[sp+2].value, argCount >= 4 ? stack[sp+3] : null, type);
				break; }
			// Solves for the rate at which futureValueAt is zero. The operands are nper, payment,
			// present value, an optional future value, an optional type and an optional guess. The
			// guess in the sixth slot is evaluated with evaluateInto rather than through checkAll.
			case 60:
			{
				CellRange result = stack[sp];
				CellRange payment = stack[sp+1];
				CellRange present = stack[sp+2];
				if (!eval.checkAll(argCount <= 4 ? argCount : 4, sp) ||
						argCount >= 5 && !stack[sp+4].evaluateOrBlank(eval, false, false) ||
						argCount >= 6 && !stack[sp+5].evaluateInto(eval)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				try {
					boolean type = (argCount >= 5) ? stack[sp+4].asBoolean() : false;
					CellRange future = (argCount >= 4) ? stack[sp+3] : null;
					double nper = result.value;
					double pmt = payment.value;
					double pv = present.value;
					// The starting rate is 0.1 without a guess, the guess itself, or 0.001 when
					// the guess is exactly zero. The second point sits 1% below the first.
					double rate1 = (argCount < 6) ? 0.1 : (stack[sp+5].value != 0.0 ? stack[sp+5].value : 0.001);
					double rate2 = rate1 * 0.99;
					double value1 = futureValueAt(rate1, result.value, payment.value, present.value, future, type);
					double value2 = futureValueAt(rate2, result.value, payment.value, present.value, future, type);
					boolean monotone = true;
					double firstStep = 0.0;
					// Orders the two points so that the second has the smaller residual, which
					// makes it the base of the first secant step.
					if (MathUtil.abs(value1) < MathUtil.abs(value2)) {
						double swapRate = rate1;
						rate1 = rate2;
						rate2 = swapRate;
						double swapValue = value1;
						value1 = value2;
						value2 = swapValue;
					}
					// secant iteration with the step limited to 0.1
					int iteration;
					for (iteration = 0; iteration < 200; iteration++) {
						// Secant step from rate2 toward the root of the line through both points.
						// Example: residual 10 at rate 0.2 and 4 at rate 0.1 give step
						// 0.1*4/(4-10) = -0.0667, so the next rate is about 0.0333.
						double step = (rate1 - rate2) * value2 / (value2 - value1);
						// Records whether any later step reverses the sign of the first step. This
						// decides whether a run that does not converge is still accepted.
						if (firstStep != 0.0) {
							if (step * firstStep < 0.0) {
								monotone = false;
							}
						} else {
							firstStep = step;
						}
						if (step > 0.1) {
							step = 0.1;
						} else if (step < -0.1) {
							step = -0.1;
						}
						rate1 = rate2;
						value1 = value2;
						rate2 += step;
						value2 = futureValueAt(rate2, result.value, payment.value, present.value, future, type);
						// Stops when the step is below 1e-13, when the residual is exactly zero,
						// or when the residual no longer changes, and stores the rate directly in
						// result.value.
						if (MathUtil.abs(step) < 1e-13 || value2 == 0.0 || value2 == value1) {
							result.value = rate2;
							break;
						}
					}
					// A break before 200 iterations means the loop converged and the rate is
					// already stored. After 200 iterations the last rate is still returned when
					// every step kept the first step's sign; otherwise error code 6 is set.
					if (iteration != 200) {
						break;
					}
					if (monotone) {
						result.value = rate2;
						break;
					}
					result.setError((short) 6);
					break;
				} catch (ArithmeticException e) {
					result.setError((short) 6);
					break;
				}
			}
			// Rate of return found by bracketing followed by bisection or secant steps; see
			// applyPowerRate.
			case 62:
				applyPowerRate(eval, stack, sp, argCount);
				break;
			// Position of a value in a one-dimensional range or array. The optional match type
			// defaults to 1.
			case 64:
			{
				CellRange result = stack[sp];
				CellRange lookupArray = stack[sp+1];
				CellRange matchType = stack[sp+2];
				result.resolve(eval);
				if (result.isError() || !lookupArray.isReference() && !lookupArray.prepareCalc() ||
						argCount >= 3 && !matchType.evaluateIntOr(eval, 1)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				// Only the sign of the match type is kept. Positive gives 1 and negative gives -1,
				// both binary searches for ascending or descending data. Zero stays an exact
				// match, or becomes 2, text comparison through strMatch, when the lookup value is
				// a string.
				short mode = (argCount < 3) ? (short) 1 : (short) (int) matchType.value;
				if (mode > 0) {
					mode = 1;
				} else if (mode < 0) {
					mode = -1;
				} else if (result.isString()) {
					mode = 2;
				}
				int firstRow  = lookupArray.getStartRow();
				int lastRow   = lookupArray.getEndRow();
				int firstColumn = lookupArray.getStartCol();
				int lastColumn  = lookupArray.getEndCol();
				// When the operand holds its cells in an ArrayBlock, its bounds become the block's
				// 0-based extent, so lookupMatch indexes the block instead of the sheet.
				if (lookupArray.isReference()) {
					ArrayBlock list = lookupArray.getActiveCells();
					firstRow = 0; firstColumn = 0;
					lastRow  = list.getRowCount() - 1;
					lastColumn = list.getColCount() - 1;
				}
				// A range with more than one cell in both dimensions is rejected with error code
				// 7.
				if (firstRow != lastRow && firstColumn != lastColumn) {
					result.setError((short) 7);
					break;
				}
				// Searches and takes the result from the same range. Orientation 2 lets
				// lookupMatch choose rows or columns by the range's shape, and returnPosition true
				// makes the result the 1-based position.
				lookupMatch(eval, lookupArray.sheet, result, result, lookupArray,
						firstRow, firstColumn,
						lastRow, lastColumn,
						lookupArray.sheet, lookupArray,
						firstRow, firstColumn,
						lastRow, lastColumn,
						mode, (short) 2, 0, true);
				break; }
			// Rounds the first operand with roundDecimal to the number of digits in the optional
			// second operand, using 0 when it is absent or blank.
			case 197:
			{
				CellRange result = stack[sp];
				if (!result.evaluateInto(eval) || argCount != 1 && !stack[sp+1].evaluateIntOr(eval, 0)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				result.value = MathUtil.roundDecimal(result.value, argCount >= 2 ? (int)stack[sp+1].value : 0, false);
				break; }
			// Depreciation for a single period. Cost, salvage, life, period and an optional factor
			// (default 2) go to amortize as the span from period-1 to period, with noSwitch true.
			// When checkAll fails, the slot is left as checkAll left it.
			case 144:
			{
				CellRange result = stack[sp];
				if (eval.checkAll(argCount, sp)) {
					double method = (argCount == 5) ? stack[sp+4].value : 2;
					amortize(result,
							result.value, stack[sp+1].value, stack[sp+2].value,
							stack[sp+3].value - 1, stack[sp+3].value,
							method, true);
				}
				break; }
			// Depreciation over a span. The operands are cost, salvage, life, start, end, an
			// optional factor (default 2) and an optional no-switch flag (default false).
			case 222:
			{
				if (!eval.checkAll(argCount==7 ? 6 : argCount, sp) || argCount >= 7 && !stack[sp+6].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean method = (argCount==7) ? stack[sp+6].asBoolean() : false;
				double start = (argCount >= 6) ? stack[sp+5].value : 2;

				amortize(stack[sp],
						stack[sp].value, stack[sp+1].value, stack[sp+2].value,
						stack[sp+3].value, stack[sp+4].value,
						start, method);
				break; }
			// Interest part of the payment for one period; ppmtTerm does the work.
			case 167:
			{
				CellRange result = stack[sp];
				if (!eval.checkAll(argCount==6 ? 5 : argCount, sp) || argCount >= 6 && !stack[sp+5].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = (argCount >= 6) ? stack[sp+5].asBoolean() : false;

				ppmtTerm(result,
						result.value, stack[sp+1].value, stack[sp+2].value, stack[sp+3].value,
						argCount >= 5 ? stack[sp+4] : null,
						type);
				break; }
			// Principal part of the payment for one period; interestTerm subtracts the interest
			// from the full payment.
			case 168:
			{
				if (!eval.checkAll(argCount==6 ? 5 : argCount, sp) || argCount >= 6 && !stack[sp+5].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean type = (argCount >= 6) ? stack[sp+5].asBoolean() : false;

				interestTerm(stack[sp],
						stack[sp].value, stack[sp+1].value, stack[sp+2].value, stack[sp+3].value,
						argCount >= 5 ? stack[sp+4] : null,
						type);
				break; }
			// The date serial is validated with isValidSerial before the type is read.
			case 70:         //k_weekdayFn:
			{
				CellRange result = (argCount != 1) ? eval.popNumber() : eval.peekNumber();
				if (result == null) break;
				if (!CalendarDate.isValidSerial(result.value)) {
					result.setError((short) 6);
					break;
				}
				// With a second operand, the type is read from result.parent. Types other than 1,
				// 2 and 3 give error code 6.
				int type = (argCount == 1) ? 1 : (int)result.parent.value;

				switch (type) {
					default:
						result.setError((short) 6);
						break;
					case 1:
						// All three types use the same modulo-7 count with different offsets.
						// Serial 1 gives 1 under type 1, 7 under type 2 and 6 under type 3; type 3
						// counts from 0.
						result.setNumber(1 + (MathUtil.floor(result.value) + 6) % 7);
						break;
					case 2:
						result.setNumber(1 + (MathUtil.floor(result.value) + 5) % 7);
						break;
					case 3:
						result.setNumber((MathUtil.floor(result.value) + 5) % 7);
						break;
				}
				break; }
			// Formats a number as text between the configured prefix and suffix, with the decimals
			// in the optional second operand. A blank second operand falls back to
			// config.precision, and an absent one gives 2.
			case 13:
			{
				CellRange result = stack[sp];
				if (!eval.checkAll(argCount, sp) || argCount >= 2 && !stack[sp+1].evaluateIntOr(eval, eval.config.precision)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int decimals = (argCount >= 2) ? (int)stack[sp+1].value : 2;

				// More than 127 decimals gives error code 3. Negative decimals are applied as
				// rounding through roundTo, and the text is then printed with no decimals.
				if (decimals > 127) {
					result.setError((short) 3);
					break;
				}
				if (decimals < 0) {
					result.value = MathUtil.roundTo(result.value, decimals);
					decimals = 0;
				}
				TextBuilder sb = eval.textBuffer;
				sb.clear();
				// A negative value is printed as its magnitude between the configured negative
				// prefix and suffix, so the sign comes only from configuration.
				if (result.value < 0) {
					eval.config.appendNegativePrefix(sb, true);
					sb.appendNumber(-result.value, true, decimals, eval.context.host);
					eval.config.appendNegativeSuffix(sb, true);
				} else {
					eval.config.appendPrefix(sb, 0);
					sb.appendNumber(result.value, true, decimals, eval.context.host);
					eval.config.appendSuffix(sb, 0);
				}
				// Caps the text at 32767 characters before storing it. Cases 204, 14, 120 and 336
				// apply the same cap.
				sb.limit(32767);
				result.setText(sb);
				break; }
			// The same formatting with fixed markers: a leading $ for values that are not
			// negative, and the magnitude wrapped as ($...) for negative values.
			case 204:
			{
				CellRange result = stack[sp];
				if (!eval.checkAll(argCount, sp) || argCount >= 2 && !stack[sp+1].evaluateIntOr(eval, 2)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int decimals = (argCount >= 2) ? (int)stack[sp+1].value : 2;

				if (decimals > 127) {
					result.setError((short) 3);
					break;
				}
				if (decimals < 0) {
					result.value = MathUtil.roundTo(result.value, decimals);
					decimals = 0;
				}
				TextBuilder sb = eval.textBuffer;
				sb.clear();
				if (result.value < 0) {
					sb.appendString("($");
					sb.appendNumber(-result.value, true, decimals, eval.context.host);
					sb.appendChar(')');
				} else {
					sb.appendChar('$');
					sb.appendNumber(result.value, true, decimals, eval.context.host);
				}
				sb.limit(32767);
				result.setText(sb);
				break; }
			// Fixed-decimal text. Decimals default to 2, and the optional third operand is read as
			// a boolean.
			case 14:
			{
				CellRange result = stack[sp];
				if (!eval.checkAll(argCount, sp) ||
						argCount >= 2 && !stack[sp+1].evaluateIntOr(eval, 2) ||
						argCount >= 3 && !stack[sp+2].evaluateOrBlank(eval, false, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int decimals = 2;
				boolean comma = false;
				if (argCount >= 2)
					decimals = (int)stack[sp + 1].value;
				if (argCount >= 3)
					comma = stack[sp + 2].asBoolean();

				if (decimals > 127) {
					result.setError((short) 3);  // VALUE
					break;
				}
				if (decimals < 0) {
					result.value = MathUtil.roundTo(result.value, decimals);
					decimals = 0;
				}
				TextBuilder sb = eval.textBuffer;
				sb.clear();
				// Cases 13 and 204 always pass true for this flag. Here it is the negation of the
				// third operand, so a true third operand clears it.
				sb.appendNumber(result.value, !comma, decimals, eval.context.host);
				sb.limit(32767);
				result.setText(sb);
				break; }
			// Vector lookup. Finds the lookup value in the lookup vector by binary search (mode 1)
			// and returns the entry at the matching position of the result vector, which defaults
			// to the lookup vector.
			case 28:
			{
				CellRange result = stack[sp];
				CellRange lookupVector = stack[sp+1];
				CellRange resultVector = (argCount >= 3) ? stack[sp+2] : lookupVector;
				result.resolve(eval);
				if (result.isError() ||
						!lookupVector.isReference() && !lookupVector.prepareCalc() ||
						!resultVector.isReference() && !resultVector.prepareCalc()) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int firstRow  = lookupVector.getStartRow();
				int lastRow   = lookupVector.getEndRow();
				int firstColumn = lookupVector.getStartCol();
				int lastColumn  = lookupVector.getEndCol();
				int resultFirstRow  = resultVector.getStartRow();
				int resultLastRow   = resultVector.getEndRow();
				int resultFirstColumn = resultVector.getStartCol();
				int resultLastColumn  = resultVector.getEndCol();
				if (lookupVector.isReference()) {
					ArrayBlock list = lookupVector.getActiveCells();
					firstRow = 0; firstColumn = 0;
					lastRow  = list.getRowCount() - 1;
					lastColumn = list.getColCount() - 1;
				}
				if (resultVector.isReference()) {
					ArrayBlock list = resultVector.getActiveCells();
					resultFirstRow = 0; resultFirstColumn = 0;
					resultLastRow  = list.getRowCount() - 1;
					resultLastColumn = list.getColCount() - 1;
				}
				// A lookup vector with more than one cell, paired with an explicit result range
				// that spans two dimensions, is rejected with error code 7.
				if ((lastRow + 1 - firstRow) * (lastColumn + 1 - firstColumn) > 1 && argCount == 3 &&
						resultFirstRow != resultLastRow && resultFirstColumn != resultLastColumn) {
					result.setError((short) 7);
					break;
				}
				// searchIndex -1 makes lookupMatch take the last column or row of the result
				// vector. returnPosition false returns a value or a cell instead of a position.
				lookupMatch(eval, lookupVector.sheet, result, result, lookupVector,
						firstRow, firstColumn,
						lastRow, lastColumn,
						resultVector.sheet, resultVector,
						resultFirstRow, resultFirstColumn,
						resultLastRow, resultLastColumn,
						(short) 1, (short) 2, -1, false);
				break; }
			// Offsets a reference by rows and columns. The optional height and width default to
			// the base reference's size, which is 1x1 for a single cell.
			case 78:
			{
				int height = 1, width = 1;
				CellRange arg0 = stack[sp];
				if (arg0.isRange()) {
					height = arg0.getRowCount();
					width = arg0.getColCount();
				} else
				if (!arg0.isEditMode() && !arg0.isSingleCell()) {
					arg0.setError((short) 3);
					break;
				}

				Sheet2 sheet = arg0.sheet;
				int row = arg0.getStartRow();
				int col = arg0.getStartCol();

				// Blank height and width operands fall back to the base size through
				// evaluateIntOr.
				if (!stack[sp+1].evaluateInt(eval) ||
						!stack[sp+2].evaluateInt(eval) ||
						argCount >= 4 && !stack[sp+3].evaluateIntOr(eval, height) ||
						argCount >= 5 && !stack[sp+4].evaluateIntOr(eval, width)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int relRow = (int)stack[sp+1].value;
				int relCol = (int)stack[sp+2].value;
				if (argCount >= 4) {
					height = (int)stack[sp+3].value;

					if (argCount >= 5) {
						width = (int)stack[sp+4].value;
					}
				}
				// The whole new block must lie within 0-based limits of 16383 columns and 1048575
				// rows. Example: base C3 (row 2, column 2) moved by 1 row and -2 columns gives row
				// 3, column 0.
				int c1;
				if (height < 1 || width < 1 ||
						(c1 = col + relCol) < 0 || c1 + (width - 1) > 16383 ||
						(row = row + relRow) < 0 || row + (height - 1) > 1048575) {
					arg0.setError((short) 4);
					break;
				}
				// The new reference is pushed after moving the cursor to the base operand's
				// sibling. The common exit still points the cursor at cellPool[sp].
				eval.cursor = arg0.sibling;

				if (width == 1 && height == 1)
					eval.pushReference(sheet, row, c1);
				else
					eval.pushRange(sheet, row, c1,
							row + height - 1, c1 + width - 1);
				break; }
			// Logical aggregates over all operands, passing false for the flag that the count
			// cases pass as true.
			case 36:
				eval.aggregateCells(eval.context.andFn, argCount, sp, false);
				break;
			case 37:
				eval.aggregateCells(eval.context.orFn, argCount, sp, false);
				break;
			case 46:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.varFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			// Searches for the first operand's text within the second, comparing through the
			// host's FallbackFont, from an optional 1-based start (default 1). No match, or a
			// start outside the text, gives error code 3.
			case 82:
			{
				CellRange result = stack[sp];
				CellRange within = stack[sp+1];
				CellRange startArg = stack[sp+2];
				int start = 1;
				if (argCount == 3) {
					if (!startArg.evaluateIntOr(eval, 1)) {
						eval.clearErrors(3, sp);
						break;
					}
					start = (int)startArg.value;
				}
				if (!eval.checkAllText(2, sp)) break;
				int count = -1;
				// start becomes 0-based, and a start of 0 or past the end skips the search.
				// Example: start 3 in a 10-character text searches from index 2, and a match there
				// returns 3.
				if (--start >= 0 && start < within.text.charCount()) {
					count = within.text.search(FallbackFont.getInstance(eval.context.host),
							start, result.text, 0, true, true, null);
				}
				if (count >= 0)
					result.setInt(count + 1);
				else
					result.setError((short) 3);
				break;
			}
			case 100:         //k_chooseFn:
			{
				CellRange result = stack[sp];
				// The index must satisfy 1 <= index < argCount. With four operands, index 3 copies
				// slot sp+3 over the result; any other value gives error code 3.
				if (!result.evaluateInt(eval) ||
						result.value <= 0 || result.value >= argCount) {
					result.setError((short) 3);
					break;
				}
				result.copyFrom(stack[sp + (int)result.value]);
				break; }
			// Keeps the leftmost characters: 1 when the count is absent or blank.
			case 115:
			{
				CellRange result = stack[sp];
				if (!result.evaluateString(eval) || argCount != 1 && !stack[sp+1].evaluateIntOr(eval, 1)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				result.text.limit(argCount < 2 ? 1 : (int)stack[sp+1].value);
				break; }
			// Keeps the rightmost characters, with the same defaults as case 115.
			case 116:
			{
				CellRange result = stack[sp];
				if (!result.evaluateString(eval) || argCount != 1 && !stack[sp+1].evaluateIntOr(eval, 1)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				result.text.keepRight(argCount < 2 ? 1 : (int)stack[sp+1].value);
				break; }
			// Replaces the second operand's text with the third's inside the first. The optional
			// fourth operand picks one occurrence, and 0 is passed when it is absent.
			case 120:
			{
				CellRange result = stack[sp];
				if (eval.checkAllText(3, sp) && (argCount == 3 || stack[sp+3].evaluateIntOr(eval, 0))) {
					int instance = (argCount != 4) ? 0 : (int)stack[sp+3].value;
					// An explicit occurrence of 0 is rejected with error code 3, unlike the absent
					// case.
					if (argCount == 4 && instance == 0) {
						eval.clearErrors(4, sp);
						result.setError((short) 3);
						break;
					}
					// With an empty search text, no replacement is attempted.
					if (stack[sp+1].text.length == 0) {
						eval.clearErrors(4, sp);
						break;
					}
					result.text.replace(stack[sp+1].text, stack[sp+2].text, instance);
					result.text.limit(32767);
				}
				break; }
			// Turns text into a reference. A1 syntax is tried first, and R1C1 only when the
			// optional second operand is false and A1 parsing failed. The reference must name one
			// sheet and be followed only by whitespace; anything else gives error code 4.
			case 148:
			{
				CellRange result = stack[sp];
				CellRange a1Arg = stack[sp+1];
				if (argCount != 1 && !a1Arg.evaluateOrBlank(eval, true, false) || !result.evaluateString(eval)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				boolean a1Style = argCount == 1 || a1Arg.asBoolean();
				Sheet2 sheet = eval.book;
				if (sheet == null) {
					result.setError((short) 4);
					break;
				}
				StringParser parser = eval.rangeIter;
				parser.load(result.text);
				ReferenceParser refParser = eval.calcStack;
				// A text that parses as A1 but has trailing characters does not fall back to R1C1;
				// it reaches the error at the end.
				if (refParser.parseA1(parser, sheet, false) && refParser.firstSheet == refParser.lastSheet) {
					parser.skipWhitespace();
					// Without an explicit sheet the reference stays on eval.book, unless the
					// parser found another book, in which case that book's sheet 0 is used.
					if (refParser.firstSheet != null) {
						sheet = refParser.firstSheet;
					} else if (refParser.book != null) {
						sheet = refParser.book.getSheet(0);
					}
					if (parser.atEnd()) {
						DefinedName definedName = refParser.definedName;
						eval.cursor = result.sibling;
						if (definedName != null) {
							// A defined name whose formula is not already being evaluated is
							// evaluated in place, and execute returns at once, skipping the common
							// cursor reset. A pending name, or a name without a formula, gives
							// error code 5.
							if (definedName.getFormula() != null && !eval.isPending(definedName)) {
								eval.evaluateEntry(definedName, sheet, false);
								return;
							}
							eval.pushError((short) 5);
							break;
						}
						Range range = refParser.range;
						int firstRow = range.getFirstRow();
						int firstCol = range.getFirstCol();
						int lastRow = range.getLastRow();
						int lastCol = range.getLastCol();
						// A single-cell reference is pushed as a cell and an area as a range.
						if (!refParser.refInfo.isArea()) {
							eval.pushReference(sheet, firstRow, firstCol);
							break;
						}
						eval.pushRange(sheet, firstRow, firstCol, lastRow, lastCol);
						break;
					}
				} else if (!a1Style && refParser.parseR1C1(parser, sheet, false) && refParser.firstSheet == refParser.lastSheet) {
					parser.skipWhitespace();
					if (refParser.firstSheet != null) {
						sheet = refParser.firstSheet;
					} else if (refParser.book != null) {
						sheet = refParser.book.getSheet(0);
					}
					if (parser.atEnd()) {
						DefinedName definedName = refParser.definedName;
						eval.cursor = result.sibling;
						if (definedName != null) {
							if (definedName.getFormula() != null && !eval.isPending(definedName)) {
								eval.evaluateEntry(definedName, sheet, false);
								return;
							}
							eval.pushError((short) 5);
							break;
						}
						Range range = refParser.range;
						int firstRow = range.getFirstRow();
						int firstCol = range.getFirstCol();
						int lastRow = range.getLastRow();
						int lastCol = range.getLastCol();
						if (!refParser.refInfo.isArea()) {
							eval.pushReference(sheet, firstRow, firstCol);
							break;
						}
						eval.pushRange(sheet, firstRow, firstCol, lastRow, lastCol);
						break;
					}
				}
				result.setError((short) 4);
				break; }
			// Cases 480 to 484 create their helper object on first use and keep it on the
			// evaluator. Every operand except the first is popped before the helper's evaluate
			// runs with the full argCount.
			case 480:
			{
				if (eval.ifError == null) {
					eval.ifError = new IfError();
				}
				int n = argCount;
				while (--n > 0)
					eval.popCell();
				eval.ifError.evaluate(eval, argCount);
			}
			break;
			case 481:
			{
				if (eval.countIfs == null) {
					eval.countIfs = new CountIfsFunction();
				}
				int n = argCount;
				while (--n > 0)
					eval.popCell();
				eval.countIfs.evaluate(eval, argCount);
			}
			break;
			case 482:
			{
				CellRange result = stack[sp];
				CellRange select = stack[sp+1];
				CellRange criteria = stack[sp+2];

				if (eval.sumIfs == null) {
					eval.sumIfs = new SumIfsFunction();
				}
				int n = argCount;
				while (--n > 0)
					eval.popCell();
				eval.sumIfs.evaluate(eval, argCount);
				break;
			}
			case 483:
			{
				if (eval.averageIf == null) {
					eval.averageIf = new AverageIfFunction();
				}
				int n = argCount;
				while (--n > 0)
					eval.popCell();
				eval.averageIf.evaluate(eval, argCount);
			}
			break;
			case 484:
			{
				if (eval.averageIfs == null) {
					eval.averageIfs = new AverageIfsFunction();
				}
				int n = argCount;
				while (--n > 0)
					eval.popCell();
				eval.averageIfs.evaluate(eval, argCount);
			}
			break;
			// Searches for the first operand's text within the second with StringSink.indexOf from
			// an optional 1-based start. Error code 3 is set when nothing is found or the start is
			// out of range.
			case 124:
			{
				CellRange result = stack[sp];
				int start = 1;
				if (argCount == 3) {
					if (!stack[sp + 2].evaluateIntOr(eval, 1)) {
						eval.clearErrors(3, sp);
						break;
					}
					start = (int)stack[sp + 2].value;
				}
				if (!eval.checkAllText(2, sp)) break;
				StringSink text = result.text;
				StringSink arg = stack[sp + 1].text;
				int count = -1;
				if (--start >= 0 && start < arg.charCount()) {
					count = arg.indexOf(start, text);
				}
				if (count >= 0)
					result.setInt(count + 1);
				else
					result.setError((short) 3);
				break;
			}
			// Element of a range or array; see indexFunction.
			case 29:
				indexFunction(eval, stack, sp, argCount);
				break;
			// Always gives error code 7 after clearing its operands.
			case 150:
				eval.clearErrors(argCount, sp);
				stack[sp].setError((short) 7);
				break;
			case 183:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.productFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			case 193:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.stdevpFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			case 194:
				eval.aggregateMode = 1;
				eval.applyRange(eval.context.varpFn, argCount, sp);
				eval.aggregateMode = 0;
				break;
			case 169:
				eval.aggregateCells(eval.context.countaFunction, argCount, sp, true);
				break;
			// Unlike the other applyRange cases, this one leaves aggregateMode unchanged.
			case 321:
				eval.applyRange(eval.context.sumSqFn, argCount, sp);
				break;
			// Builds a cell address as text. The operands are row, column, an optional style from
			// 1 to 4 (default 1), an optional boolean (default true) and an optional sheet name.
			case 219:
			{
				if (!stack[sp].evaluateInt(eval)       ||
						!stack[sp+1].evaluateInt(eval)      ||
						argCount >= 3 && !stack[sp+2].evaluateIntOr(eval, 1) ||
						argCount >= 4 && !stack[sp+3].evaluateOrBlank(eval, true, false) ||
						argCount >= 5 && !stack[sp+4].evaluateStringOr(eval, "")) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int row = (int)stack[sp].value;
				int col = (int)stack[sp + 1].value;
				// option is the style minus 1, and its bits 1 and 0 set the two flags passed to
				// appendRange. Style 1 passes true, true; style 2 passes true, false; style 4
				// passes false, false.
				int option = (argCount >= 3) ? (int)stack[sp+2].value - 1 : 0;
				boolean absolute = (argCount >= 4) ? stack[sp+3].asBoolean() : true;

				TextBuilder sb = eval.textBuffer;
				sb.clear();
				// The sheet prefix, quoted when nameRules requires it, is written first. If a
				// check below fails, the buffer is not used.
				if (argCount >= 5) {
					boolean quote = eval.rangeIter.nameRules.needsQuotes(stack[sp + 4].text);
					if (quote) sb.appendChar('\'');
					sb.appendSheetName(FallbackFont.getInstance(eval.context.host), stack[sp + 4].text.toString(), quote);
					if (quote) sb.appendChar('\'');
					sb.appendChar('!');
				}
				// Rows must be 1 to 1048576 and columns 1 to 16384. A false fourth operand is also
				// rejected with error code 3.
				if (row < 1 || row > 1048576 ||
						col < 1 || col > 16384 ||
						option < 0 || option > 3 ||
						!absolute) {
					stack[sp].setError((short) 3);
					break;
				}
				CellReferenceUtil.appendRange(row-1, col-1,
						(option &2) == 0, (option&1) == 0,
						sb);
				stack[sp].setText(sb);
				break; }
			// Fixed-rate declining-balance depreciation. The operands are cost, salvage, life,
			// period and optional months in the first year (default 12).
			case 247:
			{
				CellRange cost = stack[sp];
				CellRange salvage = stack[sp+1];
				CellRange life = stack[sp+2];
				CellRange period = stack[sp+3];
				CellRange month = stack[sp+4];
				if (!eval.checkAll(3, sp) || !period.evaluateInt(eval) ||
						argCount != 4 && !month.evaluateIntOr(eval, 12)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int per = (int)period.value;
				int months = (argCount <= 4) ? 12 : (int)month.value;
				// Valid when cost and salvage are not negative, life is positive, months are 1 to
				// 12 and the period is at least 1. The period may exceed life by one only when the
				// first year is partial.
				if (!cost.isNegative() && !salvage.isNegative() && !(life.value <= 0.0) && per >= 1 &&
						!(per > life.value + (months >= 12 ? 0 : 1)) && months >= 1 && months <= 12) {
					if (!cost.isBlank() && cost.value != salvage.value) {
						// The rate is 1 - (salvage/cost)^(1/life), rounded to 3 digits. Example:
						// cost 1000, salvage 100, life 5 give rate 0.369. Period 1 with 12 months
						// depreciates 369, and period 2 depreciates (1000 - 369) * 0.369 =
						// 232.839.
						double rate = MathUtil.roundTo(1.0 - Math.pow(salvage.value / cost.value, 1.0 / life.value), 3);
						double depreciation = cost.value * rate * months / 12.0;
						double total = depreciation;
						// Each later period depreciates the remaining value at the full rate. The
						// extra period past life takes only the (12 - months)/12 remainder of the
						// year.
						for (int i = 2; i <= per; i++) {
							if (i > life.value) {
								depreciation = (cost.value - total) * rate * (12 - months) / 12.0;
							} else {
								depreciation = (cost.value - total) * rate;
							}
							total += depreciation;
						}
						cost.value = depreciation;
						break;
					}
					// A blank cost, or a cost equal to salvage, gives zero.
					cost.setNumber(0);
					break;
				}
				cost.setError((short) 6);
				break; }
			// Rounds down to a multiple of the optional significance (default 1), or up when the
			// third operand is negative. Example: 7.5 with significance 2 gives floor(3.75) * 2 =
			// 6.
			case 498:
			{
				CellRange result = stack[sp];
				if (result == null) break;
				CellRange number = (argCount == 1) ? null : stack[sp+1];
				CellRange mode = (argCount != 3) ? null : stack[sp+2];
				if (number == null) {
					number = new CellRange(eval, eval.context.host);
					number.setInt(1);
				}
				// With a blank significance, a blank number stays blank and any other number gives
				// error code 2.
				if (number.isBlank()) {
					if (!result.isBlank())
						result.setError((short) 2);  // Should be #div/0!
					break;
				}
				if (mode != null && mode.value < 0) {
					result.value = MathUtil.ceil(result.value / number.value) * number.value;
					break;
				}
				result.value = MathUtil.floor(result.value / number.value) * number.value;
			}
			break;
			// Rounds down to a multiple of the absolute significance, so 7.5 with -2 also gives 6.
			case 499:
			{
				CellRange result = stack[sp];
				if (result == null) break;
				CellRange number = (argCount == 1) ? null : stack[sp+1];
				if (number == null) {
					number = new CellRange(eval, eval.context.host);
					number.setInt(1);
				}
				if (number.isBlank()) {
					if (!result.isBlank())
						result.setError((short) 2);  // Should be #div/0!
					break;
				}
				number.value = Math.abs(number.value);
				result.value = MathUtil.floor(result.value / number.value) * number.value;
			}
			break;
			// Rounds up to a multiple of the significance, or down when the third operand is
			// negative. Example: 7.5 with 2 gives ceil(3.75) * 2 = 8.
			case 500:
			{
				CellRange result = stack[sp];
				if (result == null) break;
				CellRange number = (argCount == 1) ? null : stack[sp+1];
				CellRange mode = (argCount != 3) ? null : stack[sp+2];
				if (number == null) {
					number = new CellRange(eval, eval.context.host);
					number.setInt(1);
				}
				if (number.isBlank()) {
					if (!result.isBlank())
						result.setError((short) 2);  // Should be #div/0!
					break;
				}
				if (mode != null && mode.value < 0) {
					result.value = MathUtil.floor(result.value / number.value) * number.value;
					break;
				}
				result.value = MathUtil.ceil(result.value / number.value) * number.value;
			}
			break;
			// Both kinds round up to a multiple of the absolute significance. Example: 7.5 with -2
			// gives 8.
			case 501:
			case 502:
			{
				CellRange result = stack[sp];
				if (result == null) break;
				CellRange number = (argCount == 1) ? null : stack[sp+1];
				if (number == null) {
					number = new CellRange(eval, eval.context.host);
					number.setInt(1);
				}
				if (number.isBlank()) {
					if (!result.isBlank())
						result.setError((short) 2);  // Should be #div/0!
					break;
				}
				number.value = Math.abs(number.value);
				result.value = MathUtil.ceil(result.value / number.value) * number.value;
			}
			break;
			// Converts a non-negative number to text in a radix from 2 to 36. An optional minimum
			// length from 0 to 255 pads the text with leading zeros.
			case 503:
			{
				CellRange result = stack[sp];
				if (result == null) break;
				CellRange number = stack[sp+1];
				CellRange minLength = (argCount == 2) ? null : stack[sp+2];
				if (!result.isNumber()) {
					result.setError((short) 3);  // #value!
					break;
				}
				if (result.value < 0 ||
						number.value < 2 || number.value > 36 ||
						(minLength != null) && (minLength.value < 0 || minLength.value > 255)) {
					result.setError((short) 6);
					break;
				}

				// The value is truncated to an int before conversion. Example: 255 in radix 16
				// with minimum length 4 gives FF padded to 00FF.
				int value = (int) result.value;
				String string = "";
				if (number.value == 2) {
					string = Integer.toBinaryString(value);
				} else if (number.value == 8) {
					string = Integer.toOctalString(value);
				} else if (number.value == 16) {
					string = Integer.toHexString(value);
				} else {
					string = Integer.toString(value, (int) number.value);
				}
				while (minLength != null && minLength.value > string.length()) {
					string = "0" + string;
				}
				result.setText(string.toUpperCase());
			}
			break;
			// Calls a deferred function held in the first operand, with the remaining argCount - 1
			// operands as its arguments. A first operand that is not deferred is left as it is.
			case 255:
			{
				CellRange result = stack[sp];
				if (!result.isDeferred()) break;

				AnalysisFunction target = result.target;
				int argc = argCount - 1;

				// The argument count is checked against the target's minArgs and maxArgs. Too many
				// gives error type 3 and too few gives error type 7.
				if (argc < target.minArgs || argc > target.maxArgs) {
					if (argc >= target.minArgs)
						result.setErrorType(3);
					else
						result.setErrorType(7);
					break;
				}
				// The target evaluates with the cursor on result.parent, and its answer is then
				// copied back into the result slot.
				eval.cursor = result.parent;
				target.evaluate(eval, argc);
				result.copyFrom(result.parent);
			}
			break;
			// Joins the text of all operands in order. It stops at the first operand that fails to
			// evaluate as a string, and in that case clearErrors handles the slot.
			case 336:
			{
				TextBuilder sb = eval.textBuffer;
				sb.clear();
				int i;
				for (i = 0; i < argCount; i++) {
					if (!stack[sp + i].evaluateString(eval)) {
						break;
					}
					sb.appendText(stack[sp + i].text);
				}
				if (i == argCount) {
					sb.limit(32767);
					stack[sp].setText(sb);
					break;
				}
				eval.clearErrors(argCount, sp);
				break;
			}
			// Table lookup. Kind 101 searches across the first row with the index counting rows
			// (orientation 1). Kind 102 searches down the first column with the index counting
			// columns (orientation 0). The optional fourth operand, default true, selects binary
			// search (mode 1) over exact match (mode 0).
			case 101:
			case 102:
			{
				CellRange result = stack[sp];
				CellRange lookupTable = stack[sp+1];
				result.resolve(eval);
				if (result.isError() ||
						!lookupTable.isReference() && !lookupTable.prepareCalc() ||
						!stack[sp+2].evaluateInt(eval) ||
						argCount >= 4 && !stack[sp+3].evaluateOrBlank(eval, true, false)) {
					eval.clearErrors(argCount, sp);
					break;
				}
				int index = (int) stack[sp+2].value;
				int firstRow  = lookupTable.getStartRow();
				int lastRow   = lookupTable.getEndRow();
				int firstColumn = lookupTable.getStartCol();
				int lastColumn  = lookupTable.getEndCol();
				if (lookupTable.isReference()) {
					ArrayBlock list = lookupTable.getActiveCells();
					firstRow = 0; firstColumn = 0;
					lastRow  = list.getRowCount() - 1;
					lastColumn = list.getColCount() - 1;
				}
				boolean type = (argCount >= 4) ? stack[sp+3].asBoolean() : true;
				// An index below 1 gives error code 3, and an index beyond the table's extent
				// gives error code 4. Example: for kind 102 a three-column table accepts indexes 1
				// to 3.
				if (index < 1 ||
						index > ((this.kind != 101) ? (lastColumn - firstColumn + 1) : (lastRow - firstRow + 1))) {
					if (index < 1)
						result.setError((short) 3);
					else
						result.setError((short) 4);
					break;
				}
				// searchIndex index-1 is the offset of the row or column within the table. In
				// compatibility mode, a string lookup value with index 1 asks for the position
				// instead of the cell.
				lookupMatch(eval, lookupTable.sheet, result, result, lookupTable,
						firstRow, firstColumn,
						lastRow, lastColumn,
						lookupTable.sheet, lookupTable,
						firstRow, firstColumn,
						lastRow, lastColumn,
						type ? (short) 1 : (short) 0,
						(this.kind != 101) ? (short) 0 : (short) 1,
						index - 1,
						index == 1 && result.isString() && eval.book.compatMode);
				break; }
			// Logarithm of the first operand in the base given by the second, or base 10 with one
			// operand. Example: 8 in base 2 gives 3.
			case 109:
			{
				if (!eval.checkAll(argCount, sp)) break;
				CellRange x = stack[sp];
				CellRange y = stack[sp+1];
				if (x.value > 0 &&
						(argCount == 1 || y.value > 0 && y.value != 1)) {
					x.value = (argCount != 1) ?
							Math.log(x.value) / Math.log(y.value) :
							MathUtil.log10(x.value);
					break;
				}
				x.setErrorCode(((argCount == 2) && (y.value == 1)) ? 2 : 6);    // #divide/0 or #val
				break; }
			case 220:         //k_days360Fn:
			{
				CellRange result = stack[sp];
				if (eval.checkAll(argCount, sp) &&
						(argCount < 3 || stack[sp+2].evaluateOrBlank(eval, false, false))) {
					boolean usEuropean = (argCount >= 3) ? stack[sp+2].asBoolean() : false;
					// The evaluator's settlementDate and maturityDate serve as scratch dates.
					// fromSerial with option 0 fills them, and a failure on either gives error
					// code 6. The optional third operand selects the usEuropean rule in
					// dayDiff360.
					CalendarDate start = eval.settlementDate;
					CalendarDate end = eval.maturityDate;
					if (!start.fromSerial(result.value, 0) ||
							!end.fromSerial(stack[sp+1].value, 0))
						result.setError((short) 6);
					else
						result.setNumber(dayDiff360(start, end, usEuropean));
				}

			}
			break;
			// Conditional sum. The first operand is the range to test, the second the criterion,
			// and the optional third the range to add, which defaults to the tested range.
			case 345:
			{
				CellRange result = stack[sp];
				CellRange selectRange = stack[sp+1];
				CellRange updateRange = stack[sp+2];

				// A criterion held as an ArrayBlock is evaluated element by element. When its
				// cells are shared with linkedCells, it is first given a block of its own, so the
				// per-element results written below do not land in the linked cells.
				boolean isArray = selectRange.isReference();
				if (isArray && selectRange.isEditMode()) {
					if (selectRange.linkedCells == selectRange.cells || selectRange.cells == null) {
						selectRange.cells = new ArrayBlock();
					}
					selectRange.cells.copyFrom(selectRange.linkedCells);
				}
				selectRange.resolve(eval);

				// A scalar criterion must be a number, string or boolean. Counted from its start,
				// the sum range must fit within 1048576 rows and 16384 columns. Failures give
				// error code 3 unless clearErrors already left an error.
				if (!isArray && !selectRange.isNumber() && !selectRange.isString() && !selectRange.isBool() ||
						!result.prepareCalc() ||
						argCount >= 3 && (!updateRange.prepareCalc() ||
								updateRange.getStartRow() + updateRange.getRowCount() > 1048576 ||
								updateRange.getStartCol() + updateRange.getColCount() > 16384)) {
					eval.clearErrors(argCount, sp);
					if (!result.isError())
						result.setError((short) 3);
					break;
				} else if (argCount < 3) {
					updateRange.copyFrom(result);
				}

				for (int i = 0; i < (isArray ? selectRange.cells.getRowCount() : 1); i++) {
					for (int ii = 0; ii < (isArray ? selectRange.cells.getColCount() : 1); ii++) {
						Cell cell;
						if (isArray) {
							// each element of an array criterion gets its own result cell
							selectRange.copyFrom(cell = selectRange.cells.get(i, ii));
						} else {
							cell = result;
						}
						selectRange.resolve(eval);

						// Each criterion's total starts at 0 and stays 0 when no cell matches.
						cell.setNumber(0.0);
						if (selectRange.isNumber() || selectRange.isString() || selectRange.isBool()) {
							// Walks every cell of the tested range with formulaParser. For each
							// cell that errorHandler matches against the criterion, it adds the
							// cell at the same offset in the sum range. Example: tested A2:A5 and
							// sum C2:C5, a match at A4 adds C4.
							eval.formulaParser.setRange(result.sheet, result.getStartRow(),
									result.getStartCol(), result.getEndRow(), result.getEndCol());
							if (eval.formulaParser.start()) {
								eval.errorHandler.setCriteria(selectRange);
								do {
									if (eval.errorHandler.matches(eval.formulaParser.cell, eval.book.compatMode)) {
										com.mirafen.biff.Cell other = updateRange.sheet.getCell(
												updateRange.getStartRow() + (eval.formulaParser.currentRow - result.getStartRow()),
												updateRange.getStartCol() + (eval.formulaParser.colIndex - result.getStartCol()));
										if (other != null) {
											if (other.isNumber()) {
												cell.value += other.number;
											} else if (other.isError()) {
												cell.setError(other.getErrorCode());
												break;
											}
										}
									}
								} while (eval.formulaParser.nextCell());
							}
						}
					}
				}

				// For an array criterion, the result becomes an array of the per-element totals,
				// shaped like the criterion.
				if (isArray) {
					result.setValueAt(selectRange.cells.getRowCount(), selectRange.cells.getColCount());
					result.cells.copyFrom(selectRange.cells);
				}
			}
			break;
			// Conditional average, with the same operands and scan as case 345, that also counts
			// the matched numeric cells.
			case 369:
			{
				CellRange result = stack[sp];
				CellRange selectRange = stack[sp+1];
				CellRange updateRange = stack[sp+2];

				boolean isArray = selectRange.isReference();
				if (isArray && selectRange.isEditMode()) {
					if (selectRange.linkedCells == selectRange.cells || selectRange.cells == null) {
						selectRange.cells = new ArrayBlock();
					}
					selectRange.cells.copyFrom(selectRange.linkedCells);
				}
				selectRange.resolve(eval);

				if (!isArray && !selectRange.isNumber() && !selectRange.isString() && !selectRange.isBool() ||
						!result.prepareCalc() ||
						argCount >= 3 && (!updateRange.prepareCalc() ||
								updateRange.getStartRow() + updateRange.getRowCount() > 1048576 ||
								updateRange.getStartCol() + updateRange.getColCount() > 16384)) {
					eval.clearErrors(argCount, sp);
					if (!result.isError())
						result.setError((short) 3);
					break;
				} else if (argCount < 3) {
					updateRange.copyFrom(result);
				}

				// The count is reset for each array element, and each cell written is divided by
				// its own count.
				int count = 0;
				Cell cell = result;
				for (int i = 0; i < (isArray ? selectRange.cells.getRowCount() : 1); i++) {
					for (int ii = 0; ii < (isArray ? selectRange.cells.getColCount() : 1); ii++) {
						count = 0;
						if (isArray) {
							selectRange.copyFrom(cell = selectRange.cells.get(i, ii));
						} else {
							cell = result;
						}
						selectRange.resolve(eval);

						cell.setNumber(0.0);
						if (selectRange.isNumber() || selectRange.isString() || selectRange.isBool()) {
							eval.formulaParser.setRange(result.sheet, result.getStartRow(),
									result.getStartCol(), result.getEndRow(), result.getEndCol());
							if (eval.formulaParser.start()) {
								eval.errorHandler.setCriteria(selectRange);
								do {
									if (eval.errorHandler.matches(eval.formulaParser.cell, eval.book.compatMode)) {
										com.mirafen.biff.Cell other = updateRange.sheet.getCell(
												updateRange.getStartRow() + (eval.formulaParser.currentRow - result.getStartRow()),
												updateRange.getStartCol() + (eval.formulaParser.colIndex - result.getStartCol()));
										if (other != null) {
											if (other.isNumber()) {
												cell.value += other.number;
												count++;
											} else if (other.isError()) {
												cell.setError(other.getErrorCode());
												break;
											}
										}
									}
								} while (eval.formulaParser.nextCell());
							}
						}
						// With no numeric match the value stays 0 instead of being divided.
						if (count != 0) {
							cell.value /= (double) count;
						}
					}
				}

				if (isArray) {
					result.setValueAt(selectRange.cells.getRowCount(), selectRange.cells.getColCount());
					result.cells.copyFrom(selectRange.cells);
				}
			}
			break;
			// Kinds that have no case get error code 8.
			default:
				eval.cellPool[sp].setError((short) 8);
				break;
		}

		// Every path that breaks out of the switch ends here. Case 148's defined-name path returns
		// before reaching it.
		eval.cursor = eval.cellPool[sp];
	}

	/**
	 * Stores the future value with its sign flipped. Example: rate 0.1, nper 2, payment -100, pv
	 * -1000, type false: power 1.21, fv = -1210 - 210 = -1420, stored as 1420. A zero rate gives
	 * -(nper*payment + pv). pv may be the same CellRange as cell, because its value is read before
	 * the result is stored.
	 */
	public static void fvPayment(CellRange cell, double rate, double nper, double payment, CellRange pv, boolean type) {
		try {
			if (rate == 0) {
				double fv = nper * payment;
				if (pv != null) fv += pv.value;
				cell.setNumber(-fv);
				return;
			}
			double factor = 1 + rate;
			double power = Math.pow(factor, nper);
			double fv = (pv == null) ? 0 : pv.value * power;
			double pmt = payment;
			if (type) pmt *= factor;
			fv += pmt * ((power - 1) / rate);
			cell.setNumber(-fv);
		} catch (ArithmeticException ex) {
			cell.setError((short) 6);
		}
	}

	/**
	 * Computes the interest part of one period's payment. It gets the payment from pvFromPmt and
	 * the balance after period-1 periods from fvPayment, then multiplies that balance by rate.
	 * Period must be 1 to nper and nper positive, else error code 6. Example: rate 0.1, period 1,
	 * nper 2, pv 1000: payment -576.19, balance -1000, interest -100.
	 */
	public static void ppmtTerm(CellRange cell, double rate, double period, double nper, double pv, CellRange fv, boolean type) {
		double priorPeriods = period - 1.0;
		if (!(period < 1.0) && !(nper <= 0.0) && !(period > nper)) {
			// When payments fall at the start of each period, the first period gives 0.
			if (type && period < 2.0) {
				cell.setNumber(0.0);
			} else {
				pvFromPmt(cell, rate, nper, pv, fv, type);
				if (cell.isNumber()) {
					double payment = cell.value;
					// The output cell is reused as the present-value input to fvPayment, which
					// reads pv.value before writing the balance into the same cell.
					cell.value = pv;
					fvPayment(cell, rate, priorPeriods, payment, cell, type);
					if (cell.isNumber()) {
						// With type true the balance is divided by 1 + rate before the rate is
						// applied.
						if (type) {
							cell.value /= rate + 1.0;
						}
						cell.value *= rate;
					}
				}
			}
		} else {
			cell.setError((short) 6);
		}
	}

	/**
	 * Finds the rate at which geoFn.sumAt over the operands from sp is zero, starting from the
	 * optional guess. The default guess is 0.1, which is also used for a guess of exactly 0. It
	 * first searches outward for a sign change, then bisects if the root is bracketed or takes
	 * secant steps if not. Error code 6 results when 50 iterations or the range (-1, 100] are
	 * exceeded.
	 */
	public void applyPowerRate(FormulaEvaluator eval, CellRange[] stack, int sp, int argCount) {
		boolean bracketed = false;
		CellRange result = stack[sp];
		CellRange guessArg = stack[sp + 1];
		double guess = 0.1;
		if (argCount == 2) {
			if (!guessArg.evaluateInto(eval)) {
				eval.clearErrors(2, sp);
				return;
			}
			guess = guessArg.value;
		}
		// A guess at or below -1 is rejected with error code 6 before anything is evaluated.
		if (guess == 0.0) {
			guess = 0.1;
		} else if (guess <= -1.0) {
			result.setError((short) 6);
			return;
		}
		double rate1 = guess;
		double value1 = eval.context.geoFn.sumAt(eval, stack, sp, 1, rate1);
		if (Math.abs(value1) == 0.0) {
			result.setNumber(rate1);
			return;
		}
		double rate2 = 0.0;
		double value2 = 0.0;
		double up = guess;
		double down = guess;
		// The first step is 1% of the guess's magnitude plus 0.001, so a guess of 0.1 steps by
		// 0.002. The step grows by a factor of 1.25 each round, for at most 25 rounds.
		double step = Math.abs(guess) / 100.0 + 0.001;
		boolean clamped = false;
		// widen the search in both directions until the sign changes
		for (int i = 1; i <= 25; i++) {
			// The upward probe, capped at 100, is tried first and returns at once on an exact
			// zero. A residual with the opposite sign to value1 brackets the root.
			up += step;
			if (up <= 100.0) {
				value2 = eval.context.geoFn.sumAt(eval, stack, sp, 1, up);
				if (Math.abs(value2) == 0.0) {
					result.setNumber(up);
					return;
				}
				if ((value1 < 0.0) == (value2 > 0.0)) {
					bracketed = true;
					rate2 = up;
					break;
				}
			}
			down -= step;
			// A downward probe is clamped once to just above -1. After that, probes at or below -1
			// are skipped.
			if (down <= -1.0 && !clamped) {
				down = -0.99999999999999;
				clamped = true;
			}
			if (down > -1.0) {
				value2 = eval.context.geoFn.sumAt(eval, stack, sp, 1, down);
				if (Math.abs(value2) == 0.0) {
					result.setNumber(down);
					return;
				}
				if ((value1 < 0.0) == (value2 > 0.0)) {
					bracketed = true;
					rate2 = down;
					break;
				}
			}
			step *= 1.25;
		}
		// Without a sign change both points coincide, and the secant branch nudges rate2 until the
		// two values differ.
		if (!bracketed) {
			rate2 = rate1;
			value2 = value1;
		}
		long iterations = 0L;
		while (true) {
			double next;
			// Bisection ends when the midpoint is within 1e-14 of rate1.
			if (bracketed) {
				next = (rate1 + rate2) / 2.0;
				if (Math.abs(next - rate1) <= 1e-14) {
					result.setNumber(next);
					return;
				}
			} else {
				// The 1e-14 nudges share the 50-iteration budget with the main loop.
				while (value2 == value1 && ++iterations <= 50L) {
					rate2 += 1e-14;
					value2 = eval.context.geoFn.sumAt(eval, stack, sp, 1, rate2);
				}
				// Secant step through (rate1, value1) and (rate2, value2). A step that leaves (-1,
				// 100] ends with error code 6.
				next = rate2 - (rate1 - rate2) * value2 / (value1 - value2);
				if (next <= -1.0 || next > 100.0) {
					break;
				}
			}
			if (++iterations > 50L) {
				break;
			}
			double value = eval.context.geoFn.sumAt(eval, stack, sp, 1, next);
			if (Math.abs(value) == 0.0) {
				result.setNumber(next);
				return;
			}
			// If the new value has value1's sign, the old rate2 becomes rate1, so once the root is
			// bracketed the sign change stays between rate1 and the new rate2.
			if ((value < 0.0) == (value1 < 0.0)) {
				rate1 = rate2;
				value1 = value2;
			}
			if ((value < 0.0) == (value1 > 0.0)) {
				bracketed = true;
			}
			rate2 = next;
			value2 = value;
		}
		result.setError((short) 6);
	}

	/**
	 * Number of periods. With a zero rate it is -(pv + fv)/payment, and a zero payment gives error
	 * code 2. Otherwise it is log((p/rate - fv)/(pv + p/rate)) / log(1 + rate), where p is the
	 * payment times (1 + rate) when type is true. Example: rate 0.1, payment -576.19, pv 1000:
	 * p/rate is -5761.9 and -5761.9 / -4761.9 = 1.21, giving 2.
	 */
	public static void periodCount(CellRange cell, double rate, double payment, double pv, CellRange fv, boolean type) {
		if (rate == 0.0) {
			if (payment == 0.0) {
				cell.setError((short) 2);
				return;
			}
			double total = pv;
			if (fv != null) {
				total += fv.value;
			}
			cell.setNumber(-total / payment);
		} else {
			try {
				double pmt = payment;
				double factor = rate + 1.0;
				if (type) {
					pmt *= factor;
				}
				double ratio = pmt / rate;
				double target = ratio;
				if (fv != null) {
					target -= fv.value;
				}
				cell.setNumber(Math.log(target / (pv + ratio)) / Math.log(factor));
			} catch (ArithmeticException e) {
				cell.setError((short) 6);
			}
		}
	}

	/**
	 * Evaluates the rate operand and stores 1 + rate as geoFn.factor. It then aggregates the
	 * remaining argCount - 1 operands with geoFn from slot sp + 1 and copies that aggregate into
	 * the rate's slot. If the rate fails to evaluate, clearErrors handles all operands.
	 */
	public void netPresentValue(FormulaEvaluator eval, CellRange[] stack, int sp, int argCount) {
		CellRange rate = stack[sp];
		if (rate.evaluateInto(eval)) {
			// The factor is held on the shared geoFn, so it has to be set before applyRange reads
			// it.
			eval.context.geoFn.factor = 1.0 + rate.value;
			eval.applyRange(eval.context.geoFn, argCount - 1, sp + 1);
			stack[sp].copyFrom(stack[sp + 1]);
		} else {
			eval.clearErrors(argCount, sp);
		}
	}

	/**
	 * The payment parameter carries the present value being paid off. The result is -(pv +
	 * fv/(1+rate)^nper) * rate/(1 - (1+rate)^-nper), divided by 1 + rate when type is true.
	 * Example: rate 0.1, nper 2, pv 1000 give -576.19. nper 0 gives error code 2, and a zero rate
	 * gives -(pv + fv)/nper.
	 */
	public static void pvFromPmt(CellRange cell, double rate, double nper, double payment, CellRange fv, boolean type) {
		if (nper == 0) {
			cell.setError((short) 2);
			return;
		}
		try {
			double pv = payment;
			if (rate != 0) {
				double factor = (1 + rate);
				if (fv != null)
					pv += fv.value / Math.pow(factor, nper);
				pv *= (-rate) / (1 - Math.pow(factor, -nper));
				if (type) pv /= factor;
			} else {
				if (fv != null)
					pv += fv.value;
				pv /= -nper;
			}
			cell.setNumber(pv);
		} catch (ArithmeticException e) {
			cell.setError((short) 6);
		}
	}

	/**
	 * Principal part of one period's payment: ppmtTerm's interest is subtracted from the full
	 * payment from pvFromPmt. Example: rate 0.1, period 1, nper 2, pv 1000 give -576.19 - (-100) =
	 * -476.19. An error from either step is left in cell.
	 */
	public static void interestTerm(CellRange cell, double rate, double period, double nper, double pv, CellRange fv, boolean type) {
		ppmtTerm(cell, rate, period, nper, pv, fv, type);
		if (cell.isNumber()) {
			double pmt = cell.value;
			pvFromPmt(cell, rate, nper, pv, fv, type);
			if (cell.isNumber())
				cell.value -= pmt;
		}
	}

	/**
	 * Present value: -(p*((1+rate)^nper - 1)/rate + fv)/(1+rate)^nper, where p is the payment
	 * times (1+rate) when type is true. A zero rate gives -(nper*payment + fv). Example: rate 0.1,
	 * nper 2, payment -576.19: the total is -1210, and dividing by 1.21 gives -1000, stored as
	 * 1000.
	 */
	public static void presentValue(CellRange cell, double rate, double nper, double payment, CellRange fv, boolean type) {
		if (rate == 0.0) {
			double total = nper * payment;
			if (fv != null) {
				total += fv.value;
			}
			cell.setNumber(-total);
			return;
		}
		double factor = rate + 1.0;
		double power = Math.pow(factor, nper);
		// A zero power, as with rate -1 and a positive nper, would be a divisor, so it gives error
		// code 2.
		if (power == 0.0) {
			cell.setError((short) 2);
			return;
		}
		try {
			double pmt = payment;
			if (type) {
				pmt *= factor;
			}
			double total = pmt * (power - 1.0) / rate;
			if (fv != null) {
				total += fv.value;
			}
			cell.setNumber(-(total / power));
		} catch (ArithmeticException e) {
			cell.setError((short) 6);
		}
	}

	/**
	 * Depreciation between startPeriod and endPeriod at the declining rate factor/life. Cumulative
	 * depreciation is present * (1 - (1 - rate)^n), interpolated linearly for fractional periods.
	 * Unless noSwitch is set, the span after the period where straight-line depreciation overtakes
	 * the declining rate is depreciated straight-line. Inputs outside the checked ranges give
	 * error code 6.
	 */
	public static void amortize(CellRange cell, double present, double salvage, double life, double startPeriod, double endPeriod, double factor, boolean noSwitch) {
		if (present < 0 || salvage < 0 ||
				factor <= 0 || life <= 0 || startPeriod < 0 ||
				startPeriod > endPeriod || endPeriod > life) {
			cell.setError((short) 6);
			return;
		}
		try {
			// Example: cost 1000, salvage 0, life 5, factor 2 give rate 0.4. Cumulative
			// depreciation is 400 after 1 period and 640 after 2, so the span from 1 to 2 yields
			// 240.
			double rate = factor / life;
			double switchPeriod = 0;
			double lastPeriod = 0;
			// The first candidate switch period is floor(life - life/factor) + 1, which is 3 for
			// life 5 and factor 2. A factor of 1 or less gives 0.
			if (!noSwitch) {
				// find the period from which straight-line depreciation is larger
				if ((switchPeriod = factor > 1.0 ? MathUtil.floor(life - life / factor) + 1.0 : 0.0) < endPeriod) {
					if (salvage > 0) {
						double ratio = salvage / present;
						double f1 = 1.0 + (factor / (life - factor));
						// With a salvage value, the switch period moves later while the declining
						// rate exceeds 1/(life - switchPeriod) * (1 - (salvage/cost)*f2). Reaching
						// endPeriod means there is no switch.
						for (double f2 = Math.pow(f1, switchPeriod);
								!(rate <= 1.0 / (life - switchPeriod) * (1.0 - ratio * f2)); f2 *= f1) {
							if ((switchPeriod += 1.0) >= endPeriod) {
								noSwitch = true;
								break;
							}
						}
					}
					// From here on, endPeriod is the switch period for the declining part and
					// lastPeriod keeps the requested end. switchPeriod is raised to startPeriod
					// when the span starts after the switch.
					if (!noSwitch) {
						lastPeriod = endPeriod;
						endPeriod = switchPeriod;
						if (startPeriod > switchPeriod)
							switchPeriod = startPeriod;
					}
				} else
					noSwitch = true;
			}
			double wholeEnd = MathUtil.floor(endPeriod);
			double endTotal = present * (1.0 - Math.pow(1.0 - rate, wholeEnd));
			// A fractional end adds the matching share of the next whole period's depreciation.
			if (wholeEnd != endPeriod)
				endTotal += (present * (1.0 - Math.pow(1.0 - rate, wholeEnd + 1.0)) -
						endTotal) * (endPeriod - wholeEnd);
			if (endPeriod > startPeriod) {
				double wholeStart = MathUtil.floor(startPeriod);
				double startTotal = present * (1.0 - Math.pow(1.0 - rate, wholeStart));
				if (wholeStart != startPeriod)
					startTotal += (present * (1.0 - Math.pow(1.0 - rate, wholeStart + 1.0)) -
							startTotal) * (startPeriod - wholeStart);
				// Both totals are capped at cost minus salvage, so the declining part cannot take
				// the value below salvage.
				present -= salvage;      // Subtract off salvage
				if (startTotal > present) startTotal = present;
				if (endTotal > present) endTotal = present;
				cell.value = endTotal - startTotal;
			} else {
				cell.value = 0;
				present -= salvage;
			}
			// After a switch, the remaining value present - endTotal is spread evenly over life -
			// endPeriod periods, and the share for lastPeriod - switchPeriod of them is added. A
			// negative share is ignored.
			if (!noSwitch) {
				double extra = (lastPeriod - switchPeriod) / (life - endPeriod) * (present - endTotal);
				if (extra > 0) cell.value += extra;
			}
		} catch (ArithmeticException e) {
			cell.setError((short) 6);
		}
	}

	/**
	 * Selects a cell, row or column of the first operand by 1-based row and column numbers. An
	 * optional area number chooses one range of a multi-range selection. A row or column of 0, or
	 * an omitted one, means the whole extent in that direction. Sheet references are narrowed in
	 * place; ArrayBlock values are cut down by swapping the wanted row or column to the front and
	 * resizing.
	 */
	void indexFunction(FormulaEvaluator eval, CellRange[] stack, int sp, int arg_count) {

		CellRange result = stack[sp];
		int row = -1;
		int col = -1;
		int area = 1;
		boolean haveArea = false;

		if (arg_count == 4) {
			//Check area number
			if (!stack[sp + 3].evaluateIntOr(eval, 1)) {
				eval.clearErrors(arg_count, sp);
				return;
			}
			area = (int)stack[sp + 3].value;

			// An area number below 1 gives error code 3. One above the selection's range count, or
			// above 1 without a selection, gives error code 4.
			if (area < 1) {
				if (!result.isError())
					result.setError((short) 3);
				eval.clearErrors(arg_count, sp);
				return;
			}
            haveArea = true;
		}

		if (result.isSelection()) {
			Region selection = result.selection;
			Sheet2 sheet = selection.sheet;
			if (area > selection.size()) {
				if (!result.isError())
					result.setError((short) 4);
				eval.clearErrors(arg_count, sp);
				return;
			}
			result.setRangeRef(sheet, selection.rangeAt(area - 1));
		} else {
			if (area > 1) {
				if (!result.isError())
					result.setError((short) 4);
				eval.clearErrors(arg_count, sp);
				return;
			}
		}

		boolean isRange = result.isRange();
		result.isEditMode();

		// Besides a single cell or a range, an ArrayBlock value is accepted only when no area
		// number was given.
		if (!(result.isSingleCell() || isRange || (!haveArea && result.isReference()))) {
			if (!result.isError())
				result.setError((short) 3);
			eval.clearErrors(arg_count, sp);
			return;
		}

		int startRow = 0;
		int startCol = 0;
		int endRow = 0;
		int endCol = 0;
		ArrayBlock cellsEnd = null;
		// An ArrayBlock value is committed, and its cells are kept in cellsEnd for the cutting
		// steps below.
		if (result.isReference()) {
			result.commit();
			cellsEnd = result.getCells();
		}

		// Sheet references use their own bounds. ArrayBlock values run from 0 to size-1, with the
		// start row and column left at 0.
		if (result.isSingleCell() || isRange) {
			startRow = result.getStartRow();
			startCol = result.getStartCol();
			if (isRange) {
				endRow = result.getEndRow();
				endCol = result.getEndCol();
			} else {
				endRow = startRow;
				endCol = startCol;
			}
		} else {
			// array value
			endRow = cellsEnd.getRowCount() - 1;
			endCol = cellsEnd.getColCount() - 1;
		}

		// If arg count >=2, get the row number too
		if (arg_count >= 2) {
			CellRange row_number = stack[sp+1];
			// With two operands and a one-row area, the second operand is a column number. It is
			// copied into its parent slot, the row slot is blanked and arg_count is raised to 3.
			// Example: on B2:F2 a second operand of 3 selects D2.
			if (arg_count == 2 && endRow == startRow) {
				// a single-row area: the second argument is the column number
				row_number.parent.copyFrom(row_number);
				row_number.setBlank();
	            arg_count = 3;
			}
			// A negative row gives error code 3. An empty row operand on a one-row area means row
			// 1.
			if (!row_number.isEmpty()) {
				if (!row_number.evaluateInt(eval)) {
					eval.clearErrors(arg_count, sp);
					return;
				}
				row = (int)row_number.value;
				if (row < 0) {
					result.setError((short) 3);
					eval.clearErrors(arg_count, sp);
					return;
				}
			} else {
				if (endRow == startRow) {
					row = 1;        // Only a one dimensional range
				}
			}

			// Columns are checked against the width here, and rows against the height once both
			// are read. A number beyond either limit gives error code 4.
			if (arg_count >= 3) {
				CellRange col_number = stack[sp+2];
				if (!col_number.isEmpty()) {
					if (!col_number.evaluateInt(eval)) {
						eval.clearErrors(arg_count, sp);
						return;
					}
					col = (int)col_number.value;
					if (col < 0) {
						result.setError((short) 3);
						eval.clearErrors(arg_count, sp);
						return;
					} else if (col > endCol + 1 - startCol) {
						result.setError((short) 4);
						eval.clearErrors(arg_count, sp);
						return;
					}
				} else {
					// Col number is empty: a single column uses the index itself.
					if (endCol == startCol) {
						col = 1;
					}
				}
			}
			if (row > endRow + 1 - startRow) {
				result.setError((short) 4);
				eval.clearErrors(arg_count, sp);
				return;
			}

			// When evaluating for a pending cell from a value token, a row or column of 0 becomes
			// 1.
			if (eval.hasPendingCell() && this.isValueToken()) {
				if (row == 0) row = 1;
				if (col == 0) col = 1;
			}
			// Example: on B2:D5, row 2 and column 3 give the cell at startRow + 1, startCol + 2,
			// which is D3. Row 2 alone gives B3:D3.
			if (!result.isReference()) {
				if (row > 0) {
					if (col > 0) {
						result.setCell(result.sheet, startRow + row - 1, startCol + col - 1);
					} else {
						result.setRange(result.sheet, startRow + row - 1, startCol,
								startRow + row - 1, endCol);
					}
				} else if (col > 0) {
					result.setRange(result.sheet, startRow, startCol + col - 1,
							endRow, startCol + col - 1);
				}
			} else {
				if (row > 0) {
					if (col <= 0) {
						// row case: swap the requested row into the first row
						Cell[] a0 = cellsEnd.cells[0];
						// Swaps row row-1 into row 0 so that the resize to one row keeps it.
						// Example: row 3 of a 4x2 block ends as a 1x2 block holding the old third
						// row.
						Cell[] a1 = cellsEnd.cells[row - 1];
						for (int i = cellsEnd.getColCount(); i-- > 0;) {
							Cell temp = a0[i];
							a0[i] = a1[i];
							a1[i] = temp;
						}
						cellsEnd.resize(1, cellsEnd.getColCount());
					} else {
						// cell case
						result.copyFrom(cellsEnd.get(row - 1, col - 1));
					}
				} else if (col > 0) {
					// column case
					for (int i = cellsEnd.getRowCount(); i-- > 0;) {
						// The same method for a column: column col-1 is swapped into column 0
						// before resizing to one column.
						Cell temp = cellsEnd.cells[i][0];
						cellsEnd.cells[i][0] = cellsEnd.cells[i][col - 1];
						cellsEnd.cells[i][col - 1] = temp;
					}
					cellsEnd.resize(cellsEnd.getRowCount(), 1);
				}
			}
		}
	}

	public DayCount(AnalysisFunction fnBase, int argCount, short opcode, int parseInfo, boolean unused) {
		this(fnBase, argCount, opcode, parseInfo);
	}

	/**
	 * Finds lookupValue within firstRow..lastRow, firstCol..lastCol of lookupArray, either in its
	 * ArrayBlock or on sheet. The result is a 1-based position, a copied value or a cell reference
	 * at the matching offset of the result range. matchMode 0 is exact, 1 and -1 are binary
	 * searches over ascending or descending data, and 2 compares text through strMatch. Without a
	 * match the result is error code 7, or 3 in compatibility mode.
	 */
	private static void lookupMatch(FormulaEvaluator eval,
									Sheet2 sheet, CellRange result, CellRange lookupValue, CellRange lookupArray,
									int firstRow, int firstCol, int lastRow, int lastCol,
									Sheet2 resultSheet, CellRange resultArray, int resultFirstRow,
									int resultFirstCol, int resultLastRow, int resultLastCol,
									short matchMode, short orientation, int searchIndex, boolean returnPosition) {
		boolean isReference = lookupArray.isReference();
		// true: search down the rows of one column; false: across the columns of one row
		boolean byRow = orientation != 0 ? (orientation != 1 ? lastCol - firstCol <= lastRow - firstRow : false) : true;
		boolean stringMatch = matchMode == 2;
		boolean compat = eval.book.compatMode;
		int resultError = compat ? 3 : 7;
		int row = firstRow;
		int col = firstCol;
		// direction -1 inverts each comparison, so descending data is searched with the same
		// halving steps.
		byte direction = (byte) (matchMode != -1 ? 1 : -1);

		StringParser valueParser = null;
		StringParser cellParser = null;
		// Text matching borrows two parsers from the host, and both are released after the search.
		if (matchMode == 2) {
			valueParser = eval.context.host.acquireParser();
			cellParser = eval.context.host.acquireParser();
		}

		CellRow currentRow = null;
		ArrayBlock list = null;
		Cell[] rowCells = null;
		if (isReference) {
			list = lookupArray.getActiveCells();
			if (!byRow)
				rowCells = list.getRow(row);
		} else {
			// Sheet ranges are clipped to the sheet's row limit. A search across a row is also
			// clipped to the cells present in that row, and a missing row sets lastCol to -1 so
			// that the loop is skipped.
			if (lastRow >= sheet.getRowLimit())
				lastRow = sheet.getRowLimit() - 1;
			if (!byRow) {
				if ((currentRow = sheet.getRow(row)) == null)
					lastCol = -1;
				else if (lastCol >= currentRow.getCellCount())
					lastCol = currentRow.getCellCount() - 1;
			}
		}

		int foundRow = -1;
		int foundCol = -1;
		short valueType = (short) lookupValue.type;
		// In compatibility mode a string value is matched exactly, even under modes 1 and -1.
		boolean exact = matchMode == 0 || valueType == 2 && compat;
		boolean binary = !exact && (matchMode == -1 || matchMode == 1);
		// An empty lookup value, or a boolean one in compatibility mode, is retyped to type 1
		// before comparing.
		if (lookupValue.isEmpty() || compat && lookupValue.isBool()) {
			valueType = 1;
			lookupValue.setType((short) 1);
		}

		if (firstRow <= lastRow && firstCol <= lastCol) {
			// Binary search starts at the midpoint of the searched dimension. Example: rows 2 to 9
			// start at row 5.
			if (binary) {
				if (byRow)
					row = (firstRow + lastRow) / 2;
				else
					col = (firstCol + lastCol) / 2;
			}
			while (true) {
				Cell cell = null;
				if (!isReference) {
					if (binary) {
						// move to the nearest non-empty cell of the lookup value's type
						if (byRow) {
							int mid = row;
							while (row <= lastRow && cell == null) {
								if ((currentRow = sheet.getRowIfPresent(row)) == null || col >= currentRow.getCellCount()
										|| (cell = CellRange.valueOf(currentRow.cells[col])) == null || cell.isEmpty()
										|| lookupValue.getType() != cell.getType()) {
									cell = null;
									row++;
								}
							}
							// If the forward probe reached the end without a usable cell, probing
							// restarts at the midpoint and moves backward. A null cell after both
							// directions ends the search.
							if (row >= lastRow && cell == null) {
								row = mid;
								while (row >= firstRow && cell == null) {
									if ((currentRow = sheet.getRowIfPresent(row)) == null || col >= currentRow.getCellCount()
											|| (cell = CellRange.valueOf(currentRow.cells[col])) == null || cell.isEmpty()
											|| lookupValue.getType() != cell.getType()) {
										cell = null;
										row--;
									}
								}
							}
						} else {
							int mid = col;
							while (col <= lastCol && cell == null) {
								if ((cell = CellRange.valueOf(currentRow.cells[col])) == null || cell.isEmpty()
										|| lookupValue.getType() != cell.getType()) {
									cell = null;
									col++;
								}
							}
							if (col >= lastCol && cell == null) {
								col = mid;
								while (col >= firstCol && cell == null) {
									if ((cell = CellRange.valueOf(currentRow.cells[col])) == null || cell.isEmpty()
											|| lookupValue.getType() != cell.getType()) {
										cell = null;
										col--;
									}
								}
							}
						}
					} else if (byRow) {
						// Linear search over a sheet treats missing rows and cells as
						// eval.blankResult.
						if ((currentRow = sheet.getRowIfPresent(row)) == null || col >= currentRow.getCellCount()
								|| (cell = CellRange.valueOf(currentRow.cells[col])) == null)
							cell = eval.blankResult;
					} else if ((cell = CellRange.valueOf(currentRow.cells[col])) == null) {
						cell = eval.blankResult;
					}
				} else {
					if (byRow) {
						rowCells = list.getRow(row);
					}
					cell = rowCells[col];
				}
				if (cell == null) {
					break;
				}

				// Text matching records the first string cell that strMatch accepts and stops
				// there.
				if (stringMatch) {
					if (cell.isString() && strMatch(loaded(valueParser, lookupValue.text), loaded(cellParser, cell.text))) {
						foundRow = row;
						foundCol = col;
						break;
					}
				} else {
					short cellType = (short) cell.getType();
					if (!exact) {
						if (!binary) {
							throw new AssertionError();
						}
						if (cell.isEmpty()) {
							throw new AssertionError();
						}
						// When comp >= 0 the cell can become the candidate: on an unequal
						// comparison its type must equal the value's, or the value must be type 1
						// and the cell type 2; on an equal comparison both or neither must be type
						// 2. The search then continues after the cell. A negative comp discards
						// the cell and everything after it. In compatibility mode, a type-1 value
						// against a type-2 cell counts as comp 1.
						int comp = (compat && valueType == 1 && cellType == 2 ? 1 : lookupValue.compareValue(cell, eval)) * direction;
						if (comp >= 0) {
							if (comp != 0 ? valueType == cellType || valueType == 1 && cellType == 2
									: (valueType == 2) == (cellType == 2)) {
								foundRow = row;
								foundCol = col;
							}
							if (byRow)
								firstRow = row + 1;
							else
								firstCol = col + 1;
						} else if (byRow) {
							lastRow = row - 1;
						} else {
							lastCol = col - 1;
						}
						if (byRow) {
							if (firstRow > lastRow) {
								break;
							}
							row = (firstRow + lastRow) / 2;
							continue;
						}
						if (firstCol > lastCol) {
							break;
						}
						col = (firstCol + lastCol) / 2;
						continue;
					}
					// An exact match needs equal types and either text.matches, for strings in
					// compatibility mode, or a compareValue result of 0.
					if (valueType == cellType && (compat && valueType == 2
							? lookupValue.text.matches(cell.text)
							: lookupValue.compareValue(cell, eval) == 0)) {
						foundRow = row;
						foundCol = col;
						break;
					}
				}
				if (byRow ? ++row > lastRow : ++col > lastCol) {
					break;
				}
			}
		}

		if (valueParser != null) {
			eval.context.host.releaseParser(cellParser);
			eval.context.host.releaseParser(valueParser);
		}
		// A match found by rows takes column resultFirstCol + searchIndex, and a match found by
		// columns takes row resultFirstRow + searchIndex. A searchIndex of -1 means the last
		// column or row of the result range. Example: a match in row 5 of a table starting at row
		// 2 is position 3, reported as 4 when returnPosition is set.
		if (foundRow >= 0) {
			int position;
			if (byRow) {
				if (searchIndex < 0) searchIndex = resultLastCol - resultFirstCol;
				foundCol = resultFirstCol + searchIndex;
				position = foundRow - resultFirstRow;
			} else {
				if (searchIndex < 0) searchIndex = resultLastRow - resultFirstRow;
				foundRow = resultFirstRow + searchIndex;
				position = foundCol - resultFirstCol;
			}

			// A target outside the 0-based sheet limits keeps the error code set above.
			if (foundCol >= 0 && foundCol <= 16383 && foundRow >= 0 && foundRow <= 1048575) {
				if (returnPosition) {
					result.setInt(position + 1);
				} else if (resultArray.isReference()) {
					result.copyFrom(resultArray.getActiveCells().get(foundRow, foundCol));
				} else {
					result.setCell(resultSheet, foundRow, foundCol);
				}
				resultError = 0;
			}
		}

		if (resultError != 0) {
			result.setError((short) resultError);
		}
	}

	/**
	 * Loads the text into the given parser and returns that parser, so the strMatch arguments can
	 * be prepared inline.
	 */
	private static StringParser loaded(StringParser parser, com.mirafen.collation.StringSink text) {
		parser.load(text);
		return parser;
	}

}
