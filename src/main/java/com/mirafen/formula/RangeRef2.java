/*
 * Points at columns startCol to endCol of a Hyperlink store; compare requires the very same store
 * instance. invalidate marks the base, then the two end entries, the whole store (startCol -2) or
 * the owner's recalcPending flag.
 */
package com.mirafen.formula;

public class RangeRef2 extends FlagCell
{

  Hyperlink store;
  short      startCol;
  short      endCol;

  public com.mirafen.collation.CellArray newInstance(com.mirafen.collation.CopyInfo nr)
    {
        return new RangeRef2();
    }


  public int compare(com.mirafen.collation.CopyableValue jj)
    {
        RangeRef2 rr = (RangeRef2)jj;
        return store == rr.store &&
               startCol == rr.startCol &&
               endCol == rr.endCol ? 0 : 1;
    }


  public void copy(com.mirafen.collation.CopyableValue jj, com.mirafen.collation.CopyInfo nr)
  {
    RangeRef2 rr = (RangeRef2)jj;
    store = rr.store;
    startCol = rr.startCol;
    endCol = rr.endCol;
  }


  public void refresh()
  {
    // Enabled state follows store.hasFlagged for the two columns.
    setEnabled(store.hasFlagged(startCol, endCol));
  }


  RangeRef2()
  {
  }


  RangeRef2(Hyperlink store, int startCol, int endCol)
  {
    this.store = store;
    this.startCol = (short)startCol;
    this.endCol = (short)endCol;
  }


  public void invalidate()
    {
      super.invalidate();
        // Only the entries at startCol and endCol are invalidated, not those between.
        if (startCol >= 0)
        {
          store.entryAt(startCol).invalidate();
          if (endCol > startCol)
          {
            store.entryAt(endCol).invalidate();
          }
        }
        else if (startCol == -2)
        {
          store.invalidate();
        }
        else
        {
          store.owner.recalcPending = true;
        }
    }


}
