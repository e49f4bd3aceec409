/*
 * Holds an ordered list of conditional rules together with the sheet rectangles they apply to.
 * Each rectangle is a RuleArea held in the RuleRangeList. setArea merges a new rectangle with
 * areas that touch or overlap it, and insertRange cuts a rectangle out of the areas. Both find
 * those areas through RuleIterator, which scans the sheet's cell grid for areas owned by this set.
 * Copying clones the rules and then the ranges. Two sets compare equal when their first three
 * rules match. The recalc flag is set when a formula rule (type 2) is added.
 */
package com.mirafen.biff;

import java.util.Iterator;

import com.mirafen.collation.AbstractArray;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.SpatialIndex;

public class ConditionalRuleSet extends AbstractArray  {
	
	/**
	 * Array of rule sets; it can fold equal sets into one.
	 */
	public static class ConditionalRuleSetArray extends NestedArray {
    	
		private ConditionalRuleSet[] items;
		
    	@Override
    	protected void setItems(Object[] items) {
			super.setItems(items);
			this.items = (ConditionalRuleSet[])items;
		}
		
		protected ConditionalRuleSet getItem(int row) {
			
			return items[row];
			
		}
		
		/**
		 * Merges the ranges of equal rule sets into the first of them.
		 */
		protected void mergeDuplicates() {
			
			// size() is read again on every pass because remove shrinks the array. For each set,
			// every later equal set hands its ranges to it and is removed. j-- then revisits the
			// index the next set moved into. For example, in [A, B, A2], where A2 equals A, A2 is
			// merged into A and the array becomes [A, B].
			for (int i = 0; i < size(); i++) {
				
				ConditionalRuleSet pTree = getItem(i);
				
				boolean found = false;
				
				for (int j = i+1; j < size(); j++) {
					
					ConditionalRuleSet pTree2 = getItem(j);
					
					if (pTree.equals(pTree2)) {
						
						// The ranges are copied before removeRanges cuts them out of pTree2.
						Region regions = new Region (
								pTree2.ranges);
						
						pTree2.removeRanges(regions);
						
	        			remove(j, 1);
	    				j--;
	    				
						pTree.replaceRanges(regions);
						found = true;
						
					}
					
				}

				if (found) {
					
					pTree.ranges.normalize();
					
				}
				
			}
			
		}

    	public ConditionalRuleSetArray() {
    		super(ConditionalRuleSet.class);
    		
    	}
    	
    	@Override
    	public CellArray newInstance(CopyInfo binding) {
    		
    		return new ConditionalRuleSetArray();
    		
    	}
    	
    }
	
	/**
	 * Walks the sheet's areas that belong to this rule set.
	 */
	private class RuleIterator {

		/**
		 * Cursor over every RuleArea in the sheet grid; close releases it.
		 */
		private final SpatialIndex.Result cursor;
		
		private RuleArea nextRect;

		/**
		 * Skips areas that belong to other rule sets.
		 */
		private RuleArea findNext() {
			
			while (cursor.hasNext()) {
				
				RuleArea next = (RuleArea)cursor.next();
				
				if (next.getOwner() != ConditionalRuleSet.this)
					continue;

				return next;
				
			}
			
			return null;
			
		}

		protected boolean hasNext() {

			return (nextRect != null);

		}

		/**
		 * Returns the area fetched ahead and fetches the next one; returns null once the cursor is
		 * exhausted, so callers check hasNext first.
		 */
		protected RuleArea next() {
			
			RuleArea returnValue = nextRect;
			
			nextRect = findNext();

			return returnValue;
			
			
		}

		
		protected void close() {

			cursor.close();
			
		}

		RuleIterator() {
		
			// The span covers rows 0 to 1048575 and columns 0 to 16383, the same limits setArea
			// clamps to.
			cursor = owner.
			cellGrid.spanOf(RuleArea.TYPE, 0, 0, 1048575, 16383);
			
			nextRect = findNext();
	
		}
		
	}

	/**
	 * One rectangle of this set registered on the sheet. Its copy hooks decide what a copy does,
	 * depending on whether the target is the same sheet.
	 */
	private class RuleArea extends SheetRegion {

		private ConditionalRuleSet getOwner() {
			
			return ConditionalRuleSet.this;
			
		}

	
		/**
		 * On the same sheet this builds a new rule set copied from the owner, adds it to the sheet
		 * and returns that set's area with the same bounds. For any other sheet it returns null.
		 */
		@Override
		protected CopyableValue cloneWith(com.mirafen.collation.CopyInfo binding) {
			
			CopyContext context = (CopyContext)binding;
			
			Sheet2 newModel = (!context.hasTargetSheet() && !context.isCrossSheet()) ?
					this.getOwner().getOwner() : context.getTargetSheet();
			
			if (newModel == getOwner().getOwner()) {
				
				ConditionalRuleSet newTree = ConditionalRuleSet.create(newModel);
				
				newTree.copy(getOwner(), binding);
				
  			newModel.addRangeList(newTree);
				
  			return newTree.findFillRange(getTop2(), getLeft(), getBottom(), getRight());
  			
			}
	
			return null;
			
		}

		
		/**
		 * On the same sheet the base copy is used. Otherwise the shifted rectangle is placed in
		 * the owner's tmpRect and applied to the target sheet with clones of the rules. The area
		 * containing it is then cleared and returned. tmpRect is overwritten by the next user.
		 */
		@Override
		public CellRecord copyAt(com.mirafen.collation.CopyInfo binding, int offsetX, int offsetY) {
			
			CopyContext context = (CopyContext)binding;
			
			Sheet2 newModel = (!context.hasTargetSheet() && !context.isCrossSheet()) ?
					this.getOwner().getOwner() : context.getTargetSheet();
			
			if (newModel == getOwner().getOwner()) {
				
				return super.copyAt(binding, offsetX, offsetY);
				
			} else {
				
				tmpRect.assignFrom(getRange());
				
				tmpRect.shift(offsetX, offsetY);
				RangeBase[] sources = new RangeBase[] {
					tmpRect
				};
		
				newModel.applyViews(copyRules(context), sources);

				RuleArea pArea =  newModel.findRangeList(
						tmpRect).findContaining(tmpRect);
			
				pArea.clearRange(newModel, true);

				return pArea;
				
			}
			
		}

		
		/**
		 * Returns the area with the same bounds from the target sheet's range list, so the context
		 * must name a target sheet.
		 */
		@Override
		public CellRecord copyWith(
		com.mirafen.collation.CopyInfo binding){

			CopyContext context = (CopyContext)binding;

			Range range = getRange();

			return context.getTargetSheet().findRangeList(
					range).findRange(range);

		}
		
		/**
		 * Requires bit 4 of the property on top of the base answer; removeProperty requires bit 1
		 * in the same way.
		 */
		@Override
		public boolean hasProperty(short property) {
			
			return (super.hasProperty(property) &&
					((property & 4) != 0));

		}

		
		@Override
		public boolean removeProperty(short property) {
			
			return (super.removeProperty(property) &&
					((property & 1) != 0));

		}

		
		@Override
		protected void onAttach() {
			
			
		}
		
		
		/**
		 * Takes the area off the list if it is still there. When the set then has no ranges left,
		 * the set is queued as a grid event on its sheet.
		 */
		@Override
		protected void onDetach() {
			
			if (ranges.includesRect(this)) {
				
				ranges.removeRange(this);
				
			}
			
			if (getOwner().isEmpty()) {
				
				getOwner().getOwner().addGridEvent(
					getOwner());
				
			}

		}
		
		/**
		 * Computes the pieces of this area left after subtracting the rectangle. This area's range
		 * is taken out of the set's list, and each piece is added back through locate and
		 * returned. For example, rows 0-9 minus rows 0-4 leaves one area, rows 5-9. Before the
		 * local declaration further down, ranges means the set's list.
		 */
		@Override
        protected Range.RangeArray computeChildren(int left, int top,
		 int right, int bottom) {
	
			Range.RangeArray array =
				 getRange().subtractRect(left, top, right,
				 bottom);

			
			ranges.subtractRect(getRange());
				
			ConditionalRuleSet pOwner = getOwner();
		int size = array.size();
	
		Range.RangeArray ranges = new Range.RangeArray();
	
		for (int i = 0; i < size; i++) {
			
			Range range = array.getRange(i);
				
			ranges.add((Object) pOwner.locate(
			range.getTop2(),
			range.getLeft(),
			range.getBottom(),
			range.getRight()));

		}
	
		return ranges;
			
			
		}

		
		/**
		 * Normalizes the list, then returns the first area that contains this area's range, or
		 * null.
		 */
		@Override
		protected CellRecord findSibling() {
			
			tmpRect.assignFrom(getRange());
	
			ranges.normalize();
		
			return (ConditionalRuleSet.this.findContaining(
					tmpRect));
			
		}
		
		private RuleArea(Sheet2 sheet, int top, int left, int bottom,
		 int right) {

			super(sheet, top, left, bottom, right, TYPE,
			
			272);
			
		}
		
	}
	
	/**
	 * Range list of this set. Removing an active area also clears it from the sheet, and new
	 * entries are RuleAreas at 0,0,0,0.
	 */
	private class RuleRangeList extends Region {

		
		@Override
		protected void removeRange(Range range) {
			
			super.removeRange(range);
			
			RuleArea pArea = (RuleArea)range;
					
			if (pArea.isActive() == true) {
	    		
				pArea.clearRange(getOwner(), false);
			}
			
		}



		@Override
		protected Range newRange() {
			
			return ConditionalRuleSet.this.emptyRange();
			
		}




	}

	/**
	 * Scratch rectangle shared by addRange, RuleArea.copyAt and RuleArea.findSibling; each use
	 * overwrites it.
	 */
	private final transient Range tmpRect;

	private final Sheet2 owner;
	
	private final RuleRangeList ranges;
	
	private final ConditionalRule.ConditionalRuleArray rules;
	
	/**
	 * Set by addRule for formula rules and taken over by copy.
	 */
	private boolean recalc;

	/**
	 * Construct an empty rule set.
	 */
	public static ConditionalRuleSet create(Sheet2 sheet) {
	
		return new ConditionalRuleSet(sheet);
		
	}

	private ConditionalRuleSet(Sheet2 sheet) {
	
		tmpRect = new Range();
		
		ranges = new RuleRangeList();
		
		rules = new ConditionalRule.ConditionalRuleArray();
		
		this.owner = sheet;
		
	}

		
	@Override
	public CellArray newInstance(CopyInfo binding) {
		
		CopyContext context = (CopyContext)binding;
		
		Sheet2 newModel = (!context.hasTargetSheet() && !context.isCrossSheet()) ?
				this.getOwner() : context.getTargetSheet();
		
		return ConditionalRuleSet.create(newModel);
		
	}


	@Override
	public void copy(CopyableValue src, CopyInfo binding) {
		
		super.copy(src, binding);
		
		ConditionalRuleSet pSrc = (ConditionalRuleSet)src;
		
		CopyContext context = (CopyContext)binding;
		
		recalc = pSrc.recalc;
		
		rules.copy(pSrc.rules, context);
		
		this.ranges.copy(pSrc.ranges, binding);
		
	}
	
	/**
	 * Casts without checking, so another type throws ClassCastException. It clones the other set's
	 * rules with the workbook's copy context and compares them through matches.
	 */
	@Override
	public boolean equals(CopyableValue o) {
		
		ConditionalRuleSet pSource = (ConditionalRuleSet)o;
		 
	 ConditionalRule[] pCopy =
			pSource.copyRules(
					owner.workbook.getCopyContext());
		
		return matches(pCopy);
		
	}

	/**
	 * Checks only positions 0 to 2. A position filled on one side only fails just when that rule
	 * is not empty. For example, two rules here against three given, whose third is empty, still
	 * match. Rules past the third are ignored.
	 */
	public boolean matches(ConditionalRule[] rules) {

		for (int i = 0; i < 3; i++) {
			
			ConditionalRule pRule1 = (i >= rules.length) ? null : rules[i];
			ConditionalRule pRule2 = (i >= this.rules.size()) ? null : 
				this.rules.getItem(i);
			
			if (pRule1 == null || pRule2 == null) {
				
				if (pRule1 != null && pRule1.isEmpty() == false) {
					
					return false;
					
				} else if (pRule2 != null && pRule2.isEmpty() == false) {

					return false;
					
				}
				
			} else if (pRule1.equals(pRule2) == false) {
				
				return false;
				
			}
			
		}
		
		return true;
		
	}

	protected final void setRecalc(boolean recalc) {
		
		this.recalc = recalc;
		
	}
	
	protected final boolean needsRecalc() {
		
		return recalc;
		
	}

	private Sheet2 getOwner() {
		
		return this.owner;
		
	}

	
	public final int countRanges() {

		return ranges.size();

	}

	public final RangeBase getRange(int index) {

		return ranges.get(index);

	}

	protected final Range getRect(int index) {

		return ranges.rangeAt(index);

	}

	protected final RangeBase lastRange() {

		return ranges.bounds();

	}

	protected final boolean covers(int top, int left, int bottom,
	int right) {

		return ranges.overlaps(top, left, bottom, right);

	}

	protected final boolean coversRange(RangeBase range) {

		return ranges.containsRect(range);

	}

		protected final boolean containsCell(int row, int column) {

		return ranges.containsCell(row, column);

	}

	
	@Override
	public String toString() {
	
		return super.toString();
	
	}

	/**
	 * Disposes from the last rule to the first; the rules stay in the array.
	 */
	protected void disposeRules() {

		int i = rules.size();
	
		while (i-- > 0) {
	
			ConditionalRule pRule = rules.getItem(i);
			
			pRule.dispose();
			
		}

	}
    
	public int ruleCount() {
    	
		return rules.size();
    	
    }

	    
    public ConditionalRule getRule(int index) {
    	
		return rules.getItem(index);
		    	
    }
    

    /**
     * Stores a clone made with a context from this set's sheet to the rule's sheet, not the rule
     * itself. A formula rule (type 2) also sets recalc.
     */
    public void addRule(ConditionalRule rule) {
    	
		rules.add((Object) rule.clone(
					new CopyContext(this.owner,
						rule.getSheet())));
    	
		if (rule.getRuleType() == 2) {
    		
    		this.recalc = true;
    		
    	}
    	
    } 

	protected Range findFillRange(int top, int left, int bottom,
	 int right) {

		return ranges.resetRange(top, left, bottom, right);

	}
    
	/**
	 * Adds the rectangle straight to the list, without the merge that setArea does.
	 */
	private Range locate(int top,
	 int left, int bottom, int right) {
	
   return ranges.addRangeDefault(top,
		left,
		bottom, right);
		
	}

	/**
	 * Collects this set's areas that intersect the rectangle into a new list and closes the grid
	 * cursor before returning.
	 */
	private Region collectIntersecting(
	int top, int left, int bottom, int right) {

		Region regions =
			new RuleRangeList();
		
		RuleIterator it =
			new RuleIterator();
		
		while (it.hasNext()) {

			RuleArea pCurrent = it.next();

			if (pCurrent.intersects(top, left, bottom, right)) {
    			
				regions.addRect(pCurrent);
				
    		}
			
   	}


		it.close();

		return regions;
		
	}

	/**
	 * With merge on, it searches a rectangle grown by one cell on each side, so areas that only
	 * touch the new one are found too. If none are found, a new area is added and set on the
	 * sheet. Otherwise those areas are cut out, the new rectangle is unioned with them under
	 * NORMALIZE, and each resulting rectangle is added again without merging. For example, an
	 * existing area at rows 0-4 of column 0 plus a new one at rows 5-9 is found through the grown
	 * row 4.
	 */
	private void setArea(
	int top, int left, int bottom, int right, boolean merge) {
			
		
		Region regions = null;
		
		if (merge && ranges.size() > 0) {
			
				// Look for regions sharing a border.
			regions = collectIntersecting(
				(top != 0) ? top - 1 : 0,
				(left != 0) ? left - 1 : 0,
				(bottom != 1048575) ? bottom + 1 :
				 1048575,
				(right != 16383) ? right + 1 : 16383);

		}
		
		
		if (regions == null || regions.size() == 0) {

			((RuleArea)
				ranges.addRangeDefault(top, left, 
						bottom, right)).setRange(owner, true);
				
		} else {
			
			removeRanges(regions);
			
			regions.addRange(top, left, bottom, right, Region.Mode.NORMALIZE);

			applyRanges(regions, false);
				
		}

	}

	protected void setRange(
	int top, int left, int bottom, int right) {
	
		setArea(top, left, bottom,
		right, true);
		
	}
	
	public void assignRange(RangeBase range) {
	
		setRange(range.getTop2(),
		range.getLeft(), range.getBottom(),
		range.getRight());
		
	}

	/**
	 * Cuts the range out of the areas, as removeRange does, but with sendEvent false.
	 */
	public void mergeRange(RangeBase range) {
	
		insertRange(range, false);
		
	}

	/**
	 * sendEvent is passed to setArea as its merge flag.
	 */
	private void applyRanges(Region regions, boolean sendEvent) {
	
  	Iterator it = regions.getRanges().
  	iterator();
		
		while (it.hasNext()) {

			Range range = (Range)it.next();

			setArea(range.getTop2(), range.getLeft(),
				 range.getBottom(),
				range.getRight(), sendEvent);
		}

	}

	/**
	 * Adds each range with merging, so it joins areas that touch or overlap it.
	 */
	protected void replaceRanges(Region regions) {
	
		applyRanges(regions, true);
		
	}

	/**
	 * Cuts the range out of the areas of the format.
	 */
	public void removeRange(RangeBase range) {
		insertRange(range, true);
	}

	/**
	 * An area with exactly these bounds is cleared from the sheet (only when it is active and
	 * sendEvent is set) and removed. Otherwise each intersecting area is removed whole, the range
	 * is subtracted from the collected copies, and the pieces left are added back without merging.
	 * For example, removing rows 3-4 from rows 0-9 leaves rows 0-2 and 5-9.
	 */
	protected void insertRange(
	 RangeBase range, boolean sendEvent) {

		RuleArea candidate = 
			findRange(range);

		if (candidate != null) {

			if (candidate.isActive() && sendEvent) {

   			candidate.clearRange(
   				getOwner(), sendEvent);
   			
			}

			ranges.removeRange(candidate);
			return;
			
		}

		
		Region regions = 
			collectIntersecting(range.getTop2(),
			 range.getLeft(),
			range.getBottom(), range.getRight());
		
		removeRanges(regions);
		
		regions.subtractRect(range);

		applyRanges(regions,
		 false);

				
	}


	
	public void addRange(int top, int left, int bottom,
	 int right) {
	
		// tmpRect carries the bounds into assignRange, which merges them with touching areas.
		tmpRect.setBounds2(top, left, bottom, right);
		
		// the range joins the areas of the format (mergeRange cuts it out of them)
		assignRange(tmpRect);
		
	}

	/**
	 * Each collected area matches its own bounds exactly, so insertRange removes it whole, with
	 * events.
	 */
	private void removeRanges(Region regions) {
		
		// Iterate over the intersecting regions.
  	Iterator it = regions.getRanges().
  	iterator();
		
		while (it.hasNext()) {

			RangeBase range = (RangeBase)it.next();
			
  insertRange(range, true);
  	 	
		}
			
	}

	@Override
	public boolean isEmpty() {
		
		return countRanges() == 0;
		
	}


	/**
	 * Linear scan for exact bounds; returns null when none match.
	 */
	private RuleArea findRange(
	RangeBase range) {
		
		int size = countRanges();
		
		for (int i = 0; i < size; i++) {
			
			RuleArea pArea = 
				(RuleArea)getRect(i);
			
			if (pArea.getRange().equalsRange(range))
				return pArea;

		}
		
		return null;

	}
    
    /**
	* Returns the first region found that contains the range.
	*/
    private RuleArea findContaining(
	RangeBase range) {
    	
		int size = countRanges();

		for (int i = 0; i < size; i++) {
    	      			
      			RuleArea pArea = 
      				(RuleArea)getRect(i);
      			
    			if (pArea.getRange().containsRange(range))
      				return pArea;

      		}
      			
      		return null;
      			
    } 
    
    /**
     * Returns a duplicate, while setRules copies into the set's own array.
     */
    public ConditionalRule.ConditionalRuleArray getRules() {
    	
    	return (ConditionalRule.ConditionalRuleArray)
    		rules.duplicate(null);
    	
    }   
    
    public void setRules(ConditionalRule.ConditionalRuleArray rules) {
    	
    	this.rules.copy(rules, null);
    	
    }

	/**
	 * Clones every rule in order with the given binding.
	 */
	protected ConditionalRule[] copyRules(CopyContext binding) {
		
		int size = rules.size();
		
		ConditionalRule[] pRules =new ConditionalRule[size];
		
		for (int i = 0; i < size; i++) {
			
			pRules[i] = (ConditionalRule)rules.getItem(i).
			clone(binding);
			
		}
		
		return pRules;
		
	}

	private RuleArea newRange(int top, int left, int bottom,
		 int right) {
		
		return new RuleArea(getOwner(), top, left, bottom, right);
		
	}
	
	/**
	 * Empty areas made here are what RuleRangeList.newRange returns.
	 */
	private RuleArea emptyRange() {
		
		return newRange(0, 0, 0, 0);
		
	}

}
