/*
 * Holds an Excel table structured reference, such as Sales[[#Headers],[Qty]], on top of an area
 * range record that supplies evaluation, hashing and flags. Besides the range, it keeps a table
 * id, an area selector, a kind selector and two column indexes. withContext copies these onto a
 * rebound reference. writeTo resolves the table and column names to render the bracketed text, and
 * serialize writes the table fields in binary form.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.TableDefinition;
import com.mirafen.biff.TableResolver;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

/**
 * A reference string node from an Excel Table.
 * <p>
 * It is used to address things like <code>[Last Name]</code> within 
 * a <code>TABLE1[[#This Row],[Last Name]]</code> type formula.
 */
public class StructuredRefNode extends CellFormulaRangeRecord {
   int tableId;
   /**
    * Area 0 selects no column, 2 a column range, and any other value a single column.
    */
   int area;
   /**
    * Kind picks the item prefix writeTo emits: 1 #ALL, 2 #Headers, 6 #Headers and #Data, 8
    * #Totals, 12 #Data and #Totals, 0 and 4 none, and 16 or any other value #This Row.
    */
   int kind;
   int column1;
   int column2;

   public StructuredRefNode(RangeRef2 formula,
                            int tableId,
                            int area,
                            int kind,
                            int column1,
                            int column2,
                            int firstRow,
                            int firstColumn,
                            int lastRow,
                            int lastColumn,
                            boolean lastColumnRelative,
                            boolean columnRelative,
                            boolean lastRowRelative,
                            boolean rowRelative,
                            short op1,
                            int op2)
            {
      super(formula, firstRow, firstColumn, lastRow, lastColumn, lastColumnRelative, columnRelative, lastRowRelative, rowRelative, op1, op2);
      this.tableId = tableId;
      this.area = area;
      this.kind = kind;
      this.column1 = column1;
      this.column2 = column2;
   }

   @Override
    public Token withContext(CopyContext context) {
      RangeRef2 target = resolveRef(context);
      
      return new StructuredRefNode(target, tableId, area, kind, column1, column2, firstRow, firstColumn, lastRow, lastColumn, 
            lastColumnRelative, columnRelative, lastRowRelative, rowRelative, getOpcodeValue(), getArgument());     
   }

   @Override
    public void writeTo(FormulaWriter bp) {
      StringSink out = bp.outputs[++bp.index];      
      Workbook store = getRefTarget();
      TableResolver tables = new TableResolver(store);
      TableDefinition tableDef = tables.getTable(tableId);
      String tableName = tableDef.getName();
      String column1Value = tables.columnName(tableDef, this.column1);
      String column2Value = tables.columnName(tableDef, this.column2);
      
      String areaText = "";
      // With area 2 and columns Qty and Price this gives [Qty]:[Price], and with any other area
      // only [Qty].
      String selectionRange = area == 2 ? "[" + column1Value + "]:[" + column2Value + "]" : "[" + column1Value + "]";
      
      // For example, kind 2, area 1, column Qty and table Sales render Sales[[#Headers],[Qty]],
      // while kind 0 with area 0 renders Sales[].
      switch (kind) {
         case 0:
         case 4:
            areaText = area == 0 ? "" : selectionRange;
            break;
         case 1:
            areaText = "[#ALL]," + selectionRange;
            break;
         case 2:
            if (area == 0)
               areaText = "[#Headers]";
            else
               areaText = "[#Headers]," + selectionRange;
            break;
         case 6:
            areaText = "[#Headers],[#Data]," + selectionRange;
            break;
         case 8:
            if (area == 0)
               areaText = "[#Totals]";
            else
               areaText = "[#Totals]," + selectionRange;
            break;
         case 12:
            areaText = "[#Data],[#Totals]," + selectionRange;
            break;
         case 16:
         default:
            areaText = "[#This Row]," + selectionRange; 
            break;
      }
      out.append(tableName + "[" + areaText + "]");
      tables.close();
   }
   
@Override
public void serialize(RecordBuffer buffer) {
	int externSheet = ref.getIndex();

	int flags = 0;
	
	int col1RelClr = (flags & 1) != 0 ? 1 : 0;
	int col2RelClr = (flags & 2) != 0 ? 1 : 0;
	int rowRelLoc1 = flags >> 2 & 3;
	int rowRelxLoc1 = (flags & 0x10) != 0 ? 1 : 0;
	int rowRelxLoc2 = (flags & 0x20) != 0 ? 1 : 0;
	// Kind sits above the two low bits used by area, so kind 2 with area 1 gives 9.
	int area_kind = (kind << 2) | area;
	
	buffer.writeUShort(0x1918);
	buffer.writeUShort(externSheet);		
	buffer.writeByte(area_kind);			
	buffer.writeByte(flags);			
	buffer.writeRefIndex(tableId);	
	buffer.writeUShort(column1);	
	buffer.writeUShort(column2);	
}


   @Override
    public boolean sameAs(Token p) {
      if (!super.sameAs(p)) return false;
      StructuredRefNode s = (StructuredRefNode) p;
      return tableId == s.tableId && area == s.area && kind == s.kind && column1 == s.column1 && column2 == s.column2;
   }

   @Override
    public void execute(FormulaEvaluator z) throws InterruptedException {
      super.execute(z);
   }

   @Override
    public void attach(CalcEngine h) {
      super.attach(h);
   }

   @Override
    public int getFlags() {
      return super.getFlags();
   }

   /**
    * Hashing covers only the range part, so nodes differing only in table fields hash alike while
    * sameAs still tells them apart.
    */
   @Override
    public void hashInto(FormulaCell f) {
      super.hashInto(f);
   }

   @Override
    public void advance(FormulaEvaluator z) throws InterruptedException {
      super.advance(z);
   }

   @Override
    public void setOpcodeType(short s) {
      super.setOpcodeType(s);
   }

   @Override
   RangeRef2 getRangeRef() {
      return ref;
   }

   @Override
   boolean isTableRef() {
      return true;
   }

   @Override
    public boolean isAreaOperand() {
      return true;
   }

   @Override
    public boolean isReference() {
      return true;
   }

   /**
    * Replaces the reference that getRangeRef returns.
    */
   @Override
   void bind(RangeRef2 ref) {
      this.ref = ref;
   }
      
	}
