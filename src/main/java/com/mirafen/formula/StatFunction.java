/*
 * Computes statistical and matrix spreadsheet functions, choosing the computation by the variant
 * byte rather than by the function code. evaluateArgs handles variants that take a variable
 * argument count, such as regression, trend, rank, mode, median and percent rank. evaluate handles
 * fixed-argument ones such as percentile, transpose, determinant, inverse and matrix product.
 * Answers and error codes are written back into the argument ranges, usually the first. Helper
 * objects live in FormulaEvaluator fields, created on first use and reused, and invertMatrix keeps
 * its pivot indexes in evaluator arrays. Trend evaluation re-enters evaluateArgs with variant
 * switched to the regression variant and then restores it.
 */
package com.mirafen.formula;

import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;
import com.mirafen.numeric.MathUtil;

/**
* Function used to calculate statistics.
*/
public class StatFunction extends AnalysisFunction {

	/**
	 * Read by both switches, where the same number means different computations: 0 is the
	 * regression in evaluateArgs but delegates to InterceptFunction in evaluate.
	 */
	byte variant;

	// Registers every statistical function with its variant.
	StatFunction() {
		// Each instance is created and given flag bits but not kept by this constructor. Several
		// variant numbers serve two function codes, for example variant 1 with codes 315 and 50,
		// and variant 4 with 307 and 216.
		new StatFunction((short) 49, (byte) 0).flagBits = 4128;
		new StatFunction((short) 311, (byte) 0).flagBits = 4128;
		new StatFunction((short) 315, (byte) 1).flagBits = 4128;
		new StatFunction((short) 309, (byte) 2).flagBits = 4128;
		new StatFunction((short) 314, (byte) 3).flagBits = 4128;
		new StatFunction((short) 307, (byte) 4).flagBits = 4128;
		new StatFunction((short) 308, (byte) 5).flagBits = 4128;
		new StatFunction((short) 312, (byte) 6).flagBits = 4128;
		new StatFunction((short) 313, (byte) 7).flagBits = 4128;
		new StatFunction((short) 325, (byte) 8).flagBits = 4128;
		new StatFunction((short) 326, (byte) 9).flagBits = 4128;
		new StatFunction((short) 331, (byte) 10).flagBits = 4128;
		new StatFunction((short) 328, (byte) 11).flagBits = 4128;
		new StatFunction((short) 329, (byte) 21).flagBits = 4128;
		new StatFunction((short) 327, (byte) 12).flagBits = 4128;
		new StatFunction((short) 252, (byte) 13).flagBits = 4128;
		new StatFunction((short) 50, (byte) 1).flagBits = 4128;
		new StatFunction((short) 51, (byte) 2).flagBits = 4128;
		new StatFunction((short) 52, (byte) 3).flagBits = 4128;
		new StatFunction((short) 216, (byte) 4).flagBits = 4128;
		new StatFunction((short) 317, (byte) 5).flagBits = 4128;
		new StatFunction((short) 330, (byte) 6).flagBits = 4128;
		new StatFunction((short) 319, (byte) 7).flagBits = 4128;
		new StatFunction((short) 320, (byte) 8).flagBits = 4128;
		new StatFunction((short) 322, (byte) 9).flagBits = 4128;
		new StatFunction((short) 323, (byte) 10).flagBits = 4128;
		new StatFunction((short) 324, (byte) 22).flagBits = 4128;
		new StatFunction((short) 227, (byte) 11).flagBits = 4128;

		// 4144 is 4128 with the 16 bit added; in this constructor the codes created this way, and
		// only these, also set extraBits to 16.
		StatFunction f = new StatFunction((short) 362, (byte) 12);
		f.flagBits = 4144;
		f.extraBits = 16;

		f = new StatFunction((short) 363, (byte) 13);
		f.flagBits = 4144;
		f.extraBits = 16;

		new StatFunction((short) 269, (byte) 14).flagBits = 4128;
		new StatFunction((short) 318, (byte) 15).flagBits = 4128;

		f = new StatFunction((short) 361, (byte) 16);
		f.flagBits = 4144;
		f.extraBits = 16;

		f = new StatFunction((short) 364, (byte) 17);
		f.flagBits = 4144;
		f.extraBits = 16;

		f = new StatFunction((short) 366, (byte) 18);
		f.flagBits = 4144;
		f.extraBits = 16;

		f = new StatFunction((short) 365, (byte) 19);
		f.flagBits = 4144;
		f.extraBits = 16;

		f = new StatFunction((short) 367, (byte) 20);
		f.flagBits = 4144;
		f.extraBits = 16;

		new StatFunction((short) 83, (byte) 14).flagBits = 4128;
		new StatFunction((short) 163, (byte) 15).flagBits = 4128;
		new StatFunction((short) 164, (byte) 16).flagBits = 4128;
		new StatFunction((short) 165, (byte) 17).flagBits = 4128;
		new StatFunction((short) 303, (byte) 20).flagBits = 4128;
		new StatFunction((short) 304, (byte) 19).flagBits = 4128;
		new StatFunction((short) 305, (byte) 18).flagBits = 4128;
	}

	/**
	 * Passes the function code to AnalysisFunction and keeps the variant that both switches
	 * dispatch on.
	 */
	public StatFunction(short function, byte variant) {
		super(function);
		this.variant = variant;
	}

	/**
	 * Operands are read from argv starting at argStart, with argc giving how many were supplied;
	 * slots past argc are still indexed, so argv must hold them.
	 */
	@Override
	public void evaluateArgs(FormulaEvaluator evaluator, CellRange[] argv, int argStart, int argc) {
		// Set only by cases 2 and 3 before they fall into cases 0 and 1, so the shared code fits
		// ln y and exponentiates the coefficients.
		boolean logarithmic = false;

		// Fall through is used: the logarithmic variants share the linear code.
		dispatch:
		switch(variant){

		case 2:
			logarithmic = true;
		case 0:{
			// Regression by singular value decomposition.
			CellRange knownY = argv[argStart];
			CellRange knownX = argv[argStart + 1];
			CellRange constArg = argv[argStart + 2];
			CellRange statsArg = argv[argStart + 3];
			// commit turns the known y argument into an ArrayBlock in knownY.cells; if it fails,
			// the branch ends without setting anything further.
			if(!knownY.commit()){
				break;
			}
			// The const and stats arguments are accepted when absent, or when evaluateOrBlank
			// succeeds with either flag pair; otherwise the whole regression is skipped.
			if((argc < 3 || constArg.evaluateOrBlank(evaluator, true, true) || constArg.evaluateOrBlank(evaluator, false, false))
				&& (argc < 4 || statsArg.evaluateOrBlank(evaluator, true, true) || statsArg.evaluateOrBlank(evaluator, false, false))){
				ArrayBlock yBlock = knownY.cells;
				int rows = yBlock.rows();
				int cols = yBlock.cols();
				// Row 0 holds the working y values and row 2 keeps the observed ones; the width
				// cols * rows fits every value of a matrix laid out in one row.
				yBlock.resize(3, cols * rows);
				int count;
				// Row-major flattening: y value (row, col) goes to position col + row * cols, so
				// in a 2 by 3 block the cell at (1, 2) lands at index 5, while row 0 maps onto
				// itself.
				if(rows > 1){
					// Matrix must be flattened into the first row.
					count = rows;
					Cell[][] originalData = yBlock.data;
					yBlock.resize(3, cols * count);
					Cell[] firstRow = yBlock.row(0);
					for(int col = 0; col < cols; col++){
						for(int row = 0; row < count; row++){
							firstRow[col + row * cols].copyFrom(yBlock.cell(row, col));
						}
					}
				} else{
					// A single row already lies flat, so count is the number of y values.
					count = cols;
				}

				// Keep a copy of the y values in the third row.
				Cell[] values = yBlock.data[0];
				Cell[] savedValues = yBlock.data[2];
				// Every flattened value is saved, because row 0 is later read as the coefficients
				// while the statistics still need the observed y.
				int n = cols * rows;
				while((n--) > 0){
					savedValues[n].copyFrom(values[n]);
				}

				Object reserved = null;
				ArrayBlock xBlock;
				int xCols;
				// x values are used only when given and not empty; a failed commit reports error 3
				// on the y range.
				if(argc >= 2 && !knownX.isEmpty()){
					if(!knownX.commit()){
						setError(knownY, 3);
						break;
					}
					xBlock = knownX.cells;
					int xRows = xBlock.rows();
					xCols = xBlock.cols();
					// A y matrix needs an x range with the same number of cells, a y column needs
					// as many x rows, and a y row needs as many x columns; anything else gives
					// error 4.
					if(cols > 1 && rows > 1 && xCols * xRows != cols * rows
						|| cols == 1 && rows != xRows
						|| rows == 1 && cols != xCols){
						setError(knownY, 4);
						break;
					}
					// Turns x into one column when y is a matrix and x has several columns, or
					// when y and x are both single rows; a 1 by 3 x becomes 3 by 1. Running
					// backwards means each target (k, 0) with k greater than row has already been
					// read as a source before it is overwritten.
					if(cols > 1 && rows > 1 && xCols > 1
						|| cols > 1 && rows == 1 && xRows == 1){
						xBlock.resize(xRows * xCols, 1);
						for(int row = xRows - 1; row >= 0; row--){
							for(int col = xCols - 1; col >= 0; col--){
								xBlock.cell(col + row * xCols, 0).copyFrom(xBlock.cell(row, col));
							}
						}
						int flattened = xRows * xCols;
						xCols = 1;
					}
				} else{
					// No x values: use 1, 2, 3, ...
					xCols = 1;
					// Default x values 1, 2, 3, ...; for a column of 4 y values the column holds 1
					// to 4.
					xBlock = knownX.setValueAt(count * cols, 1);
					Cell[][] xData = xBlock.data;
					for(int k = count * cols; k > 0; k--){
						xData[k - 1][0].setIndex(k);
					}
				}

				// For a y matrix count held the row count and now becomes the total number of
				// values, so 2 by 3 gives 6; for a row or column count already equals its length.
				if(rows > 1){
					count *= cols;
				}

				// The intercept is dropped only when const is supplied and not exactly 1.0, so
				// const 0 fits through the origin; stats are produced only when the stats argument
				// is exactly 1.0.
				boolean withIntercept = !(argc >= 3 && constArg.value != 1.0);
				boolean withStats = argc >= 4 && statsArg.value == 1.0;

				// A column of ones computes the intercept.
				if(withIntercept){
					// Appends a column of ones after the x columns, so the intercept becomes the
					// last coefficient and xCols counts it.
					xBlock.resize(count, xCols + 1);
					for(int row = 0; row < count; row++){
						xBlock.cell(row, xCols).setNumber(1.0);
					}
					xCols++;
				}

				// A copy of the x values is kept below the decomposition rows.
				int copyOffset = count + xCols + 2;
				// The decomposition uses row count for singular values and rows count + 1 to count
				// + xCols for V, so the x copy starts clear of them: with count 5 and xCols 2
				// those are rows 5 to 7 and the copy takes rows 9 to 13. The block is grown to
				// include the copy, then set back to count rows for the decomposition.
				xBlock.resize(copyOffset + count, xCols);
				xBlock.resize(count, xCols);

				// Every y and x value is checked before decomposing: a non-number gives error 3,
				// and in the logarithmic fit a y of zero or less gives error 6. The logarithm
				// replaces the value in row 2 in place, so the statistics below are computed on ln
				// y.
				for(int row = 0; row < count; row++){
					Cell y = yBlock.cell(2, row);
					if(!y.isNumber()){
						setError(knownY, 3);
						break dispatch;
					}
					if(logarithmic){
						if(y.value <= 0.0){
							setError(knownY, 6);
							break dispatch;
						}
						y.value = Math.log(y.value);
					}
					Cell[] xRow = xBlock.row(row);
					Cell[] xCopy = xBlock.row(row + copyOffset);
					for(int col = 0; col < xCols; col++){
						if(!xRow[col].isNumber()){
							setError(knownY, 3);
							break dispatch;
						}
						xCopy[col].copyFrom(xRow[col]);
					}
				}

				// A nonzero result from the decomposition is reported as error 6 on the y range.
				if(MathUtil.singularValueDecomposition(xBlock) != 0){
					setError(knownY, 6);
					break;
				}

				// Round singular values that are very small to zero.
				double maxSingular = 0.0;
				Cell[] singularValues = xBlock.row(count);
				for(int k = 0; k < xCols; k++){
					double abs = Math.abs(singularValues[k].value);
					if(abs > maxSingular){
						maxSingular = abs;
					}
				}
				// Relative cutoff: with a largest singular value of 5 the threshold is 5e-12, and
				// values below it become zero so the covariance sum skips them.
				double threshold = maxSingular * 1e-12;
				for(int k = 0; k < xCols; k++){
					if(Math.abs(singularValues[k].value) < threshold){
						singularValues[k].value = 0.0;
					}
				}

				// After this call row 0 of yBlock is read as the coefficients, in the column order
				// of xBlock with the ones column last.
				MathUtil.computeNormalProducts(xBlock, yBlock);

				// Without stats the result is one row of coefficients; with no intercept one more
				// column is added for a constant of 0.
				if(!withStats){
					if(!withIntercept){
						xCols++;
					}
					yBlock.resize(1, xCols);
					if(!withIntercept){
						yBlock.cell(0, xCols - 1).setNumber(0.0);
					}

					// Reverse the order of the coefficients, keeping the intercept last.
					Cell[] ordered = yBlock.row(0);
					int low = 0;
					// Reverses all but the last slot: [a1, a2, a3, b] becomes [a3, a2, a1, b].
					for(int high = xCols - 2; low < high; high--, low++){
						Cell tmp = ordered[high];
						ordered[high] = ordered[low];
						ordered[low] = tmp;
					}

					// The constant is exponentiated too, so in the logarithmic fit without
					// intercept the 0 becomes 1.
					if(logarithmic){
						for(int k = 0; k < xCols; k++){
							Cell coefficient = yBlock.cell(0, k);
							coefficient.value = Math.exp(coefficient.value);
						}
					}
					break;
				}

				// Statistics of the fit.
				double sumYFit = 0.0;
				double sumFit = 0.0;
				double sumY = 0.0;
				double sumYY = 0.0;
				double sumFitFit = 0.0;
				double residualSS = 0.0;
				Cell[] observed = yBlock.row(2);
				Cell[] coefficients = yBlock.row(0);
				// Each fitted value is the saved x row at copyOffset times the coefficients; the
				// sums feed the standard error, the sums of squares and r squared.
				for(int row = 0; row < count; row++){
					double fitted = 0.0;
					double y = observed[row].value;
					Cell[] xRow = xBlock.row(copyOffset + row);
					for(int col = 0; col < xCols; col++){
						fitted += xRow[col].value * coefficients[col].value;
					}
					sumYFit += y * fitted;
					sumY += y;
					sumYY += y * y;
					sumFit += fitted;
					sumFitFit += fitted * fitted;
					double residual = y - fitted;
					residualSS += residual * residual;
				}

				// Five output rows: coefficients, their standard errors, r squared with the y
				// standard error, the F value with degrees of freedom, and the regression and
				// residual sums of squares.
				yBlock.resize(5, xCols);

				// Covariance matrix of the coefficients.
				int vOffset = count + 1;
				// Coefficient covariance is V times the inverse squared singular values times V
				// transposed, with zeroed singular values left out. Each entry goes to both (r, c)
				// and (c, r) in the top-left of xBlock, whose diagonal is read for the standard
				// errors.
				for(int r = 0; r < xCols; r++){
					for(int c = 0; c <= r; c++){
						double sum = 0.0;
						for(int k = 0; k < xCols; k++){
							if(singularValues[k].value != 0.0){
								sum += xBlock.cell(vOffset + r, k).value * xBlock.cell(vOffset + c, k).value
									/ (singularValues[k].value * singularValues[k].value);
							}
						}
						Cell cell = xBlock.cell(r, c);
						xBlock.cell(c, r).value = sum;
						cell.value = sum;
					}
				}

				// Column 1 holds the y standard error, degrees of freedom and residual sum, so two
				// columns are needed even with a single coefficient.
				if(xCols < 2){
					yBlock.resize(5, 2);
				}

				// count - xCols is the residual degrees of freedom, counting the ones column: 5
				// values and 2 coefficients give 3. When they are equal, double division gives an
				// infinite or NaN result.
				double standardError = Math.sqrt(residualSS / (count - xCols));
				yBlock.cell(2, 1).setNumber(standardError);
				for(int col = 0; col < xCols; col++){
					// Each coefficient error is the standard error scaled by the square root of
					// its covariance diagonal.
					yBlock.cell(1, col).setNumber(Math.sqrt(xBlock.cell(col, col).value) * standardError);
				}
				yBlock.cell(3, 1).setIndex(count - xCols);

				// Centred total sum of squares, used even without intercept: y = 1, 2, 3 gives 14
				// - 36 / 3 = 2; the regression sum is total minus residual.
				double totalSS = sumYY - sumY * sumY / count;
				yBlock.cell(4, 0).setNumber(totalSS - residualSS);
				yBlock.cell(4, 1).setNumber(residualSS);

				double rSquared = 1.0 - residualSS / totalSS;
				// When all y are equal totalSS is 0, the ratio is infinite or NaN, and r squared
				// is reported as 1.
				if(Double.isInfinite(rSquared) || Double.isNaN(rSquared)){
					rSquared = 1.0;
				}
				yBlock.cell(2, 0).setNumber(rSquared);

				// F = (r² / regression df) / ((1 - r²) / residual df), with the ones column left
				// out of the regression df; r² 0.9, an intercept plus one x and 5 values give 0.9
				// / (0.1 / 3) = 27. A fit within 1e-12 of perfect gives error 6 in that cell.
				if(Math.abs(1.0 - rSquared) > 1e-12){
					yBlock.cell(3, 0).setNumber(rSquared / (xCols - (withIntercept ? 1 : 0))
						/ ((1.0 - rSquared) / (count - xCols)));
				} else{
					yBlock.cell(3, 0).setErrorType((short) 6);
				}

				// Without intercept the constant is zero.
				if(!withIntercept){
					// xCols grows before the reversal, so the appended 0 is the last slot, which
					// the reversal leaves in place.
					xCols++;
					yBlock.resize(5, xCols);
					yBlock.cell(0, xCols - 1).setNumber(0.0);
					yBlock.cell(1, xCols - 1).setErrorType((short) 7);
				}

				// Reverse the order of the coefficients and their standard errors.
				Cell[] coefficientRow = yBlock.row(0);
				Cell[] errorRow = yBlock.row(1);
				int low = 0;
				// Coefficients and errors are swapped together so each error stays under its
				// coefficient.
				for(int high = xCols - 2; low < high; high--, low++){
					Cell tmp = coefficientRow[high];
					coefficientRow[high] = coefficientRow[low];
					coefficientRow[low] = tmp;
					Cell tmpError = errorRow[high];
					errorRow[high] = errorRow[low];
					errorRow[low] = tmpError;
				}

				// Only row 0 is exponentiated; the standard errors stay on the log scale.
				if(logarithmic){
					for(int k = 0; k < xCols; k++){
						Cell coefficient = yBlock.cell(0, k);
						coefficient.value = Math.exp(coefficient.value);
					}
				}

				// Rows 2 to 4 carry only two values, so every column from 2 on is filled with
				// error 7.
				for(int col = 2; col < xCols; col++){
					yBlock.cell(2, col).setErrorType((short) 7);
					yBlock.cell(3, col).setErrorType((short) 7);
					yBlock.cell(4, col).setErrorType((short) 7);
				}
			}
			break;
		}

		case 3:
			logarithmic = true;
		case 1:{
			// Predicted values from the regression of the known values.
			CellRange knownY = argv[argStart];
			CellRange knownX = argv[argStart + 1];
			CellRange newX = argv[argStart + 2];
			CellRange constArg = argv[argStart + 3];
			int pass = 1;
			// Only known y and the optional const are checked here; known x and new x are
			// committed below, and a failed commit of either ends the branch without a result.
			if(knownY.commit() && (argc < 4 || constArg.evaluateOrBlank(evaluator, true, true) || constArg.evaluateOrBlank(evaluator, false, false))){
				ArrayBlock yBlock = knownY.cells;
				int rows = yBlock.rows();
				int cols = yBlock.cols();
				int xRows = 0;
				int xCols = 0;
				if(argc >= 2 && !knownX.isEmpty()){
					if(!knownX.commit()){
						break;
					}
					xRows = knownX.cells.rows();
					xCols = knownX.cells.cols();
				}

				ArrayBlock xBlock = knownX.cells;
				// Default x mirrors the shape of y and is numbered row by row, so a 2 by 2 y gets
				// 1, 2 in the first row and 3, 4 in the second.
				if(xRows == 0){
					// No x values: use 1, 2, 3, ...
					xBlock = knownX.setValueAt(rows, cols);
					for(int row = 0; row < rows; row++){
						Cell[] xRow = xBlock.row(row);
						for(int col = 0; col < cols; col++){
							xRow[col].setIndex(row * cols + col + 1);
						}
					}
					xRows = rows;
					xCols = cols;
				}

				int newRows = 0;
				int newCols = 0;
				if(argc >= 3 && !newX.isEmpty()){
					if(!newX.commit()){
						break;
					}
					newRows = newX.cells.rows();
					newCols = newX.cells.cols();
				}

				ArrayBlock originalNewX = newX.cells;
				// Without new x, predictions are made at the known x values, copied cell by cell.
				if(newRows == 0){
					// New x values default to the known x values.
					ArrayBlock newBlock = newX.setValueAt(xRows, xCols);
					for(int row = 0; row < xRows; row++){
						Cell[] target = newBlock.row(row);
						Cell[] source = xBlock.row(row);
						for(int col = 0; col < xCols; col++){
							target[col].copyFrom(source[col]);
						}
					}
					newRows = xRows;
					newCols = xCols;
				}

				ArrayBlock newXBlock = newX.cells;
				// For a y row, new x needs as many rows as known x and known x as many columns as
				// y; for a y column, new x needs as many columns as known x and known x as many
				// rows as y; for a y matrix, known x needs as many cells. Any mismatch gives error
				// 4.
				if(rows == 1 && (newRows != xRows || xCols != cols)
					|| cols == 1 && (newCols != xCols || xRows != rows)
					|| rows > 1 && cols > 1 && cols * rows != xCols * xRows){
					setError(knownY, 4);
					break;
				}

				// Check all values are numbers.
				for(int row = 0; row < newRows; row++){
					Cell[] newRow = newXBlock.row(row);
					for(int col = 0; col < newCols; col++){
						if(!newRow[col].isNumber()){
							setError(knownY, 6);
							break dispatch;
						}
					}
				}
				// newX's block is already held in newXBlock, so clearing the range frees its slot
				// for the const flag. The regression reads (y, x, const), so a fourth-slot const
				// moves into the third slot with argc 3, and three arguments drop to argc 2 so the
				// cleared slot is not read as const.
				newX.cells = null;
				newX.clear();

				// The const argument moves to the third position.
				if(argc == 4){
					newX.setFlag(constArg.value != 0.0);
					argc = 3;
				} else if(argc == 3){
					argc = 2;
				}

				// Compute the coefficients with the regression variant.
				byte savedVariant = variant;
				// The recursive call runs case 0 or 2 on the same arguments and leaves the
				// coefficients in knownY.cells; variant is restored right after so later
				// evaluations dispatch as before.
				variant = (byte) (logarithmic ? 2 : 0);
				evaluateArgs(evaluator, argv, argStart, argc);
				variant = savedVariant;

				// Predictions are made only if the regression left no error, either on the range
				// or, for a reference, in its first cell.
				if(!knownY.isError() && (!knownY.isReference() || !knownY.getActiveCells().cell(0, 0).isError())){
					ArrayBlock coefficientBlock = knownY.cells;
					// The coefficient block is parked in knownX and read through coefficientBlock
					// while the result is built on knownY.
					knownY.cells = knownX.cells;
					knownX.cells = coefficientBlock;
					// One prediction per new x row for a y column, per new x column for a y row,
					// and per new x cell for a y matrix; a column y with a 3 by 2 new x gives 3 by
					// 1.
					int resultRows = rows != 1 ? newRows : 1;
					int resultCols = cols != 1 ? newCols : 1;
					ArrayBlock result = knownY.setValueAt(resultRows, resultCols);
					// A y matrix was fitted against one flattened x column, so the coefficients
					// are just the slope at index 0 and the constant at index 1.
					boolean singleVariable = rows > 1 && cols > 1;
					Cell[] coefficients = coefficientBlock.row(0);
					// last indexes the constant. The coefficients were stored reversed, so x
					// variable k pairs with coefficients[last - (k + 1)]: with last 3, variable 0
					// uses index 2.
					int last = coefficientBlock.cols() - 1;
					for(int row = 0; row < resultRows; row++){
						for(int col = 0; col < resultCols; col++){
							double sum = 0.0;
							double value;
							// The logarithmic fit predicts b times the product of m to the power
							// x; the linear one predicts b plus the sum of m times x.
							if(logarithmic){
								double product = 1.0;
								if(singleVariable){
									value = Math.pow(coefficients[0].value, newXBlock.cell(row, col).value) * coefficients[1].value;
								} else{
									// For a y column the variables run across a new x row; for a y
									// row they run down a new x column.
									if(cols == 1){
										for(int k = 0; k < last; k++){
											product *= Math.pow(coefficients[last - (k + 1)].value, newXBlock.cell(row, k).value);
										}
									} else{
										for(int k = 0; k < last; k++){
											product *= Math.pow(coefficients[last - (k + 1)].value, newXBlock.cell(k, col).value);
										}
									}
									value = product * coefficients[last].value;
								}
							} else if(singleVariable){
								value = coefficients[0].value * newXBlock.cell(row, col).value + coefficients[1].value;
							} else{
								if(cols == 1){
									for(int k = 0; k < last; k++){
										sum += coefficients[last - (k + 1)].value * newXBlock.cell(row, k).value;
									}
								} else{
									for(int k = 0; k < last; k++){
										sum += coefficients[last - (k + 1)].value * newXBlock.cell(k, col).value;
									}
								}
								value = sum + coefficients[last].value;
							}
							result.cell(row, col).setNumber(value);
						}
					}
				}
			}
			break;
		}

		case 4:{
			// Rank of a number within a list.
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			CellRange number = argv[argStart];
			CellRange ref = argv[argStart + 1];
			CellRange orderArg = argv[argStart + 2];
			// Without a third argument ascending stays false; any nonzero order sets it.
			boolean ascending = false;
			if(argc == 3){
				if(!orderArg.evaluateInto(evaluator)){
					evaluator.propagateError(argc);
					break;
				}
				ascending = orderArg.value != 0.0;
			}
			ref.normalize();
			// When the number argument is in edit mode or has a pending value its cells are ranked
			// one by one; otherwise a single value is ranked.
			boolean multiple = number.isEditMode() || number.isPendingValue();
			ArrayBlock numbers = null;
			if(!multiple && !number.evaluateInto(evaluator)){
				if(!number.evaluateInto(evaluator)){
					evaluator.propagateError(argc);
					break;
				}
			} else if(multiple){
				if(number.isEditMode()){
					// The linked cells are copied into a block of the range's own, made new when
					// cells is missing or is the linked block itself, so the results below do not
					// write into the linked cells.
					if(number.linkedCells == number.cells || number.cells == null){
						number.cells = new ArrayBlock();
					}
					number.cells.copyFrom(number.linkedCells);
				}
				numbers = number.cells;
				for(int row = 0; row < numbers.rows(); row++){
					for(int col = 0; col < numbers.cols(); col++){
						// Each cell must convert to a number using the workbook's collation
						// source, else error 6.
						if(!numbers.cell(row, col).coerceNumber(evaluator.book.getWorkbook().getCollationSource())){
							number.setErrorType((short) 6);
							break dispatch;
						}
					}
				}
				number.type = 10;
			} else if(!number.isNumber()){
				number.setErrorType((short) 7);
				break;
			}

			((ValueSeriesAccumulator) evaluator.valueSeriesAgg).collect(evaluator, argv, argStart + 1, 1);
			if(ref.isError()){
				number.setErrorType((short) (int) ref.value);
				break;
			}
			// Collecting leaves the reference values in ref.cells row 0 and their count in the
			// accumulator's index.
			int count = ((ValueSeriesAccumulator) evaluator.valueSeriesAgg).index;
			if(count > 0){
				Cell[] sorted = ref.cells.row(0);
				// The sort flag is the negation of ascending; the median and percentile branches
				// pass false.
				sortCells(sorted, count, !ascending);
				int row = 0;
				// For a single value the loops are left through break dispatch after the first
				// lookup; for an array they walk every cell.
				while(true){
					if(multiple && row >= numbers.rows()){
						break;
					}
					for(int col = 0; !multiple || col < numbers.cols(); col++){
						Cell target = multiple ? numbers.cell(row, col) : number;
						double value = target.value;
						int position;
						// Rank is one past the first equal value in sorted order, so ties share
						// the best rank: in 9, 7, 7, 3 both 7s rank 2. A value not in the list
						// gives error 7.
						for(position = 0; position < count && sorted[position].value != value; position++){}
						if(position >= count){
							target.setErrorType((short) 7);
							if(!multiple){
								break dispatch;
							}
						} else{
							target.setIndex(position + 1);
							if(!multiple){
								break dispatch;
							}
						}
					}
					row++;
				}
				break;
			}
			// No values collected: the reference's error is passed on if there is one, else error
			// 3.
			if(ref.isError()){
				number.setErrorType((short) (int) ref.value);
				break;
			}
			number.setErrorType((short) 3);
			break;
		}

		case 5:{
			// Probability that values lie between the limits.
			CellRange xRange = argv[argStart];
			CellRange probRange = argv[argStart + 1];
			CellRange lowerArg = argv[argStart + 2];
			CellRange upperArg = argv[argStart + 3];
			if(xRange.commit() && probRange.commit() && lowerArg.evaluateInto(evaluator) && (argc < 4 || upperArg.evaluateInto(evaluator))){
				ArrayBlock xBlock = xRange.cells;
				ArrayBlock probBlock = probRange.cells;
				int xRows = xBlock.rows();
				int probRows = probBlock.rows();
				int xCols = xBlock.cols();
				int probCols = probBlock.cols();
				// Values and probabilities are paired by position, so only their total cell counts
				// must agree, such as 2 by 3 with 3 by 2; otherwise error 7.
				if(xRows * xCols != probRows * probCols){
					xRange.setErrorType((short) 7);
					break;
				}
				double lower = lowerArg.value;
				// With no upper limit the probability of exactly the lower limit is returned.
				double upper = argc != 4 ? lowerArg.value : upperArg.value;
				int xRow = 0;
				int xCol = 0;
				int probRow = 0;
				int probCol = 0;
				double total = 0.0;
				double inRange = 0.0;
				// Both blocks are walked row by row with separate indices. A non-number, or a
				// probability outside (0, 1], leaves the loop and gives error 6.
				while(true){
					Cell x = xBlock.cell(xRow, xCol);
					Cell probability = probBlock.cell(probRow, probCol);
					if(!x.isNumber() || !probability.isNumber() || probability.value <= 0.0 || probability.value > 1.0){
						break;
					}
					double p = probBlock.cell(probRow, probCol).value;
					total += p;
					double value = x.value;
					if(value >= lower && value <= upper){
						inRange += p;
					}
					if(++xCol >= xCols){
						xCol = 0;
						// After the last x cell the total must lie within 1e-14 of 1: 0.5 + 0.5
						// passes and returns the probability of values inside the limits, while a
						// total of 0.9 gives error 6.
						if(++xRow >= xRows){
							// The probabilities must add up to one.
							if(!(total < 0.99999999999999) && !(total > 1.00000000000001)){
								xRange.setNumber(inRange);
								break dispatch;
							}
							xRange.setErrorType((short) 6);
							break dispatch;
						}
					}
					if(++probCol >= probCols){
						probCol = 0;
						probRow++;
					}
				}
				xRange.setErrorType((short) 6);
				break;
			}
			evaluator.clearErrors(argc, argStart);
			break;
		}

		case 6:{
			// Most frequent value; the first one in the list wins a tie.
			if(evaluator.countAgg == null){
				evaluator.countAgg = new ValueListFunction();
			}
			CellRange dest = argv[argStart];
			CellRange scratch = argv[argStart + 1];
			((ValueListFunction) evaluator.countAgg).scanRange(evaluator, argv, argStart, argc);
			if(dest.isError()){
				break;
			}
			int count = dest.cells.cols();
			if(count > 0){
				// Sorting works on a copy in scratch, so dest.cells keeps the original order
				// needed to break ties.
				scratch.beginValue().copyFrom(dest.cells);
				Cell[] sorted = scratch.cells.row(0);
				sortCells(sorted, count, false);
				int modeCount = 0;
				int run = 0;
				int longest = 1;
				double mode = 0.0;
				// run counts equal neighbours, longest starts at 1 so a value seen once never
				// qualifies, and modeCount counts runs reaching the longest length. Sorted 1, 1,
				// 2, 2, 3 gives longest 2 and modeCount 2, which leads to the tie search.
				for(int k = 0; k < count; k++){
					if(k != 0 && sorted[k].value == sorted[k - 1].value){
						if(++run == longest){
							modeCount++;
						} else if(run > longest){
							longest = run;
							modeCount = 1;
							mode = sorted[k].value;
						}
					} else{
						run = 1;
					}
				}
				if(longest > 1){
					if(modeCount == 1){
						dest.setNumber(mode);
						break;
					}
					// Tie search: a second pass finds each value whose run reaches the longest
					// length and keeps the smallest original index among them. With original order
					// 2, 1, 2, 1, 3, value 1 first appears at index 1 and value 2 at index 0, so 2
					// is returned.
					Cell[] original = dest.cells.row(0);
					int first = count - 1;
					for(int k = 0; k < count; k++){
						if(k != 0 && sorted[k].value == mode){
							if(++run == longest){
								for(int m = 0; m < count; m++){
									if(original[m].value == mode){
										if(m < first){
											first = m;
										}
										break;
									}
								}
							}
						} else{
							mode = sorted[k].value;
							run = 1;
						}
					}
					dest.setNumber(dest.cells.cell(0, first).value);
					break;
				}
			}
			// An empty list, or one where no value repeats, gives error 7.
			dest.setErrorType((short) 7);
			break;
		}

		case 7:
			// Cases 7 to 20 delegate to a helper stored on the evaluator, created on first use and
			// reused; each cast needs that field to hold only the type created here.
			if(evaluator.geometricMeanAgg == null){
				evaluator.geometricMeanAgg = new GeometricMeanFunction();
			}
			((GeometricMeanFunction) evaluator.geometricMeanAgg).build(evaluator, argv, argStart, argc);
			break;

		case 8:
			if(evaluator.harmonicMeanAgg == null){
				evaluator.harmonicMeanAgg = new HarmonicMean();
			}
			((HarmonicMean) evaluator.harmonicMeanAgg).evaluate(evaluator, argv, argStart, argc);
			break;

		case 9:
			if(evaluator.kurtosisAgg == null){
				evaluator.kurtosisAgg = new Kurtosis();
			}
			((Kurtosis) evaluator.kurtosisAgg).evaluate(evaluator, argv, argStart, argc);
			break;

		case 10:
			if(evaluator.skewAgg == null){
				evaluator.skewAgg = new SkewAccumulator();
			}
			((SkewAccumulator) evaluator.skewAgg).accumulateRange(evaluator, argv, argStart, argc);
			break;

		case 11:{
			// Median of the sorted values.
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			CellRange dest = argv[argStart];
			((ValueSeriesAccumulator) evaluator.valueSeriesAgg).collect(evaluator, argv, argStart, argc);
			if(!dest.isError()){
				int count = dest.cells.cols();
				if(count > 0){
					sortCells(dest.cells.row(0), count, false);
					// An odd count takes the middle value; an even count averages the two middle
					// ones, so 1, 3, 5, 9 gives (3 + 5) / 2 = 4.
					if((count & 1) == 1){
						dest.setNumber(dest.cells.cell(0, count / 2).value);
						break;
					}
					int middle = count / 2;
					dest.setNumber((dest.cells.cell(0, middle).value + dest.cells.cell(0, middle - 1).value) / 2.0);
					break;
				}
				// No values gives error 6 unless collecting already set an error.
				if(!dest.isError()){
					dest.setErrorType((short) 6);
				}
			}
			break;
		}

		case 12:
			if(evaluator.maxAgg == null){
				evaluator.maxAgg = new MaxAccumulator();
			}
			((MaxAccumulator) evaluator.maxAgg).accumulate(evaluator, argv, argStart, argc);
			break;

		case 13:
			if(evaluator.minAgg == null){
				evaluator.minAgg = new MinFunction();
			}
			((MinFunction) evaluator.minAgg).scanRange(evaluator, argv, argStart, argc);
			break;

		case 14:
			if(evaluator.averageAgg == null){
				evaluator.averageAgg = new AverageAccumulator();
			}
			((AverageAccumulator) evaluator.averageAgg).accumulate(evaluator, argv, argStart, argc);
			break;

		case 15:
			if(evaluator.varianceAgg == null){
				evaluator.varianceAgg = new VarianceAccumulator();
			}
			((VarianceAccumulator) evaluator.varianceAgg).accumulateRange(evaluator, argv, argStart, argc);
			break;

		case 16:
			if(evaluator.avgAgg == null){
				evaluator.avgAgg = new SumAccumulator();
			}
			((SumAccumulator) evaluator.avgAgg).collect(evaluator, argv, argStart, argc);
			break;

		case 17:
			// sumAgg is the field used here for the StdevPAFunction helper.
			if(evaluator.sumAgg == null){
				evaluator.sumAgg = new StdevPAFunction();
			}
			((StdevPAFunction) evaluator.sumAgg).collect(evaluator, argv, argStart, argc);
			break;

		case 18:
			if(evaluator.stdAgg == null){
				evaluator.stdAgg = new StdevAFunction();
			}
			((StdevAFunction) evaluator.stdAgg).collect(evaluator, argv, argStart, argc);
			break;

		case 19:
			if(evaluator.prodAgg == null){
				evaluator.prodAgg = new VariancePopulationAccumulator();
			}
			((VariancePopulationAccumulator) evaluator.prodAgg).collect(evaluator, argv, argStart, argc);
			break;

		case 20:
			if(evaluator.varAgg == null){
				evaluator.varAgg = new VarianceSampleAccumulator();
			}
			((VarianceSampleAccumulator) evaluator.varAgg).collect(evaluator, argv, argStart, argc);
			break;

		case 21:{
			// Percentage rank of a value within the sorted values.
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			CellRange dest = argv[argStart];
			CellRange xArg = argv[argStart + 1];
			CellRange significanceArg = argv[argStart + 2];
			// Three digits by default, also when the third argument is blank; a value that fails
			// to evaluate gives error 3, and the int cast drops any fraction, so 2.9 gives 2.
			int significance = 3;
			if(argc == 3){
				significanceArg.resolve(evaluator);
				if(!significanceArg.isEmpty()){
					if(!significanceArg.evaluateInto(evaluator)){
						dest.setErrorType((short) 3);
						break;
					}
					significance = (int) significanceArg.value;
				}
			}
			dest.normalize();
			boolean multiple = xArg.isEditMode() || xArg.isPendingValue();
			if(!multiple && !xArg.evaluateInto(evaluator)){
				dest.setErrorType((short) 3);
				break;
			}
			ArrayBlock xValues = null;
			if(multiple){
				if(xArg.isEditMode()){
					if(xArg.linkedCells == xArg.cells || xArg.cells == null){
						xArg.cells = new ArrayBlock();
					}
					xArg.cells.copyFrom(xArg.linkedCells);
				}
				xValues = xArg.cells;
				for(int row = 0; row < xValues.rows(); row++){
					for(int col = 0; col < xValues.cols(); col++){
						if(!xValues.cell(row, col).coerceNumber(evaluator.book.getWorkbook().getCollationSource())){
							dest.setErrorType((short) 6);
							break dispatch;
						}
					}
				}
			}
			((ValueSeriesAccumulator) evaluator.valueSeriesAgg).collect(evaluator, argv, argStart, 1);
			// Only the first argument was collected into dest; the x value or cells are read
			// separately.
			if(dest.isError()){
				break;
			}
			int count = dest.cells.cols();
			if(count > 0){
				Cell[] sorted = dest.cells.row(0);
				sortCells(sorted, count, false);
				int row = 0;
				while(!multiple || row < xValues.rows()){
					int col = 0;
					while(true){
						if(multiple && col >= xValues.cols()){
							row++;
							break;
						}
						Cell target = multiple ? xValues.cell(row, col) : xArg;
						double value = target.value;
						int position;
						// position is the index of the first sorted value not below x.
						for(position = 0; position < count && sorted[position].value < value; position++){}
						// x must lie within the range of the values; an x above the largest or
						// below the smallest gives error 7.
						if(position < count && (position != 0 || !(sorted[position].value > value))){
							// Interpolate between neighbouring values.
							double rank = position;
							if(sorted[position].value != value){
								// position is above 0 here, since an x equal to the smallest skips
								// this step. Interpolation: with 1, 2, 4, 8 and x = 3, position is
								// 2 and rank = 2 - (3 - 4) / (2 - 4) = 1.5, so the fraction is 1.5
								// / 3 = 0.5.
								rank = position - (value - sorted[position].value) / (sorted[position - 1].value - sorted[position].value);
							}
							double fraction;
							if(count == 1){
								fraction = 1.0;
							} else{
								fraction = rank / (count - 1);
							}
							// Significance is checked only once a value is found: 0 or less gives
							// error 6, 309 or more error 2, and anything above 15 is capped at 15.
							if(significance <= 0){
								dest.setErrorType((short) 6);
								break dispatch;
							}
							if(significance >= 309){
								dest.setErrorType((short) 2);
								break dispatch;
							}
							if(significance > 15){
								significance = 15;
							}
							double scale = Math.pow(10.0, significance);
							// Rounds to the given digits: with 3, 0.12345 becomes rint(123.45) /
							// 1000 = 0.123.
							double rounded = Math.rint(fraction * scale) / scale;
							if(multiple){
								target.setNumber(rounded);
								col++;
								continue;
							}
							dest.setNumber(rounded);
							break dispatch;
						}
						dest.setErrorType((short) 7);
						break dispatch;
					}
				}
				// For an array every x cell now holds its result, and the block becomes dest's
				// value.
				dest.beginValue();
				dest.cells.copyFrom(xValues);
				break;
			}
			if(!dest.isError()){
				dest.setErrorType((short) 3);
			}
			break;
		}

		case 22:{
			// z-test: the upper tail probability of the mean of the values against x, with the
			// given sigma, else with the sample deviation of the values.
			if(evaluator.normalAgg == null){
				evaluator.normalAgg = new StandardNormalStatistic();
			}
			StandardNormalStatistic z = (StandardNormalStatistic) evaluator.normalAgg;
			CellRange xArg = argv[argStart + 1];
			CellRange sigmaArg = argv[argStart + 2];
			// isSample is true when sigma is given; stdDev is then sigma, else 0, and both are set
			// before collectCells feeds the values to the statistic.
			z.isSample = argc == 3;
			if(!xArg.evaluateInto(evaluator) || z.isSample && !sigmaArg.evaluateInto(evaluator)){
				evaluator.clearErrors(argc, argStart);
				break;
			}
			z.mean = xArg.value;
			z.stdDev = z.isSample ? sigmaArg.value : 0;
			evaluator.collectCells(z, 1, argStart);
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Fixed-argument variants; as in evaluateArgs, the answer is left in the argument ranges,
	 * usually argv[argStart].
	 */
	@Override
	public void evaluate(FormulaEvaluator evaluator, CellRange[] argv, int argStart) {
		dispatch:
		switch(variant){

		case 0:
			if(evaluator.intercept == null){
				evaluator.intercept = new InterceptFunction();
			}
			((InterceptFunction) evaluator.intercept).evaluate(evaluator, argv, argStart);
			break;

		case 1:
			if(evaluator.linearFit == null){
				evaluator.linearFit = new LinearFit();
			}
			((LinearFit) evaluator.linearFit).evaluate(evaluator, argv, argStart);
			break;

		case 2:
			if(evaluator.forecast == null){
				evaluator.forecast = new ForecastFunction();
			}
			((ForecastFunction) evaluator.forecast).evaluate(evaluator, argv, argStart);
			break;

		case 3:
			if(evaluator.steyx == null){
				evaluator.steyx = new SteyxFunction();
			}
			((SteyxFunction) evaluator.steyx).evaluate(evaluator, argv, argStart);
			break;

		case 4:
		// Variants 4 and 6 share the CorrelationFunction helper.
		case 6:
			if(evaluator.correlation == null){
				evaluator.correlation = new CorrelationFunction();
			}
			((CorrelationFunction) evaluator.correlation).evaluate(evaluator, argv, argStart);
			break;

		case 5:
			if(evaluator.proportionalValue == null){
				evaluator.proportionalValue = new ProportionalValue();
			}
			((ProportionalValue) evaluator.proportionalValue).evaluate(evaluator, argv, argStart);
			break;

		case 7:
			if(evaluator.squaredCorrelation == null){
				evaluator.squaredCorrelation = new SquaredCorrelation();
			}
			((SquaredCorrelation) evaluator.squaredCorrelation).evaluate(evaluator, argv, argStart);
			break;

		case 8:
			if(evaluator.rankAgg == null){
				evaluator.rankAgg = new RankSelector();
			}
			((RankSelector) evaluator.rankAgg).evaluate(evaluator, argv, argStart);
			break;

		case 9:
			if(evaluator.kthAgg == null){
				evaluator.kthAgg = new KthAccumulator();
			}
			((KthAccumulator) evaluator.kthAgg).evaluate(evaluator, argv, argStart);
			break;

		case 10:{
			// Mean of the values without the given fraction of extremes.
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			CellRange dest = argv[argStart];
			CellRange percentArg = argv[argStart + 1];
			((ValueSeriesAccumulator) evaluator.valueSeriesAgg).collect(evaluator, argv, argStart, 1);
			if(!dest.isError()){
				if(percentArg.evaluateInto(evaluator)){
					double percent = percentArg.value;
					int count = dest.cells.cols();
					// percent must lie in 0 to 1, else error 6; a NaN percent passes this test,
					// and its int cast gives a trim of 0.
					if(!(percent < 0.0) && !(percent > 1.0)){
						if(count > 0){
							sortCells(dest.cells.row(0), count, false);
							// trim values are dropped from each end after truncation: 10 values
							// and 0.25 give trim 1 and average the middle 8. With percent 1 an
							// even count keeps nothing and gives error 2, while 5 values keep only
							// the middle one.
							int trim = (int) (percent / 2.0 * count);
							int end = count - trim;
							double sum = 0.0;
							Cell[] sorted = dest.cells.row(0);
							for(int k = trim; k < end; k++){
								sum += sorted[k].value;
							}
							int kept = end - trim;
							if(kept <= 0){
								dest.setErrorType((short) 2);
								break;
							}
							dest.setNumber(sum / kept);
							break;
						}
						// No values gives error 2.
						dest.setErrorType((short) 2);
						break;
					}
					dest.setErrorType((short) 6);
					break;
				}
				evaluator.clearErrors(2, argStart);
				break;
			}
			if(!dest.isError()){
				dest.setErrorType((short) 6);
			}
			break;
		}

		case 11:
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			percentile(evaluator, argv, argStart);
			break;

		case 12:{
			// Quartile as the percentile of a quarter.
			if(evaluator.valueSeriesAgg == null){
				evaluator.valueSeriesAgg = new ValueSeriesAccumulator();
			}
			CellRange quartArg = argv[argStart + 1];
			if(quartArg.evaluateInto(evaluator)){
				// A quart of 3 becomes 0.75; a result outside 0 to 1, as from 5, is rejected by
				// percentile with error 6.
				quartArg.value = MathUtil.truncate(quartArg.value) * 0.25;
				percentile(evaluator, argv, argStart);
				break;
			}
			evaluator.clearErrors(2, argStart);
			break;
		}

		case 13:
			if(evaluator.histogramAgg == null){
				evaluator.histogramAgg = new HistogramFunction();
			}
			((HistogramFunction) evaluator.histogramAgg).build(evaluator, argv, argStart);
			break;

		case 14:{
			// Transpose in place.
			CellRange range = argv[argStart];
			if(!range.commit()){
				break;
			}
			ArrayBlock block = range.cells;
			int rows = block.rows();
			int cols = block.cols();
			// Cells are swapped as objects across the diagonal of the larger square and the block
			// is read as cols by rows; for a 2 by 3 input the cell at (0, 2) trades places with
			// the one at (2, 0).
			block.resize(cols, rows);
			int larger = cols <= rows ? rows : cols;
			int smaller = cols <= rows ? cols : rows;
			for(int row = 0; row < smaller; row++){
				Cell[] rowCells = block.row(row);
				for(int col = row + 1; col < larger; col++){
					Cell tmp = rowCells[col];
					Cell[] other = block.row(col);
					rowCells[col] = other[row];
					other[row] = tmp;
				}
			}
			break;
		}

		case 15:{
			// Determinant.
			CellRange range = argv[argStart];
			ArrayBlock output = null;
			if(!range.commit()){
				break;
			}
			int cols = range.cells.cols();
			int rows = range.cells.rows();
			if(rows != cols){
				range.setErrorType((short) 3);
				break;
			}
			// Every cell must be a number; an error cell passes on its own error code, anything
			// else gives error 3.
			for(int row = 0; row < rows; row++){
				Cell[] cells = range.cells.row(row);
				for(int col = 0; col < cols; col++){
					if(!cells[col].isNumber()){
						if(cells[col].isError()){
							range.setErrorType((short) (int) cells[col].value);
							break dispatch;
						}
						range.setErrorType((short) 3);
						break dispatch;
					}
				}
			}
			// Tolerance 0 stops only on an exact zero pivot, and mode -2 skips both the solution
			// copy and the unpermuting, so the cells are left as the elimination changed them and
			// only the returned determinant is used; a singular matrix yields 0.
			range.setNumber(invertMatrix(evaluator, range.cells, output, 0.0, -2));
			break;
		}

		case 16:{
			// Inverse matrix.
			CellRange range = argv[argStart];
			ArrayBlock output = null;
			if(!range.commit()){
				break;
			}
			int cols = range.cells.cols();
			int rows = range.cells.rows();
			if(rows != cols){
				range.setErrorType((short) 3);
				break;
			}
			for(int row = 0; row < rows; row++){
				Cell[] cells = range.cells.row(row);
				for(int col = 0; col < cols; col++){
					if(!cells[col].isNumber()){
						if(cells[col].isError()){
							setError(range, (short) (int) cells[col].value);
							break dispatch;
						}
						setError(range, 3);
						break dispatch;
					}
				}
			}
			// Mode -1 leaves the inverse in range.cells; a pivot of magnitude 1e-307 or less, or a
			// determinant reaching exactly 0, gives error 6.
			if(invertMatrix(evaluator, range.cells, output, 1e-307, -1) == 0.0){
				setError(range, 6);
			}
			break;
		}

		case 17:{
			// Matrix product; the result replaces the first matrix.
			CellRange first = argv[argStart];
			CellRange second = argv[argStart + 1];
			if(first.commit() && second.commit()){
				ArrayBlock left = first.cells;
				int rows = left.rows();
				int inner = left.cols();
				ArrayBlock right = second.cells;
				// The inner sizes must agree: a 2 by 3 first matrix needs a second with 3 rows and
				// gives 2 rows of results; otherwise error 3.
				if(inner != right.rows()){
					setError(first, 3);
					break;
				}
				int cols = right.cols();
				// Growing by one row and setting the size back leaves row rows as a work row for
				// one result row at a time.
				left.resize(rows + 1, cols);
				left.resize(rows, cols);
				Cell[] work = left.row(rows);
				for(int col = 0; col < cols; col++){
					work[col].setNumber(0.0);
				}
				// All cells of the second matrix are checked before any result is written; a bad
				// cell's own error code wins, else error 3.
				for(int row = 0; row < inner; row++){
					Cell[] rightRow = right.row(row);
					for(int col = 0; col < cols; col++){
						if(!rightRow[col].isNumber()){
							if(rightRow[col].isError()){
								setError(first, (short) (int) rightRow[col].value);
								break dispatch;
							}
							setError(first, 3);
							break dispatch;
						}
					}
				}
				for(int row = 0; row < rows; row++){
					Cell[] leftRow = left.row(row);
					for(int col = 0; col < inner; col++){
						if(!leftRow[col].isNumber()){
							if(leftRow[col].isError()){
								setError(first, (short) (int) leftRow[col].value);
								break dispatch;
							}
							setError(first, 3);
							break dispatch;
						}
					}
					// Each result row is built in the work row and only then copied over leftRow,
					// because the sums read leftRow[k] for every column.
					for(int col = 0; col < cols; col++){
						double sum = 0.0;
						for(int k = 0; k < inner; k++){
							sum += leftRow[k].value * right.cell(k, col).value;
						}
						work[col].value = sum;
					}
					for(int col = 0; col < cols; col++){
						leftRow[col].setNumber(work[col].value);
					}
				}
				break;
			}
			evaluator.clearErrors(2, argStart);
			break;
		}

		case 18:
			if(evaluator.sumXSquaredPlusYSquared == null){
				evaluator.sumXSquaredPlusYSquared = new SumXSquaredPlusYSquaredFunction();
			}
			((SumXSquaredPlusYSquaredFunction) evaluator.sumXSquaredPlusYSquared).evaluate(evaluator, argv, argStart);
			break;

		case 19:
			if(evaluator.sumXSquaredMinusYSquared == null){
				evaluator.sumXSquaredMinusYSquared = new SumXSquaredMinusYSquaredFunction();
			}
			((SumXSquaredMinusYSquaredFunction) evaluator.sumXSquaredMinusYSquared).evaluate(evaluator, argv, argStart);
			break;

		case 20:
			if(evaluator.sumSquaredDifferences == null){
				evaluator.sumSquaredDifferences = new SumSquaredDifferencesFunction();
			}
			((SumSquaredDifferencesFunction) evaluator.sumSquaredDifferences).evaluate(evaluator, argv, argStart);
			break;

		default:
			break;
		}
	}

	/**
	 * Replaces the range's value with a 1 by 1 block whose single cell carries the error code.
	 */
	private static void setError(CellRange range, int errorCode){
		range.setValueAt(1, 1).cell(0, 0).setErrorCode((short) errorCode);
	}

	// Interpolated value at the given fraction of the sorted values.
	private static void percentile(FormulaEvaluator evaluator, CellRange[] argv, int argStart){
		CellRange dest = argv[argStart];
		dest.normalize();
		CellRange kArg = argv[argStart + 1];
		boolean multiple = kArg.isEditMode() || kArg.isPendingValue();
		ArrayBlock points = null;
		// A k that fails to evaluate goes to clearErrors; a k outside 0 to 1 gives error 6, and an
		// array cell that does not convert passes its own value as the error code.
		if(!multiple && !kArg.evaluateInto(evaluator)){
			evaluator.clearErrors(2, argStart);
		} else{
			if(multiple){
				if(kArg.isEditMode()){
					if(kArg.linkedCells == kArg.cells || kArg.cells == null){
						kArg.cells = new ArrayBlock();
					}
					kArg.cells.copyFrom(kArg.linkedCells);
				}
				points = kArg.cells;
				for(int row = 0; row < points.rows(); row++){
					for(int col = 0; col < points.cols(); col++){
						Cell point = points.cell(row, col);
						if(point.coerceNumber(evaluator.book.getWorkbook().getCollationSource())){
							if(!(point.value < 0.0) && !(point.value > 1.0)){
								continue;
							}
							dest.setErrorType((short) 6);
							return;
						}
						dest.setErrorType((short) (int) point.value);
						return;
					}
				}
			} else if(kArg.value < 0.0 || kArg.value > 1.0){
				dest.setErrorType((short) 6);
				return;
			}

			((ValueSeriesAccumulator) evaluator.valueSeriesAgg).collect(evaluator, argv, argStart, 1);
			if(dest.isError()){
				return;
			}
			int count = dest.cells.cols();
			if(count > 0){
				Cell[] sorted = dest.cells.row(0);
				sortCells(sorted, count, false);
				for(int row = 0; !multiple || row < points.rows(); row++){
					for(int col = 0; !multiple || col < points.cols(); col++){
						Cell target = multiple ? points.cell(row, col) : kArg;
						// position = k * (n - 1) on the sorted values: with 10, 20, 30, 40 and k =
						// 0.5 it is 1.5, giving 20 + 0.5 * (30 - 20) = 25. For k = 1 the fraction
						// is 0, so index + 1, past the end, is never read.
						double position = target.value * (count - 1);
						int index = (int) position;
						double fraction = position - index;
						if(!multiple){
							dest.setNumber(sorted[index].value
								+ (fraction <= 0.0 ? 0.0 : fraction * (sorted[index + 1].value - sorted[index].value)));
							return;
						}
						target.setNumber(sorted[index].value
							+ (fraction <= 0.0 ? 0.0 : fraction * (sorted[index + 1].value - sorted[index].value)));
					}
				}
				// For an array each k cell has been replaced by its result, and the block becomes
				// dest's value.
				dest.beginValue();
				dest.cells.copyFrom(points);
				return;
			}
			// No values gives error 6.
			dest.setErrorType((short) 6);
		}
	}

	// Gauss-Jordan elimination with full pivoting; returns the determinant.
	// Mode 0 writes the solution to output, mode 1 into the first row,
	// modes 0 and -1 leave the inverse in the matrix.
	private static double invertMatrix(FormulaEvaluator evaluator, ArrayBlock matrix, ArrayBlock output, double tolerance, int mode){
		// Modes 0 and 1 need one extra right-hand column, negative modes a square matrix; any
		// other shape returns 0.
		int size = matrix.rows();
		int cols = matrix.cols();
		if((mode >= 0 && cols != size + 1)
			|| (mode < 0 && cols != size)){
			return 0.0;
		}

		// Pivot indexes live in evaluator arrays that are reallocated only for a larger matrix and
		// reused otherwise, so they may be longer than size.
		if(size > evaluator.indexCount){
			evaluator.pivotRows = new int[size];
			evaluator.pivotCols = new int[size];
			evaluator.pivotColOfRow = new int[size];
			evaluator.indexCount = size;
		}

		// Mode 0 writes into output, which must then be non-null; both callers in this class pass
		// null with a negative mode.
		if(mode == 0){
			output.resize(1, size);
		}

		Cell[][] data = matrix.data;
		double determinant = 1.0;

		for(int step = 0; step < size; step++){
			double pivot = 0.0;

			// Find the largest element outside the rows and columns already used.
			for(int row = 0; row < size; row++){
				nextColumn:
				for(int col = 0; col < size; col++){
					// A position is skipped when its row matches any earlier pivot row or its
					// column any earlier pivot column; with equal magnitudes the first found,
					// scanning row by row, is kept.
					if(step != 0){
						for(int f = 0; f < step; f++){
							for(int g = 0; g < step; g++){
								if(row == evaluator.pivotRows[f] || col == evaluator.pivotCols[g]){
									continue nextColumn;
								}
							}
						}
					}
					if(Math.abs(data[row][col].value) > Math.abs(pivot)){
						pivot = data[row][col].value;
						evaluator.pivotRows[step] = row;
						evaluator.pivotCols[step] = col;
					}
				}
			}

			// The determinant is the product of the pivots, with its sign set after the loop. If
			// every candidate is 0 the pivot stays 0 and 0 is returned.
			determinant *= pivot;
			// Singular matrix.
			if(Math.abs(pivot) <= tolerance || determinant == 0.0){
				return 0.0;
			}

			int pivotRow = evaluator.pivotRows[step];
			int pivotCol = evaluator.pivotCols[step];

			// In-place Gauss-Jordan: the pivot row is divided by the pivot and the pivot cell
			// becomes 1 / pivot, so the inverse builds up in the same cells without swapping rows.
			for(int col = 0; col < cols; col++){
				data[pivotRow][col].value /= pivot;
			}
			data[pivotRow][pivotCol].value = 1.0 / pivot;

			for(int row = 0; row < size; row++){
				double factor = data[row][pivotCol].value;
				if(row != pivotRow){
					// Other rows lose factor times the pivot row, and their pivot-column cell
					// becomes -factor / pivot, the matching inverse entry.
					data[row][pivotCol].value = -factor / pivot;
					for(int col = 0; col < cols; col++){
						if(col != pivotCol){
							data[row][col].value -= factor * data[pivotRow][col].value;
						}
					}
				}
			}
		}

		for(int k = 0; k < size; k++){
			// pivotColOfRow maps each pivot row to its pivot column; its inversion count gives the
			// permutation parity used for the sign below.
			evaluator.pivotColOfRow[evaluator.pivotRows[k]] = evaluator.pivotCols[k];
			// The solution in the last column sits in pivot-row order and is copied to the pivot
			// column's index, the position of that unknown.
			if(mode == 0){
				output.cell(0, evaluator.pivotCols[k]).value = data[evaluator.pivotRows[k]][cols - 1].value;
			} else if(mode == 1){
				data[0][evaluator.pivotCols[k]].value = data[evaluator.pivotRows[k]][cols - 1].value;
			}
		}

		// The sign of the determinant follows the parity of the pivot permutation.
		int swaps = 0;
		// The swap count of this bubble sort is the inversion count of the map. Pivoting [[0, 2],
		// [3, 0]] takes 3 at (1, 0) and then 2 at (0, 1), so the map is [1, 0], one swap, and the
		// product 6 becomes the true determinant -6.
		for(int f = 0; f < size - 1; f++){
			for(int g = f + 1; g < size; g++){
				if(evaluator.pivotColOfRow[g] < evaluator.pivotColOfRow[f]){
					int tmp = evaluator.pivotColOfRow[g];
					evaluator.pivotColOfRow[g] = evaluator.pivotColOfRow[f];
					evaluator.pivotColOfRow[f] = tmp;
					swaps++;
				}
			}
		}

		if((swaps & 1) == 1){
			determinant *= -1.0;
		}

		// Undo the row and column permutations, using an extra column as scratch.
		if(mode == 0 || mode == -1){
			// Column size is scratch: the first pass moves row pivotRows[k] to pivotCols[k] within
			// each column, and the second moves column pivotCols[k] to pivotRows[k] within each
			// row, undoing the order the elimination without row swaps leaves in the inverse.
			matrix.resize(size, size + 1);
			for(int col = 0; col < size; col++){
				for(int k = 0; k < size; k++){
					data[evaluator.pivotCols[k]][size].value = data[evaluator.pivotRows[k]][col].value;
				}
				for(int k = 0; k < size; k++){
					data[k][col].value = data[k][size].value;
				}
			}
			for(int row = 0; row < size; row++){
				for(int k = 0; k < size; k++){
					data[evaluator.pivotRows[k]][size].value = data[row][evaluator.pivotCols[k]].value;
				}
				for(int k = 0; k < size; k++){
					data[row][k].value = data[k][size].value;
				}
			}
			matrix.resize(size, size);
		}

		return determinant;
	}
}
