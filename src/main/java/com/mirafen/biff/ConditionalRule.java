/*
 * Holds one conditional formatting rule: up to two compiled formulas, a rule type, an operator and
 * the format state inherited from CellFormatState. Formula text is compiled through the workbook's
 * recalc engine into the first and second RuleFormula slots. evaluate tests a cell against those
 * slots and caches each formula's result in a note cell. readFrom maps a CellStyle record's flag
 * bits into three format groups (font, border, pattern), toRecord sets those same bits on a new
 * record, and applyTo writes the enabled groups onto a CellStyle2. toRecord, readFrom,
 * compileFormula, the formula setters and the two evaluate-as-text methods hold the workbook lock
 * and release it in a finally block.
 */
package com.mirafen.biff;

import com.mirafen.CellException;
import com.mirafen.collation.Cell;
import com.mirafen.collation.CellArray;
import com.mirafen.collation.FormatOptions;
import com.mirafen.collation.CopyInfo;
import com.mirafen.collation.CopyableValue;
import com.mirafen.collation.NestedArray;
import com.mirafen.textlayout.CellFormat;
import com.mirafen.textlayout.ColorIndex;

/**
 * A conditional formatting rule. The rule holds one or two formulas, an
 * operator and the format settings that are applied when the rule matches.
 */
public class ConditionalRule extends CellFormatState {
	
	
	/**
	 * Array of rules that keeps a typed view of the backing array, refreshed each time the base
	 * class hands over a new one through setItems.
	 */
	public static class ConditionalRuleArray extends NestedArray {
    	
		private ConditionalRule[] items;
		
		
    	@Override
    	protected void setItems(Object[] items) {
			super.setItems(items);
			// This cast only succeeds when the array passed in has the runtime type
			// ConditionalRule[].
			this.items = (ConditionalRule[])items;
		}

		/**
		 * An index outside the backing array throws ArrayIndexOutOfBoundsException.
		 */
		public ConditionalRule getItem(int row) {
			
			return items[row];
			
		}

    	public ConditionalRuleArray() {
    		super(ConditionalRule.class);
    		
    	}
    	

    	/**
    	 * The binding is not used; the result comes from the no-argument constructor.
    	 */
    	@Override
    	public CellArray newInstance(CopyInfo binding) {
    		
    		return 
    			new ConditionalRuleArray();
    		
    	}
    	
    }
    /**
     * One formula slot of the rule. setFirst and setSecond replace its formula through
     * replaceFormula and release the returned old formula when it is not null.
     */
    public class RuleFormula implements CellSource {
		public Formula formula;

		public Formula getFormula() {
			return formula;
		}

		/**
		 * The caller gets the previous formula, which may be null.
		 */
		public Formula replaceFormula(Formula formula) {
			
			Formula previous = this.formula;
			this.formula = formula;
			return previous;
			
		}

		/** the formula held, for the recalc engine */
		public SourceTarget getTarget() {
			// Returns null for an empty slot and throws ClassCastException when the held formula
			// is not a SourceTarget.
			return (SourceTarget) formula;
		}

		/** puts back a formula the recalc engine saved */
		public void setTarget(com.mirafen.formula.FormulaCell formula) {
			// Overwrites the slot without releasing the formula it held.
			this.formula = formula;
		}

    }


    /**
     * Rule type: 1 compares the cell value with the formulas,
     * 2 evaluates the first formula.
     */
    private short ruleType;
    /**
     * Comparison operator used by cell value rules.
     */
    private short operator;


    /**
     * First formula record
     */
    public RuleFormula first = new RuleFormula();


    /**
     * Second formula record.
     */
    public RuleFormula second = new RuleFormula();


    /**
     * Note cell holding the first formula's latest result. evaluate creates it once and then
     * reuses it, so it only reflects the row and column of the most recent call.
     */
    transient Cell firstCache;

    /**
     * Cached value of the second formula.
     */
    transient Cell secondCache;



    /**
     * Created by setRuleType for rule type 4; otherwise null unless copy takes one from another
     * rule.
     */
    private ColorScale styleRecord;



    /**
     * Created by setRuleType for rule type 11.
     */
    private ZoomSettings borderRecord;


    /**
     * Created by setRuleType for rule type 8.
     */
    private DisplayStyle fillRecord;


    /**
     * Copied by copy; no method of this class reads it.
     */
    public int priority;


    public boolean stopIfTrue = false;


    private String name;


    /**
     * A new rule is a cell value rule (type 1) with operator 1, which evaluate treats as a between
     * test.
     */
    public ConditionalRule(Sheet2 model) {

        super(model);

        this.ruleType = 1;
        this.operator = 1;

    }

    /**
     * Sets flag bits 2 to 6 and 13 to 15, the same bits readFrom reads. If setting any flag
     * throws, the Throwable is swallowed and the record is returned with the flags set before the
     * failure.
     */
    @Override
    public CellStyle toRecord() {

        Workbook model = getModel();
        model.lock();
        try {

            CellStyle record = super.toRecord();
            try {

                record.setConditional(true);
                record.setFlagAt((short) 2, true);
                record.setFlagAt((short) 3, true);
                record.setFlagAt((short) 5, true);
                record.setFlagAt((short) 4, true);
                record.setFlagAt((short) 6, true);
                record.setFlagAt((short) 13, true);
                record.setFlagAt((short) 14, true);
                record.setFlagAt((short) 15, true);

            } catch (Throwable e) {

                // a failure leaves the record as it is

            }

            return record;

        } finally {

            model.unlock();

        }

    }

    /**
     * Returns null when no first formula is set. Otherwise it formats the formula relative to row
     * and column, with a collation result built from the model's collation and the same derived
     * format options setFirst compiles with. Throws ClassCastException when the formula is not a
     * CellRef.
     */
    public String evaluateFirst(int row, int column) {

        Workbook model = getModel();
        model.lock();
        try {

            return (first.formula == null) ? null :
                    model.getRecalcEngine().formatRef((CellRef) first.formula, model, null, row,
                            column, new com.mirafen.collation.CollationResult(model.getCollation(),
                            model.getFormatOptions().derive(536870912).flags)).
                            toString();

        } finally {

            model.unlock();

        }

  }
    /**
     * @return String representation of the second cell rule.
     */
    public String evaluateSecond(int row, int column) {

        Workbook model = getModel();
        model.lock();
        try {

            return (second.formula == null) ? null :
                    model.getRecalcEngine().formatRef((CellRef) second.formula, model, null, row,
                            column, new com.mirafen.collation.CollationResult(model.getCollation(),
                            model.getFormatOptions().derive(536870912).flags)).
                            toString();

        } finally {

            model.unlock();

        }

        
    }



    /**
     * Gets the type of rule.
     * @return rule type.
     */

    public short getRuleType() {

        return ruleType;

    }



    /**
       * Returns the operator between the two formulas.
     */

    public short getOperator() {


        return operator;

    }



 
    /**
     * Clears the three group flags (isBold for font, isLineSet for borders, isAngled for pattern),
     * then rebuilds each group only when the record has that part. Each group flag is the OR of
     * its member flags, so it is on only if at least one member was read as set; applyTo relies on
     * these groups.
     */
    @Override
    public void readFrom(CellStyle record) throws CellException {

        Workbook model = getModel();
        model.lock();
        try {

            // Refreshing the record first makes the flag reads below see its current state.
            record.refreshState();

            // Cleared here so that a record without a font leaves the font group off.
            setBold(false);

            setLineSet(false);

            setAngled(false);

            if (record.hasFont()) {

                // Either bit 2 or bit 3 enables this subgroup. For example, bit 2 set and bit 3
                // clear gives underlined true, wrapped false (wrapped needs bit 3) and distributed
                // equal to record.isBold().
                setUnderlined(record.getFlagAt((short) 2) |
                 record.getFlagAt((short) 3));

                if (isUnderlined()) {

                    setWrapped(record.isItalic() && record.getFlagAt((short) 3));
                    
                  setDistributed(record.isBold() && 
                   record.getFlagAt((short) 2));

                }

                setFillSet(record.getFlagAt((short) 5));

                if (isFillSet()) {

                    setBorderSet(record.isUnderline());

                }

                setFontChanged(record.getFlagAt((short) 4));
                if (isFontChanged()) {

                    setFontStyle((short)(record.isStrikeout() ? 1 : 0));

                }

                setNumberFormatSet(record.getFlagAt((short) 6));

                if (isNumberFormatSet()) {

                    // The font colour is stored through setNumberFormat; applyTo passes
                    // getNumberFormat to output.format.setColor.
                    setNumberFormat(record.getFont().getColor());

                }

                setBold(isUnderlined() | isFillSet() | isFontChanged() |
                 isNumberFormatSet());

            }

            if (record.getAttributeMap().hasAny()) {

                setProtectedFlag(record.getAttributeMap().
                 isSet(BorderFormat.LEFT));
                setShadowSet(record.getAttributeMap().
                 isSet(BorderFormat.DIAGONAL));
                setPatternSet(record.getAttributeMap().
                 isSet(BorderFormat.DIAGONAL_DOWN));
                setDiagonal(record.getAttributeMap().
                 isSet(BorderFormat.RIGHT));

                setLineSet(isProtectedFlag() || isShadowSet() || isPatternSet()
                 || isDiagonal());

                // setAll takes five colours, then five style codes, each in the order diagonal,
                // left, right, diagonal-down, diagonal-up, then the DIAGONAL_UP and OUTLINE set
                // flags. It runs whenever any attribute is set, even for sides whose own flag is
                // off.
                getBorders().setAll(record.getAttributes().getColor(BorderFormat.DIAGONAL),

                 record.getAttributes().getColor(BorderFormat.LEFT),
                 record.getAttributes().getColor(BorderFormat.RIGHT),

                 record.getAttributes().getColor(BorderFormat.DIAGONAL_DOWN),

                 record.getAttributes().getColor(BorderFormat.DIAGONAL_UP),

                 record.getAttributes().getStyle(BorderFormat.DIAGONAL).getCode(),
                 record.getAttributes().getStyle(BorderFormat.LEFT).getCode(),
                   record.getAttributes().getStyle(BorderFormat.RIGHT).getCode(),
                 record.getAttributes().getStyle(BorderFormat.DIAGONAL_DOWN).getCode(),
                 record.getAttributes().getStyle(BorderFormat.DIAGONAL_UP).getCode(),
                  record.getAttributeMap().isSet(BorderFormat.DIAGONAL_UP),
                  record.getAttributeMap().isSet(BorderFormat.OUTLINE));

            }

            if (record.hasFill()) {

                setVertical(record.getFlagAt((short) 13));

                if (isVertical()) {

                    // Narrowing to byte wraps any pattern value outside -128..127.
                    setTextAlign((byte)record.getFillPattern());

                }

                setStacked(record.getFlagAt((short) 14));

                if (isStacked()) {

                    // A null pattern foreground falls back to the plain foreground colour; the
                    // background below uses the same fallback.
                    ColorIndex range = record.getPatternForeground();
                    if (range == null) {
                        range = record.getForegroundColor();
                    }

                    setLeftBorderRange(range);

                }

                
                setTrimmed(record.getFlagAt((short) 15));

                if (isTrimmed()) {

                    ColorIndex range = record.getPatternBackground();
                    if (range == null) {
                        range = record.getBackgroundColor();
                    }

                    setRightBorderRange(range);

                }

                setAngled(isVertical() || isStacked() || isTrimmed());

            }

        } finally {

            model.unlock();
            
        }

    }




    /**
     * Null text yields null, so setFirst(null, ...) empties the slot. Otherwise the engine
     * compiles the text relative to row and column, with the fixed option 12288 and a collation
     * context built from context.flags.
     */
    protected Formula compileFormula(String formula,
                 int row, int column, FormatOptions context)
                 throws CellException {

        Workbook model = getModel();


        model.lock();
        try {

            return (formula == null) ? null :
                    model.getRecalcEngine().compile(formula, model, null, row,
                    column, 
                     12288, null,
                     model.getCollation().context(context.flags));

        } finally {

            model.unlock();
        }

    }



    /**
       * Set the first formula.
     * @param formula The first formula.
     * @param row The first formula row.
     * @param column The first formula column.
     */

    public void setFirst(String formula, int row, int column)
            throws CellException {

        // compileFormula runs before replaceFormula, so a CellException from compiling leaves the
        // old formula in place. The old formula is released only after the swap.
        Workbook model = getModel();


        model.lock();
        try {

        // Replaces the slot and releases the previous formula.
        Formula previous = first.replaceFormula(compileFormula(formula, row, column,
        model.getFormatOptions().derive(536870912)));
        if (previous != null)
            previous.release();

        } finally {

            model.unlock();
        }


    }



    /**
       * Set the second formula.
     * @param formula The second formula.
     * @param row The second formula row.
     * @param column The second formula column.
     */

    public void setSecond(String formula, int row, int column)
            throws CellException {

        Workbook model = getModel();


        model.lock();
        try {

        // Same order as in setFirst: compile, swap, then release the old formula.
        Formula previous = second.replaceFormula(compileFormula(formula, row, column,
        model.getFormatOptions().derive(536870912)));
        if (previous != null)
            previous.release();

        } finally {

            model.unlock();
        }



    }



     /**
       * Set the formula operator.
     * @param operator The formula operator.
     */

    public void setOperator(short operator) {


        // An unchanged value does nothing. Only cell value rules (type 1) keep the given operator;
        // every other type stores 0. For example, a type 2 rule with operator 0 given
        // setOperator(3) still ends with 0.
        if (operator != this.operator) {

          switch (ruleType) {

            case 1:

                this.operator = operator;
                break;

            default:


                this.operator = 0;
                break;

          }




        }

    }




    /**
       * Set the formula operator.
       *
     * @param operator The formula operator.
     */

    public void setOperatorUnchecked(short operator) {


        // Stores the value for any rule type, with no check against ruleType.
        this.operator = operator;

    }




      /**
     * Set the rule type.
     * @param ruleType The rule type.
     */

    public void setRuleType(short ruleType) {


        // Setting the same type does nothing, so records are not recreated. Type 1 resets the
        // operator to 1 and type 2 to 0. Types 4, 8 and 11 create a new style, fill or border
        // record, replacing any earlier one. Other types only change the field.
        if (ruleType != this.ruleType) {

            this.ruleType = ruleType;

            switch (this.ruleType) {

                case 1:

                    operator = 1;
                    break;

                case 2:

                    operator = 0;
                    break;

                case 4:

                    styleRecord = new ColorScale();

                    break;

                case 8:

                    fillRecord = new DisplayStyle();

                    break;

                case 11:

                    borderRecord = new ZoomSettings();
                    break;

            }


        }


    }

    
    @Override
    public boolean isEmpty() {
        
        // A rule counts as empty when neither formula is set, or when none of the font, line or
        // pattern groups is on; a rule with formulas but no format is therefore empty.
        // ConditionalRuleSet.matches skips empty rules.
        return ((first.formula == null && second.formula == null) || 
                (!(isBold() | isLineSet() | isAngled())));
    }
    

	@Override
	public CellArray newInstance(CopyInfo params) {
		
		// The rule stays on its own sheet when the context names no target sheet and is not
		// cross-sheet; otherwise it goes to the context's target sheet.
		CopyContext binding = CopyContext.of(params, null);
		
	   Sheet2 newModel = (!binding.hasTargetSheet() && !binding.isCrossSheet()) ?
	    	   this.getSheet() : binding.getTargetSheet();
	    
	    
		return new ConditionalRule(newModel);

	}

	@Override
	public void copy(CopyableValue src, CopyInfo params) {
		
		// The base copies the format state first. Formulas go through copyTo with the binding,
		// while the three records are assigned by reference, so both rules point at the same
		// record objects.
		super.copy(src, params);
		
		ConditionalRule pSrc = (ConditionalRule)src;
		
		CopyContext binding = CopyContext.of(params, null);
		
		this.ruleType = pSrc.ruleType;
		this.operator = pSrc.operator;
		this.stopIfTrue = pSrc.stopIfTrue;
		name = pSrc.name;
		priority = pSrc.priority;
		
	    this.first.formula = (pSrc.first.formula == null) ? 
				null :
					pSrc.first.formula.copyTo(binding);
	    this.second.formula = (pSrc.second.formula == null) ? 
				null :
					pSrc.second.formula.copyTo(binding);

		
		styleRecord = pSrc.styleRecord;
		borderRecord = (pSrc.borderRecord == null) ?
				null : 
					pSrc.borderRecord;
		fillRecord = (pSrc.fillRecord == null) ?
				null : pSrc.fillRecord;
		
	}

	@Override
	public boolean equals(CopyableValue o) {
		
		if (!(o instanceof ConditionalRule))
			return false;
		
		ConditionalRule pRule = (ConditionalRule)o;
		
		// Formulas are compared by reference. The result is true only when all six record fields
		// are null, so rules that hold a style, border or fill record never compare equal.
		return ((this.ruleType == pRule.ruleType) &&
		(this.operator == pRule.operator) &&
		(this.first.formula == pRule.first.formula) &&
		(this.second.formula == pRule.second.formula) &&
		(this.styleRecord == null) &&
		(pRule.styleRecord == null) &&
		(this.borderRecord == null) &&
		(pRule.borderRecord == null) &&
		(this.fillRecord == null) &&
		(pRule.fillRecord == null)) &&
		(super.equals(pRule));
		
	}

	@Override
	public int compare(CopyableValue o) {
		
		// Returns 0 for equal and 1 otherwise; it gives no ordering.
		return (equals(o)) ? 0 : 1;
		
	}
	/**
	 * Returns false when the model has no recalc engine. Otherwise the first formula, when set, is
	 * evaluated into firstCache. Type 1 compares the cell with that result using the operator: 3
	 * is equal, 4 not equal, 5 greater, 6 less, 7 greater or equal, 8 less or equal, and 1 and 2
	 * are between and not between. Type 2 tests whether the first result is true. Any other type,
	 * a null cell under type 1, or an unlisted operator gives false.
	 */
	boolean evaluate(com.mirafen.biff.Cell object,
         int row, int column) {

		boolean result = false;

	SheetEvents evaluator = getModel().getRecalcEngine();

	if (evaluator != null) {
		
			if (firstCache == null) {
				
				firstCache =
					(Cell) evaluator.createNote();
				
			}

	  if (this.first.formula != null) {
		  
		((CellValue)firstCache).setValue(evaluator.evaluate(
					this.first.formula, 			
					  getSheet(), row, column, true));
	  }

	switch (ruleType) {
	 
		case 1:
		{
			
				if (object == null) {
					
					break;
				}
			
				// The sign follows the cell against the first result. For example, a cell of 5
				// against a first result of 3 gives a positive value, so operator 5 matches.
				int comparison = object.compareWith(
						 this.firstCache);

			switch (this.operator) {

				case 3:

					result = (comparison == 0);

					break;

				case 5:

					result = (comparison > 0);

					break;

				case 7:

					result = (comparison >= 0);

					break;

				case 6:

					result = (comparison < 0);

					break;

				case 8:

					result = (comparison <= 0);

					break;

				case 4:

					result = (comparison!= 0);

					break;

				case 1:
				case 2:
				{
					
					if (secondCache == null) {
						
						secondCache =
							(Cell) evaluator.createNote();
						
					}

				  if (this.second.formula != null) {
					  
					((CellValue)secondCache).setValue(evaluator.evaluate(
								this.second.formula, 			
								  getSheet(), row, column, true));
				  }

					int comparison2 = object.compareWith(
							 this.secondCache);

					// the value lies between the two formula results
					result = (comparison >= 0 &&
					 comparison2 <= 0) ||
					 (comparison2>= 0  &&
					  comparison <= 0);

					if (operator == 2) {

						result = !result;

					}

					break;

				}

			}

			break;
		}
		case 2:
		{

		// When no first formula is set, firstCache still holds the earlier result or the note's
		// initial value.
		result = firstCache.isTrue(getModel().getCollation(), false);


			break;
		}
	}

  }

		return (result);


	}
    
    /**
     * Writes a group only when its group flag is on, and within it only the members whose own flag
     * is on. formatSet, bordersSet and angledSet record which groups were applied. The format is
     * replaced by a clone before it is changed, so the object the output held before is left as it
     * was.
     */
    public void applyTo(CellStyle2 output) {

        if (this.isBold()) {

            output.format = (CellFormat)output.format.clone(
            		getSheet().workbook.getCopyContext());

            if (this.isUnderlined()) {

                // Mirrors readFrom, where distributed came from isBold and wrapped from isItalic.
                output.format.bold = isDistributed();
                output.format.italic = isWrapped();

            }
            
            if (isFillSet()) {

                output.format.underline = isBorderSet();

            }

            if (this.isFontChanged()) {

                output.format.strikeout =
                 (getFontStyle() != 0);

            }

            if (this.isNumberFormatSet()) {

                output.format.setColor(
                 getNumberFormat());

            }
            
            output.formatSet = true;

			
		}

		if (this.isLineSet()) {

			if (isProtectedFlag()) {

				// readFrom set the protected flag from the LEFT attribute. The same pairing holds
				// below: shadow goes to diagonal, pattern to down-diagonal, and the diagonal flag
				// to right.
				output.borders.leftStyle =
				 getBorders().
				 leftStyle;

				output.borders.leftColor =
				 getBorders().
				  leftColor;

			}

			if (this.isShadowSet()) {

				output.borders.diagonalStyle =
				 getBorders().
				  diagonalStyle;

				output.borders.diagonalColor =
				 getBorders().
				  diagonalColor;

			}

			if (isPatternSet()) {

				output.borders.downDiagonalStyle =
				 getBorders().
				  downDiagonalStyle;

				output.borders.downDiagonalColor =
				 getBorders().
				  downDiagonalColor;

			}

			if (this.isDiagonal()) {

				output.borders.rightStyle =
				 getBorders().
				 rightStyle;

				output.borders.rightColor =
				 getBorders().
				 rightColor;

			}

            output.bordersSet = true;

		
		}


		if (isAngled()) {

			if (this.isVertical()) {

				output.pattern =
				 getTextAlign();

			}


			if (this.isStacked()) {

				output.patternForeground =
				 getLeftBorderRange();

			}


			if (this.isTrimmed()) {

				output.patternBackground =
				 getRightBorderRange();

			}

            output.angledSet = true;

		}



	}
	
	@Override
	public String toString() {
		
		return super.toString();

		}

    /**
     * ConditionalRuleSet.disposeRules calls this for every rule. It releases each formula that is
     * set, and the slots keep their references.
     */
    public void dispose() {
    	
    	if (first.formula != null)
    		first.formula.release();
    	
    	if (second.formula != null)
    		second.formula.release();
    			
	}


	/**
	 * Null unless the rule type was set to 4 or a record was copied in.
	 */
	public ColorScale getColorScale() {
		
		return styleRecord;
		
	}
	public ZoomSettings getBorderRecord() {
		
		return borderRecord;
		
	}


	public DisplayStyle getFillRecord() {
		
		return fillRecord;
		
	}
	
	public void setName(String name) {
		
		this.name = name;
		
	}
	
	public String getName() {
		
		return name;
		
	}
	
}
