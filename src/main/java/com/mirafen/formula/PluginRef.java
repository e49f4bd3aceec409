/*
 * Refers by name to an add-in function or to a defined name in a linked workbook. init records the
 * name, index and active flag and calls loadClass, which fills loader when the Hyperlink chain is
 * valid and loaded otherwise. Copies keep name, index and active, drop loaded and carry extra
 * over, resolved for a CopyContext.
 */
package com.mirafen.formula;

import com.mirafen.biff.CopyContext;
import com.mirafen.biff.DefinedName;
import com.mirafen.biff.Sheet2;
import com.mirafen.biff.Workbook;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CollationSource;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;

class PluginRef extends FlagCell
{
	CalcEngine     owner;
	boolean        active;
	String         className;
	DefinedName     loaded;
	FormulaCell           extra;
	AnalysisFunction loader;
	int            index;


	void init(CollationSource doc, String aName, int index, boolean create, Hyperlink store)
	{
		this.className = aName;
		this.active = create;
		this.index = index;
		loadClass(doc, store, false);
	}


  void loadClass(CollationSource source, Hyperlink chain, boolean withSheet)
  {
    // look the function up; if it is missing, instantiate its class once and try again
    if ( chain.valid )
    {

      // At most two lookups: after a miss the class is instantiated once by reflection and looked
      // up again; chain.dirty is set first, so this chain never repeats the attempt, and any
      // Throwable stops it with loader null.
      int tries = 1;
      while (tries <= 2 &&
             (loader = AnalysisFunction.lookup(SortedRangeIndex.forSheet(source), className, source)) == null)
      {
        if ( chain.dirty )
        {
          break;
        }
        else
        {
          try
          {
            chain.dirty = true;
            Class.forName(className).newInstance();
            tries++;
          }
          catch (Throwable th)
          {
            break;
          }
        }
      }
      return;
    }
    loaded = null;
    Workbook src = chain.sheet;
    if (src != null)
    {
      Sheet2 srcSheet = null;
      if (index >= 0)
      {
        if (withSheet)
        {
          LinkText store = chain.entryAt(index);
          // Maps index through the chain's entry to a sheet index, overwriting the field; a
          // missing entry or negative sheet index gives -1.
          if (store != null && (index = store.getSheetIndex()) >= 0)
          {
            ;
          }
          else
          {
            index = -1;
          }
        }
        if (index >= 0)
        {
          srcSheet = src.getSheetForce(index);
        }
      }
      // srcSheet stays null when no sheet index applies.
      loaded = src.findRef(className, srcSheet);
    }
  }


  public CellArray newInstance(CopyInfo je)
  {
    CalcEngine fs;
    if (je instanceof CopyContext)
    {
      CopyContext pe = (CopyContext)je;
      fs = (CalcEngine)pe.getTargetBook().getCalcEngine();
    }
    else
    {
      fs = owner;
    }
    return new PluginRef(fs);
  }


  public int compare(CopyableValue jj)
  {
    PluginRef pr = (PluginRef)jj;
    // 0 means equal and 1 unequal; no ordering is implied.
    return owner.host.sameString(className, pr.className)
           &&
           active == pr.active &&
           index == pr.index
           ? 0 : 1;
  }


  public void copy(CopyableValue jj, CopyInfo je)
  {
    PluginRef pr = (PluginRef)jj;
    active = pr.active;
    loaded = null;
    className = pr.className;
    index = pr.index;
    if (je instanceof CopyContext)
    {
      extra = pr.extra == null ? null : (FormulaCell)pr.extra.resolveFor((CopyContext)je);
    }
    else
    {
      extra = pr.extra;
    }
  }


	public int hashCode()
  {
    int res = 0;
    if (className != null)
    {
      int size = className.length();
      for (int i = 0; i < size; i++)
      {
        // Upper-casing each character makes names that differ only in case hash alike.
        res = 31 * res + (Character.toUpperCase(className.charAt(i)));
      }
    }
    return res;
  }


  PluginRef(CalcEngine doc)
  {
    owner = doc;
    index = -1;
  }


}
