/*
 * Opcode 5 token that emitFunc emits when no folding applies; running it advances the evaluator to
 * the next token and calls multiplyOperand.
 */
package com.mirafen.a.operators;

import com.mirafen.biff.CopyContext;
import com.mirafen.formula.FormulaEvaluator;
import com.mirafen.formula.Token;

public class MultiplyToken extends Token {
  public MultiplyToken(int argument) {
    super((short) 5, argument);
  }

  public Token withContext(CopyContext context) {
    return new MultiplyToken(getArgument());
  }

  public void execute(FormulaEvaluator evaluator) {
    evaluator.currentOp = this.next;
    evaluator.multiplyOperand();
  }
}
