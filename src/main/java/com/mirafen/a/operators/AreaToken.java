/*
 * Opcode 33 token holding an AnalysisFunction, built by emitUnary for code 21 whatever the
 * operand; running it advances the evaluator to the next token and calls expOperand.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.AnalysisFunction;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.NameRefRecord;
import com.mirafen.formula.Token;

public class AreaToken extends NameRefRecord {
  public AreaToken(AnalysisFunction function, int argument) {
    super(function, (short) 33, argument);
  }

  public Token withContext(CopyContext context) {
    return new AreaToken(this.name, getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.expOperand();
  }
}
