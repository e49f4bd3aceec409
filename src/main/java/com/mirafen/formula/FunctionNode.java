/*
 * Calls a defined name from a formula, either by evaluating the name's formula or by running an
 * analysis function registered under the name. resolve maps a name onto the workbook a formula is
 * copied into, defining it there when missing; withContext and CellRefNode both use it. At
 * evaluation, four conditional-aggregate names are always served by analysis functions, which are
 * registered on first use. Other names are queued when they have a formula not already pending;
 * otherwise an error is pushed along with any function found by that name.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CollationSource;

/**
 * Token referencing a defined name; evaluates the name's formula or the
 * analysis function it names.
 */
public class FunctionNode extends Token {
   /**
    * Resolves a name record for the given copy context, creating the name
    * in the target workbook when it does not exist there.
    *
    * @param name name from original source
    * @param context current context
    *
    * @return modified name (may be the same)
    */
   static DefinedName resolve(DefinedName name, CopyContext context) {
      // A remote context takes the name at the same index in its workbook, and a context that is
      // not copying keeps the name as it is.
      if (context.isRemote())
         return context.getWorkbook().getNameAt(name.getIndex());
         
      else if (!context.isCopying())
         return name;
      
      String text = name.getName();
      
      Workbook store = context.isLocal() ? context.getWorkbook()
               : context.getSourceSheet().getWorkbook();
      // The name is looked up by text in the source sheet's scope first, then through
      // findSheetByIndex.
      DefinedName existing = store.findName(text, context.getSourceSheet());
      if (existing == null)
         existing = store.findSheetByIndex(text);

      if (existing == null) {
         // The context state is saved around the definition and restored on both the normal and
         // the failing path.
         boolean state = context.saveState();
         try {
            store.defineName(null, null, 0, 0, text, null, store.getOptions().context(536870912), true);
            existing = store.findSheetByIndex(text);
            // restoreState receives whether the original name was scoped to the target sheet, and
            // when it returns true the new name is scoped to the source sheet.
            if (context.restoreState(name.sheet == context.getTargetSheet()))
              existing.sheet = context.getSourceSheet();
            // The name's value, when present, is copied for the context rather than shared.
            if (name.value != null) 
               existing.value = name.value.copyFor(context);
         } catch (CellException e) {
            context.restoreState(state);
            throw new IllegalStateException(e);
         }
         context.restoreState(state);         
         return existing;
      } else
         return existing;
   }

   /** Name record to be called. */
    public DefinedName name;

   @Override
    public Token withContext(CopyContext j) {
      return new FunctionNode(resolve(name, j), getOpcodeValue(), getArgument());
   }

   @Override
   public boolean sameAs(Token p) {
      if (!super.sameAs(p)) return false;
      FunctionNode nr = (FunctionNode) p;
      return name == nr.name;
   }

   /**
    * Evaluates the name.
    * @param z evaluation context
    */
   @Override
   public void execute(FormulaEvaluator z) throws InterruptedException {
      z.currentOp = next;      
      DefinedName range = name; 
      String text = range.getName();

      if (text.equalsIgnoreCase("BoundsCheck.IPM.RAWR.LOAD.ON")) {
         int i = 0;
         i++;
      }
      // Matched case-insensitively, with or without the _xlfn. prefix. A missing function is
      // created, initialized and registered so later lookups find it, then deferred on the next
      // cell.
      if (text.equalsIgnoreCase("SUMIFS") || text.equalsIgnoreCase("_xlfn.SUMIFS")) {
         AnalysisFunction fn = findFunction(z, "SumIFS");
         if (fn == null) {
            fn = new SumIfsFunction((byte)0, "SumIFS", 1073742169,3,255) ;
            fn.initialize();
            fn.register();
         }
         z.nextCell().setDeferred(fn);

      } else if (text.equalsIgnoreCase("AVERAGEIF") || text.equalsIgnoreCase("_xlfn.AVERAGEIF")) {
         AnalysisFunction fn = findFunction(z, "AverageIF");
         if (fn == null) {
            fn = new AverageIfFunction((byte)0, "AverageIF", 1073742168,2,3) ;
            fn.initialize();
            fn.register();
         }
         z.nextCell().setDeferred(fn);
      
      } else if (text.equalsIgnoreCase("AVERAGEIFS") || text.equalsIgnoreCase("_xlfn.AVERAGEIFS")) {
         AnalysisFunction fn = findFunction(z, "AverageIFS");
         if (fn == null) {
            fn = new AverageIfsFunction((byte)0, "AverageIFS", 1073742168,3,255) ;
            fn.initialize();
            fn.register();
         }
         z.nextCell().setDeferred(fn);
      
      } else if (text.equalsIgnoreCase("COUNTIFS") || text.equalsIgnoreCase("_xlfn.COUNTIFS")) {
         AnalysisFunction fn = findFunction(z, "CountIFS");
         if (fn == null) {
            fn = new CountIfsFunction((byte)0, "CountIFS", 1073742170,2,255) ;
            fn.initialize();
            fn.register();
         }
         z.nextCell().setDeferred(fn);

      } else if (!z.isPending(range) && range.getFormula() != null) {
         //queue
         z.evaluateEntry(range, z.book, isValueToken());
      } else {
         // The error is pushed first, and a function found under the name's text is then deferred
         // on the following cell.
         z.pushError((short) 5);
         addNameFunction(z, range);      
      }
   }

   private void addNameFunction(FormulaEvaluator z, DefinedName name) {
      final CollationSource collation = z.context.host;
      SortedRangeIndex x = SortedRangeIndex.forSheet(collation);
      AnalysisFunction f = AnalysisFunction.lookup(x, name.getName(), collation);
      if (f != null)
         z.nextCell().setDeferred(f);
   }

   private AnalysisFunction findFunction(FormulaEvaluator z, String name) {
      final CollationSource collation = z.context.host;
      SortedRangeIndex x = SortedRangeIndex.forSheet(collation);
      return AnalysisFunction.lookup(x, name, collation);      
   }

   @Override
    public int getFlags() {
     return 256;
   }

   @Override
    public int getOperandLow() {
      int low = super.getOperandLow();
      // Raises the low bound from 0 to 1 for a visible name that has a following token and whose
      // preceding opcode is 17.
      if (low == 0 && next != null && name != null && name.isVisible() && getPrevOpcode() == 17)
         low++;
      return low;
   }

   @Override
    public void hashInto(FormulaCell f) {
      super.hashInto(f);
      f.mixHash(name.hashCode());   
   }

   @Override
    public boolean isVolatile() {
      return true;
   }

   /** {@inheritDoc} */
   @Override
    public void advance(FormulaEvaluator z) {      
      z.nextOp = next;
      DefinedName range = name;
      if (range.getFormula() != null && !z.isPending(range))
         z.evaluateEntry(range, z.book, isValueToken());
      else if (range.getPriority() > z.maxPriority) {
         z.maxPriority = range.getPriority();
         // A priority of 65535 is replaced by the evaluator's default priority.
         if (z.maxPriority == 65535)
            z.maxPriority = z.defaultPriority;
      }
   }

   @Override
    public boolean needsRecalc(CopyContext j) {
      // Only local copy contexts need recalculation.
      return j.isLocal();
   }

   @Override
    public void release() {
      name.release();
   }

   /**
    * Creates a FunctionNode.
    * @param name name to evaluate
    * @param opcode opcode
    * @param firstRun position
    */
   public FunctionNode(DefinedName name, short opcode, int firstRun) {
      super(opcode, firstRun);
      this.name = name;
   }

   @Override
    public void writeTo(FormulaWriter bp) {
      // The index is advanced before the name text is appended.
      bp.outputs[++bp.index].append(name.getName());
   }

   @Override
    public void serialize(RecordBuffer buffer) {
      buffer.writeRefIndexEx(getOpcodeValue());
      // Writes a one-based name index and a zero short, plus ten zero bytes in the non-extended
      // layout.
      buffer.writeShort(1 + name.getIndex());
      buffer.writeShort(0);
      if (!buffer.extended)
         buffer.writeZeros(10);
   }

}
