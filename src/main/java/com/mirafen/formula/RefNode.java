package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

/**
 * Jump token: continues with a branch target, optionally merging the array
 * results of the evaluated branches of a choice.
 */
public class RefNode extends Token {
   /**
    * Branch kinds sit in 0x7D01..0x7D05; any other non-zero offset is read as a distance back into
    * the evaluator's cell pool.
    */
   static short KIND_NONE = 0, KIND_FIRST = (short)0x7D01, KIND_SPECIAL = (short)0x7D02,
                KIND_LAST = (short)0x7D03, KIND_EXTRA = (short)0x7D04, KIND_TAIL = (short)0x7D05;
   //primary target
   public Token jumpTarget;
   //branch kind, or the distance back to the choice range; KIND_NONE for a plain jump
   short offset;

   @Override
    public Token withContext(CopyContext j) {
      // The copy keeps the same target token; replaceChild is what later repoints jumpTarget inside a
      // copied token list.
      RefNode result = new RefNode();
      result.jumpTarget = jumpTarget;
      result.offset = offset;
      return result;
    }
   
   /** Jumps to the target, merging branch results first where required. */
   @Override
   public void execute(FormulaEvaluator z) throws InterruptedException {
      if (offset != KIND_NONE) {
         // KIND_FIRST through KIND_LAST merge two ranges, KIND_EXTRA and KIND_TAIL merge three,
         // and anything below KIND_FIRST is a choice distance.
         if (offset >= KIND_FIRST) {
            if (offset <= KIND_LAST) {
               if (offset == KIND_SPECIAL) {
                  // For KIND_SPECIAL a flagged sibling range skips the merge and falls through to
                  // the next token instead of jumping.
                  CellRange choice = z.cursor.sibling;
                  if (choice.isFlagged()) {
                     z.currentOp = next;
                     return;
                  }
               }
               copyRange(z, z.cursor.sibling, z.cursor, null);         
            } else
               copyRange(z, z.cursor.sibling.sibling, z.cursor.sibling, z.cursor);         
         } else {
            // A negative offset gives the same distance as its positive value, so -3 and 3 both
            // address cellPool[extra - 3].
            int arg1 = offset < 0 ? -offset : offset;
            final CellRange chooser = z.cellPool[z.cursor.extra-arg1];
            ChooseRecord c = chooser.helper;
            //look for the next remaining choice, starting after arg1
            while (arg1++ != c.choices.length) {
               if (chooser.formulaText.isSet(arg1)) {
                  z.currentOp = c.choices[arg1-1];
                  return;
               }
               z.nextCell().advance();
            }   

            // Reached only when no later choice is selected; the results gathered so far are
            // merged into the chooser range before the jump.
            loadRange(z, chooser);         
         }   
      }

      z.currentOp = jumpTarget;
    }
   
   /** Merges the cells of the branch results into range1 and makes it the cursor. */
   public void copyRange(FormulaEvaluator z, CellRange range1, CellRange range2, CellRange range3) {
      // range1 holds the condition cells that decide, per position, which branch result is kept.
      ArrayBlock cells1 = range1.linkedCells;
      int rows1 = cells1.getRowCount();
      int columns1 = cells1.getColumnCount();

      // An array condition merges cell by cell; a single condition cell copies one whole branch
      // result instead.
      if (rows1 > 1 || columns1 > 1) {
         range2.commit();
         ArrayBlock cells2 = range2.cells;
         int rows2 = cells2.getRowCount();
         int columns2 = cells2.getColumnCount();

         int rows3 = 0, columns3 = 0;
         ArrayBlock cells3 = null;
         boolean third = range3 != null;
         if (third) {
            range3.enterEdit();
            cells3 = range3.linkedCells;
            rows3 = cells3.getRowCount();
            columns3 = cells3.getColumnCount();
         }

         // cells2 takes the condition's shape, so rows1 and columns1 bound every index below.
         cells2.resize(rows1, columns1);
         
         for (int i = rows1; i-- > 0; ) {
            Cell[] cellRow1 = cells1.getRow(i); 
            Cell[] cellRow2 = cells2.getRow(i); 

            for (int j = columns1; j-- > 0; ) {
               Cell cell1 = cellRow1[j];
               Cell cell2 = cellRow2[j];

               if (cell1.isBlank() || cell1.isSpecial()) {
                  if (cell1.isFormula()) {
                     if (i < rows2 && j < columns2) {
                        //keep the existing cell
                     } else if ((i < rows2 || rows2 == 1) && (j < columns2 || columns2 == 1)) {
                        // A source with one row or one column is broadcast, so a 1x3 result feeds
                        // every row of a 4x3 condition.
                        cell2.copyFrom(cells2.getCell(rows2 != 1 ?i:0, columns2 != 1 ?j:0));
                     } else {
                        //no matching cell in the source
                        cell2.setType((short) 7);
                     }

                  } else if (!third) {
                     // With no third range, a position that is not a formula cell is only
                     // unflagged and keeps its current content.
                     cell2.setFlag(false);
                  } else if (i < rows3 && j < columns3) {
                     //take the cell from the third range
                     cell2.copyFrom(cells3.getCell(i, j));
                  } else if ((i < rows3 || rows3 == 1) && (j < columns3 || columns3 == 1)) {
                     //take the cell from the third range
                     cell2.copyFrom(cells3.getCell(rows3 != 1 ?i:0, columns3 != 1 ?j:0));
                  } else {
                     //no matching cell in the source
                     cell2.setType((short) 7);
                  }

               } else if (cell1.isValue()) {
                  cell2.setType(cell1.getValue());
                  
               } else
                  cell2.setType((short) 3);            
            }
         }

         // The blocks are swapped rather than copied: range1 takes the merged cells and range2
         // takes range1's old block.
         range2.cells = range1.cells;
         range2.type = 0;
         range1.cells = cells2;
         range1.type = 10;
         
      } else {
         ArrayBlock cells2;
         // A formula in the single condition cell picks range2; otherwise range3 is used, which is
         // null for the two-range kinds.
         CellRange sub = cells1.getCell(0,0).isFormula() ? range2 : range3;
         if (sub != null) {
            sub.enterEdit();
            cells2 = sub.linkedCells;
            int rows2 = cells2.getRowCount();
            int columns2 = cells2.getColumnCount();

            range1.setValueAt(rows2, columns2);
            cells1 = range1.cells;
            for (int i = rows2; i-- > 0; ) {
               Cell[] cellRow1 = cells1.getRow(i); 
               Cell[] cellRow2 = cells2.getRow(i); 

               for (int j = columns2; j-- > 0; ) {
                  Cell cell1 = cellRow1[j];
                  Cell cell2 = cellRow2[j];
                  cell1.copyFrom(cell2);
               }
            }
         } else //empty both sides
            range1.clear(false);
         z.cursor = range1;
         return;
      }
      
      z.cursor = range1;
   }

   /** Fills the range from the branch results selected by its cell values. */
   public void loadRange(FormulaEvaluator z, CellRange range) {
      ArrayBlock cells = range.cells;
      int rows1 = cells.getRowCount();
      int columns = cells.getColumnCount();
      int i = rows1;
      ChooseRecord c = range.helper;
      // The helper is cleared before loading, so a range is filled from its choices only once.
      range.helper = null;
      if (rows1 > 1 || columns > 1) {
         for (; i-- > 0; ) {
            Cell[] cellRow = cells.getRow(i); 
            int j = columns;

            for (; j-- > 0; ) {
               Cell cell = cellRow[j];
               // Each cell value is a branch number, read as an offset from range.extra in the
               // evaluator's cell pool.
               int id = (int) cell.value;

               CellRange range2 = z.cellPool[range.extra + id];
               range2.enterEdit();
               ArrayBlock cells2 = range2.linkedCells;
               int rows2 = cells2.getRowCount();
               int cols2 = cells2.getColumnCount();
               // A branch result with a single row or column is broadcast along that axis, the
               // same way copyRange does it.
               int m = rows2 != 1?i:0;
               int k = cols2 != 1?j:0;
               
               if (m < rows2 && k < cols2)
                  cell.copyFrom(cells2.getCell(m, k));
               else {
                  //no matching cell in the selected branch
                  cell.setType((short) 7);
               }
            }   
         }         
      
      } else {
         int id = (int)cells.getCell(0,0).value;
         CellRange range2 = z.cellPool[range.extra + id];
         range2.enterEdit();
         ArrayBlock cells2 = range2.linkedCells;
         int rows2 = cells2.getRowCount();
   
         // A single condition cell takes the selected branch's full shape.
         cells.resize(rows2, cells2.getColumnCount());
         for (i = rows2; i-- > 0; ) {
            Cell[] cellRow = cells.getRow(i); 
            Cell[] cellRow2 = cells2.getRow(i); 
            // The inner loop runs over the branch result's width.
            int j = cells2.getColumnCount();
            for (; j-- > 0; ) {
                cellRow[j].copyFrom(cellRow2[j]);
            }
         }
      }    
      z.cursor = range;
   }

   @Override
    public void replaceNext(Token p, Token h) {
      super.replaceNext(p, h);
      if (jumpTarget == p) jumpTarget = h;
   }
   
   /** Creates an RefNode. */
   public RefNode() {
      // Every RefNode uses opcode 25 and starts with a first run of 0.
      super((short) 25, 0);
   }

   @Override
    public void serialize(RecordBuffer buffer) {
      buffer.writeRefShort(getOpcodeValue());
      buffer.writeByte(8);
      // The jump target is written as a fixup, resolved once token positions are known.
      buffer.addFixup(jumpTarget, -1);    
   }

}
