/*
 * A formula token that refers to a defined name. Evaluation does not resolve the name: execute
 * pushes an error cell with code 7. Otherwise the token carries the name through copying,
 * comparison, hashing, rendering as text with an optional sheet prefix, and serialization by the
 * name's index.
 */
package com.mirafen.formula;

public class DefinedNameRef extends com.mirafen.formula.Token {

   public com.mirafen.formula.DefinedName defName;


   public DefinedNameRef(com.mirafen.formula.DefinedName name, short type, int intValue) {
      super(type, intValue);
      this.defName = name;
   }

   @Override
   public com.mirafen.formula.Token withContext(com.mirafen.biff.CopyContext p) {
      // A null name stays null; any other name is mapped through the copy context.
      return new DefinedNameRef(this.defName == null ? null : this.defName.withContext(p), this.opcode, this.getArgument());
   }

   @Override
   public boolean needsRecalc(com.mirafen.biff.CopyContext copy) {
      // A ready copy context always forces recalculation; otherwise the base rule decides.
      return copy != null && copy.isReady()?true:super.needsRecalc(copy);
   }

   @Override
   public boolean sameAs(com.mirafen.formula.Token p) {
      if(!super.sameAs(p)) {
         return false;
      } else {
         DefinedNameRef other = (DefinedNameRef)p;
         // Names are compared by identity, not by content.
         return this.defName != other.defName?false:true;
      }
   }

   @Override
   public void execute(com.mirafen.formula.FormulaEvaluator eval) {
      eval.currentOp = this.next;
      eval.nextCell().setError((short)7);
   }

   @Override
   public void hashInto(com.mirafen.formula.FormulaCell p1) {
      super.hashInto(p1);
      p1.mixHash(this.defName.hashCode());
   }

   @Override
   public int getFlags() {
      return 65536;
   }

   @Override
   public int getFirstRow() {
      // Both coordinate getters return this fixed value whatever the name is.
      return 6192;
   }

   @Override
   public int getFirstColumn() {
      return 6192;
   }

   @Override
   public void dispose() {
      this.defName.dispose();
   }

   @Override
   public void writeTo(com.mirafen.formula.FormulaWriter writer) {
      com.mirafen.collation.StringSink builder = writer.outputs[++writer.index];
      boolean isAddin = (writer.flags & 524288) != 0;
      // With no name, or with flag bit 524288 set and a name that lacks text, a reference built by
      // CellRange.formatRef is written in place of the name.
      if(this.defName == null || isAddin && this.defName.textName == null) {
         builder.append(com.mirafen.formula.CellRange.formatRef((short)4, writer.source.getBookIndex(), writer.context.sheetCode));
      } else {
         // The named form is '@', then an optional sheet prefix ending in '!', then the name's
         // text.
         builder.append('@');
         writer.sheet.flushStyles();
         if(this.defName.sheetArea != null) {
            writer.sheet.flushValues();
            com.mirafen.collation.NameParts sheetRef = this.defName.sheetArea.formula;
            com.mirafen.collation.FallbackFont f = com.mirafen.collation.FallbackFont.getInstance(writer.sheet.host, writer.context.localeCode);
            // the name is quoted as soon as one of its parts fails the check
            boolean quote = !writer.sheet.isQuotedFirst(f, sheetRef.values[0]);

            for(int i = 1; i < sheetRef.values.length && !quote; ++i) {
               quote = !writer.sheet.isQuotedRest(f, sheetRef.values[i]);
            }

            if(quote) {
               builder.append('\'');
            }

            builder.append(sheetRef);
            if(quote) {
               builder.append('\'');
            }

            builder.append('!');
         }

         if(this.defName.textName == null) {
            // A name without text falls back to the same formatRef output used above.
            builder.append(com.mirafen.formula.CellRange.formatRef((short)4, writer.source.getBookIndex(), writer.context.sheetCode));
         } else {
            builder.append(this.defName.textName.value);
         }
      }
   }

   @Override
   public void serialize(com.mirafen.formula.RecordBuffer p1) {
      // A missing name is written as index -1 after the opcode.
      if(this.defName == null) {
         p1.writeRefShort(this.opcode);
         p1.writeShort(-1);
      } else {
         p1.writeRefShort(this.opcode);
         p1.writeShort(this.defName.getIndex());
      }
   }
}
