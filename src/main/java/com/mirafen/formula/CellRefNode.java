/*
 * Represents a reference to a defined name, either directly or through a plugin reference tied to
 * a range store, and carries it through copying, evaluation, text output and binary output.
 * withContext rebinds the store, then picks a name or plugin reference that fits the destination
 * workbook, defining a name there when none exists. execute and advance share one rule for
 * choosing the sheet a name's formula runs on. When no formula can run, execute defers to a
 * function or pushes an error. Every method decides which field is in use by whether plugin is
 * null.
 */
package com.mirafen.formula;

import com.mirafen.CellException;
import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.StringSink;

public class CellRefNode extends RefToken {
   public DefinedName name;
   public PluginRef plugin; 
  
   @Override
    public Token withContext(CopyContext j) {
      // The rebound store is what the checks below compare against the destination workbook, while
      // the token's own ref still points at the old store.
      RangeRef2 range2 = resolveRef(j);     
      DefinedName range3 = null;
      PluginRef plugin3 = null;
      
      Workbook workbook3 = j.getWorkbook();
      // Without a destination workbook the name and plugin reference are kept unchanged.
      if (workbook3 == null) {
         range3 = name;
         plugin3 = plugin;
      } else if (range2.store.sheet == workbook3) {
         if (plugin == null) {
            range3 = FunctionNode.resolve(this.name, j);
         } else if (name != null && name.getWorkbook() == workbook3)
            range3 = name;
         else {
            // A plugin reference with a sheet index is looked up by qualified text: index 1 on a
            // sheet named Data with class Rate gives Data!Rate.
            String name2 = plugin.className;
            if (plugin.index >= 0)
               name2 = ref.store.nameOf(plugin.index) + '!' + name2;
            range3 = workbook3.findSheetByIndex(name2);
            
            // When the lookup fails, a name with that text is defined and looked up again, and a
            // CellException from the definition surfaces as an IllegalStateException.
            if (range3 == null) {
               try {
                  workbook3.defineName(null, null, 0, 0, name2, null, workbook3.getOptions().context(536870912), true);
                  range3 = workbook3.findSheetByIndex(name2);
               } catch (CellException e) {
                  throw new IllegalStateException(e);
               }
            }
         }
      } else if (plugin == null)
         plugin3 = range2.store.createPluginRef(workbook3.getOptions(), name.getName(),
                  name.sheet != null ? name.sheet.getSheetIndex() : -1);
      else if (range2.store != ref.store) {
         // Here the store sits in another workbook and a plugin reference exists. The sheet index
         // is translated through its name: the old store names the sheet, and that name's index in
         // the new store is used, while -1 passes through.
         int sheet = plugin.index;
         if (sheet != -1)
            sheet = range2.store.indexOf(ref.store.nameOf(sheet));
         plugin3 = range2.store.createPluginRef(workbook3.getOptions(),
                  plugin.className, sheet);
      } else
         plugin3 = plugin;           
      return new CellRefNode(range2, range3, plugin3, getOpcodeValue(), getArgument());     
   }
   
   /**
    *
    * {@inheritDoc}
    */
   @Override
    public boolean sameAs(Token p) {
     if (!super.sameAs(p)) return false;
     CellRefNode a = (CellRefNode) p;
     // Plugin references compare by identity, and without one both tokens must lack a plugin and
     // share the same name object.
     return plugin == null ? a.plugin == null && name == a.name : plugin == a.plugin;
  }

  @Override
    public boolean isVolatile() {
      return true;
   }

             
   @Override
    public void execute(FormulaEvaluator z) throws InterruptedException {
      // The continuation is set first, so every branch below resumes at the following token.
      z.currentOp = next;
      
      final Hyperlink range = ref.store;
      boolean r1c1 = plugin != null;
      // With a plugin reference, the sheet index and the name come from it; otherwise they come
      // from the name's own scope.
      int sheet = r1c1 ? plugin.index : name.getScopeIndex();
         
      DefinedName range2 = r1c1 ? plugin.loaded : name; 
      
      //name may be undefined
      if (range2 != null && range2.getFormula() != null && !z.isPending(range2)) {
         // A valid store pushes the plugin's class name as an operand instead of evaluating the
         // formula.
         if (range.valid)
            z.nextCell().addOperand(plugin.className);
         else {
              Workbook source = range.sheet;
              Sheet2 target = z.book;
              // A non-negative sheet index picks that sheet of the store's workbook. Without one,
              // sheet 0 is used when that workbook differs from the evaluator's sheet, otherwise
              // the evaluator's book.
              if (sheet >= 0) 
                 target = source.getSheetAt(sheet);
              else if (source != z.getSheet()) 
                 target = source.getSheetAt(0);
              z.evaluateEntry(range2, target, isValueToken());
         }
         
      } else {
         // No runnable formula, or one already pending: a valid store defers to the plugin's
         // loader or pushes error 3, and an invalid store pushes error 5.
         if (range.valid) {
            AnalysisFunction f = plugin.loader;
            if (f != null) 
               z.nextCell().setDeferred(f);
            else
               z.pushError((short) 3);         
         } else
            z.pushError((short) 5);         
      }
    }

   /** {@inheritDoc}. */
   @Override
    public int getFlags() {
      int f = super.getFlags() | 0x100;

      final Hyperlink ref2 = ref.store;

      if (ref2.valid) {
         AnalysisFunction plugin2 = plugin.loader;
         if (plugin2 != null)
            f |= plugin2.getFlags();
      }
      return f;
   }

   @Override
    public void hashInto(FormulaCell f) {
      super.hashInto(f);
      // Mixes in the same object that sameAs compares, so tokens sameAs matches also hash alike.
      f.mixHash((plugin == null ? name : plugin).hashCode());      
    }

   /** {@inheritDoc} */
   @Override
    public void advance(FormulaEvaluator z) {
      z.nextOp = next;

      Hyperlink range = ref.store;
      // Only an invalid store does work here.
      if (!range.valid) {
         boolean r1c1 = plugin != null;
         int sheet = r1c1 ? plugin.index : name.getScopeIndex();
         DefinedName range2 = r1c1 ? plugin.loaded : name;
         if (range2 != null) {
            // Uses the same sheet choice as execute, while a name that cannot run yet raises
            // maxPriority to its own priority instead.
            if (range2.getFormula() != null && !z.isPending(range2)) {
               Workbook source = range.sheet;
               Sheet2 target = z.book;
               if (sheet >= 0)
                  target = source.getSheetAt(sheet);
               else if (source != z.getSheet())
                  target = source.getSheetAt(0);
               z.evaluateEntry(range2, target, isValueToken());
            } else if (range2.getPriority() > z.maxPriority)
               z.maxPriority = range2.getPriority();
         }
      }
   }

   /** {@inheritDoc}. */
   @Override
    public boolean needsRecalc(CopyContext j) {
      // && binds tighter than ||, so the null check guards only the current-sheet comparison, and
      // the whole result still requires a local context.
      return j.isLocal() && (j.getCurrentSheet() != null && ref.store.sheet == j.getCurrentSheet().workbook || ref.store.sheet == j.getWorkbook());
    }

    /** {@inheritDoc}. */
   @Override
    public void release() {
      super.release();
      // Only the field in use is released: the plugin reference when present, otherwise the name.
      if (plugin != null)
         plugin.release();
      else if (name != null) name.release();
   }

   /**
    * Creates a CellRefNode.
    * @param store2 range store
    * @param range4 name to be used
    * @param plugin2 plugin reference
    * @param op1 operator/token type
    * @param op2 token argument
    */
      public CellRefNode(Hyperlink store2, DefinedName range4, PluginRef plugin2,
              short op1, int op2) {
         this(store2.owner.createRange(store2, -2,-2), range4, plugin2, op1, op2);
      }

      /**
       * Creates a CellRefNode.
       * @param store2 range reference
       * @param range4 name to be used
       * @param plugin2 plugin reference
       * @param op1 operator/token type
       * @param op2 token argument
       */
      public CellRefNode(RangeRef2 store2, DefinedName range4, PluginRef plugin2,
                                         short op1, int op2) {
         super(store2, op1, op2);
         this.name = range4;
         this.plugin = plugin2;
      }

      @Override
      public void writeTo(FormulaWriter bp) {
         // The slot after the current index is claimed up front, and in the valid-store branch the
         // index is moved onto it so the name text lands there.
         StringSink out = bp.outputs[bp.index + 1];         
         boolean r1c1 = plugin != null;
         
         DefinedName range2 = r1c1 ? plugin.loaded : name;
         if (!ref.store.valid) {
            int sheet = r1c1 ? plugin.index : name.getScopeIndex();
               
            // An invalid store gets a sheet prefix, none for a negative index, and the workbook
            // prefix is dropped when a sheet is known and the store belongs to the workbook being
            // written.
            String sheet2 = sheet < 0 ? null : r1c1 ? ref.store.nameOf(sheet) :
               name.getWorkbook().getSheet(sheet).getTitle();
            //no workbook prefix if the sheet belongs to the written workbook
            writeRef(bp, sheet2 != null && ref.store.sheet == bp.source ? null : ref.store.getBookName(), sheet2, null);
         } else
            bp.index++;        
         
         if (r1c1)         
            out.append(plugin.className);         
         else
            out.append(name.getName());         
      }

     @Override
      public void serialize(RecordBuffer buffer) {
        boolean r1c1 = plugin != null;
        // Name indexes are written one-based, so index 0 is stored as 1.
        int index = 1 + (r1c1 ? plugin.getIndex() : name.getIndex());
        if (buffer.extended) {
           super.serialize(buffer);
           buffer.writeShort(index);
           buffer.writeShort(0);           
        } else {
           Hyperlink store = this.ref.store;
           // The sheet index is one-based too and is negated when the store belongs to the
           // buffer's pool, so index 0 becomes -1.
           int sheet = store.getIndex() + 1;
           if (store.sheet == buffer.pool)
              sheet = -sheet;
           buffer.writeRefIndexEx(getOpcodeValue());           
           buffer.writeUShort(sheet);
           buffer.writeZeros(8);
           buffer.writeUShort(index);
           buffer.writeZeros(12);
        }        
     }

         
   }
