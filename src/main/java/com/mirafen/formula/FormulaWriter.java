/*
 * Renders a formula's token chain as text. render sets the separators and per-call flags, then
 * walks the tokens starting from parentCell. Each token writes into outputs using index as a stack
 * pointer, and the text at the final index is returned. A token's writeTo either pre-increments
 * index to open a new slot or appends to the current one.
 */
package com.mirafen.formula;

import com.mirafen.collation.Cell;
import com.mirafen.collation.FormulaCodec;
import com.mirafen.collation.ParseContext;
import com.mirafen.collation.StringSink;

public class FormulaWriter extends com.mirafen.formula.ReferenceCursor {
    /** Link of the engine's pool of idle instances. */
    FormulaWriter next;

   public CalcEngine sheet;
   public StringSink[] outputs;
   public int index;
   public ParseContext context;
   public int flags;
   public SheetKeyCache sheetRef;
   public com.mirafen.biff.CellVisitor sink;
   public char argSeparator;
   public char unionSeparator;
   public char rowSeparator;
   public com.mirafen.collation.NumberFormat numberFormat;
   public Cell buffer;
   public char[] separatorBuffer;
   FormulaWriter parent2;


   public void setSink(com.mirafen.biff.CellVisitor sink) {
      this.sink = sink;
   }

   public com.mirafen.collation.StringSink render(int index, com.mirafen.collation.ParseContext context, int flags, com.mirafen.collation.NumberFormat numFormat) {
      this.context = context;
      this.flags = flags;
      this.numberFormat = numFormat;
      this.sheetRef = FormulaCodec.isAnyRefType(context.sheetCode)?null:SheetKeyCache.get(this.sheet.host, context.sheetCode);
      if(!FormulaCodec.isAnyRefType(this.context.localeCode)) {
         this.argSeparator = this.separatorBuffer[0] = this.context.argSeparator.value;
         this.unionSeparator = this.context.unionSeparator.value;
         this.rowSeparator = this.context.rowSeparator.value;
      } else {
         // Without a usable locale code the defaults are ',' for arguments and unions and ';' for
         // rows.
         this.argSeparator = this.separatorBuffer[0] = 44;
         this.unionSeparator = 44;
         this.rowSeparator = 59;
      }

      this.index = index;
      Token token = this.parentCell;

      do {
         // The slot the next token will write into is emptied first, since tokens pre-increment
         // index before appending.
         this.outputs[this.index + 1].clear();
         token.writeTo(this);

         // For each count given by getOperandLow, a '(' with argument 0 and a ')' are appended to
         // the current top slot.
         for(int ops = token.getOperandLow(); ops > 0; --ops) {
            com.mirafen.collation.StringSink output = this.outputs[this.index];
            output.append('(', 0);
            output.append(')');
         }

         token = token.next;
      } while(token != null);

      return this.outputs[this.index];
   }

   FormulaWriter(CalcEngine engine, StringSink[] output) {
      this.separatorBuffer = new char[1];
      this.sheet = engine;
      this.outputs = output;
      // Scratch cell reused to format literal values; it starts at length 0.
      this.buffer = new Cell();
      this.buffer.setLength(0);
   }
}
