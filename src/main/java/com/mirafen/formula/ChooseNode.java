package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.collation.ArrayBlock;
import com.mirafen.collation.Cell;

/**
* Conditional branch token: continues with the next token or jumps to the
* branch target depending on the tested value.
*/
public class ChooseNode extends RefNode {
   /** Skip return flag. */
   boolean skipReturn;
   
   @Override
    public Token withContext(CopyContext j) {
      // The target, offset and skipReturn flag are copied.
      ChooseNode result = new ChooseNode();
      result.jumpTarget = jumpTarget;
      result.offset = offset;
      result.skipReturn = skipReturn;
      return result;
    }

   @Override
   public void execute(FormulaEvaluator z) throws InterruptedException {
      if (offset != KIND_NONE) {

         final CellRange cursor = z.cursor;
         cursor.enterEdit();
         ArrayBlock cells = cursor.linkedCells;
         int rows = cells.getRowCount();
         boolean hasFormulas = false, defined = false;
         for (int i = rows; i-- > 0; ) {
            Cell[] cellRow = cells.getRow(i); 
            int columns = cells.getColumnCount();
            int j = columns;
            for (; j-- > 0; ) {            
               Cell cell = cellRow[j];
               // A cell counts when blank or matching the current collation; formula cells and the
               // other matching cells are tracked apart.
               if (cell.isBlank() || cell.matches(z.context.host)) {
                  //if just one formula return formula
                  if (cell.isFormula())
                     hasFormulas = true;
                  else
                     defined = true;
               }   
            }         
         }
         cursor.setFlags(hasFormulas, defined);
         // One formula cell anywhere in the range is enough to continue inline instead of jumping.
         if (hasFormulas)
            z.currentOp = next;
         else {
            z.currentOp = jumpTarget;
            // Without skipReturn a jump consumes the next evaluator cell.
            if (!skipReturn)
               z.nextCell().advance();
         } 
         
      } else {
         CellRange res = z.popCellNext();
         if (res.isBlank() || res.evaluate(z, false)) {
            if (res.isFormula())
               z.currentOp = next;
            else {
               if (skipReturn)
                  z.advanceCursor();               
               z.currentOp = jumpTarget;
            }
         } else {
            z.advanceCursor();
            // Walks forward to the token just before jumpTarget; when that token is itself a jump, its
            // own target is taken, skipping the whole branch.
            Token e = next;
            while (e.next != jumpTarget) e = e.next;
            z.currentOp = e instanceof RefNode ? ((RefNode)e).jumpTarget : jumpTarget;
         }
      }
   }

   @Override
    public void serialize(RecordBuffer buffer) {
      buffer.writeRefShort(getOpcodeValue());
      buffer.writeByte(2);
      Token target = jumpTarget;
      // With skipReturn the fixup points at the token just before jumpTarget rather than at jumpTarget
      // itself.
      if (skipReturn) {
         target = next;
         while (target.next != jumpTarget) target = target.next;
      }
      buffer.addFixup(target, 0);    
   }

}
