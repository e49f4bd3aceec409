/*
 * Plain opcode 3 token that emitFunc emits when no folding applies; running it moves the evaluator
 * to the next token and calls addOperand.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class AddToken extends Token {
  public AddToken(int argument) {
    super((short) 3, argument);
  }

  public Token withContext(CopyContext context) {
    return new AddToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.addOperand();
  }
}
