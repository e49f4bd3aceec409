/*
 * A formula constant: text is held in text when valueType is 2, and every other kind is held in
 * number. It is built either from an opcode or from a Cell, whose kind chooses the opcode. execute
 * pushes the constant, writeTo renders it quoted or formatted, and serialize picks the record form
 * by opcode.
 */
package com.mirafen.formula;

public class Literal extends com.mirafen.formula.Token {

   public byte valueType;
   public double number;
   public char[] text;


   @Override
   public com.mirafen.formula.Token withContext(com.mirafen.biff.CopyContext p) {
      Literal copy = new Literal(this.getOpcodeValue(), this.getArgument());
      copy.number = this.number;
      // The copy is given the same text array reference.
      copy.text = this.text;
      copy.valueType = this.valueType;
      return copy;
   }

   @Override
   public boolean sameAs(com.mirafen.formula.Token p1) {
      if(!super.sameAs(p1)) {
         return false;
      } else {
         Literal other = (Literal)p1;
         if(this.valueType != other.valueType) {
            return false;
         } else if(this.valueType == 2) {
            if(this.text.length != other.text.length) {
               return false;
            } else {
               int i = this.text.length;

               do {
                  if(--i < 0) {
                     return true;
                  }
               } while(this.text[i] == other.text[i]);

               return false;
            }
         } else {
            // Every non-text kind is compared by its number.
            return this.number != other.number?false:true;
         }
      }
   }

   @Override
   public void execute(com.mirafen.formula.FormulaEvaluator eval) {
      eval.currentOp = this.next;
      com.mirafen.formula.CellRange result = eval.nextCell();
      result.type = this.valueType;
      if(result.type != 2) {
         result.value = this.number;
      } else {
         result.setLength(this.text.length).assign(this.text);
      }

      eval.currentOp = this.next;
   }

   @Override
   public void hashInto(com.mirafen.formula.FormulaCell p1) {
      super.hashInto(p1);
      if(this.valueType == 2) {
         for(int i = this.text.length; i-- > 0; p1.mixHash(this.text[i])) {
            ;
         }
      } else {
         // Numbers are hashed through an int cast, so 1.2 and 1.7 mix the same value; sameAs still
         // tells them apart.
         p1.mixHash((int)this.number);
      }

   }

   public Literal(short type, int intValue) {
      super(type, intValue);
   }

   public Literal(com.mirafen.collation.Cell copy, int argCount) {
      // The opcode follows the cell's kind: numeric 31, text 23, boolean 29, error 28, and 22 for
      // anything else.
      super(copy.isNumeric()?(short)31:(short)(copy.isText()?23:(copy.isBoolean()?29:(copy.isError()?28:22))), argCount);
      this.valueType = copy.type;
      if(this.valueType == 2) {
         this.text = copy.text.copyChars();
      } else {
         this.number = copy.value;
      }

   }

   @Override
   public void writeTo(com.mirafen.formula.FormulaWriter writer) {
      // The writer's shared scratch cell is filled with this constant so that its type checks and
      // formatting can be reused.
      com.mirafen.collation.Cell valueBuffer = writer.buffer;
      if(this.valueType != 2) {
         valueBuffer.type = this.valueType;
         valueBuffer.value = this.number;
      } else {
         valueBuffer.setLength(this.text.length).assign(this.text);
      }

      boolean isText = valueBuffer.isText();
      com.mirafen.collation.StringSink builder = writer.outputs[++writer.index];
      if(isText) {
         builder.append('\"');

         // embedded quotes are doubled
         for(int i = 0; i < valueBuffer.text.length; ++i) {
            char c = valueBuffer.text.chars[i];
            if(c == '\"') {
               builder.append('\"');
            }

            builder.append(c);
         }

         builder.append('\"');
      } else if((writer.flags & 262144) != 0) {
         builder.append('#');
         builder.append('#');
         builder.append(this.number);
      } else {
         // Otherwise the value is formatted through the cell using the host and the writer's parse
         // context.
         valueBuffer.format(builder, writer.sheet.host, writer.context);
      }

   }

   @Override
   public void serialize(com.mirafen.formula.RecordBuffer p1) {
      switch(this.getOpcodeValue()) {
      case 23:
         p1.writeRefShort((short)23);
         p1.writeString(this.text, false);
         break;
      case 28:
         p1.writeRefShort((short)28);
         p1.writeByte(com.mirafen.collation.Cell.errorCodeOf((short)((int)this.number)));
         break;
      case 29:
         p1.writeRefShort((short)29);
         // Any nonzero number is written as 1.
         p1.writeByte(this.number == 0.0D?0:1);
         break;
      case 31:
         // A number equal to its low 16 bits uses the short opcode 30 form. 42.0 gives 42 and
         // takes that form, while 2.5 gives 2, 70000 gives 4464 and -1 gives 65535, so all three
         // are written as a double under 31.
         int intNumber = (int)this.number & '\uffff';
         if((double)intNumber == this.number) {
            p1.writeRefShort((short)30);
            p1.writeUShort(intNumber);
         } else {
            p1.writeRefShort((short)31);
            p1.writeDouble(this.number);
         }
      }

   }
}
