/*
 * Opcode 33 token holding an AnalysisFunction, built by emitUnary for code 294 when the operand is
 * not a wide reference; wide operands get IntegerFunc or IntegerRangeFunc instead.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.AnalysisFunction;
import com.mirafen.formula.CellRange;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.NameRefRecord;
import com.mirafen.formula.NormalDistribution;
import com.mirafen.formula.Token;

public class ArrayFormulaToken extends NameRefRecord {
  public ArrayFormulaToken(AnalysisFunction function, int argument) {
    super(function, (short) 33, argument);
  }

  public Token withContext(CopyContext context) {
    return new ArrayFormulaToken(this.name, getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    CellRange range = evaluator.peekNumber();
    // With no numeric top value nothing happens; otherwise that value is replaced in place by
    // NormalDistribution.cdf of it.
    if (range != null)
      range.value = NormalDistribution.cdf(range.value);
  }
}
