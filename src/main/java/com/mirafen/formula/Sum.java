/*
 * Adds up a run of arguments from the evaluator's cell pool and writes the total into the first
 * argument's slot. Each argument is summed according to its kind: a plain number, one cell, a
 * rectangular range, a multi-range region, the same range across sheets, or an array block.
 * Anything else is evaluated to a number. sumRange scans sheet rows and keeps the first error it
 * meets in eval.tempError. An error stops the walk over the arguments, and the remaining argument
 * count goes to propagateError.
 */
package com.mirafen.formula;

public class Sum extends com.mirafen.formula.NameArgRecord {

   public Sum(int argIndex, int argument) {
      // argIndex holds the argument count; the function is looked up by code 4, and the token uses
      // opcode 66.
      super(com.mirafen.formula.AnalysisFunction.forCode(4), argIndex, (short)66, argument);
   }

   @Override
   public com.mirafen.formula.Token withContext(com.mirafen.biff.CopyContext p) {
      return new Sum(this.argIndex, this.getArgument());
   }

   @Override
   public void execute(com.mirafen.formula.FormulaEvaluator eval) {
      eval.currentOp = this.next;
      eval.tempError = 0;
      double sum = 0.0D;
      int numArgs = this.argIndex;
      // The first argument sits numArgs - 1 slots below cursor.extra; with extra 10 and 3
      // arguments it is cellPool[8]. The cursor moves there so that the result overwrites it.
      com.mirafen.formula.CellRange arg = eval.cellPool[eval.cursor.extra - numArgs + 1];
      eval.cursor = arg;

      label89:
      while(true) {
         switch(arg.type) {
         case 1:
            sum += arg.value;
            break;
         case 5:
            com.mirafen.biff.Sheet2 value = arg.sheet;
            if(value == null) {
               // A reference with no sheet fails with error code 4.
               eval.tempError = 4;
               break label89;
            }

            com.mirafen.biff.Cell ref = value.cellAt(arg.getStartRow(), arg.getStartCol());
            // Empty cells and text add nothing, and booleans count only when the book's
            // includeBooleans is set.
            if(ref != null) {
               if(ref.isNumeric()) {
                  sum += ref.number;
               } else if(ref.isError()) {
                  eval.tempError = ref.getErrorCode();
                  break label89;
               } else if(eval.book.includeBooleans && ref.isBoolean()) {
                  sum += ref.number;
               }
            }
            break;
         case 6:
            com.mirafen.biff.Sheet2 source = arg.sheet;
            if(source == null) {
               eval.tempError = 4;
               break label89;
            }

            sum += this.sumRange(eval, source, arg.getStartRow(), arg.getStartCol(), arg.getEndRow(), arg.getEndCol());
            // sumRange keeps adding past an error cell, so the error is acted on only after the
            // whole range has been summed.
            if(eval.tempError != 0) {
               break label89;
            }
            break;
         case 7:
            com.mirafen.biff.Region cubeSet = arg.selection;

            for(int i = 0; i < cubeSet.size(); ++i) {
               com.mirafen.biff.Range range = cubeSet.rangeAt(i);
               sum += this.sumRange(eval, cubeSet.sheet, range.getTop2(), range.getLeft(), range.getBottom(), range.getRight());
            }

            // Errors in a region are checked only after every range in it has been summed.
            if(eval.tempError != 0) {
               break label89;
            }
            break;
         case 8:
            // Sheets firstIndex through lastIndex inclusive are each summed over the same
            // rectangle.
            for(int sheetNum = arg.firstIndex; sheetNum <= arg.lastIndex; ++sheetNum) {
               com.mirafen.biff.Sheet2 region = arg.tableRef.getSheetForce(sheetNum);
               sum += this.sumRange(eval, region, arg.getStartRow(), arg.getStartCol(), arg.getEndRow(), arg.getEndCol());
            }

            if(eval.tempError != 0) {
               break label89;
            }
            break;
         case 9:
         case 10:
            com.mirafen.collation.ArrayBlock block = arg.getActiveCells();
            int rowCount = block.rowCount();
            int colCount = block.columnCount();

            for(int r = 0; r < rowCount; ++r) {
               com.mirafen.collation.Cell[] cells = block.rowCells(r);

               for(int c = 0; c < colCount; ++c) {
                  com.mirafen.collation.Cell cell = cells[c];
                  // In arrays only numbers add; booleans and text are skipped whatever
                  // includeBooleans says, and the first error stops the walk at once.
                  if(cell.isNumeric()) {
                     sum += cell.value;
                  } else if(cell.isError()) {
                     eval.tempError = cell.getErrorCode();
                     break label89;
                  }
               }
            }
            break;
         default:
            if(arg.evaluateInto(eval)) {
               sum += arg.value;
            } else {
               // A failed evaluation takes the argument's own error code, or 3 when it holds none.
               eval.tempError = arg.isError()?arg.getErrorCode():3;
               break label89;
            }
         }

         if(--numArgs == 0) {
            break;
         }

         arg = arg.parent;
      }

      // numArgs stays above zero only after an early break, and it still counts the failing
      // argument: with 3 arguments and an error in the second, 2 is passed to propagateError.
      if(numArgs > 0) {
         eval.cursor.setError(eval.tempError);
         eval.propagateError(numArgs);
      } else {
         eval.cursor.setValue(sum);
      }

   }

   @Override
   public void serialize(com.mirafen.formula.RecordBuffer buffer) {
      buffer.writeRefIndexEx(this.getOpcodeValue());
      buffer.writeByte(this.argIndex);
      // Writes the same function code 4 that the constructor looks up.
      buffer.writeUShort(4);
   }

   private final double sumRange(com.mirafen.formula.FormulaEvaluator eval, com.mirafen.biff.Sheet2 sheet, int rowFrom, int colFrom, int rowTo, int colTo) {
      double result = 0.0D;
      // Rows beyond the sheet's last row are left out of the scan.
      if(rowTo > sheet.getLastRow()) {
         rowTo = sheet.getLastRow();
      }

      int r;
      com.mirafen.biff.CellRow refRow;
      // When colTo is not above colFrom, only colFrom is read, and only in rows long enough to
      // hold it.
      if(colTo <= colFrom) {
         for(r = rowFrom; r <= rowTo; ++r) {
            refRow = sheet.rowAt(r);
            if(refRow != null && colFrom <= refRow.lastIndex()) {
               com.mirafen.biff.Cell col = refRow.cells[colFrom];
               if(col != null) {
                  if(col.isNumeric()) {
                     result += col.number;
                  } else if(col.isError() && eval.tempError == 0) {
                     eval.tempError = col.getErrorCode();
                  } else if(eval.book.includeBooleans && col.isBoolean()) {
                     result += col.number;
                  }
               }
            }
         }
      } else {
         for(r = rowFrom; r <= rowTo; ++r) {
            refRow = sheet.rowAt(r);
            if(refRow != null) {
               // Each row is scanned right to left, starting from the smaller of its last index
               // and colTo. With columns 1 to 3 and a row whose last index is 2, cells 2 and 1 are
               // read.
               int c = refRow.lastIndex();
               if(c > colTo) {
                  c = colTo;
               }

               com.mirafen.biff.Cell[] cells = refRow.cells;

               while(c >= colFrom) {
                  com.mirafen.biff.Cell cell = cells[c--];
                  if(cell != null) {
                     if(cell.isNumeric()) {
                        result += cell.number;
                     } else if(cell.isError() && eval.tempError == 0) {
                        eval.tempError = cell.getErrorCode();
                     } else if(eval.book.includeBooleans && cell.isBoolean()) {
                        result += cell.number;
                     }
                  }
               }
            }
         }
      }

      return result;
   }
}
